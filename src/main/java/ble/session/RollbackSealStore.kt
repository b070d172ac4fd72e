/*
 * Keeps a rollback seal for each home, realm and seal alias triple: the latest record hash
 * accepted for that scope. The hash is stored in HMAC-wrapped JSON files and tied to an Android
 * Keystore "ratchet" key whose alias changes at every advance. Both entry points parse a JSON
 * request, take an exclusive file lock for the scope, and recover state before they read or
 * advance it. An advance writes a pending record, creates the next ratchet key, rewrites the state
 * file, deletes the old ratchet and then removes the pending record, and recovery finishes any
 * advance that was cut short. Any disagreement between the files and the keystore quarantines the
 * scope, and every later read or advance of that scope then fails with integrity_failure.
 */
package ble.session

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.system.Os
import android.system.OsConstants
import android.util.Base64
import java.io.File
import java.io.RandomAccessFile
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import org.json.JSONObject

/**
 * persistenceFaultHook is called with a label between durable steps: after a temp file fsync,
 * after a rename, and after the old ratchet is deleted. The default does nothing. An exception
 * thrown by the hook inside atomicWrite makes that write report false. An exception thrown after
 * the old ratchet is deleted makes the advance report operation_failed.
 */
internal class RollbackSealStore @JvmOverloads constructor(
    private val context: Context,
    private val persistenceFaultHook: (String) -> Unit = {},
) {
    // Unparseable input never takes the lock; the error response reuses whatever requestId and
    // binding fields parseCorrelation can recover from the raw text. A scope with no state file
    // and no ratchet keys reads as seal state "absent".
    fun readSealAsync(raw: String): String {
        val request = try {
            Request.parseRead(raw)
        } catch (_: Exception) {
            return errorResponse(
                method = "readRollbackSealAsync",
                binding = Request.parseCorrelation(raw),
                errorCode = "malformed_payload")
        }
        return runLocked(request) { readSealLocked(request) }
    }

    fun advanceSealAsync(raw: String): String {
        val request = try {
            Request.parseAdvance(raw)
        } catch (_: Exception) {
            return errorResponse(
                method = "advanceRollbackSealAsync",
                binding = Request.parseCorrelation(raw),
                errorCode = "malformed_payload")
        }
        // The digest covers the exact raw text, not the parsed fields. A resend with the same
        // requestId but different key order or whitespace therefore counts as a different request,
        // and the replay check below quarantines it.
        val requestDigest = codec.encodeBase64Url(
            codec.sha256(raw.toByteArray(Charsets.UTF_8)))
        return runLocked(request) { advanceSealLocked(request, requestDigest) }
    }

    private fun readSealLocked(request: Request): String {
        // recoverState returns a State on every path, so the elvis branch here only catches a
        // quarantined result.
        val state = recoverState(request)?.takeIf { !it.quarantined }
            ?: return errorResponse(
                method = "readRollbackSealAsync",
                binding = request.toCorrelation(),
                errorCode = "integrity_failure")
        return readOk(request = request, recordHashBase64Url = state.recordHash)
    }

    private fun advanceSealLocked(request: Request, requestDigest: String): String {
        val currentState = recoverState(request)?.takeIf { !it.quarantined }
            ?: return errorResponse(
                method = "advanceRollbackSealAsync",
                binding = request.toCorrelation(),
                errorCode = "integrity_failure")
        // A repeated request id is only accepted as an idempotent replay of the same advance.
        if (currentState.lastRequestId == request.requestId) {
            // A replay succeeds only when the raw digest matches and the seal still sits at the
            // hash that request installed. Any other reuse of the id quarantines the whole scope
            // instead of just rejecting the request.
            return if (currentState.lastRequestDigest == requestDigest &&
                currentState.recordHash == request.nextHash) {
                advanceOk(request)
            } else {
                quarantine(request, "request_identity_collision")
                errorResponse(
                    method = "advanceRollbackSealAsync",
                    binding = request.toCorrelation(),
                    errorCode = "integrity_failure")
            }
        }
        // This is a compare-and-swap on the current hash. Both sides are null for an empty scope
        // with predecessor "absent". Example: with the current hash A, a request A→B goes ahead,
        // while C→B gets seal_mismatch and the scope is not quarantined.
        if (currentState.recordHash != request.predecessorHash) {
            return errorResponse(
                method = "advanceRollbackSealAsync",
                binding = request.toCorrelation(),
                errorCode = "seal_mismatch")
        }
        val paths = pathsFor(request)
        // The next alias is the prefix, the scope hash, a dot, and the hex SHA-256 of
        // "requestId|nextHash". That fits ratchetAliasPattern, it is fixed for a given request,
        // and it is stored in the pending record, so recovery creates exactly the same key.
        val pendingAdvance = Pending(
            request = request,
            requestDigest = requestDigest,
            nextRatchetAlias =
                "${ROLLBACK_RATCHET_ALIAS_PREFIX}${paths.scopeHash}." +
                    codec.sha256Hex("${request.requestId}|${request.nextHash}"),
            oldRatchetAlias = currentState.ratchetAlias)
        // The pending record must be durable before the keystore or state file change. An
        // interruption at any later step then leaves something recoverState can roll forward.
        if (!writeWrapped(paths.pending, pendingAdvance.toPayload(), paths.guardAlias)) {
            return errorResponse(
                method = "advanceRollbackSealAsync",
                binding = request.toCorrelation(),
                errorCode = "operation_failed")
        }
        return try {
            // The key is created before the state file names it, so the consistency check in
            // recoverState finds it once the new state is visible.
            getOrCreateHmacKey(pendingAdvance.nextRatchetAlias)
            val nextState = State(
                recordHash = request.nextHash,
                ratchetAlias = pendingAdvance.nextRatchetAlias,
                lastRequestId = request.requestId,
                lastRequestDigest = requestDigest,
                quarantined = false)
            // If this write fails, the pending record stays on disk and the next recoverState
            // completes the advance from it.
            if (!writeWrapped(paths.state, nextState.toPayload(request), paths.guardAlias)) {
                return errorResponse(
                    method = "advanceRollbackSealAsync",
                    binding = request.toCorrelation(),
                    errorCode = "operation_failed")
            }
            // The old ratchet is dropped only after the new state is durable. Leaving it behind
            // would give the scope two ratchet aliases, and recoverState would report
            // ratchet_rollback_detected.
            val oldRatchet = currentState.ratchetAlias
            if (oldRatchet != null && oldRatchet != pendingAdvance.nextRatchetAlias) {
                deleteRatchet(oldRatchet)
                persistenceFaultHook("after_old_ratchet_delete")
            }
            // By this point the state has already advanced. A pending file left behind is handled
            // by the next recovery: the state matches it, so only the cleanup is repeated.
            if (!deleteDurably(paths.pending)) {
                return errorResponse(
                    method = "advanceRollbackSealAsync",
                    binding = request.toCorrelation(),
                    errorCode = "operation_failed")
            }
            advanceOk(request)
        } catch (_: Exception) {
            errorResponse(
                method = "advanceRollbackSealAsync",
                binding = request.toCorrelation(),
                errorCode = "operation_failed")
        }
    }

    // Every read and advance for a scope runs while holding an exclusive lock on that scope's lock
    // file. FileChannel.lock blocks until the lock is free. The directory has to exist first
    // because the lock file lives inside it. The use blocks release the lock and then close the
    // channel, even when action throws.
    private fun runLocked(request: Request, action: () -> String): String {
        val paths = pathsFor(request)
        if (!ensureDirectory(paths.directory)) {
            return errorResponse(
                method = request.method,
                binding = request.toCorrelation(),
                errorCode = "operation_failed")
        }
        return try {
            RandomAccessFile(paths.lock, "rw").channel.use { channel ->
                channel.lock().use {
                    // Temp files belong to interrupted atomicWrite calls. They are removed while
                    // the lock is held, so no other lock holder can be partway through writing
                    // one.
                    if (!cleanTempFiles(paths)) {
                        errorResponse(
                            method = request.method,
                            binding = request.toCorrelation(),
                            errorCode = "operation_failed")
                    } else {
                        action()
                    }
                }
            }
        } catch (_: Exception) {
            errorResponse(
                method = request.method,
                binding = request.toCorrelation(),
                errorCode = "operation_failed")
        }
    }

    // The steps run in a fixed order: quarantine check, guard key, pending record, state file,
    // roll-forward, then the keystore consistency check. Every path returns a State, and any
    // exception ends in quarantine.
    private fun recoverState(scope: Request): State? {
        val paths = pathsFor(scope)
        // The in-memory set covers this process even if creating the quarantine key failed. The
        // keystore alias keeps the quarantine in place across restarts.
        if (paths.scopeHash in quarantinedScopes || openKeyStore().containsAlias(paths.quarantineAlias)) {
            return State(null, null, null, null, quarantined = true)
        }
        return try {
            // The guard key MACs all three files of the scope; on first use it is created here.
            getOrCreateHmacKey(paths.guardAlias)
            val pendingPayload = readVerifiedPayload(paths.pending, paths.guardAlias)
            val pending = pendingPayload?.let { Pending.parse(it, scope) }
            // readVerifiedPayload returns null for both a missing file and a tampered one, so
            // existence is checked separately. A pending file that exists but fails the MAC, shape
            // or scope check quarantines the scope.
            if (paths.pending.exists() && pending == null) {
                return quarantine(scope, "pending_state_invalid")
            }
            var acceptedState = loadState(paths, scope)
            // An interrupted advance left a pending record: finish it before trusting the state.
            if (pending != null) {
                getOrCreateHmacKey(pending.nextRatchetAlias)
                val nextState = State(
                    recordHash = pending.request.nextHash,
                    ratchetAlias = pending.nextRatchetAlias,
                    lastRequestId = pending.request.requestId,
                    lastRequestDigest = pending.requestDigest,
                    quarantined = false)
                // The state is rewritten only when it does not already reflect the pending
                // advance; the ratchet alias is not compared. Example: after a crash just after
                // the state rename, all three fields match, so only the old ratchet and the
                // pending file are cleaned up.
                if (acceptedState == null ||
                    acceptedState.recordHash != nextState.recordHash ||
                    acceptedState.lastRequestId != nextState.lastRequestId ||
                    acceptedState.lastRequestDigest != nextState.lastRequestDigest) {
                    if (!writeWrapped(paths.state, nextState.toPayload(scope), paths.guardAlias)) {
                        return quarantine(scope, "pending_recovery_write_failed")
                    }
                    acceptedState = nextState
                }
                pending.oldRatchetAlias?.takeIf { it != pending.nextRatchetAlias }?.let(::deleteRatchet)
                if (!deleteDurably(paths.pending)) {
                    return quarantine(scope, "pending_cleanup_failed")
                }
            }
            // The key store must hold exactly the ratchet key named by the state file.
            when {
                // A state file exists but failed verification.
                acceptedState == null && paths.state.exists() ->
                    quarantine(scope, "seal_state_invalid")
                // There is no state file, yet ratchet keys exist for the scope, so the files are
                // behind the keystore.
                acceptedState == null && ratchetAliases(paths.scopeHash).isNotEmpty() ->
                    quarantine(scope, "seal_file_rollback_detected")
                // There is no state file and no ratchet key: a fresh scope with no seal yet.
                acceptedState == null -> State(null, null, null, null, quarantined = false)
                acceptedState.ratchetAlias == null -> quarantine(scope, "ratchet_missing")
                // Set equality fails on an extra alias, such as an old ratchet that was not
                // deleted, as well as on a missing one.
                ratchetAliases(paths.scopeHash) != setOf(acceptedState.ratchetAlias) ||
                    !openKeyStore().containsAlias(acceptedState.ratchetAlias) ->
                    quarantine(scope, "ratchet_rollback_detected")
                else -> acceptedState
            }
        } catch (_: Exception) {
            // Any exception, including a keystore failure or a malformed state payload thrown from
            // loadState, quarantines the scope.
            quarantine(scope, "seal_state_unavailable")
        }
    }

    // This returns null only when readVerifiedPayload does. A verified payload with the wrong
    // shape, version or scope throws, and recoverState turns that into quarantine.
    private fun loadState(paths: Paths, scope: Request): State? {
        val payload = readVerifiedPayload(paths.state, paths.guardAlias) ?: return null
        codec.checkFieldSet(payload, SEAL_STATE_KEYS)
        // The `is Int` check rejects a version written as 1.0 or as "1".
        require(payload.get("version") is Int && payload.getInt("version") == 1)
        require(
            payload.getString("homeId") == scope.homeId &&
                payload.getString("authorityRealmId") == scope.realmId &&
                payload.getString("sealAlias") == scope.sealAlias)
        return State(
            recordHash = payload.getString("recordHashBase64Url")
                .also(codec::checkDigest),
            ratchetAlias = payload.getString("ratchetAlias")
                .takeIf(ratchetAliasPattern::matches)
                ?: throw IllegalArgumentException(),
            lastRequestId = payload.getString("lastRequestId")
                .takeIf(requestIdPattern::matches)
                ?: throw IllegalArgumentException(),
            lastRequestDigest = payload.getString("lastRequestDigestBase64Url")
                .also(codec::checkDigest),
            quarantined = false)
    }

    // This returns null for a missing, empty or oversized file, bad JSON, a wrong wrapper shape or
    // a MAC mismatch. Callers cannot tell these apart by the result.
    private fun readVerifiedPayload(file: File, guardAlias: String): JSONObject? {
        if (!file.isFile || file.length() !in 1..MAX_FILE_BYTES.toLong()) return null
        return try {
            val text = file.readText(Charsets.UTF_8)
            if (JsonStructureChecker.INSTANCE.violatesSmallJsonLimits(text)) throw IllegalArgumentException("closed_json_rejected")
            val wrapper = JSONObject(text)
            require(wrapper.keys().asSequence().toSet() == WRAPPER_KEYS) { "wrapper_fields_invalid" }
            val payload = wrapper.getJSONObject("payload")
            // The MAC is checked against the canonical form of the parsed payload, not the file
            // text. Reordered keys or added whitespace still verify, but any changed value does
            // not.
            val payloadBytes = codec.canonicalJsonValue(payload)
                .toByteArray(Charsets.UTF_8)
            val expectedMac = hmacSha256(guardAlias, payloadBytes)
            // MessageDigest.isEqual compares in constant time. decodeBase64Strict also requires
            // the stored MAC to decode to exactly 32 bytes.
            require(MessageDigest.isEqual(
                expectedMac,
                codec.decodeBase64Strict(wrapper.getString("mac"), 32))) { "wrapper_mac_invalid" }
            payload
        } catch (_: Exception) {
            null
        }
    }

    // The MAC is computed over the canonical payload text, the same form readVerifiedPayload
    // recomputes. Serialization or keystore errors return false.
    private fun writeWrapped(file: File, payload: JSONObject, guardAlias: String): Boolean {
        return try {
            val payloadText = codec.canonicalJsonValue(payload)
            val mac = hmacSha256(guardAlias, payloadText.toByteArray(Charsets.UTF_8))
            val wrapper = JSONObject()
                .put("mac", codec.encodeBase64Url(mac))
                .put("payload", payload)
            atomicWrite(file, codec.canonicalJsonValue(wrapper).toByteArray(Charsets.UTF_8))
        } catch (_: Exception) {
            false
        }
    }

    // The bytes go to a temp file next to the target, named ".<name>.<nanoTime>.tmp" so
    // cleanTempFiles recognizes it. The file is fsynced and renamed over the target. The directory
    // fsync makes the rename durable, and its result is returned. The 1..MAX_FILE_BYTES bound
    // matches what readVerifiedPayload accepts.
    private fun atomicWrite(file: File, bytes: ByteArray): Boolean {
        return try {
            require(bytes.size in 1..MAX_FILE_BYTES)
            val temp = File(file.parentFile, ".${file.name}.${System.nanoTime()}.tmp")
            temp.outputStream().use { output ->
                output.write(bytes)
                output.fd.sync()
            }
            persistenceFaultHook("${fileKind(file)}_after_temp_fsync")
            Os.rename(temp.absolutePath, file.absolutePath)
            persistenceFaultHook("${fileKind(file)}_after_rename")
            fsyncDirectory(file.parentFile)
        } catch (_: Exception) {
            false
        }
    }

    // Only this store's dot-prefixed ".tmp" files for the scope are removed. A directory listing
    // that fails, more than 16 matches, or a delete that fails returns false, and runLocked then
    // reports operation_failed for that scope.
    private fun cleanTempFiles(paths: Paths): Boolean = try {
        val prefixes = listOf(
            ".${paths.state.name}.",
            ".${paths.pending.name}.",
            ".${paths.quarantine.name}.")
        val temporaryFiles = paths.directory.listFiles()
            ?.filter { file ->
                file.isFile &&
                    file.name.endsWith(".tmp") &&
                    prefixes.any(file.name::startsWith)
            }
            ?: return false
        require(temporaryFiles.size <= 16)
        temporaryFiles.forEach { file -> require(file.delete()) }
        if (temporaryFiles.isNotEmpty()) {
            // The directory is fsynced only when something was deleted, so clean runs skip the
            // extra syscall.
            require(fsyncDirectory(paths.directory))
        }
        true
    } catch (_: Exception) {
        false
    }

    // The scope is added to the process-wide set first, so the quarantine holds for this process
    // even if the keystore fails. recoverState checks the quarantine key, not the file. The file
    // written here only records the reason. Every path returns a quarantined State.
    private fun quarantine(scope: Request, reason: String): State {
        val paths = pathsFor(scope)
        quarantinedScopes += paths.scopeHash
        try {
            getOrCreateHmacKey(paths.quarantineAlias)
        } catch (_: Exception) {
            return State(null, null, null, null, quarantined = true)
        }
        val payload = JSONObject()
            .put("version", 1)
            .put("homeId", scope.homeId)
            .put("authorityRealmId", scope.realmId)
            .put("sealAlias", scope.sealAlias)
            .put("reason", reason)
        writeWrapped(paths.quarantine, payload, paths.guardAlias)
        return State(null, null, null, null, quarantined = true)
    }

    // scopeHash is the 64-character hex SHA-256 of "homeId|realmId|sealAlias". Every file name and
    // keystore alias for the scope is derived from it, so different scopes never share files or
    // keys.
    private fun pathsFor(scope: Request): Paths {
        val scopeHash = codec.sha256Hex(
            "${scope.homeId}|${scope.realmId}|${scope.sealAlias}")
        val directory = File(context.filesDir, STORE_DIRECTORY)
        return Paths(
            directory = directory,
            lock = File(directory, "$scopeHash.lock"),
            state = File(directory, "$scopeHash.state.json"),
            pending = File(directory, "$scopeHash.pending.json"),
            quarantine = File(directory, "$scopeHash.quarantine.json"),
            scopeHash = scopeHash,
            guardAlias = "$ROLLBACK_GUARD_ALIAS_PREFIX$scopeHash",
            quarantineAlias = "$ROLLBACK_QUARANTINE_ALIAS_PREFIX$scopeHash")
    }

    // The parent is fsynced after mkdirs so that the new directory entry itself is durable.
    private fun ensureDirectory(directory: File): Boolean = try {
        if (!directory.exists()) {
            require(directory.mkdirs())
            require(fsyncDirectory(directory.parentFile))
        }
        directory.isDirectory
    } catch (_: Exception) {
        false
    }

    // The directory is opened read-only only to fsync it, and it is closed in finally. Any
    // ErrnoException returns false.
    private fun fsyncDirectory(directory: File): Boolean = try {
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

    // A file that is already missing counts as deleted, but the directory is still fsynced.
    private fun deleteDurably(file: File): Boolean {
        if (file.exists() && !file.delete()) return false
        return fsyncDirectory(file.parentFile)
    }

    // These are label prefixes for persistenceFaultHook.
    private fun fileKind(file: File): String = when {
        file.name.endsWith(".pending.json") -> "pending"
        file.name.endsWith(".state.json") -> "state"
        file.name.endsWith(".quarantine.json") -> "quarantine"
        else -> "unknown"
    }

    // The key is fetched, or created, on every call; only guard aliases are passed here.
    private fun hmacSha256(alias: String, value: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(getOrCreateHmacKey(alias))
            doFinal(value)
        }

    // This creates a non-exportable HMAC-SHA256 key under the alias if none exists. Ratchet and
    // quarantine keys are never used to compute a MAC here. Their existence alone carries the
    // state.
    private fun getOrCreateHmacKey(alias: String): SecretKey {
        val store = openKeyStore()
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_HMAC_SHA256,
            "AndroidKeyStore")
        generator.init(KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
            .setDigests(KeyProperties.DIGEST_SHA256)
            .build())
        return generator.generateKey()
    }

    // load(null) is the standard way to open the AndroidKeyStore provider.
    private fun openKeyStore(): KeyStore =
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun ratchetAliases(scopeHash: String): Set<String> {
        // The trailing dot keeps the match to aliases of exactly this scope hash.
        val prefix = "$ROLLBACK_RATCHET_ALIAS_PREFIX$scopeHash."
        return Collections.list(openKeyStore().aliases())
            .filterTo(mutableSetOf()) { it.startsWith(prefix) }
    }

    private fun deleteRatchet(alias: String) {
        openKeyStore().deleteEntry(alias)
    }

    // The body is built from the request, not from the stored state, so a valid replay gets the
    // same response as the original advance.
    private fun advanceOk(request: Request): String =
        JSONObject()
            .put("version", 1)
            .put("ok", true)
            .put("method", "advanceRollbackSealAsync")
            .put("requestId", request.requestId)
            .put("binding", request.binding)
            .put(
                "predecessorSeal",
                if (request.predecessorHash == null) {
                    JSONObject().put("state", "absent")
                } else {
                    JSONObject()
                        .put("state", "present")
                        .put("recordHashBase64Url", request.predecessorHash)
                })
            .put("currentRecordHashBase64Url", request.nextHash)
            .toString()

    // A null hash is reported as "absent", which matches what an advance expects as
    // predecessorSeal for an empty scope.
    private fun readOk(request: Request, recordHashBase64Url: String?): String =
        JSONObject()
            .put("version", 1)
            .put("ok", true)
            .put("method", "readRollbackSealAsync")
            .put("requestId", request.requestId)
            .put("binding", request.binding)
            .put(
                "seal",
                if (recordHashBase64Url == null) {
                    JSONObject().put("state", "absent")
                } else {
                    JSONObject()
                        .put("state", "present")
                        .put("recordHashBase64Url", recordHashBase64Url)
                })
            .toString()

    // Only malformed_payload maps to the "invalid" message key; every other code maps to
    // "unavailable".
    private fun errorResponse(
        method: String,
        binding: Correlation,
        errorCode: String,
    ): String {
        val safeKey = if (errorCode == "malformed_payload") {
            "home_sync_security_invalid"
        } else {
            "home_sync_security_unavailable"
        }
        return JSONObject()
            .put("version", 1)
            .put("ok", false)
            .put("method", method)
            .put("requestId", binding.requestId)
            .put("binding", binding.binding)
            .put("errorCode", errorCode)
            .put("safeMessageKey", safeKey)
            .toString()
    }

    // These are all derived from one scope by pathsFor.
    private data class Paths(
        val directory: File,
        val lock: File,
        val state: File,
        val pending: File,
        val quarantine: File,
        val scopeHash: String,
        val guardAlias: String,
        val quarantineAlias: String,
    )

    // All-null fields with quarantined false mean the scope has no seal yet. A quarantined
    // instance carries no data.
    private data class State(
        val recordHash: String?,
        val ratchetAlias: String?,
        val lastRequestId: String?,
        val lastRequestDigest: String?,
        val quarantined: Boolean,
    ) {
        /**
         * Scope fields come from the request, and loadState requires them to match on read.
         */
        fun toPayload(request: Request): JSONObject =
            JSONObject()
                .put("version", 1)
                .put("homeId", request.homeId)
                .put("authorityRealmId", request.realmId)
                .put("sealAlias", request.sealAlias)
                .put("recordHashBase64Url", recordHash)
                .put("ratchetAlias", ratchetAlias)
                .put("lastRequestId", lastRequestId)
                .put("lastRequestDigestBase64Url", lastRequestDigest)
    }

    // requestId and binding echoed back in error responses.
    private data class Correlation(
        val requestId: String,
        val binding: JSONObject,
    )

    // raw is kept verbatim so a pending record can be re-parsed and its digest recomputed during
    // recovery. predecessorHash and nextHash are null for reads.
    private data class Request(
        val method: String,
        val raw: String,
        val requestId: String,
        val homeId: String,
        val realmId: String,
        val sealAlias: String,
        val predecessorHash: String?,
        val nextHash: String?,
    ) {
        /**
         * A new JSONObject is built on each access, so responses never share a mutable instance.
         */
        val binding: JSONObject
            get() = JSONObject()
                .put("homeId", homeId)
                .put("authorityRealmId", realmId)
                .put("sealAlias", sealAlias)

        fun toCorrelation(): Correlation = Correlation(requestId, binding)

        companion object {
            fun parseRead(raw: String): Request = parse(raw, advance = false)

            fun parseAdvance(raw: String): Request = parse(raw, advance = true)

            // The key set must match exactly, so a read carrying advance fields is rejected, and
            // so is an advance missing them. Every id must fit its prefix_<64 hex> pattern.
            private fun parse(raw: String, advance: Boolean): Request {
                require(!JsonStructureChecker.INSTANCE.violatesSmallJsonLimits(raw))
                val payload = JSONObject(raw)
                codec.checkFieldSet(payload, if (advance) {
                    ADVANCE_REQUEST_KEYS
                } else {
                    REQUEST_KEYS
                })
                require(payload.get("version") is Int && payload.getInt("version") == 1)
                val requestId = payload.getString("requestId")
                    .takeIf(requestIdPattern::matches)
                    ?: throw IllegalArgumentException()
                val homeId = payload.getString("homeId")
                    .takeIf(homeAliasPattern::matches)
                    ?: throw IllegalArgumentException()
                val authorityRealmId = payload.getString("authorityRealmId")
                    .takeIf(realmAliasPattern::matches)
                    ?: throw IllegalArgumentException()
                val sealAlias = payload.getString("sealAlias")
                    .takeIf(sealAliasPattern::matches)
                    ?: throw IllegalArgumentException()
                if (!advance) {
                    return Request(
                        method = "readRollbackSealAsync",
                        raw = raw,
                        requestId = requestId,
                        homeId = homeId,
                        realmId = authorityRealmId,
                        sealAlias = sealAlias,
                        predecessorHash = null,
                        nextHash = null)
                }
                val predecessorObject = payload.getJSONObject("predecessorSeal")
                // An absent predecessor must have no other field, and a present one must carry
                // exactly a 32-byte digest.
                val predecessor = when (predecessorObject.getString("state")) {
                    "absent" -> {
                        codec.checkFieldSet(predecessorObject, setOf("state"))
                        null
                    }
                    "present" -> {
                        codec.checkFieldSet(
                            predecessorObject,
                            setOf("state", "recordHashBase64Url"))
                        predecessorObject.getString("recordHashBase64Url")
                            .also(codec::checkDigest)
                    }
                    else -> throw IllegalArgumentException("Invalid predecessor")
                }
                val nextRecord = payload.getString("nextRecordHashBase64Url")
                    .also(codec::checkDigest)
                // The next hash must differ from the predecessor. With an absent predecessor this
                // always holds, since nextRecord is never null.
                require(nextRecord != predecessor)
                return Request(
                    method = "advanceRollbackSealAsync",
                    raw = raw,
                    requestId = requestId,
                    homeId = homeId,
                    realmId = authorityRealmId,
                    sealAlias = sealAlias,
                    predecessorHash = predecessor,
                    nextHash = nextRecord)
            }

            // Each field is kept if it matches its pattern and otherwise falls back to its
            // PLACEHOLDER_ value, so an error response always carries a well-formed binding.
            fun parseCorrelation(raw: String): Correlation {
                return try {
                    if (JsonStructureChecker.INSTANCE.violatesSmallJsonLimits(raw)) return PLACEHOLDER_CORRELATION
                    val payload = JSONObject(raw)
                    val requestId = payload.optString("requestId")
                        .takeIf(requestIdPattern::matches)
                        ?: PLACEHOLDER_REQUEST_ID
                    val homeId = payload.optString("homeId")
                        .takeIf(homeAliasPattern::matches)
                        ?: PLACEHOLDER_HOME_ID
                    val authorityRealmId = payload.optString("authorityRealmId")
                        .takeIf(realmAliasPattern::matches)
                        ?: PLACEHOLDER_REALM_ID
                    val sealAlias = payload.optString("sealAlias")
                        .takeIf(sealAliasPattern::matches)
                        ?: PLACEHOLDER_SEAL_ALIAS
                    Correlation(
                        requestId = requestId,
                        binding = JSONObject()
                            .put("homeId", homeId)
                            .put("authorityRealmId", authorityRealmId)
                            .put("sealAlias", sealAlias))
                } catch (_: Exception) {
                    PLACEHOLDER_CORRELATION
                }
            }
        }
    }

    private data class Pending(
        val request: Request,
        val requestDigest: String,
        val nextRatchetAlias: String,
        val oldRatchetAlias: String?,
    ) {
        fun toPayload(): JSONObject =
            JSONObject()
                .put("version", 1)
                .put("request", request.raw)
                .put("requestDigestBase64Url", requestDigest)
                .put("nextRatchetAlias", nextRatchetAlias)
                .put("oldRatchetAlias", oldRatchetAlias ?: JSONObject.NULL)

        companion object {
            // The stored request is re-parsed with the same rules as live input and must belong to
            // the recovering scope. Its digest must equal the SHA-256 of that raw text, so the
            // record cannot pair one request with another request's digest.
            fun parse(value: JSONObject, scope: Request): Pending {
                codec.checkFieldSet(value, PENDING_KEYS)
                require(value.get("version") is Int && value.getInt("version") == 1)
                val request = Request.parseAdvance(value.getString("request"))
                require(
                    request.homeId == scope.homeId &&
                        request.realmId == scope.realmId &&
                        request.sealAlias == scope.sealAlias)
                val digest = value.getString("requestDigestBase64Url")
                    .also(codec::checkDigest)
                require(digest == codec.encodeBase64Url(codec.sha256(
                    request.raw.toByteArray(Charsets.UTF_8))))
                val nextRatchet = value.getString("nextRatchetAlias")
                require(ratchetAliasPattern.matches(nextRatchet))
                // A null oldRatchetAlias is written as JSONObject.NULL, which canonicalJsonValue
                // serializes as "null", so it is read back here as a JSON null.
                val oldRatchet = if (value.isNull("oldRatchetAlias")) {
                    null
                } else {
                    value.getString("oldRatchetAlias")
                        .takeIf(ratchetAliasPattern::matches)
                        ?: throw IllegalArgumentException()
                }
                return Pending(request, digest, nextRatchet, oldRatchet)
            }
        }
    }

    private class Codec {
        /**
         * This gives 64 lowercase hex characters, as the alias and id patterns require.
         */
        fun sha256Hex(value: String): String = sha256(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

        fun sha256(value: ByteArray): ByteArray =
            MessageDigest.getInstance("SHA-256").digest(value)

        /**
         * Without padding, a 32-byte digest encodes to 43 characters.
         */
        fun encodeBase64Url(value: ByteArray): String =
            Base64.encodeToString(
                value,
                Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

        // Keys are sorted so the MAC covers a stable serialization.
        fun canonicalJsonValue(value: Any?): String = when (value) {
            // Only null, strings, booleans, integers and objects are accepted. Doubles and arrays
            // throw, so a payload containing them can be neither written nor verified.
            null, JSONObject.NULL -> "null"
            is String -> JSONObject.quote(value)
            is Boolean -> if (value) "true" else "false"
            is Int, is Long -> value.toString()
            is JSONObject -> value.keys().asSequence()
                .sorted()
                .joinToString(",", "{", "}") { key ->
                    JSONObject.quote(key) + ":" + canonicalJsonValue(value.get(key))
                }
            else -> throw IllegalArgumentException("Unsupported JSON value")
        }

        /**
         * This accepts only the URL-safe alphabet without padding, and a length of 1 mod 4 can
         * never be valid base64. The round trip rejects non-canonical encodings whose unused
         * trailing bits are set. Example: 32 bytes give 43 characters, and 43 mod 4 is 3.
         */
        fun decodeBase64Strict(value: String, expectedLength: Int): ByteArray {
            val htmlSafeBase64Url = Regex("^[A-Za-z0-9_-]+$")
            require(htmlSafeBase64Url.matches(value) && value.length % 4 != 1)
            val decoded = Base64.decode(
                value,
                Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            require(decoded.size == expectedLength)
            require(encodeBase64Url(decoded) == value)
            return decoded
        }

        /**
         * Throws unless the value is a canonical base64url encoding of exactly 32 bytes.
         */
        fun checkDigest(value: String): String {
            decodeBase64Strict(value, 32)
            return value
        }

        /**
         * Exact set equality: a missing field or an extra one both fail.
         */
        fun checkFieldSet(payload: JSONObject, keys: Set<String>) {
            require(payload.keys().asSequence().toSet() == keys)
        }
    }

    // These values are shared by every instance in the process, including quarantinedScopes.
    private companion object {
        private val codec = Codec()
        private const val ROLLBACK_RATCHET_ALIAS_PREFIX = "no.dagly.home-sync.rollback.ratchet.v1."
        private const val ROLLBACK_GUARD_ALIAS_PREFIX = "no.dagly.home-sync.rollback.guard.v1."
        private const val ROLLBACK_QUARANTINE_ALIAS_PREFIX = "no.dagly.home-sync.rollback.quarantine.v1."
        private val homeAliasPattern = Regex("^home_[0-9a-f]{64}$")
        private val realmAliasPattern = Regex("^realm_[0-9a-f]{64}$")
        private val requestIdPattern = Regex("^request_[0-9a-f]{64}$")
        private val sealAliasPattern = Regex("^seal_[0-9a-f]{64}$")
        /**
         * Matches the prefix, a scope hash, a dot and the request-derived hash, which is the form
         * built in advanceSealLocked.
         */
        private val ratchetAliasPattern = Regex(
            "^${Regex.escape(ROLLBACK_RATCHET_ALIAS_PREFIX)}" +
                "[0-9a-f]{64}\\.[0-9a-f]{64}$")
        private val REQUEST_KEYS = setOf(
            "version",
            "requestId",
            "homeId",
            "authorityRealmId",
            "sealAlias")
        private val ADVANCE_REQUEST_KEYS = REQUEST_KEYS + setOf(
            "predecessorSeal",
            "nextRecordHashBase64Url")
        private val SEAL_STATE_KEYS = setOf(
            "version",
            "homeId",
            "authorityRealmId",
            "sealAlias",
            "recordHashBase64Url",
            "ratchetAlias",
            "lastRequestId",
            "lastRequestDigestBase64Url")
        private val PENDING_KEYS = setOf(
            "version",
            "request",
            "requestDigestBase64Url",
            "nextRatchetAlias",
            "oldRatchetAlias")
        private val WRAPPER_KEYS = setOf("mac", "payload")
        /**
         * The set is concurrent because it is static and any instance can add to it. It is never
         * cleared, so a quarantine lasts for the life of the process.
         */
        private val quarantinedScopes = ConcurrentHashMap.newKeySet<String>()
        private val zeroDigest = "0".repeat(64)
        private val PLACEHOLDER_REQUEST_ID = "request_$zeroDigest"
        private val PLACEHOLDER_HOME_ID = "home_$zeroDigest"
        private val PLACEHOLDER_REALM_ID = "realm_$zeroDigest"
        private val PLACEHOLDER_SEAL_ALIAS = "seal_$zeroDigest"
        private val PLACEHOLDER_CORRELATION = Correlation(
            requestId = PLACEHOLDER_REQUEST_ID,
            binding = JSONObject()
                .put("homeId", PLACEHOLDER_HOME_ID)
                .put("authorityRealmId", PLACEHOLDER_REALM_ID)
                .put("sealAlias", PLACEHOLDER_SEAL_ALIAS))
        private const val STORE_DIRECTORY = "dagly-home-sync-rollback-seals-v1"
        /**
         * This one bound limits both atomicWrite and readVerifiedPayload.
         */
        private const val MAX_FILE_BYTES = 32768
    }
}
