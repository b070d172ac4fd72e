/*
 * Signs one event of a two-event governance batch (a genesis event, then a discovery event) with a
 * keystore key, after rebuilding the batch's digest and head chain from the request. handle checks
 * the request strictly, then passes it to runGuarded with three callbacks: perform signs,
 * validateOutcome re-checks a stored response before it is reused, and failure maps a guard code
 * to an error response. signGenesisEvent verifies the chain, loads the key, checks the creator
 * proof and signs the chosen event's signing digest. For event 1 it also records recovery. Every
 * key, decoding and guard operation goes through SecurityDependencies.
 */
package ble.session

import android.content.Context
import expo.modules.daglyhomesynccrypto.GovernanceAuthorityIndex
import java.io.IOException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import java.util.Base64
import org.json.JSONException
import org.json.JSONObject

/**
 * Every keystore, event-decoding and guard call goes through dependencies, so a test can supply
 * its own SecurityDependencies.
 */
class GenesisGovernanceSigner(private val dependencies: SecurityDependencies) {
  /**
   * Production path: a Context-backed CryptoBridge supplies the real keystore, index and guard
   * calls.
   */
  constructor(context: Context) : this(CryptoBridge(context))

  /**
   * A request that fails parseRequest is answered at once with malformed_payload and never reaches
   * runGuarded. parseJsonOrEmpty still lets the error echo a well-formed requestId and binding
   * when the text parses.
   */
  fun handle(exactRequestJson: String): String {
    val request = parseRequest(exactRequestJson)
      ?: return errorResponse("signGenesisGovernanceEventAsync", parseJsonOrEmpty(exactRequestJson), "malformed_payload", "home_sync_security_invalid")
    return dependencies.runGuarded(
      method = "signGenesisGovernanceEventAsync",
      request = request,
      exactRequestJson = exactRequestJson,
      failure = { failureResponse("signGenesisGovernanceEventAsync", request, it) },
      validateOutcome = { validateOutcome(request, it) },
      perform = { signGenesisEvent(request) },
    )
  }

  /**
   * Unpadded URL-safe output, so 32 bytes give 43 characters rather than 44 with a trailing '='.
   */
  private fun encodeBase64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

  // Echoes the request's binding fields, replacing malformed ones with zero placeholders.
  private fun binding(request: JSONObject): JSONObject = JSONObject()
    .put("homeId", request.optString("homeId").takeIf { HOME_ID.matches(it) } ?: DEFAULT_HOME_ID)
    .put("authorityRealmId", request.optString("authorityRealmId").takeIf { REALM_ID.matches(it) } ?: DEFAULT_REALM_ID)
    .put("grantId", request.optString("grantId").takeIf { GRANT_ID.matches(it) } ?: DEFAULT_GRANT_ID)
    .put("grantGeneration", "1")

  /**
   * Exact keys reject a stored binding with extra or missing fields. The values are compared as
   * canonical bytes against a binding rebuilt from the request, so key order in the stored text
   * does not matter.
   */
  private fun bindingMatches(binding: JSONObject, request: JSONObject): Boolean =
    binding.hasExactKeys(BINDING_KEYS) && MessageDigest.isEqual(canonicalBytes(binding), canonicalBytes(binding(request)))

  /**
   * Throws rather than returning null. Every caller sits inside a try that turns the exception
   * into null, false or an error response.
   */
  private fun canonicalBytes(value: Any): ByteArray =
    CanonicalJson.canonicalize(value)?.toByteArray(Charsets.UTF_8) ?: throw IllegalStateException("canonical JSON unavailable")

  /**
   * Any failed require, missing key or JSON error falls to the catch, so the only outcomes are a
   * fully checked request or null.
   */
  private fun parseRequest(value: String): JSONObject? = try {
    val bytes = value.toByteArray(Charsets.UTF_8)
    // Size and structure limits run before JSONObject parses anything. The size is measured in
    // UTF-8 bytes, so multi-byte text reaches the 131072 limit sooner than its character count
    // suggests.
    require(bytes.size <= MAX_REQUEST_BYTES && !JsonStructureChecker.INSTANCE.violatesSmallJsonLimits(value))
    val request = JSONObject(value)
    // Set equality means one missing or one extra field, such as a stray debug key, rejects the
    // whole request.
    require(request.hasExactKeys(GENESIS_KEYS) && request.getInt("version") == 1)
    require(REQUEST_ID.matches(request.getString("requestId")))
    require(HOME_ID.matches(request.getString("homeId")) && REALM_ID.matches(request.getString("authorityRealmId")) && GRANT_ID.matches(request.getString("grantId")) && request.getString("grantGeneration") == "1")
    require(HOME_KEY_HANDLE.matches(request.getString("keyHandle")))
    // batchId is only checked to be canonical base64url; the decoded bytes are discarded.
    decodeBase64Url(request.getString("batchId"))
    // 0 selects the genesis event and 1 the discovery event, which keeps later chain.events
    // lookups in range.
    require(request.getInt("eventIndex") in 0..1)
    request
  } catch (e: Exception) {
    null
  }

