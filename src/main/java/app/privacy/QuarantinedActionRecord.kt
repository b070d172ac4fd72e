/*
 * Records an action that was set aside instead of run, with one of two allowed reasons, the time
 * it was created and up to two identities, an original and a candidate. create stamps the current
 * time and checks the reason. toJson stores all eight fields, parse restores a record only from
 * that exact shape, and toRejectionRecord turns the record into a rejected outcome through
 * WearActions.
 */
package app.privacy

import org.json.JSONObject

internal class QuarantinedActionRecord(
    private val actionId: String,
    private val reason: String,
    private val completedAtEpochMs: Long,
    private val originalIdentity: WearActionIdentity?,
    private val candidateIdentity: WearActionIdentity?
) {
    fun toJson(): String {
        return JSONObject()
            .put("recordVersion", 1)
            .put("actionId", actionId)
            .put("reason", reason)
            .put("completedAtEpochMs", completedAtEpochMs)
            .put("originalEnvelopeDigest", originalIdentity?.envelopeDigest ?: JSONObject.NULL)
            .put(
                "originalAuthorityFingerprint",
                originalIdentity?.authorityFingerprint ?: JSONObject.NULL
            )
            .put("candidateEnvelopeDigest", candidateIdentity?.envelopeDigest ?: JSONObject.NULL)
            .put(
                "candidateAuthorityFingerprint",
                candidateIdentity?.authorityFingerprint ?: JSONObject.NULL
            )
            .toString()
    }

    fun toRejectionRecord(): JSONObject {
        // The outcome keeps the quarantine time as its timestamp and passes an empty string as the
        // third argument.
        return WearActions.instance.buildOutcome(actionId, "rejected", "", completedAtEpochMs)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is QuarantinedActionRecord) return false
        if (actionId != other.actionId) return false
        if (reason != other.reason) return false
        if (completedAtEpochMs != other.completedAtEpochMs) return false
        if (originalIdentity != other.originalIdentity) return false
        if (candidateIdentity != other.candidateIdentity) return false
        return true
    }

    override fun hashCode(): Int {
        var result = actionId.hashCode()
        result = 31 * result + reason.hashCode()
        result = 31 * result + completedAtEpochMs.hashCode()
        result = 31 * result + (originalIdentity?.hashCode() ?: 0)
        result = 31 * result + (candidateIdentity?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "DaglyWearQuarantinedActionRecord(actionId=$actionId, reason=$reason, completedAtEpochMs=$completedAtEpochMs, originalIdentity=$originalIdentity, candidateIdentity=$candidateIdentity)"
    }

    companion object {
        private val REASONS = setOf("envelope_mismatch", "malformed_record")

        fun create(
            actionId: String,
            reason: String,
            originalIdentity: WearActionIdentity?,
            candidateIdentity: WearActionIdentity?
        ): QuarantinedActionRecord {
            // An unknown reason throws IllegalArgumentException here, so this path never produces
            // a record with another reason.
            require(reason in REASONS)
            return QuarantinedActionRecord(
                actionId,
                reason,
                System.currentTimeMillis(),
                originalIdentity,
                candidateIdentity
            )
        }

        fun parse(actionId: String, encoded: String): QuarantinedActionRecord? {
            val root = runCatching { JSONObject(encoded) }.getOrNull() ?: return null
            val reason = root.optString("reason")
            // The defaults of -1 make a missing or non-numeric version or timestamp fail the
            // checks below.
            val completedAtEpochMs = root.optLong("completedAtEpochMs", -1L)
            // A stored record must carry exactly the expected fields.
            if (root.length() != 8 ||
                root.optInt("recordVersion", -1) != 1 ||
                root.optString("actionId") != actionId ||
                reason !in REASONS ||
                completedAtEpochMs <= 0L
            ) return null
            // An identity is either fully present and valid or fully null.
            val original = identityFrom(root, "originalEnvelopeDigest", "originalAuthorityFingerprint")
            // isNull is true for both a missing key and JSON null, so a null result is accepted
            // only when both fields are null; e.g. a valid digest with a null fingerprint, or any
            // invalid value, rejects the whole record.
            if (original == null &&
                (!root.isNull("originalEnvelopeDigest") ||
                    !root.isNull("originalAuthorityFingerprint"))
            ) return null
            val candidate = identityFrom(root, "candidateEnvelopeDigest", "candidateAuthorityFingerprint")
            // Applies the same all-or-nothing rule to the candidate identity.
            if (candidate == null &&
                (!root.isNull("candidateEnvelopeDigest") ||
                    !root.isNull("candidateAuthorityFingerprint"))
            ) return null
            return QuarantinedActionRecord(
                actionId,
                reason,
                completedAtEpochMs,
                original,
                candidate
            )
        }

        /**
         * Returns null both when a field is null and when a value fails isValidActionId; parse
         * tells the two cases apart by checking isNull again.
         */
        private fun identityFrom(
            root: JSONObject,
            envelopeField: String,
            authorityField: String
        ): WearActionIdentity? {
            if (root.isNull(envelopeField) || root.isNull(authorityField)) return null
            val envelopeDigest = root.optString(envelopeField)
            val authorityFingerprint = root.optString(authorityField)
            if (!ActionValidator.isValidActionId(envelopeDigest) ||
                !ActionValidator.isValidActionId(authorityFingerprint)
            ) return null
            return WearActionIdentity(envelopeDigest, authorityFingerprint)
        }
    }
}
