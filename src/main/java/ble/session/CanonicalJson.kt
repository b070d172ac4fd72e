package ble.session

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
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

    /**
     * [kind] only names the field. The value must be unpadded base64url of 1..65536 bytes of valid
     * UTF-8 that passes the structure guard and is already in canonical form; otherwise null.
     */
    fun decodeCanonical(kind: String, value: String): JSONObject? = try {
        val bytes = PossessionKeys.decodeBase64Strict(value)
        require(bytes.size in 1..65536)
        val text = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
        require(!JsonStructureChecker.INSTANCE.isValidSmallJson(text))
        JSONObject(text).takeIf { PossessionKeys.canonicalJson(it) == text }
    } catch (_: Exception) {
        null
    }

    fun decodeEvent(value: String): JSONObject? = decodeCanonical("eventBody", value)

    fun decodeDefinition(kind: String, value: String): JSONObject? = decodeCanonical(kind, value)
}
