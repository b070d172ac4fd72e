/*
 * Supplies a bundled speech model from no-backup storage, copying it from the app assets when it
 * is missing or corrupt. A file is accepted only if its length and SHA-256 match pinned constants.
 * resolveModel trusts a cached path while the file keeps its cached length and modification time;
 * otherwise it re-hashes the stored file and reinstalls through a temporary file that is moved
 * into place. Each result carries either a path or a reason code. Both public methods are
 * synchronized on the instance, so only one install runs at a time per store.
 */
package app.privacy

import android.content.Context
import android.content.res.AssetManager
import android.os.StatFs
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

class SpeechModelStore {
    /**
     * Holds the last verified path, length and modification time; it is written only inside the
     * synchronized calls.
     */
    @Volatile
    private var cache: VerifiedModelCache? = null

    @Synchronized
    fun resolveModelPath(context: Context): String? {
        return resolveModel(context).path
    }

    @Synchronized
    fun resolveModel(context: Context): ModelAvailability {
        // This fast path avoids hashing the whole file on each call. A missing file or a changed
        // size or mtime drops the cache and falls through to full verification.
        cache?.let { value ->
            File(value.path).takeIf(File::isFile)?.let { file ->
                if (file.length() == value.bytes && file.lastModified() == value.modifiedAtMs) {
                    return ModelAvailability(value.path, null)
                }
            }
            cache = null
        }
        val file = modelFile(context)
        if (isValidModel(file)) return ModelAvailability(cacheVerifiedFile(file), null)
        // A file that is present but invalid must be deleted before reinstalling; if deletion
        // fails, a verification failure is reported.
        if (file.exists() && !file.delete()) return verificationFailed()
        return installModel(context, file)
    }

    private fun installModel(context: Context, file: File): ModelAvailability {
        val directory = file.parentFile ?: return verificationFailed()
        val directoryReady = directory.isDirectory || directory.mkdirs()
        if (!directoryReady || !directory.isDirectory) return verificationFailed()
        // Deletes every other entry in the model directory, including a leftover .installing file,
        // and keeps only the target name.
        directory.deleteStaleInstallers(file)
        // Free space is measured on the no-backup volume and compared with MODEL_REQUIRED_BYTES,
        // not with the model size.
        val free = StatFs(context.noBackupFilesDir.absolutePath).availableBytes
        if (free < MODEL_REQUIRED_BYTES) {
            return ModelAvailability(null, "insufficient_storage")
        }
        val temporary = File(directory, "${MODEL_ASSET_NAME}.installing")
        if (temporary.exists() && !temporary.delete()) return verificationFailed()
        try {
            context.assets.open(MODEL_ASSET_NAME, AssetManager.ACCESS_STREAMING).use { input ->
                BufferedInputStream(input).use { buffered ->
                    FileOutputStream(temporary, false).use { raw ->
                        BufferedOutputStream(raw).use { output ->
                            val copiedBuffer = ByteArray(BUFFER_SIZE)
                            var total = 0L
                            while (true) {
                                val read = buffered.read(copiedBuffer)
                                if (read < 0) break
                                total += read
                                // Aborts as soon as the copy grows past the pinned size; the
                                // exception is caught below, which removes the partial file.
                                check(total <= MODEL_SIZE_BYTES) { "Bundled model exceeds its pinned size" }
                                output.write(copiedBuffer, 0, read)
                            }
                            output.flush()
                            // Syncing the descriptor after the flush puts the bytes on disk before
                            // the move makes the file visible under its final name.
                            raw.fd.sync()
                        }
                    }
                }
            }
            // Verifying the temporary copy first means a bad copy never takes the target name.
            if (!isValidModel(temporary)) {
                temporary.delete()
                return verificationFailed()
            }
            temporary.moveAtomically(file)
            // Checks again after the move, because the fallback path in moveAtomically is not
            // atomic.
            if (!isValidModel(file)) {
                file.delete()
                return verificationFailed()
            }
        } catch (e: Exception) {
            // Any exception during copying or moving, including the size check, deletes the
            // temporary file and reports verification failure.
            temporary.delete()
            return verificationFailed()
        }
        return ModelAvailability(cacheVerifiedFile(file), null)
    }

    private fun cacheVerifiedFile(file: File): String? {
        val modified = file.lastModified()
        // A modification time of 0 or less leaves the cache empty and returns a null path, so the
        // caller gets neither a path nor a reason.
        if (modified <= 0L) return null
        cache = VerifiedModelCache(file.absolutePath, MODEL_SIZE_BYTES, modified)
        return file.absolutePath
    }

    private fun verificationFailed(): ModelAvailability {
        return ModelAvailability(null, "model_verification_failed")
    }

    private fun isValidModel(file: File): Boolean {
        return file.isFile &&
            file.length() == MODEL_SIZE_BYTES &&
            file.sha256Hex() == MODEL_SHA256
    }

    private fun modelFile(context: Context): File {
        return File(
            File(context.noBackupFilesDir, "dagly-speech-models"),
            MODEL_ASSET_NAME,
        )
    }

    // Falls back to a plain replacing move where the file system cannot move atomically.
    private fun File.moveAtomically(target: File) {
        try {
            Files.move(
                toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (e: AtomicMoveNotSupportedException) {
            Files.move(toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun File.sha256Hex(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(this).use { input ->
            val buffer = ByteArray(BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Formats each byte as two lowercase hex digits, e.g. byte 0x0a becomes "0a", which is the
        // form MODEL_SHA256 is compared in.
        return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
    }

    private fun File.deleteStaleInstallers(valid: File) {
        // Delete results are ignored, so an entry that cannot be removed stays in place.
        listFiles()?.forEach { candidate ->
            if (candidate.name != valid.name && candidate.parentFile == this) candidate.delete()
        }
    }

    /**
     * Snapshot that the fast path in resolveModel compares against the file on disk.
     */
    private data class VerifiedModelCache(
        val path: String,
        val bytes: Long,
        val modifiedAtMs: Long,
    )

    private companion object {
        const val MODEL_ASSET_NAME = "nb-whisper-small-q5_0-e9bb5cb8.bin"
        const val MODEL_SIZE_BYTES = 175209680L
        const val MODEL_REQUIRED_BYTES = 208764112L
        const val MODEL_SHA256 = "2a9025afb6e825fc4ae6a46671e0cb2f43e62f1dec87270deea6fe61b5285a20"
        const val BUFFER_SIZE = 262144
    }
}
