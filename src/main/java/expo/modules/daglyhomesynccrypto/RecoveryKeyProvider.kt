/*
 * Implements NativeProvider for P-256 recovery signing keys: createKey makes or reuses one key per
 * coordinate and returns its public material, and signRequest signs a 32-byte digest with the key
 * a reference names. Native code seals the private scalar under a fresh 32-byte envelope key,
 * CustodyKeyStore wraps that envelope key with the coordinate as AAD, and both land in a JSON
 * record in RecoveryStore under a SHA-256-derived key. Both public operations pass through
 * produceOnce, which hands the work to store.getOrProduce along with the operation name, request
 * id and request digest. Each signature is checked against the stored public key before it is
 * returned.
 */
package expo.modules.daglyhomesynccrypto

import ble.session.PossessionKeys
import expo.modules.daglyhomesynccrypto.ProviderSupport.KeyCreationRequest
import expo.modules.daglyhomesynccrypto.ProviderSupport.NativeKeyReference
import expo.modules.daglyhomesynccrypto.ProviderSupport.NativeProvider
import expo.modules.daglyhomesynccrypto.ProviderSupport.PublicMaterial
import expo.modules.daglyhomesynccrypto.ProviderSupport.QualificationEvidence
import expo.modules.daglyhomesynccrypto.ProviderSupport.RequestConflictException
import expo.modules.daglyhomesynccrypto.ProviderSupport.SigningRequest
import org.json.JSONObject

