/*
 * Represents an action that has been accepted but not yet finished, pairing its id and a copy of
 * its JSON with the identity JsonDigester derives from it. fromAction builds one from an incoming
 * action and toJson stores it. parse restores a stored record only after the action has been
 * parsed through WearActions again and its identity recomputed to match the stored digest and
 * fingerprint.
 */
package app.privacy

import org.json.JSONObject

internal class PendingActionRecord(
    val actionId: String,
    val identity: WearActionIdentity,
    val action: JSONObject
) {
    fun toJson(): String {
        return JSONObject()
            .put("recordVersion", 1)
            .put("actionId", actionId)
            .put("envelopeDigest", identity.envelopeDigest)
            .put("authorityFingerprint", identity.authorityFingerprint)
            .put("action", action)
            .toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PendingActionRecord) return false
        if (actionId != other.actionId) return false
        if (identity != other.identity) return false
        if (action != other.action) return false
        return true
    }

    override fun hashCode(): Int {
        var result = actionId.hashCode()
        result = 31 * result + identity.hashCode()
        result = 31 * result + action.hashCode()
        return result
    }

    override fun toString(): String {
        return "DaglyWearPendingActionRecord(actionId=$actionId, identity=$identity, action=$action)"
    }

    companion object {
        fun fromAction(action: JSONObject): PendingActionRecord? {
            // optString yields an empty string when the action has no actionId key; no check is
            // made on it here.
            val actionId = action.optString("actionId")
            // A null identity means the action could not be digested, so no record is built.
            val identity = JsonDigester.instance.buildIdentity(action) ?: return null
            // The action is copied through its text so the record is not affected by later edits
            // to the caller's object.
            return PendingActionRecord(actionId, identity, JSONObject(action.toString()))
        }

        fun parse(actionId: String, encoded: String): PendingActionRecord? {
            val root = runCatching { JSONObject(encoded) }.getOrNull() ?: return null
            // A stored record must carry exactly the expected fields.
            if (root.length() != 5 ||
                root.optInt("recordVersion", -1) != 1 ||
                root.optString("actionId") != actionId
            ) return null
            val actionJson = root.optJSONObject("action") ?: return null
            // The stored action is parsed again and its identity recomputed before it is trusted.
            val payload = actionJson.toString().toByteArray(Charsets.UTF_8)
            // The path passed to the parser is built from the lookup key, and a parse failure
            // rejects the record.
            val action = WearActions.instance.parseAction(
                "/dagly/actions/$actionId",
                payload
            ) ?: return null
            val identity = JsonDigester.instance.buildIdentity(action) ?: return null
            // A stored action whose recomputed digest or fingerprint differs from the stored
            // values is rejected rather than returned.
            if (root.optString("envelopeDigest") != identity.envelopeDigest ||
                root.optString("authorityFingerprint") != identity.authorityFingerprint
            ) return null
            // The returned record holds the re-parsed action and the recomputed identity, not the
            // raw stored JSON.
            return PendingActionRecord(actionId, identity, action)
        }
    }
}