  /**
   * Used only to echo fields into an error. Input over the structure limits, or unparsable input,
   * yields an empty object, so the error carries the zero placeholder ids.
   */
  private fun parseJsonOrEmpty(value: String): JSONObject = try {
    if (JsonStructureChecker.INSTANCE.violatesSmallJsonLimits(value)) JSONObject() else JSONObject(value)
  } catch (e: Exception) {
    JSONObject()
  }

  // Accepts only canonical unpadded base64url.
  private fun decodeBase64Url(value: String): ByteArray {
    // The regex rejects '=' padding, '+', '/', whitespace and the empty string before decoding.
    require(Regex("^[A-Za-z0-9_-]+$").matches(value))
    // The round trip rejects non-canonical input: "AB" decodes to one zero byte that re-encodes as
    // "AA", so it fails. A lone trailing character makes the decoder throw.
    return Base64.getUrlDecoder().decode(value).also { require(encodeBase64Url(it) == value) }
  }

  /**
   * Compares key sets only, so field order is irrelevant but nested values are not looked at.
   */
  private fun JSONObject.hasExactKeys(expected: Set<String>): Boolean = keys().asSequence().toSet() == expected

  /**
   * A missing or malformed requestId is replaced by DEFAULT_REQUEST_ID, so the error response
   * always keeps the same shape.
   */
  private fun errorResponse(method: String, request: JSONObject, errorCode: String, safeMessageKey: String = "home_sync_security_unavailable"): String =
    JSONObject().put("version", 1).put("ok", false).put("method", method)
      .put("requestId", request.optString("requestId").takeIf { REQUEST_ID.matches(it) } ?: DEFAULT_REQUEST_ID)
      .put("binding", binding(request))
      .put("errorCode", errorCode)
      .put("safeMessageKey", safeMessageKey)
      .toString()

  /**
   * Every chain digest below passes through here with its own tag string, so the same bytes hashed
   * under governance-body and governance-head give different values.
   */
  private fun taggedDigest(tag: String, vararg parts: ByteArray): ByteArray = PossessionKeys.labeledHash(tag, *parts)

  /**
   * Order matters: the chain is verified before any key is loaded, and the creator proof is
   * checked before anything is signed. A bad batch therefore never touches the keystore signer.
   */
  private fun signGenesisEvent(request: JSONObject): String {
    val chain = verifyGenesisChain(request) ?: return errorResponse("signGenesisGovernanceEventAsync", request, "integrity_failure", "home_sync_security_recovery_required")
    // Any failure while loading the key, whatever its type, becomes key_unavailable.
    val entry = try { dependencies.loadPrivateKeyEntry(request.getString("homeId"), request.getString("authorityRealmId"), request.getString("grantId"), request.getString("grantGeneration"), request.getString("keyHandle")) } catch (e: Exception) { return errorResponse("signGenesisGovernanceEventAsync", request, "key_unavailable") }
    if (!verifyCreatorProof(request, chain.genesis, entry)) return errorResponse("signGenesisGovernanceEventAsync", request, "binding_mismatch", "home_sync_security_recovery_required")
    val event = chain.events[request.getInt("eventIndex")]
    val signature = try { dependencies.signDigest(entry, event.signingDigest) } catch (e: Exception) { return errorResponse("signGenesisGovernanceEventAsync", request, "operation_failed") }
    // Only the discovery event records recovery, with recovery generation "0" and the discovery
    // head. If recording fails, the signature already made is dropped and an error is returned.
    if (request.getInt("eventIndex") == 1) {
      val recorded = dependencies.recordRecovery(
        request.getString("homeId"),
        request.getString("authorityRealmId"),
        "0",
        encodeBase64Url(event.head),
        request.getString("grantId"),
        request.getString("grantGeneration"),
        entry,
      )
      if (!recorded) return errorResponse("signGenesisGovernanceEventAsync", request, "operation_failed", "home_sync_security_recovery_required")
    }
    // The success response carries the prior head, event digest, new head, signing digest and
    // signature, so the caller can check the chain link without repeating this work.
    return successResponse(request)
      .put("batchId", request.getString("batchId"))
      .put("keyHandle", request.getString("keyHandle"))
      .put("eventIndex", request.getInt("eventIndex"))
      .put("priorGovernanceHeadBase64Url", encodeBase64Url(event.prior))
      .put("eventDigestBase64Url", encodeBase64Url(event.eventDigest))
      .put("governanceHeadBase64Url", encodeBase64Url(event.head))
      .put("signingDigestBase64Url", encodeBase64Url(event.signingDigest))
      .put("signatureBase64Url", encodeBase64Url(signature))
      .toString()
  }