internal class RecoveryKeyProvider(
    private val custody: CustodyKeyStore,
    private val store: RecoveryStore,
    private val qualificationEvidence: QualificationEvidence,
) : NativeProvider {
    override val qualification: QualificationEvidence get() = qualificationEvidence

    /**
     * The hardware-wrapped local blob is 120 bytes: the 60-byte wrapped envelope key followed by
     * the 60-byte sealed scalar.
     */
    override fun createKey(request: KeyCreationRequest): PublicMaterial {
        val coordinate = coordinateFor(request)
        val record = produceOnce(
            operation = "createFreshMaterial",
            requestId = request.nativeRequestId,
            requestDigest = request.canonicalRequestDigest,
        ) { getOrCreateRecord(coordinate) }
        // Each b64 read checks the length, so a stored record with a field of the wrong size
        // throws malformed_provider_record instead of returning short material.
        return PublicMaterial(
            nativeKeyReference = NativeKeyReference(record.getString("nativeKeyReference")),
            publicSec1 = record.b64("publicSec1Base64Url", PUBLIC_SEC1_SIZE),
            derSpki = record.b64("derSpkiBase64Url", DER_SPKI_SIZE),
            fingerprint = record.b64("fingerprintBase64Url", FINGERPRINT_SIZE),
            hardwareWrappedLocalBlob = record.b64(
                "hardwareWrappedLocalBlobBase64Url",
                GCM_NONCE_SIZE + ENVELOPE_KEY_SIZE + GCM_TAG_BYTES + SEALED_SCALAR_SIZE,
            ),
        )
    }

    override fun signRequest(request: SigningRequest): ByteArray {
        // Purpose and digest length are checked before any store lookup or key unwrapping happens.
        if (request.purpose !in ProviderSupport.purposes) throw IllegalStateException("unsupported_recovery_purpose")
        if (request.digest32.size != DIGEST_SIZE) throw IllegalStateException("invalid_signing_digest")
        val result = produceOnce(
            operation = "signDeterministicLowSP1363",
            requestId = request.nativeRequestId,
            requestDigest = request.canonicalRequestDigest,
        ) { signDeterministically(request) }
        // Whether it was freshly produced or returned by getOrProduce, the result must hold
        // exactly a 64-byte signature.
        return result.b64("signatureBase64Url", SIGNATURE_SIZE)
    }

    /**
     * Example: home "h", realm "r", grant "g" and generation 3 give
     * "DHS-RECOVERY-SIGNING-P256-1|h|r|g|3". loadRecordByReference later requires this prefix.
     */
    private fun coordinateFor(request: KeyCreationRequest): String = listOf(
        "DHS-RECOVERY-SIGNING-P256-1",
        request.homeId,
        request.authorityRealmId,
        request.grantId,
        request.generation.toString(),
    ).joinToString("|")

    /**
     * The operation name, request id and digest are all handed to getOrProduce together with the
     * producer.
     */
    private fun produceOnce(
        operation: String,
        requestId: String,
        requestDigest: ByteArray,
        producer: () -> JSONObject,
    ): JSONObject = try {
        // The producer runs under the store lock. A ReplayEquivocationException is rethrown to
        // callers as RequestConflictException.
        store.withFileLock { store.getOrProduce(operation, requestId, requestDigest, producer) }
    } catch (_: ReplayGuard.ReplayEquivocationException) {
        throw RequestConflictException()
    }

    /**
     * Reuses a stored record only when its coordinate matches exactly; otherwise it generates,
     * proves and commits a new key.
     */
    private fun getOrCreateRecord(coordinate: String): JSONObject {
        val recordKey = recordKeyFor(coordinate)
        val existing = store.readRecord(recordKey, keyRecordFields)
        if (existing != null &&
            existing.getString("coordinate") == coordinate
        ) {
            return publicRecord(existing)
        }

        // Zero-filled output buffers that the native call fills in.
        val envelopeKey = ByteArray(ENVELOPE_KEY_SIZE)
        // Sealed scalar, SEC1 public key, DER SPKI and fingerprint, back to back.
        val sealedRecord = ByteArray(SEALED_RECORD_SIZE)
        val generated = try {
            // Native status 0 means success; any other value aborts before anything is wrapped or
            // stored.
            val status = DaglyHomeSyncRecoveryNative.createSealedScalar(
                coordinate.toByteArray(Charsets.UTF_8),
                envelopeKey,
                sealedRecord,
            )
            if (status != 0) throw IllegalStateException("recovery_key_generation_failed")
            // The envelope key is wrapped under the coordinate it was generated for, so it only
            // unwraps for that same coordinate.
            val wrapped = custody.wrapEnvelopeKey(coordinate, envelopeKey)
                ?: throw IllegalStateException("hardware_custody_unavailable")
            // Slices the 248-byte sealed record as scalar 0..60, SEC1 60..125, SPKI 125..216 and
            // fingerprint 216..248.
            JSONObject()
                .put("version", 1)
                .put("nativeKeyReference", nativeKeyReferenceFor(coordinate))
                .put("coordinate", coordinate)
                .put("wrappedEnvelopeKeyBase64Url", encode(wrapped))
                .put("sealedScalarBase64Url", encode(sealedRecord.copyOfRange(0, SEALED_SCALAR_SIZE)))
                .put(
                    "publicSec1Base64Url",
                    encode(
                        sealedRecord.copyOfRange(
                            SEALED_SCALAR_SIZE,
                            SEALED_SCALAR_SIZE + PUBLIC_SEC1_SIZE,
                        ),
                    ),
                )
                .put(
                    "derSpkiBase64Url",
                    encode(
                        sealedRecord.copyOfRange(
                            SEALED_SCALAR_SIZE + PUBLIC_SEC1_SIZE,
                            SEALED_SCALAR_SIZE + PUBLIC_SEC1_SIZE + DER_SPKI_SIZE,
                        ),
                    ),
                )
                .put(
                    "fingerprintBase64Url",
                    encode(
                        sealedRecord.copyOfRange(
                            SEALED_SCALAR_SIZE + PUBLIC_SEC1_SIZE + DER_SPKI_SIZE,
                            SEALED_RECORD_SIZE,
                        ),
                    ),
                )
        } finally {
            // Runs even when generation fails, so the plaintext envelope key and the raw record
            // buffer are zeroed on every path.
            envelopeKey.fill(0)
            sealedRecord.fill(0)
        }
        // A freshly generated key must sign and verify once before it is committed, so a record
        // that cannot sign is never stored.
        verifyInstallationProof(generated)
        // If setRecordIfAbsent returns false, the generated key is dropped and creation fails.
        if (!store.setRecordIfAbsent(recordKey, generated)) {
            throw IllegalStateException("recovery_key_commit_failed")
        }
        return publicRecord(generated)
    }

    /**
     * Copies only the four public fields, dropping the version and coordinate, and appends the
     * 120-byte local blob built from the wrapped key and the sealed scalar.
     */
    private fun publicRecord(record: JSONObject): JSONObject {
        val publicRecord = JSONObject()
            .put("nativeKeyReference", record.getString("nativeKeyReference"))
            .put("publicSec1Base64Url", record.getString("publicSec1Base64Url"))
            .put("derSpkiBase64Url", record.getString("derSpkiBase64Url"))
            .put("fingerprintBase64Url", record.getString("fingerprintBase64Url"))
        val hardwareWrapped = record.b64("wrappedEnvelopeKeyBase64Url", GCM_NONCE_SIZE + ENVELOPE_KEY_SIZE + GCM_TAG_BYTES)
        val sealedScalar = record.b64("sealedScalarBase64Url", SEALED_SCALAR_SIZE)
        return publicRecord.put(
            "hardwareWrappedLocalBlobBase64Url",
            encode(hardwareWrapped + sealedScalar),
        )
    }

    private fun verifyInstallationProof(record: JSONObject) {
        // The proof message is a labeled hash of the 32-byte fingerprint; it is signed under the
        // purpose "recovery_claim".
        val message = PossessionKeys.labeledHash(
            "recovery-key-installation-proof",
            record.b64("fingerprintBase64Url", FINGERPRINT_SIZE),
        )
        val signature = ByteArray(SIGNATURE_SIZE)
        withUnwrappedKey(record) { envelopeKey, sealedRecord, kindAndCoordinate ->
            val status = DaglyHomeSyncRecoveryNative.signSealed(
                envelopeKey,
                sealedRecord,
                kindAndCoordinate,
                "recovery_claim",
                message,
                signature,
            )
            if (status != 0) {
                throw IllegalStateException("recovery_key_installation_proof_failed")
            }
        }
        val publicSec1 = record.b64("publicSec1Base64Url", PUBLIC_SEC1_SIZE)
        // The proof only passes if verifyLowS accepts the signature under the record's own SEC1
        // public key.
        if (!DaglyHomeSyncRecoveryNative.verifyLowS(publicSec1, message, signature)) {
            throw IllegalStateException("recovery_key_installation_proof_rejected")
        }
    }

    private fun signDeterministically(request: SigningRequest): JSONObject {
        // The reference is resolved and cross-checked before any unwrapping is done.
        val record = loadRecordByReference(request.nativeKeyReference.value)
        val signature = ByteArray(SIGNATURE_SIZE)
        withUnwrappedKey(record) { envelopeKey, sealedRecord, kindAndCoordinate ->
            val status = DaglyHomeSyncRecoveryNative.signSealed(
                envelopeKey,
                sealedRecord,
                kindAndCoordinate,
                request.purpose,
                request.digest32,
                signature,
            )
            if (status != 0) throw IllegalStateException("recovery_signing_failed")
        }
        val publicSec1 = record.b64("publicSec1Base64Url", PUBLIC_SEC1_SIZE)
        // A signature the native verifier rejects is never returned or handed back as a result.
        if (!DaglyHomeSyncRecoveryNative.verifyLowS(publicSec1, request.digest32, signature)) {
            throw IllegalStateException("recovery_signature_rejected")
        }
        return JSONObject().put("signatureBase64Url", encode(signature))
    }

    private fun loadRecordByReference(reference: String): JSONObject {
        val referenceSuffix = reference.removePrefix("recoverykey_")
        // removePrefix leaves a string without the prefix unchanged, so for "abc" the suffix is
        // "abc" and "recoverykey_abc" != "abc" rejects it; the suffix must also be 64 lowercase
        // hex characters.
        if (reference != "recoverykey_$referenceSuffix" ||
            !referenceSuffixPattern.matches(referenceSuffix)
        ) {
            throw IllegalStateException("unknown_native_key_reference")
        }
        val stored = store.readRecord("key_$referenceSuffix", keyRecordFields)
            ?: throw IllegalStateException("unknown_native_key_reference")
        val coordinate = stored.getString("coordinate")
        // The stored reference, the hash of the stored coordinate and the coordinate prefix must
        // all agree with the requested reference.
        if (stored.getString("nativeKeyReference") != reference ||
            PossessionKeys.sha256Hex(coordinate) != referenceSuffix ||
            !coordinate.startsWith("DHS-RECOVERY-SIGNING-P256-1|")
        ) {
            throw IllegalStateException("native_key_reference_mismatch")
        }
        return stored
    }

    // Unwraps the envelope key for the duration of [use] and wipes it afterwards.
    private fun withUnwrappedKey(
        record: JSONObject,
        use: (envelopeKey: ByteArray, sealedRecord: ByteArray, kindAndCoordinate: ByteArray) -> Unit,
    ) {
        val coordinate = record.getString("coordinate")
        val wrapped = record.b64("wrappedEnvelopeKeyBase64Url", GCM_NONCE_SIZE + ENVELOPE_KEY_SIZE + GCM_TAG_BYTES)
        // Despite the parameter name, only the 60-byte sealed scalar is passed on.
        val sealedRecord = record.b64("sealedScalarBase64Url", SEALED_SCALAR_SIZE)
        val envelopeKey = custody.unwrapEnvelopeKey(coordinate, wrapped)
            ?: throw IllegalStateException("hardware_custody_unavailable")
        try {
            use(
                envelopeKey,
                sealedRecord,
                coordinate.toByteArray(Charsets.UTF_8),
            )
        } finally {
            envelopeKey.fill(0)
        }
    }

    companion object {
        private const val GCM_NONCE_SIZE = 12
        private const val GCM_TAG_BYTES = 16
        private const val ENVELOPE_KEY_SIZE = 32
        private const val PUBLIC_SEC1_SIZE = 65
        private const val SEALED_SCALAR_SIZE = 60
        private const val DER_SPKI_SIZE = 91
        private const val FINGERPRINT_SIZE = 32
        private const val DIGEST_SIZE = 32
        private const val SIGNATURE_SIZE = 64
        private const val SEALED_RECORD_SIZE =
            SEALED_SCALAR_SIZE + PUBLIC_SEC1_SIZE + DER_SPKI_SIZE + FINGERPRINT_SIZE
        /**
         * The 64 lowercase hex characters of a SHA-256 digest.
         */
        private val referenceSuffixPattern = Regex("^[0-9a-f]{64}$")
        private val keyRecordFields = setOf(
            "version",
            "nativeKeyReference",
            "coordinate",
            "wrappedEnvelopeKeyBase64Url",
            "sealedScalarBase64Url",
            "publicSec1Base64Url",
            "derSpkiBase64Url",
            "fingerprintBase64Url",
        )
        private val bundleFields = setOf(
            "version",
            "handle",
            "packageId",
            "packageGeneration",
            "recoveryGeneration",
            "credentialCommitmentBase64Url",
            "credentialArtifactBase64Url",
            "credentialArtifactDigestBase64Url",
            "packageArtifactDigestBase64Url",
        )

        fun encode(value: ByteArray): String = PossessionKeys.base64Url(value)

        /**
         * A null expectedLength skips the size check.
         */
        fun decode(value: String, expectedLength: Int?): ByteArray {
            val bytes = PossessionKeys.decodeBase64Strict(value)
            if (expectedLength != null && bytes.size != expectedLength) {
                throw IllegalStateException("malformed_provider_record")
            }
            return bytes
        }

        /**
         * Both the reference and the record key carry the same SHA-256 hex of the coordinate,
         * which lets loadRecordByReference turn one into the other.
         */
        fun nativeKeyReferenceFor(coordinate: String): String = "recoverykey_${PossessionKeys.sha256Hex(coordinate)}"

        fun recordKeyFor(coordinate: String): String = "key_${PossessionKeys.sha256Hex(coordinate)}"

        /**
         * getString throws if the field is missing, and decode throws on a wrong length.
         */
        private fun JSONObject.b64(name: String, expectedLength: Int): ByteArray =
            decode(getString(name), expectedLength)
    }
}
