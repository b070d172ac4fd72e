/*
 * Runs encrypted BLE sessions, one per lease identity, on top of BleHandshake.SecureSession, from
 * key derivation through a confirmed channel to the exchange of sealed request records. begin
 * derives the key schedule and stores a SessionState. sealFrame and openPlaintext then exchange
 * provisional handshake frames until computeConfirmation stores both digests, which closes that
 * phase. verifyConfirmation marks the session established, and only then do sealRequest,
 * acceptRecord and openRecord carry requests. Every public method is synchronized and finds its
 * session through the Lease instance, and failed sealing, opening or parsing closes the session
 * and zero-fills its buffers.
 */
package expo.modules.daglyhomesynctransport

import ble.session.BleHandshake
import ble.session.JsonStructureChecker
import java.security.KeyPair
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

internal class SealedSessionManager {
  /**
   * Lease is not a data class, so equality is by instance: a second Lease built from the same
   * identity string does not match the one stored by begin, and find rejects it.
   */
  class Lease private constructor(val identity: String) {
    companion object {
      fun fromIdentity(identity: String) = Lease(identity)
    }
  }

  data class BeginInput(
    val identity: String,
    val role: String,
    val attValueBytes: Int,
    val canonicalHandshake: ByteArray,
    val localDiscoverySecret: ByteArray,
    val localEphemeralKeyPair: KeyPair,
  )

  data class Begun(val lease: Lease)
  data class HandshakeRecord(val counter: Int, val encryptedRecord: ByteArray)
  data class Prepared(val disposition: String, val counter: Int, val encryptedRecord: ByteArray)
  data class Opened(val disposition: String, val requestId: String?, val sealedBytes: ByteArray?)

  /**
   * A sealed request kept so that retries of sealRequest and acceptRecord return the same
   * ciphertext; sealedDigest is the SHA-256 of the caller's sealed bytes, not the bytes
   * themselves.
   */
  private data class Outbound(
    val requestId: String,
    val sealedDigest: ByteArray,
    val counter: Int,
    val encryptedRecord: ByteArray,
    var accepted: Boolean,
  ) {
    fun wipe() {
      sealedDigest.fill(0)
      encryptedRecord.fill(0)
    }
  }

  private class SessionState(
    val lease: Lease,
    val role: String,
    val attValueBytes: Int,
    val schedule: BleHandshake.SecureSession,
  ) {
    /**
     * Both digests are set only by computeConfirmation, and a non-null dialerDigest is what ends
     * the provisional frame phase.
     */
    var dialerDigest: ByteArray? = null
    var listenerDigest: ByteArray? = null
    var established = false
    /**
     * provisionalCounter numbers frames this side seals, while inboundCounter is the counter
     * expected on the next frame opened by openPlaintext.
     */
    var provisionalCounter = 0
    /**
     * outboundCounter advances only in acceptRecord, so a sealed but unaccepted request does not
     * consume a counter.
     */
    var outboundCounter = 0
    var inboundCounter = 0
    var openedRecords = 0
    /**
     * At most one request awaits acceptance, and while it is set sealRequest refuses every other
     * request.
     */
    var pendingRecord: Outbound? = null
    val records = mutableMapOf<String, Outbound>()
    fun close() {
      schedule.destroy()
      dialerDigest?.fill(0)
      listenerDigest?.fill(0)
      pendingRecord?.wipe()
      records.values.forEach { it.wipe() }
      pendingRecord = null
      records.clear()
      established = false
    }
  }

  /**
   * Holds at most one session per identity, because begin refuses an identity that is already
   * present.
   */
  private val sessions = ConcurrentHashMap<String, SessionState>()

  @Synchronized fun begin(input: BeginInput): Begun? {
    if (!leasePattern.matches(input.identity)) return null
    // attValueBytes must lie in 20..512, so 512 is accepted and 513 is rejected.
    if (input.role !in roles || input.attValueBytes !in 20..<513) return null
    if (sessions.containsKey(input.identity)) return null
    val schedule = try {
      BleHandshake.deriveSession(input.canonicalHandshake, input.localDiscoverySecret, input.localEphemeralKeyPair, input.role)
    } catch (_: Exception) { return null }
    return try {
      val lease = Lease.fromIdentity(input.identity)
      sessions[input.identity] = SessionState(lease, input.role, input.attValueBytes, schedule)
      Begun(lease)
    } catch (_: Exception) {
      schedule.destroy()
      null
    }
  }

