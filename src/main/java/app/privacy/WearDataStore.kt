/*
 * Implements WearDataLayer on the Wearable data client for the given context, turning each
 * operation into a blocking call through Tasks.await, which throws when called on the main thread.
 * deletePath removes the items under a path, publishTombstone writes a payload to one fixed purge
 * path marked urgent, and listPaths returns the paths of all current data items.
 */
package app.privacy

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.PutDataRequest
import com.google.android.gms.wearable.Wearable

internal class WearDataStore(context: Context) : WearDataLayer {
    private val client = Wearable.getDataClient(context)

    override fun deletePath(path: String) {
        Tasks.await(client.deleteDataItems(Uri.parse("wear:$path")))
    }

    override fun publishTombstone(payload: ByteArray) {
        val request = PutDataRequest.create(PRIVACY_PURGE_PATH)
            .setData(payload)
            .setUrgent()
        Tasks.await(client.putDataItem(request))
    }

    override fun listPaths(): List<String> {
        val buffer = Tasks.await(client.dataItems)
        return try {
            val entries = mutableListOf<String>()
            buffer.forEach { item ->
                item.uri.path?.let(entries::add)
            }
            entries
        } finally {
            // The data item buffer must be released once read.
            buffer.release()
        }
    }

    private companion object {
        const val PRIVACY_PURGE_PATH = "/dagly/privacy-purge/v1"
    }
}
