/*
 * Runs the DaglyNearbyCarrier bridge's Offline Home Join C25 Wi-Fi calls between two in-process
 * hosts: an owner that listens and a joiner that dials, with NearbyLan passing their mDNS services
 * to each other. Each test first builds, on the test side, a possession transcript with fresh
 * PossessionKeys keys and a home certificate, and hands it to both hosts. Bridge calls go through
 * request(), which canonicalizes the fields and derives a requestId. Calls that block are started
 * with begin and settled later with answer, so the order is prepare, begin accept, establish,
 * begin exchange, answer accept, respond, answer exchange, then close.
 */
package expo.modules.daglyhomesynctransport

import ble.session.EphemeralIdentity
import ble.session.PossessionKeys
import example.Host
import java.security.KeyPair
import java.security.KeyStore
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class OfflineHomeJoinC25Test {
  private val lan = NearbyLan()
  private val owner = Host.start()
  private val joiner = Host.start()
  /**
   * Fresh random home and realm ids for each test instance also make the key handles new, since
   * keyHandle hashes both ids.
   */
  private val homeId = randomId("home")
  private val realmId = randomId("realm")

  @After
  fun tearDown() {
    lan.close()
    owner.destroy()
    joiner.destroy()
  }

  /**
   * 32 random bytes in base64url, the size of a SHA-256 digest field.
   */
  private fun digest() = base64Url(Random.nextBytes(32))
  private fun canonical(value: JSONObject) = PossessionKeys.canonicalJsonBytes(value)
  private fun sha256(bytes: ByteArray) = PossessionKeys.sha256(bytes)
  private fun message(kind: String) = JSONObject().put("schemaVersion", 1).put("protocol", "dagly-offline-home-join-handshake-v3").put("messageKind", kind)
  /**
   * Hashes the label, a NUL byte and the canonical JSON of the value, so the NUL byte marks where
   * the label ends and the JSON begins.
   */
  private fun bound(prefix: String, value: JSONObject) = sha256((prefix + "\u0000" + PossessionKeys.canonicalJson(value)).toByteArray())

  /**
   * Generation is the decimal string "1", not a number. The SEC1 field is the 65 bytes at offsets
   * 26 up to 91 of the DER SPKI, and the fingerprint is the SHA-256 of the whole SPKI.
   */
  private fun descriptor(key: KeyStore.PrivateKeyEntry): JSONObject {
    val spki = key.certificate.publicKey.encoded
    return JSONObject().put("generation_u64", "1").put("der_spki", base64Url(spki))
      .put("public_sec1_65_bytes", base64Url(spki.copyOfRange(26, 91))).put("fingerprint", base64Url(sha256(spki)))
  }

  // The home's certificate over the joiner's transport key, as the home's platform makes it.
  private fun homeCertificate(key: KeyStore.PrivateKeyEntry): ByteArray {
    // Reads the private homeName field and invokes the private buildIdentity method through
    // reflection on the EphemeralIdentity object. The transport key pair goes in and the DER
    // certificate comes out.
    val name = EphemeralIdentity::class.java.getDeclaredField("homeName").apply { isAccessible = true }.get(EphemeralIdentity)
    val build = EphemeralIdentity::class.java.getDeclaredMethod("buildIdentity", KeyPair::class.java, ByteArray::class.java).apply { isAccessible = true }
    return (build.invoke(EphemeralIdentity, KeyPair(key.certificate.publicKey, key.privateKey), name) as EphemeralIdentity.Identity).certificateDer
  }

  // The joiner's possession transcript over its new grant's keys, as the join handshake leaves it.
  private fun transcript(expiresAtUnixMs: Long): JSONObject {
    // Each transcript gets a new grant id, so the application, transport and recipient keys made
    // below are new ones, each under its own handle.
    val grantId = randomId("grant")
    val application = possessionKey(homeId, realmId, grantId, "application_signing", "DHS-APPLICATION-SIGNING-P256-1")
    val transport = possessionKey(homeId, realmId, grantId, "transport_auth", "DHS-TRANSPORT-AUTH-P256-1")
    val recipient = possessionKey(homeId, realmId, grantId, "recipient", RECIPIENT_SUITE)
    val joinerNonce = digest()
    val installation = randomId("installation")
    val thumbprint = digest()
    val context = JSONObject().put("joinerInstallationId", installation).put("targetDeviceProofThumbprintBase64Url", thumbprint)
    // The commitment hashes the joiner nonce together with the context. The nonce itself only
    // appears later, in the possession response.
    val commitment = base64Url(bound("Dagly/OFFLINE-HOME-JOIN-JOINER-COMMIT/v1", JSONObject().put("nonceBase64Url", joinerNonce).put("context", context)))
    // These exact canonical bytes are what the challenge digests as joinRequestDigestBase64Url,
    // and what is returned as exactJoinRequestBase64Url. Changing them after the challenge is
    // built would break that link.
    val joinRequest = canonical(
      message("join_request").put("joinerNonceCommitmentBase64Url", commitment).put("joinerInstallationId", installation).put("targetDeviceProofThumbprintBase64Url", thumbprint),
    )
    // Every generation value here is the decimal string "1". Digest-shaped fields are random.
    val assignment = JSONObject().put("homeId", homeId).put("authorityRealmId", realmId).put("batchId", digest()).put("selectedPriorHead", digest())
      .put("grantId", grantId).put("hostGrantId", randomId("grant")).put("hostGrantGenerationU64", "1").put("governanceAuthorityKeyFingerprintBase64Url", digest())
      .put("priorDiscoveryCommitmentBase64Url", digest()).put("grantGenerationU64", "1").put("membershipId", randomId("membership"))
      .put("membershipGenerationU64", "1").put("homePersonId", randomId("homeperson")).put("deviceKind", "personal").put("originIncarnation", digest())
      .put("capabilities", JSONArray().put("sync"))
    // expiresAtUnixMs sits inside the challenge, so the caller must pass the same value alongside
    // the transcript to prepare.
    val challenge = message("possession_challenge").put("joinRequestDigestBase64Url", base64Url(sha256(joinRequest)))
      .put("hostNonceCommitmentBase64Url", digest()).put("expiresAtUnixMs", expiresAtUnixMs).put("assignment", assignment)
    val binding = bound(
      "Dagly/OFFLINE-HOME-JOIN-CHALLENGE-BINDING/v2",
      JSONObject().put("profile", "DAGLY-OFFLINE-HOME-JOIN-CHALLENGE-BINDING-2").put("joinerNonceCommitmentBase64Url", commitment)
        .put("hostNonceCommitmentBase64Url", challenge.getString("hostNonceCommitmentBase64Url"))
        .put("joinRequestDigestBase64Url", challenge.getString("joinRequestDigestBase64Url")).put("assignment", assignment),
    )
    // The home certificate over the transport key, and its SHA-256 fingerprint, are added only to
    // the transport descriptor.
    val certificate = homeCertificate(transport)
    val descriptors = mapOf(
      "application_descriptor" to descriptor(application),
      "transport_descriptor" to descriptor(transport).put("der_certificate", base64Url(certificate)).put("certificate_fingerprint", base64Url(sha256(certificate))),
      "recipient_descriptor" to descriptor(recipient).put("kind", "p256_hpke").put("suite", RECIPIENT_SUITE),
    )
    // Copies the membership, person and origin values from the assignment, so the descriptor and
    // the assignment agree. The three key descriptors are added in the loop below.
    val newDescriptor = JSONObject().put("grant_id", grantId).put("generation_u64", "1").put("membership_id", assignment.getString("membershipId"))
      .put("home_person_id", assignment.getString("homePersonId")).put("device_kind", "personal")
      .put("origin_incarnation", assignment.getString("originIncarnation")).put("capabilities", JSONArray().put("sync"))
    val body = JSONObject().put("action", "device_grant_admit").put("new_generation_u64", "1").put("challenge_nonce", base64Url(binding))
    // Copies each camelCase assignment field into the snake_case body field on the left.
    mapOf("home_id" to "homeId", "authority_realm_id" to "authorityRealmId", "batch_id" to "batchId", "selected_prior_head" to "selectedPriorHead",
      "grant_id" to "grantId", "membership_id" to "membershipId", "home_person_id" to "homePersonId").forEach { (to, from) -> body.put(to, assignment.getString(from)) }
    // Each descriptor is put into newDescriptor, and its labeled hash is put into the body under
    // "<field>_digest". The body digests are fixed here, so a descriptor changed after this loop
    // would no longer match.
    descriptors.forEach { (field, value) ->
      newDescriptor.put(field, value)
      body.put(field + "_digest", base64Url(PossessionKeys.labeledHash("device-grant-public-descriptor", canonical(value))))
    }
    // The challenge digest covers the body. The application and transport signing digests are
    // derived from that digest under different labels. The recipient digest is instead a labeled
    // hash of the body itself.
    val challengeDigest = PossessionKeys.labeledHash("device-grant-key-possession-challenge", canonical(body))
    val applicationDigest = PossessionKeys.labeledHash("device-grant-application-key-possession-signature", challengeDigest)
    val transportDigest = PossessionKeys.labeledHash("device-grant-transport-key-possession-signature", challengeDigest)
    val recipientDigest = PossessionKeys.labeledHash("device-grant-recipient-key-possession-challenge", canonical(body))
    val secret = PossessionKeys.sealToSpki(recipient.certificate.publicKey.encoded, RECIPIENT_SUITE, Random.nextBytes(32), recipientDigest, recipientDigest)
    val possession = JSONObject().put("profile", "DHS-001-DEVICE-GRANT-POSSESSION-RESPONSE-1").put("challengeBody", body).put("newDescriptor", newDescriptor)
      .put("challengeDigestBase64Url", base64Url(challengeDigest)).put("applicationSigningDigestBase64Url", base64Url(applicationDigest))
      .put("transportSigningDigestBase64Url", base64Url(transportDigest)).put("recipientChallengeDigestBase64Url", base64Url(recipientDigest))
      .put("applicationSignature", base64Url(PossessionKeys.signDigest(application, applicationDigest)))
      .put("transportSignature", base64Url(PossessionKeys.signDigest(transport, transportDigest)))
      .put("recipientProof", JSONObject().put("kind", "p256_hpke").put("suite", RECIPIENT_SUITE).put("encrypted_secret", base64Url(secret)).put("confirmation", digest()))
    // The response carries the join request digest, the SHA-256 of the canonical challenge, and
    // the joiner nonce revealed in clear, so the commitment can be checked against it.
    val response = canonical(
      message("possession_response").put("joinRequestDigestBase64Url", challenge.getString("joinRequestDigestBase64Url"))
        .put("possessionChallengeDigestBase64Url", base64Url(sha256(canonical(challenge)))).put("joinerNonceBase64Url", joinerNonce).put("possession", possession),
    )
    // The transcript digest is the SHA-256 of the exact response bytes. The third test replaces it
    // to break this match.
    return JSONObject().put("possessionTranscriptDigestBase64Url", base64Url(sha256(response))).put("exactJoinRequestBase64Url", base64Url(joinRequest))
      .put("exactPossessionChallengeBase64Url", base64Url(canonical(challenge))).put("exactPossessionResponseBase64Url", base64Url(response))
  }

  // A bridge request: canonical, version 1, its id committing to the method and the rest.
  private fun request(method: String, fields: JSONObject): String {
    // Version is set before the id is computed, so the id covers it. For example, the same fields
    // sent under a different method get a different requestId.
    fields.put("version", 1)
    return PossessionKeys.canonicalJson(fields.put("requestId", "request_" + PossessionKeys.sha256Hex(method + "\u0000" + PossessionKeys.canonicalJson(fields))))
  }

  /**
   * Passes the request as the single string argument and returns the promise without waiting, so
   * the call can stay pending while the other host acts. answer blocks in settle and parses the
   * JSON string result, and send does both in turn.
   */
  private fun Host.begin(method: String, fields: JSONObject) = Host.HostPromise().also { modules.getValue("DaglyNearbyCarrier").call(method, listOf(request(method, fields)), it) }
  private fun Host.answer(promise: Host.HostPromise) = JSONObject(settle(promise).value as String)
  private fun Host.send(method: String, fields: JSONObject) = answer(begin(method, fields))
  private fun session(id: String, digest: String) = JSONObject().put("postPossessionSessionId", id).put("possessionTranscriptDigestBase64Url", digest)
  /**
   * Five seconds from now, for calls that wait on the other host.
   */
  private fun deadline() = System.currentTimeMillis() + 5_000

  @Test
  fun aJoinerEstablishesAPinnedSessionToTheListenerAndTheyExchangeOneFrame() {
    // Ten minutes ahead. The same value is in the challenge and is passed to prepare.
    val expiresAt = System.currentTimeMillis() + 600_000
    val transcript = transcript(expiresAt)
    val digest = transcript.getString("possessionTranscriptDigestBase64Url")
    val prepared = owner.send("prepareOfflineHomeJoinC25WifiListenerAsync", JSONObject(transcript.toString()).put("expiresAtUnixMs", expiresAt))
    assertEquals("listening", prepared.getString("state"))
    val listening = prepared.getString("postPossessionSessionId")
    // Accept is started before the joiner connects, because it waits for an incoming request until
    // its deadline.
    val accepting = owner.begin("acceptOfflineHomeJoinC25WifiRequestAsync", session(listening, digest).put("deadlineAtUnixMs", deadline()))
    // The joiner is given the canonical bytes of the endpoint descriptor that the listener
    // reported.
    val endpoint = base64Url(canonical(prepared.getJSONObject("endpointDescriptor")))
    val established = joiner.send("establishOfflineHomeJoinC25WifiSessionAsync", transcript.put("exactEndpointDescriptorBase64Url", endpoint))
    assertEquals("established", established.getString("state"))
    val joined = established.getString("postPossessionSessionId")
    val carrierId = randomId("request")
    val frame = base64Url(canonical(JSONObject().put("request_id", carrierId).put("operation", "join")))
    val exchanging = joiner.begin(
      "exchangeOfflineHomeJoinC25WifiAsync",
      session(joined, digest).put("carrierRequestId", carrierId).put("deadlineAtUnixMs", deadline()).put("exactRequestBase64Url", frame),
    )
    val accepted = owner.answer(accepting)
    assertEquals(frame, accepted.getString("exactRequestBase64Url"))
    val reply = base64Url(canonical(JSONObject().put("request_id", carrierId).put("status", "admitted")))
    // The reply is tied to the accepted exchange by serverExchangeId and to the joiner's request
    // by carrierRequestId.
    val responded = owner.send(
      "respondOfflineHomeJoinC25WifiRequestAsync",
      session(listening, digest).put("serverExchangeId", accepted.getString("serverExchangeId")).put("carrierRequestId", carrierId)
        .put("exactResponseBase64Url", reply).put("deadlineAtUnixMs", deadline()),
    )
    assertEquals("sent", responded.getString("status"))
    assertEquals(reply, joiner.answer(exchanging).getString("exactResponseBase64Url"))
    assertEquals(true, joiner.send("closeOfflineHomeJoinC25WifiSessionAsync", session(joined, digest)).getBoolean("closed"))
    assertEquals(true, owner.send("closeOfflineHomeJoinC25WifiSessionAsync", session(listening, digest)).getBoolean("closed"))
  }

  // A listener's wait for a request that has not begun is retried on the same session, but a dialer's
  // exchange that timed out after sending closes its session, so a retry cannot read the late reply.
  @Test
  fun aTimedOutExchangeClosesTheDialersSessionWhileAListenersPollKeepsItsOwn() {
    val expiresAt = System.currentTimeMillis() + 600_000
    val transcript = transcript(expiresAt)
    val digest = transcript.getString("possessionTranscriptDigestBase64Url")
    val prepared = owner.send("prepareOfflineHomeJoinC25WifiListenerAsync", JSONObject(transcript.toString()).put("expiresAtUnixMs", expiresAt))
    val listening = prepared.getString("postPossessionSessionId")
    // This poll starts before any request is sent, and its deadline passes with nothing received.
    val polling = owner.begin("acceptOfflineHomeJoinC25WifiRequestAsync", session(listening, digest).put("deadlineAtUnixMs", deadline()))
    val endpoint = base64Url(canonical(prepared.getJSONObject("endpointDescriptor")))
    val joined = joiner.send("establishOfflineHomeJoinC25WifiSessionAsync", transcript.put("exactEndpointDescriptorBase64Url", endpoint)).getString("postPossessionSessionId")
    // The poll that timed out reports retryable, and the same listening session is polled again
    // below.
    assertEquals("retryable", owner.answer(polling).getString("status"))
    val accepting = owner.begin("acceptOfflineHomeJoinC25WifiRequestAsync", session(listening, digest).put("deadlineAtUnixMs", deadline()))
    val carrierId = randomId("request")
    val frame = base64Url(canonical(JSONObject().put("request_id", carrierId)))
    val exchange = session(joined, digest).put("carrierRequestId", carrierId).put("exactRequestBase64Url", frame)
    // A copy with a one-second deadline. The owner only responds after this send returns, so the
    // joiner's wait times out once its request is sent.
    val timedOut = JSONObject(exchange.toString()).put("deadlineAtUnixMs", System.currentTimeMillis() + 1_000)
    assertEquals("retryable", joiner.send("exchangeOfflineHomeJoinC25WifiAsync", timedOut).getString("status"))
    val accepted = owner.answer(accepting)
    // The owner responds late, after the joiner's exchange has already given up.
    owner.send(
      "respondOfflineHomeJoinC25WifiRequestAsync",
      session(listening, digest).put("serverExchangeId", accepted.getString("serverExchangeId")).put("carrierRequestId", carrierId)
        .put("exactResponseBase64Url", frame).put("deadlineAtUnixMs", deadline()),
    )
    // Retrying on the same session fails, because the session that timed out was closed.
    assertEquals("operation_failed", joiner.send("exchangeOfflineHomeJoinC25WifiAsync", exchange.put("deadlineAtUnixMs", deadline())).optString("errorCode"))
  }

  @Test
  fun aFailedTranscriptAnUnknownSessionAndAnOversizedFrameAreRefused() {
    val expiresAt = System.currentTimeMillis() + 600_000
    // Replacing the digest makes it differ from the SHA-256 of the exact response, and the log
    // names the stage that rejected it.
    val transcript = transcript(expiresAt).put("expiresAtUnixMs", expiresAt).put("possessionTranscriptDigestBase64Url", digest())
    assertEquals("operation_failed", owner.send("prepareOfflineHomeJoinC25WifiListenerAsync", transcript).getString("errorCode"))
    assertEquals(listOf("Offline Home Join C25 transcript rejected stage=phase_digest_binding"), ShadowLog.getLogsForTag("DaglyOfflineHomeJoinC25").map { it.msg })
    // A random session id that neither host created.
    val unknown = session(randomId("c25session"), digest())
    assertEquals("operation_failed", owner.send("acceptOfflineHomeJoinC25WifiRequestAsync", JSONObject(unknown.toString()).put("deadlineAtUnixMs", deadline())).getString("errorCode"))
    val carrierId = randomId("request")
    // 196_608 "x" characters of padding. On the same unknown session, this frame gives
    // malformed_payload rather than operation_failed.
    val oversized = base64Url(canonical(JSONObject().put("request_id", carrierId).put("padding", "x".repeat(196_608))))
    val exchange = unknown.put("carrierRequestId", carrierId).put("deadlineAtUnixMs", deadline()).put("exactRequestBase64Url", oversized)
    assertEquals("malformed_payload", joiner.send("exchangeOfflineHomeJoinC25WifiAsync", exchange).getString("errorCode"))
  }
}
