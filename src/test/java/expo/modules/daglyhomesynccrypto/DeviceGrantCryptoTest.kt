/*
 * Exercises the DaglyDeviceGrantCrypto module and the ble.session classes behind it. The areas
 * covered are key descriptors for each grant role and profile, possession proofs over canonical
 * challenge and descriptor JSON, and a local discovery secret wrapped to a recipient by HPKE. It
 * also covers governance, genesis, member, application and transport signatures, and capability
 * and known-answer reporting. Requests are canonical JSON strings with fixed home, realm, grant
 * and batch values. GrantKeys supplies key handles, descriptors and genesis heads. Answers are
 * checked by verifying the returned signature against the key's SPKI with
 * PossessionKeys.verifySignature, or by reading errorCode. Repeated request ids are expected to
 * return the stored answer.
 */
package expo.modules.daglyhomesynccrypto

import android.content.Intent
import android.security.keystore.KeyProperties
import ble.session.DeviceGrantSecretStore
import ble.session.HomeJoinAdmissionParser
import ble.session.OriginHeadSigner
import ble.session.PossessionKeys
import ble.session.SecureHardwareCheck
import example.Host
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DeviceGrantCryptoTest {
  private val host = Host.start()
  private val keys = PossessionKeys
  private val home = "home_" + "1".repeat(64)
  private val realm = "realm_" + "2".repeat(64)
  private val grant = "grant_" + "3".repeat(64)
  /**
   * The batch id is 32 bytes each equal to 5, in base64url.
   */
  private val batch = b64(ByteArray(32) { 5 })
  private val grantKeys = GrantKeys(host, home, realm)

  @After fun stop() = host.destroy()

  private fun b64(bytes: ByteArray) = keys.base64Url(bytes)

  /**
   * Requests are sent as canonical JSON, and the answer value is cast to String. A rejected call
   * has a null value, so the transport test calls host directly where it expects a rejection.
   */
  private fun call(function: String, request: JSONObject) =
    host.call("DaglyDeviceGrantCrypto.$function", keys.canonicalJson(request)).value as String

  private fun handle(role: String, profile: String, grantId: String = grant) = grantKeys.handle(grantId, role, profile)

  /**
   * Decodes der_spki from a descriptor answer so it can serve as the verification key.
   */
  private fun spki(answer: JSONObject) = keys.decodeBase64Strict(answer.getString("der_spki"))

  /**
   * Describes a test-side key the way the request descriptors expect. The fingerprint is the
   * SHA-256 of the SPKI. Bytes 26 up to 91 are the 65 bytes named public_sec1_65_bytes, taken from
   * the end of a secp256r1 SPKI from KeyPairGenerator.
   */
  private fun describe(spki: ByteArray) =
    JSONObject().put("der_spki", b64(spki)).put("fingerprint", b64(keys.sha256(spki))).put("public_sec1_65_bytes", b64(spki.copyOfRange(26, 91)))

  /**
   * request(4) has requestId "request_" followed by 64 fours. Every test starts from these common
   * fields and adds or removes its own.
   */
  private fun request(id: Int) = JSONObject().put("version", 1).put("requestId", "request_" + id.toString().repeat(64))
    .put("homeId", home).put("authorityRealmId", realm).put("grantId", grant).put("grantGeneration", "1").put("batchId", batch)

  /** A possession request whose descriptor holds [role]'s key as getOrCreateKeyDescriptorAsync describes it. */
  private fun possession(id: Int, role: String, profile: String, purpose: String, member: String = "membership"): JSONObject {
    // own is the descriptor getOrCreateKeyDescriptorAsync gives for this role, with suite set to
    // the profile, so that it matches the role's real key.
    val own = grantKeys.descriptor(grantKeys.describe(grant, role, profile)).put("suite", profile)
    val descriptor = JSONObject().put("grant_id", grant).put("generation_u64", "1").put("membership_id", member).put("home_person_id", "person")
    // role.take(4) picks which descriptor slot holds own: "appl" matches application_descriptor,
    // "tran" matches transport_descriptor and "reci" matches recipient_descriptor. The other two
    // slots get {"suite":"other"}.
    listOf("application_descriptor", "transport_descriptor", "recipient_descriptor").forEach { descriptor.put(it, if (it.startsWith(role.take(4))) own else JSONObject().put("suite", "other")) }
    // The challenge repeats member and person, so changing member changes both the challenge and
    // the descriptor.
    val challenge = JSONObject().put("home_id", home).put("authority_realm_id", realm).put("batch_id", batch).put("grant_id", grant)
      .put("new_generation_u64", "1").put("membership_id", member).put("home_person_id", "person")
    listOf("application", "transport", "recipient").forEach {
      // Each descriptor digest is the labeled hash of that descriptor's canonical bytes, so the
      // challenge commits to all three descriptors.
      challenge.put("${it}_descriptor_digest", b64(keys.labeledHash("device-grant-public-descriptor", keys.canonicalJsonBytes(descriptor.getJSONObject("${it}_descriptor")))))
    }
    // Challenge and descriptor are both sent as base64url of canonical bytes, and the key handle
    // comes from the same role and profile.
    return request(id).put("keyHandle", handle(role, profile)).put("keyRole", role).put("keyProfile", profile).put("purpose", purpose)
      .put("challengeBodyCanonicalBase64Url", b64(keys.canonicalJsonBytes(challenge))).put("newDescriptorCanonicalBase64Url", b64(keys.canonicalJsonBytes(descriptor)))
  }

  @Test
  fun capabilitiesQualificationTagAndKnownAnswerTests() {
    // The capability answer names its qualification gate.
    assertEquals("DHS_DEVICE_GRANT_CRYPTO_NATIVE_QUALIFIED", JSONObject(host.call("DaglyDeviceGrantCrypto.inspectCapabilitiesAsync").value as String).getString("qualificationGate"))
    // Without the intent extra, the run tag is empty.
    assertEquals("", host.call("DaglyDeviceGrantCrypto.physicalQualificationRunTagAsync").value)
    host.activity.intent = Intent().putExtra("DAGLY_DEVICE_GRANT_QUALIFICATION", "device_grant_replay_0a1b2c3d")
    // The extra "device_grant_replay_0a1b2c3d" comes back as "replay_0a1b2c3d", with its leading
    // "device_grant_" dropped.
    assertEquals("replay_0a1b2c3d", host.call("DaglyDeviceGrantCrypto.physicalQualificationRunTagAsync").value)
    // Five known-answer tests were logged under this tag since the host started, and each line
    // ends "=passed".
    val kats = ShadowLog.getLogsForTag("DaglyHomeSyncKAT").map { it.msg }
    assertEquals(5, kats.size)
    assertTrue(kats.toString(), kats.all { it.endsWith("=passed") })
  }

  @Test
  fun keyDescriptorIsAnsweredAgainAndABadCoordinateRefused() {
    // Describing the same governance key twice gives identical text, so the existing descriptor is
    // returned.
    assertEquals(grantKeys.describeGovernance(grant).toString(), grantKeys.describeGovernance(grant).toString())
    // The RSA-OAEP recipient profile is refused as malformed here.
    assertEquals("malformed_payload", grantKeys.describe(grant, "recipient", "DHS-RECIPIENT-RSA-OAEP-1").getString("errorCode"))
    val wrongHandle = handle("transport_auth", "DHS-TRANSPORT-AUTH-P256-1")
    // A transport handle offered for the governance role and profile does not bind, giving
    // binding_mismatch.
    assertEquals("binding_mismatch", grantKeys.describe(grant, "governance_authority", "DHS-GOVERNANCE-AUTHORITY-P256-1", wrongHandle).getString("errorCode"))
  }

  @Test
  fun aKeyHeldOnlyInSoftwareIsRefusedOnADevice() {
    // With security level SOFTWARE and these other arguments, the key is not acceptable.
    assertFalse(SecureHardwareCheck.INSTANCE.isAcceptableKey(35, KeyProperties.SECURITY_LEVEL_SOFTWARE, null, false))
  }

  @Test
  fun applicationKeyPossessionIsSignedOnceAndAChangedRequestIsRefused() {
    val request = possession(4, "application_signing", "DHS-APPLICATION-SIGNING-P256-1", "device-grant-application-key-possession-signature")
    val first = call("signApplicationKeyPossessionAsync", request)
    val response = JSONObject(first)
    // The SPKI is read back from the request's own application descriptor, so the signature is
    // checked against the key that the request describes.
    val spki = keys.decodeBase64Strict(JSONObject(String(keys.decodeBase64Strict(request.getString("newDescriptorCanonicalBase64Url")))).getJSONObject("application_descriptor").getString("der_spki"))
    assertTrue(first, keys.verifySignature(spki, keys.decodeBase64Strict(response.getString("signingDigestBase64Url")), keys.decodeBase64Strict(response.getString("signatureBase64Url"))))
    // Repeating the same request returns identical text.
    assertEquals(first, call("signApplicationKeyPossessionAsync", request))
    // Same request id 4, but membership is changed in both challenge and descriptor, which is
    // refused as replay_equivocation.
    val changed = possession(4, "application_signing", "DHS-APPLICATION-SIGNING-P256-1", "device-grant-application-key-possession-signature", "other-membership")
    assertEquals("replay_equivocation", JSONObject(call("signApplicationKeyPossessionAsync", changed)).getString("errorCode"))
    // A bare request without the possession fields is malformed for the transport signer.
    assertEquals("malformed_payload", JSONObject(call("signTransportKeyPossessionAsync", request(5))).getString("errorCode"))
  }

  @Test
  fun recipientKeyPossessionRoundTripsThroughTheRecipientKey() {
    // Recipient possession also needs recipientSuite.
    val request = possession(4, "recipient", "DHS-RECIPIENT-P256-HPKE-1", "device-grant-recipient-key-possession-challenge")
      .put("recipientSuite", "DHS-RECIPIENT-P256-HPKE-1")
    val response = JSONObject(call("createRecipientKeyPossessionAsync", request))
    assertTrue(response.toString(), response.getBoolean("ok"))
    // The confirmation that comes back is 32 bytes.
    assertEquals(32, keys.decodeBase64Strict(response.getString("confirmationBase64Url")).size)
  }

  @Test
  fun localDiscoverySecretIsMadeOnceAndWrappedToTheRecipient() {
    val created = JSONObject(call("createLocalDiscoverySecretAsync", request(4).put("generationU64", "7")))
    val commitment = created.getString("secretCommitmentBase64Url")
    // A second create under id 5 for generation 7 matches the first answer once requestId is
    // copied over. The secret, commitment and handle are therefore made once per generation.
    assertEquals(created.toString(), JSONObject(call("createLocalDiscoverySecretAsync", request(5).put("generationU64", "7"))).put("requestId", created.getString("requestId")).toString())
    // This recipient key is generated in the test, outside the keystore, so the test holds its
    // private key and can open the wrap.
    val recipient = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    val descriptor = describe(recipient.public.encoded).put("generation_u64", "1")
    // The wrap context binds home, realm, the commitment, the secret generation "7", the suite and
    // the recipient's fingerprint.
    val context = JSONObject().put("home_id", home).put("authority_realm_id", realm).put("secret_commitment", commitment)
      .put("secret_generation_u64", "7").put("recipient_suite_profile", "DHS-RECIPIENT-P256-HPKE-1")
      .put("recipient", JSONObject().put("recipient_suite", "DHS-RECIPIENT-P256-HPKE-1").put("recipient_key_fingerprint", descriptor.getString("fingerprint")).put("grant_generation_u64", "1"))
    val wrapped = JSONObject(call("wrapLocalDiscoverySecretAsync", request(6).put("secretHandle", created.getString("secretHandle"))
      .put("recipientSuite", "DHS-RECIPIENT-P256-HPKE-1").put("secretCommitmentBase64Url", commitment)
      .put("wrapContextCanonicalBase64Url", b64(keys.canonicalJsonBytes(context))).put("recipientDescriptorCanonicalBase64Url", b64(keys.canonicalJsonBytes(descriptor)))))
    val contextBytes = keys.canonicalJsonBytes(context)
    // Opening succeeds only if the module used the same labeled hashes of the context bytes as
    // HPKE info and AAD.
    val secret = keys.openHpke(recipient.private, recipient.public, "DHS-RECIPIENT-P256-HPKE-1", keys.decodeBase64Strict(wrapped.getString("wrappedSecretBase64Url")),
      keys.labeledHash("local-discovery-wrap-info", contextBytes), keys.labeledHash("local-discovery-wrap-aad", contextBytes))
    // The labeled hash of the unwrapped secret equals the commitment, so the right secret was
    // wrapped.
    assertEquals(commitment, b64(keys.labeledHash("local-discovery-secret-commitment", secret)))
  }

  @Test
  fun governanceEventIsSignedByTheAuthorityAndItsHeadRecorded() {
    // The authority is a second grant id (fours), separate from the grant the mutation names.
    val authority = "grant_" + "4".repeat(64)
    val profile = "DHS-GOVERNANCE-AUTHORITY-P256-1"
    val key = grantKeys.describeGovernance(authority)
    // The mutation's core names home, realm and grant as its primary.
    val mutation = JSONObject().put("tag", "device_grant").put("wrapper", JSONObject().put("core", JSONObject()
      .put("home_id", home).put("authority_realm_id", realm).put("primary_kind", "device_grant").put("primary_id", grant)))
    // The batch header lists the mutation's tag and its labeled digest, and the event carries the
    // header's labeled digest as batch_digest.
    val header = JSONObject().put("home_id", home).put("authority_realm_id", realm).put("batch_id", batch).put("ordered_mutation_tags_and_digests",
      JSONArray().put(JSONObject().put("tag", "device_grant").put("mutation_digest", b64(keys.labeledHash("governance-mutation", keys.canonicalJsonBytes(mutation))))))
    val event = JSONObject().put("home_id", home).put("authority_realm_id", realm).put("mutation_index", 0).put("mutation", mutation)
      .put("batch_header", header).put("batch_digest", b64(keys.labeledHash("governance-append-batch", keys.canonicalJsonBytes(header))))
      .put("prior_head", b64(ByteArray(32))).put("recovery_generation_u64", "1")
    // Signing uses the authority grant's governance key handle, at authority generation "1" and
    // mutation index 0.
    val response = JSONObject(call("signGovernanceEventAsync", request(4).put("keyHandle", handle("governance_authority", profile, authority))
      .put("keyRole", "governance_authority").put("keyProfile", profile).put("purpose", "governance-signature")
      .put("authorityGrantId", authority).put("authorityGrantGeneration", "1").put("mutationIndex", 0)
      .put("grantMutationCanonicalBase64Url", b64(keys.canonicalJsonBytes(mutation))).put("eventBodyCanonicalBase64Url", b64(keys.canonicalJsonBytes(event)))))
    assertTrue(response.toString(), keys.verifySignature(spki(key),
      keys.decodeBase64Strict(response.getString("signingDigestBase64Url")), keys.decodeBase64Strict(response.getString("signatureBase64Url"))))
    // Signing records the new governance head, so the index resolves an authority for home, realm
    // and generation "1" at that head.
    assertNotNull(GovernanceAuthorityIndex(RuntimeEnvironment.getApplication()).resolveAuthority(home, realm, "1", response.getString("governanceHeadBase64Url")))
  }

  @Test
  fun governancePayloadIsSignedWithTheGovernanceKeyAndMalformedOnesRefused() {
    val profile = "DHS-GOVERNANCE-AUTHORITY-P256-1"
    val key = grantKeys.describeGovernance(grant)
    val nonce = b64(ByteArray(32) { 6 })
    // A home-join invitation body, whose canonical bytes are signed through their domain-separated
    // digest.
    val body = keys.canonicalJsonBytes(JSONObject().put("schemaVersion", 1).put("invitationId", "invite_" + "7".repeat(64))
      .put("invitationNonceBase64Url", nonce).put("issuedAtUnixMs", 1).put("expiresAtUnixMs", 2)
      .put("homeScopeKey", JSONObject().put("homeId", home).put("authorityRealmId", realm)).put("membershipId", "membership_" + "8".repeat(64))
      .put("membershipGenerationU64", "1").put("deviceGrantId", grant).put("deviceGrantGenerationU64", "1").put("targetDeviceProofThumbprintBase64Url", nonce)
      .put("authority", JSONObject().put("governanceHead", "sha256:" + "9".repeat(64)).put("governanceKeyId", "key_" + "a".repeat(64)).put("governanceGenerationU64", "1"))
      .put("bootstrap", JSONObject().put("canonicalBytesBase64Url", nonce).put("digestBase64Url", nonce)))
    val digest = HomeJoinAdmissionParser.domainSeparatedDigest("Corvane/HOME-JOIN-INVITATION/v1", "home-join-invitation-signature", body)
    // batchId is removed and the body is sent with its digest. The signer is the grant's
    // governance key.
    val request = request(4).apply { remove("batchId") }.put("keyHandle", handle("governance_authority", profile))
      .put("purpose", "governance_offline_home_join_invitation").put("domainLabel", "home-join-invitation-signature")
      .put("canonicalBodyBase64Url", b64(body)).put("bodyDigestBase64Url", b64(digest))
    val response = JSONObject(call("signGovernancePayloadAsync", request))
    // This signature verifies over the body digest itself, not over a signingDigest from the
    // answer.
    assertTrue(response.toString(), keys.verifySignature(spki(key), digest, keys.decodeBase64Strict(response.getString("signatureBase64Url"))))
    // put changes the request in place; a digest that does not match the body is refused as
    // malformed.
    assertEquals("malformed_payload", JSONObject(call("signGovernancePayloadAsync", request.put("bodyDigestBase64Url", nonce))).getString("errorCode"))
  }

  @Test
  fun memberGovernanceEventIsSignedByTheAuthorityOfItsPriorHead() {
    // The prior head is the head of the grant's genesis, which gives the signature an authority to
    // resolve.
    val prior = grantKeys.genesis(grant, batch).getString("governanceHeadBase64Url")
    val key = grantKeys.describeGovernance(grant)
    val scope = JSONObject().put("home_id", home).put("authority_realm_id", realm).put("recovery_generation_u64", "0")
    // JSONObject(scope.toString()) parses a fresh copy, so later puts leave scope itself unchanged
    // for the next use.
    val mutation = JSONObject().put("tag", "device_grant").put("wrapper", JSONObject().put("core", JSONObject(scope.toString())
      .put("mutation_tag", "device_grant").put("batch_initial_prior_head", prior)))
    val entry = JSONObject().put("tag", "device_grant").put("mutation_digest", b64(keys.labeledHash("governance-mutation", keys.canonicalJsonBytes(mutation))))
    // The header lists two mutations, the same entry twice, starting at epoch 7 from the prior
    // head. The event signed here is index 0 of that batch.
    val header = JSONObject(scope.toString()).put("mutation_count", 2).put("first_epoch_u64", "7").put("initial_prior_head", prior)
      .put("batch_id", batch).put("ordered_mutation_tags_and_digests", JSONArray().put(entry).put(entry))
    val event = keys.canonicalJsonBytes(JSONObject(scope.toString()).put("prior_head", prior).put("mutation_index", 0).put("mutation_count", 2)
      .put("epoch_u64", "7").put("batch_header", header).put("batch_digest", b64(keys.labeledHash("governance-append-batch", keys.canonicalJsonBytes(header))))
      .put("mutation", mutation))
    // The requestId is bound to the event: "request_" followed by the labeled hash of the event
    // bytes, written as two lowercase hex digits per byte.
    val request = JSONObject().put("version", 1).put("requestId", "request_" + keys.labeledHash("governance-body", event).joinToString("") { "%02x".format(it) })
      .put("homeId", home).put("authorityRealmId", realm).put("recoveryGenerationU64", "0").put("priorGovernanceHeadBase64Url", prior)
      .put("primaryEventBodyBase64Url", b64(event)).put("eventBodyBase64Url", b64(event))
    val response = JSONObject(call("signMemberGovernanceEventAsync", request))
    assertTrue(response.toString(), keys.verifySignature(spki(key),
      keys.decodeBase64Strict(response.getString("signingDigestBase64Url")), keys.decodeBase64Strict(response.getString("signatureBase64Url"))))
    // A prior head that is not a valid base64url head is refused as malformed.
    assertEquals("malformed_payload", JSONObject(call("signMemberGovernanceEventAsync", request.put("priorGovernanceHeadBase64Url", "x"))).getString("errorCode"))
  }

  @Test
  fun genesisEventsAreSignedAndTheDiscoveryHeadRecorded() {
    val request = grantKeys.genesisRequest(grant, batch)
    val response = JSONObject(call("signGenesisGovernanceEventAsync", request))
    assertTrue(response.toString(), keys.verifySignature(spki(grantKeys.describeGovernance(grant)),
      keys.decodeBase64Strict(response.getString("signingDigestBase64Url")), keys.decodeBase64Strict(response.getString("signatureBase64Url"))))
    // The genesis head resolves at recovery generation "0".
    assertNotNull(GovernanceAuthorityIndex(RuntimeEnvironment.getApplication()).resolveAuthority(home, realm, "0", response.getString("governanceHeadBase64Url")))
    // eventIndex 2 is refused as malformed.
    assertEquals("malformed_payload", JSONObject(call("signGenesisGovernanceEventAsync", request.put("eventIndex", 2))).getString("errorCode"))
  }

  @Test
  fun applicationPayloadIsSignedWithTheApplicationKeyAndMalformedOnesRefused() {
    val profile = "DHS-APPLICATION-SIGNING-P256-1"
    val key = grantKeys.describe(grant, "application_signing", profile)
    val head = b64(ByteArray(32) { 9 })
    // The body is written with its keys sorted and no whitespace, so its raw bytes are already the
    // canonical form being hashed.
    val body = """{"authority_realm_id":"$realm","home_id":"$home","origin_grant_generation":"1","origin_grant_id":"$grant","origin_incarnation":"$head","root_32_bytes":"$head","selected_governance_head":"$head","tree_size_u64":"3"}"""
    val digest = keys.labeledHash("origin-tree-head", body.toByteArray())
    val request = JSONObject().put("version", 1).put("requestId", "request_" + "4".repeat(64)).put("homeId", home).put("authorityRealmId", realm)
      .put("grantId", grant).put("grantGeneration", "1").put("keyHandle", handle("application_signing", profile)).put("purpose", "application_origin_tree_head")
      .put("domainLabel", "origin-tree-head").put("canonicalBodyBase64Url", b64(body.toByteArray())).put("bodyDigestBase64Url", b64(digest))
    val response = JSONObject(call("signApplicationPayloadAsync", request))
    assertTrue(response.toString(), keys.verifySignature(spki(key), digest, keys.decodeBase64Strict(response.getString("signatureBase64Url"))))
    // Requests signed at the same time from several threads all wait their turn and are signed.
    val pool = Executors.newFixedThreadPool(8)
    // Eight copies differ only in requestId (5 to 12 as 64 hex digits). Each thread builds its own
    // OriginHeadSigner, and every answer must be ok.
    val answers = (5..12).map { n -> keys.canonicalJson(JSONObject(request.toString()).put("requestId", "request_" + "%064x".format(n))) }
      .map { pool.submit<String> { OriginHeadSigner(RuntimeEnvironment.getApplication()).signOriginHead(it) } }.map { it.get() }
    assertTrue(answers.toString(), answers.all { JSONObject(it).getBoolean("ok") })
    // A digest that does not match the body is refused as malformed.
    assertEquals("malformed_payload", JSONObject(call("signApplicationPayloadAsync", request.put("bodyDigestBase64Url", head))).getString("errorCode"))
  }

  @Test
  fun transportProofIsSignedWithTheTransportKeyOfTheResolvedGrantAndMalformedOnesRefused() {
    val profile = "DHS-TRANSPORT-AUTH-P256-1"
    // Secret generation 7 must exist before the sender tag below can be computed from it.
    call("createLocalDiscoverySecretAsync", request(4).put("generationU64", "7"))
    // Proving transport possession first makes the transport key the one this grant resolves to.
    assertTrue(JSONObject(call("signTransportKeyPossessionAsync", possession(5, "transport_auth", profile, "device-grant-transport-key-possession-signature"))).getBoolean("ok"))
    val key = grantKeys.describe(grant, "transport_auth", profile)
    // The callback returns a copy, so the test keeps the secret bytes after useSecret returns.
    val secret = DeviceGrantSecretStore(RuntimeEnvironment.getApplication()).useSecret(home, realm, grant, "1", "7") { it.copyOf() }!!
    val hello = b64(ByteArray(32) { 1 })
    val own = b64(ByteArray(32) { 2 })
    val peer = b64(ByteArray(32) { 3 })
    // The tag text is canonical JSON written by hand: sorted keys, no spaces.
    val tag = """{"grant_generation":"1","grant_id":"$grant","rendezvous_hello_digest":"$hello","role":"dialer","secret_generation":"7"}"""
    // The binding names the TLS parameters and both candidate envelope digests, and its labeled
    // digest goes into the body.
    val binding = keys.canonicalJsonBytes(JSONObject().put("dialer_nonce_32_bytes", hello).put("listener_nonce_32_bytes", hello).put("transport_binding", JSONObject()
      .put("kind", "tls").put("negotiated_cipher", "c").put("negotiated_tls_version", "v").put("tls_peers", "p").put("required", JSONObject()
        .put("candidate_possession_envelope_digests", JSONObject().put("dialer", own).put("listener", peer)).put("candidate_proof_digest", hello)
        .put("ip_candidate_route", "r").put("local_discovery_secret_generation", "7"))))
    val bindingDigest = b64(keys.labeledHash("session-connection-binding", binding))
    // The body embeds the transport key's exact SPKI and certificate as described for this grant.
    val body = keys.canonicalJsonBytes(JSONObject().put("home_id", home).put("authority_realm_id", realm).put("grant_id", grant)
      .put("grant_generation_u64", "1").put("transport_auth_generation_u64", "1").put("signer_role", "dialer").put("transport_auth_profile", profile)
      .put("connection_binding_32_bytes", bindingDigest).put("selected_recovery_governance_head", hello)
      .put("exact_transport_auth_der_spki", key.getString("der_spki")).put("exact_transport_auth_der_certificate", key.getString("der_certificate"))
      .put("own_candidate_possession_envelope_digest", own).put("peer_candidate_possession_envelope_digest", peer))
    val bodyDigest = keys.labeledHash("transport-auth-session-proof", body)
    // The sender tag is the HMAC, keyed by the discovery secret, of the labeled hash of the tag
    // text.
    val request = request(6).apply { remove("batchId") }.put("purpose", "transport_session_proof").put("domainLabel", "transport-auth-session-proof-signature")
      .put("carrierSessionId", "carrier_" + "5".repeat(64)).put("signerRole", "dialer").put("rendezvousHelloDigestBase64Url", hello)
      .put("candidateSenderTagBase64Url", b64(keys.hmacSha256(secret, keys.labeledHash("local-discovery-candidate-tag", tag.toByteArray()))))
      .put("connectionBindingCanonicalBase64Url", b64(binding)).put("connectionBindingDigestBase64Url", bindingDigest)
      .put("canonicalBodyBase64Url", b64(body)).put("bodyDigestBase64Url", b64(bodyDigest))
    val response = JSONObject(call("signTransportProofAsync", request))
    // The signed value is a second labeled hash over the body digest, with the signature domain
    // label.
    assertTrue(response.toString(), keys.verifySignature(spki(key),
      keys.labeledHash("transport-auth-session-proof-signature", bodyDigest), keys.decodeBase64Strict(response.getString("signatureBase64Url"))))
    // Here the mismatched digest rejects the call instead of resolving with an errorCode, so
    // resolved is checked directly.
    assertFalse(host.call("DaglyDeviceGrantCrypto.signTransportProofAsync", keys.canonicalJson(request.put("bodyDigestBase64Url", hello))).resolved)
  }
}