  /**
   * getString is safe here because parseRequest has already required a valid requestId.
   */
  @Throws(JSONException::class)
  private fun successResponse(request: JSONObject): JSONObject =
    JSONObject().put("version", 1).put("ok", true).put("method", "signGenesisGovernanceEventAsync")
      .put("requestId", request.getString("requestId")).put("binding", binding(request))

  // Rebuilds the genesis and discovery events of the batch and checks their digests and head chain.
  private fun verifyGenesisChain(request: JSONObject): Chain? {
    // Any exception, including a failed require, a missing field or an out-of-range array index,
    // makes the result null. signGenesisEvent maps null to integrity_failure and validateOutcome
    // to false.
    return try {
      val genesis = dependencies.parseJsonObject(request.getString("genesisEventBodyBase64Url")) ?: return null
      val discovery = dependencies.parseJsonObject(request.getString("discoveryEventBodyBase64Url")) ?: return null
      val homeId = request.getString("homeId")
      val realmId = request.getString("authorityRealmId")
      val batchId = request.getString("batchId")
      // Both bodies must name the request's home and realm, must be at recovery generation "0",
      // and must sit at epochs 0 and 1 and mutation indices 0 and 1, which fixes their order.
      require(genesis.getString("home_id") == homeId && discovery.getString("home_id") == homeId)
      require(genesis.getString("authority_realm_id") == realmId && discovery.getString("authority_realm_id") == realmId)
      require(genesis.getString("recovery_generation_u64") == "0" && discovery.getString("recovery_generation_u64") == "0")
      require(genesis.getString("epoch_u64") == "0" && discovery.getString("epoch_u64") == "1")
      require(genesis.getInt("mutation_index") == 0 && discovery.getInt("mutation_index") == 1)
      val genesisMutation = genesis.getJSONObject("mutation")
      val discoveryMutation = discovery.getJSONObject("mutation")
      require(genesisMutation.getString("tag") == "genesis" && discoveryMutation.getString("tag") == "local_discovery_secret_generation")
      val genesisHeader = genesis.getJSONObject("batch_header")
      val discoveryHeader = discovery.getJSONObject("batch_header")
      // The two events must carry byte-identical canonical batch headers, so the header fields
      // checked next hold for both.
      require(MessageDigest.isEqual(canonicalBytes(genesisHeader), canonicalBytes(discoveryHeader)))
      require(genesisHeader.getString("home_id") == homeId && genesisHeader.getString("authority_realm_id") == realmId)
      require(genesisHeader.getString("recovery_generation_u64") == "0" && genesisHeader.getString("batch_id") == batchId)
      require(genesisHeader.getString("initial_prior_head") == ZERO_HASH && genesisHeader.getString("first_epoch_u64") == "0")
      val genesisMutationDigest = taggedDigest("governance-mutation", canonicalBytes(genesisMutation))
      val discoveryMutationDigest = taggedDigest("governance-mutation", canonicalBytes(discoveryMutation))
      // The header's list must name genesis first and discovery second, each with the mutation
      // digest recomputed just above.
      val mutations = genesisHeader.getJSONArray("ordered_mutation_tags_and_digests")
      require(mutations.getJSONObject(0).getString("tag") == "genesis" && mutations.getJSONObject(0).getString("mutation_digest") == encodeBase64Url(genesisMutationDigest))
      require(mutations.getJSONObject(1).getString("tag") == "local_discovery_secret_generation" && mutations.getJSONObject(1).getString("mutation_digest") == encodeBase64Url(discoveryMutationDigest))
      // The batch digest is a tagged hash of the canonical header, and both bodies must quote it
      // exactly.
      val batchDigest = taggedDigest("governance-append-batch", canonicalBytes(genesisHeader))
      require(genesis.getString("batch_digest") == encodeBase64Url(batchDigest) && discovery.getString("batch_digest") == encodeBase64Url(batchDigest))
      // Genesis must start from ZERO_HASH, the same value the header declares as
      // initial_prior_head.
      val initialPrior = decodeBase64Url(ZERO_HASH)
      require(MessageDigest.isEqual(decodeBase64Url(genesis.getString("prior_head")), initialPrior))
      val genesisBodyDigest = taggedDigest("governance-body", canonicalBytes(genesis))
      // Head chain: genesisHead hashes the initial prior with the genesis body digest, and
      // discovery's prior_head must equal it. discoveryHead then hashes genesisHead with the
      // discovery body digest.
      val genesisHead = taggedDigest("governance-head", initialPrior, genesisBodyDigest)
      require(MessageDigest.isEqual(decodeBase64Url(discovery.getString("prior_head")), genesisHead))
      val discoveryBodyDigest = taggedDigest("governance-body", canonicalBytes(discovery))
      val discoveryHead = taggedDigest("governance-head", genesisHead, discoveryBodyDigest)
      // The discovery wrapper must point back to the genesis mutation digest and to the same
      // initial prior head.
      val wrapper = discoveryMutation.getJSONObject("wrapper")
      require(wrapper.getJSONObject("native_generation_body").getString("trigger_mutation_digest") == encodeBase64Url(genesisMutationDigest))
      require(wrapper.getJSONObject("core").getString("batch_initial_prior_head") == ZERO_HASH)
      // Each event's signing digest hashes its body digest with its own head, so a signature
      // commits to the event's place in the chain.
      Chain(genesis, listOf(
        Event(initialPrior, genesisBodyDigest, genesisHead, taggedDigest("governance-signature", genesisBodyDigest, genesisHead)),
        Event(genesisHead, discoveryBodyDigest, discoveryHead, taggedDigest("governance-signature", discoveryBodyDigest, discoveryHead)),
      ))
    } catch (e: Exception) {
      null
    }
  }