  @Synchronized fun sealFrame(lease: Lease, frameKind: String, plaintext: ByteArray): HandshakeRecord? {
    val session = find(lease) ?: return null
    // Provisional frames are only allowed before computeConfirmation has stored digests and before
    // the session is established.
    if (session.established || session.dialerDigest != null || frameKind !in frameKinds || plaintext.isEmpty() || plaintext.size > session.schedule.maxRecordPlaintextBytes) return null
    // The counter is read before the increment, so the first provisional frame carries counter 0.
    val counter = session.provisionalCounter
    val encrypted = try { session.schedule.seal(header(session, "provisional", directionFor(session.role), counter, plaintext.size, frameKind), plaintext) } catch (_: Exception) { close(lease); return null }
    session.provisionalCounter += 1
    return HandshakeRecord(counter, encrypted)
  }

  @Synchronized fun openPlaintext(lease: Lease, expectedFrameKind: String, encryptedRecord: ByteArray): ByteArray? {
    val session = find(lease) ?: return null
    if (session.established || session.dialerDigest != null || expectedFrameKind !in frameKinds) return null
    val opened = try { session.schedule.open(encryptedRecord) } catch (_: Exception) { close(lease); return null }
    // Any other disposition, such as a duplicate, returns null without closing the session.
    if (opened.disposition != BleHandshake.Disposition.NEW_PLAINTEXT) return null
    val plaintext = opened.plaintext ?: run { close(lease); return null }
    val header = opened.header
    // Frames must arrive in order: the first accepted frame carries "0", the next "1". A wrong
    // kind or counter closes the session.
    if (header.optString("frame_kind") != expectedFrameKind || header.optString("counter_u64") != session.inboundCounter.toString()) {
      plaintext.fill(0); close(lease); return null
    }
    session.inboundCounter += 1
    return plaintext
  }

  @Synchronized fun computeConfirmation(lease: Lease, dialerDigest: ByteArray, listenerDigest: ByteArray): ByteArray? {
    val session = find(lease) ?: return null
    // Both digests must be 32 bytes, and they are copied so the caller may wipe its own arrays.
    if (session.established || session.dialerDigest != null || dialerDigest.size != 32 || listenerDigest.size != 32) return null
    session.dialerDigest = dialerDigest.copyOf(); session.listenerDigest = listenerDigest.copyOf()
    return try { session.schedule.computeConfirmation(dialerDigest, listenerDigest) } catch (_: Exception) { close(lease); null }
  }

  @Synchronized fun verifyConfirmation(lease: Lease, peerConfirmation: ByteArray): Boolean {
    val session = find(lease) ?: return false
    if (session.established) return false
    val dialer = session.dialerDigest ?: return false
    val listener = session.listenerDigest ?: return false
    // The stored digests are passed in the same dialer, listener order used by
    // computeConfirmation.
    val ok = try { session.schedule.verifyConfirmation(peerConfirmation, dialer, listener) } catch (_: Exception) { false }
    if (!ok) { close(lease); return false }
    // Once established, sealFrame and openPlaintext refuse further provisional frames.
    session.established = true
    return true
  }

  @Synchronized fun isEstablished(lease: Lease) = find(lease)?.established == true
  @Synchronized fun close(lease: Lease) { find(lease)?.let { sessions.remove(lease.identity); it.close() } }

  @Synchronized fun sealRequest(lease: Lease, requestId: String, sealedBytes: ByteArray): Prepared? {
    val session = find(lease) ?: return null
    if (!session.established || !requestPattern.matches(requestId) || sealedBytes.isEmpty()) return null
    // The digest identifies a retried request without keeping the sealed bytes.
    val digest = MessageDigest.getInstance("SHA-256").digest(sealedBytes)
    // A request id that was already accepted returns its original record only if the content
    // matches, and a mismatch returns null.
    session.records[requestId]?.let {
      val same = MessageDigest.isEqual(it.sealedDigest, digest)
      digest.fill(0)
      return if (same) Prepared("accepted_duplicate", it.counter, it.encryptedRecord.copyOf()) else null
    }
    // Resealing the pending request returns the stored ciphertext instead of encrypting again at
    // the same counter.
    session.pendingRecord?.let {
      val same = it.requestId == requestId && MessageDigest.isEqual(it.sealedDigest, digest)
      digest.fill(0)
      return if (same) Prepared("new", it.counter, it.encryptedRecord.copyOf()) else null
    }
    // Reaching 1_048_576 accepted records ends the session.
    if (session.outboundCounter >= 1_048_576) { digest.fill(0); close(lease); return null }
    val plaintext = buildRequestJson(requestId, sealedBytes)
    val counter = session.outboundCounter
    // The counter equals the number of accepted records, so after three acceptances the next
    // request uses counter 3.
    val requestHeader = header(session, "final", directionFor(session.role), counter, plaintext.size, "operations")
    val encrypted = try {
      session.schedule.seal(requestHeader, plaintext)
    } catch (_: Exception) { digest.fill(0); plaintext.fill(0); close(lease); return null }
    plaintext.fill(0)
    // The digest now belongs to the Outbound and is wiped when the session closes.
    session.pendingRecord = Outbound(requestId, digest, counter, encrypted, false)
    return Prepared("new", counter, encrypted.copyOf())
  }

