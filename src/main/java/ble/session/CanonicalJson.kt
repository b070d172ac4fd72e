package ble.session

import expo.modules.daglyhomesynccrypto.PairingCapacityStatusVerifier
import org.json.JSONObject

/**
 * The canonical JSON form of PossessionKeys, and strict decoding of objects sent as canonical
 * base64url text.
 */
object CanonicalJson {
    fun toBytes(value: JSONObject): ByteArray = PossessionKeys.canonicalJsonBytes(value)

    fun canonicalForm(value: JSONObject): String = PossessionKeys.canonicalJson(value)

    // Null when the value holds a type the canonical form does not allow, such as a double.
    fun canonicalize(value: Any): String? = try {
        PossessionKeys.canonicalJson(value)
    } catch (_: Exception) {
        null
    }

    // Null unless [value] is strict base64url of 1..65536 bytes of canonical JSON; [kind] only
    // names the field.
    fun decodeCanonical(kind: String, value: String): JSONObject? =
        PairingCapacityStatusVerifier.decodeCanonicalObject(value, 65536)

    fun decodeEvent(value: String): JSONObject? = decodeCanonical("eventBody", value)

    fun decodeDefinition(kind: String, value: String): JSONObject? = decodeCanonical(kind, value)
}
