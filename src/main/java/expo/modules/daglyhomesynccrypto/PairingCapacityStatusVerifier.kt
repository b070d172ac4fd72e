/*
 * Checks pairing-capacity status records that arrive as base64url-encoded canonical JSON and
 * derives the SHA-256 digests used to sign or record them. verifyStatus is the entry point: it
 * decodes each input through parseCanonicalObject, which accepts only text equal to its own
 * canonicalJson rendering, then runs the validate* checks and hashes with digestWithLabel. A bare
 * body from createSignedStatusAsync yields only the status and signing digests. Otherwise an
 * envelope and a seal record are checked against each other and the request, and the signature
 * bytes and seal record hash are returned too. Checks fail by throwing, and verifyStatus turns any
 * exception into null.
 */
package expo.modules.daglyhomesynccrypto

import java.math.BigInteger
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

import org.json.JSONArray
import org.json.JSONObject

import ble.session.JsonStructureChecker

internal object PairingCapacityStatusVerifier {
    /**
     * Upper bound 2^64 − 1 for parseUint64; a 20-digit string such as 18446744073709551616 passes
     * the regex but fails this bound.
     */
    private val UINT64_MAX: BigInteger = BigInteger("18446744073709551615")

    /**
     * isSignature requires both signature halves to lie below this value, and s to be at most half
     * of it.
     */
    private val P256_ORDER: BigInteger =
        BigInteger("ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16)

    /**
     * Index of a character equals its 6-bit value. There is no padding character, so encoded
     * strings are unpadded and '=' is rejected.
     */
    private const val BASE64URL_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

    /**
     * Written first into every digestWithLabel input, so the same label and parts hash differently
     * under any other profile prefix.
     */
    private const val BYTES_PROFILE_ID = "Dagly/DHS-001/v1"

    /**
     * Keeps the parsed object together with the exact decoded bytes. The bytes, not a
     * re-serialization, are what verifyStatus hashes for the body and the seal record.
     */
    private class CanonicalObject(val value: JSONObject, val bytes: ByteArray) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is CanonicalObject) return false
            if (value != other.value) return false
            if (bytes != other.bytes) return false
            return true
        }

        override fun hashCode(): Int {
            return 31 * value.hashCode() + bytes.contentHashCode()
        }

        override fun toString(): String {
            return "CanonicalObject(value=$value, bytes=${bytes.contentToString()})"
        }
    }

    /**
     * Result of verifyStatus. authoritySignature and recordHash are null on the bare-body path and
     * set on the envelope path.
     */
    class VerifiedStructure(
        val statusDigest: String,
        val signingDigest: ByteArray,
        val authoritySignature: ByteArray?,
        val recordHash: String?
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is VerifiedStructure) return false
            if (statusDigest != other.statusDigest) return false
            if (!signingDigest.contentEquals(other.signingDigest)) return false
            if (!authoritySignature.contentEquals(other.authoritySignature)) return false
            if (recordHash != other.recordHash) return false
            return true
        }

        override fun hashCode(): Int {
            var result = statusDigest.hashCode()
            result = 31 * result + signingDigest.contentHashCode()
            result = 31 * result + (authoritySignature?.contentHashCode() ?: 0)
            result = 31 * result + (recordHash?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "VerifiedStructure(statusDigest=$statusDigest, signingDigest=${signingDigest.contentToString()}" +
                ", authoritySignature=${authoritySignature.contentToString()}, recordHash=$recordHash)"
        }
    }

    /**
     * Same decoding and canonical-form checks as verifyStatus uses, returning only the object, or
     * null on any failure.
     */
    fun decodeCanonicalObject(encoded: String, maxBytes: Int): JSONObject? {
        return parseCanonicalObject(encoded, maxBytes)?.value
    }

    /**
     * Returns null rather than throwing. Missing request keys, failed require/error checks and
     * JSON lookups all raise exceptions that the catch at the end absorbs.
     */
    fun verifyStatus(method: String, request: JSONObject): VerifiedStructure? {
        return try {
            // Only createSignedStatusAsync composes a status from a bare body.
            val bodyCanonicalBase64Url = when (method) {
                "createSignedStatusAsync" -> request.getString("bodyCanonicalBase64Url")
                else -> null
            }

            if (bodyCanonicalBase64Url != null) {
                // The body's canonical form is at most 8192 bytes; larger input yields null here.
                val body = parseCanonicalObject(bodyCanonicalBase64Url, 8192) ?: return null
                validateStatusBody(body.value, request.getString("selectedHeadBase64Url"))
                // Hashes the received bytes. They equal canonicalJson(body), so this digest
                // matches what the envelope path computes from the same body nested in an
                // envelope.
                val exactDigest = digestWithLabel("pairing-capacity-status", listOf(body.bytes))
                VerifiedStructure(
                    statusDigest = base64UrlEncode(exactDigest),
                    signingDigest = digestWithLabel("pairing-capacity-status-signature", listOf(exactDigest)),
                    authoritySignature = null,
                    recordHash = null
                )
            } else {
                // Envelope up to 8192 bytes and seal record up to 65536 bytes; either failing to
                // parse ends with null.
                val envelope = parseCanonicalObject(request.getString("envelopeCanonicalBase64Url"), 8192) ?: return null
                val seal = parseCanonicalObject(request.getString("sealRecordCanonicalBase64Url"), 65536) ?: return null
                // The status digest is recomputed from the validated body and never taken on trust
                // from the envelope; the check below then requires the envelope to carry exactly
                // this value.
                val statusDigest = base64UrlEncode(
                    digestWithLabel(
                        "pairing-capacity-status",
                        listOf(canonicalBytes(validateStatusEnvelope(envelope.value, request)))
                    )
                )
                if (envelope.value.getString("status_digest") != statusDigest) {
                    throw IllegalArgumentException()
                }

                validateSealRecord(
                    seal.value,
                    envelope.value,
                    request
                )
                // Hashes the seal record's exact canonical bytes under its own label, giving the
                // record hash returned to the caller.
                val recordHash = base64UrlEncode(
                    digestWithLabel("rollback-seal-record", listOf(seal.bytes))
                )
                VerifiedStructure(
                    statusDigest = statusDigest,
                    signingDigest = digestWithLabel(
                        "pairing-capacity-status-signature",
                        listOf(base64UrlDecode(statusDigest))
                    ),
                    authoritySignature = base64UrlDecode(envelope.value.getString("authority_signature")),
                    recordHash = recordHash
                )
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun parseCanonicalObject(encoded: String, maxBytes: Int): CanonicalObject? {
        return try {
            val bytes = base64UrlDecode(encoded)
            // Empty input and input over maxBytes are rejected before any text decoding.
            require(bytes.isNotEmpty() && bytes.size <= maxBytes)
            // A strict decoder with REPORT makes invalid UTF-8 throw instead of being replaced
            // with substitute characters.
            val text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(java.nio.ByteBuffer.wrap(bytes))
                .toString()
            // Runs before the JSONObject parse.
            require(!JsonStructureChecker.INSTANCE.violatesSmallJsonLimits(text))
            val value = JSONObject(text)
            // Round-trip check: any whitespace, unsorted keys, different string escaping or
            // floating-point number makes the strings differ. A duplicated key cannot survive
            // either, since the parsed object keeps at most one entry per key.
            require(canonicalJson(value) == text)
            CanonicalObject(value, bytes)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Throws on failure. Exactly the nine listed keys must be present, with no extras.
     */
    private fun validateStatusBody(body: JSONObject, selectedHead: String) {
        requireExactKeys(
            body,
            setOf(
                "handoff_digest", "authority_request_id", "attempt_digest",
                "status_generation_u64", "predecessor_status_digest_or_null",
                "selected_head", "active_recipient_count", "max_active_recipients", "status"
            )
        )
        require(
            isDigest32(body.get("handoff_digest")) &&
                isRequestId(body.get("authority_request_id")) &&
                isDigest32(body.get("attempt_digest"))
        )
        val generation = parseUint64(body.get("status_generation_u64")) ?: error("generation")
        val predecessor = body.get("predecessor_status_digest_or_null")
        // Generation "0" must have JSON null as predecessor; any later generation must name a
        // 32-byte predecessor digest.
        require(
            if (generation == BigInteger.ZERO) predecessor == JSONObject.NULL
            else isDigest32(predecessor)
        )
        // The body's selected head must equal the caller's value string for string, and that value
        // must itself decode to 32 bytes.
        require(body.getString("selected_head") == selectedHead && isDigest32(selectedHead))
        val active = toInt(body.get("active_recipient_count"))
        val max = toInt(body.get("max_active_recipients"))
        // Only a blocked status is accepted, meaning the active count has reached the maximum. For
        // example, active 5 with max 5 passes, active 4 with max 5 fails, and either above 128
        // fails.
        require(active in 1..128 && max in 1..128 && active >= max && body.get("status") == "blocked")
    }

    /**
     * Validates the wrapper and its body with the same rules as the bare-body path. Returns the
     * body so the caller can hash its canonical bytes.
     */
    private fun validateStatusEnvelope(envelope: JSONObject, request: JSONObject): JSONObject {
        requireExactKeys(
            envelope,
            setOf("schema_version", "profile", "body", "status_digest", "authority_signature")
        )
        require(
            toInt(envelope.get("schema_version")) == 1 &&
                envelope.get("profile") == "DHS-001-PAIRING-CAPACITY-STATUS-1"
        )
        val body = envelope.getJSONObject("body")
        validateStatusBody(body, request.getString("selectedHeadBase64Url"))
        // Only checks that the signature is well formed; the signature is not verified against any
        // key here.
        require(isDigest32(envelope.get("status_digest")) && isSignature(envelope.get("authority_signature")))
        return body
    }

    /**
     * Ties the seal record to the request (home, realm, recovery generation), to the envelope body
     * (handoff, request id, generation, predecessor, head) and to the envelope's status digest.
     * Throws on any mismatch.
     */
    private fun validateSealRecord(seal: JSONObject, envelope: JSONObject, request: JSONObject) {
        requireExactKeys(
            seal,
            setOf(
                "schema_version", "profile", "coordinate", "predecessor", "status_digest",
                "predecessor_status_digest_or_null", "selected_head", "blocked_outboxes"
            )
        )
        require(
            toInt(seal.get("schema_version")) == 1 &&
                seal.get("profile") == "DHS-001-PAIRING-CAPACITY-STATUS-SEAL-1"
        )
        val body = envelope.getJSONObject("body")
        val coordinate = seal.getJSONObject("coordinate")
        requireExactKeys(
            coordinate,
            setOf(
                "home_id", "authority_realm_id", "recovery_generation_u64",
                "handoff_digest", "authority_request_id", "status_generation_u64"
            )
        )
        // These comparisons use equals on the raw JSON values, so a request field must have the
        // same type as the seal field, e.g. a string for recoveryGenerationU64.
        require(
            coordinate.get("home_id") == request.get("homeId") &&
                coordinate.get("authority_realm_id") == request.get("authorityRealmId") &&
                coordinate.get("recovery_generation_u64") == request.get("recoveryGenerationU64")
        )
        require(
            coordinate.get("handoff_digest") == body.get("handoff_digest") &&
                coordinate.get("authority_request_id") == body.get("authority_request_id") &&
                coordinate.get("status_generation_u64") == body.get("status_generation_u64")
        )
        require(
            parseUint64(coordinate.get("recovery_generation_u64")) != null &&
                parseUint64(coordinate.get("status_generation_u64")) != null
        )

        val predecessor = seal.getJSONObject("predecessor")
        requireExactKeys(predecessor, setOf("state", "record_hash"))
        // The seal must reference a present predecessor record. Its hash is pinned only when the
        // request supplies predecessorRecordHashBase64Url; otherwise any 32-byte digest is
        // accepted.
        require(predecessor.get("state") == "present" && isDigest32(predecessor.get("record_hash")))
        if (request.has("predecessorRecordHashBase64Url")) {
            require(predecessor.get("record_hash") == request.get("predecessorRecordHashBase64Url"))
        }
        require(
            seal.get("status_digest") == envelope.get("status_digest") &&
                seal.get("predecessor_status_digest_or_null") == body.get("predecessor_status_digest_or_null") &&
                seal.get("selected_head") == body.get("selected_head")
        )

        val outboxes = seal.getJSONArray("blocked_outboxes")
        // Exactly three outboxes, in the fixed order of the list below; position i must carry the
        // i-th route kind.
        require(outboxes.length() == 3)
        // Same bytes as the received envelope, since the envelope passed the canonical round-trip
        // check.
        val envelopeBytes = canonicalBytes(envelope)
        listOf("approver_direct", "prepared_claimant_direct", "prepared_claimant_relay").forEachIndexed { index, routeKind ->
            val outbox = outboxes.getJSONObject(index)
            requireExactKeys(outbox, setOf("route_kind", "destination_digest", "payload_digest", "transmissible"))
            require(outbox.get("route_kind") == routeKind && isDigest32(outbox.get("destination_digest")) && isDigest32(outbox.get("payload_digest")) && outbox.get("transmissible") == false)
            // Each payload digest binds the route kind, the decoded destination digest and the
            // whole envelope, so changing any of them changes the expected value.
            val expected = digestWithLabel(
                "pairing-capacity-status-outbox-payload",
                listOf(routeKind.toByteArray(Charsets.UTF_8), base64UrlDecode(outbox.getString("destination_digest")), envelopeBytes)
            )
            require(outbox.get("payload_digest") == base64UrlEncode(expected))
        }
    }

    /**
     * Strict unpadded decoder. Example "AQI": A=0, Q=16, I=8; after Q, 12 bits give byte 16>>4=1
     * with 0 left over, and after I, 10 bits give 8>>2=2 with 0 left over, so the output is [1,
     * 2].
     */
    private fun base64UrlDecode(input: String): ByteArray {
        // A length with remainder 1 mod 4 leaves only 6 bits, too few for a byte.
        require(input.isNotEmpty() && input.length % 4 != 1)
        val output = ByteArray(input.length * 6 / 8)
        var buffer = 0
        var bits = 0
        var offset = 0
        input.forEach { character ->
            val value = BASE64URL_ALPHABET.indexOf(character)
            require(value >= 0)
            buffer = (buffer shl 6) or value
            bits += 6
            if (bits >= 8) {
                bits -= 8
                output[offset++] = (buffer shr bits).toByte()
                buffer = buffer and ((1 shl bits) - 1)
            }
        }
        // Leftover bits must be zero, so "AQJ", which also yields [1, 2], is rejected. Re-encoding
        // then requires the input to be the one encoding of these bytes.
        require(buffer == 0 && offset == output.size)
        require(base64UrlEncode(output) == input)
        return output
    }

    private fun base64UrlEncode(bytes: ByteArray): String {
        // Unpadded base64url with no padding: 32 bytes give 43 characters and 64 bytes give 86.
        val output = StringBuilder((bytes.size * 4 + 2) / 3)
        var buffer = 0
        var bits = 0
        for (byte in bytes) {
            buffer = (buffer shl 8) or (byte.toInt() and 0xFF)
            bits += 8
            while (bits >= 6) {
                bits -= 6
                output.append(BASE64URL_ALPHABET[(buffer shr bits) and 0x3F])
                buffer = buffer and ((1 shl bits) - 1)
            }
        }
        if (bits > 0) {
            // Pads the final partial group with zero bits, e.g. 4 leftover bits of value 2 become
            // 2<<2=8, which is 'I'.
            output.append(BASE64URL_ALPHABET[(buffer shl (6 - bits)) and 0x3F])
        }
        return output.toString()
    }

    private fun canonicalBytes(value: JSONObject): ByteArray {
        return canonicalJson(value).toByteArray(StandardCharsets.UTF_8)
    }

    /**
     * Compact form with object keys sorted by String order and strings escaped by
     * JSONObject.quote. Any value other than null, Boolean, String, Int, Long, array or object
     * throws, so floating-point numbers are never canonical.
     */
    private fun canonicalJson(value: Any?): String {
        return when (value) {
            null -> "null"
            JSONObject.NULL -> "null"
            is Boolean -> value.toString()
            is String -> JSONObject.quote(value)
            is Int -> value.toString()
            is Long -> value.toString()
            is JSONArray -> ArrayList<Any?>().let { list ->
                (0 until value.length()).mapTo(list) { value[it] }
                list.joinToString(prefix = "[", postfix = "]", separator = ",") { canonicalJson(it) }
            }
            is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(
                prefix = "{",
                postfix = "}",
                separator = ","
            ) { "${JSONObject.quote(it)}:${canonicalJson(value[it])}" }
            else -> error("non-canonical JSON value")
        }
    }

    private fun requireExactKeys(value: JSONObject, expected: Set<String>) {
        // Set equality rejects both missing and extra keys.
        require(value.keys().asSequence().toSet() == expected)
    }

    private fun parseUint64(value: Any?): BigInteger? {
        return try {
            (value as? String)
                ?.takeIf { it.matches(Regex("^(0|[1-9][0-9]{0,19})$")) }
                ?.toBigInteger()
                ?.takeIf { it <= UINT64_MAX }
        } catch (_: Exception) {
            null
        }
    }

    private fun isDigest32(value: Any?): Boolean {
        // A 32-byte value is exactly a 43-character strict base64url string; anything undecodable
        // counts as false.
        return value is String && try { base64UrlDecode(value).size == 32 } catch (_: Exception) { false }
    }

    private fun isSignature(value: Any?): Boolean {
        return try {
            if (value !is String) return false
            val signature = base64UrlDecode(value)
            if (signature.size != 64) return false
            val r = BigInteger(1, signature.copyOfRange(0, 32))
            val s = BigInteger(1, signature.copyOfRange(32, 64))
            // r must be in 1 until the order, and s in 1 up to half the order, so only the low-s
            // form of a signature passes.
            r > BigInteger.ZERO && r < P256_ORDER && s > BigInteger.ZERO && s <= P256_ORDER.shiftRight(1)
        } catch (_: Exception) {
            false
        }
    }

    private fun isRequestId(value: Any?): Boolean {
        // The literal prefix followed by exactly 64 lowercase hex digits.
        return value is String && Regex("^request_[0-9a-f]{64}$").matches(value)
    }

    private fun toInt(value: Any?): Int {
        return when (value) {
            is Int -> value
            is Long -> value.toInt().also { require(it.toLong() == value) }
            else -> error("integer")
        }
    }

    /**
     * Input layout: profile bytes, a 2-byte big-endian label length, the label, a 4-byte part
     * count, then each part as an 8-byte length followed by its bytes. For example, label
     * "pairing-capacity-status" with one 32-byte part gives 16+2+23+4+8+32 = 85 bytes. The length
     * fields keep a different split of the same bytes from producing the same input.
     */
    private fun digestWithLabel(label: String, parts: List<ByteArray>): ByteArray {
        val profile = BYTES_PROFILE_ID.toByteArray(StandardCharsets.UTF_8)
        val labelBytes = label.toByteArray(StandardCharsets.UTF_8)
        val buffer = java.nio.ByteBuffer.allocate(
            profile.size + 2 + labelBytes.size + 4 + parts.sumOf { 8 + it.size }
        )
        buffer.put(profile)
        buffer.putShort(labelBytes.size.toShort())
        buffer.put(labelBytes)
        buffer.putInt(parts.size)
        parts.forEach { buffer.putLong(it.size.toLong()); buffer.put(it) }
        return MessageDigest.getInstance("SHA-256").digest(buffer.array())
    }
}
