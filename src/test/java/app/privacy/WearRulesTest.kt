package app.privacy

import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.wearable.Wearable
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Java rules under the Wear jobs: watch actions, analytics, agenda and reminder publishing. */
@RunWith(RobolectricTestRunner::class)
class WearRulesTest {
  private val app = RuntimeEnvironment.getApplication()
  private val actions = WearActions.instance
  private val id = "act-00000001"
  private val path = "/dagly/actions/$id"

  private fun <T> Task<T>.done(): T = shadowOf(Looper.getMainLooper()).idle().let { result }

  private fun item(path: String) = Wearable.getDataClient(app).dataItems.result
    .firstOrNull { it.uri.path == path }?.let { JSONObject(String(it.data)) }

  private fun action(face: String = "glad", edit: JSONObject.() -> Unit = {}) = JSONObject()
    .put("schemaVersion", 2).put("actionId", id).put("kind", "mood_checkin").put("createdAtEpochMs", 1_700_000_000_000)
    .put("authorityContext", JSONObject().put("accountId", JSONObject.NULL).put("homeId", "h1").put("personId", "p1").put("profile", "full"))
    .put("payload", JSONObject().put("faceId", face)).apply(edit)

  private fun accept(a: JSONObject, at: String = path) = actions.acceptPayload(app, at, a.toString().toByteArray())

  @Test fun acceptedActionIsDurableReceiptedAndDrainedOnceAcrossRetransmits() {
    assertNotNull(accept(action()))
    assertEquals("received", item("/dagly/action-receipts/$id")!!.getString("status"))
    // A schema-3 retransmit of the same action has the same identity.
    assertNotNull(accept(action { put("schemaVersion", 3).put("transportAttempt", 2) }))
    val drained = JSONArray(actions.flushPending(app).done())
    assertEquals(1, drained.length())
    assertEquals(id, drained.getJSONObject(0).getString("actionId"))
  }

  @Test fun invalidActionsAreRefusedAndNothingIsStored() {
    listOf<JSONObject.() -> Unit>(
      { put("kind", "unknown") },
      { put("extra", 1) },
      { remove("authorityContext"); put("extra", 1) },
      { put("schemaVersion", 1); remove("authorityContext"); put("kind", "help_request").put("payload", JSONObject().put("confirmed", true)) },
      { put("payload", JSONObject().put("faceId", "sur")) },
      { put("createdAtEpochMs", 0) },
    ).forEach { assertNull(accept(action(edit = it))) }
    assertNull(accept(action(), "/dagly/actions/act-00000002"))
    assertEquals("invalid_payload", actions.checkPayload(app, path, "{".toByteArray()))
    assertFalse(actions.hasPendingActions(app))
  }

  @Test fun changedContentUnderTheSameIdIsQuarantinedAndRejected() {
    accept(action())
    assertNull(accept(action("trist")))
    assertEquals("quarantined", actions.checkPayload(app, path, action().toString().toByteArray()))
    assertEquals("rejected", item("/dagly/action-acks/$id")!!.getString("status"))
    assertFalse(actions.hasPendingActions(app))
  }

  @Test fun malformedStoredRecordIsQuarantinedWhenDrained() {
    app.getSharedPreferences("dagly_wear_action_inbox", 0).edit().putString("pending:$id", "{}").commit()
    assertEquals("[]", actions.pendingActionsJson(app))
    assertEquals("rejected", item("/dagly/action-acks/$id")!!.getString("status"))
  }

  @Test fun outcomeCompletesThePendingActionAndRedeliveryStaysTerminal() {
    accept(action())
    val ack = actions.recordOutcome(app, id, JSONObject().put("status", "accepted").put("message", " ok ")).done()
    val outcome = JSONObject(String(ack.data))
    assertEquals(5, outcome.length())
    assertEquals("ok", outcome.getString("message"))
    assertNull(accept(action()))
    assertEquals("already_completed", actions.checkPayload(app, path, action().toString().toByteArray()))
    assertThrows(IllegalArgumentException::class.java) {
      actions.recordOutcome(app, id, JSONObject().put("status", "done"))
    }
  }

  private fun event(name: String, surface: String, actionId: String? = null, outcome: String? = null) =
    JSONObject().put("eventName", name).put("surfaceId", surface).put("actionId", actionId).put("outcome", outcome)

  private fun store(e: Any, key: String = "e".repeat(30)) =
    AnalyticsInbox.INSTANCE.storeEvent(app, "/dagly/analytics/$key", e.toString().toByteArray())

