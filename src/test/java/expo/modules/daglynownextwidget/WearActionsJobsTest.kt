/*
 * Tests the phone side of watch traffic. This covers the actions and analytics the watch writes to
 * the Wear data layer, the drain that passes pending actions to a headless JS task, and reminders
 * put for the watch. Watch writes are simulated by putting a data item and passing a matching data
 * event straight to the receiver service, then idling the host so queued work runs. Drains are
 * counted from the services the app started, and stored state is read back through WearActions and
 * the data client.
 */
package expo.modules.daglynownextwidget

import android.content.ContextWrapper
import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
import app.privacy.WearActions
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.PutDataRequest
import com.google.android.gms.wearable.Wearable
import example.Host
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The watch-action, watch-analytics, drain and Wear reminder jobs, each from its entry point. */
@RunWith(RobolectricTestRunner::class)
class WearActionsJobsTest {
  private val app = RuntimeEnvironment.getApplication()
  private val client = Wearable.getDataClient(app)
  private lateinit var host: Host
  /**
   * Lazy, so the service is built on first use, after start has set up the host.
   */
  private val receiver by lazy { Robolectric.buildService(DaglyWearActionReceiverService::class.java).create().get() }
  private val id = "act-00000001"
  private val path = "/dagly/actions/$id"

  @Before fun start() {
    host = Host.start()
  }

  @After fun stop() = host.destroy()

  /**
   * A valid mood check-in action; tests replace kind to make it invalid.
   */
  private fun action() = JSONObject()
    .put("schemaVersion", 2).put("actionId", id).put("kind", "mood_checkin").put("createdAtEpochMs", 1_700_000_000_000)
    .put("authorityContext", JSONObject().put("accountId", JSONObject.NULL).put("homeId", "h1").put("personId", "p1").put("profile", "full"))
    .put("payload", JSONObject().put("faceId", "glad"))

  /** The watch puts (1) or deletes (2) the item; the data layer hands the change to the listener. */
  private fun deliver(type: Int, at: String, data: Any? = null) {
    // For type 2 the item is deleted right after it is put, so the event still carries the item
    // while the store no longer holds it.
    val item = client.putDataItem(PutDataRequest.create(at).setData(data?.toString()?.toByteArray())).result
    if (type == 2) client.deleteDataItems(item.uri)
    receiver.onDataChanged(DataEventBuffer(listOf(object : DataEvent {
      override fun getType() = type
      override fun getDataItem() = item
    })))
    host.idle()
  }

  private fun item(at: String) = client.dataItems.result.firstOrNull { it.uri.path == at }?.let { JSONObject(String(it.data)) }

  /**
   * Takes every started-service intent from the shadow and counts those aimed at the drain
   * service; reading consumes them, so each call counts only starts since the previous call.
   */
  private fun drains() = generateSequence { shadowOf(app).nextStartedService }.toList()
    .count { it.component?.className == DaglyWearActionDrainService::class.java.name }

  private fun call(function: String, vararg args: Any?) = host.call(function, *args)

  /**
   * Stores the action directly, without a data event and without starting a drain.
   */
  private fun accept() = WearActions.instance.acceptPayload(app, path, action().toString().toByteArray())

  @Test fun watchActionIsStoredDrainedCompletedAndCleared() {
    deliver(1, path, action())
    // One valid action starts exactly one drain.
    assertEquals(1, drains())
    // The action item stays in the data layer while a receipt with status received is written for
    // it.
    assertNotNull(item(path))
    assertEquals("received", item("/dagly/action-receipts/$id")!!.getString("status"))
    assertEquals(id, JSONArray(call("DaglyWearCompanion.drainPendingWearActionsAsync").value as String).getJSONObject(0).getString("actionId"))

    // Completing writes an ack with exactly five keys and schema version 2, and the action no
    // longer drains.
    assertEquals("resolved true", call("DaglyWearCompanion.completeWearAction", id, """{"status":"accepted"}""").toString())
    val ack = item("/dagly/action-acks/$id")!!
    assertEquals(listOf("actionId", "completedAtEpochMs", "message", "schemaVersion", "status"), ack.keys().asSequence().sorted().toList())
    assertEquals(2, ack.getInt("schemaVersion"))
    assertEquals("[]", call("DaglyWearCompanion.drainPendingWearActionsAsync").value)

    // When the watch deletes the action item, both the ack and the receipt are removed.
    deliver(2, path)
    assertNull(item("/dagly/action-acks/$id"))
    assertNull(item("/dagly/action-receipts/$id"))
  }

  @Test fun invalidWatchActionIsRefusedAndLoggedWithItsReason() {
    // An unknown kind is dropped: no drain, nothing pending, and a log line giving invalid_payload
    // as the reason.
    deliver(1, path, action().put("kind", "unknown"))
    assertEquals(0, drains())
    assertFalse(WearActions.instance.hasPendingActions(app))
    assertTrue(ShadowLog.getLogsForTag("DaglyWearAction").any { it.msg == "WATCH_ACTION_DROPPED actionId=$id reason=invalid_payload" })
  }

