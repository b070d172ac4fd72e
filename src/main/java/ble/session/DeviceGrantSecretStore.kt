/*
 * Keeps 32-byte random secrets on disk, one JSON file per secret, each AES-GCM-wrapped under the
 * key from keystoreAesKey with its pipe-joined coordinate text as AAD and named by a SHA-256 of
 * that coordinate. Every public entry point runs inside withFileLock, which first ensures the
 * directory and then holds an exclusive lock on a lock file for the whole operation. Reads go
 * through readStoredSecret, which checks size, name, key set, lengths and commitment before
 * returning plaintext. Callers only see plaintext inside an action callback, and the bytes are
 * zero-filled afterwards. Writes go through a temp file, fsync and rename.
 */
package ble.session

import android.content.Context
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class DeviceGrantSecretStore(private val context: Context) {
    /**
     * Result of createSecret: the handle and the published commitment, never the secret itself.
     */
    data class Created(
        val handle: String,
        val commitment: String,
    )

    /**
     * The handle is deterministic, so the same homeId, realm, grant, grant generation, batchId and
     * generationU64 always give the same secret_<64 hex> handle. If a file for that handle
     * decrypts and carries the same coordinate, its commitment is returned and no new secret is
     * made. A missing request field throws inside the lock and comes back as null.
     */
    fun createSecret(request: JSONObject): Created? = withFileLock {
        val generation = request.getString("generationU64")
        val coordinate = buildCoordinate(request, generation)
        val handle = "$SECRET_HANDLE_PREFIX${PossessionKeys.sha256Hex(coordinate)}"
        loadSecret(handle, coordinate)?.let { existing ->
            try {
                return@withFileLock Created(handle, existing.commitment())
            } finally {
                existing.fill(0)
            }
        }
        /**
         * Fresh secret; the finally below zeroes it whether wrapping succeeds or fails.
         */
        val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is passed, so the cipher supplies one; it is read back from cipher.iv and
            // stored so readStoredSecret can rebuild the GCMParameterSpec.
            cipher.init(Cipher.ENCRYPT_MODE, keystoreAesKey(WRAP_KEY_ALIAS))
            // Binding the coordinate as AAD makes decryption fail if the stored coordinate text is
            // altered.
            cipher.updateAAD(coordinate.toByteArray(Charsets.UTF_8))
            val ciphertext = cipher.doFinal(secret)
            val stored = JSONObject()
                .put("version", 1)
                .put("secretHandle", handle)
                .put("coordinate", coordinate)
                .put("nonceBase64Url", PossessionKeys.base64Url(cipher.iv))
                .put("ciphertextBase64Url", PossessionKeys.base64Url(ciphertext))
                .put("commitmentBase64Url", secret.commitment())
            if (!writeSecretFile(handle, stored)) return@withFileLock null
            // The commitment was computed from the secret while it was still intact; it is read
            // back here because the secret is zeroed next.
            Created(handle, stored.getString("commitmentBase64Url"))
        } finally {
            secret.fill(0)
        }
    }

    /**
     * Looks up by coordinate fields rather than by handle, because batchId is not given here; an
     * action runs only when exactly one stored secret matches.
     */
    fun <T> useSecret(
        homeId: String,
        authorityRealmId: String,
        grantId: String,
        grantGeneration: String,
        secretGeneration: String,
        action: (ByteArray) -> T?,
    ): T? = withFileLock {
        findSecret(homeId, authorityRealmId, grantId, grantGeneration, secretGeneration, action)
    }

    /**
     * Decrypts every stored secret, passes them with their coordinates to
     * CandidateResolver.resolveCandidate, and runs action on the secret whose coordinate it
     * returns.
     */
    fun <T> useRendezvousSecret(
        role: String,
        rendezvousHelloDigest: String,
        candidateSenderTag: String,
        action: (CandidateResolver.SecretCoordinate, ByteArray) -> T?,
    ): T? = withFileLock {
        findByRendezvousHello(role, rendezvousHelloDigest, candidateSenderTag, action)
    }

    /**
     * The secret is used only if the handle's file decrypts and its stored coordinate equals the
     * one rebuilt from request and generation.
     */
    fun <T> useSecretHandle(
        request: JSONObject,
        handle: String,
        generation: String,
        action: (ByteArray) -> T?,
    ): T? = withFileLock {
        withSecretBytes(handle, request, generation, action)
    }

    // Commitment published for a secret: a labelled digest, base64url-encoded.
    private fun ByteArray.commitment(): String =
        PossessionKeys.base64Url(PossessionKeys.labeledHash("local-discovery-secret-commitment", this))

    // The coordinate text is also used as AAD when wrapping the secret.
    private fun buildCoordinate(request: JSONObject, generation: String): String =
        listOf(
            "DHS-001-DEVICE-GRANT-SECRET-1",
            request.getString("homeId"),
            request.getString("authorityRealmId"),
            request.getString("grantId"),
            request.getString("grantGeneration"),
            request.getString("batchId"),
            generation,
        ).joinToString("|")

    private fun secretsDir(): File = File(context.filesDir, SECRET_DIR_NAME)

    /**
     * Serializes callers through an exclusive lock on the lock file; use releases the lock and the
     * channel even if operation throws. Any exception, including one from operation, becomes null,
     * the same as a null result.
     */
    private fun <T> withFileLock(operation: () -> T?): T? {
        val dir = secretsDir()
        // If the directory can't be created or its parent can't be synced, operation never runs.
        if (!ensureDirectory(dir)) return null
        return try {
            RandomAccessFile(File(dir, FILE_LOCK_NAME), "rw").channel.use { channel ->
                channel.lock().use { operation() }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The caller owns the returned bytes and must zero them. On a handle or coordinate mismatch
     * the plaintext is zeroed here and null returned.
     */
    private fun loadSecret(handle: String, coordinate: String): ByteArray? {
        val stored = readStoredSecret(File(secretsDir(), "$handle.json")) ?: return null
        if (stored.coordinate.secretHandle != handle || stored.coordinateText != coordinate) {
            stored.secret.fill(0)
            return null
        }
        return stored.secret
    }

    /**
     * Every failed check or exception gives null rather than a partial result.
     */
    private fun readStoredSecret(file: File): Stored? {
        try {
            // Empty files, files over 4096 bytes, and names not of the form secret_<64 hex>.json
            // are rejected before any reading.
            if (!file.exists() || !file.isFile || file.length() !in 1..MAX_SECRET_FILE_BYTES || !matchesSecretFileName(file)) return null
            val text = file.readText(Charsets.UTF_8)
            require(!JsonStructureChecker.INSTANCE.violatesSmallJsonLimits(text))
            val stored = JSONObject(text)
            // The key set must match exactly, so an extra or missing field rejects the file.
            require(stored.keys().asSequence().toSet() == setOf(
                "version",
                "secretHandle",
                "coordinate",
                "nonceBase64Url",
                "ciphertextBase64Url",
                "commitmentBase64Url",
            ))
            val handle = stored.getString("secretHandle")
            val coordinateText = stored.getString("coordinate")
            // Version must parse to the integer 1, and the file name must equal the handle stored
            // inside, so a renamed file is rejected.
            require(stored.opt("version") == 1 && file.name == "$handle.json")
            val coordinate = checkNotNull(CandidateResolver.INSTANCE.parseCoordinate(handle, coordinateText)) { "invalid coordinate" }
            val nonce = PossessionKeys.decodeBase64Strict(stored.getString("nonceBase64Url"))
            require(nonce.size == 12)
            val ciphertext = PossessionKeys.decodeBase64Strict(stored.getString("ciphertextBase64Url"))
            // 32-byte secret plus the 16-byte GCM tag
            require(ciphertext.size == 48)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // A 128-bit tag matches the 16 tag bytes counted in the 48-byte ciphertext.
            cipher.init(Cipher.DECRYPT_MODE, keystoreAesKey(WRAP_KEY_ALIAS), GCMParameterSpec(128, nonce))
            cipher.updateAAD(coordinateText.toByteArray(Charsets.UTF_8))
            val secret = cipher.doFinal(ciphertext)
            // Recomputing the commitment ties the decrypted bytes to the value recorded at
            // creation.
            require(secret.size == 32 && secret.commitment() == stored.getString("commitmentBase64Url"))
            return Stored(coordinate, coordinateText, secret)
        } catch (_: Exception) {
            return null
        }
    }

    private fun matchesSecretFileName(file: File): Boolean = fileNamePattern.matches(file.name)

    /**
     * Scans secret files in name order. It returns null if any file fails to read, if none
     * matches, or if more than one matches all five compared fields; batchId is not compared.
     */
    private fun <T> findSecret(
        homeId: String,
        authorityRealmId: String,
        grantId: String,
        grantGeneration: String,
        secretGeneration: String,
        operation: (ByteArray) -> T?,
    ): T? {
        val files = secretsDir().listFiles { file -> matchesSecretFile(file) }?.sortedBy { it.name } ?: return null
        // More than 128 files aborts the lookup, which caps the decryptions done under the lock.
        if (files.size > 128) return null
        val matches = mutableListOf<Stored>()
        try {
            for (file in files) {
                val stored = readStoredSecret(file) ?: return null
                val coordinate = stored.coordinate
                val matchesCoordinate = coordinate.homeId == homeId &&
                    coordinate.authorityRealmId == authorityRealmId &&
                    coordinate.grantId == grantId &&
                    coordinate.grantGeneration == grantGeneration &&
                    coordinate.secretGeneration == secretGeneration
                if (!matchesCoordinate) {
                    stored.secret.fill(0)
                    continue
                }
                // A second match makes the lookup ambiguous, so no secret is used.
                if (matches.isNotEmpty()) {
                    stored.secret.fill(0)
                    return null
                }
                matches.add(stored)
            }
            return matches.singleOrNull()?.let { operation(it.secret) }
        } finally {
            // Non-matching secrets were zeroed in the loop; this zeroes the single match after
            // operation returns or throws.
            matches.forEach { it.secret.fill(0) }
        }
    }

    private fun matchesSecretFile(file: File): Boolean = fileNamePattern.matches(file.name)

    private fun <T> findByRendezvousHello(
        role: String,
        rendezvousHelloDigest: String,
        candidateSenderTag: String,
        operation: (CandidateResolver.SecretCoordinate, ByteArray) -> T?,
    ): T? {
        // Unlike findSecret, every listed file is decrypted and handed on, and one unreadable file
        // fails the whole lookup.
        val files = secretsDir().listFiles { file -> matchesSecretFileName(file) }?.sortedBy { it.name } ?: return null
        if (files.size > 128) return null
        val stored = mutableListOf<Stored>()
        try {
            for (file in files) {
                val secret = readStoredSecret(file) ?: return null
                stored.add(secret)
            }
            val candidates = stored.map { CandidateResolver.CandidateRecord(it.coordinate, it.secret) }
            val coordinate = CandidateResolver.INSTANCE.resolveCandidate(
                role,
                rendezvousHelloDigest,
                candidateSenderTag,
                candidates,
            ) ?: return null
            // single throws if no candidate, or more than one, carries the resolved coordinate,
            // and withFileLock turns that into null.
            val secret = candidates.single { it.coordinate == coordinate }.grantSecret
            return operation(coordinate, secret)
        } finally {
            // Zeroes every decrypted secret after operation returns or throws.
            stored.forEach { it.secret.fill(0) }
        }
    }

    private fun <T> withSecretBytes(
        handle: String,
        request: JSONObject,
        generation: String,
        operation: (ByteArray) -> T?,
    ): T? {
        // Rejects any handle that is not secret_ plus 64 lowercase hex before it becomes part of a
        // file path.
        if (!SECRET_HANDLE_PATTERN.matches(handle)) return null
        val coordinate = buildCoordinate(request, generation)
        val secret = loadSecret(handle, coordinate) ?: return null
        return try {
            operation(secret)
        } finally {
            secret.fill(0)
        }
    }

    /**
     * Holds decrypted plaintext; whoever ends up with an instance must zero secret.
     */
    private data class Stored(
        val coordinate: CandidateResolver.SecretCoordinate,
        val coordinateText: String,
        val secret: ByteArray,
    )

    /**
     * Creates the secrets directory without parents and fsyncs filesDir so the new entry persists.
     * The parent is synced on every call, not only after creation.
     */
    private fun ensureDirectory(dir: File): Boolean = try {
        if (!dir.exists()) {
            require(dir.mkdir())
            require(syncDirectory(context.filesDir))
        }
        dir.isDirectory && syncDirectory(context.filesDir)
    } catch (_: Exception) {
        false
    }

    /**
     * Writes a temp file in the same directory, fsyncs it, then renames it over <handle>.json, so
     * readers see either the previous file or the complete new one.
     */
    private fun writeSecretFile(handle: String, stored: JSONObject): Boolean {
        val bytes = stored.toString().toByteArray(Charsets.UTF_8)
        if (bytes.size > MAX_SECRET_FILE_BYTES) return false
        val dir = secretsDir()
        val temporaryFile = try {
            File.createTempFile("$handle.", ".tmp", dir)
        } catch (_: Exception) {
            return false
        }
        try {
            FileOutputStream(temporaryFile).use { stream ->
                stream.write(bytes)
                stream.flush()
                stream.fd.sync()
            }
            // Os.rename replaces an existing target, which is how an invalid file for the same
            // handle is overwritten.
            Os.rename(temporaryFile.absolutePath, File(dir, "$handle.json").absolutePath)
            syncDirectory(dir)
            return true
        } catch (_: Exception) {
            return false
        } finally {
            // After a successful rename the temp path is gone, so this only removes leftovers from
            // a failed write.
            if (temporaryFile.exists()) temporaryFile.delete()
        }
    }

    /**
     * fsyncs a directory through a read-only descriptor so entries created or renamed in it
     * persist. Errors on close are ignored.
     */
    private fun syncDirectory(dir: File): Boolean {
        var descriptor: FileDescriptor? = null
        return try {
            descriptor = Os.open(dir.absolutePath, OsConstants.O_RDONLY, 0)
            Os.fsync(descriptor)
            true
        } catch (_: Exception) {
            false
        } finally {
            descriptor?.let {
                try {
                    Os.close(it)
                } catch (_: Exception) {
                }
            }
        }
    }

    private companion object {
        const val SECRET_DIR_NAME = "home-sync-device-grant-secrets-v1"
        const val FILE_LOCK_NAME = "secrets-v1.lock"
        const val WRAP_KEY_ALIAS = "no.dagly.home-sync.device-grant-secret-wrap.v1"
        const val SECRET_HANDLE_PREFIX = "secret_"
        /**
         * Upper bound on a secret file, checked both when writing and when reading.
         */
        const val MAX_SECRET_FILE_BYTES = 4096
        val SECRET_HANDLE_PATTERN = Regex("^$SECRET_HANDLE_PREFIX[0-9a-f]{64}$")
        /**
         * Listing and reading consider only names matching this, so temp files and the lock file
         * are skipped.
         */
        val fileNamePattern = Regex("^$SECRET_HANDLE_PREFIX[0-9a-f]{64}\\.json$")
    }
}
