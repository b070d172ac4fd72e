/*
 * Represents a finished action as its id, its WearActionIdentity and a JSON outcome, and converts
 * it to and from a stored JSON string. fromPending carries a PendingActionRecord's id and identity
 * over to the result. parse rebuilds a record only when the stored text has the exact shape toJson
 * writes and passes the ActionValidator checks, and returns null otherwise.
 */
package app.privacy

import org.json.JSONException
import org.json.JSONObject

internal class CompletedActionRecord(
    private val actionId: String,
    val identity: WearActionIdentity,
    val outcome: JSONObject
) {
    @Throws(JSONException::class)
    fun toJson(): String {
        // Writes five keys; parse rejects any stored object whose key count differs, so adding a
        // field here also needs that check changed.
        return JSONObject()
            .put("recordVersion", 1)
            .put("actionId", actionId)
            .put("envelopeDigest", identity.envelopeDigest)
            .put("authorityFingerprint", identity.authorityFingerprint)
            .put("outcome", outcome)
            .toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CompletedActionRecord) return false
        if (actionId != other.actionId) return false
        if (identity != other.identity) return false
        if (outcome != other.outcome) return false
        return true
    }

    override fun hashCode(): Int {
        var result = actionId.hashCode()
        result = 31 * result + identity.hashCode()
        result = 31 * result + outcome.hashCode()
        return result
    }

    override fun toString(): String {
        return "DaglyWearCompletedActionRecord(actionId=$actionId, identity=$identity, outcome=$outcome)"
    }

    companion object {
        @Throws(JSONException::class)
        fun fromPending(
            pending: PendingActionRecord,
            outcome: JSONObject
        ): CompletedActionRecord {
            // The outcome is re-parsed from its text, so the record holds its own copy and later
            // edits to the caller's object don't reach it.
            return CompletedActionRecord(
                pending.actionId,
                pending.identity,
                JSONObject(outcome.toString())
            )
        }

        /**
         * actionId is the key the caller looked the record up by; a stored record whose own
         * actionId differs, e.g. "a" stored under key "b", yields null.
         */
        fun parse(actionId: String, encoded: String): CompletedActionRecord? {
            val root = runCatching { JSONObject(encoded) }.getOrNull() ?: return null
            // A stored record must carry exactly the expected fields.
            if (root.length() != 5 ||
                root.optInt("recordVersion", -1) != 1 ||
                root.optString("actionId") != actionId
            ) return null
            val envelopeDigest = root.optString("envelopeDigest")
            val authorityFingerprint = root.optString("authorityFingerprint")
            // Both identity strings are checked with the same validator used for action ids, and a
            // failure on either rejects the record.
            if (!ActionValidator.isValidActionId(envelopeDigest) ||
                !ActionValidator.isValidActionId(authorityFingerprint)
            ) return null
            val outcome = root.optJSONObject("outcome") ?: return null
            // The outcome must also pass the result check for this specific action id before a
            // record is returned.
            if (!ActionValidator.isValidResult(actionId, outcome)) return null
            return CompletedActionRecord(
                actionId,
                WearActionIdentity(envelopeDigest, authorityFingerprint),
                outcome
            )
        }
    }
}
