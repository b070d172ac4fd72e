package expo.modules.daglynownextwidget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.privacy.WearActions

/** Requests a drain of pending watch actions after the phone boots or the app is updated. */
class DaglyWearActionBootReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val action = intent.action
    // All other broadcasts are ignored.
    if (action != Intent.ACTION_BOOT_COMPLETED && action != Intent.ACTION_MY_PACKAGE_REPLACED) return
    // No drain is requested when nothing is waiting.
    if (!WearActions.instance.hasPendingActions(context)) return
    Log.i(TAG, "WATCH_ACTION_DRAIN_REQUESTED trigger=boot")
    DaglyWearActionDrainService.requestDrain(context)
  }

  companion object {
    private const val TAG = "DaglyWearAction"
  }
}
