/*
 * After the device boots or the app is replaced, asks the scheduler to prune expired reminders;
 * any other broadcast action is ignored.
 */
package expo.modules.daglynownextwidget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.privacy.SpokenReminderScheduler

class DaglySpokenReminderBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (
            intent.action != Intent.ACTION_BOOT_COMPLETED &&
            intent.action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) {
            return
        }

        SpokenReminderScheduler.instance.pruneExpired(context)
    }
}
