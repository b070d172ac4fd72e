package support

import android.content.Context
import app.privacy.PurgeStorage
import app.privacy.PurgeResult
import app.privacy.PurgeContributor
import expo.modules.daglynownextwidget.DaglyNowNextWidgetReceiver

/**
 * Purge contributor "now-next-widget": the widget's now/next store, the Wear now/next publication
 * state and its data path.
 */
object NowNextWidgetPurgeContributor : PurgeContributor {
    override fun getId(): String = "now-next-widget"

    override fun matchesPath(path: String): Boolean = path == "/dagly/now-next"

    override fun purge(context: Context): PurgeResult {
        val cleared = PurgeStorage.clearPreferences(context, listOf("dagly_now_next", "dagly_wear_now_next"))
        // The widgets then show the unavailable text.
        DaglyNowNextWidgetReceiver.requestWidgetUpdate(context)
        return PurgeResult(cleared)
    }
}
