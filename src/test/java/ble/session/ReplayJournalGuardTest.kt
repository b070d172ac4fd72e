/*
 * Calls guardedExecute under a single request id and counts how often the action runs. The first
 * call runs it and journals "done", and an identical exact text gets "done" back without running
 * it again. A changed text answers replay_equivocation, and from then on even the original text
 * does.
 */
package ble.session

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReplayJournalGuardTest {
  @Test
  fun exactReplayIsAnsweredFromTheJournalAndAConflictQuarantinesTheRequest() {
    var runs = 0
    // Only the exact text changes between calls. The failure lambda turns a code into
    // "failed:code".
    fun call(exact: String) = ReplayJournalGuard.instance.guardedExecute(
      RuntimeEnvironment.getApplication(), "readRollbackSealAsync",
      JSONObject().put("requestId", "request_" + "1".repeat(64)), exact,
      { code: Any? -> "failed:$code" }, { outcome: Any? -> outcome == "done" }, { runs++; "done" }, null,
    )
    assertEquals("done", call("{\"a\":1}"))
    assertEquals("done", call("{\"a\":1}"))
    assertEquals(1, runs)
    assertEquals("failed:replay_equivocation", call("{\"a\":2}"))
    assertEquals("failed:replay_equivocation", call("{\"a\":1}"))
    assertEquals(1, runs)
  }
}