  // Checks that the genesis payload names this grant and key and carries a matching possession challenge.
  private fun verifyCreatorProof(request: JSONObject, genesis: JSONObject, entry: KeyStore.PrivateKeyEntry): Boolean = try {
    // Any missing object, wrong value or failed descriptor check falls to the catch and returns
    // false, which the caller reports as binding_mismatch.
    val wrapperPayload = genesis.getJSONObject("mutation").getJSONObject("wrapper").getJSONObject("payload")
    val creator = wrapperPayload.getJSONObject("creator_grant")
    require(creator.getString("grant_id") == request.getString("grantId") && creator.getString("generation_u64") == "1")
    val descriptor = wrapperPayload.getJSONObject("governance_authority_key").getJSONObject("descriptor")
    require(dependencies.verifyDescriptor(entry, descriptor))
    // The challenge is read from the entry at index 2 of signing_possession_proofs. A shorter
    // array throws, so the result is false.
    val challenge = wrapperPayload.getJSONArray("signing_possession_proofs").getJSONObject(2).getJSONObject("challenge_body")
    require(challenge.getString("home_id") == request.getString("homeId") && challenge.getString("authority_realm_id") == request.getString("authorityRealmId"))
    require(challenge.getString("batch_id") == request.getString("batchId") && challenge.getString("grant_id") == request.getString("grantId"))
    // The challenge must hold the tagged digest of this descriptor, the same one verifyDescriptor
    // has just matched to the loaded key.
    require(challenge.getString("public_descriptor_digest") == encodeBase64Url(taggedDigest("genesis-public-descriptor", canonicalBytes(descriptor))))
    true
  } catch (e: Exception) {
    false
  }

