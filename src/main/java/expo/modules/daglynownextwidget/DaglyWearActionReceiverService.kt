package expo.modules.daglynownextwidget

import android.net.Uri
import android.util.Log
import ea.h_2
import ea.i_2
import ea.o_2
import ea.r_2
import ea.s_2
import app.privacy.AnalyticsInbox
import app.privacy.WearActions

/**
 * Data layer listener for watch-originated data items. Watch analytics are stored and the data item
 * is then removed; watch actions are accepted and a drain is requested. A deleted action item clears
 * the stored action.
 */
class DaglyWearActionReceiverService : s_2() {
  override fun j(dataEvents: i_2) {
    for (event: h_2 in dataEvents) {
      val path = event.m().a().path ?: continue
      when {
        path.startsWith("/dagly/analytics/") -> {
          // 1 = data item changed
          if (event.type == 1) {
            val payload = event.m().d()
            // The follow-up call runs only when storeEvent returned true.
            if (payload != null && AnalyticsInbox.storeEvent(this, path, payload)) {
              r_2.a(this).z(Uri.parse("wear:$path"))
            }
          }
        }

        path.startsWith("/dagly/actions/") -> {
          when (event.type) {
            // data item changed
            1 -> {
              val payload = event.m().d()
              val action = payload?.let { WearActions.acceptPayload(this, path, it) }
              // A null payload and a rejected payload both end up here. checkPayload runs again
              // only to put the reason in the log.
              if (action == null) {
                // The placeholder is used only in the log line when the path yields no id.
                val id = WearActions.actionIdFromPath(path) ?: "unparseable"
                Log.w(
                  TAG,
                  "WATCH_ACTION_DROPPED actionId=$id reason=" +
                    WearActions.checkPayload(this, path, payload),
                )
              } else {
                Log.i(TAG, "WATCH_ACTION_RECEIVED kind=${action.optString("kind")}")
                DaglyWearActionDrainService.requestDrain(this)
              }
            }
            // data item deleted
            2 -> WearActions.clearAction(this, path)
          }
        }
      }
    }
  }

  override fun q(peer: o_2) {
    super.q(peer)
    // A peer connection requests a drain only when actions are waiting.
    if (!WearActions.hasPendingActions(this)) return
    Log.i(TAG, "WATCH_ACTION_DRAIN_REQUESTED trigger=peer_connected")
    DaglyWearActionDrainService.requestDrain(this)
  }

  companion object {
    private const val TAG = "DaglyWearAction"
  }
}