  @Test fun completeWearActionRefusesABadIdOrResultShape() {
    accept()
    // An id containing a space, a JSON array as the result and a 301-character message each give
    // E_WEAR_ACTION_OUTCOME.
    listOf("act 1" to """{"status":"accepted"}""", id to "[]", id to """{"status":"accepted","message":"${"x".repeat(301)}"}""")
      .forEach { (actionId, result) -> assertEquals("E_WEAR_ACTION_OUTCOME", call("DaglyWearCompanion.completeWearAction", actionId, result).code) }
    // An action that never arrived has no durable record to complete.
    assertEquals("E_WEAR_ACTION_ACK", call("DaglyWearCompanion.completeWearAction", "act-00000002", """{"status":"accepted"}""").code)
    // The refused completions leave the accepted action pending.
    assertTrue(WearActions.instance.hasPendingActions(app))
  }

  @Test fun watchAnalyticsAreStoredTheItemDeletedAndDrainedOnce() {
    // An analytics path whose last segment is thirty characters.
    val at = "/dagly/analytics/" + "e".repeat(30)
    deliver(1, at, JSONObject().put("eventName", "dagly.ui.surface_viewed").put("surfaceId", "wear.day.now_next"))
    // Once the event is stored, its data item is deleted from the data layer.
    assertNull(item(at))
    val drained = JSONArray(call("DaglyWearCompanion.drainPendingWearAnalyticsAsync").value as String)
    assertEquals("wear.day.now_next", drained.getJSONObject(0).getString("surfaceId"))
    // A second drain returns an empty array, so each event is drained only once.
    assertEquals("[]", call("DaglyWearCompanion.drainPendingWearAnalyticsAsync").value)
  }

  @Test fun refusedDrainFallsBackToTheWorkerWhichStartsTheHeadlessTask() {
    // A context whose startService throws, standing for a start refused in the background.
    val refusing = object : ContextWrapper(app) {
      override fun startService(service: Intent?) = throw IllegalStateException("not allowed in the background")
    }
    DaglyWearActionDrainService.requestDrain(refusing)
    // Nothing pending: the worker succeeds without a start.
    assertEquals(0, drains())
    accept()
    DaglyWearActionDrainService.requestDrain(refusing)
    // The fallback enqueues unique work named dagly-wear-action-drain, which has run to success.
    val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("dagly-wear-action-drain").get()
    assertEquals(WorkInfo.State.SUCCEEDED, work.single().state)
    // Expedited work below API 31 runs in the foreground and needs the worker's notification.
    assertNotNull(TestWorkerBuilder.from(app, DaglyWearActionDrainWorker::class.java, Executors.newSingleThreadExecutor()).build().foregroundInfo.notification)
    // The worker, not the refusing context, started the drain service.
    val started = shadowOf(app).nextStartedService
    assertEquals(DaglyWearActionDrainService::class.java.name, started.component!!.className)

    Robolectric.buildService(DaglyWearActionDrainService::class.java, started).create().startCommand(0, 1)
    // The service starts the DaglyWearActionDrain headless task with a 30000 ms timeout, as read
    // from the log.
    assertTrue(ShadowLog.getLogsForTag("HeadlessJsTaskService").any { it.msg == "start task DaglyWearActionDrain timeout=30000" })
  }

  @Test fun bootAndPeerConnectionDrainOnlyWhenActionsArePending() {
    // Sends boot completed and then a peer connection; each should start a drain only when an
    // action is pending.
    val trigger = {
      app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
      host.idle()
      receiver.onPeerConnected(object : Node {})
    }
    trigger()
    assertEquals(0, drains())
    accept()
    trigger()
    // With an action pending, the two triggers give two drains.
    assertEquals(2, drains())
  }

  @Test fun wearReminderIsPutOnceThenRemoved() {
    val reminder = JSONObject().put("notificationId", "r1").put("watchDedupeKey", "k1").put("title", "Medisin")
      .put("body", "Ta medisinen").put("spokenText", "Ta medisinen nå").put("fireAtIso", "2030-01-01T08:00:00.000+01:00")
      .put("readAloudEnabled", false).toString()
    // The item path is the lower-case hex SHA-256 of the notification id.
    val at = "/dagly/reminders/" + MessageDigest.getInstance("SHA-256").digest("r1".toByteArray()).joinToString("") { "%02x".format(it) }
    // Scheduling twice resolves true both times; the item is keyed by the hashed id, so both calls
    // put it at one path.
    repeat(2) { assertEquals("resolved true", call("DaglyWearReminders.scheduleWearReminder", reminder).toString()) }
    assertEquals("Medisin", item(at)!!.getString("title"))
    assertEquals("resolved true", call("DaglyWearReminders.cancelWearReminder", "r1").toString())
    // Cancelling by notification id deletes the item at the hashed path.
    assertNull(item(at))
  }
}