  // Checks a stored outcome against the request before it is replayed.
  private fun validateOutcome(request: JSONObject, outcome: String): Boolean {
    // Returns false instead of throwing, so any malformed stored outcome counts as not matching.
    return try {
      val bytes = outcome.toByteArray(Charsets.UTF_8)
      // A stored response may be at most 8192 bytes, far below the 131072-byte request limit.
      require(bytes.size <= MAX_RESPONSE_BYTES && !JsonStructureChecker.INSTANCE.violatesSmallJsonLimits(outcome))
      val response = JSONObject(outcome)
      require(response.getInt("version") == 1 && response.getString("method") == "signGenesisGovernanceEventAsync")
      require(response.getString("requestId") == request.getString("requestId"))
      require(bindingMatches(response.getJSONObject("binding"), request))
      // An error outcome is accepted when its keys are exact and its errorCode is one of
      // ERROR_CODES; safeMessageKey is not compared.
      if (!response.getBoolean("ok")) return response.hasExactKeys(ERROR_RESPONSE_KEYS) && response.getString("errorCode") in ERROR_CODES
      require(response.hasExactKeys(SUCCESS_KEYS) && response.getString("batchId") == request.getString("batchId"))
      require(response.getString("keyHandle") == request.getString("keyHandle") && response.getInt("eventIndex") == request.getInt("eventIndex"))
      // Digests are recomputed from the request rather than taken from the stored text, so a
      // stored success must agree with the current bodies.
      val chain = verifyGenesisChain(request) ?: return false
      val event = chain.events[request.getInt("eventIndex")]
      require(response.getString("priorGovernanceHeadBase64Url") == encodeBase64Url(event.prior) && response.getString("eventDigestBase64Url") == encodeBase64Url(event.eventDigest))
      require(response.getString("governanceHeadBase64Url") == encodeBase64Url(event.head) && response.getString("signingDigestBase64Url") == encodeBase64Url(event.signingDigest))
      val entry = dependencies.loadPrivateKeyEntry(request.getString("homeId"), request.getString("authorityRealmId"), request.getString("grantId"), request.getString("grantGeneration"), request.getString("keyHandle"))
      // The stored signature is verified with the public key from the loaded key's certificate, in
      // encoded DER form, over the recomputed signing digest.
      dependencies.verifySignature(entry.certificate.publicKey.encoded, event.signingDigest, decodeBase64Url(response.getString("signatureBase64Url")))
    } catch (e: Exception) {
      false
    }
  }

  /**
   * Only replay_equivocation is renamed, to integrity_failure. Any other code passes through
   * unchanged with the default safeMessageKey.
   */
  private fun failureResponse(method: String, request: JSONObject, code: String) = errorResponse(method, request, if (code == "replay_equivocation") "integrity_failure" else code)

