/*
 * Checks a three-message offline join handshake (join request, possession challenge, possession
 * response) supplied as exact bytes, and returns either a verified transcript or the stage at
 * which checking stopped. verifyTranscript runs its checks in a fixed order and sets a local stage
 * marker before each group, so any exception thrown inside a group becomes a failure tagged with
 * that marker. It first parses the messages strictly and requires them to be canonical, then links
 * them through SHA-256 digests of their exact bytes. It then cross-checks the embedded assignment,
 * challenge body and new descriptor field by field before verifying keys, the certificate, the
 * labelled digests and the signatures. The object holds no mutable state, and the only clock value
 * it uses is the caller's nowUnixMs.
 */
package expo.modules.daglyhomesynctransport

import ble.session.CanonicalJson
import ble.session.EphemeralIdentity
import ble.session.JsonStructureChecker
import ble.session.PossessionKeys
import java.io.ByteArrayInputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Arrays
import java.util.Locale
import org.json.JSONObject

/**
 * Verifies an offline home-join transcript.
 *
 * The accepting device does not merely parse the transcript. It recomputes the
 * join request digest, the challenge binding, the possession transcript digest,
 * every labelled digest and signature, the recipient proof, and the joiner's
 * nonce commitment against a single wall-clock sample.
 */
object OfflineHomeJoinVerifier {
    /**
     * Each constant names one group of checks. Declaration order follows the order in which
     * verifyTranscript runs the groups, except BRIDGE_INPUT, which only verifyBase64UrlTranscript
     * reports. wireName is the lowercase string carried by each constant.
     */
    enum class RejectionStage(val wireName: String) {
        BRIDGE_INPUT("bridge_input"),
        TEMPORAL_WINDOW("temporal_window"),
        CANONICAL_MESSAGES("canonical_messages"),
        PROTOCOL_HEADERS("protocol_headers"),
        REQUEST_COORDINATES("request_coordinates"),
        PHASE_DIGEST_BINDING("phase_digest_binding"),
        ASSIGNMENT_CONTRACT("assignment_contract"),
        POSSESSION_CONTRACT("possession_contract"),
        GENERATED_SCHEMA("generated_schema"),
        GOVERNANCE_BINDING("governance_binding"),
        DESCRIPTOR_BINDING("descriptor_binding"),
        CHALLENGE_NONCE("challenge_nonce"),
        KEY_MATERIAL("key_material"),
        TRANSPORT_CERTIFICATE_PROFILE("transport_certificate_profile"),
        DESCRIPTOR_DIGESTS("descriptor_digests"),
        POSSESSION_DIGESTS("possession_digests"),
        APPLICATION_SIGNATURE("application_signature"),
        TRANSPORT_SIGNATURE("transport_signature"),
        RECIPIENT_PROOF("recipient_proof"),
    }

    /**
     * Keeps the three parsed messages and the digest of the exact response bytes private. It
     * exposes only the expiry, the assignment's home, realm, grant id and grant generation, and
     * the joiner's transport descriptor with its decoded 91-byte SPKI.
     */
    class VerifiedTranscript(
        private val joinRequest: JSONObject,
        private val possessionChallenge: JSONObject,
        private val possessionResponse: JSONObject,
        private val possessionTranscriptDigest: ByteArray,
        val expiresAtUnixMs: Long,
        val homeId: String,
        val authorityRealmId: String,
        val grantId: String,
        val grantGeneration: String,
        val joinerTransportDescriptor: JSONObject,
        val joinerTransportSpki: ByteArray,
    ) {
        // Byte arrays are compared by reference here, while the hash uses their content.
        override fun equals(other: Any?) =
            other is VerifiedTranscript &&
                joinRequest == other.joinRequest &&
                possessionChallenge == other.possessionChallenge &&
                possessionResponse == other.possessionResponse &&
                possessionTranscriptDigest === other.possessionTranscriptDigest &&
                expiresAtUnixMs == other.expiresAtUnixMs &&
                homeId == other.homeId &&
                authorityRealmId == other.authorityRealmId &&
                grantId == other.grantId &&
                grantGeneration == other.grantGeneration &&
                joinerTransportDescriptor == other.joinerTransportDescriptor &&
                joinerTransportSpki === other.joinerTransportSpki

        /**
         * Uses the usual 31-multiplier fold over the same fields, in the same order, that equals
         * compares.
         */
        override fun hashCode(): Int {
            var result = joinRequest.hashCode()
            result = 31 * result + possessionChallenge.hashCode()
            result = 31 * result + possessionResponse.hashCode()
            result = 31 * result + possessionTranscriptDigest.contentHashCode()
            result = 31 * result + expiresAtUnixMs.hashCode()
            result = 31 * result + homeId.hashCode()
            result = 31 * result + authorityRealmId.hashCode()
            result = 31 * result + grantId.hashCode()
            result = 31 * result + grantGeneration.hashCode()
            result = 31 * result + joinerTransportDescriptor.hashCode()
            result = 31 * result + joinerTransportSpki.contentHashCode()
            return result
        }

        /**
         * Byte arrays print as decimal element lists through Arrays.toString, and JSON objects
         * print through their own toString, so the output contains the full message content.
         */
        override fun toString(): String =
            "VerifiedTranscript(joinRequest=" + joinRequest +
                ", possessionChallenge=" + possessionChallenge +
                ", possessionResponse=" + possessionResponse +
                ", possessionTranscriptDigest=" + Arrays.toString(possessionTranscriptDigest) +
                ", expiresAtUnixMs=" + expiresAtUnixMs +
                ", homeId=" + homeId +
                ", authorityRealmId=" + authorityRealmId +
                ", grantId=" + grantId +
                ", grantGeneration=" + grantGeneration +
                ", joinerTransportDescriptor=" + joinerTransportDescriptor +
                ", joinerTransportSpki=" + Arrays.toString(joinerTransportSpki) + ")"
    }

