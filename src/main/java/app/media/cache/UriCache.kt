/*
 * Holds whole downloaded bodies in memory, keyed by the exact URI string passed to fetch. fetch
 * reads one source from a media3 DataSource.Factory to its end on the IO dispatcher and stores the
 * bytes. get, remove, listKeys and clear then act on that one shared ConcurrentHashMap, so callers
 * on different threads see the same entries.
 */
package app.media.cache

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.io.ByteArrayOutputStream
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object UriCache {
    /**
     * Each value is a complete body; fetching the same key again replaces the earlier array.
     */
    private val cache = ConcurrentHashMap<String, ByteArray>()

    fun clear() {
        cache.clear()
    }

    fun remove(uri: String): ByteArray? {
        return cache.remove(uri)
    }

    fun get(uri: String): ByteArray? {
        return cache[uri]
    }

    fun listKeys(): List<String> {
        // Copies the keys at call time, so later changes to the cache don't alter the returned
        // list.
        return Collections.list(cache.keys())
    }

    suspend fun fetch(uri: String, factory: DataSource.Factory) {
        withContext(Dispatchers.IO) {
            val dataSpec = DataSpec.Builder().setUri(Uri.parse(uri)).build()
            val dataSource = factory.createDataSource()
            try {
                dataSource.open(dataSpec)
                val buffer = ByteArray(8192)
                val outputStream = ByteArrayOutputStream()
                outputStream.use { stream ->
                    generateSequence { readChunk(dataSource, buffer) }
                        .forEach { bytesRead ->
                            stream.write(buffer, 0, bytesRead)
                        }
                    // Stored only after the read loop ends; if open or read throws, the map keeps
                    // whatever entry it had before.
                    cache[uri] = stream.toByteArray()
                }
            } finally {
                // Runs whether open succeeded or reading failed part way.
                dataSource.close()
            }
        }
    }

    // Returns null at end of input so the read sequence stops.
    private fun readChunk(dataSource: DataSource, buffer: ByteArray): Int? {
        val bytesRead = dataSource.read(buffer, 0, buffer.size)
        return if (bytesRead != -1) bytesRead else null
    }
}
