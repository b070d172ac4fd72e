/*
 * Routes data-layer item events from the watch by path prefix. Analytics items go to
 * AnalyticsInbox and leave the data layer only once stored. Action items pass through WearActions
 * validation and, when accepted, trigger DaglyWearActionDrainService.requestDrain. A peer
 * connection also triggers a drain while actions are still pending.
 */
package expo.modules.daglynownextwidget

import android.net.Uri
import android.util.Log
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService
import app.privacy.AnalyticsInbox
import app.privacy.WearActions

/**
 * Data layer listener for watch-originated data items. Watch analytics are stored and the data item
 * is then removed; watch actions are accepted and a drain is requested. A deleted action item clears
 * the stored action.
 */
class DaglyWearActionReceiverService : WearableListenerService() {
  override fun onDataChanged(dataEvents: DataEventBuffer) {
    for (event: DataEvent in dataEvents) {
      // Items without a path are skipped; paths under neither prefix match no branch and are
      // ignored.
      val path = event.dataItem.uri.path ?: continue
      when {
        path.startsWith("/dagly/analytics/") -> {
          // Deletion events for analytics items are ignored.
          if (event.type == DataEvent.TYPE_CHANGED) {
            val payload = event.dataItem.data
            if (payload != null && AnalyticsInbox.INSTANCE.storeEvent(this, path, payload)) {
              // The item is deleted only after storing succeeds, so a failed store leaves it on
              // the data layer; the URI is built from the path alone, with no node host.
              Wearable.getDataClient(this).deleteDataItems(Uri.parse("wear:$path"))
            }
          }
        }

        path.startsWith("/dagly/actions/") -> {
          when (event.type) {
            DataEvent.TYPE_CHANGED -> {
              val payload = event.dataItem.data
              // A null payload skips acceptPayload and counts as a dropped action.
              val action = payload?.let { WearActions.instance.acceptPayload(this, path, it) }
              if (action == null) {
                // checkPayload runs again only to supply a reason for the log line.
                val id = WearActions.instance.actionIdFromPath(path) ?: "unparseable"
                Log.w(
                  TAG,
                  "WATCH_ACTION_DROPPED actionId=$id reason=" +
                    WearActions.instance.checkPayload(this, path, payload),
                )
              } else {
                Log.i(TAG, "WATCH_ACTION_RECEIVED kind=${action.optString("kind")}")
                DaglyWearActionDrainService.requestDrain(this)
              }
            }
            DataEvent.TYPE_DELETED -> WearActions.instance.clearAction(this, path)
          }
        }
      }
    }
  }

  override fun onPeerConnected(peer: Node) {
    super.onPeerConnected(peer)
    // A reconnected watch is a chance to flush actions still pending from earlier.
    if (!WearActions.instance.hasPendingActions(this)) return
    Log.i(TAG, "WATCH_ACTION_DRAIN_REQUESTED trigger=peer_connected")
    DaglyWearActionDrainService.requestDrain(this)
  }

  companion object {
    private const val TAG = "DaglyWearAction"
  }
}
