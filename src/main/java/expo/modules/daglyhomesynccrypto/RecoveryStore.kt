/*
 * Stores small JSON records and a replay journal in a private subdirectory of app storage. Every
 * write goes through a synced temporary file that is renamed into place. withFileLock holds an
 * exclusive lock on a lock file in that directory while a caller's operation runs; getOrProduce
 * does not take the lock itself. getOrProduce reads the journal and asks ReplayGuard whether the
 * request was seen before. It then returns the stored outcome, rejects, quarantines, or runs
 * produce and commits the result before returning it.
 */
package expo.modules.daglyhomesynccrypto

import android.content.Context
import android.system.Os
import android.system.OsConstants
import org.json.JSONObject
import ble.session.JsonStructureChecker
import java.io.File
import java.io.RandomAccessFile

internal class RecoveryStore(context: Context) {
  private val syncDir = File(context.filesDir, "home-sync-recovery-provider-v1")
  private val filesDir = context.filesDir

  /**
   * Returns null for a missing, empty, oversized (over 8192 bytes) or unparseable file. A
   * malformed fileName throws instead, because that require sits outside the try.
   */
  fun readRecord(fileName: String, fields: Set<String>): JSONObject? {
    require(keyPattern.matches(fileName))
    val file = File(syncDir, "$fileName.json")
    if (!file.exists() || !file.isFile || file.length() !in 1L..8_192L) return null
    return try {
      val raw = file.readText(Charsets.UTF_8)
      require(!JsonStructureChecker.INSTANCE.violatesSmallJsonLimits(raw))
      val record = JSONObject(raw)
      // The key sets must match exactly, so one extra or one missing key rejects the record, and
      // version must equal integer 1.
      require(record.keys().asSequence().toSet() == fields && record.opt("version") == 1)
      record
    } catch (_: Exception) {
      null
    }
  }

  fun writeRecord(fileName: String, value: JSONObject): Boolean {
    require(keyPattern.matches(fileName))
    return writeFileAtomically(
      "$fileName.json",
      value.toString().toByteArray(Charsets.UTF_8),
      8_192L,
    )
  }

  /** Runs inside the caller's withFileLock: false when the record already exists. */
  fun setRecordIfAbsent(fileName: String, value: JSONObject): Boolean {
    require(keyPattern.matches(fileName))
    // False also comes back when the write fails, so false does not prove that the record exists.
    return !File(syncDir, "$fileName.json").exists() && writeRecord(fileName, value)
  }

  /**
   * channel.lock() blocks until the exclusive lock is granted. Both lock and channel are released
   * even if operation throws. Setup failures become ProviderUnavailableException, while exceptions
   * from operation propagate unchanged.
   */
  fun <T> withFileLock(operation: () -> T): T {
    if (!ensureDirectory()) throw ProviderUnavailableException()
    val lockChannel = try {
      RandomAccessFile(File(syncDir, "provider-v1.lock"), "rw").channel
    } catch (_: Exception) {
      throw ProviderUnavailableException()
    }
    return lockChannel.use { channel ->
      val lock = try {
        channel.lock()
      } catch (_: Exception) {
        throw ProviderUnavailableException()
      }
      lock.use { operation() }
    }
  }

  /**
   * Lock failures and operation exceptions both collapse to null, and so does an operation that
   * itself returns null.
   */
  fun <T> withFileLockOrNull(operation: () -> T): T? =
    try {
      withFileLock(operation)
    } catch (_: Exception) {
      null
    }

  /**
   * The check rewrites the journal it just read, so it also proves the directory is writable. A
   * missing journal reads as empty and is created here.
   */
  fun isJournalValid(): Boolean =
    withFileLockOrNull {
      val journal = readJournal()
      journal != null && writeJournal(journal)
    } == true

