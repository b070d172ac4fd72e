/*
 * Runs the DaglyWearActionDrain JS task in the React Native headless runtime and gives native
 * callers one entry point to start it. requestDrain first tries a direct service start and, when
 * the system refuses, hands off to DaglyWearActionDrainWorker so WorkManager can start the service
 * later.
 */
package expo.modules.daglynownextwidget

import android.content.Context
import android.content.Intent
import android.util.Log
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

/**
 * Headless JS task service that runs the watch-action drain task in the React runtime.
 */
class DaglyWearActionDrainService : HeadlessJsTaskService() {
  /**
   * Empty task data, a 30000 ms timeout, and true lets the task run while the app is in the
   * foreground.
   */
  override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig =
    HeadlessJsTaskConfig(
      "DaglyWearActionDrain",
      Arguments.createMap(),
      30000L,
      true,
    )

  companion object {
    private const val TAG = "DaglyWearAction"

    fun requestDrain(context: Context) {
      if (tryStartDrainService(context)) {
        Log.i(TAG, "WATCH_ACTION_DRAIN_STARTED trigger=data_layer")
        return
      }
      // A failed enqueue is only logged, so a drain request never throws into its caller.
      runCatching { DaglyWearActionDrainWorker.enqueueDrain(context) }
        .onSuccess { Log.i(TAG, "WATCH_ACTION_DRAIN_DEFERRED retry=work_manager") }
        .onFailure { error ->
          Log.w(
            TAG,
            "WATCH_ACTION_DRAIN_DEFERRED reason=${error.javaClass.simpleName}",
          )
        }
    }

    // Returns false when the system refuses to start the service.
    fun tryStartDrainService(context: Context): Boolean =
      try {
        // startService comes first so the wake lock is taken only after a successful start; a
        // refused background start arrives as a RuntimeException.
        context.startService(Intent(context, DaglyWearActionDrainService::class.java))
        HeadlessJsTaskService.acquireWakeLockNow(context)
        true
      } catch (error: RuntimeException) {
        Log.w(
          TAG,
          "WATCH_ACTION_DRAIN_REFUSED reason=${error.javaClass.simpleName}",
        )
        false
      }
  }
}
