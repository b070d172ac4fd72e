package ble.session

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.MessageDigest
import java.security.interfaces.ECPublicKey
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import javax.crypto.KeyAgreement
import org.json.JSONObject

object BleHandshake {
    // Record fields are strict unpadded base64url.
    object Codec {
        fun encode(value: ByteArray): String = Base64UrlCodec.INSTANCE.encode(value)

        fun decode(value: String): ByteArray = Base64UrlCodec.INSTANCE.decode(value)
    }

    enum class Disposition { NEW_PLAINTEXT, EXACT_DUPLICATE }

    class OpenedRecord(val header: JSONObject, val plaintext: ByteArray?, val disposition: Disposition)

    /**
     * The session secret joins the ECDH secret of the local ephemeral key and the peer half's
     * ephemeral_p256_sec1 with the discovery secret and the handshake digest. Record keys and nonce
     * prefixes are derived from it per direction and stage, as both stages count from 0.
     */
    fun deriveSession(canonicalHandshake: ByteArray, localDiscoverySecret: ByteArray, localEphemeralKeyPair: KeyPair, role: String): SecureSession {
        require((role == "dialer" || role == "listener") && localDiscoverySecret.size == 32)
        val handshake = JSONObject(String(canonicalHandshake, Charsets.UTF_8))
        require(PossessionKeys.canonicalJsonBytes(handshake).contentEquals(canonicalHandshake))
        val dialer = handshake.getJSONObject("dialer_half")
        val listener = handshake.getJSONObject("listener_half")
        val point = Codec.decode((if (role == "dialer") listener else dialer).getString("ephemeral_p256_sec1"))
        require(point.size == 65 && point[0].toInt() == 4)
        val peerKey = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(
            ECPoint(BigInteger(1, point.copyOfRange(1, 33)), BigInteger(1, point.copyOfRange(33, 65))),
            (localEphemeralKeyPair.public as ECPublicKey).params,
        ))
        val shared = KeyAgreement.getInstance("ECDH").apply { init(localEphemeralKeyPair.private); doPhase(peerKey, true) }.generateSecret()
        val digest = PossessionKeys.labeledHash("ble-session-handshake", canonicalHandshake)
        val secret = PossessionKeys.labeledHash("ble-session-secret", shared, localDiscoverySecret, digest)
        shared.fill(0)
        val maxBytes = minOf(dialer.getInt("max_record_plaintext_bytes"), listener.getInt("max_record_plaintext_bytes"))
        require(maxBytes in 1..4096)
        return SecureSession(role, digest, secret, maxBytes)
    }

    class SecureSession internal constructor(
        private val role: String,
        val handshakeDigest: ByteArray,
        private val secret: ByteArray,
        val maxRecordPlaintextBytes: Int,
    ) {
        private val keys = HashMap<String, ByteArray>()
        private val inboundCounters = HashMap<String, Long>()
        // Digests of the records opened so far; the same bytes again are an exact duplicate.
        private val opened = HashSet<String>()
        private val ownDirection = if (role == "dialer") "dialer_to_listener" else "listener_to_dialer"
        private val peerDirection = if (role == "dialer") "listener_to_dialer" else "dialer_to_listener"

        fun seal(header: JSONObject, plaintext: ByteArray): ByteArray {
            val stage = header.getString("stage")
            return SessionRecordCodec.INSTANCE.sealRecord(header, plaintext, derive("ble-session-record-key", ownDirection, stage), derive("ble-session-record-nonce", ownDirection, stage).copyOf(4), handshakeDigest, maxRecordPlaintextBytes, Codec)
        }

        fun open(record: ByteArray): OpenedRecord {
            val envelope = JSONObject(String(record, Charsets.UTF_8))
            require(PossessionKeys.canonicalJsonBytes(envelope).contentEquals(record))
            val id = Codec.encode(PossessionKeys.sha256(record))
            val header = envelope.getJSONObject("header")
            if (id in opened) return OpenedRecord(header, null, Disposition.EXACT_DUPLICATE)
            val stage = header.getString("stage")
            val counter = inboundCounters[stage] ?: 0L
            val result = SessionRecordCodec.INSTANCE.openRecord(envelope, Codec.decode(envelope.getString("ciphertext_bytes")), derive("ble-session-record-key", peerDirection, stage), derive("ble-session-record-nonce", peerDirection, stage).copyOf(4), handshakeDigest, peerDirection, stage, counter.toString(), maxRecordPlaintextBytes, Codec)
            inboundCounters[stage] = counter + 1
            opened.add(id)
            return result
        }

        fun computeConfirmation(dialerDigest: ByteArray, listenerDigest: ByteArray): ByteArray = confirmation(role, dialerDigest, listenerDigest)

        fun verifyConfirmation(peerConfirmation: ByteArray, dialerDigest: ByteArray, listenerDigest: ByteArray): Boolean =
            MessageDigest.isEqual(peerConfirmation, confirmation(if (role == "dialer") "listener" else "dialer", dialerDigest, listenerDigest))

        fun destroy() {
            secret.fill(0)
            keys.values.forEach { it.fill(0) }
            keys.clear()
            opened.clear()
        }

        // Each side's confirmation names its sender, so a reflected one does not verify.
        private fun confirmation(sender: String, dialerDigest: ByteArray, listenerDigest: ByteArray): ByteArray =
            PossessionKeys.hmacSha256(derive("ble-session-confirmation-key"), PossessionKeys.labeledHash("ble-session-confirmation", sender.toByteArray(), dialerDigest, listenerDigest))

        private fun derive(label: String, vararg context: String): ByteArray =
            keys.getOrPut(label + context.joinToString("") { "/$it" }) {
                PossessionKeys.labeledHash(label, secret, *context.map { it.toByteArray() }.toTypedArray())
            }
    }
}
