/*
 * Signs validated application payloads with a per-scope P-256 key held in Android Keystore, and
 * makes each request id idempotent through an on-disk journal. signOriginHead parses and checks
 * the request JSON through Request.parse, which dispatches to the Codec body parsers and
 * recomputes the body digest. It then takes a process-wide monitor and a file lock and runs
 * signLocked. signLocked replays the stored response for an identical request, quarantines the
 * request id when stored state or bytes disagree, or signs the digest and journals the response
 * before returning it. Signatures are returned as raw 64-byte r||s with low s, and stored ones are
 * re-verified before replay; failures come back as JSON error responses.
 */
package ble.session

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.system.Os
import android.system.OsConstants
import android.util.Base64
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class OriginHeadSigner(private val context: Context) {
    /**
     * Runs an end-to-end check that throws on failure. It creates the signing key for a fixed
     * scope, signs one origin-tree-head request twice and expects byte-identical replies. It then
     * reuses a second request id with a different tree size and expects that id to be quarantined.
     * The keyHandle is derived exactly as signPayload later checks it, so the request passes that
     * check.
     */
    fun selfTest() {
        // Fixed ids that satisfy homeIdPattern, realmIdPattern and grantIdPattern, so
        // Request.parse accepts them.
        val homeId = "home_${"a".repeat(64)}"
        val realmId = "realm_${"b".repeat(64)}"
        val grantId = "grant_${"c".repeat(64)}"
        val alias = signingKeyAlias(homeId, realmId, grantId, "1")
        ensureSigningKey(alias)
        val keyHandle = "homekey_${Codec.sha256Hex(alias)}"
        fun buildRequest(requestIdChar: Char, treeSize: String) =
            originTreeHeadRequest(homeId, realmId, grantId, "1", keyHandle, requestIdChar, treeSize)
        // The request id becomes "request_" followed by 64 'f' characters. The same JSON string is
        // sent twice, so the request digests match and the second call must return the journaled
        // bytes.
        val request = buildRequest('f', "1")
        val firstResponse = signOriginHead(request)
        val replayResponse = signOriginHead(request)
        val first = JSONObject(firstResponse)
        val replay = JSONObject(replayResponse)
        require(first.optBoolean("ok")) { "origin first sign: ${first.optString("errorCode", "invalid")}" }
        require(replay.optBoolean("ok")) { "origin exact replay: ${replay.optString("errorCode", "invalid")}" }
        // Replay must return the stored string itself, not a fresh signature; ECDSA signing is
        // randomised, so a newly produced signature would normally differ.
        require(firstResponse == replayResponse) { "origin exact replay bytes diverged" }
        // The same request id ("request_" plus 64 '0' characters) is used with tree size 1 and
        // then 2. The second request's digest differs from the journaled one, which must
        // quarantine the id.
        val mutatedRequest = buildRequest('0', "1")
        val mutatedFirst = JSONObject(signOriginHead(mutatedRequest))
        val mutatedSameSequence = JSONObject(signOriginHead(buildRequest('0', "2")))
        val mutatedReplay = JSONObject(signOriginHead(mutatedRequest))
        // The first mutated call succeeds only when no journal for this id exists yet. On a later
        // run, the journal left by an earlier run is already quarantined, so integrity_failure is
        // accepted here as well.
        if (mutatedFirst.optBoolean("ok")) {
            require(!mutatedSameSequence.getBoolean("ok") && mutatedSameSequence.getString("errorCode") == "integrity_failure")
        } else {
            require(mutatedFirst.getString("errorCode") == "integrity_failure")
            require(!mutatedSameSequence.getBoolean("ok") && mutatedSameSequence.getString("errorCode") == "integrity_failure")
        }
        // After quarantine, even the earlier byte-identical request is refused, either through the
        // in-memory set or through the quarantined journal.
        require(!mutatedReplay.getBoolean("ok") && mutatedReplay.getString("errorCode") == "integrity_failure") {
            "origin sticky quarantine missing"
        }
    }

    /**
     * Entry point: takes request JSON and returns a JSON string, either the signed response or an
     * errorResponse. Exceptions from locking, I/O or signing become operation_failed.
     */
    fun signOriginHead(requestJson: String): String {
        val request = try {
            Request.parse(requestJson)
        } catch (_: Exception) {
            // When parsing fails, Request.correlation keeps whatever ids still match their
            // patterns, so the error reply can still be matched to the request.
            return errorResponse(Request.correlation(requestJson), "malformed_payload")
        }
        // The journal compares this digest of the exact request bytes. A resend that differs in
        // any byte, including key order or whitespace, counts as a different request under the
        // same id.
        val requestDigest = Codec.encodeBase64Url(Codec.sha256(requestJson.toByteArray(Charsets.UTF_8)))
        // One journal file per request id lives in this directory under the app's private files
        // directory. The directory is created on first use and its parent is synced.
        val journalDirectory = File(context.filesDir, "dagly-home-sync-origin-head-signing-v1")
        if (!ensureDirectory(journalDirectory)) return errorResponse(request.correlation, "operation_failed")
        return try {
            val lockFile = File(journalDirectory, ".lock")
            // The file lock serialises journal reads and writes across processes, and the class
            // monitor among threads of this one; all work in signLocked runs while both are held.
            synchronized(OriginHeadSigner::class.java) {
                // The channel and the lock are released by use even when signLocked throws. The
                // monitor is taken first because a second lock on the same file from this process
                // would throw OverlappingFileLockException rather than wait.
                RandomAccessFile(lockFile, "rw").channel.use { channel ->
                    channel.lock().use { signLocked(request, journalDirectory, requestDigest) }
                }
            }
        } catch (_: Exception) {
            errorResponse(request.correlation, "operation_failed")
        }
    }

    /**
     * Decides the outcome for one request while both locks are held. The order is: in-memory
     * quarantine, the capacity limit for new ids, the stored journal (replay or quarantine), an
     * unreadable journal (quarantine), and only then a fresh signature that is journaled before it
     * is returned.
     */
    private fun signLocked(
        request: Request,
        journalDirectory: File,
        requestDigest: String,
    ): String {
        val journalFile = File(journalDirectory, "${request.requestId}.json")
        // Checked before the file is touched, so an id quarantined earlier in this process stays
        // refused even if its journal write failed.
        if (request.requestId in quarantinedRequests) return errorResponse(request.correlation, "integrity_failure")
        // The cap applies only to ids without a journal; existing ids can still replay or be
        // quarantined when the directory is full.
        if (!journalFile.exists()) {
            // Counts every .json journal, accepted and quarantined alike; temporary files end in
            // .tmp and are not counted. If listing fails, the count is taken as 4096, so a new id
            // is refused. Example: with 4096 journals present, a new request id gets
            // operation_failed.
            val activeCount = journalDirectory.listFiles()?.count { it.isFile && it.name.endsWith(".json") } ?: 4096
            if (activeCount >= 4096) return errorResponse(request.correlation, "operation_failed")
        }

        // readJournal returns null both when the file is absent and when it is present but
        // unreadable; the exists check below tells these two cases apart.
        val journal = readJournal(journalFile)
        if (journal != null) {
            if (journal.state == "quarantined") return errorResponse(request.correlation, "integrity_failure")
            val storedResult = journal.result
            // Replay requires the same request digest, a stored result, and that result passing
            // verifyStoredResponse, which includes a fresh signature check against the current
            // Keystore key.
            if (
                journal.requestDigest != requestDigest ||
                storedResult == null ||
                !verifyStoredResponse(storedResult, request)
            ) {
                // The in-memory set is updated before the file write, so the id stays refused in
                // this process even if the write below fails.
                quarantinedRequests += request.requestId
                if (!writeJournal(journalFile, Journal("quarantined", null, null))) {
                    return errorResponse(request.correlation, "operation_failed")
                }
                return errorResponse(request.correlation, "integrity_failure")
            }
            // Returns the stored bytes unchanged, so repeated calls give identical output.
            return storedResult
        }
        // A journal file that exists but did not parse (for example empty, oversized or with
        // unknown keys) is treated as an integrity failure and quarantines the id.
        if (journalFile.exists()) {
            quarantinedRequests += request.requestId
            if (!writeJournal(journalFile, Journal("quarantined", null, null))) {
                return errorResponse(request.correlation, "operation_failed")
            }
            return errorResponse(request.correlation, "integrity_failure")
        }

        // Any signing failure becomes key_unavailable. This includes a keyHandle that does not
        // match the derived alias and a missing key.
        val response = signPayload(request) ?: return errorResponse(request.correlation, "key_unavailable")
        // The response is persisted before it is returned, so the caller never receives a
        // signature that was not written to the journal file.
        if (!writeJournal(journalFile, Journal("accepted", requestDigest, response))) {
            return errorResponse(request.correlation, "operation_failed")
        }
        return response
    }

    /**
     * Creates the P-256 signing key for an alias in Android Keystore unless a private-key entry
     * already exists. An existing entry is reused after checking that it is an EC key whose format
     * is null. Throws when generation does not leave a retrievable entry.
     */
    private fun ensureSigningKey(alias: String) {
        val store = KeyStore.getInstance("AndroidKeyStore")
        store.load(null)
        val existing = store.getEntry(alias, null) as? KeyStore.PrivateKeyEntry
        if (existing != null) {
            require(existing.privateKey.format == null && existing.privateKey.algorithm == "EC")
            return
        }
        // The key may only sign, uses SHA-256 on the secp256r1 curve, and needs no user
        // authentication to be used.
        val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
            .setUserAuthenticationRequired(false)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .build()
        val generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore")
        generator.initialize(spec)
        generator.generateKeyPair()
        val entry = store.getEntry(alias, null) as? KeyStore.PrivateKeyEntry
            ?: throw IllegalStateException("Android Keystore did not retain the qualification key")
        require(entry.privateKey.format == null && entry.privateKey.algorithm == "EC")
    }

    /**
     * Derives the Keystore alias by joining the scope fields and fixed version and purpose tags
     * with "|" and hashing them to 64 hex characters after a fixed prefix. The same four inputs
     * always give the same alias. Each home, realm, grant and generation therefore maps to its own
     * key, so grantGeneration "2" names a different key than "1".
     */
    private fun signingKeyAlias(
        homeId: String,
        realmId: String,
        grantId: String,
        grantGeneration: String,
    ): String = "no.dagly.home-sync.v1." + Codec.sha256Hex(
        listOf(
            "v1",
            homeId,
            realmId,
            grantId,
            grantGeneration,
            "application_signing",
            "DHS-APPLICATION-SIGNING-P256-1",
        ).joinToString("|"),
    )

    /**
     * Produces the success response JSON, or null on any failure. The keyHandle must equal
     * "homekey_" plus the SHA-256 hex of the derived alias, which ties the caller's handle to the
     * scope fields in the request.
     */
    private fun signPayload(request: Request): String? = try {
        val alias = signingKeyAlias(
            request.homeId,
            request.realmId,
            request.grantId,
            request.grantGeneration,
        )
        require(request.keyHandle == "homekey_${Codec.sha256Hex(alias)}")
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // A missing alias makes this cast throw, and the catch turns that into null.
        val entry = store.getEntry(alias, null) as KeyStore.PrivateKeyEntry
        val privateKey = entry.privateKey
        require(privateKey.format == null && privateKey.algorithm == "EC")
        // SHA256withECDSA hashes its input again, so the value signed is the SHA-256 of the
        // 32-byte bodyDigest, not the body itself.
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initSign(privateKey)
            update(request.bodyDigest)
        }.sign()
        // Keystore returns a DER signature. It is converted to a fixed 64-byte r||s with s in the
        // lower half, the form isValidSignature later accepts.
        val rawSignature = derToRawSignature(signature)
        // The key set written here equals responseFields, which verifyStoredResponse enforces on
        // replay.
        JSONObject()
            .put("version", 1)
            .put("ok", true)
            .put("method", "signApplicationPayloadAsync")
            .put("requestId", request.requestId)
            .put("binding", request.binding)
            .put("keyHandle", request.keyHandle)
            .put("purpose", request.purpose)
            .put("domainLabel", request.domainLabel)
            .put("bodyDigestBase64Url", Codec.encodeBase64Url(request.bodyDigest))
            .put("signatureBase64Url", Codec.encodeBase64Url(rawSignature))
            .toString()
    } catch (_: Exception) {
        null
    }

    /**
     * Re-checks a journaled response before it may be replayed. It checks the exact key set, the
     * constant fields, every echoed field against the current request, and a canonical 64-byte
     * low-s signature. It then runs an ECDSA verification with the public key from the alias's
     * Keystore certificate. Any failed check or exception returns false, which quarantines the id.
     */
    private fun verifyStoredResponse(response: String, request: Request): Boolean = try {
        require(!JsonStructureChecker.INSTANCE.violatesSmallJsonLimits(response))
        val json = JSONObject(response)
        json.requireKeySet(responseFields)
        // The is Int and is Boolean checks reject values such as 1.0, "1" or "true" that getInt or
        // getBoolean would coerce.
        require(json.get("version") is Int && json.getInt("version") == 1)
        require(json.get("ok") is Boolean && json.getBoolean("ok"))
        require(
            json.stringField("method") == "signApplicationPayloadAsync" &&
                json.stringField("requestId") == request.requestId,
        )
        require(
            json.stringField("keyHandle") == request.keyHandle &&
                json.stringField("purpose") == request.purpose,
        )
        require(
            json.stringField("domainLabel") == request.domainLabel &&
                json.stringField("bodyDigestBase64Url") == Codec.encodeBase64Url(request.bodyDigest),
        )
        val binding = json.getJSONObject("binding")
        binding.requireKeySet(bindingFields)
        // Compares serialised forms, so the key order and value types in the stored binding must
        // match those built by bindingJson, not just the values.
        require(binding.toString() == request.binding.toString())
        // A length of 64 bytes requires exactly 86 unpadded characters that re-encode identically.
        val rawSignature = Codec.decodeBase64Url(json.stringField("signatureBase64Url"), 64)
        require(rawSignature.isValidSignature())
        val alias = signingKeyAlias(
            request.homeId,
            request.realmId,
            request.grantId,
            request.grantGeneration,
        )
        require(request.keyHandle == "homekey_${Codec.sha256Hex(alias)}")
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // If the key has been removed since signing, verification cannot happen and the stored
        // response is refused.
        val entry = store.getEntry(alias, null) as? KeyStore.PrivateKeyEntry ?: return false
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(entry.certificate.publicKey)
            update(request.bodyDigest)
            // rawToDerSignature rebuilds the DER form, because Signature.verify takes DER-encoded
            // ECDSA signatures.
            verify(rawToDerSignature(rawSignature))
        }
    } catch (_: Exception) {
        false
    }

    /**
     * Parses one journal file into a Journal, or returns null for a missing, empty,
     * over-16384-byte or malformed file. A quarantined journal must contain only the state key. An
     * accepted one needs exactly state, requestDigest and result, with a digest that decodes to 32
     * bytes.
     */
    private fun readJournal(file: File): Journal? = try {
        if (!file.isFile || file.length() !in 1L..16384L) {
            null
        } else {
            val raw = file.readText(Charsets.UTF_8)
            require(!JsonStructureChecker.INSTANCE.violatesSmallJsonLimits(raw))
            val json = JSONObject(raw)
            when (json.stringField("state")) {
                "quarantined" -> {
                    json.requireKeySet(setOf("state"))
                    Journal("quarantined", null, null)
                }
                "accepted" -> {
                    json.requireKeySet(journalFields)
                    val digest = json.stringField("requestDigest")
                    // Decoded only to validate it; the encoded string is what is stored and
                    // compared.
                    Codec.decodeBase64Url(digest, 32)
                    Journal("accepted", digest, json.stringField("result"))
                }
                else -> null
            }
        }
    } catch (_: Exception) {
        null
    }

    // Writes to a temporary file, syncs it, renames it over the journal and syncs the directory.
    private fun writeJournal(file: File, journal: Journal): Boolean = try {
        // A quarantined journal is written as the state key alone, which matches the single key
        // readJournal demands for that state.
        val json = JSONObject().put("state", journal.state)
        if (journal.state == "accepted") {
            json.put("requestDigest", journal.requestDigest).put("result", journal.result)
        }
        // The temporary name starts with a dot and ends in .tmp, so the journal count in
        // signLocked ignores it. nanoTime keeps names distinct between attempts.
        val temporary = File(file.parentFile, ".${file.name}.${System.nanoTime()}.tmp")
        FileOutputStream(temporary).use {
            it.write(json.toString().toByteArray(Charsets.UTF_8))
            // Data is flushed to disk before the rename, so the renamed file is not left with
            // partial content after a crash.
            it.fd.sync()
        }
        // Os.rename replaces any existing journal in one step within the same directory, so
        // readers see either the old file or the new one.
        Os.rename(temporary.absolutePath, file.absolutePath)
        // The directory sync makes the rename itself durable. A failure here reports false even
        // though the rename has already happened.
        require(fsyncDirectory(requireNotNull(file.parentFile)))
        true
    } catch (_: Exception) {
        false
    }

    /**
     * Opens the directory read-only and fsyncs it, closing the descriptor even when fsync throws;
     * returns false on any error.
     */
    private fun fsyncDirectory(directory: File): Boolean = try {
        val fd = Os.open(directory.absolutePath, OsConstants.O_RDONLY, 0)
        try {
            Os.fsync(fd)
        } finally {
            Os.close(fd)
        }
        true
    } catch (_: Exception) {
        false
    }

    /**
     * Creates the journal directory with its parents if needed and syncs the parent so the new
     * entry persists. Returns whether a directory exists afterwards.
     */
    private fun ensureDirectory(directory: File): Boolean = try {
        if (!directory.exists()) {
            require(directory.mkdirs())
            require(fsyncDirectory(requireNotNull(directory.parentFile)))
        }
        directory.isDirectory
    } catch (_: Exception) {
        false
    }

    /**
     * Builds the failure JSON. Version, method and the correlation fields have the same shape as a
     * success, so callers can match errors to requests. safeMessageKey is the same for every error
     * code.
     */
    private fun errorResponse(correlation: Correlation, errorCode: String): String =
        JSONObject()
            .put("version", 1)
            .put("ok", false)
            .put("method", "signApplicationPayloadAsync")
            .put("requestId", correlation.requestId)
            .put("binding", correlation.binding)
            .put("errorCode", errorCode)
            .put("safeMessageKey", "home_sync_security_unavailable")
            .toString()

    /**
     * Journal content: state is "accepted" or "quarantined"; requestDigest and result are set only
     * for accepted.
     */
    private data class Journal(
        val state: String,
        val requestDigest: String?,
        val result: String?,
    )

    /**
     * Accepts only a 64-byte r||s with 0 < r < n and 0 < s <= n/2, where n is P256_ORDER. This is
     * the low-s form that derToRawSignature produces.
     */
    private fun ByteArray.isValidSignature(): Boolean {
        if (size != 64) return false
        val r = BigInteger(1, copyOfRange(0, 32))
        val s = BigInteger(1, copyOfRange(32, 64))
        return r.signum() > 0 && r < P256_ORDER && s.signum() > 0 && s <= HALF_P256_ORDER
    }

    // DER element with definite length (short form or one/two length bytes).
    private fun derElement(tag: Int, content: ByteArray): ByteArray {
        // Example: 70 content bytes give length byte 0x46, 200 give 0x81 0xC8, and 300 give 0x82
        // 0x01 0x2C.
        val length = when {
            content.size < 128 -> byteArrayOf(content.size.toByte())
            content.size < 256 -> byteArrayOf(0x81.toByte(), content.size.toByte())
            else -> byteArrayOf(0x82.toByte(), (content.size ushr 8).toByte(), content.size.toByte())
        }
        return byteArrayOf(tag.toByte()) + length + content
    }

    /**
     * BigInteger.toByteArray gives minimal two's complement. A value with its top bit set
     * therefore gains a leading zero byte and stays positive, as a DER INTEGER requires.
     */
    private fun derInteger(value: BigInteger): ByteArray = derElement(2, value.toByteArray())

    /**
     * 48 is 0x30, the DER SEQUENCE tag; the 2 used by derInteger is the INTEGER tag.
     */
    private fun derSequence(content: ByteArray): ByteArray = derElement(48, content)

    // Converts a DER ECDSA signature to raw r||s, normalising s to the lower half of the curve order.
    private fun derToRawSignature(der: ByteArray): ByteArray {
        val (sequenceLength, contentStart) = readDerLength(der, 1)
        // The sequence must span exactly the rest of the array, and the second integer must end
        // exactly at the array's end, so trailing bytes are rejected.
        require(der[0].toInt() == 48 && sequenceLength == der.size - contentStart)
        val (r, afterR) = readDerInteger(der, contentStart)
        val (s, afterS) = readDerInteger(der, afterR)
        require(
            afterS == der.size && r.signum() > 0 && r < P256_ORDER &&
                s.signum() > 0 && s < P256_ORDER,
        )
        // Both (r, s) and (r, n - s) verify for the same key and digest. Taking the smaller one
        // gives each signature a single accepted form. Example: s = n - 5 becomes 5.
        val lowS = if (s > HALF_P256_ORDER) P256_ORDER - s else s
        // Each half is padded or trimmed to 32 bytes, so the result is always 64 bytes.
        return toFixed32(r) + toFixed32(lowS)
    }

    /**
     * Inverse of derToRawSignature for verification: splits r||s into two unsigned 32-byte
     * integers and wraps them as a DER SEQUENCE. Example: an r with its top bit set becomes 02 21
     * 00 followed by its 32 bytes.
     */
    private fun rawToDerSignature(raw: ByteArray): ByteArray {
        require(raw.size == 64)
        return derSequence(
            derInteger(BigInteger(1, raw.copyOfRange(0, 32))) +
                derInteger(BigInteger(1, raw.copyOfRange(32, 64))),
        )
    }

    /**
     * Reads an INTEGER tag and length at offset and returns the value with the offset just past
     * it. The value is read as signed, so zero or negative values pass here and are then rejected
     * by the range checks in derToRawSignature.
     */
    private fun readDerInteger(bytes: ByteArray, offset: Int): Pair<BigInteger, Int> {
        require(offset < bytes.size && bytes[offset].toInt() == 2)
        val (length, start) = readDerLength(bytes, offset + 1)
        require(length > 0 && start + length <= bytes.size)
        val end = length + start
        return BigInteger(bytes.copyOfRange(start, end)) to end
    }

    // Returns the decoded length and the offset of the content; rejects non-minimal long forms.
    private fun readDerLength(bytes: ByteArray, offset: Int): Pair<Int, Int> {
        require(offset < bytes.size)
        val first = bytes[offset].toInt() and 0xff
        if (first < 128) return first to offset + 1
        val count = first and 0x7f
        // Only one or two length bytes are allowed, and all of them must lie inside the array.
        // Example: 0x81 0x90 gives 144.
        require(count in 1 until 3 && offset + count < bytes.size)
        var length = 0
        for (index in 0 until count) {
            length = (length shl 8) or (bytes[offset + 1 + index].toInt() and 0xff)
        }
        // A long form below 128 could have used the short form, so it is rejected: 0x81 0x40
        // fails.
        require(length >= 128)
        return length to offset + 1 + count
    }

    /**
     * Fits a positive value into exactly 32 big-endian bytes. It drops the single sign byte that
     * toByteArray adds for top-bit values (33 bytes starting with 0) and left-pads shorter values
     * with zeros. Example: a 31-byte value gets one leading zero.
     */
    private fun toFixed32(value: BigInteger): ByteArray {
        var bytes = value.toByteArray()
        if (bytes.size == 33 && bytes[0].toInt() == 0) {
            bytes = bytes.copyOfRange(1, 33)
        }
        require(bytes.size <= 32)
        return ByteArray(32 - bytes.size) + bytes
    }

    /**
     * Encoding, hashing and body-validation helpers shared by parsing, signing and the replay
     * checks.
     */
    private object Codec {
        fun sha256(bytes: ByteArray): ByteArray =
            MessageDigest.getInstance("SHA-256").digest(bytes)

        /**
         * Lower-case hex of the UTF-8 SHA-256, always 64 characters.
         */
        fun sha256Hex(value: String): String =
            sha256(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it.toInt() and 0xff) }

        fun encodeBase64Url(bytes: ByteArray): String =
            Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

        /**
         * Strict decoder: the input may use only the URL-safe alphabet with no padding, and an
         * exact length may be required. The decoded bytes must re-encode to the same string, which
         * rejects non-zero unused trailing bits. Example: 32 bytes take 43 characters.
         */
        fun decodeBase64Url(value: String, expectedLength: Int?): ByteArray {
            require(base64UrlPattern.matches(value) && !value.contains('='))
            val decoded = Base64.decode(value, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            require(expectedLength == null || decoded.size == expectedLength)
            require(encodeBase64Url(decoded) == value)
            return decoded
        }

        /**
         * Domain-separated SHA-256 over: the root string, the label length as a big-endian 16-bit
         * value, the label, the 32-bit constant 1, the body length as a big-endian 64-bit value,
         * then the body. The 12 in the size is the 4-byte int plus the 8-byte long. The length
         * prefixes keep different splits between label and body from producing the same input.
         */
        fun taggedDigest(
            domainLabel: String,
            canonicalBody: ByteArray,
            rootDomain: String = "Dagly/DHS-001/v1",
        ): ByteArray {
            val root = rootDomain.toByteArray(Charsets.UTF_8)
            val label = domainLabel.toByteArray(Charsets.UTF_8)
            val buffer = ByteBuffer.allocate(root.size + 2 + label.size + 12 + canonicalBody.size)
                .put(root)
                .putShort(label.size.toShort())
                .put(label)
                .putInt(1)
                .putLong(canonicalBody.size.toLong())
                .put(canonicalBody)
            return sha256(buffer.array())
        }

        /**
         * Key insertion order here sets the binding's serialised form, which verifyStoredResponse
         * compares as a string.
         */
        fun bindingJson(
            homeId: String,
            authorityRealmId: String,
            grantId: String,
            grantGeneration: String,
        ): JSONObject = JSONObject()
            .put("homeId", homeId)
            .put("authorityRealmId", authorityRealmId)
            .put("grantId", grantId)
            .put("grantGeneration", grantGeneration)

        /**
         * Rejects missing keys, because get throws for them, and non-string values such as
         * numbers, so "1" and 1 are not interchangeable.
         */
        fun stringField(json: JSONObject, name: String): String {
            val value = json.get(name)
            require(value is String)
            return value
        }

        fun matchingField(json: JSONObject, name: String, pattern: Regex): String {
            val value = stringField(json, name)
            require(pattern.matches(value))
            return value
        }

        /**
         * Decimal without leading zeros, 1 to 20 digits, and at most 2^64 - 1. Example:
         * "18446744073709551616" has 20 digits but exceeds u64Max and fails, and "0" fails the
         * pattern.
         */
        fun isPositiveU64(value: String): Boolean =
            positiveU64Pattern.matches(value) && value.toBigInteger() <= u64Max

        /**
         * Same as isPositiveU64 except that "0" is also accepted.
         */
        fun isCanonicalU64(value: String): Boolean =
            canonicalU64Pattern.matches(value) && value.toBigInteger() <= u64Max

        // Validates the canonical body for the given purpose and returns the scope it binds to.
        fun parseOriginHead(canonicalBody: ByteArray, purpose: String): Body {
            // Decoding and re-encoding must give back the same bytes, which rejects invalid UTF-8
            // that decoding would have replaced.
            val text = String(canonicalBody, Charsets.UTF_8)
            require(
                text.toByteArray(Charsets.UTF_8).contentEquals(canonicalBody) &&
                    !JsonStructureChecker.INSTANCE.violatesSmallJsonLimits(text),
            )
            val json = JSONObject(text)
            // Four purposes have their own parsers. Any other purpose falls through to the
            // origin-head checks below; after Request.parse, that can only be
            // application_origin_tree_head.
            when (purpose) {
                "application_nav_home_authority" -> return parseNavHomeAuthority(text, json)
                "application_home_authority_bootstrap" -> return parseHomeAuthorityBootstrap(canonicalBody, json)
                "application_home_join_invitation" -> return parseHomeJoinInvitation(canonicalBody, json)
                "application_acknowledgement" -> return parseAcknowledgement(canonicalBody, json)
            }
            json.requireKeySet(originHeadFields)
            val realmId = matchingField(json, "authority_realm_id", realmIdPattern)
            val homeId = matchingField(json, "home_id", homeIdPattern)
            val grantId = matchingField(json, "origin_grant_id", grantIdPattern)
            val grantGeneration = stringField(json, "origin_grant_generation")
            require(isPositiveU64(grantGeneration))
            val incarnation = stringField(json, "origin_incarnation")
            decodeBase64Url(incarnation, 32)
            val treeSize = stringField(json, "tree_size_u64")
            require(isPositiveU64(treeSize))
            val root = stringField(json, "root_32_bytes")
            decodeBase64Url(root, 32)
            val governanceHead = stringField(json, "selected_governance_head")
            decodeBase64Url(governanceHead, 32)
            // Rebuilding the text from the validated fields in sorted key order, with no
            // whitespace, and requiring equality allows one exact byte layout. Any reordering,
            // spacing or escaped character is rejected.
            require(
                text == """{"authority_realm_id":"$realmId","home_id":"$homeId","origin_grant_generation":"$grantGeneration","origin_grant_id":"$grantId","origin_incarnation":"$incarnation","root_32_bytes":"$root","selected_governance_head":"$governanceHead","tree_size_u64":"$treeSize"}""",
            )
            return Body(homeId, realmId, grantId, grantGeneration)
        }

        /**
         * Acknowledgement body: a fixed key set and constants, with the scope taken from the home,
         * realm and recipient grant fields.
         */
        private fun parseAcknowledgement(canonicalBody: ByteArray, json: JSONObject): Body {
            json.requireKeySet(acknowledgementFields)
            require(json.get("schema_version") is Int && json.getInt("schema_version") == 1)
            require(
                stringField(json, "profile") == "DHS-ACKNOWLEDGEMENT-BODY-1" &&
                    stringField(json, "schema_profile") == "DHS-001-A",
            )
            val homeId = matchingField(json, "home_id", homeIdPattern)
            val realmId = matchingField(json, "authority_realm_id", realmIdPattern)
            val grantId = matchingField(json, "recipient_grant_id", grantIdPattern)
            val grantGeneration = stringField(json, "recipient_grant_generation_u64")
            require(isPositiveU64(grantGeneration))
            require(isPositiveU64(stringField(json, "acknowledgement_sequence_u64")))
            decodeBase64Url(stringField(json, "selected_recovery_governance_head"), 32)
            // The bytes must equal CanonicalJson.toBytes of the parsed object, which ties the
            // parsed fields to the exact body that is hashed.
            require(CanonicalJson.toBytes(json).contentEquals(canonicalBody))
            return Body(homeId, realmId, grantId, grantGeneration)
        }

        /**
         * Bootstrap body: root account, principal and device ids, then a nested bootstrap object.
         * Its homeScopeKey gives home and realm, and its device grant gives the scope grant. Ids
         * are checked against their patterns, six generations must be positive, the recovery
         * generation may be 0, and the attachment state must be one of four words.
         */
        private fun parseHomeAuthorityBootstrap(canonicalBody: ByteArray, json: JSONObject): Body {
            json.requireKeySet(bootstrapRootFields)
            require(
                accountIdPattern.matches(stringField(json, "accountId")) &&
                    principalIdPattern.matches(stringField(json, "principalId")) &&
                    devicePattern.matches(stringField(json, "deviceId")),
            )
            val bootstrap = json.getJSONObject("bootstrap")
            bootstrap.requireKeySet(bootstrapScopeFields)
            val scope = bootstrap.getJSONObject("homeScopeKey")
            scope.requireKeySet(setOf("homeId", "authorityRealmId"))
            val homeId = matchingField(scope, "homeId", homeIdPattern)
            val realmId = matchingField(scope, "authorityRealmId", realmIdPattern)
            val grantId = matchingField(bootstrap, "deviceGrantId", grantIdPattern)
            val grantGeneration = stringField(bootstrap, "deviceGrantGeneration")
            require(isPositiveU64(grantGeneration))
            require(
                personIdPattern.matches(stringField(bootstrap, "targetPersonId")) &&
                    canonicalPrincipalIdPattern.matches(stringField(bootstrap, "canonicalPrincipalId")) &&
                    localAliasIdPattern.matches(stringField(bootstrap, "localPrincipalAliasId")),
            )
            require(
                canonicalPersonIdPattern.matches(stringField(bootstrap, "canonicalPersonId")) &&
                    homePersonIdPattern.matches(stringField(bootstrap, "homePersonId")) &&
                    membershipIdPattern.matches(stringField(bootstrap, "membershipId")) &&
                    commandIdPattern.matches(stringField(bootstrap, "genesisCommandId")),
            )
            for (name in listOf(
                "homePersonGeneration",
                "membershipGeneration",
                "capabilityVersion",
                "authorizationGeneration",
                "cloudAttachmentGeneration",
                "projectionGeneration",
            )) {
                require(isPositiveU64(stringField(bootstrap, name)))
            }
            require(
                isCanonicalU64(stringField(bootstrap, "governanceRecoveryGeneration")) &&
                    governanceHeadPattern.matches(stringField(bootstrap, "governanceHead")),
            )
            require(
                stringField(bootstrap, "cloudAttachmentState") in
                    setOf("detached", "attaching", "attached", "suspended"),
            )
            require(CanonicalJson.toBytes(json).contentEquals(canonicalBody))
            return Body(homeId, realmId, grantId, grantGeneration)
        }

        /**
         * The invitation body names no grant for the scope: it returns null grant fields, so
         * Request.parse then checks only home and realm against the request.
         */
        private fun parseHomeJoinInvitation(canonicalBody: ByteArray, json: JSONObject): Body {
            json.requireKeySet(invitationFields)
            require(json.get("schemaVersion") is Int && json.getInt("schemaVersion") == 1)
            matchingField(json, "invitationId", Regex("^invite_[0-9a-f]{64}$"))
            decodeBase64Url(stringField(json, "invitationNonceBase64Url"), 32)
            val issuedAt = json.get("issuedAtUnixMs")
            // org.json yields Int or Long depending on magnitude, and either is accepted here;
            // doubles and strings are not.
            require(issuedAt is Long || issuedAt is Int)
            issuedAt as Number
            val expiresAt = json.get("expiresAtUnixMs")
            require(expiresAt is Long || expiresAt is Int)
            expiresAt as Number
            // Upper bound is the largest integer a JavaScript number represents exactly.
            require(issuedAt.toLong() >= 0L && expiresAt.toLong() <= 9007199254740991L)
            // Expiry must be strictly after issue, so equal times fail.
            require(expiresAt.toLong() > issuedAt.toLong())
            val scope = json.getJSONObject("homeScopeKey")
            scope.requireKeySet(setOf("homeId", "authorityRealmId"))
            val homeId = matchingField(scope, "homeId", homeIdPattern)
            val realmId = matchingField(scope, "authorityRealmId", realmIdPattern)
            matchingField(json, "membershipId", membershipIdPattern)
            require(isPositiveU64(stringField(json, "membershipGenerationU64")))
            matchingField(json, "deviceGrantId", grantIdPattern)
            require(isPositiveU64(stringField(json, "deviceGrantGenerationU64")))
            decodeBase64Url(stringField(json, "targetDeviceProofThumbprintBase64Url"), 32)
            val authority = json.getJSONObject("authority")
            authority.requireKeySet(governanceFields)
            matchingField(authority, "governanceHead", governanceHeadPattern)
            matchingField(authority, "governanceKeyId", Regex("^[a-z][a-z0-9]*_[0-9a-f]{64}$"))
            require(isPositiveU64(stringField(authority, "governanceGenerationU64")))
            val bootstrap = json.getJSONObject("bootstrap")
            bootstrap.requireKeySet(digestFields)
            val bootstrapBytes = decodeBase64Url(stringField(bootstrap, "canonicalBytesBase64Url"), null)
            // The embedded bootstrap bytes must decode to between 1 and 65536 bytes, and the
            // digest below must decode to 32 bytes.
            require(bootstrapBytes.isNotEmpty() && bootstrapBytes.size <= 65536)
            decodeBase64Url(stringField(bootstrap, "digestBase64Url"), 32)
            require(CanonicalJson.toBytes(json).contentEquals(canonicalBody))
            return Body(homeId, realmId, null, null)
        }

        /**
         * Navigation authority body: validates each field, then, like the origin head, compares
         * the text with one rebuilt in sorted key order, so only that exact serialisation passes.
         * The scope grant comes from device_grant_id and its generation.
         */
        private fun parseNavHomeAuthority(text: String, json: JSONObject): Body {
            json.requireKeySet(navAuthorityFields)
            require(json.get("schema_version") is Int && json.getInt("schema_version") == 1)
            require(stringField(json, "profile") == "DHS-NAV-HOME-AUTHORITY-PROOF-1")
            val activationNonce = matchingField(json, "activation_nonce", navNoncePattern)
            val realmId = matchingField(json, "authority_realm_id", realmIdPattern)
            val deviceGrantGeneration = stringField(json, "device_grant_generation_u64")
            require(isPositiveU64(deviceGrantGeneration))
            val deviceGrantId = matchingField(json, "device_grant_id", grantIdPattern)
            val thumbprint = matchingField(json, "device_proof_jwk_thumbprint", opaqueTokenPattern)
            val governanceHead = matchingField(json, "governance_head", governanceHeadPattern)
            val recoveryGeneration = stringField(json, "governance_recovery_generation_u64")
            require(isCanonicalU64(recoveryGeneration))
            val homeId = matchingField(json, "home_id", homeIdPattern)
            val installationId = matchingField(json, "installation_id", installationIdPattern)
            val licenseLocatorDigest = matchingField(json, "license_locator_digest", governanceHeadPattern)
            val membershipGeneration = stringField(json, "membership_generation_u64")
            require(isPositiveU64(membershipGeneration))
            val membershipId = matchingField(json, "membership_id", membershipIdPattern)
            require(
                text == """{"activation_nonce":"$activationNonce","authority_realm_id":"$realmId","device_grant_generation_u64":"$deviceGrantGeneration","device_grant_id":"$deviceGrantId","device_proof_jwk_thumbprint":"$thumbprint","governance_head":"$governanceHead","governance_recovery_generation_u64":"$recoveryGeneration","home_id":"$homeId","installation_id":"$installationId","license_locator_digest":"$licenseLocatorDigest","membership_generation_u64":"$membershipGeneration","membership_id":"$membershipId","profile":"DHS-NAV-HOME-AUTHORITY-PROOF-1","schema_version":1}""",
            )
            return Body(homeId, realmId, deviceGrantId, deviceGrantGeneration)
        }
    }

    /**
     * Request id and binding echoed in every response, including errors.
     */
    private data class Correlation(
        val requestId: String,
        val binding: JSONObject,
    )

    /**
     * Scope taken from a validated body; null grant fields mean the body names no grant.
     */
    private data class Body(
        val homeId: String,
        val realmId: String,
        val grantId: String?,
        val grantGeneration: String?,
    )

    /**
     * A fully validated request. bodyDigest is the recomputed digest, already checked equal to the
     * one the caller sent, and binding is built from the scope fields.
     */
    private data class Request(
        val requestId: String,
        val homeId: String,
        val realmId: String,
        val grantId: String,
        val grantGeneration: String,
        val keyHandle: String,
        val purpose: String,
        val domainLabel: String,
        val bodyDigest: ByteArray,
        val binding: JSONObject,
    ) {
        val correlation: Correlation
            get() = Correlation(requestId, binding)

        companion object {
            // Best effort: each field is kept only if it matches its pattern; otherwise its
            // fallback id is used, and grantGeneration falls back to "1". Oversized or unparsable
            // input yields defaultCorrelation. The catch keeps this from throwing.
            fun correlation(rawJson: String): Correlation = try {
                if (JsonStructureChecker.INSTANCE.violatesSmallJsonLimits(rawJson)) {
                    defaultCorrelation
                } else {
                    val json = JSONObject(rawJson)
                    val requestId = json.optString("requestId").takeIf(requestIdPattern::matches)
                        ?: requestFallbackId
                    val homeId = json.optString("homeId").takeIf(homeIdPattern::matches) ?: homeFallbackId
                    val realmId = json.optString("authorityRealmId").takeIf(realmIdPattern::matches)
                        ?: realmFallbackId
                    val grantId = json.optString("grantId").takeIf(grantIdPattern::matches) ?: grantFallbackId
                    val generation = json.optString("grantGeneration")
                        .takeIf { Codec.isPositiveU64(it) } ?: "1"
                    Correlation(requestId, Codec.bindingJson(homeId, realmId, grantId, generation))
                }
            } catch (_: Exception) {
                defaultCorrelation
            }

            // Strict parser with checks in this order: exact key set, version 1 as an integer,
            // each id matching its pattern, and a purpose paired with its one domain label. Then a
            // 1 to 65536 byte body must parse for that purpose and name the same scope, and the
            // caller's digest must equal the recomputed one. Any violation throws.
            fun parse(rawJson: String): Request {
                require(!JsonStructureChecker.INSTANCE.violatesSmallJsonLimits(rawJson))
                val json = JSONObject(rawJson)
                json.requireKeySet(requestFields)
                require(json.get("version") is Int && json.getInt("version") == 1)
                val requestId = Codec.stringField(json, "requestId").also { require(requestIdPattern.matches(it)) }
                val homeId = Codec.stringField(json, "homeId").also { require(homeIdPattern.matches(it)) }
                val realmId = Codec.stringField(json, "authorityRealmId").also { require(realmIdPattern.matches(it)) }
                val grantId = Codec.stringField(json, "grantId").also { require(grantIdPattern.matches(it)) }
                val grantGeneration = Codec.stringField(json, "grantGeneration")
                    .also { require(Codec.isPositiveU64(it)) }
                val keyHandle = Codec.stringField(json, "keyHandle").also { require(homeKeyPattern.matches(it)) }
                val purpose = Codec.stringField(json, "purpose")
                val domainLabel = Codec.stringField(json, "domainLabel")
                // Five allowed pairs. Example: purpose application_origin_tree_head with any label
                // other than origin-tree-head fails.
                require(
                    (purpose == "application_origin_tree_head" &&
                        domainLabel == "origin-tree-head") ||
                        (purpose == "application_nav_home_authority" &&
                            domainLabel == "nav-home-authority-proof") ||
                        (purpose == "application_home_authority_bootstrap" &&
                            domainLabel == "home-authority-bootstrap") ||
                        (purpose == "application_acknowledgement" &&
                            domainLabel == "acknowledgement-signature") ||
                        (purpose == "application_home_join_invitation" &&
                            domainLabel == "home-join-invitation-signature"),
                )
                val canonicalBody = Codec.decodeBase64Url(
                    Codec.stringField(json, "canonicalBodyBase64Url"),
                    null,
                )
                require(canonicalBody.isNotEmpty() && canonicalBody.size <= 65536)
                val body = Codec.parseOriginHead(canonicalBody, purpose)
                // The body's scope must match the request's scope; a body without a grant skips
                // the grant checks.
                require(body.homeId == homeId && body.realmId == realmId)
                require(body.grantId == null || body.grantId == grantId)
                require(
                    body.grantGeneration == null ||
                        body.grantGeneration == grantGeneration,
                )
                // The bootstrap purpose uses plain SHA-256 over a NUL-terminated prefix plus the
                // body. Acknowledgements hash the body with one label and hash that result again
                // with the signature label. Other purposes use taggedDigest with the request's
                // label and a root domain chosen by purpose; origin tree heads use the default
                // root.
                val bodyDigest = if (purpose == "application_home_authority_bootstrap") {
                    MessageDigest.getInstance("SHA-256").digest(
                        "Acme/MOBILE-HOME-AUTHORITY-BOOTSTRAP/v1\u0000"
                            .toByteArray(Charsets.UTF_8) + canonicalBody,
                    )
                } else if (purpose == "application_acknowledgement") {
                    Codec.taggedDigest(
                        "acknowledgement-signature",
                        Codec.taggedDigest("acknowledgement-body", canonicalBody),
                    )
                } else {
                    Codec.taggedDigest(
                        domainLabel,
                        canonicalBody,
                        if (purpose == "application_nav_home_authority") {
                            "Acme/NAV-HOME-AUTHORITY/v1"
                        } else if (purpose == "application_home_join_invitation") {
                            "Corvane/HOME-JOIN-INVITATION/v1"
                        } else {
                            "Dagly/DHS-001/v1"
                        },
                    )
                }
                // MessageDigest.isEqual does not stop at the first differing byte.
                require(
                    MessageDigest.isEqual(
                        bodyDigest,
                        Codec.decodeBase64Url(Codec.stringField(json, "bodyDigestBase64Url"), 32),
                    ),
                )
                val binding = Codec.bindingJson(homeId, realmId, grantId, grantGeneration)
                return Request(
                    requestId,
                    homeId,
                    realmId,
                    grantId,
                    grantGeneration,
                    keyHandle,
                    purpose,
                    domainLabel,
                    bodyDigest,
                    binding,
                )
            }
        }
    }

    /**
     * Shared constants, patterns, key sets and helpers; quarantinedRequests is shared by every
     * instance in the process.
     */
    private companion object {
        /**
         * 2^64 - 1, the upper bound for u64 strings.
         */
        internal val u64Max: BigInteger = BigInteger("18446744073709551615")
        internal val P256_ORDER = BigInteger(
            "FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551",
            16,
        )
        /**
         * floor(n / 2); an s at or below it is the low-s form.
         */
        internal val HALF_P256_ORDER = P256_ORDER.shiftRight(1)

        // Request ids quarantined during this process lifetime.
        internal val quarantinedRequests = ConcurrentHashMap.newKeySet<String>()
        val positiveU64Pattern = Regex("^[1-9][0-9]{0,19}$")
        val canonicalU64Pattern = Regex("^(0|[1-9][0-9]{0,19})$")
        val base64UrlPattern = Regex("^[A-Za-z0-9_-]+$")
        val homeIdPattern = Regex("^home_[0-9a-f]{64}$")
        val realmIdPattern = Regex("^realm_[0-9a-f]{64}$")
        val grantIdPattern = Regex("^grant_[0-9a-f]{64}$")
        val membershipIdPattern = Regex("^membership_[0-9a-f]{64}$")
        val installationIdPattern = Regex("^installation_[0-9a-f]{64}$")
        val navNoncePattern = Regex("^navnonce_[A-Za-z0-9_-]{43}$")
        val opaqueTokenPattern = Regex("^[A-Za-z0-9_-]{43}$")
        val governanceHeadPattern = Regex("^sha256:[0-9a-f]{64}$")
        val accountIdPattern = Regex("^acc_[a-z0-9_]{2,64}$")
        val principalIdPattern = Regex("^pri_[a-z0-9_]{2,64}$")
        val devicePattern = Regex("^dev_[a-z0-9_]{2,64}$")
        val personIdPattern = Regex("^per_[a-z0-9_]{2,64}$")
        val canonicalPrincipalIdPattern = Regex("^principal_[0-9a-f]{64}$")
        val localAliasIdPattern = Regex("^localalias_[0-9a-f]{64}$")
        val canonicalPersonIdPattern = Regex("^person_[0-9a-f]{64}$")
        val homePersonIdPattern = Regex("^homeperson_[0-9a-f]{64}$")
        val commandIdPattern = Regex("^command_[0-9a-f]{64}$")
        val requestIdPattern = Regex("^request_[0-9a-f]{64}$")
        val homeKeyPattern = Regex("^homekey_[0-9a-f]{64}$")
        internal val BASE64URL_TOKEN_PATTERN = Regex("^[A-Za-z0-9_-]{43}$")
        /**
         * Exact top-level keys of a request; requireKeySet rejects both missing and extra keys.
         */
        val requestFields = setOf(
            "version",
            "requestId",
            "homeId",
            "authorityRealmId",
            "grantId",
            "grantGeneration",
            "keyHandle",
            "purpose",
            "domainLabel",
            "canonicalBodyBase64Url",
            "bodyDigestBase64Url",
        )
        internal val bindingFields = setOf("homeId", "authorityRealmId", "grantId", "grantGeneration")
        val responseFields = setOf(
            "version",
            "ok",
            "method",
            "requestId",
            "binding",
            "keyHandle",
            "purpose",
            "domainLabel",
            "bodyDigestBase64Url",
            "signatureBase64Url",
        )
        val journalFields = setOf("state", "requestDigest", "result")
        val originHeadFields = setOf(
            "authority_realm_id",
            "home_id",
            "origin_grant_id",
            "origin_grant_generation",
            "origin_incarnation",
            "tree_size_u64",
            "root_32_bytes",
            "selected_governance_head",
        )
        val navAuthorityFields = setOf(
            "schema_version",
            "profile",
            "activation_nonce",
            "license_locator_digest",
            "device_proof_jwk_thumbprint",
            "home_id",
            "authority_realm_id",
            "installation_id",
            "device_grant_id",
            "device_grant_generation_u64",
            "membership_id",
            "membership_generation_u64",
            "governance_recovery_generation_u64",
            "governance_head",
        )
        val bootstrapRootFields = setOf("accountId", "principalId", "deviceId", "bootstrap")
        val bootstrapScopeFields = setOf(
            "targetPersonId",
            "homeScopeKey",
            "canonicalPrincipalId",
            "localPrincipalAliasId",
            "canonicalPersonId",
            "homePersonId",
            "homePersonGeneration",
            "membershipId",
            "membershipGeneration",
            "deviceGrantId",
            "deviceGrantGeneration",
            "genesisCommandId",
            "governanceRecoveryGeneration",
            "governanceHead",
            "capabilityVersion",
            "authorizationGeneration",
            "cloudAttachmentGeneration",
            "cloudAttachmentState",
            "projectionGeneration",
        )
        val invitationFields = setOf(
            "schemaVersion",
            "invitationId",
            "invitationNonceBase64Url",
            "issuedAtUnixMs",
            "expiresAtUnixMs",
            "homeScopeKey",
            "membershipId",
            "membershipGenerationU64",
            "deviceGrantId",
            "deviceGrantGenerationU64",
            "targetDeviceProofThumbprintBase64Url",
            "authority",
            "bootstrap",
        )
        val governanceFields = setOf(
            "governanceHead",
            "governanceKeyId",
            "governanceGenerationU64",
        )
        val digestFields = setOf("canonicalBytesBase64Url", "digestBase64Url")
        val acknowledgementFields = setOf(
            "ack_predecessor",
            "acknowledgement",
            "acknowledgement_sequence_u64",
            "authority_realm_id",
            "home_id",
            "profile",
            "recipient_grant_generation_u64",
            "recipient_grant_id",
            "schema_profile",
            "schema_version",
            "selected_recovery_governance_head",
        )
        /**
         * Fallback ids, used only to fill error responses when the request's own ids are missing
         * or invalid.
         */
        val homeFallbackId = "home_${"0".repeat(64)}"
        val realmFallbackId = "realm_${"0".repeat(64)}"
        val grantFallbackId = "grant_${"0".repeat(64)}"
        val requestFallbackId = "request_${"0".repeat(64)}"
        val defaultCorrelation = Correlation(
            requestFallbackId,
            Codec.bindingJson(homeFallbackId, realmFallbackId, grantFallbackId, "1"),
        )

        fun JSONObject.stringField(name: String): String = Codec.stringField(this, name)

        /**
         * Compares the full key set, so key order does not matter but a missing or extra key
         * fails.
         */
        fun JSONObject.requireKeySet(expected: Set<String>) {
            require(keys().asSequence().toSet() == expected)
        }

        /**
         * Builds an origin-head body in the exact sorted, whitespace-free layout that
         * parseOriginHead demands, with fixed 32-byte values for incarnation, root and governance
         * head.
         */
        fun canonicalOriginBody(
            homeId: String,
            authorityRealmId: String,
            originGrantId: String,
            originGrantGeneration: String,
            treeSizeU64: String,
        ): ByteArray {
            val incarnation = Codec.encodeBase64Url(ByteArray(32) { 0x11 })
            val root = Codec.encodeBase64Url(ByteArray(32) { 0x12 })
            val governance = Codec.encodeBase64Url(ByteArray(32) { 0x13 })
            return """{"authority_realm_id":"$authorityRealmId","home_id":"$homeId","origin_grant_generation":"$originGrantGeneration","origin_grant_id":"$originGrantId","origin_incarnation":"$incarnation","root_32_bytes":"$root","selected_governance_head":"$governance","tree_size_u64":"$treeSizeU64"}"""
                .toByteArray(Charsets.UTF_8)
        }

        /**
         * Builds a complete request for selfTest. Its digest uses the default root domain, which
         * matches what Request.parse recomputes for application_origin_tree_head.
         */
        fun originTreeHeadRequest(
            homeId: String,
            realmId: String,
            grantId: String,
            grantGeneration: String,
            keyHandle: String,
            requestIdChar: Char,
            treeSize: String,
        ): String {
            val body = canonicalOriginBody(homeId, realmId, grantId, grantGeneration, treeSize)
            return JSONObject()
                .put("version", 1)
                .put("requestId", "request_${requestIdChar.toString().repeat(64)}")
                .put("homeId", homeId)
                .put("authorityRealmId", realmId)
                .put("grantId", grantId)
                .put("grantGeneration", grantGeneration)
                .put("keyHandle", keyHandle)
                .put("purpose", "application_origin_tree_head")
                .put("domainLabel", "origin-tree-head")
                .put("canonicalBodyBase64Url", Codec.encodeBase64Url(body))
                .put("bodyDigestBase64Url", Codec.encodeBase64Url(
                    Codec.taggedDigest("origin-tree-head", body),
                ))
                .toString()
        }
    }
}
