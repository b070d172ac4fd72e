/*
 * When a reminder alarm broadcast arrives, takes the reminder from the scheduler by its id and
 * starts a playback service, unless the reminder is more than five minutes late. Custom audio is
 * preferred over spoken text, and a reminder with neither starts nothing.
 */
package expo.modules.daglynownextwidget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import app.privacy.SpokenReminderScheduler

class DaglySpokenReminderReceiver : BroadcastReceiver() {
    companion object {
        const val NOTIFICATION_ID_EXTRA = "dagly_notification_id"
        /**
         * 300,000 ms.
         */
        const val ALLOWED_LATE_FIRE_MS = 5 * 60 * 1000L
    }

    override fun onReceive(context: Context, intent: Intent) {
        val notificationId = intent.getStringExtra(NOTIFICATION_ID_EXTRA) ?: return
        // A missing extra or an unknown id ends the broadcast without doing anything.
        val reminder = SpokenReminderScheduler.instance.takeReminder(context, notificationId) ?: return
        val now = System.currentTimeMillis()

        // With fireAtEpochMs 1,000,000, playback still starts at now 1,300,000 but not at
        // 1,300,001.
        if (now > reminder.fireAtEpochMs + ALLOWED_LATE_FIRE_MS) {
            return
        }

        val serviceIntent = reminder.customAudioFileUri?.let {
            DaglyCustomAudioReminderService.createIntent(context, it)
        } ?: reminder.spokenText?.let {
            DaglySpokenReminderService.createPlayIntent(context, it)
        } ?: return
        try {
            // From API 26 (Android 8), startForegroundService is used instead of startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
        } catch (_: Throwable) {
            // A failure to start the playback service is ignored.
        }
    }
}