    /**
     * Exactly one of transcript and rejectionStage is non-null. The private success and failure
     * helpers below are the only places this object constructs one.
     */
    class VerificationResult(
        val transcript: VerifiedTranscript?,
        val rejectionStage: RejectionStage?,
    ) {
        /**
         * Passing both values as null, or both as non-null, throws IllegalArgumentException at
         * construction.
         */
        init {
            require((transcript == null) != (rejectionStage == null))
        }

        override fun equals(other: Any?) =
            other is VerificationResult &&
                transcript == other.transcript &&
                rejectionStage == other.rejectionStage

        override fun hashCode(): Int {
            var result = transcript?.hashCode() ?: 0
            result = 31 * result + (rejectionStage?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String =
            "VerificationResult(transcript=" + transcript + ", rejectionStage=" + rejectionStage + ")"
    }

    /**
     * Takes the exact bytes each side sent, the digest the caller expects for the response bytes,
     * the agreed expiry and a single clock sample. generatedSchema enables an extra round-trip
     * check through CanonicalJson.
     */
    fun verifyTranscript(
        exactJoinRequest: ByteArray,
        exactPossessionChallenge: ByteArray,
        exactPossessionResponse: ByteArray,
        expectedTranscriptDigestBase64Url: String,
        expiresAtUnixMs: Long,
        nowUnixMs: Long,
        generatedSchema: Boolean,
    ): VerificationResult {
        // The catch block reports whatever stage this holds when something throws. Moving a stage
        // assignment therefore changes which stage a failure is blamed on.
        var stage = RejectionStage.TEMPORAL_WINDOW
        return try {
            // The expiry must be strictly later than now, and a negative clock value is rejected.
            require(nowUnixMs >= 0L && expiresAtUnixMs > nowUnixMs)
            // The remaining window may be at most 900,000 ms (15 minutes). For example, now =
            // 1,000,000 with expiry 1,900,000 passes, while expiry 1,900,001 fails.
            require(expiresAtUnixMs - nowUnixMs <= 900_000L)

            stage = RejectionStage.CANONICAL_MESSAGES
            // Each message must have exactly its expected top-level keys and must already be in
            // canonical form. The original bytes are kept so every digest below is taken over what
            // was actually received.
            val (joinRequestBytes, joinRequest) =
                parseCanonicalMessage(exactJoinRequest, JOIN_REQUEST_KEYS)
            val (possessionChallengeBytes, possessionChallenge) =
                parseCanonicalMessage(exactPossessionChallenge, POSSESSION_CHALLENGE_KEYS)
            val (possessionResponseBytes, possessionResponse) =
                parseCanonicalMessage(exactPossessionResponse, POSSESSION_RESPONSE_KEYS)

            stage = RejectionStage.PROTOCOL_HEADERS
            // Each header is checked against its own message kind, so a response presented in the
            // join-request slot fails here.
            require(hasHandshakeHeader(joinRequest, "join_request"))
            require(hasHandshakeHeader(possessionChallenge, "possession_challenge"))
            require(hasHandshakeHeader(possessionResponse, "possession_response"))

            stage = RejectionStage.REQUEST_COORDINATES
            // The commitment and the thumbprint must each be 43 base64url characters that decode
            // to 32 bytes. The installation id must be the installation prefix followed by 64
            // lowercase hex digits.
            require(isBase64UrlDigest(joinRequest.getString("joinerNonceCommitmentBase64Url")))
            require(INSTALLATION_ID_PATTERN.matches(joinRequest.getString("joinerInstallationId")))
            require(isBase64UrlDigest(joinRequest.getString("targetDeviceProofThumbprintBase64Url")))

            stage = RejectionStage.PHASE_DIGEST_BINDING
            // This is the digest of the exact join-request bytes. Both later messages must quote
            // it, which chains the challenge and the response to this request.
            val joinRequestDigest = sha256(joinRequestBytes)
            require(
                digestMatches(possessionChallenge.getString("joinRequestDigestBase64Url"), joinRequestDigest),
            )
            // Only the shape of the host commitment is checked here. Its value is bound later
            // through the recomputed challenge binding.
            require(isBase64UrlDigest(possessionChallenge.getString("hostNonceCommitmentBase64Url")))
            // The expiry the caller passes must equal the one the challenge states, so the window
            // check above also constrains the challenge.
            require(possessionChallenge.getLong("expiresAtUnixMs") == expiresAtUnixMs)

            require(digestMatches(possessionResponse.getString("joinRequestDigestBase64Url"), joinRequestDigest))
            // The response must quote the digest of the exact challenge bytes, completing the
            // request-to-challenge-to-response chain.
            require(
                digestMatches(
                    possessionResponse.getString("possessionChallengeDigestBase64Url"),
                    sha256(possessionChallengeBytes),
                ),
            )
            val joinerNonce = possessionResponse.getString("joinerNonceBase64Url")
            require(isBase64UrlDigest(joinerNonce))
            // The joiner reveals its nonce only in the response. Hashing that nonce with the
            // request's installation id and thumbprint must reproduce the commitment sent earlier
            // in the request, which ties the response to the same joiner.
            require(
                digestMatches(
                    joinRequest.getString("joinerNonceCommitmentBase64Url"),
                    computeCommitment(
                        "joiner",
                        joinerNonce,
                        JSONObject()
                            .put("joinerInstallationId", joinRequest.getString("joinerInstallationId"))
                            .put(
                                "targetDeviceProofThumbprintBase64Url",
                                joinRequest.getString("targetDeviceProofThumbprintBase64Url"),
                            ),
                    ),
                ),
            )
            // The transcript digest is taken over the exact response bytes. It must equal the
            // caller's expected value, and it is kept in the result.
            val possessionTranscriptDigest = sha256(possessionResponseBytes)
            require(digestMatches(expectedTranscriptDigestBase64Url, possessionTranscriptDigest))

            stage = RejectionStage.ASSIGNMENT_CONTRACT
            // The assignment must have exactly ASSIGNMENT_KEYS. Ids are a prefix plus an
            // underscore plus 64 lowercase hex digits, generations are decimal unsigned 64-bit
            // strings, and only the personal device kind is accepted.
            val assignment = possessionChallenge.getJSONObject("assignment")
            require(assignment.keySet() == ASSIGNMENT_KEYS)
            require(isPrefixedId("home", assignment.getString("homeId")))
            require(isPrefixedId("realm", assignment.getString("authorityRealmId")))
            require(isBase64UrlDigest(assignment.getString("batchId")))
            require(isBase64UrlDigest(assignment.getString("selectedPriorHead")))
            require(isPrefixedId("grant", assignment.getString("hostGrantId")))
            require(isUint64(assignment.getString("hostGrantGenerationU64")))
            require(isBase64UrlDigest(assignment.getString("governanceAuthorityKeyFingerprintBase64Url")))
            require(isBase64UrlDigest(assignment.getString("priorDiscoveryCommitmentBase64Url")))
            require(isPrefixedId("grant", assignment.getString("grantId")))
            require(isUint64(assignment.getString("grantGenerationU64")))
            require(isPrefixedId("membership", assignment.getString("membershipId")))
            require(isUint64(assignment.getString("membershipGenerationU64")))
            require(isPrefixedId("homeperson", assignment.getString("homePersonId")))
            require(assignment.getString("deviceKind") == "personal")
            require(isBase64UrlDigest(assignment.getString("originIncarnation")))
            val capabilities = assignment.getJSONArray("capabilities")
            // The list must hold 1 to 32 entries, each matching CAPABILITY_PATTERN. A repeat makes
            // add return false, so a list such as ["read","read"] fails.
            require(capabilities.length() in 1..32)
            val capabilityNames = linkedSetOf<String>()
            for (index in 0 until capabilities.length()) {
                val capability = capabilities.getString(index)
                require(CAPABILITY_PATTERN.matches(capability))
                require(capabilityNames.add(capability))
            }

            stage = RejectionStage.POSSESSION_CONTRACT
            // The possession object must have exactly POSSESSION_KEYS and the fixed response
            // profile.
            val possession = possessionResponse.getJSONObject("possession")
            require(possession.keySet() == POSSESSION_KEYS)
            require(possession.getString("profile") == DHS001_RESPONSE_PROFILE)
            val challengeBody = possession.getJSONObject("challengeBody")
            val newDescriptor = possession.getJSONObject("newDescriptor")

            // verifyBase64UrlTranscript always passes true. With false, this stage is skipped and
            // all later cross-checks still run.
            if (generatedSchema) {
                stage = RejectionStage.GENERATED_SCHEMA
                val reparsedChallengeBody =
                    validateGenerated("keyPossessionChallenge", challengeBody)
                val reparsedDescriptor = validateGenerated("grantDescriptor", newDescriptor)
                // The definitions decoded by CanonicalJson must serialize identically to the
                // received objects. Any field the decoder drops, adds or normalizes causes
                // rejection.
                require(reparsedChallengeBody.toString() == challengeBody.toString())
                require(reparsedDescriptor.toString() == newDescriptor.toString())
            }

            stage = RejectionStage.GOVERNANCE_BINDING
            // Every identifying snake_case field of the challenge body must equal its camelCase
            // counterpart in the assignment. For example, new_generation_u64 pairs with
            // grantGenerationU64.
            require(challengeBody.getString("action") == "device_grant_admit")
            require(challengeBody.getString("home_id") == assignment.getString("homeId"))
            require(
                challengeBody.getString("authority_realm_id") ==
                    assignment.getString("authorityRealmId"),
            )
            require(challengeBody.getString("batch_id") == assignment.getString("batchId"))
            require(
                challengeBody.getString("selected_prior_head") ==
                    assignment.getString("selectedPriorHead"),
            )
            require(challengeBody.getString("grant_id") == assignment.getString("grantId"))
            require(
                challengeBody.getString("membership_id") ==
                    assignment.getString("membershipId"),
            )
            require(
                challengeBody.getString("home_person_id") ==
                    assignment.getString("homePersonId"),
            )
            require(
                challengeBody.getString("new_generation_u64") ==
                    assignment.getString("grantGenerationU64"),
            )

            stage = RejectionStage.DESCRIPTOR_BINDING
            // The new descriptor must repeat the assignment's values. Capabilities are compared as
            // serialized arrays, so both the order and the content must match.
            require(newDescriptor.getString("grant_id") == assignment.getString("grantId"))
            require(
                newDescriptor.getString("generation_u64") ==
                    assignment.getString("grantGenerationU64"),
            )
            require(
                newDescriptor.getString("membership_id") ==
                    assignment.getString("membershipId"),
            )
            require(
                newDescriptor.getString("home_person_id") ==
                    assignment.getString("homePersonId"),
            )
            require(
                newDescriptor.getString("device_kind") ==
                    assignment.getString("deviceKind"),
            )
            require(
                newDescriptor.getString("origin_incarnation") ==
                    assignment.getString("originIncarnation"),
            )
            require(
                newDescriptor.getJSONArray("capabilities").toString() ==
                    capabilities.toString(),
            )

            stage = RejectionStage.CHALLENGE_NONCE
            // challenge_nonce is a digest that the verifier recomputes from both nonce
            // commitments, the join-request digest and the assignment. A body prepared for any
            // other request or assignment fails here.
            require(
                digestMatches(
                    challengeBody.getString("challenge_nonce"),
                    computeChallengeBinding(joinRequest, possessionChallenge, assignment),
                ),
            )

            // These lookups run before the stage advances, so a missing nested descriptor is
            // reported as CHALLENGE_NONCE.
            val applicationDescriptor =
                newDescriptor.getJSONObject("application_descriptor")
            val transportDescriptor =
                newDescriptor.getJSONObject("transport_descriptor")
            val recipientDescriptor =
                newDescriptor.getJSONObject("recipient_descriptor")

            stage = RejectionStage.KEY_MATERIAL
            // All three descriptors must carry the assignment's grant generation.
            require(
                applicationDescriptor.getString("generation_u64") ==
                    assignment.getString("grantGenerationU64"),
            )
            require(
                transportDescriptor.getString("generation_u64") ==
                    assignment.getString("grantGenerationU64"),
            )
            require(
                recipientDescriptor.getString("generation_u64") ==
                    assignment.getString("grantGenerationU64"),
            )
            // verifyP256Spki checks SPKI and SEC1 consistency, the curve size and the fingerprint.
            // The recipient descriptor must also declare the fixed kind and suite.
            verifyP256Spki(applicationDescriptor)
            verifyP256Spki(transportDescriptor)
            require(recipientDescriptor.getString("kind") == RECIPIENT_KIND)
            require(recipientDescriptor.getString("suite") == RECIPIENT_SUITE)
            verifyP256Spki(recipientDescriptor)
            stage = RejectionStage.TRANSPORT_CERTIFICATE_PROFILE
            // The transport descriptor also carries a certificate, whose public key must be the
            // same SPKI.
            verifyCertificate(transportDescriptor)

            stage = RejectionStage.DESCRIPTOR_DIGESTS
            // Each descriptor's labelled hash must equal the digest the challenge body lists for
            // it, which binds the keys checked above to the body.
            checkDescriptorDigest(
                challengeBody,
                "application_descriptor_digest",
                applicationDescriptor,
            )
            checkDescriptorDigest(
                challengeBody,
                "transport_descriptor_digest",
                transportDescriptor,
            )
            checkDescriptorDigest(
                challengeBody,
                "recipient_descriptor_digest",
                recipientDescriptor,
            )

            // The canonical body bytes feed two distinct labels: the challenge digest, which is
            // then re-hashed once per signing key, and the recipient challenge digest, which is
            // taken directly over the body.
            val challengeBodyBytes = canonicalJson(challengeBody).toByteArray(Charsets.UTF_8)
            val challengeDigest = PossessionKeys.labeledHash(
                "device-grant-key-possession-challenge",
                challengeBodyBytes,
            )

            stage = RejectionStage.POSSESSION_DIGESTS
            // The possession object must restate every derived digest, and a mismatch in any one
            // of them rejects the transcript.
            require(
                digestMatches(
                    possession.getString("challengeDigestBase64Url"),
                    challengeDigest,
                ),
            )
            // The application and transport signatures cover different labelled hashes of the same
            // challenge digest, so a signature made by one key cannot stand in for the other.
            val applicationSigningDigest = PossessionKeys.labeledHash(
                "device-grant-application-key-possession-signature",
                challengeDigest,
            )
            val transportSigningDigest = PossessionKeys.labeledHash(
                "device-grant-transport-key-possession-signature",
                challengeDigest,
            )
            val recipientChallengeDigest = PossessionKeys.labeledHash(
                "device-grant-recipient-key-possession-challenge",
                challengeBodyBytes,
            )
            require(
                digestMatches(
                    possession.getString("applicationSigningDigestBase64Url"),
                    applicationSigningDigest,
                ),
            )
            require(
                digestMatches(
                    possession.getString("transportSigningDigestBase64Url"),
                    transportSigningDigest,
                ),
            )
            require(
                digestMatches(
                    possession.getString("recipientChallengeDigestBase64Url"),
                    recipientChallengeDigest,
                ),
            )

            // This decode cannot fail, because verifyP256Spki already decoded the same string to
            // 91 bytes.
            val applicationSpki =
                decodeBase64Url(applicationDescriptor.getString("der_spki"), 91)
            stage = RejectionStage.APPLICATION_SIGNATURE
            // The signature must decode to exactly 64 bytes before PossessionKeys.verifySignature
            // checks it against this key and digest. A false result rejects the transcript.
            require(
                PossessionKeys.verifySignature(
                    applicationSpki,
                    applicationSigningDigest,
                    decodeBase64Url(possession.getString("applicationSignature"), 64),
                ),
            )
            // The transport SPKI is both used for verification here and returned in the result.
            val transportSpki =
                decodeBase64Url(transportDescriptor.getString("der_spki"), 91)
            stage = RejectionStage.TRANSPORT_SIGNATURE
            require(
                PossessionKeys.verifySignature(
                    transportSpki,
                    transportSigningDigest,
                    decodeBase64Url(possession.getString("transportSignature"), 64),
                ),
            )

            stage = RejectionStage.RECIPIENT_PROOF
            verifyRecipientProof(
                possession.getJSONObject("recipientProof"),
                recipientDescriptor,
            )

            // Identifiers come from the assignment after all cross-checks have passed.
            // grantGeneration is the decimal string, not a parsed number.
            success(
                VerifiedTranscript(
                    joinRequest,
                    possessionChallenge,
                    possessionResponse,
                    possessionTranscriptDigest,
                    expiresAtUnixMs,
                    assignment.getString("homeId"),
                    assignment.getString("authorityRealmId"),
                    assignment.getString("grantId"),
                    assignment.getString("grantGenerationU64"),
                    transportDescriptor,
                    transportSpki,
                ),
            )
        } catch (e: Exception) {
            // Catches every Exception, including JSONException from a missing or mistyped field
            // and ClassCastException from key parsing, so those problems produce a result rather
            // than propagating.
            failure(stage)
        }
    }

    /**
     * Decodes each message from unpadded base64url of any length and always runs the
     * generated-schema stage.
     */
    fun verifyBase64UrlTranscript(
        exactJoinRequestBase64Url: String,
        exactPossessionChallengeBase64Url: String,
        exactPossessionResponseBase64Url: String,
        expectedTranscriptDigestBase64Url: String,
        expiresAtUnixMs: Long,
        nowUnixMs: Long,
    ): VerificationResult = try {
        // Decoding happens in the argument list, before verifyTranscript is entered, so a bad
        // encoding is reported as BRIDGE_INPUT rather than CANONICAL_MESSAGES.
        verifyTranscript(
            decodeBase64Url(exactJoinRequestBase64Url, null),
            decodeBase64Url(exactPossessionChallengeBase64Url, null),
            decodeBase64Url(exactPossessionResponseBase64Url, null),
            expectedTranscriptDigestBase64Url,
            expiresAtUnixMs,
            nowUnixMs,
            generatedSchema = true,
        )
    } catch (e: Exception) {
        failure(RejectionStage.BRIDGE_INPUT)
    }

    /**
     * Turns exact bytes into a JSONObject only if the bytes are valid UTF-8, within structure
     * limits, carry exactly the expected keys and equal their own canonical serialization.
     */
    private fun parseCanonicalMessage(
        bytes: ByteArray,
        expectedKeys: Set<String>,
    ): Pair<ByteArray, JSONObject> {
        // The input must be at least 2 bytes, the shortest possible object text, and at most
        // 48,000 bytes.
        require(bytes.size in 2..48_000)
        // A decoder set to REPORT throws on malformed or unmappable input instead of inserting
        // replacement characters, so invalid UTF-8 is rejected rather than silently altered.
        val text = CodingErrorAction.REPORT.let { action ->
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(action)
                .onUnmappableCharacter(action)
                .decode(ByteBuffer.wrap(bytes))
        }.toString()
        // Structure limits are checked on the raw text before JSONObject parses it.
        require(!JsonStructureChecker.INSTANCE.violatesJsonLimits(text))
        val json = JSONObject(text)
        require(json.keySet() == expectedKeys)
        // Re-serializing must reproduce the text exactly, which rejects extra whitespace, other
        // key orders and alternative escapes. This makes a digest of the raw bytes equal a digest
        // of the canonical form.
        require(canonicalJson(json) == text)
        return bytes to json
    }

    /**
     * Hashes a versioned label containing the uppercased role, a NUL separator, then the canonical
     * JSON of the nonce and its context. The same nonce and context therefore give different
     * commitments for each role.
     */
    private fun computeCommitment(
        role: String,
        nonceBase64Url: String,
        context: JSONObject,
    ): ByteArray {
        // Only the two roles named here are accepted, and the nonce must have the 32-byte digest
        // shape.
        require(role == "host" || role == "joiner")
        require(isBase64UrlDigest(nonceBase64Url))
        return sha256(
            ("Dagly/OFFLINE-HOME-JOIN-${role.uppercase(Locale.ROOT)}-COMMIT/v1\u0000" +
                canonicalJson(
                    JSONObject()
                        .put("nonceBase64Url", nonceBase64Url)
                        .put("context", context),
                )).toByteArray(Charsets.UTF_8),
        )
    }

    /**
     * Builds canonical JSON from a fixed profile, both nonce commitments, the join-request digest
     * and a copy of the assignment. It prefixes a versioned label and NUL, and returns the SHA-256
     * of the result.
     */
    private fun computeChallengeBinding(
        joinRequest: JSONObject,
        possessionChallenge: JSONObject,
        assignment: JSONObject,
    ): ByteArray {
        val canonical = "Dagly/OFFLINE-HOME-JOIN-CHALLENGE-BINDING/v2\u0000" +
            canonicalJson(
                JSONObject()
                    .put(
                        "profile",
                        "DAGLY-OFFLINE-HOME-JOIN-CHALLENGE-BINDING-2",
                    )
                    .put(
                        "joinerNonceCommitmentBase64Url",
                        joinRequest.getString("joinerNonceCommitmentBase64Url"),
                    )
                    .put(
                        "hostNonceCommitmentBase64Url",
                        possessionChallenge.getString("hostNonceCommitmentBase64Url"),
                    )
                    .put(
                        "joinRequestDigestBase64Url",
                        possessionChallenge.getString("joinRequestDigestBase64Url"),
                    )
                    .put("assignment", JSONObject(canonicalJson(assignment))),
            )
        // Re-derives the request digest from the canonical serialization. parseCanonicalMessage
        // already required that serialization to equal the received text, so this equals the
        // raw-byte digest taken in verifyTranscript.
        val joinRequestDigest = sha256(canonicalJson(joinRequest).toByteArray(Charsets.UTF_8))
        require(
            digestMatches(
                possessionChallenge.getString("joinRequestDigestBase64Url"),
                joinRequestDigest,
            ),
        )
        return sha256(canonical.toByteArray(Charsets.UTF_8))
    }

    /**
     * Passes the definition to CanonicalJson.decodeDefinition as base64url of its canonical bytes.
     * A null result becomes an IllegalStateException whose message names the kind.
     */
    private fun validateGenerated(kind: String, definition: JSONObject): JSONObject {
        val canonicalBase64Url = PossessionKeys.base64Url(
            canonicalJson(definition).toByteArray(Charsets.UTF_8),
        )
        return checkNotNull(CanonicalJson.decodeDefinition(kind, canonicalBase64Url)) {
            "invalid $kind"
        }
    }

    private fun checkDescriptorDigest(
        challengeBody: JSONObject,
        field: String,
        descriptor: JSONObject,
    ) {
        // Every descriptor is hashed under the same label, so the field name alone selects which
        // digest in the challenge body it is compared against.
        val digest = PossessionKeys.labeledHash(
            "device-grant-public-descriptor",
            canonicalJson(descriptor).toByteArray(Charsets.UTF_8),
        )
        require(digestMatches(challengeBody.getString(field), digest))
    }

    private fun verifyP256Spki(descriptor: JSONObject) {
        // der_spki must be 91 bytes and the SEC1 point 65 bytes. The prefix is 26 bytes, so the
        // SPKI's tail after it (91 − 26 = 65 bytes) must be identical to the point.
        val spki = decodeBase64Url(descriptor.getString("der_spki"), 91)
        val sec1 = decodeBase64Url(descriptor.getString("public_sec1_65_bytes"), 65)
        require(spki.copyOfRange(EC_P256_SPKI_PREFIX.size, spki.size).contentEquals(sec1))
        // A leading 0x04 marks an uncompressed SEC1 point.
        require(sec1[0].toInt() == 0x04)
        // The cast throws if the encoding parses as some other key type. The curve's field must
        // then be 256 bits wide.
        val publicKey = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(spki)) as ECPublicKey
        require(
            publicKey.params.curve.field.fieldSize == 256,
        )
        // The fingerprint is the plain SHA-256 of the SPKI bytes.
        require(digestMatches(descriptor.getString("fingerprint"), sha256(spki)))
    }

    private fun verifyRecipientProof(
        recipientProof: JSONObject,
        recipientDescriptor: JSONObject,
    ) {
        // The proof must have exactly its four keys and must repeat the descriptor's kind and
        // suite.
        require(recipientProof.keySet() == RECIPIENT_PROOF_KEYS)
        require(recipientProof.getString("kind") == recipientDescriptor.getString("kind"))
        require(recipientProof.getString("suite") == recipientDescriptor.getString("suite"))
        // encrypted_secret must be exactly 256 bytes. Bytes 0 to 64 form an uncompressed point
        // (leading 0x04), and every byte from index 113 through 255 must be zero.
        val encryptedSecret =
            decodeBase64Url(recipientProof.getString("encrypted_secret"), 256)
        require(encryptedSecret[0].toInt() == 0x04)
        require(
            encryptedSecret.copyOfRange(113, encryptedSecret.size).all { it == 0.toByte() },
        )
        // The ephemeral public key is only parsed; it is not used further.
        val ephemeral = KeyFactory.getInstance("EC")
            .generatePublic(
                X509EncodedKeySpec(
                    EC_P256_SPKI_PREFIX + encryptedSecret.copyOfRange(0, 65),
                ),
            ) as ECPublicKey
        // confirmation must decode to exactly 32 bytes.
        decodeBase64Url(recipientProof.getString("confirmation"), 32)
    }

    private fun verifyCertificate(descriptor: JSONObject) {
        // Any decoded length is accepted at first, then bounded to 1 to 2048 bytes.
        val certificate = decodeBase64Url(descriptor.getString("der_certificate"), null)
        require(certificate.size in 1..2048)
        // certificate_fingerprint is the SHA-256 of the DER bytes.
        require(
            digestMatches(
                descriptor.getString("certificate_fingerprint"),
                sha256(certificate),
            ),
        )
        // The certificate must pass EphemeralIdentity's check before the standard X.509 factory
        // parses it.
        require(EphemeralIdentity.isValidHomeCertificate(certificate))
        val x509 = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(certificate))
        val certificateSpki = x509.publicKey.encoded
        val descriptorSpki = decodeBase64Url(descriptor.getString("der_spki"), 91)
        // The certificate's encoded public key must equal the descriptor's SPKI byte for byte.
        require(certificateSpki.contentEquals(descriptorSpki))
    }

