/*
 * Journals the result of each request, keyed by method and request id, so a repeat of the same
 * request gets the stored outcome instead of running the operation again. A repeat that disagrees
 * with the stored entry turns that entry into a quarantine marker. Both public methods hash the
 * inputs into a file name and a request digest, then read, decide and write while holding a class
 * monitor and one shared lock file. Writes go through writeAtomically. materialize stores entries
 * with an outcome, and acceptRequest stores request-only entries for one method. Each method
 * quarantines the other's kind of entry.
 */
package ble.session

import android.content.Context
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Sync and rename are passed in as functions that return false on failure. Every false result ends
 * as JournalUnavailableException in the public methods.
 */
internal class HomeJoinMaterializer private constructor(
    private val directory: File,
    private val filesDir: File,
    private val fsyncer: (File) -> Boolean,
    private val renamer: (File, File) -> Boolean,
) {
    /**
     * Os.rename follows POSIX rename, so it replaces an existing target entry in one step. Any
     * thrown error becomes false.
     */
    constructor(context: Context) : this(
        File(context.filesDir, "home-sync-c25-materializer-v1"),
        context.filesDir,
        Companion::platformFsync,
        { source, target ->
            try {
                Os.rename(source.absolutePath, target.absolutePath)
                true
            } catch (_: Exception) {
                false
            }
        },
    )

    /**
     * Once a key is quarantined, every later call for that key throws this, whatever its
     * arguments.
     */
    class ReplayEquivocationException : IllegalStateException("c25_materializer_replay_equivocation")
    class JournalUnavailableException : IllegalStateException("c25_materializer_journal_unavailable")
    /**
     * Carries the operation's own exception past the catch-all in materialize, so the caller gets
     * that exception back instead of JournalUnavailableException.
     */
    private class WrappedIoException(val failure: Exception) : Exception(failure)

    /**
     * readJournal returns null both for a missing file and for an entry that fails any check.
     * Callers tell these apart with exists().
     */
    private sealed interface JournalState {
        data class Accepted(val method: String, val requestDigest: String, val outcome: String) : JournalState
        data class AcceptedRequest(val method: String, val requestDigest: String) : JournalState
        data object Quarantined : JournalState
    }

    fun materialize(
        method: String,
        requestId: String,
        exactRequest: String,
        validateOutcome: (String) -> Boolean,
        operation: () -> String,
    ): String {
        // These require calls run outside the try, so a bad method or id escapes as
        // IllegalArgumentException rather than JournalUnavailableException.
        require(method in ALLOWED_METHODS && requestId matches REQUEST_ID_PATTERN)
        if (!ensureDirectory()) throw JournalUnavailableException()
        val key = sha256Hex("$method\u0000$requestId")
        // The digest binds the exact request text. The same id sent again with a different body
        // gives a different digest, which leads to quarantine.
        val digest = sha256Hex("$method\u0000$exactRequest")
        val target = File(directory, "$key.json")
        return try {
            // The file lock spans read, operation and write, so two callers with the same key
            // cannot both find no entry and both run the operation. A file lock is held per
            // process, so callers in this process wait on the class monitor first.
            synchronized(HomeJoinMaterializer::class.java) { RandomAccessFile(File(directory, "materializer-v1.lock"), "rw").channel.use { channel ->
                channel.lock().use {
                    when (val journalState = readJournal(target)) {
                        JournalState.Quarantined -> throw ReplayEquivocationException()
                        is JournalState.Accepted -> {
                            // The key already includes the method, so a method mismatch means the
                            // entry's contents do not belong to this file name. validateOutcome
                            // also re-checks the stored outcome against the caller's current
                            // rules.
                            if (
                                journalState.method != method ||
                                journalState.requestDigest != digest ||
                                !validateOutcome(journalState.outcome)
                            ) {
                                quarantine(target, method)
                                throw ReplayEquivocationException()
                            }
                            journalState.outcome
                        }
                        is JournalState.AcceptedRequest -> {
                            quarantine(target, method)
                            throw ReplayEquivocationException()
                        }
                        null -> {
                            // An existing but unreadable journal entry is treated as tampering.
                            if (target.exists()) {
                                quarantine(target, method)
                                throw ReplayEquivocationException()
                            }
                            val outcome = try {
                                // The operation runs while the single lock file is held, so calls
                                // for every other key wait until it returns.
                                operation()
                            } catch (failure: Exception) {
                                throw WrappedIoException(failure)
                            }
                            // A failing require from here to the write is caught by the catch-all
                            // and becomes JournalUnavailableException. Nothing is stored, so a
                            // later call runs the operation again.
                            require(validateOutcome(outcome))
                            val outcomeBytes = outcome.toByteArray(Charsets.UTF_8)
                            // This is the same byte limit readJournal enforces, so a stored
                            // outcome can pass the check again when it is read back.
                            require(outcomeBytes.size in 1..196_608)
                            // JSONObject throws unless the outcome is a JSON object. Only integer
                            // 1 and boolean true match: a string "1" or a double 1.0 fails the
                            // equality.
                            val value = JSONObject(outcome)
                            require(
                                value.opt("version") == 1 &&
                                    value.opt("ok") == true &&
                                    value.optString("method") == method &&
                                    value.optString("requestId") == requestId,
                            )
                            val journal = JSONObject()
                                .put("version", 1)
                                .put("state", "accepted")
                                .put("method", method)
                                .put("requestDigest", digest)
                                .put("outcome", outcome)
                                .toString()
                            // If this write fails, the operation has already run but nothing is
                            // recorded. A retry will therefore run it again.
                            if (!writeAtomically(target, journal)) throw JournalUnavailableException()
                            outcome
                        }
                    }
                }
            } }
        } catch (failure: ReplayEquivocationException) {
            throw failure
        } catch (failure: JournalUnavailableException) {
            throw failure
        } catch (failure: WrappedIoException) {
            throw failure.failure
        } catch (_: Exception) {
            throw JournalUnavailableException()
        }
    }

    /**
     * Records that a request was accepted, without an outcome. An identical repeat finds a
     * matching entry and writes nothing. A different body, or an existing accepted entry for the
     * key, quarantines the key.
     */
    fun acceptRequest(method: String, requestId: String, exactRequest: String) {
        require(method == "openOfflineHomeJoinC25ChunkAsync" && requestId matches REQUEST_ID_PATTERN)
        if (!ensureDirectory()) throw JournalUnavailableException()
        val key = sha256Hex("$method\u0000$requestId")
        val digest = sha256Hex("$method\u0000$exactRequest")
        val target = File(directory, "$key.json")
        try {
            synchronized(HomeJoinMaterializer::class.java) { RandomAccessFile(File(directory, "materializer-v1.lock"), "rw").channel.use { channel ->
                channel.lock().use {
                    when (val journalState = readJournal(target)) {
                        JournalState.Quarantined -> throw ReplayEquivocationException()
                        is JournalState.AcceptedRequest -> {
                            // The key includes the method, so only a changed request body or an
                            // entry with foreign contents can fail here.
                            if (method != journalState.method || digest != journalState.requestDigest) {
                                quarantine(target, method)
                                throw ReplayEquivocationException()
                            }
                        }
                        is JournalState.Accepted -> {
                            quarantine(target, method)
                            throw ReplayEquivocationException()
                        }
                        null -> {
                            if (target.exists()) {
                                quarantine(target, method)
                                throw ReplayEquivocationException()
                            }
                            val journal = JSONObject()
                                .put("version", 1)
                                .put("state", "accepted_request")
                                .put("method", method)
                                .put("requestDigest", digest)
                                .toString()
                            if (!writeAtomically(target, journal)) throw JournalUnavailableException()
                        }
                    }
                }
            } }
        } catch (failure: ReplayEquivocationException) {
            throw failure
        } catch (failure: JournalUnavailableException) {
            throw failure
        } catch (_: Exception) {
            throw JournalUnavailableException()
        }
    }

    /**
     * Returns true only if the path ends up as a directory. The parent is synced only on the
     * creation path.
     */
    private fun ensureDirectory(): Boolean = try {
        if (!directory.exists()) {
            // After creating the directory, the parent is synced so the new directory entry
            // survives a crash. A caller that another one beat to the mkdir goes on with its
            // directory; any other failure reports the journal as unavailable.
            require(directory.mkdir() || directory.isDirectory)
            require(fsyncer(filesDir))
        }
        directory.isDirectory
    } catch (_: Exception) {
        false
    }

    private fun readJournal(file: File): JournalState? {
        if (!file.exists()) return null
        return try {
            // The file must be a regular file of 1 to 262,144 bytes, the same range
            // writeAtomically accepts.
            require(file.isFile && file.length() in 1L..262_144L)
            val text = file.readText(Charsets.UTF_8)
            // Text flagged by this transport check is treated like any other invalid entry and
            // yields null.
            require(!HomeJoinC25TransportJson.hasPortableIntegerTypeViolation(text))
            val value = JSONObject(text)
            require(value.opt("version") == 1)
            when (value.getString("state")) {
                "accepted" -> {
                    // Exact key-set equality makes an entry with an extra or missing field
                    // invalid.
                    require(value.keysOf() == ACCEPTED_KEYS)
                    val method = value.getString("method")
                    require(method in ALLOWED_METHODS)
                    val digest = value.getString("requestDigest")
                    require(digest matches DIGEST_PATTERN)
                    val outcome = value.getString("outcome")
                    val outcomeBytes = outcome.toByteArray(Charsets.UTF_8).size
                    require(outcomeBytes in 1..196_608)
                    // The stored outcome is parsed again here. Its requestId is not compared on
                    // read; only version, ok and method are checked.
                    val result = JSONObject(outcome)
                    require(
                        result.opt("version") == 1 &&
                            result.opt("ok") == true &&
                            result.optString("method") == method,
                    )
                    JournalState.Accepted(method, digest, outcome)
                }
                "accepted_request" -> {
                    require(value.keysOf() == ACCEPTED_REQUEST_KEYS)
                    val method = value.getString("method")
                    // Only this method may hold request-only entries, which matches the
                    // precondition in acceptRequest.
                    require(method == "openOfflineHomeJoinC25ChunkAsync")
                    val digest = value.getString("requestDigest")
                    require(digest matches DIGEST_PATTERN)
                    JournalState.AcceptedRequest(method, digest)
                }
                "quarantined" -> {
                    // A marker needs only a valid method. Its value is never compared with the
                    // caller's method.
                    require(value.keysOf() == QUARANTINED_KEYS)
                    require(value.getString("method") in ALLOWED_METHODS)
                    JournalState.Quarantined
                }
                else -> error("unknown journal state")
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun quarantine(file: File, method: String) {
        // The marker keeps only the method, so the previous digest and outcome are discarded. If
        // the write fails, the caller gets JournalUnavailableException instead of
        // ReplayEquivocationException.
        val journal = JSONObject()
            .put("version", 1)
            .put("state", "quarantined")
            .put("method", method)
            .toString()
        if (!writeAtomically(file, journal)) throw JournalUnavailableException()
    }

    private fun sha256Hex(value: String): String {
        // A SHA-256 digest is 32 bytes and yields 64 lowercase hex characters. A byte of -1
        // formats as "ff". This output matches DIGEST_PATTERN and the hex part of
        // REQUEST_ID_PATTERN.
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    // Writes a synced temporary file, renames it over the target and then syncs the directory.
    private fun writeAtomically(target: File, value: String): Boolean {
        val bytes = value.toByteArray(Charsets.UTF_8)
        // This is the same size range readJournal accepts, so anything written can be read back.
        if (bytes.size.toLong() !in 1L..262_144L) return false
        val temporary = try {
            // The temporary file is created in the journal directory, so the rename does not cross
            // filesystems. The name prefix is the target's name with a leading dot.
            File.createTempFile(".${target.name}.", ".tmp", directory)
        } catch (_: Exception) {
            return false
        }
        return try {
            FileOutputStream(temporary).use { output ->
                output.write(bytes)
                output.flush()
                // The contents are synced before the rename, so the new name never points to
                // unsynced data.
                output.fd.sync()
            }
            require(renamer(temporary, target))
            // The directory sync result becomes the return value. The rename may already have
            // replaced the entry when a false return makes the caller throw.
            fsyncer(directory)
        } catch (_: Exception) {
            false
        } finally {
            // After a successful rename the temporary name no longer exists. This delete therefore
            // only cleans up after a failure.
            if (temporary.exists()) temporary.delete()
        }
    }

    /**
     * Collects the object's top-level key names for exact comparison with the key sets below.
     */
    private fun JSONObject.keysOf(): Set<String> = keys().asSequence().toSet()

    companion object {
        // materialize accepts any of these methods, while acceptRequest and request-only entries
        // allow only one.
        private val ALLOWED_METHODS = setOf(
            "signOfflineHomeJoinC25ManifestAsync",
            "materializeOfflineHomeJoinC25ChunkAsync",
            "openOfflineHomeJoinC25ChunkAsync",
            "signOfflineHomeJoinC25AcknowledgementAsync",
        )
        // The request id must be "request_" followed by exactly 64 lowercase hex characters.
        private val REQUEST_ID_PATTERN = "^request_[0-9a-f]{64}$".toRegex()
        private val DIGEST_PATTERN = "^[0-9a-f]{64}$".toRegex()
        private val ACCEPTED_KEYS = setOf("version", "state", "method", "requestDigest", "outcome")
        private val ACCEPTED_REQUEST_KEYS = setOf("version", "state", "method", "requestDigest")
        private val QUARANTINED_KEYS = setOf("version", "state", "method")

        private fun platformFsync(file: File): Boolean = try {
            // Opening read-only also works for directories, so this syncs both files and directory
            // entries. Any ErrnoException becomes false, and the descriptor is closed even when
            // fsync throws.
            val descriptor = Os.open(file.absolutePath, OsConstants.O_RDONLY, 0)
            try {
                Os.fsync(descriptor)
            } finally {
                Os.close(descriptor)
            }
            true
        } catch (_: Exception) {
            false
        }
    }
}