  fun getOrProduce(
    method: String,
    requestId: String,
    canonicalRequestDigest: ByteArray,
    produce: () -> JSONObject,
  ): JSONObject {
    require(requestIdPattern.matches(requestId)) { "malformed_native_request_id" }
    // A missing file yields an empty journal, so only an unreadable or invalid journal reaches
    // this error.
    val journal = readJournal() ?: error("journal_unavailable")
    val requestScopeKey = ReplayGuard.instance.requestKey(method, requestId)
    val canonicalDigestKey = ReplayGuard.instance.canonicalDigestKey(
      method,
      requestId,
      canonicalRequestDigest,
    )
    return when (val result = ReplayGuard.instance.resolve(journal, requestScopeKey, canonicalDigestKey)) {
      is ReplayGuard.ReplayResult.Replay -> result.outcome
      is ReplayGuard.ReplayResult.Rejected -> throw ReplayGuard.ReplayEquivocationException()
      is ReplayGuard.ReplayResult.Quarantine ->
          {
            ReplayGuard.instance.quarantine(journal, requestScopeKey)
            // The write result is ignored, and the exception is thrown either way.
            writeJournal(journal)
            throw ReplayGuard.ReplayEquivocationException()
          }
      is ReplayGuard.ReplayResult.Run ->
          {
            // The cap counts top-level entry keys and is checked before produce, so a full journal
            // never runs produce.
            if (journal.length() >= 4096) error("journal_full")
            val outcome = produce()
            ReplayGuard.instance.recordAccepted(journal, requestScopeKey, canonicalDigestKey, outcome)
            // If the commit fails, the produced outcome is discarded even though produce has
            // already run.
            if (!writeJournal(journal)) error("journal_commit_failed")
            outcome
          }
      else -> error("unknown_replay_result")
    }
  }

  /**
   * The parent is synced only when the directory is newly created, so the new directory entry is
   * durable.
   */
  private fun ensureDirectory(): Boolean =
    try {
      if (!syncDir.exists()) {
        require(syncDir.mkdirs())
        require(fsyncDirectory(filesDir))
      }
      syncDir.isDirectory
    } catch (_: Exception) {
      false
    }

  /**
   * A missing file returns an empty object and an invalid file returns null. On success it returns
   * the inner entries object, not the wrapper.
   */
  private fun readJournal(): JSONObject? {
    val file = File(syncDir, "journal-v1.json")
    if (!file.exists()) return JSONObject()
    return try {
      require(file.isFile && file.length() in 1L..8_388_608L)
      val raw = file.readText(Charsets.UTF_8)
      require(!JsonStructureChecker.INSTANCE.violatesBulkJsonLimits(raw))
      val parsed = JSONObject(raw)
      val top = parsed.keys().asSequence().toSet()
      require(top == setOf("version", "entries") && parsed.opt("version") == 1)
      val entries = parsed.getJSONObject("entries")
      require(ReplayGuard.instance.validateEntries(entries))
      entries
    } catch (_: Exception) {
      null
    }
  }

  private fun writeJournal(journal: JSONObject): Boolean {
    if (!ReplayGuard.instance.validateEntries(journal)) return false
    // This wrapper is the exact shape that readJournal requires.
    val durable = JSONObject().put("version", 1).put("entries", journal).toString()
    return writeFileAtomically(
      "journal-v1.json",
      durable.toByteArray(Charsets.UTF_8),
      8_388_608L,
    )
  }

  // Writes through a synced temporary file, renames it into place, then syncs the directory.
  private fun writeFileAtomically(fileName: String, bytes: ByteArray, maxBytes: Long): Boolean {
    // Empty payloads are refused, matching the readers' lower bound of 1 byte.
    if (bytes.isEmpty() || bytes.size > maxBytes || !ensureDirectory()) return false
    val temporary = try {
      // The temporary file is created in the target directory, so Os.rename stays within one
      // filesystem and replaces any existing file.
      File.createTempFile("$fileName.", ".tmp", syncDir)
    } catch (_: Exception) {
      return false
    }
    return try {
      temporary.outputStream().use { output ->
        output.write(bytes)
        output.flush()
        output.fd.sync()
      }
      Os.rename(temporary.absolutePath, File(syncDir, fileName).absolutePath)
      // This can return false after the rename has succeeded, leaving the new content in place.
      fsyncDirectory(syncDir)
    } catch (_: Exception) {
      false
    } finally {
      // After a successful rename the temporary file no longer exists, so this only cleans up
      // after a failure.
      if (temporary.exists()) temporary.delete()
    }
  }

  private fun fsyncDirectory(directory: File): Boolean {
    return try {
      val descriptor = Os.open(directory.absolutePath, OsConstants.O_RDONLY, 0)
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

  internal class ProviderUnavailableException : IllegalStateException("provider_storage_unavailable")

  companion object {
    /**
     * Names must be key_ or pending_ plus 64 lowercase hex characters, so no path separators can
     * reach File.
     */
    private val keyPattern = Regex("^(key|pending)_[0-9a-f]{64}$")
    private val requestIdPattern = Regex("^[A-Za-z0-9_.-]{8,128}$")
  }
}
