/*
 * Tests the reminder audio module from scheduling through playback. Host calls store each reminder
 * under its notification id in a preferences file and set an alarm for it. Firing that alarm
 * starts a foreground service that plays a WAV file or speaks text, then stops itself and removes
 * the stored reminder. Other tests cover late delivery, rescheduling after boot and the type and
 * size limits for sound files. The fire helper needs exactly one scheduled alarm, so each test
 * that uses it arranges that first.
 */
package expo.modules.daglynownextwidget

import android.app.AlarmManager
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import example.Host
import java.io.File
import java.time.Duration
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ReminderAudioTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = Host.start()
  private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
  /**
   * The preferences file in which pending reminders are kept, keyed by notification id.
   */
  private val reminders = app.getSharedPreferences("dagly_spoken_reminders_v1", Context.MODE_PRIVATE)

  @After fun stop() = host.destroy()

  private fun wav(name: String, bytes: Int) = Uri.fromFile(File(app.filesDir, name).apply { writeBytes(ByteArray(bytes)) }).toString()

  /**
   * Builds a request JSON from notificationId plus any extra key/value pairs.
   */
  private fun request(id: String, vararg pairs: Pair<String, Any>) = JSONObject(mapOf("notificationId" to id, *pairs)).toString()

  /** Fires the reminder's alarm and builds the service the receiver started. */
  private inline fun <reified S : android.app.Service> fire(): S {
    // single() fails if zero or several alarms are scheduled, so firing also asserts that exactly
    // one alarm is set.
    alarms.fireAlarm(alarms.scheduledAlarms.single())
    host.idle()
    val started = shadowOf(app).nextStartedService
    // The intent the receiver started is passed to the built service, so the service sees the same
    // extras.
    return Robolectric.buildService(S::class.java, started).create().startCommand(0, 1).get()
  }

  /**
   * Reads the notification the service last passed to startForeground.
   */
  private fun android.app.Service.notification(): Notification = shadowOf(this).lastForegroundNotification

  @Test fun customAudioReminderPlaysWhenItsAlarmFires() {
    // Exactly 2 MiB, the largest size the limit test shows is accepted.
    val sound = wav("bell.wav", 2 * 1024 * 1024)
    val fireAt = System.currentTimeMillis() + 60_000
    assertEquals("resolved \"bell.wav\"", host.call("DaglyReminderAudio.prepareNotificationSound", sound).toString())
    // Reminder a fires one millisecond after b; cancelling a must leave only b's stored entry and
    // b's alarm.
    assertTrue(host.call("DaglyReminderAudio.scheduleCustomAudioReminder", request("a", "fileUri" to sound, "fireAtEpochMs" to fireAt + 1)).resolved)
    assertTrue(host.call("DaglyReminderAudio.scheduleCustomAudioReminder", request("b", "fileUri" to sound, "fireAtEpochMs" to fireAt)).resolved)
    assertTrue(host.call("DaglyReminderAudio.cancelCustomAudioReminder", "a").resolved)
    assertEquals(setOf("b"), reminders.all.keys)
    assertEquals(fireAt, alarms.scheduledAlarms.single().triggerAtMs)
    // With no schedulingMode given, the alarm is set with a window rather than as exact.
    assertTrue(alarms.scheduledAlarms.single().windowLengthMs != ShadowAlarmManager.WINDOW_EXACT)

    // Registers the file as media lasting 1000 ms with no preparation delay, so the shadow player
    // can start and finish it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(sound)), ShadowMediaPlayer.MediaInfo(1_000, 0))
    var player: ShadowMediaPlayer? = null
    ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
    val service = fire<DaglyCustomAudioReminderService>()
    assertEquals(app.getString(R.string.custom_reminder_playback_title), service.notification().extras.getString(Notification.EXTRA_TITLE))
    host.idle()
    assertEquals(ShadowMediaPlayer.State.STARTED, player!!.state)
    // Advancing two seconds runs past the one-second playback; afterwards the service has stopped
    // itself and the stored reminder is gone.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    assertTrue(shadowOf(service).isStoppedBySelf)
    assertTrue(reminders.all.isEmpty())
  }

  @Test fun spokenReminderSpeaksWhenItsExactAlarmFires() {
    // Exact alarms are permitted and nb-NO is registered as an available TTS language, so the
    // exact scheduling mode can be honoured.
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("nb-NO"))
    val fireAt = System.currentTimeMillis() + 60_000
    val scheduled = host.call(
      "DaglyReminderAudio.scheduleSpokenReminder",
      request("s", "spokenText" to "  Pakk sekken  ", "fireAtEpochMs" to fireAt, "schedulingMode" to "exact"),
    )
    assertTrue(scheduled.toString(), scheduled.resolved)
    assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarms.scheduledAlarms.single().windowLengthMs)

    val service = fire<DaglySpokenReminderService>()
    val stop = service.notification().actions.single()
    assertEquals(app.getString(R.string.spoken_reminder_stop_action), stop.title)
    val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    tts.onInitListener.onInit(TextToSpeech.SUCCESS)
    // The surrounding spaces are trimmed before the text is spoken.
    assertEquals("Pakk sekken", tts.lastSpokenText)
    // Reporting the utterance with this id as done ends the service.
    tts.utteranceProgressListener.onDone("dagly-spoken-reminder")
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test fun reminderMoreThanFiveMinutesLateIsDropped() {
    // Five minutes and one second in the past, one second beyond the five-minute limit named by
    // the test.
    val late = System.currentTimeMillis() - 5 * 60_000 - 1_000
    reminders.edit().putString("late", request("late", "spokenText" to "Sent", "fireAtEpochMs" to late)).commit()
    // Sends the receiver the intent directly, carrying only the id extra.
    app.sendBroadcast(Intent(app, DaglySpokenReminderReceiver::class.java).putExtra("dagly_notification_id", "late"))
    host.idle()
    assertNull(shadowOf(app).nextStartedService)
    assertTrue(reminders.all.isEmpty())
  }

  @Test fun bootDropsExpiredRemindersAndSetsTheOthersAgain() {
    val fireAt = System.currentTimeMillis() + 60_000
    host.call("DaglyReminderAudio.scheduleSpokenReminder", request("soon", "spokenText" to "Snart", "fireAtEpochMs" to fireAt))
    reminders.edit().putString("gone", request("gone", "spokenText" to "Før", "fireAtEpochMs" to 1_000L)).commit()
    // A reboot clears every alarm.
    app.getSystemService(AlarmManager::class.java)!!.cancel(alarms.scheduledAlarms.single().operation!!)

    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
    host.idle()
    // The reminder dated 1000 ms after the epoch is long past and is removed; "soon" gets a new
    // alarm at its original time.
    assertEquals(setOf("soon"), reminders.all.keys)
    assertEquals(fireAt, alarms.scheduledAlarms.single().triggerAtMs)
  }

  @Test fun onlyWavFilesOfOneByteToTwoMebibytesAreAccepted() {
    val reasons = mapOf(
      "https://example.invalid/a.wav" to "sourceUri must use file:// or content://",
      wav("a.mp3", 10) to "sourceUri must identify a WAV file",
      wav("empty.wav", 0) to "sourceUri has an invalid size",
      wav("big.wav", 2 * 1024 * 1024 + 1) to "sourceUri has an invalid size",
    )
    // The empty file and the file one byte over 2 MiB both fail with the same size message.
    reasons.forEach { (uri, reason) -> assertEquals(reason, host.call("DaglyReminderAudio.prepareNotificationSound", uri).message) }
    val big = request("x", "fileUri" to wav("big.wav", 2 * 1024 * 1024 + 1), "fireAtEpochMs" to System.currentTimeMillis() + 60_000)
    // Scheduling applies the same size limit and names the field fileUri in its message; nothing
    // is stored or scheduled.
    assertEquals("fileUri has an invalid size", host.call("DaglyReminderAudio.scheduleCustomAudioReminder", big).message)
    assertTrue(alarms.scheduledAlarms.isEmpty() && reminders.all.isEmpty())
  }
}