    /**
     * Returns the keys as a set, so the == comparisons against the key sets ignore order but
     * reject extra or missing names.
     */
    private fun JSONObject.keySet(): Set<String> = keys().asSequence().toSet()

    /**
     * schemaVersion must be the integer 1, so a string "1" fails because opt returns a String.
     * Missing keys never match.
     */
    private fun hasHandshakeHeader(message: JSONObject, messageKind: String): Boolean =
        message.opt("schemaVersion") == 1 &&
            message.optString("protocol") == HANDSHAKE_PROTOCOL &&
            message.optString("messageKind") == messageKind

    /**
     * The value must be the prefix, an underscore and 64 lowercase hex digits. Uppercase hex
     * fails, and the regex is built on every call.
     */
    private fun isPrefixedId(prefix: String, value: String): Boolean =
        Regex("^${prefix}_[0-9a-f]{64}$").matches(value)

    /**
     * For example, "18446744073709551615" passes, while "18446744073709551616" matches the pattern
     * but fails the bound.
     */
    private fun isUint64(value: String): Boolean =
        U64_PATTERN.matches(value) && BigInteger(value) <= MAX_U64

    /**
     * 43 base64url characters carry 258 bits, so a valid digest must decode to exactly 32 bytes.
     */
    private fun isBase64UrlDigest(value: String): Boolean =
        SHA256_BASE64URL_PATTERN.matches(value) &&
            runCatching { decodeBase64Url(value, 32) }.isSuccess

