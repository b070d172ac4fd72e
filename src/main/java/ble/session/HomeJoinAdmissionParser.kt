/*
 * Validates signed home-join admission payloads and derives a domain-separated SHA-256 digest over
 * them. parseSignedPayload first requires the bytes to be bounded, valid UTF-8 and already in
 * canonical JSON form. It then dispatches on the purpose string to a parser for either an
 * invitation or an authority binding. Each parser checks exact key sets, id patterns, base64url
 * lengths and u64 strings, and returns only the home and realm ids. Every failed check throws:
 * require raises IllegalArgumentException, and an unknown purpose or label raises
 * IllegalStateException.
 */
package ble.session

import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.MessageDigest
import org.json.JSONObject

object HomeJoinAdmissionParser {
    /**
     * 2^64 − 1, the upper bound isValidU64 applies after its digit pattern.
     */
    private val MAX_U64 = BigInteger("18446744073709551615")
    private val HOME_ID_PATTERN = Regex("^home_[0-9a-f]{64}$")
    private val REALM_ID_PATTERN = Regex("^realm_[0-9a-f]{64}$")
    private val GRANT_ID_PATTERN = Regex("^grant_[0-9a-f]{64}$")
    private val INVITE_ID_PATTERN = Regex("^invite_[0-9a-f]{64}$")
    private val MEMBERSHIP_ID_PATTERN = Regex("^membership_[0-9a-f]{64}$")
    private val SHA256_DIGEST_PATTERN = Regex("^sha256:[0-9a-f]{64}$")
    /**
     * A lowercase letter-led prefix, an underscore and then 64 lowercase hex digits.
     */
    private val KEY_ID_PATTERN = Regex("^[a-z][a-z0-9]*_[0-9a-f]{64}$")
    /**
     * These sets are matched exactly by requireKeys, so a missing key and an extra key both fail.
     */
    private val HOME_SCOPE_KEYS = setOf("homeId", "authorityRealmId")
    private val AUTHORITY_KEYS = setOf(
        "governanceHead",
        "governanceKeyId",
        "governanceGenerationU64",
    )
    private val BOOTSTRAP_KEYS = setOf("canonicalBytesBase64Url", "digestBase64Url")
    /**
     * Binding fields that must each decode to exactly 32 bytes.
     */
    private val BASE64URL_FIELDS = listOf(
        "invitationSigningKeyFingerprintBase64Url",
        "governanceAuthorityKeyFingerprintBase64Url",
        "deviceGrantAdmitDigestBase64Url",
    )
    private val INVITATION_KEYS = setOf(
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
    private val BINDING_KEYS = setOf(
        "schemaVersion",
        "profile",
        "invitationId",
        "invitationNonceBase64Url",
        "homeScopeKey",
        "invitationSigningKeyFingerprintBase64Url",
        "governanceAuthorityKeyFingerprintBase64Url",
        "deviceGrantAdmitDigestBase64Url",
        "terminalGovernanceHead",
        "terminalGovernanceGenerationU64",
    )

    class ParsedAdmission(val homeId: String, val realmId: String, val digest: ByteArray) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ParsedAdmission) return false
            return homeId == other.homeId && realmId == other.realmId && digest.contentEquals(other.digest)
        }

        override fun hashCode(): Int = 31 * (31 * homeId.hashCode() + realmId.hashCode()) + digest.contentHashCode()

        override fun toString(): String =
            "Parsed(homeId=$homeId, realmId=$realmId, digest=${digest.contentToString()})"
    }

    /**
     * Set equality leaves key order irrelevant but rejects any absent or unexpected key.
     */
    private fun requireKeys(obj: JSONObject, expectedKeys: Set<String>) {
        val actualKeys = obj.keys().asSequence().toSet()
        require(actualKeys == expectedKeys)
    }

    /**
     * org.json's get throws JSONException for an absent key; numbers, booleans and nested objects
     * fail the String check.
     */
    private fun getString(obj: JSONObject, key: String): String {
        val value = obj.get(key)
        require(value is String)
        return value
    }

    private fun getMatchingString(obj: JSONObject, key: String, pattern: Regex): String {
        val value = getString(obj, key)
        require(pattern.matches(value))
        return value
    }

    /**
     * The character check rejects '=' padding and '+' or '/'. The re-encode comparison rejects
     * non-canonical trailing bits, so a 32-byte value must arrive as exactly 43 characters.
     * Passing expectedBytes = null skips only the length check.
     */
    private fun decodeBase64Url(value: String, expectedBytes: Int? = 32): ByteArray {
        require("^[A-Za-z0-9_-]+$".toRegex().matches(value))
        val decoded = java.util.Base64.getUrlDecoder().decode(value)
        expectedBytes?.let { require(decoded.size == it) }
        require(
            java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(decoded) == value
        )
        return decoded
    }

    /**
     * Allows no leading zero and no zero value: "0" and "01" fail. "18446744073709551616" fits the
     * 20-digit pattern but exceeds MAX_U64, so it is rejected.
     */
    private fun isValidU64(value: String): Boolean =
        "^[1-9][0-9]{0,19}$".toRegex().matches(value) &&
            BigInteger(value) <= MAX_U64

    private fun parseInvitation(obj: JSONObject): Pair<String, String> {
        requireKeys(obj, INVITATION_KEYS)
        // The is Int test keeps a version of 1.0 or a quoted "1" from passing through getInt's
        // coercion.
        require(obj.get("schemaVersion") is Int && obj.getInt("schemaVersion") == 1)
        getMatchingString(obj, "invitationId", INVITE_ID_PATTERN)
        decodeBase64Url(getString(obj, "invitationNonceBase64Url"))
        val issuedAt = obj.get("issuedAtUnixMs")
        val expiresAt = obj.get("expiresAtUnixMs")
        require(issuedAt is Int || issuedAt is Long)
        require(expiresAt is Int || expiresAt is Long)
        // Expiry must be strictly later than issue and below 2^53; issuedAt 1000 with expiresAt
        // 1000 fails because 1001 > 1000.
        require(
            issuedAt is Number &&
                expiresAt is Number &&
                issuedAt.toLong() >= 0L &&
                issuedAt.toLong() + 1L <= expiresAt.toLong() &&
                expiresAt.toLong() < 9_007_199_254_740_992L
        )
        val scope = obj.getJSONObject("homeScopeKey")
        requireKeys(scope, HOME_SCOPE_KEYS)
        val homeId = getMatchingString(scope, "homeId", HOME_ID_PATTERN)
        val realmId = getMatchingString(scope, "authorityRealmId", REALM_ID_PATTERN)
        getMatchingString(obj, "membershipId", MEMBERSHIP_ID_PATTERN)
        require(isValidU64(getString(obj, "membershipGenerationU64")))
        getMatchingString(obj, "deviceGrantId", GRANT_ID_PATTERN)
        require(isValidU64(getString(obj, "deviceGrantGenerationU64")))
        decodeBase64Url(getString(obj, "targetDeviceProofThumbprintBase64Url"))
        val authority = obj.getJSONObject("authority")
        requireKeys(authority, AUTHORITY_KEYS)
        getMatchingString(authority, "governanceHead", SHA256_DIGEST_PATTERN)
        getMatchingString(authority, "governanceKeyId", KEY_ID_PATTERN)
        require(isValidU64(getString(authority, "governanceGenerationU64")))
        val bootstrap = obj.getJSONObject("bootstrap")
        requireKeys(bootstrap, BOOTSTRAP_KEYS)
        val canonicalBytes = decodeBase64Url(
            getString(bootstrap, "canonicalBytesBase64Url"),
            expectedBytes = null,
        )
        // Decoded bootstrap bytes may be of any length from 1 to 65536; the digest next to them
        // must still be exactly 32 bytes.
        require(canonicalBytes.isNotEmpty() && canonicalBytes.size <= 64 * 1024)
        decodeBase64Url(getString(bootstrap, "digestBase64Url"))
        // Every other field is only validated, and the decoded values are discarded.
        return Pair(homeId, realmId)
    }

    private fun parseAuthorityBinding(obj: JSONObject): Pair<String, String> {
        // The delivery digest and the sender fingerprint must appear together or not at all;
        // having only one of them fails here.
        val carriesAuthorizationBasis =
            obj.has("preMembershipGovernanceDeliveryDigestBase64Url")
        require(
            carriesAuthorizationBasis ==
                obj.has("senderApplicationSigningKeyFingerprintBase64Url")
        )
        // Optional keys are admitted only when present, so the exact-match check below still
        // rejects unknown keys.
        val allowed = BINDING_KEYS.toMutableSet()
        if (carriesAuthorizationBasis) {
            allowed += "preMembershipGovernanceDeliveryDigestBase64Url"
            allowed += "senderApplicationSigningKeyFingerprintBase64Url"
        }
        if (obj.has("preMembershipC25TransferManifestDigestBase64Url")) {
            allowed += "preMembershipC25TransferManifestDigestBase64Url"
        }
        if (obj.has("preMembershipC25WifiEndpointDigestBase64Url")) {
            allowed += "preMembershipC25WifiEndpointDigestBase64Url"
        }
        requireKeys(obj, allowed)
        // The profile must equal this exact literal; the binding carries no timestamps, unlike the
        // invitation.
        require(obj.get("schemaVersion") is Int && obj.getInt("schemaVersion") == 1)
        require(
            getString(obj, "profile") ==
                "CORVANE-OFFLINE-HOME-JOIN-ADMISSION-1"
        )
        getMatchingString(obj, "invitationId", INVITE_ID_PATTERN)
        decodeBase64Url(getString(obj, "invitationNonceBase64Url"))
        val scope = obj.getJSONObject("homeScopeKey")
        requireKeys(scope, HOME_SCOPE_KEYS)
        val homeId = getMatchingString(scope, "homeId", HOME_ID_PATTERN)
        val realmId = getMatchingString(scope, "authorityRealmId", REALM_ID_PATTERN)
        // Each optional digest that is present is held to the same 32-byte canonical form as the
        // required ones.
        BASE64URL_FIELDS.forEach { field ->
            decodeBase64Url(getString(obj, field))
        }
        if (carriesAuthorizationBasis) {
            decodeBase64Url(getString(obj, "preMembershipGovernanceDeliveryDigestBase64Url"))
            decodeBase64Url(getString(obj, "senderApplicationSigningKeyFingerprintBase64Url"))
        }
        if (obj.has("preMembershipC25TransferManifestDigestBase64Url")) {
            decodeBase64Url(getString(obj, "preMembershipC25TransferManifestDigestBase64Url"))
        }
        if (obj.has("preMembershipC25WifiEndpointDigestBase64Url")) {
            decodeBase64Url(getString(obj, "preMembershipC25WifiEndpointDigestBase64Url"))
        }
        getMatchingString(obj, "terminalGovernanceHead", SHA256_DIGEST_PATTERN)
        require(isValidU64(getString(obj, "terminalGovernanceGenerationU64")))
        return Pair(homeId, realmId)
    }

    // SHA-256 over: domain || u16 label length || label || u32 version (1) || u64 body length || body
    fun domainSeparatedDigest(domain: String, label: String, body: ByteArray): ByteArray {
        // Field widths are 2, 4 and 8 bytes, written big-endian by ByteBuffer's default. A 10-byte
        // domain, a 5-byte label and a 100-byte body give a 10+2+5+4+8+100 = 129-byte input.
        val domainBytes = domain.toByteArray(Charsets.UTF_8)
        val labelBytes = label.toByteArray(Charsets.UTF_8)
        // toShort keeps the low 16 bits, so a length of 65535 is written as 0xFFFF; the limit
        // keeps larger lengths from wrapping.
        require(labelBytes.size <= 0xffff)
        val input = ByteBuffer.allocate(
            domainBytes.size + 2 + labelBytes.size + 4 + 8 + body.size,
        )
            .put(domainBytes)
            .putShort(labelBytes.size.toShort())
            .put(labelBytes)
            .putInt(1)
            .putLong(body.size.toLong())
            .put(body)
            .array()
        return MessageDigest.getInstance("SHA-256").digest(input)
    }

    fun parseSignedPayload(
        bytes: ByteArray,
        purpose: String,
        domainLabel: String,
    ): ParsedAdmission {
        // The input is at most 64 KiB, and re-encoding the decoded text must reproduce it, which
        // rejects invalid UTF-8 that would decode to replacement characters.
        require(bytes.isNotEmpty() && bytes.size <= 64 * 1024)
        val text = String(bytes, Charsets.UTF_8)
        require(text.toByteArray(Charsets.UTF_8).contentEquals(bytes))
        require(!JsonStructureChecker.INSTANCE.violatesSmallJsonLimits(text))
        val obj = JSONObject(text)
        // Re-serializing through PossessionKeys.canonicalJsonBytes must give back the input bytes
        // unchanged, so any other spacing or key order is refused.
        require(PossessionKeys.canonicalJsonBytes(obj).contentEquals(bytes))
        // The caller's domainLabel has to match the one fixed label per purpose; a wrong label or
        // an unknown purpose throws IllegalStateException.
        val ids = when (purpose) {
            "governance_offline_home_join_invitation" -> {
                check(
                    domainLabel == "home-join-invitation-signature"
                ) { "unknown governance signing purpose" }
                parseInvitation(obj)
            }
            "governance_offline_home_join_authority_binding" -> {
                check(
                    domainLabel ==
                        "Corvane/OFFLINE-HOME-JOIN-AUTHORITY-BINDING/v1"
                ) { "unknown governance signing purpose" }
                parseAuthorityBinding(obj)
            }
            else -> throw IllegalStateException("unknown governance signing purpose")
        }
        // Only the two purposes the first when accepted reach this point, so else covers the
        // authority binding alone.
        val (domain, label) = when (purpose) {
            "governance_offline_home_join_invitation" ->
                "Corvane/HOME-JOIN-INVITATION/v1" to "home-join-invitation-signature"
            else -> "Corvane/OFFLINE-HOME-JOIN-AUTHORITY-BINDING/v1" to "offline-home-join-authority-binding"
        }
        // The digest covers the original payload bytes, which the canonical check above ties to
        // the parsed JSON.
        return ParsedAdmission(
            ids.first,
            ids.second,
            domainSeparatedDigest(domain, label, bytes),
        )
    }
}
