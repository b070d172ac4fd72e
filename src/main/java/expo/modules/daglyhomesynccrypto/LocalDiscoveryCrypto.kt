/*
 * Seals a signed proof of candidate possession into an encrypted envelope for one recipient, and
 * checks and opens such envelopes against the expected route. seal builds a possession body, signs
 * a doubly labeled hash of its canonical JSON, and encrypts the signed possession with AES-GCM
 * under a random content key. That content key is wrapped to the recipient's public key through
 * PossessionKeys. Both the wrap info and the AES-GCM AAD are derived from the canonical context
 * object. verifyEnvelope reverses these steps and demands canonical bytes, exact key sets and
 * fixed field sizes at every layer. Both directions return a labeled hash of the canonical
 * envelope bytes, so the two sides derive the same digest.
 */
package expo.modules.daglyhomesynccrypto

import android.os.Build
import ble.session.JsonStructureChecker
import ble.session.PossessionKeys
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * The SecureRandom supplies each seal's nonce and content key.
 */
internal class LocalDiscoveryCrypto(private val random: SecureRandom = SecureRandom()) {
    companion object {
        /**
         * A route is valid only when its two roles are exactly this pair, in either order.
         */
        private val roleNames = setOf("dialer", "listener")
        /**
         * Allows one to twenty digits with no leading zero, so "7" matches while "0" and "07" do
         * not.
         */
        private val positiveIntPattern = Regex("^[1-9][0-9]{0,19}$")
        /**
         * Caps the generation at the unsigned 64-bit maximum, because the digit pattern alone
         * admits values up to twenty nines.
         */
        private val maxUint64 = BigInteger("18446744073709551615")
        /**
         * These sets are compared for exact equality with a parsed object's keys, so any missing
         * or extra key fails.
         */
        private val envelopeKeys = setOf("ciphertext", "context", "fixed_recipient_cek_wrap", "tag")
        private val contextKeys = setOf("candidate_transport_binding", "carrier", "local_discovery_secret_generation", "nonce_12_bytes", "recipient_role", "recipient_suite", "route_body_digest", "sender_role")
        private val possessionKeys = setOf("possession_body", "signature")
        private val possessionBodyKeys = setOf("candidate_transport_binding", "carrier", "local_discovery_secret_generation", "own_candidate_sender_tag", "peer_candidate_sender_tag", "role", "route_body_digest")
        private val ipRouteKeys = setOf("ip_candidate_route_digest", "kind")
        private val bleRouteKeys = setOf("ble_session_handshake_digest", "kind")

        /**
         * Generates a sender P-256 key and a recipient key whose type follows the SDK level, then
         * seals and verifies a fixed route. It returns true only when both digests match and a
         * tampered copy is rejected; any exception gives false.
         */
        fun selfTest(): Boolean {
            return try {
                val senderKeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
                val recipientKeyPair = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
                } else {
                    KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
                }
                val suite = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) "DHS-RECIPIENT-P256-HPKE-1" else "DHS-RECIPIENT-RSA-OAEP-1"
                val encoder = Base64.getUrlEncoder().withoutPadding()
                // The carrier is ip, so the route body digest and the binding digest must be
                // equal, and both are filled with 0x33. The two candidate tags differ (0x11 and
                // 0x22), as validation requires.
                val expected = ExpectedRoute("ip", encoder.encodeToString(ByteArray(32) { 0x33 }), encoder.encodeToString(ByteArray(32) { 0x33 }), "7", "dialer", "listener", encoder.encodeToString(ByteArray(32) { 0x11 }), encoder.encodeToString(ByteArray(32) { 0x22 }))
                val crypto = LocalDiscoveryCrypto()
                val sealed = crypto.seal(expected, senderKeyPair.private, RecipientPublicKey(suite, recipientKeyPair.public.encoded))
                val verified = crypto.verifyEnvelope(sealed.canonicalEnvelope, expected, RecipientPrivateKey(suite, recipientKeyPair.private, recipientKeyPair.public), senderKeyPair.public.encoded)
                // A single flipped tag bit must make verification fail
                val envelopeJson = JSONObject(String(sealed.canonicalEnvelope, Charsets.UTF_8))
                val tag = Base64.getUrlDecoder().decode(envelopeJson.getString("tag"))
                tag[0] = (tag[0].toInt() xor 1).toByte()
                envelopeJson.put("tag", encoder.encodeToString(tag))
                // Re-canonicalizing the edited JSON lets it pass the canonical-bytes check, so any
                // rejection has to come from the tag.
                val tamperRejected = runCatching { crypto.verifyEnvelope(PossessionKeys.canonicalJsonBytes(envelopeJson), expected, RecipientPrivateKey(suite, recipientKeyPair.private, recipientKeyPair.public), senderKeyPair.public.encoded) }.isFailure
                // The envelope digest is a hash of the same canonical bytes on both sides, so the
                // digests match when the round trip succeeds.
                MessageDigest.isEqual(sealed.envelopeDigest, verified.envelopeDigest) && tamperRejected
            } catch (e: Exception) {
                false
            }
        }
    }

    fun seal(expected: ExpectedRoute, senderApplicationPrivateKey: PrivateKey, recipient: RecipientPublicKey): Sealed {
        validateExpectedRoute(expected)
        require(recipient.suite == "DHS-RECIPIENT-P256-HPKE-1" || recipient.suite == "DHS-RECIPIENT-RSA-OAEP-1")
        // The DER public key must be 91 bytes for the P-256 suite and 294 bytes for the RSA suite.
        require(recipient.derSpki.size == if (recipient.suite == "DHS-RECIPIENT-P256-HPKE-1") 91 else 294)
        val binding = routeToJson(expected)
        val body = JSONObject()
            .put("candidate_transport_binding", binding)
            .put("carrier", expected.carrier)
            .put("local_discovery_secret_generation", expected.localDiscoverySecretGeneration)
            .put("own_candidate_sender_tag", expected.senderCandidateTag)
            .put("peer_candidate_sender_tag", expected.recipientCandidateTag)
            .put("role", expected.senderRole)
            .put("route_body_digest", expected.routeBodyDigest)
        // verifyEnvelope recomputes this same two-level labeled hash from the decrypted body. Any
        // change to a label or to the nesting breaks signature checks between the two sides.
        val signingInput = labeledHash("local-discovery-candidate-possession-signature", labeledHash("local-discovery-candidate-possession", canonicalBytes(body, 429)))
        val signature = PossessionKeys.signDigestRaw(senderApplicationPrivateKey, signingInput)
        val possession = JSONObject().put("possession_body", body).put("signature", encodeBase64Url(signature))
        // The 550-byte cap matches the largest ciphertext that verifyEnvelope accepts.
        val possessionBytes = canonicalBytes(possession, 550)
        // A fresh nonce for each seal is also written into the context, so it is covered by both
        // the AAD and the wrap info.
        val nonce = ByteArray(12).also(random::nextBytes)
        // verifyContext checks each of these fields against the expected route and the recipient
        // suite.
        val wrapContext = JSONObject()
            .put("candidate_transport_binding", routeToJson(expected))
            .put("carrier", expected.carrier)
            .put("local_discovery_secret_generation", expected.localDiscoverySecretGeneration)
            .put("nonce_12_bytes", encodeBase64Url(nonce))
            .put("recipient_role", expected.recipientRole)
            .put("recipient_suite", recipient.suite)
            .put("route_body_digest", expected.routeBodyDigest)
            .put("sender_role", expected.senderRole)
        // The canonical context bytes feed both derived values under different labels, so editing
        // any context field changes both the key unwrap and the AAD.
        val wrapContextBytes = canonicalBytes(wrapContext, 397)
        val hpkeInfo = labeledHash("local-discovery-possession-wrap-info", wrapContextBytes)
        val aad = labeledHash("local-discovery-possession-wrap-aad", wrapContextBytes)
        val cek = ByteArray(32).also(random::nextBytes)
        return try {
            val wrapped = PossessionKeys.sealToSpki(recipient.derSpki, recipient.suite, cek, hpkeInfo, aad)
            // Wraps for both suites must come out at exactly 256 bytes; verifyEnvelope enforces
            // the same length.
            require(wrapped.size == 256)
            val encryptedAndTag = aesGcmCrypt(Cipher.ENCRYPT_MODE, cek, nonce, aad, possessionBytes)
            // AES-GCM with a 128-bit tag appends 16 bytes. A 300-byte possession therefore gives
            // 316 bytes, split below into 300 bytes of ciphertext and a 16-byte tag.
            require(encryptedAndTag.size == possessionBytes.size + 16)
            val envelope = JSONObject()
                .put("ciphertext", encodeBase64Url(encryptedAndTag.copyOfRange(0, possessionBytes.size)))
                .put("context", wrapContext)
                .put("fixed_recipient_cek_wrap", encodeBase64Url(wrapped))
                .put("tag", encodeBase64Url(encryptedAndTag.copyOfRange(possessionBytes.size, encryptedAndTag.size)))
            val envelopeBytes = canonicalBytes(envelope, 1562)
            // verifyEnvelope hashes the received canonical envelope under this same label.
            Sealed(envelopeBytes, labeledHash("local-discovery-possession-envelope", envelopeBytes))
        } finally {
            cek.wipe()
            signature.wipe()
            signingInput.wipe()
        }
    }

    fun verifyEnvelope(canonicalEnvelope: ByteArray, expected: ExpectedRoute, recipient: RecipientPrivateKey, senderApplicationDerSpki: ByteArray): Verified {
        validateExpectedRoute(expected)
        require(recipient.suite == "DHS-RECIPIENT-P256-HPKE-1" || recipient.suite == "DHS-RECIPIENT-RSA-OAEP-1")
        // The sender key must be a 91-byte DER key, the same length seal requires for a P-256
        // recipient.
        require(senderApplicationDerSpki.size == 91)
        val envelope = parseCanonicalJson(canonicalEnvelope, 1562, envelopeKeys)
        val context = envelope.nestedObjectWithKeys("context", contextKeys)
        // The context is checked against the expected route before its bytes are used to unwrap
        // anything.
        verifyContext(context, expected, recipient.suite)
        // The envelope already passed the canonical check, so re-serializing its context gives the
        // bytes the sealer hashed.
        val contextBytes = canonicalBytes(context, 397)
        val hpkeInfo = labeledHash("local-discovery-possession-wrap-info", contextBytes)
        val aad = labeledHash("local-discovery-possession-wrap-aad", contextBytes)
        val nonce = context.bytesOfLength("nonce_12_bytes", 12)
        val wrapped = envelope.bytesOfLength("fixed_recipient_cek_wrap", 256)
        // P-256 wraps start with an uncompressed point marker and are zero after the first 113 bytes
        if (recipient.suite == "DHS-RECIPIENT-P256-HPKE-1") require(wrapped[0].toInt() == 0x04 && wrapped.copyOfRange(113, wrapped.size).all { it.toInt() == 0 })
        val ciphertext = envelope.bytesInRange("ciphertext", 1, 550)
        val tag = envelope.bytesOfLength("tag", 16)
        // PossessionKeys opens the wrapped content key using the recipient's key pair and the info
        // and AAD bound to the context.
        val cek = PossessionKeys.openHpke(recipient.privateKey, recipient.publicKey, recipient.suite, wrapped, hpkeInfo, aad)
        return try {
            require(cek.size == 32)
            // GCM decryption takes the ciphertext with the tag appended. A wrong key, nonce, AAD
            // or tag makes doFinal throw.
            val plaintext = aesGcmCrypt(Cipher.DECRYPT_MODE, cek, nonce, aad, ciphertext + tag)
            try {
                require(plaintext.size == ciphertext.size)
                // The decrypted possession must itself be canonical JSON with exactly the
                // signature and body keys.
                val possession = parseCanonicalJson(plaintext, 550, possessionKeys)
                val body = possession.nestedObjectWithKeys("possession_body", possessionBodyKeys)
                // The body's own tag must equal the expected sender tag, and its peer tag must
                // equal the expected recipient tag.
                verifyPossessionBody(body, expected)
                val signature = possession.bytesOfLength("signature", 64)
                val signingInput = labeledHash("local-discovery-candidate-possession-signature", labeledHash("local-discovery-candidate-possession", canonicalBytes(body, 429)))
                try {
                    require(PossessionKeys.verifySignature(senderApplicationDerSpki, signingInput, signature))
                } finally {
                    signature.wipe()
                    signingInput.wipe()
                }
                // The returned role comes from the expected route, which verifyPossessionBody has
                // already matched against the signed body.
                Verified(expected.senderRole, labeledHash("local-discovery-possession-envelope", canonicalEnvelope))
            } finally {
                plaintext.wipe()
            }
        } finally {
            cek.wipe()
        }
    }

    /**
     * All string fields except carrier and roles hold unpadded base64url for 32 bytes. The
     * generation is a decimal string.
     */
    data class ExpectedRoute(val carrier: String, val routeBodyDigest: String, val candidateTransportBindingDigest: String, val localDiscoverySecretGeneration: String, val senderRole: String, val recipientRole: String, val senderCandidateTag: String, val recipientCandidateTag: String)
    data class RecipientPublicKey(val suite: String, val derSpki: ByteArray)
    data class RecipientPrivateKey(val suite: String, val privateKey: PrivateKey, val publicKey: PublicKey)
    /**
     * Data class equality compares ByteArray fields by reference, so digests are compared by
     * content, as selfTest does.
     */
    data class Sealed(val canonicalEnvelope: ByteArray, val envelopeDigest: ByteArray)
    data class Verified(val senderRole: String, val envelopeDigest: ByteArray)

    private fun validateExpectedRoute(route: ExpectedRoute) {
        require(route.carrier == "ip" || route.carrier == "ble")
        /**
         * Requiring the set to equal roleNames rejects unknown roles and two identical roles.
         */
        require(route.senderRole != route.recipientRole && setOf(route.senderRole, route.recipientRole) == roleNames)
        require(route.routeBodyDigest.is32ByteBase64Url() && route.candidateTransportBindingDigest.is32ByteBase64Url())
        require(route.senderCandidateTag.is32ByteBase64Url() && route.recipientCandidateTag.is32ByteBase64Url())
        require(route.senderCandidateTag != route.recipientCandidateTag)
        /**
         * "18446744073709551616" fits the digit pattern but exceeds maxUint64, so it is rejected.
         */
        require(route.localDiscoverySecretGeneration.matches(positiveIntPattern) && route.localDiscoverySecretGeneration.toBigInteger() <= maxUint64)
        /**
         * Only ip routes need the two digests to be equal; ble routes may carry a separate
         * handshake digest.
         */
        if (route.carrier == "ip") require(route.routeBodyDigest == route.candidateTransportBindingDigest)
    }

    /**
     * The digest key name depends on the carrier, and verifyRouteObject reads back the same key.
     */
    private fun routeToJson(route: ExpectedRoute) = JSONObject().put(if (route.carrier == "ip") "ip_candidate_route_digest" else "ble_session_handshake_digest", route.candidateTransportBindingDigest).put("kind", route.carrier)
    private fun routeKeysFor(carrier: String) = if (carrier == "ip") ipRouteKeys else bleRouteKeys
    private fun verifyContext(context: JSONObject, expected: ExpectedRoute, suite: String) = verifyRouteObject(context.nestedObjectWithKeys("candidate_transport_binding", routeKeysFor(expected.carrier)), expected).also {
        require(context.stringField("carrier") == expected.carrier && context.stringField("local_discovery_secret_generation") == expected.localDiscoverySecretGeneration)
        require(context.stringField("recipient_role") == expected.recipientRole && context.stringField("recipient_suite") == suite && context.stringField("route_body_digest") == expected.routeBodyDigest)
        require(context.stringField("sender_role") == expected.senderRole)
        // The nonce is decoded here only to check its canonical base64url form and its 12-byte
        // length.
        context.bytesOfLength("nonce_12_bytes", 12)
    }
    private fun verifyPossessionBody(body: JSONObject, expected: ExpectedRoute) = verifyRouteObject(body.nestedObjectWithKeys("candidate_transport_binding", routeKeysFor(expected.carrier)), expected).also {
        require(body.stringField("carrier") == expected.carrier && body.stringField("local_discovery_secret_generation") == expected.localDiscoverySecretGeneration)
        require(body.stringField("own_candidate_sender_tag") == expected.senderCandidateTag && body.stringField("peer_candidate_sender_tag") == expected.recipientCandidateTag)
        require(body.stringField("role") == expected.senderRole && body.stringField("route_body_digest") == expected.routeBodyDigest)
    }
    private fun verifyRouteObject(route: JSONObject, expected: ExpectedRoute) {
        require(route.stringField("kind") == expected.carrier)
        require(route.stringField(if (expected.carrier == "ip") "ip_candidate_route_digest" else "ble_session_handshake_digest") == expected.candidateTransportBindingDigest)
    }

    /**
     * Decodes strictly and checks the small-JSON limits, then re-serializes and compares byte for
     * byte. Any difference in key order, whitespace or escaping is rejected, as are extra keys.
     */
    private fun parseCanonicalJson(bytes: ByteArray, maxBytes: Int, expectedKeys: Set<String>): JSONObject {
        require(bytes.size in 1..maxBytes)
        val text = decodeUtf8Strict(bytes)
        require(!JsonStructureChecker.INSTANCE.violatesSmallJsonLimits(text))
        val json = JSONObject(text)
        require(json.keys().asSequence().toSet() == expectedKeys && PossessionKeys.canonicalJsonBytes(json).contentEquals(bytes))
        return json
    }
    /**
     * REPORT turns malformed or unmappable input into an exception instead of silent replacement.
     */
    private fun decodeUtf8Strict(bytes: ByteArray) = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString()
    private fun canonicalBytes(json: JSONObject, maxBytes: Int) = PossessionKeys.canonicalJsonBytes(json).also { require(it.size in 1..maxBytes) }
    private fun aesGcmCrypt(mode: Int, key: ByteArray, nonce: ByteArray, aad: ByteArray, input: ByteArray) = Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce)); updateAAD(aad) }.doFinal(input)
    private fun labeledHash(label: String, value: ByteArray) = PossessionKeys.labeledHash(label, value)
    private fun encodeBase64Url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    /**
     * Re-encoding without padding must reproduce the input, so padded or non-canonical encodings
     * fail. For example, 32 bytes must be exactly 43 characters.
     */
    private fun decodeCanonicalBase64(value: String) = Base64.getUrlDecoder().decode(value).also { require(encodeBase64Url(it) == value) }
    /**
     * Absent or non-string values fail, so a generation sent as the JSON number 7 fails where "7"
     * passes.
     */
    private fun JSONObject.stringField(property: String): String = opt(property).let { require(it is String); it }
    /**
     * getJSONObject throws when the property is absent or is not an object.
     */
    private fun JSONObject.nestedObjectWithKeys(property: String, expectedKeys: Set<String>) = getJSONObject(property).also { require(it.keys().asSequence().toSet() == expectedKeys) }
    private fun JSONObject.bytesInRange(property: String, min: Int, max: Int) = decodeCanonicalBase64(stringField(property)).also { require(it.size in min..max) }
    private fun JSONObject.bytesOfLength(property: String, length: Int) = bytesInRange(property, length, length)
    /**
     * Any decoding failure counts as false here instead of throwing.
     */
    private fun String.is32ByteBase64Url() = runCatching { decodeCanonicalBase64(this).size == 32 }.getOrDefault(false)
    private fun ByteArray.wipe() = fill(0)
}
