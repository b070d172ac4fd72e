package expo.modules.daglynownextwidget

import android.util.Log
import ea.n_2
import ea.s_2
import app.privacy.NowNextPublisher
import app.privacy.WearActions
import app.privacy.WearAgendaPublisher

/** Watch → phone: republishes the latest data on a refresh request and drains pending watch actions. */
class DaglyWearRefreshService : s_2() {
  override fun m(messageEvent: n_2) {
    when (messageEvent.q()) {
      "/dagly/request-now-next", "/dagly/request-companion" -> {
        NowNextPublisher.republishLast(this)
        WearAgendaPublisher.republishLast(this)
      }
    }
    // This check runs for every message, not just the two refresh paths.
    if (WearActions.hasPendingActions(this)) {
      Log.i(TAG, "WATCH_ACTION_DRAIN_REQUESTED trigger=refresh_request")
      DaglyWearActionDrainService.requestDrain(this)
    }
  }

  companion object {
    private const val TAG = "DaglyWearAction"
  }
}