  /**
   * Every effect on keys, stored state or the guard goes through these methods. handle,
   * signGenesisEvent, verifyCreatorProof and validateOutcome call no keystore or index code
   * directly.
   */
  interface SecurityDependencies {
    @Throws(JSONException::class)
    fun parseJsonObject(encoded: String): JSONObject?
    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, UnrecoverableEntryException::class, CertificateException::class)
    fun loadPrivateKeyEntry(homeId: String, realmId: String, grantId: String, generation: String, handle: String): KeyStore.PrivateKeyEntry
    fun verifyDescriptor(entry: KeyStore.PrivateKeyEntry, descriptor: JSONObject): Boolean
    fun signDigest(entry: KeyStore.PrivateKeyEntry, digest: ByteArray): ByteArray
    fun verifySignature(derSpki: ByteArray, digest: ByteArray, signature: ByteArray): Boolean
    // Called only for event index 1, with selectedHead as the base64url discovery head. A false
    // result turns the response into operation_failed.
    fun recordRecovery(homeId: String, realmId: String, recoveryGeneration: String, selectedHead: String, grantId: String, generation: String, entry: KeyStore.PrivateKeyEntry): Boolean
    // Receives the parsed request and its exact text together with the failure, validateOutcome
    // and perform callbacks, and returns whatever JSON string it settles on.
    fun runGuarded(method: String, request: JSONObject, exactRequestJson: String, failure: (String) -> String, validateOutcome: (String) -> Boolean, perform: () -> String): String
  }

  /**
   * events holds two entries: index 0 is genesis and index 1 is discovery, matching eventIndex.
   */
  private data class Chain(val genesis: JSONObject, val events: List<Event>)
  /**
   * prior and head are the chain links before and after the event; signingDigest is the exact
   * value that gets signed.
   */
  private data class Event(val prior: ByteArray, val eventDigest: ByteArray, val head: ByteArray, val signingDigest: ByteArray)

  companion object {
    /**
     * 131072 bytes is 128 KiB, measured on the UTF-8 encoding of the request text.
     */
    private const val MAX_REQUEST_BYTES = 131072
    private const val MAX_RESPONSE_BYTES = 8192
    /**
     * Used both as a base64url string compared with header and wrapper fields and, once decoded,
     * as the genesis prior head.
     */
    private const val ZERO_HASH = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA"
    /**
     * Each identifier is a fixed prefix plus exactly 64 lowercase hex digits. Uppercase hex or any
     * other length is rejected.
     */
    private val REQUEST_ID = Regex("^request_[0-9a-f]{64}$")
    private val HOME_ID = Regex("^home_[0-9a-f]{64}$")
    private val REALM_ID = Regex("^realm_[0-9a-f]{64}$")
    private val GRANT_ID = Regex("^grant_[0-9a-f]{64}$")
    private val HOME_KEY_HANDLE = Regex("^homekey_[0-9a-f]{64}$")
    /**
     * The eleven keys a request must have, no more and no fewer.
     */
    private val GENESIS_KEYS = setOf("version", "requestId", "homeId", "authorityRealmId", "grantId", "grantGeneration", "batchId", "keyHandle", "eventIndex", "genesisEventBodyBase64Url", "discoveryEventBodyBase64Url")
    private val BINDING_KEYS = setOf("homeId", "authorityRealmId", "grantId", "grantGeneration")
    private val SUCCESS_KEYS = setOf("version", "ok", "method", "requestId", "binding", "batchId", "keyHandle", "eventIndex", "priorGovernanceHeadBase64Url", "eventDigestBase64Url", "governanceHeadBase64Url", "signingDigestBase64Url", "signatureBase64Url")
    private val ERROR_RESPONSE_KEYS = setOf("version", "ok", "method", "requestId", "binding", "errorCode", "safeMessageKey")
    /**
     * The five codes a stored error outcome may carry and still pass validateOutcome.
     */
    private val ERROR_CODES = setOf("malformed_payload", "binding_mismatch", "key_unavailable", "integrity_failure", "operation_failed")
    /**
     * The placeholders have the same shape as real ids, so they still match REQUEST_ID, HOME_ID,
     * REALM_ID and GRANT_ID.
     */
    private val DEFAULT_REQUEST_ID = "request_" + "0".repeat(64)
    private val DEFAULT_HOME_ID = "home_" + "0".repeat(64)
    private val DEFAULT_REALM_ID = "realm_" + "0".repeat(64)
    private val DEFAULT_GRANT_ID = "grant_" + "0".repeat(64)
  }

  /**
   * Binds each dependency to CanonicalJson, PossessionKeys, GovernanceAuthorityIndex or
   * ReplayJournalGuard using the held Context.
   */
  private class CryptoBridge(private val context: Context) : SecurityDependencies {
    @Throws(JSONException::class)
    override fun parseJsonObject(encoded: String) = CanonicalJson.decodeEvent(encoded)
    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, UnrecoverableEntryException::class, CertificateException::class)
    override fun loadPrivateKeyEntry(homeId: String, realmId: String, grantId: String, generation: String, handle: String) = PossessionKeys.loadGovernanceKeyWithHandle(homeId, realmId, grantId, generation, handle)
    /**
     * Any exception from PossessionKeys.verifyDescriptor becomes false, so a bad descriptor never
     * throws into verifyCreatorProof.
     */
    override fun verifyDescriptor(entry: KeyStore.PrivateKeyEntry, descriptor: JSONObject) = try { PossessionKeys.verifyDescriptor(entry, descriptor, true); true } catch (e: Exception) { false }
    override fun signDigest(entry: KeyStore.PrivateKeyEntry, digest: ByteArray) = PossessionKeys.signDigest(entry, digest)
    override fun verifySignature(derSpki: ByteArray, digest: ByteArray, signature: ByteArray) = PossessionKeys.verifySignature(derSpki, digest, signature)
    /**
     * A new GovernanceAuthorityIndex is created on each call, and its verifyAuthorityGrant result
     * is the recorded flag.
     */
    override fun recordRecovery(homeId: String, realmId: String, recoveryGeneration: String, selectedHead: String, grantId: String, generation: String, entry: KeyStore.PrivateKeyEntry) =
      GovernanceAuthorityIndex(context).verifyAuthorityGrant(homeId, realmId, recoveryGeneration, selectedHead, grantId, generation, entry)
    /**
     * The shared guard instance receives the callbacks unchanged, with null as its final argument.
     */
    override fun runGuarded(method: String, request: JSONObject, exactRequestJson: String, failure: (String) -> String, validateOutcome: (String) -> Boolean, perform: () -> String) =
      ReplayJournalGuard.instance.guardedExecute(context, method, request, exactRequestJson, failure, validateOutcome, perform, null)
  }
}
