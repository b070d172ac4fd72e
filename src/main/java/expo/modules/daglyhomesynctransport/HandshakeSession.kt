/*
 * Runs one side of a two-party BLE handshake as a string-keyed state machine. The listener opens
 * with a hello frame. The dialer answers with its half and a route body, proven by an HMAC keyed
 * by the shared 32-byte secret, and each side then derives a session lease through the
 * coordinator. Later frames are sealed under that lease: each side sends a possession envelope and
 * a signed authentication envelope, then both exchange confirmation MACs bound to the two
 * authentication digests. Callers call start, pass every inbound frame to handleMessage and send
 * the returned frames in order; any rejected frame closes the session and zeroes what it holds.
 */
package expo.modules.daglyhomesynctransport

import ble.session.BleSessionAuthenticator
import ble.session.PossessionKeys
import expo.modules.daglyhomesynccrypto.LocalDiscoveryCrypto
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Holds the handshake for one peer; the caller's secret array is copied, so zeroing here touches
 * only the copy, and every public method is synchronized so frames from different threads are
 * handled one at a time.
 */
internal class HandshakeSession(
  private val input: Input,
  secret: ByteArray,
  private val coordinator: SealedSessionManager = SealedSessionManager(),
  observer: HandshakeObserver? = null,
) {
  /**
   * Role must be "dialer" or "listener"; discoverySecretGeneration must equal the value in the
   * peer's halves, and the descriptors supply the keys used for possession and authentication.
   */
  data class Input(val identity: String, val role: String, val attValueBytes: Int, val homeId: String, val authorityRealmId: String, val localGrantId: String, val localGrantGeneration: String, val peerGrantId: String, val peerGrantGeneration: String, val discoverySecretGeneration: String, val selectedGovernanceHead: String, val localApplicationKeyHandle: String, val localRecipientKeyHandle: String, val localGrantDescriptor: JSONObject, val peerGrantDescriptor: JSONObject)
  /**
   * Frames to send in list order, plus the lease, which is non-null only on the step that
   * authenticates and on later messages in the authenticated state.
   */
  data class Transition(val outbound: List<ByteArray>, val authenticatedLease: SealedSessionManager.Lease?)
  /**
   * Expected possession transcript with digests as unpadded base64url and tags ordered by sender
   * and recipient role, so both sides build equal values for the same direction.
   */
  internal data class CandidateRoute(val transportKind: String, val candidateRouteDigest: String, val handshakeDigest: String, val secretGeneration: String, val senderRole: String, val recipientRole: String, val senderTag: String, val recipientTag: String) {
    override fun toString(): String = "KatRoute(transportKind=$transportKind, candidateRouteDigest=$candidateRouteDigest, handshakeDigest=$handshakeDigest, secretGeneration=$secretGeneration, senderRole=$senderRole, recipientRole=$recipientRole, senderTag=$senderTag, recipientTag=$recipientTag)"
  }
  /**
   * This side's signed authentication envelope and its digest; the digest later feeds the
   * confirmation MAC.
   */
  internal data class AuthenticationPair(val canonicalEnvelope: ByteArray, val authenticationDigest: ByteArray) {
    override fun toString(): String = "KatAuthentication(canonicalEnvelope=${canonicalEnvelope.contentToString()}, authenticationDigest=${authenticationDigest.contentToString()})"
  }
  interface HandshakeObserver

  /**
   * Keys the route proof, the discovery tags and coordinator.begin; it is zeroed after
   * confirmation and on close.
   */
  private val sessionSecret = secret.copyOf()
  /**
   * A new P-256 key for each session; its public point goes out as a 65-byte uncompressed value in
   * the dialer's route and in each half.
   */
  private val ephemeralKeyPair = KeyPairGenerator.getInstance("EC").run { initialize(ECGenParameterSpec("secp256r1")); generateKeyPair() }
  /**
   * States are plain strings matched in handleMessage; any other value, such as "failed" after
   * close, leads to fail().
   */
  private var state = if (input.role == "listener") "listener_ready" else "dialer_wait_hello"
  /**
   * Digest of the hello's canonical bytes; both sides compute it, and it feeds the route, the tags
   * and the handshake bytes.
   */
  private var rendezvousHelloDigest: ByteArray? = null
  /**
   * Listener only: the nonce sent in hello, later compared with the dialer's echo.
   */
  private var helloNonce: ByteArray? = null
  /**
   * Route digest: computed by the dialer and recomputed and checked by the listener.
   */
  private var candidateRoute: ByteArray? = null
  private var ownCandidateTag: ByteArray? = null
  /**
   * The peer's tag, taken from its half.
   */
  private var candidateSenderTag: ByteArray? = null
  private var dialerHalf: JSONObject? = null
  private var listenerHalf: JSONObject? = null
  /**
   * Set by deriveLease; every sealed frame and record call needs its lease.
   */
  private var lease: SealedSessionManager.Begun? = null
  private var ownPossessionDigest: ByteArray? = null
  private var peerPossessionDigest: ByteArray? = null
  private var authentication: AuthenticationPair? = null
  private var peerAuthenticationDigest: ByteArray? = null
  private var closed = false

  init {
    // Property initializers above run before this block, so the key pair is already generated when
    // these checks throw.
    require(input.role == "dialer" || input.role == "listener")
    // The secret must be exactly 32 bytes and attValueBytes within 20 to 512 inclusive.
    require(secret.size == 32 && input.attValueBytes in 20..512)
  }

  /**
   * Only a listener in its first state emits hello. A dialer still waiting gets an empty
   * transition, and any other state, including a second start on the listener, closes the session.
   */
  @Synchronized fun start(): Transition {
    if (state != "listener_ready") {
      return if (state == "dialer_wait_hello") Transition(emptyList(), null) else fail()
    }
    // The nonce is kept to check the dialer's echo; the token is a separate random value that only
    // contributes to the hello digest.
    val nonce = randomNonce()
    helloNonce = nonce
    val hello = JSONObject().put("capability", "gatt").put("generation", "1")
      .put("listener_nonce_32_bytes", enc(nonce)).put("protocol_major", "1")
      .put("token", enc(randomNonce()))
    // The dialer recomputes this same digest from the parsed frame, which matches because
    // parseFrame accepts only canonical bytes.
    rendezvousHelloDigest = deriveLabelDigest("ble-rendezvous-hello", canonicalBytes(hello))
    state = "listener_wait_dialer_half"
    return Transition(listOf(wrapFrame("hello", hello)), null)
  }

  /**
   * Each handler returns the next frames or throws. Any exception, wrong frame kind or unknown
   * state closes the session and returns an empty transition, and after close every call returns
   * empty without parsing.
   */
  @Synchronized fun handleMessage(canonicalMessage: ByteArray): Transition {
    if (closed) return Transition(emptyList(), null)
    return try {
      // Parsing happens in the authenticated state too, so a malformed frame then also closes the
      // session and its lease.
      val message = parseFrame(canonicalMessage)
      when (state) {
        "dialer_wait_hello" -> onHello(message)
        "listener_wait_dialer_half" -> onDialerHalf(message)
        "dialer_wait_listener_half" -> onListenerHalf(message)
        "listener_wait_dialer_possession" -> onDialerPossession(message)
        "dialer_wait_listener_possession" -> onListenerPossession(message)
        "listener_wait_dialer_auth" -> onDialerAuth(message)
        "dialer_wait_listener_auth" -> onListenerAuth(message)
        "listener_wait_dialer_confirmation" -> onDialerConfirmation(message)
        "dialer_wait_listener_confirmation" -> onListenerConfirmation(message)
        "authenticated" -> Transition(emptyList(), lease?.lease)
        else -> fail()
      }
    } catch (_: Exception) { fail() }
  }

  /**
   * Idempotent: releases the lease with the coordinator, zeroes the secret and the stored nonce,
   * digests, route and tags, and leaves state "failed".
   */
  @Synchronized fun close() {
    if (closed) return
    lease?.lease?.let(coordinator::close)
    sessionSecret.fill(0)
    listOf(rendezvousHelloDigest, helloNonce, candidateRoute, ownCandidateTag, candidateSenderTag, ownPossessionDigest, peerPossessionDigest, peerAuthenticationDigest).forEach { it?.fill(0) }
    closed = true
    state = "failed"
  }

  /**
   * Non-null only after confirmation succeeded and while the coordinator still reports the lease
   * as established; the three record methods below depend on it.
   */
  @Synchronized fun getAuthenticatedLease(): SealedSessionManager.Lease? {
    val authenticated = lease?.lease ?: return null
    return if (state == "authenticated" && coordinator.isEstablished(authenticated)) authenticated else null
  }

  /**
   * Returns false before authentication; otherwise coordinator.acceptRecord decides for this
   * request id.
   */
  @Synchronized fun verifyRecord(requestId: String, encryptedRecord: ByteArray): Boolean {
    val authenticated = getAuthenticatedLease() ?: return false
    return coordinator.acceptRecord(authenticated, requestId, encryptedRecord)
  }

  @Synchronized fun decryptRecord(encryptedRecord: ByteArray): SealedSessionManager.Opened? {
    val authenticated = getAuthenticatedLease() ?: return null
    return coordinator.openRecord(authenticated, encryptedRecord)
  }

  @Synchronized fun encryptRecord(requestId: String, sealedBytes: ByteArray): SealedSessionManager.Prepared? {
    val authenticated = getAuthenticatedLease() ?: return null
    return coordinator.sealRequest(authenticated, requestId, sealedBytes)
  }

  /**
   * Dialer: answers hello with a route body, an HMAC proof over its digest and this side's half.
   * The route echoes the listener's nonce and token generation along with the hello digest, tying
   * it to that exact hello.
   */
  private fun onHello(message: JSONObject): Transition {
    require(message.kind() == "hello")
    val hello = message.payload()
    // Exact key set: a missing or extra hello field throws and closes the session.
    requireExactKeys(hello, setOf("capability", "generation", "listener_nonce_32_bytes", "protocol_major", "token"))
    require(hello.getString("capability") == "gatt" && hello.getString("protocol_major") == "1")
    val helloDigest = deriveLabelDigest("ble-rendezvous-hello", canonicalBytes(hello))
    rendezvousHelloDigest = helloDigest
    val dialerNonce = randomNonce()
    val route = JSONObject().put("dialer_ephemeral_p256_sec1", enc(encodeUncompressedPoint(ephemeralKeyPair)))
      .put("dialer_nonce_32_bytes", enc(dialerNonce))
      .put("listener_discovery_nonce_32_bytes", hello.getString("listener_nonce_32_bytes"))
      .put("local_discovery_secret_generation", input.discoverySecretGeneration).put("protocol_major", "1")
      .put("record_capability_offer", 4096).put("rendezvous_hello_digest", enc(helloDigest))
      .put("token_generation", hello.getString("generation"))
    val routeDigest = deriveLabelDigest("ble-candidate-route", canonicalBytes(route))
    candidateRoute = routeDigest
    // HMAC-SHA256 keyed by the shared secret over role, hello digest, local grant and secret
    // generation.
    val dialerTag = deriveDiscoveryTag("dialer", helloDigest, input.localGrantId, input.localGrantGeneration)
    ownCandidateTag = dialerTag
    // Lets the listener check the route in onDialerHalf against its own copy of the secret.
    val proof = hmacSha256(sessionSecret, routeDigest)
    // The dialer's half carries the route digest; the listener's carries "not_applicable" instead.
    val half = buildHalf("dialer", dialerNonce, dialerTag, routeDigest)
    dialerHalf = half
    // No lease yet: the dialer derives it only after the listener's half arrives.
    state = "dialer_wait_listener_half"
    return Transition(listOf(wrapFrame("dialer_half", JSONObject().put("candidate_proof", enc(proof)).put("half", half).put("route_body", route))), null)
  }

  /**
   * Listener: checks the proof, the half and that the route answers its own hello. It then builds
   * its own half and derives the lease, and sends that half in the clear with its possession
   * sealed under the new lease.
   */
  private fun onDialerHalf(message: JSONObject): Transition {
    require(message.kind() == "dialer_half")
    val dialer = message.payload()
    requireExactKeys(dialer, setOf("candidate_proof", "half", "route_body"))
    val route = dialer.getJSONObject("route_body")
    val routeDigest = deriveLabelDigest("ble-candidate-route", canonicalBytes(route))
    // Constant-time comparison; a different secret or an altered route body fails here.
    require(MessageDigest.isEqual(dec(dialer.getString("candidate_proof")), hmacSha256(sessionSecret, routeDigest)))
    val half = dialer.getJSONObject("half")
    validateHalf(half, "dialer", routeDigest)
    // Half and route must carry the same ephemeral key, so the key in the proven route is the one
    // that enters the lease.
    require(half.getString("ephemeral_p256_sec1") == route.getString("dialer_ephemeral_p256_sec1"))
    // The route must answer this listener's own hello: its digest and nonce as sent in start.
    val helloDigest = requireNotNull(rendezvousHelloDigest)
    require(MessageDigest.isEqual(dec(route.getString("rendezvous_hello_digest")), helloDigest))
    require(MessageDigest.isEqual(dec(route.getString("listener_discovery_nonce_32_bytes")), helloNonce))
    candidateRoute = routeDigest
    // The dialer's tag, used for the dialer slot in transcripts.
    candidateSenderTag = dec(half.getString("candidate_sender_tag"))
    dialerHalf = half
    val listenerTag = deriveDiscoveryTag("listener", helloDigest, input.localGrantId, input.localGrantGeneration)
    ownCandidateTag = listenerTag
    // The listener's half reuses its hello nonce, which has just been checked to equal the route's
    // echo.
    val listenerNonce = dec(route.getString("listener_discovery_nonce_32_bytes"))
    val listener = buildHalf("listener", listenerNonce, listenerTag, null)
    listenerHalf = listener
    // Needs both halves and the route digest, so it can only run now, and it must run before the
    // possession frame is sealed.
    deriveLease()
    val possession = sealPossessionEnvelope("listener", "dialer")
    state = "listener_wait_dialer_possession"
    // Order matters: the dialer must handle listener_half and derive its lease before it can open
    // the sealed possession.
    return Transition(listOf(wrapFrame("listener_half", JSONObject().put("half", listener)), sealProvisional("candidate_possession", possession)), null)
  }

  /**
   * Dialer: stores the listener's tag and half and derives the same lease; nothing is sent until
   * the listener's possession arrives.
   */
  private fun onListenerHalf(message: JSONObject): Transition {
    require(message.kind() == "listener_half")
    val half = message.payload().getJSONObject("half")
    validateHalf(half, "listener", null)
    candidateSenderTag = dec(half.getString("candidate_sender_tag"))
    listenerHalf = half
    deriveLease()
    state = "dialer_wait_listener_possession"
    return Transition(emptyList(), null)
  }

  /**
   * Listener: once the dialer's possession verifies, signs and sends its authentication first; the
   * dialer answers in onListenerAuth.
   */
  private fun onDialerPossession(message: JSONObject): Transition {
    peerPossessionDigest = openPeerPossession(message, "dialer", "listener")
    val auth = buildAuthentication()
    authentication = auth
    state = "listener_wait_dialer_auth"
    return Transition(listOf(sealProvisional("authenticate", auth.canonicalEnvelope)), null)
  }

  /**
   * Dialer: verifies the listener's possession, then seals its own in the reverse direction.
   */
  private fun onListenerPossession(message: JSONObject): Transition {
    peerPossessionDigest = openPeerPossession(message, "listener", "dialer")
    val possession = sealPossessionEnvelope("dialer", "listener")
    state = "dialer_wait_listener_auth"
    return Transition(listOf(sealProvisional("candidate_possession", possession)), null)
  }

  /**
   * Listener: with both authentication digests known, sends its confirmation MAC in a plain
   * confirmation frame, not a provisional one.
   */
  private fun onDialerAuth(message: JSONObject): Transition {
    peerAuthenticationDigest = verifyPeerAuthentication(message, "dialer")
    val mac = computeConfirmationMac()
    state = "listener_wait_dialer_confirmation"
    return Transition(listOf(wrapFrame("confirmation", JSONObject().put("mac", enc(mac)))), null)
  }

  /**
   * Dialer: verifies the listener's authentication before signing its own, then waits for the
   * listener's MAC.
   */
  private fun onListenerAuth(message: JSONObject): Transition {
    peerAuthenticationDigest = verifyPeerAuthentication(message, "listener")
    val auth = buildAuthentication()
    authentication = auth
    state = "dialer_wait_listener_confirmation"
    return Transition(listOf(sealProvisional("authenticate", auth.canonicalEnvelope)), null)
  }

  /**
   * Listener end: a valid dialer MAC completes the handshake and the lease is returned.
   */
  private fun onDialerConfirmation(message: JSONObject): Transition {
    require(message.kind() == "confirmation")
    val leaseValue = requireNotNull(lease).lease
    require(coordinator.verifyConfirmation(leaseValue, dec(message.payload().getString("mac"))))
    state = "authenticated"
    // The shared discovery secret is no longer needed once the peer is confirmed.
    sessionSecret.fill(0)
    return Transition(emptyList(), leaseValue)
  }

  /**
   * Dialer end: computes its MAC first but sends it only if the listener's MAC verifies; otherwise
   * the exception closes the session and nothing goes out.
   */
  private fun onListenerConfirmation(message: JSONObject): Transition {
    require(message.kind() == "confirmation")
    val mac = computeConfirmationMac()
    val leaseValue = requireNotNull(lease).lease
    require(coordinator.verifyConfirmation(leaseValue, dec(message.payload().getString("mac"))))
    state = "authenticated"
    sessionSecret.fill(0)
    return Transition(listOf(wrapFrame("confirmation", JSONObject().put("mac", enc(mac)))), leaseValue)
  }

  /**
   * Checks the key set, role, decoded sizes (65-byte point, 32-byte nonce) and secret generation.
   * The route field must equal the given digest, or "not_applicable" when routeDigest is null, as
   * for a listener half.
   */
  private fun validateHalf(half: JSONObject, role: String, routeDigest: ByteArray?) {
    requireExactKeys(half, halfFieldNames)
    require(half.getString("role") == role)
    require(dec(half.getString("ephemeral_p256_sec1")).size == 65)
    require(dec(half.getString("nonce_32_bytes")).size == 32)
    require(half.getString("local_discovery_secret_generation") == input.discoverySecretGeneration)
    require(half.getString("candidate_route_digest_or_not_applicable") == (routeDigest?.let(::enc) ?: "not_applicable"))
  }

  /**
   * Field names must match halfFieldNames, or the peer's validateHalf rejects the half.
   */
  private fun buildHalf(role: String, nonce: ByteArray, senderTag: ByteArray, routeDigest: ByteArray?): JSONObject =
    JSONObject().put("candidate_route_digest_or_not_applicable", routeDigest?.let(::enc) ?: "not_applicable")
      .put("candidate_sender_tag", enc(senderTag)).put("ephemeral_p256_sec1", enc(encodeUncompressedPoint(ephemeralKeyPair)))
      .put("local_discovery_secret_generation", input.discoverySecretGeneration).put("max_record_plaintext_bytes", 4096)
      .put("nonce_32_bytes", enc(nonce)).put("protocol_major", "1").put("rendezvous_token_generation", "1").put("role", role)

  /**
   * Both sides build this JSON from the same route digest, hello digest and halves, so canonical
   * serialization gives identical handshake bytes; a null result from begin throws and closes the
   * session.
   */
  private fun deriveLease() {
    val routeDigest = requireNotNull(candidateRoute)
    val handshake = canonicalBytes(JSONObject()
      .put("candidate_proof_digest", enc(deriveLabelDigest("ble-candidate-proof", routeDigest)))
      .put("candidate_route_digest", enc(routeDigest)).put("dialer_half", requireNotNull(dialerHalf))
      .put("listener_half", requireNotNull(listenerHalf)).put("rendezvous_hello_digest", enc(requireNotNull(rendezvousHelloDigest))))
    // The peer's ephemeral key reaches begin only inside the halves in the handshake bytes; this
    // side passes its own key pair.
    lease = requireNotNull(coordinator.begin(SealedSessionManager.BeginInput(input.identity, input.role, input.attValueBytes, handshake, sessionSecret, ephemeralKeyPair)))
  }

  /**
   * Tags are placed by role. When the dialer seals to the listener, the sender slot gets the
   * dialer's own tag and the recipient slot the stored listener tag; the listener opening it picks
   * the same two values from its side.
   */
  private fun buildTranscript(senderRole: String, recipientRole: String): CandidateRoute = CandidateRoute("ble",
    enc(requireNotNull(candidateRoute)), enc(requireNotNull(computeSessionHandshake())), input.discoverySecretGeneration, senderRole, recipientRole,
    enc(if (senderRole == input.role) requireNotNull(ownCandidateTag) else requireNotNull(candidateSenderTag)),
    enc(if (recipientRole == input.role) requireNotNull(ownCandidateTag) else requireNotNull(candidateSenderTag)))

  /**
   * Seals with the local application signing key toward the recipient public key in the peer's
   * grant descriptor, and keeps a copy of the envelope digest.
   */
  private fun sealPossessionEnvelope(senderRole: String, recipientRole: String): ByteArray {
    val transcript = buildTranscript(senderRole, recipientRole)
    val applicationKey = loadKeyEntry("application_signing", "DHS-APPLICATION-SIGNING-P256-1", input.localApplicationKeyHandle)
    val recipientDescriptor = input.peerGrantDescriptor.getJSONObject("recipient_descriptor")
    val sealed = LocalDiscoveryCrypto().seal(transcript.toCryptoInput(), applicationKey.privateKey, LocalDiscoveryCrypto.RecipientPublicKey(recipientDescriptor.getString("suite"), dec(recipientDescriptor.getString("der_spki"))))
    ownPossessionDigest = sealed.envelopeDigest.copyOf()
    return sealed.canonicalEnvelope
  }

  /**
   * Decrypts the provisional frame under the lease and checks the local recipient key against the
   * local grant's descriptor. It then verifies the envelope against the expected transcript and
   * the peer's application key; the decrypted bytes are zeroed whether this passes or throws.
   */
  private fun openPeerPossession(message: JSONObject, senderRole: String, recipientRole: String): ByteArray {
    val envelope = unwrapProvisional(message, "candidate_possession")
    return try {
      val recipientKey = loadKeyEntry("recipient", "DHS-RECIPIENT-P256-HPKE-1", input.localRecipientKeyHandle)
      PossessionKeys.verifyDescriptor(recipientKey, input.localGrantDescriptor.getJSONObject("recipient_descriptor"), true)
      val senderDerSpki = input.peerGrantDescriptor.getJSONObject("application_descriptor").getString("der_spki")
      LocalDiscoveryCrypto().verifyEnvelope(envelope, buildTranscript(senderRole, recipientRole).toCryptoInput(), LocalDiscoveryCrypto.RecipientPrivateKey("DHS-RECIPIENT-P256-HPKE-1", recipientKey.privateKey, recipientKey.certificate.publicKey), dec(senderDerSpki)).envelopeDigest
    } finally { envelope.fill(0) }
  }

  /**
   * role is the peer's role; the envelope is checked against the session handshake and the peer's
   * grant and application descriptor, and its digest is returned.
   */
  private fun verifyPeerAuthentication(message: JSONObject, role: String): ByteArray {
    val envelope = unwrapProvisional(message, "authenticate")
    return try {
      BleSessionAuthenticator.INSTANCE.verifySession(envelope, role, requireNotNull(computeSessionHandshake()), input.homeId, input.authorityRealmId, input.peerGrantId, input.peerGrantGeneration, input.selectedGovernanceHead, input.peerGrantDescriptor.getJSONObject("application_descriptor"))
    } finally { envelope.fill(0) }
  }

  /**
   * Signs under this side's role and local grant, using the same handshake digest the peer
   * verifies against.
   */
  private fun buildAuthentication(): AuthenticationPair {
    val envelope = BleSessionAuthenticator.INSTANCE.signSession(input.role, requireNotNull(computeSessionHandshake()), input.homeId, input.authorityRealmId, input.localGrantId, input.localGrantGeneration, input.selectedGovernanceHead, input.localApplicationKeyHandle, input.localGrantDescriptor.getJSONObject("application_descriptor"))
    return AuthenticationPair(envelope.canonicalEnvelope, envelope.authenticationDigest)
  }

  /**
   * Null until deriveLease has produced a lease with a non-null value; callers wrap the result in
   * requireNotNull, so calling too early throws. Same JSON as deriveLease, hashed under its own
   * label.
   */
  private fun computeSessionHandshake(): ByteArray? {
    val currentLease = lease ?: return null
    if (currentLease.lease == null) return null
    val routeDigest = requireNotNull(candidateRoute)
    return deriveLabelDigest("ble-session-handshake", canonicalBytes(JSONObject().put("candidate_proof_digest", enc(deriveLabelDigest("ble-candidate-proof", routeDigest))).put("candidate_route_digest", enc(routeDigest)).put("dialer_half", requireNotNull(dialerHalf)).put("listener_half", requireNotNull(listenerHalf)).put("rendezvous_hello_digest", enc(requireNotNull(rendezvousHelloDigest)))))
  }

  /**
   * Needs both digests, so it can run only after this side has built its own authentication and
   * verified the peer's.
   */
  private fun computeConfirmationMac(): ByteArray {
    val ownAuth = requireNotNull(authentication).authenticationDigest
    val peerAuth = requireNotNull(peerAuthenticationDigest)
    // Slots are filled by role, not by own or peer, so both sides pass the same (dialer, listener)
    // pair to computeConfirmation and their confirmation MACs can match.
    val dialerAuth = if (input.role == "dialer") ownAuth else peerAuth
    val listenerAuth = if (input.role == "listener") ownAuth else peerAuth
    // A null result throws, which closes the session through handleMessage.
    return requireNotNull(coordinator.computeConfirmation(requireNotNull(lease).lease, dialerAuth, listenerAuth))
  }

  /**
   * Looked up by home, realm, grant, suite and handle: "application_signing" for sealing
   * possession, "recipient" for opening it.
   */
  private fun loadKeyEntry(realm: String, suite: String, keyHandle: String): KeyStore.PrivateKeyEntry =
    PossessionKeys.loadHandleKey(input.homeId, input.authorityRealmId, input.localGrantId, input.localGrantGeneration, realm, suite, keyHandle)

  /**
   * frame_kind is sent in the clear and also passed to sealFrame, and unwrapProvisional checks it
   * at both layers.
   */
  private fun sealProvisional(frameKind: String, plaintext: ByteArray): ByteArray {
    val sealed = requireNotNull(coordinator.sealFrame(requireNotNull(lease).lease, frameKind, plaintext))
    return wrapFrame("provisional", JSONObject().put("envelope", enc(sealed.encryptedRecord)).put("frame_kind", frameKind))
  }

  private fun unwrapProvisional(message: JSONObject, frameKind: String): ByteArray {
    // Rejects a wrong frame kind before any decryption; a null open result throws.
    require(message.kind() == "provisional" && message.payload().getString("frame_kind") == frameKind)
    val leaseValue = requireNotNull(lease).lease
    return requireNotNull(coordinator.openPlaintext(leaseValue, frameKind, dec(message.payload().getString("envelope"))))
  }

  // Accepts only frames whose bytes are already in canonical form.
  private fun parseFrame(bytes: ByteArray): JSONObject {
    val frame = JSONObject(String(bytes, Charsets.UTF_8))
    requireExactKeys(frame, setOf("kind", "payload"))
    // Re-serializing and comparing bytes rejects reordered keys, added whitespace or any other
    // non-canonical form of equivalent JSON.
    require(canonicalBytes(frame).contentEquals(bytes))
    return frame
  }

  /**
   * Output is canonical, so it passes the peer's parseFrame check.
   */
  private fun wrapFrame(kind: String, payload: JSONObject): ByteArray = canonicalBytes(JSONObject().put("kind", kind).put("payload", payload))
  private fun JSONObject.kind() = getString("kind")
  private fun JSONObject.payload() = getJSONObject("payload")
  /**
   * Set equality: missing keys and extra keys both fail.
   */
  private fun requireExactKeys(value: JSONObject, keys: Set<String>) = require(value.keys().asSequence().toSet() == keys)
  private fun deriveLabelDigest(label: String, bytes: ByteArray): ByteArray = PossessionKeys.labeledHash(label, bytes)
  private fun deriveDiscoveryTag(role: String, helloDigest: ByteArray, grantId: String, grantGeneration: String): ByteArray {
    // This local val shadows the property, so this.input is needed to reach the session's Input.
    val input = JSONObject().put("grant_generation", grantGeneration).put("grant_id", grantId)
      .put("rendezvous_hello_digest", enc(helloDigest)).put("role", role)
      .put("secret_generation", this.input.discoverySecretGeneration)
    return hmacSha256(sessionSecret, deriveLabelDigest("local-discovery-candidate-tag", canonicalBytes(input)))
  }
  private fun hmacSha256(key: ByteArray, payload: ByteArray): ByteArray = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(payload)
  private fun canonicalBytes(value: JSONObject): ByteArray = PossessionKeys.canonicalJsonBytes(value)
  /**
   * 32 random bytes, which enc turns into 43 characters.
   */
  private fun randomNonce(): ByteArray = ByteArray(32).also(SecureRandom()::nextBytes).also { require(it.size == 32) }
  /**
   * Unpadded base64url; a 65-byte point becomes 87 characters.
   */
  private fun enc(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
  // Rejects any encoding that does not round-trip to unpadded base64url.
  private fun dec(value: String): ByteArray = Base64.getUrlDecoder().decode(value).also { require(enc(it) == value) }
  /**
   * The 0x04 prefix plus two 32-byte coordinates gives the 65 bytes that validateHalf requires.
   */
  private fun encodeUncompressedPoint(keyPair: KeyPair): ByteArray {
    val point = (keyPair.public as ECPublicKey).w
    return byteArrayOf(4) + point.affineX.to32Bytes() + point.affineY.to32Bytes()
  }
  // Drops the sign byte and left-pads to a fixed 32-byte coordinate.
  private fun BigInteger.to32Bytes(): ByteArray {
    // Example: a coordinate with its top bit set yields 33 bytes with a leading zero, which is
    // dropped; one with 31 significant bytes gets one zero byte prepended.
    val value = toByteArray().let { if (it.size == 33) it.copyOfRange(1, 33) else it }
    return ByteArray(32 - value.size) + value
  }
  private fun CandidateRoute.toCryptoInput(): LocalDiscoveryCrypto.ExpectedRoute = LocalDiscoveryCrypto.ExpectedRoute(transportKind, candidateRouteDigest, handshakeDigest, secretGeneration, senderRole, recipientRole, senderTag, recipientTag)
  /**
   * close is idempotent, so reaching fail on an already closed session only returns the empty
   * transition.
   */
  private fun fail(): Transition { close(); return Transition(emptyList(), null) }

  private companion object {
    /**
     * Exact keys every half must have; buildHalf writes the same nine.
     */
    private val halfFieldNames = setOf("candidate_route_digest_or_not_applicable", "candidate_sender_tag", "ephemeral_p256_sec1", "local_discovery_secret_generation", "max_record_plaintext_bytes", "nonce_32_bytes", "protocol_major", "rendezvous_token_generation", "role")
  }
}
