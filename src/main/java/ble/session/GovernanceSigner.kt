/*
 * Handles a request to sign a governance payload digest and returns a JSON response string. The
 * exact request JSON is first parsed and strictly checked, and the signature covers the digest of
 * its canonical body, made with a key looked up by home, realm, grant, generation and handle.
 * Signing runs only as the perform lambda handed to the backend's performSignedRequest, together
 * with two callbacks: one builds failure responses and one checks a finished response against the
 * request, including re-verifying the signature. SecurityBackend holds all keystore and
 * guarded-execution access, so a different backend can be passed to the primary constructor.
 */
package ble.session

import android.content.Context
import org.json.JSONObject
import java.math.BigInteger
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64

class GovernanceSigner(
    private val backend: SecurityBackend,
) {
    /**
     * The default backend sends guarded execution to ReplayJournalGuard and key operations to
     * PossessionKeys, using this Context.
     */
    constructor(context: Context) : this(ContextBackend(context))

    /**
     * Parse exceptions never escape: they become a malformed_payload response. Both the raw string
     * and the parsed JSON go to the backend, and the two callbacks close over the parsed request.
     */
    fun handleSignRequest(exactRequestJson: String): String {
        val request = try {
            SignRequest.parseRequest(exactRequestJson)
        } catch (e: Exception) {
            // No parsed request exists here, so parseCorrelation salvages whichever identifiers
            // still match their patterns. The explicit safeMessageKey overrides the default that
            // buildErrorResponse derives from the error code.
            return buildErrorResponse(
                correlation = SignRequest.parseCorrelation(exactRequestJson),
                errorCode = "malformed_payload",
                safeMessageKey = "home_sync_security_invalid",
            )
        }
        return backend.performSignedRequest(
            method = MethodName,
            request = request.json,
            exactRequestJson = exactRequestJson,
            failureResponse = { errorCode -> failureResponse(request, errorCode) },
            validateOutcome = { outcome -> validateOutcome(request, outcome) },
        ) {
            // Whether and when this lambda runs is up to the backend, not this class.
            signPayload(request)
        }
    }

    /**
     * A key lookup failure maps to key_unavailable and a signing failure to operation_failed. Both
     * reuse the request's correlation, so the error echoes the same requestId and binding.
     */
    private fun signPayload(request: SignRequest): String {
        val keyEntry = try {
            backend.getKeyEntry(
                request.homeId,
                request.realmId,
                request.grantId,
                request.grantGeneration,
                request.keyHandle,
            )
        } catch (e: Exception) {
            return buildErrorResponse(request.correlation, "key_unavailable")
        }
        val signature = try {
            backend.signDigest(keyEntry, request.bodyDigest)
        } catch (e: Exception) {
            return buildErrorResponse(request.correlation, "operation_failed")
        }
        // The keys written here must equal ResponseKeys exactly, because validateOutcome rejects a
        // success response whose key set differs. A new field needs a matching entry there.
        val response = JSONObject()
            .put("version", 1)
            .put("ok", true)
            .put("method", MethodName)
            .put("requestId", request.requestId)
            .put("binding", request.binding)
            .put("keyHandle", request.keyHandle)
            .put("purpose", request.purpose)
            .put("domainLabel", request.domainLabel)
            .put("bodyDigestBase64Url", encodeBase64Url(request.bodyDigest))
            .put("signatureBase64Url", encodeBase64Url(signature))
            .toString()
        return response
    }

    /**
     * Only replay_equivocation is renamed, to integrity_failure, which in turn selects the
     * recovery_required message key. Every other code passes through unchanged.
     */
    private fun failureResponse(request: SignRequest, errorCode: String): String =
        buildErrorResponse(
            request.correlation,
            if (errorCode == "replay_equivocation") "integrity_failure" else errorCode,
        )

    /**
     * Any exception, including a failed require, yields false. The fields common to both response
     * shapes are checked first, then the check branches on ok.
     */
    private fun validateOutcome(request: SignRequest, outcomeJson: String): Boolean =
        try {
            // Size limits are checked before the text is parsed into a JSONObject.
            require(!JsonStructureChecker.INSTANCE.violatesSmallJsonLimits(outcomeJson))
            val outcome = JSONObject(outcomeJson)
            // The type check rejects 1.0 or "1", even though getInt alone would coerce them.
            require(outcome.get("version") is Int && outcome.getInt("version") == 1)
            require(readString(outcome, "method") == MethodName)
            require(readString(outcome, "requestId") == request.requestId)
            require(outcome.get("ok") is Boolean)
            val binding = outcome.getJSONObject("binding")
            checkKeys(binding, BindingKeys)
            // The bindings are compared as serialized text, so the result depends on both objects
            // writing the same keys in the same order with the same string values.
            require(binding.toString() == request.binding.toString())
            if (outcome.getBoolean("ok")) {
                checkKeys(outcome, ResponseKeys)
                require(readString(outcome, "keyHandle") == request.keyHandle)
                require(readString(outcome, "purpose") == request.purpose)
                require(readString(outcome, "domainLabel") == request.domainLabel)
                require(
                    readString(outcome, "bodyDigestBase64Url")
                        == encodeBase64Url(request.bodyDigest),
                )
                // A signature must decode to exactly 64 bytes.
                val signature = decodeBase64Url(readString(outcome, "signatureBase64Url"), 64)
                // The key is loaded again from the request's identifiers, and verification uses
                // the DER-encoded public key from its certificate.
                val keyEntry = backend.getKeyEntry(
                    request.homeId,
                    request.realmId,
                    request.grantId,
                    request.grantGeneration,
                    request.keyHandle,
                )
                // The verifier's boolean becomes the validation result for a success response.
                backend.verifySignature(keyEntry.certificate.publicKey.encoded, request.bodyDigest, signature)
            } else {
                checkKeys(outcome, ErrorKeys)
                // An error response passes only if its key set equals ErrorKeys and its errorCode
                // is one of ErrorCodes. safeMessageKey must be present, but neither its value nor
                // its type is read.
                readString(outcome, "errorCode") in ErrorCodes
            }
        } catch (e: Exception) {
            false
        }

    private class ContextBackend(
        private val context: Context,
    ) : SecurityBackend {
        override fun performSignedRequest(
            method: String,
            request: JSONObject,
            exactRequestJson: String,
            failureResponse: (String) -> String,
            validateOutcome: (String) -> Boolean,
            perform: () -> String,
        ): String = ReplayJournalGuard.instance.guardedExecute(
            context,
            method,
            request,
            exactRequestJson,
            failureResponse,
            validateOutcome,
            perform,
            null,
        )

        override fun getKeyEntry(
            homeId: String,
            realmId: String,
            grantId: String,
            generation: String,
            keyHandle: String,
        ): KeyStore.PrivateKeyEntry = PossessionKeys.loadGovernanceKeyWithHandle(
            homeId = homeId,
            realmId = realmId,
            grantId = grantId,
            generation = generation,
            keyHandle = keyHandle,
        )

        override fun signDigest(entry: KeyStore.PrivateKeyEntry, digest: ByteArray): ByteArray =
            PossessionKeys.signDigest(entry, digest)

        override fun verifySignature(
            publicKeyDer: ByteArray,
            digest: ByteArray,
            signature: ByteArray,
        ): Boolean = PossessionKeys.verifySignature(publicKeyDer, digest, signature)
    }

    /**
     * Holds only values that passed parseRequest. json keeps the parsed request for the backend,
     * and bodyDigest is the digest the parser computed.
     */
    private data class SignRequest(
        val json: JSONObject,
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
        /**
         * Built once per request and used by every error response after a successful parse.
         */
        val correlation: Correlation = Correlation(requestId, binding)

        /**
         * Prints the digest's contents rather than the array's identity.
         */
        override fun toString(): String =
            "Request(value=$json, requestId=$requestId, homeId=$homeId, realmId=$realmId, grantId=$grantId, " +
                "grantGeneration=$grantGeneration, keyHandle=$keyHandle, purpose=$purpose, " +
                "domainLabel=$domainLabel, bodyDigest=${bodyDigest.contentToString()}, binding=$binding)"

        companion object {
            /**
             * Never throws. Each field falls back to its own placeholder, so a request with a
             * valid requestId but homeId "x" still echoes that requestId, with the home
             * placeholder in its binding. Input over the size limits, or input that isn't JSON,
             * gives FallbackCorrelation.
             */
            fun parseCorrelation(exactRequestJson: String): Correlation {
                return try {
                    if (JsonStructureChecker.INSTANCE.violatesSmallJsonLimits(exactRequestJson)) {
                        return FallbackCorrelation
                    }
                    val json = JSONObject(exactRequestJson)
                    val homeId = json.optString("homeId")
                        .takeIf { it.matches(HomeIdPattern) }
                        ?: HomePlaceholder
                    val realmId = json.optString("authorityRealmId")
                        .takeIf { it.matches(RealmIdPattern) }
                        ?: RealmPlaceholder
                    val grantId = json.optString("grantId")
                        .takeIf { it.matches(GrantIdPattern) }
                        ?: GrantPlaceholder
                    val grantGeneration = json.optString("grantGeneration")
                        .takeIf { isValidGrantGeneration(it) }
                        ?: DefaultGrantGeneration
                    val requestId = json.optString("requestId")
                        .takeIf { it.matches(RequestIdPattern) }
                        ?: RequestPlaceholder
                    Correlation(
                        requestId = requestId,
                        binding = buildBinding(homeId, realmId, grantId, grantGeneration),
                    )
                } catch (e: Exception) {
                    FallbackCorrelation
                }
            }

            /**
             * Throws on the first failed check. The key set must equal RequestKeys exactly, so a
             * missing or extra key is rejected before any value is read.
             */
            fun parseRequest(exactRequestJson: String): SignRequest {
                require(!JsonStructureChecker.INSTANCE.violatesSmallJsonLimits(exactRequestJson))
                val json = JSONObject(exactRequestJson)
                checkKeys(json, RequestKeys)
                require(json.get("version") is Int && json.getInt("version") == 1)
                val requestId = readMatchingString(json, "requestId", RequestIdPattern)
                val homeId = readMatchingString(json, "homeId", HomeIdPattern)
                val realmId = readMatchingString(json, "authorityRealmId", RealmIdPattern)
                val grantId = readMatchingString(json, "grantId", GrantIdPattern)
                val grantGeneration = readString(json, "grantGeneration")
                require(isValidGrantGeneration(grantGeneration))
                val keyHandle = readMatchingString(json, "keyHandle", HomeKeyPattern)
                val purpose = readString(json, "purpose")
                val domainLabel = readString(json, "domainLabel")
                // The canonical body has no length requirement. It is parsed with the request's
                // purpose and domainLabel, and the home and realm found inside it must equal the
                // top-level identifiers.
                val body = decodeBase64Url(readString(json, "canonicalBodyBase64Url"), null)
                val parsedBody = HomeJoinAdmissionParser.parseSignedPayload(
                    body,
                    purpose,
                    domainLabel,
                )
                require(parsedBody.homeId == homeId && parsedBody.realmId == realmId)
                // The client's digest must decode to 32 bytes and equal the digest derived from
                // the body, compared with MessageDigest.isEqual. The derived value is the one
                // stored.
                val expectedDigest = parsedBody.digest
                val actualDigest = decodeBase64Url(readString(json, "bodyDigestBase64Url"), 32)
                require(MessageDigest.isEqual(expectedDigest, actualDigest))
                return SignRequest(
                    json = json,
                    requestId = requestId,
                    homeId = homeId,
                    realmId = realmId,
                    grantId = grantId,
                    grantGeneration = grantGeneration,
                    keyHandle = keyHandle,
                    purpose = purpose,
                    domainLabel = domainLabel,
                    bodyDigest = expectedDigest,
                    binding = buildBinding(homeId, realmId, grantId, grantGeneration),
                )
            }
        }
    }

    /**
     * The requestId and binding echoed in every error response.
     */
    private data class Correlation(
        val requestId: String,
        val binding: JSONObject,
    )

    /**
     * performSignedRequest returns the final response string. The other three methods provide key
     * lookup, signing and verification for GovernanceSigner.
     */
    interface SecurityBackend {
        fun performSignedRequest(
            method: String,
            request: JSONObject,
            exactRequestJson: String,
            failureResponse: (String) -> String,
            validateOutcome: (String) -> Boolean,
            perform: () -> String,
        ): String

        fun getKeyEntry(
            homeId: String,
            realmId: String,
            grantId: String,
            generation: String,
            keyHandle: String,
        ): KeyStore.PrivateKeyEntry

        fun signDigest(entry: KeyStore.PrivateKeyEntry, digest: ByteArray): ByteArray

        fun verifySignature(
            publicKeyDer: ByteArray,
            digest: ByteArray,
            signature: ByteArray,
        ): Boolean
    }

    companion object {
        /**
         * The upper bound for grantGeneration is 2^64 − 1.
         */
        private val MaxUInt64 = BigInteger("18446744073709551615")
        /**
         * Each identifier is a fixed prefix followed by exactly 64 lowercase hex characters.
         */
        private val HomeIdPattern = Regex("^home_[0-9a-f]{64}$")
        private val RealmIdPattern = Regex("^realm_[0-9a-f]{64}$")
        private val GrantIdPattern = Regex("^grant_[0-9a-f]{64}$")
        private val RequestIdPattern = Regex("^request_[0-9a-f]{64}$")
        private val HomeKeyPattern = Regex("^homekey_[0-9a-f]{64}$")
        private const val MethodName = "signGovernancePayloadAsync"
        /**
         * Each placeholder is a prefix followed by 64 zeros, so it still matches its pattern and
         * fallback correlations keep a valid format.
         */
        private val HomePlaceholder = "home_${"0".repeat(64)}"
        private val RealmPlaceholder = "realm_${"0".repeat(64)}"
        private val GrantPlaceholder = "grant_${"0".repeat(64)}"
        private val RequestPlaceholder = "request_${"0".repeat(64)}"
        /**
         * "1" passes isValidGrantGeneration.
         */
        private const val DefaultGrantGeneration = "1"
        private val FallbackCorrelation =
            Correlation(
                requestId = RequestPlaceholder,
                binding = buildBinding(
                    HomePlaceholder,
                    RealmPlaceholder,
                    GrantPlaceholder,
                    DefaultGrantGeneration,
                ),
            )
        /**
         * A request has exactly these 11 keys. The realm field is named authorityRealmId, matching
         * the binding.
         */
        private val RequestKeys =
            setOf(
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
        /**
         * These are the exact keys of every binding, in both request and response.
         */
        private val BindingKeys =
            setOf(
                "homeId",
                "authorityRealmId",
                "grantId",
                "grantGeneration",
            )
        /**
         * These are the 10 keys signPayload writes into a success response.
         */
        private val ResponseKeys =
            setOf(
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
        /**
         * These are the 7 keys buildErrorResponse writes.
         */
        private val ErrorKeys =
            setOf(
                "version",
                "ok",
                "method",
                "requestId",
                "binding",
                "errorCode",
                "safeMessageKey",
            )
        /**
         * These are the only errorCode values validateOutcome accepts in a failure response.
         */
        private val ErrorCodes =
            setOf(
                "malformed_payload",
                "key_unavailable",
                "integrity_failure",
                "operation_failed",
            )

        /**
         * Keys are inserted in a fixed order, and grantGeneration is kept as a decimal string, not
         * a number.
         */
        private fun buildBinding(
            homeId: String,
            realmId: String,
            grantId: String,
            grantGeneration: String,
        ): JSONObject =
            JSONObject()
                .put("homeId", homeId)
                .put("authorityRealmId", realmId)
                .put("grantId", grantId)
                .put("grantGeneration", grantGeneration)

        /**
         * When no key is passed, integrity_failure and binding_mismatch map to
         * home_sync_security_recovery_required, and anything else maps to
         * home_sync_security_unavailable. For example, key_unavailable yields
         * home_sync_security_unavailable.
         */
        private fun buildErrorResponse(
            correlation: Correlation,
            errorCode: String,
            safeMessageKey: String? = null,
        ): String =
            JSONObject()
                .put("version", 1)
                .put("ok", false)
                .put("method", MethodName)
                .put("requestId", correlation.requestId)
                .put("binding", correlation.binding)
                .put("errorCode", errorCode)
                .put(
                    "safeMessageKey",
                    safeMessageKey ?: when (errorCode) {
                        "integrity_failure", "binding_mismatch" -> "home_sync_security_recovery_required"
                        else -> "home_sync_security_unavailable"
                    },
                ).toString()

        /**
         * Compares the key sets for equality, so key order is irrelevant, but one missing or extra
         * key fails.
         */
        private fun checkKeys(json: JSONObject, expected: Set<String>) {
            val names = buildSet {
                val iterator = json.keys()
                while (iterator.hasNext()) {
                    add(iterator.next() as String)
                }
            }
            require(names == expected)
        }

        private fun readMatchingString(json: JSONObject, key: String, pattern: Regex): String =
            readString(json, key).also { require(it.matches(pattern)) }

        /**
         * get throws when the key is absent, and the type check rejects numbers, booleans and
         * null, so 5 is never coerced to "5".
         */
        private fun readString(json: JSONObject, key: String): String {
            val value = json.get(key)
            require(value is String)
            return value
        }

        private fun encodeBase64Url(bytes: ByteArray): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        /**
         * Only URL-safe characters without padding are allowed, and the + quantifier rejects the
         * empty string. For example, 32 bytes encode to 43 characters.
         */
        private fun decodeBase64Url(value: String, expectedSize: Int?): ByteArray {
            require(value.matches(Regex("^[A-Za-z0-9_-]+$")))
            val decoded = Base64.getUrlDecoder().decode(value)
            // A null expectedSize skips the length check, as for the canonical body.
            require(expectedSize == null || decoded.size == expectedSize)
            // Only the canonical unpadded encoding is accepted.
            require(encodeBase64Url(decoded) == value)
            return decoded
        }

        /**
         * The regex allows 1 to 20 digits and no leading zero, so "0" and "01" fail.
         * "18446744073709551616" has 20 digits but exceeds MaxUInt64, so the BigInteger comparison
         * rejects it.
         */
        private fun isValidGrantGeneration(value: String): Boolean =
            value.matches(Regex("^[1-9][0-9]{0,19}$")) && BigInteger(value) <= MaxUInt64
    }
}