    /**
     * Uses a constant-time comparison, and any decoding failure yields false instead of an
     * exception. The computed value must be 32 bytes.
     */
    private fun digestMatches(base64Url: String, actual: ByteArray): Boolean =
        actual.size == 32 &&
            runCatching {
                MessageDigest.isEqual(decodeBase64Url(base64Url, 32), actual)
            }.getOrDefault(false)

    private fun decodeBase64Url(value: String, expectedSize: Int?): ByteArray {
        // This rejects empty strings, '=' padding, and the '+' and '/' characters.
        require(BASE64URL_PATTERN.matches(value))
        val decoded = Base64Url.instance.decodeBase64Url(value)
        // A null expectedSize skips the length check.
        if (expectedSize != null) require(decoded.size == expectedSize)
        return decoded
    }

    /**
     * Gets a new MessageDigest on every call, so no digest state is shared between calls.
     */
    private fun sha256(bytes: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(bytes)

    /**
     * All canonical serialization goes through PossessionKeys, so the canonicality check, the
     * commitments and all digests use one serializer.
     */
    private fun canonicalJson(value: Any): String =
        PossessionKeys.canonicalJson(value)

    private fun success(value: VerifiedTranscript) =
        VerificationResult(value, null)

    private fun failure(stage: RejectionStage) =
        VerificationResult(null, stage)

    /**
     * Every message header must carry exactly this protocol string.
     */
    private const val HANDSHAKE_PROTOCOL = "dagly-offline-home-join-handshake-v3"
    /**
     * The profile the possession object must declare.
     */
    private const val DHS001_RESPONSE_PROFILE = "DHS-001-DEVICE-GRANT-POSSESSION-RESPONSE-1"
    /**
     * The recipient kind and suite that both the descriptor and the proof must state.
     */
    private const val RECIPIENT_KIND = "p256_hpke"
    private const val RECIPIENT_SUITE = "DHS-RECIPIENT-P256-HPKE-1"

    /**
     * The largest unsigned 64-bit value, 2^64 − 1.
     */
    private val MAX_U64: BigInteger = BigInteger("18446744073709551615")
    private val BASE64URL_PATTERN = Regex("^[A-Za-z0-9_-]+$")
    /**
     * Exactly 43 characters, which is unpadded base64url for 32 bytes.
     */
    private val SHA256_BASE64URL_PATTERN = Regex("^[A-Za-z0-9_-]{43}$")
    private val INSTALLATION_ID_PATTERN =
        Regex("^installation_[0-9a-f]{64}$")
    /**
     * Up to 20 digits with no leading zeros, except for "0" itself.
     */
    private val U64_PATTERN = Regex("^(0|[1-9][0-9]{0,19})$")
    /**
     * A lowercase letter followed by up to 63 lowercase letters, digits or underscores, giving 1
     * to 64 characters in total.
     */
    private val CAPABILITY_PATTERN = Regex("^[a-z][a-z0-9_]{0,63}$")
    /**
     * A 26-byte prefix. It is stripped off to compare an SPKI with its raw point, and prepended to
     * rebuild an SPKI from a raw 65-byte point.
     */
    private val EC_P256_SPKI_PREFIX = byteArrayOf(
        0x30, 0x59, 0x30, 0x13, 0x06, 0x07, 0x2a, 0x86.toByte(), 0x48,
        0xce.toByte(), 0x3d, 0x02, 0x01, 0x06, 0x08, 0x2a, 0x86.toByte(),
        0x48, 0xce.toByte(), 0x3d, 0x03, 0x01, 0x07, 0x03, 0x42, 0x00,
    )
    /**
     * Top-level keys of the join request, compared by exact set equality.
     */
    private val JOIN_REQUEST_KEYS = setOf(
        "schemaVersion",
        "protocol",
        "messageKind",
        "joinerNonceCommitmentBase64Url",
        "joinerInstallationId",
        "targetDeviceProofThumbprintBase64Url",
    )
    /**
     * Top-level keys of the possession challenge, including the nested assignment.
     */
    private val POSSESSION_CHALLENGE_KEYS = setOf(
        "schemaVersion",
        "protocol",
        "messageKind",
        "joinRequestDigestBase64Url",
        "hostNonceCommitmentBase64Url",
        "expiresAtUnixMs",
        "assignment",
    )
    /**
     * Top-level keys of the possession response, including the nested possession object.
     */
    private val POSSESSION_RESPONSE_KEYS = setOf(
        "schemaVersion",
        "protocol",
        "messageKind",
        "joinRequestDigestBase64Url",
        "possessionChallengeDigestBase64Url",
        "joinerNonceBase64Url",
        "possession",
    )
    /**
     * Required assignment keys. Host grant fields are shape-checked only and are not cross-checked
     * against the challenge body.
     */
    private val ASSIGNMENT_KEYS = setOf(
        "homeId",
        "authorityRealmId",
        "batchId",
        "selectedPriorHead",
        "grantId",
        "hostGrantId",
        "hostGrantGenerationU64",
        "governanceAuthorityKeyFingerprintBase64Url",
        "priorDiscoveryCommitmentBase64Url",
        "grantGenerationU64",
        "membershipId",
        "membershipGenerationU64",
        "homePersonId",
        "deviceKind",
        "originIncarnation",
        "capabilities",
    )
    /**
     * Required keys of the possession object inside the response.
     */
    private val POSSESSION_KEYS = setOf(
        "profile",
        "challengeBody",
        "newDescriptor",
        "challengeDigestBase64Url",
        "applicationSigningDigestBase64Url",
        "transportSigningDigestBase64Url",
        "recipientChallengeDigestBase64Url",
        "applicationSignature",
        "transportSignature",
        "recipientProof",
    )
    /**
     * Required keys of the recipient proof.
     */
    private val RECIPIENT_PROOF_KEYS = setOf(
        "kind",
        "suite",
        "encrypted_secret",
        "confirmation",
    )
}