  @Test fun analyticsKeepsOnlyAllowListedEventsWithinLimits() {
    val viewed = event("dagly.ui.surface_viewed", "wear.day.now_next")
    assertFalse(store(event("dagly.ui.surface_viewed", "wear.day.now_next", "wear.mood.save", "succeeded")))
    assertFalse(store(event("dagly.ui.action_completed", "wear.day.now_next", "wear.mood.save", "failed")))
    assertFalse(store(event("dagly.ui.tapped", "wear.day.now_next")))
    assertFalse(store(event("dagly.ui.surface_viewed", "wear.other")))
    assertFalse(store(JSONObject(viewed.toString()).put("userName", "x")))
    assertFalse(store("$viewed" + " ".repeat(1000)))
    assertFalse(store(viewed, "e".repeat(22)))
    assertFalse(store(viewed, "e".repeat(124)))
    assertEquals("[]", AnalyticsInbox.INSTANCE.drainInboxJson(app))

    assertTrue(store(event("dagly.ui.action_completed", "wear.calendar.agenda", "wear.agenda.open", "succeeded")))
    repeat(260) { assertTrue(store(viewed, "event-%026d".format(it))) }
    val drained = JSONArray(AnalyticsInbox.INSTANCE.drainInboxJson(app))
    assertEquals(250, drained.length())
    assertEquals("[]", AnalyticsInbox.INSTANCE.drainInboxJson(app))
  }

  private fun agenda(edit: JSONObject.() -> Unit = {}) = JSONObject()
    .put("schemaVersion", 4).put("privacyMode", "full").put("generatedAtIso", "2025-01-01T08:00:00Z")
    .put("items", JSONArray().put(JSONObject().put("title", "Lunsj").put("startsAtIso", "2025-01-01T11:00:00Z")
      .put("endsAtIso", "2025-01-01T11:30:00Z").put("source", "dagly").put("symbolName", "mat")))
    .put("presentation", JSONObject().put("level", "full").put("theme", "standard").put("contrast", "normal"))
    .put("authorityContext", JSONObject().put("accountId", "a1").put("homeId", JSONObject.NULL).put("personId", "p1").put("profile", "full"))
    .apply(edit)

  private fun publish(a: JSONObject) = WearAgendaPublisher.INSTANCE.publish(app, a).done()

  @Test fun agendaIsValidatedAndPrivateSummaryMasksTitles() {
    listOf<JSONObject.() -> Unit>(
      { put("schemaVersion", 3) },
      { put("privacyMode", "none") },
      { put("items", JSONArray((0..20).map { getJSONArray("items").get(0) })) },
      { getJSONArray("items").getJSONObject(0).put("symbolName", "Mat!") },
      { getJSONArray("items").getJSONObject(0).put("source", "mail") },
      { getJSONObject("presentation").put("askEnabled", "yes") },
      { getJSONObject("authorityContext").put("profile", "enkel") },
      { put("currentStep", JSONObject().put("kind", "routine").put("itemId", "i1").put("title", "Tannpuss").put("symbolName", "tann")) },
      { put("timerControl", JSONObject().put("runState", "running").put("remainingSeconds", -1).put("totalSeconds", 60)) },
    ).forEach { edit -> assertThrows(IllegalArgumentException::class.java) { WearAgendaPublisher.INSTANCE.publish(app, agenda(edit)) } }

    assertTrue(publish(agenda { put("privacyMode", "private_summary") }))
    val sent = item("/dagly/agenda")!!.getJSONArray("items").getJSONObject(0)
    assertEquals("Planlagt aktivitet", sent.getString("title"))
    assertEquals("avtale", sent.getString("symbolName"))
  }

  @Test fun agendaDedupIgnoresGenerationTimeButNotContent() {
    assertTrue(publish(agenda()))
    assertFalse(publish(agenda { put("generatedAtIso", "2025-01-01T09:00:00Z") }))
    assertTrue(publish(agenda { put("analyticsConsent", true) }))
    // Back to the last sent agenda while another is still in flight: it is sent again, so the watch ends on it.
    val inFlight = WearAgendaPublisher.INSTANCE.publish(app, agenda { getJSONArray("items").getJSONObject(0).put("title", "Middag") })
    assertTrue(publish(agenda { put("analyticsConsent", true) }))
    assertTrue(inFlight.result)
    assertEquals("Lunsj", item("/dagly/agenda")!!.getJSONArray("items").getJSONObject(0).getString("title"))
  }

  private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

  private fun reminder(readAloud: Boolean = false) = JSONObject().put("notificationId", " r1 ").put("watchDedupeKey", "k1")
    .put("title", "Medisin").put("body", "Ta medisinen").put("spokenText", "Ta medisinen nå")
    .put("fireAtIso", "2030-01-01T08:00:00.000+01:00").put("readAloudEnabled", readAloud)

  private fun schedule(r: JSONObject) = ReminderScheduler.INSTANCE.scheduleReminder(app, r).done()

  @Test fun reminderIsPublishedOncePerFingerprintAndCancelledByItsPaddedId() {
    val itemPath = "/dagly/reminders/${sha256("r1")}"
    assertTrue(schedule(reminder()))
    assertEquals(sha256("k1"), item(itemPath)!!.getString("alarmKey"))
    assertFalse(schedule(reminder()))
    assertTrue(schedule(reminder(readAloud = true)))

    assertEquals(1, ReminderScheduler.INSTANCE.cancelReminder(app, " r1 ").done())
    assertNull(item(itemPath))
    // The cancel forgets the fingerprint, so the same content is published again.
    assertTrue(schedule(reminder(readAloud = true)))
  }
}
