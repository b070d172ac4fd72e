/*
 * Handles messages from the watch: either refresh path makes both publishers republish their last
 * data. After that, any message of any path also triggers a drain whenever WearActions reports
 * pending actions, because that check sits outside the path match.
 */
package expo.modules.daglynownextwidget

import android.util.Log
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService
import app.privacy.NowNextPublisher
import app.privacy.WearActions
import app.privacy.WearAgendaPublisher

/** Watch → phone: republishes the latest data on a refresh request and drains pending watch actions. */
class DaglyWearRefreshService : WearableListenerService() {
  override fun onMessageReceived(messageEvent: MessageEvent) {
    when (messageEvent.path) {
      "/dagly/request-now-next", "/dagly/request-companion" -> {
        NowNextPublisher.INSTANCE.republishLast(this)
        WearAgendaPublisher.INSTANCE.republishLast(this)
      }
    }
    if (WearActions.instance.hasPendingActions(this)) {
      Log.i(TAG, "WATCH_ACTION_DRAIN_REQUESTED trigger=refresh_request")
      DaglyWearActionDrainService.requestDrain(this)
    }
  }

  companion object {
    private const val TAG = "DaglyWearAction"
  }
}
