/*
 * Four callers run materialize at once on a pool. Each has its own request id and a producer that
 * sleeps before it answers. Every caller must get back exactly its own outcome JSON, in id order,
 * and none may fail while another call holds the journal.
 */
package ble.session

import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HomeJoinMaterializerTest {
  private val method = "signOfflineHomeJoinC25ManifestAsync"

  private fun outcome(requestId: String) =
    JSONObject().put("version", 1).put("ok", true).put("method", method).put("requestId", requestId).toString()

  @Test
  fun callersInOneProcessWaitForTheJournalInsteadOfFailing() {
    val pool = Executors.newFixedThreadPool(4)
    // '%064x' pads the index to 64 hex digits, so 1 gives 63 zeros and then a 1, and every id has
    // the same length.
    val ids = (1..4).map { "request_" + "%064x".format(it) }
    val answers = ids.map { id ->
      pool.submit<String> {
        HomeJoinMaterializer(RuntimeEnvironment.getApplication()).materialize(method, id, "exact $id", { true }) {
          // The sleep keeps each producer busy long enough that the four calls overlap.
          Thread.sleep(100)
          outcome(id)
        }
      }
    }.map { it.get() }
    assertEquals(ids.map(::outcome), answers)
  }
}
