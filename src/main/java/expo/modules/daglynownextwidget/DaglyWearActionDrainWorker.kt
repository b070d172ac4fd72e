/*
 * WorkManager fallback that starts the watch-action drain when a direct service start was refused.
 * enqueueDrain schedules one unique, expedited job. doWork checks WearActions for pending actions
 * and retries the start through DaglyWearActionDrainService.tryStartDrainService. When the start
 * is still refused it returns retry, which leaves the timing of the next attempt to WorkManager's
 * backoff.
 */
package expo.modules.daglynownextwidget

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.privacy.NotificationBuilders
import app.privacy.WearActions

/** Starts a headless JS drain slice via [DaglyWearActionDrainService] when the service cannot be started from data events. */
class DaglyWearActionDrainWorker(
  context: Context,
  params: WorkerParameters,
) : Worker(context, params) {
  override fun doWork(): Result {
    val appContext = applicationContext
    // Nothing pending means the job finishes without starting the service.
    if (!WearActions.instance.hasPendingActions(appContext)) return Result.success()

    if (DaglyWearActionDrainService.tryStartDrainService(appContext)) {
      Log.i(TAG, "WATCH_ACTION_DRAIN_STARTED trigger=work_manager")
      return Result.success()
    }
    Log.w(TAG, "WATCH_ACTION_DRAIN_RETRY_SCHEDULED")
    // WorkManager reruns doWork after its backoff delay.
    return Result.retry()
  }

  // Below API 31 expedited work runs in a foreground service, which shows this notification.
  override fun getForegroundInfo(): ForegroundInfo {
    val context = applicationContext
    // Creating a channel that already exists does no harm, so this runs each time foreground info
    // is requested.
    context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
      NotificationChannel(CHANNEL_ID, context.getString(R.string.wear_action_drain_channel_label), NotificationManager.IMPORTANCE_LOW),
    )
    val notification =
      NotificationBuilders.createBuilder(context, CHANNEL_ID)
        .setSmallIcon(context.applicationInfo.icon)
        .setContentTitle(context.getString(R.string.wear_action_drain_title))
        .setOngoing(true)
        .build()
    return ForegroundInfo(NOTIFICATION_ID, notification)
  }

  companion object {
    private const val TAG = "DaglyWearAction"
    private const val WORK_NAME = "dagly-wear-action-drain"
    private const val CHANNEL_ID = "dagly-wear-action-drain-v1"
    private const val NOTIFICATION_ID = 8044

    fun enqueueDrain(context: Context) {
      val request =
        OneTimeWorkRequestBuilder<DaglyWearActionDrainWorker>()
          .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
          .build()
      // KEEP ignores this request while a drain of the same name is still queued or running, so a
      // burst of requests collapses into one job.
      WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, request)
    }
  }
}