  @Synchronized fun acceptRecord(lease: Lease, requestId: String, encryptedRecord: ByteArray): Boolean {
    val session = find(lease) ?: return false
    // For an id that was already accepted, this reports only whether the bytes match the stored
    // record, and no state changes.
    session.records[requestId]?.let { return MessageDigest.isEqual(it.encryptedRecord, encryptedRecord) }
    val pending = session.pendingRecord ?: return false
    if (pending.requestId != requestId || !MessageDigest.isEqual(pending.encryptedRecord, encryptedRecord)) return false
    pending.accepted = true
    session.records[requestId] = pending
    session.pendingRecord = null
    // Committing the pending record is the only step that moves the outbound counter forward.
    session.outboundCounter += 1
    return true
  }

  @Synchronized fun openRecord(lease: Lease, encryptedRecord: ByteArray): Opened? {
    val session = find(lease) ?: return null
    if (!session.established || session.openedRecords >= 1_048_576) return null
    val opened = try { session.schedule.open(encryptedRecord) } catch (_: Exception) { close(lease); return null }
    // An exact duplicate is reported without closing the session or counting it.
    if (opened.disposition == BleHandshake.Disposition.EXACT_DUPLICATE) return Opened("exact_duplicate", null, null)
    val plaintext = opened.plaintext ?: run { close(lease); return null }
    try {
      val parsed = parseRequest(plaintext)
      // Only records that parse count toward the 1_048_576 limit.
      session.openedRecords += 1
      return Opened("new", parsed.first, parsed.second)
    } catch (_: Exception) {
      close(lease)
      return null
    } finally { plaintext.fill(0) }
  }

  // A session is only returned to the exact lease instance that created it.
  private fun find(lease: Lease) = sessions[lease.identity]?.takeIf { it.lease == lease }
  /**
   * Any role other than "dialer" maps to the listener direction, and begin admits only the two
   * roles listed in roles.
   */
  private fun directionFor(role: String) = if (role == "dialer") "dialer_to_listener" else "listener_to_dialer"

  /**
   * Describes a single-fragment record with equal counter and sequence numbers, so a 40-byte
   * plaintext gets total and fragment length 40, offset 0, index 0 of count 1.
   */
  private fun header(session: SessionState, stage: String, direction: String, counter: Int, totalLength: Int, frameKind: String) = JSONObject()
    .put("stage", stage).put("handshake_digest", encodeBase64Url(session.schedule.handshakeDigest))
    .put("direction", direction).put("counter_u64", counter.toString()).put("message_sequence_u64", counter.toString())
    .put("total_plaintext_length_bytes", totalLength).put("fragment_index", 0).put("fragment_count", 1)
    .put("fragment_offset_bytes", 0).put("fragment_length_bytes", totalLength).put("frame_kind", frameKind)

  /**
   * requestPattern admits only a fixed prefix and hex digits, so the id is written without JSON
   * escaping.
   */
  private fun buildRequestJson(requestId: String, sealedBytes: ByteArray): ByteArray = (
    "{\"request_id\":\"$requestId\",\"sealed_bytes\":\"${encodeBase64Url(sealedBytes)}\"}"
  ).toByteArray(Charsets.UTF_8)

  /**
   * Every check throws on failure, and openRecord catches this and closes the session.
   */
  private fun parseRequest(bytes: ByteArray): Pair<String, ByteArray> {
    val text = String(bytes, Charsets.UTF_8)
    require(!JsonStructureChecker.INSTANCE.violatesSmallJsonLimits(text))
    val request = JSONObject(text)
    // The object must have exactly these two keys, with nothing missing and nothing extra.
    require(request.keys().asSequence().toSet() == setOf("request_id", "sealed_bytes"))
    val requestId = request.getString("request_id")
    require(requestPattern.matches(requestId))
    // The URL-safe decoder throws on characters outside the base64url alphabet.
    val sealed = Base64.getUrlDecoder().decode(request.getString("sealed_bytes"))
    // Only the canonical unpadded base64url form is accepted.
    require(sealed.isNotEmpty() && encodeBase64Url(sealed) == request.getString("sealed_bytes"))
    return requestId to sealed
  }

  /**
   * Encodes without padding, so 32 bytes become 43 characters.
   */
  private fun encodeBase64Url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

  private companion object {
    // Both patterns require exactly 64 lowercase hex digits after the prefix.
    val leasePattern = Regex("^blelease_[0-9a-f]{64}$")
    val requestPattern = Regex("^request_[0-9a-f]{64}$")
    val roles = setOf("dialer", "listener")
    // Only these frame kinds may be sealed or opened before confirmation.
    val frameKinds = setOf("candidate_possession", "authenticate")
  }
}
