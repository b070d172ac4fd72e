/*
 * Exposes native device-grant cryptography to JavaScript as an Expo module, and every call takes
 * and returns a JSON string. Key-possession, discovery-secret and governance-event requests first
 * go through parseExact. It enforces an exact key set and identifier formats, and it cross-checks
 * the request against the decoded canonical bodies. The request is then handed to
 * ReplayJournalGuard along with callbacks that dispatch to DeviceGrantBridge and check the answer
 * with validateResponse. describeKey answers public key descriptors from PossessionKeys, while the
 * genesis, member-governance, payload, origin-head and transport-proof calls go straight to their
 * own handlers. failure() shapes every rejection, and its binding block is also the reference that
 * provider responses are compared against.
 */
package expo.modules.daglyhomesynccrypto

import android.content.Context
import android.os.Process
import android.util.Base64
import android.util.Log
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import ble.session.CanonicalJson
import ble.session.JsonStructureChecker
import ble.session.OriginHeadSigner
import ble.session.PossessionKeys
import ble.session.DeviceGrantBridge
import ble.session.EphemeralIdentity
import ble.session.GenesisGovernanceSigner
import ble.session.GovernanceSigner
import ble.session.ReplayJournalGuard
import ble.session.TransportProofRequestHandler
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.math.BigInteger
import java.security.interfaces.ECPublicKey

class DaglyDeviceGrantCryptoModule : Module() {

  @Volatile
  private var pendingKillMethod: String? = null

  override fun definition() = ModuleDefinition {
    Name("DaglyDeviceGrantCrypto")

    // Runs the known-answer self-tests once, when the module is created, and only logs passed or
    // failed. A failed test does not stop any method from being registered or called.
    OnCreate {
      Log.i("DaglyHomeSyncKAT", "ordinary-grant-crypto-v1=" + if (PossessionKeys.runGrantKat()) "passed" else "failed")
      Log.i("DaglyHomeSyncKAT", "local-discovery-candidate-tag-v1=" + if (PossessionKeys.runCandidateTagKat()) "passed" else "failed")
      Log.i("DaglyHomeSyncKAT", "local-discovery-candidate-possession-envelope-v1=" + if (PossessionKeys.runCandidateSignatureKat()) "passed" else "failed")
      Log.i("DaglyHomeSyncKAT", "local-discovery-candidate-possession-provider-v1=" + if (LocalDiscoveryCrypto.selfTest()) "passed" else "failed")
      Log.i(
        "DaglyHomeSyncKAT",
        "ephemeral-tls-certificate-p256-v1=" + if (EphemeralIdentity.selfCheck()) "passed" else "failed"
      )
    }

    // Declared as a synchronous Function rather than an AsyncFunction, so JavaScript gets the
    // static capability JSON directly.
    Function("inspectCapabilitiesAsync") {
      buildCapabilities().toString()
    }

    Function("physicalQualificationRunTagAsync") {
      val activity = appContext.currentActivity
      // With no current activity or no such extra, the empty string fails the pattern and the call
      // answers "".
      val rawIntentTag = activity?.intent?.getStringExtra("DAGLY_DEVICE_GRANT_QUALIFICATION") ?: ""
      // A tag that does not match returns "" and leaves any earlier pendingKillMethod untouched.
      val allowedExtra = qualificationTagPattern.matchEntire(rawIntentTag) ?: return@Function ""
      // Only the crash_create prefix arms the kill, and only for createLocalDiscoverySecretAsync;
      // any other matching tag disarms it. For example, "device_grant_crash_create_0a1b2c3d" arms
      // the kill and answers "0a1b2c3d".
      pendingKillMethod = if (allowedExtra.groupValues[1] == "crash_create") "createLocalDiscoverySecretAsync" else null
      // The replay prefix is kept in the answer: "device_grant_replay_0a1b2c3d" gives
      // "replay_0a1b2c3d", while "device_grant_0a1b2c3d" gives "0a1b2c3d".
      if (allowedExtra.groupValues[1] == "replay") "replay_${allowedExtra.groupValues[2]}" else allowedExtra.groupValues[2]
    }

    // Descriptor requests bypass runMethod and the replay journal; describeKey validates and
    // answers by itself.
    AsyncFunction("getOrCreateKeyDescriptorAsync") { payload: String ->
      describeKey(payload)
    }

    // This and the next five methods share runMethod: schema and semantic check, replay journal,
    // provider dispatch, then response check.
    AsyncFunction("signApplicationKeyPossessionAsync") { payload: String ->
      runMethod("signApplicationKeyPossessionAsync", payload)
    }

    AsyncFunction("signTransportKeyPossessionAsync") { payload: String ->
      runMethod("signTransportKeyPossessionAsync", payload)
    }

    AsyncFunction("createRecipientKeyPossessionAsync") { payload: String ->
      runMethod("createRecipientKeyPossessionAsync", payload)
    }

    AsyncFunction("createLocalDiscoverySecretAsync") { payload: String ->
      runMethod("createLocalDiscoverySecretAsync", payload)
    }

    AsyncFunction("wrapLocalDiscoverySecretAsync") { payload: String ->
      runMethod("wrapLocalDiscoverySecretAsync", payload)
    }

    AsyncFunction("signGovernanceEventAsync") { payload: String ->
      runMethod("signGovernanceEventAsync", payload)
    }

    // The remaining handlers receive the raw payload without parseExact or the replay journal.
    // requireContext throws here instead of returning a failure JSON.
    AsyncFunction("signGenesisGovernanceEventAsync") { payload: String ->
      GenesisGovernanceSigner(requireContext()).handle(payload)
    }

    AsyncFunction("signMemberGovernanceEventAsync") { payload: String ->
      GovernanceEventHandler(requireContext()).handleRequest(payload)
    }

    AsyncFunction("signGovernancePayloadAsync") { payload: String ->
      GovernanceSigner(requireContext()).handleSignRequest(payload)
    }

    AsyncFunction("signApplicationPayloadAsync") { payload: String ->
      OriginHeadSigner(requireContext()).signOriginHead(payload)
    }

    AsyncFunction("signTransportProofAsync") { payload: String ->
      TransportProofRequestHandler(requireContext()).handleRequest(payload).toString()
    }
  }

  /**
   * Unlike runMethod, which answers an operation_failed JSON when the context is missing, this
   * throws, so the Expo promise rejects.
   */
  private fun requireContext(): Context =
    appContext.reactContext ?: throw IllegalStateException("Device grant crypto context is unavailable")

  /**
   * Makes the grant key of the request's coordinate, or finds it again, and answers its public
   * descriptor in the encodings PossessionKeys.verifyDescriptor reads; a transport key also gives
   * the DER certificate that the transport proof binds.
   */
  private fun describeKey(payload: String): String {
    val method = "getOrCreateKeyDescriptorAsync"
    val request = try {
      // Accepted only if all of these hold: the payload passes the small-JSON limits, version is
      // the integer 1, the key set is exactly these eight names, and every identifier matches its
      // prefixed 64-hex pattern. The role/profile pair must also be in describableKeys, so role
      // recipient with DHS-RECIPIENT-RSA-OAEP-1 is rejected here even though parseExact accepts
      // that suite.
      JSONObject(payload).takeIf {
        !JsonStructureChecker.INSTANCE.violatesSmallJsonLimits(payload) && it.opt("version") == 1 &&
          it.keys().asSequence().toSet() == setOf("version", "homeId", "authorityRealmId", "grantId", "grantGeneration", "keyHandle", "keyRole", "keyProfile") &&
          pattern("home", it.opt("homeId")) && pattern("realm", it.opt("authorityRealmId")) && pattern("grant", it.opt("grantId")) &&
          generation(it.opt("grantGeneration")) && pattern("homekey", it.opt("keyHandle")) &&
          it.opt("keyRole") to it.opt("keyProfile") in describableKeys
      }
    } catch (_: JSONException) {
      // A parse error and a failed takeIf both produce the same malformed_payload answer. It is
      // built from an empty object, so its binding uses failure()'s defaults rather than echoing
      // unchecked input.
      null
    } ?: return failure(method, JSONObject(), "malformed_payload", "home_sync_device_grant_crypto_invalid")
    // All five fields were checked above as strings, so getString cannot fail here; destructuring
    // works because List supplies component functions for its first five elements.
    val (home, realm, grant, generation, handle) = listOf("homeId", "authorityRealmId", "grantId", "grantGeneration", "keyHandle").map(request::getString)
    val role = request.getString("keyRole")
    val entry = try {
      // For governance keys, the coordinate is passed to the create call, and the requested handle
      // is passed only to the load call that follows.
      if (role == "governance_authority") {
        PossessionKeys.getOrCreateGovernanceKey(home, realm, grant, generation)
        PossessionKeys.loadGovernanceKeyWithHandle(home, realm, grant, generation, handle)
      } else {
        PossessionKeys.getOrCreatePossessionKey(home, realm, grant, generation, role, request.getString("keyProfile"), handle)
      }
    } catch (_: IllegalArgumentException) {
      // IllegalArgumentException is reported as a binding mismatch with the invalid message key;
      // any other exception means the key is unavailable.
      return failure(method, request, "binding_mismatch", "home_sync_device_grant_crypto_invalid")
    } catch (_: Exception) {
      return failure(method, request, "key_unavailable", "home_sync_device_grant_crypto_unavailable")
    }
    // The SPKI encoding of the certificate's public key is used twice: once raw and once as its
    // SHA-256 fingerprint. The SEC1 point comes from the same key cast to ECPublicKey.
    val spki = entry.certificate.publicKey.encoded
    // Only transport_auth descriptors also carry the full DER certificate, added by the apply
    // block at the end.
    return JSONObject().put("version", 1).put("ok", true).put("method", method)
      .put("keyHandle", handle).put("keyRole", role).put("keyProfile", request.getString("keyProfile"))
      .put("der_spki", PossessionKeys.base64Url(spki))
      .put("fingerprint", PossessionKeys.base64Url(PossessionKeys.sha256(spki)))
      .put("public_sec1_65_bytes", PossessionKeys.base64Url(PossessionKeys.encodePoint(entry.certificate.publicKey as ECPublicKey)))
      .apply { if (role == "transport_auth") put("der_certificate", PossessionKeys.base64Url(entry.certificate.encoded)) }
      .toString()
  }

  private fun runMethod(method: String, payload: String): String {
    // Any schema or semantic rejection yields malformed_payload built from an empty object, so the
    // default binding is used instead of request fields.
    val request = parseExact(method, payload)
      ?: return failure(method, JSONObject(), "malformed_payload", "home_sync_device_grant_crypto_invalid")
    val context = appContext.reactContext
      ?: return failure(method, request, "operation_failed", "home_sync_device_grant_crypto_unavailable")
    // The guard receives the parsed request, the raw payload text and four callbacks. These are a
    // failure builder for the codes it chooses, validateResponse to judge provider output, the
    // provider call itself, and the qualification kill hook.
    return ReplayJournalGuard.instance.guardedExecute(
      context,
      method,
      request,
      payload,
      { code: String -> failure(method, request, code, "home_sync_device_grant_crypto_unavailable") },
      { response: String -> validateResponse(method, request, response) },
      { executeWithProvider(context, method, request) },
      { killAfterProviderIfQualified(method) }
    )
  }

  /**
   * Uses the same exception mapping as describeKey, except that other exceptions report
   * operation_failed. Every branch yields a JSON string, so the guard always has something to
   * validate.
   */
  private fun executeWithProvider(context: Context, method: String, request: JSONObject): String =
    try {
      DeviceGrantBridge(context).dispatch(method, request).toString()
    } catch (_: IllegalArgumentException) {
      failure(method, request, "binding_mismatch", "home_sync_device_grant_crypto_invalid")
    } catch (_: Exception) {
      failure(method, request, "operation_failed", "home_sync_device_grant_crypto_unavailable")
    }

  // Qualification runs can request a crash between the provider call and the journal write.
  private fun killAfterProviderIfQualified(method: String) {
    // Matches on the method name, so a kill armed for createLocalDiscoverySecretAsync never fires
    // during any other method.
    if (pendingKillMethod == method) {
      pendingKillMethod = null
      Log.i("DaglyHomeSyncDeviceGrant", "ordinary-grant-methods-v1=kill-after-provider-before-journal:method=$method")
      Process.killProcess(Process.myPid())
    }
  }

  private fun parseExact(method: String, payload: String): JSONObject? {
    return try {
      // The small-JSON limit check runs on the raw text before JSONObject parses it.
      if (JsonStructureChecker.INSTANCE.violatesSmallJsonLimits(payload)) return null
      val root = JSONObject(payload)
      val common = setOf("version", "requestId", "homeId", "authorityRealmId", "grantId", "grantGeneration", "batchId")
      // An unexpected method name throws from error(), and the catch below turns that into null.
      val expectedKeys = when (method) {
        "signApplicationKeyPossessionAsync" -> common + listOf("keyHandle", "keyRole", "keyProfile", "purpose", "challengeBodyCanonicalBase64Url", "newDescriptorCanonicalBase64Url")
        "signTransportKeyPossessionAsync" -> common + listOf("keyHandle", "keyRole", "keyProfile", "purpose", "challengeBodyCanonicalBase64Url", "newDescriptorCanonicalBase64Url")
        "createRecipientKeyPossessionAsync" -> common + listOf("keyHandle", "keyRole", "keyProfile", "purpose", "recipientSuite", "challengeBodyCanonicalBase64Url", "newDescriptorCanonicalBase64Url")
        "createLocalDiscoverySecretAsync" -> common + "generationU64"
        "wrapLocalDiscoverySecretAsync" -> common + listOf("secretHandle", "recipientSuite", "wrapContextCanonicalBase64Url", "recipientDescriptorCanonicalBase64Url", "secretCommitmentBase64Url")
        "signGovernanceEventAsync" -> common + listOf("keyHandle", "keyRole", "keyProfile", "purpose", "authorityGrantId", "authorityGrantGeneration", "mutationIndex", "grantMutationCanonicalBase64Url", "eventBodyCanonicalBase64Url")
        else -> error("unknown method")
      }
      // Key sets must match exactly, so a missing or extra field rejects the request. Version must
      // equal the integer 1, so a string "1" or a number 1.0 fails.
      if (root.keys().asSequence().toSet() != expectedKeys || root.opt("version") != 1) return null
      if (!pattern("request", root.opt("requestId")) ||
        !pattern("home", root.opt("homeId")) ||
        !pattern("realm", root.opt("authorityRealmId")) ||
        !pattern("grant", root.opt("grantId"))
      ) return null
      // batchId must decode to exactly 32 bytes, which is 43 unpadded base64url characters.
      if (!generation(root.opt("grantGeneration")) || !isBase64UrlOfSize(root.opt("batchId"), 32, 32)) return null
      // Each method starting with sign, plus createRecipientKeyPossessionAsync, carries keyHandle;
      // the two local-discovery methods do not.
      if ((method.startsWith("sign") || method == "createRecipientKeyPossessionAsync") && !pattern("homekey", root.opt("keyHandle"))) return null
      if ((method.startsWith("sign") || method == "createRecipientKeyPossessionAsync") && !keyRolesMatch(method, root)) return null
      // Applies to the three key-possession methods; each canonical body must decode to between 2
      // and 65536 bytes.
      if (method.endsWith("KeyPossessionAsync") && (
          !isBase64UrlWithinLimit(root.opt("challengeBodyCanonicalBase64Url")) ||
            !isBase64UrlWithinLimit(root.opt("newDescriptorCanonicalBase64Url"))
          )
      ) return null
      // Both recipient-facing methods restrict the suite to the two values in isRecipientSuite.
      if ((method == "createRecipientKeyPossessionAsync" || method == "wrapLocalDiscoverySecretAsync") && !isRecipientSuite(root.opt("recipientSuite"))) return null
      if (method == "createLocalDiscoverySecretAsync" && !generation(root.opt("generationU64"))) return null
      // The secret handle uses the same 64-hex pattern with a secret prefix, and the commitment
      // must be exactly 32 bytes.
      if (method == "wrapLocalDiscoverySecretAsync" && (
          !pattern("secret", root.opt("secretHandle")) ||
            !isBase64UrlWithinLimit(root.opt("wrapContextCanonicalBase64Url")) ||
            !isBase64UrlWithinLimit(root.opt("recipientDescriptorCanonicalBase64Url")) ||
            !isBase64UrlOfSize(root.opt("secretCommitmentBase64Url"), 32, 32)
          )
      ) return null
      // mutationIndex must be the integer 0 or 1; verifySemantics then applies a separate rule to
      // each index.
      if (method == "signGovernanceEventAsync" && (
          !pattern("grant", root.opt("authorityGrantId")) ||
            !generation(root.opt("authorityGrantGeneration")) ||
            (root.opt("mutationIndex") != 0 && root.opt("mutationIndex") != 1) ||
            !isBase64UrlWithinLimit(root.opt("grantMutationCanonicalBase64Url")) ||
            !isBase64UrlWithinLimit(root.opt("eventBodyCanonicalBase64Url"))
          )
      ) return null
      // Format checks come first so that verifySemantics can read identifier fields already known
      // to be present and well formed.
      if (!verifySemantics(method, root)) return null
      root
    } catch (_: Exception) {
      null
    }
  }

  /**
   * The value must be the prefix, an underscore and exactly 64 lowercase hex digits; uppercase hex
   * or a 63-digit tail fails.
   */
  private fun pattern(prefix: String, value: Any?): Boolean =
    value is String && Regex("^${prefix}_[0-9a-f]{64}$").matches(value)

  /**
   * Accepts a decimal string with no leading zero and 1 to 20 digits, then caps it at
   * maxGeneration. "0" and "01" fail the pattern; "18446744073709551616" passes the pattern but
   * fails the comparison.
   */
  private fun generation(value: Any?): Boolean {
    if (value !is String || !Regex("^[1-9][0-9]{0,19}$").matches(value)) return false
    return BigInteger(value) <= maxGeneration
  }

  private fun isBase64UrlWithinLimit(value: Any?): Boolean = isBase64UrlOfSize(value, 2, 65536)

  /**
   * Padding and standard-alphabet characters are rejected up front. The value must then re-encode
   * to the same text, so only the canonical spelling passes. A 43-character value whose last
   * character has non-zero unused bits decodes to 32 bytes but re-encodes differently, so it
   * fails.
   */
  private fun isBase64UrlOfSize(value: Any?, min: Int, max: Int): Boolean {
    if (value !is String || !Regex("^[A-Za-z0-9_-]+$").matches(value)) return false
    return try {
      val decoded = Base64.decode(value, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
      decoded.size in min..max && Base64.encodeToString(decoded, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) == value
    } catch (_: Exception) {
      false
    }
  }

  /**
   * Requests may name either suite, but describeKey's table admits only the P-256 HPKE one.
   */
  private fun isRecipientSuite(value: Any?): Boolean =
    value == "DHS-RECIPIENT-P256-HPKE-1" || value == "DHS-RECIPIENT-RSA-OAEP-1"

  /**
   * Each signing method fixes role, profile and purpose. For recipient possession, the profile
   * must instead equal the request's own recipientSuite, which parseExact separately limits to two
   * values.
   */
  private fun keyRolesMatch(method: String, request: JSONObject): Boolean {
    val expected = when (method) {
      "signApplicationKeyPossessionAsync" -> Triple("application_signing", "DHS-APPLICATION-SIGNING-P256-1", "device-grant-application-key-possession-signature")
      "signTransportKeyPossessionAsync" -> Triple("transport_auth", "DHS-TRANSPORT-AUTH-P256-1", "device-grant-transport-key-possession-signature")
      "signGovernanceEventAsync" -> Triple("governance_authority", "DHS-GOVERNANCE-AUTHORITY-P256-1", "governance-signature")
      "createRecipientKeyPossessionAsync" -> Triple("recipient", request.optString("recipientSuite"), "device-grant-recipient-key-possession-challenge")
      else -> return false
    }
    return request.opt("keyRole") == expected.first &&
      request.opt("keyProfile") == expected.second &&
      request.opt("purpose") == expected.third
  }

  @Throws(JSONException::class)
  private fun verifySemantics(method: String, request: JSONObject): Boolean {
    if (method.endsWith("KeyPossessionAsync") || method == "createRecipientKeyPossessionAsync") {
      val challenge = CanonicalJson.decodeCanonical("keyPossessionChallenge", request.getString("challengeBodyCanonicalBase64Url")) ?: return false
      val descriptor = CanonicalJson.decodeCanonical("grantDescriptor", request.getString("newDescriptorCanonicalBase64Url")) ?: return false
      // The challenge and descriptor must name the request's grant and generation. The challenge's
      // three digests must equal descriptorDigest over the descriptor's own sub-objects, and for
      // recipient possession the descriptor's suite must match the request.
      return challenge.getString("home_id") == request.getString("homeId") &&
        challenge.getString("authority_realm_id") == request.getString("authorityRealmId") &&
        challenge.getString("batch_id") == request.getString("batchId") &&
        challenge.getString("grant_id") == request.getString("grantId") &&
        challenge.getString("new_generation_u64") == request.getString("grantGeneration") &&
        descriptor.getString("grant_id") == request.getString("grantId") &&
        descriptor.getString("generation_u64") == request.getString("grantGeneration") &&
        challenge.getString("membership_id") == descriptor.getString("membership_id") &&
        challenge.getString("home_person_id") == descriptor.getString("home_person_id") &&
        challenge.getString("application_descriptor_digest") == descriptorDigest(descriptor, "application_descriptor") &&
        challenge.getString("transport_descriptor_digest") == descriptorDigest(descriptor, "transport_descriptor") &&
        challenge.getString("recipient_descriptor_digest") == descriptorDigest(descriptor, "recipient_descriptor") &&
        (
            method != "createRecipientKeyPossessionAsync" ||
              descriptor.getJSONObject("recipient_descriptor").getString("suite") == request.getString("recipientSuite")
            )
    }
    if (method == "wrapLocalDiscoverySecretAsync") {
      val wrapContext = CanonicalJson.decodeCanonical("wrapContext", request.getString("wrapContextCanonicalBase64Url")) ?: return false
      val recipient = CanonicalJson.decodeCanonical("recipientDescriptor", request.getString("recipientDescriptorCanonicalBase64Url")) ?: return false
      // The wrap context's embedded recipient block must agree with the separately supplied
      // recipient descriptor on fingerprint and grant generation.
      val descriptor = wrapContext.getJSONObject("recipient")
      return wrapContext.getString("home_id") == request.getString("homeId") &&
        wrapContext.getString("authority_realm_id") == request.getString("authorityRealmId") &&
        wrapContext.getString("secret_commitment") == request.getString("secretCommitmentBase64Url") &&
        wrapContext.getString("recipient_suite_profile") == request.getString("recipientSuite") &&
        descriptor.getString("recipient_suite") == request.getString("recipientSuite") &&
        descriptor.getString("recipient_key_fingerprint") == recipient.getString("fingerprint") &&
        descriptor.getString("grant_generation_u64") == recipient.getString("generation_u64")
    }
    if (method == "signGovernanceEventAsync") {
      val grantMutation = CanonicalJson.decodeCanonical("grantMutation", request.getString("grantMutationCanonicalBase64Url")) ?: return false
      val eventBody = CanonicalJson.decodeCanonical("eventBody", request.getString("eventBodyCanonicalBase64Url")) ?: return false
      val core = grantMutation.getJSONObject("wrapper").getJSONObject("core")
      // Three labelled hashes of canonical bytes: one for the supplied grant mutation, one for the
      // event's own mutation, and one for the event's batch header.
      val mutationDigest = PossessionKeys.base64Url(PossessionKeys.labeledHash("governance-mutation", PossessionKeys.canonicalJsonBytes(grantMutation)))
      val eventMutationDigest = PossessionKeys.base64Url(PossessionKeys.labeledHash("governance-mutation", PossessionKeys.canonicalJsonBytes(eventBody.getJSONObject("mutation"))))
      val batchDigest = PossessionKeys.base64Url(PossessionKeys.labeledHash("governance-append-batch", PossessionKeys.canonicalJsonBytes(eventBody.getJSONObject("batch_header"))))
      // The batch header lists mutations in order. The entry at mutationIndex must carry the event
      // mutation's digest, and entry 0 must always carry the supplied grant mutation's tag and
      // digest.
      val ordered = eventBody.getJSONObject("batch_header").getJSONArray("ordered_mutation_tags_and_digests")
      // Index 0 requires the event's mutation to equal the grant mutation in canonical form; index
      // 1 requires it to be tagged local_discovery_secret_generation.
      return core.getString("home_id") == request.getString("homeId") &&
        core.getString("authority_realm_id") == request.getString("authorityRealmId") &&
        core.getString("primary_kind") == "device_grant" &&
        core.getString("primary_id") == request.getString("grantId") &&
        eventBody.getString("home_id") == request.getString("homeId") &&
        eventBody.getString("authority_realm_id") == request.getString("authorityRealmId") &&
        eventBody.getInt("mutation_index") == request.getInt("mutationIndex") &&
        eventBody.getJSONObject("batch_header").getString("home_id") == request.getString("homeId") &&
        eventBody.getJSONObject("batch_header").getString("authority_realm_id") == request.getString("authorityRealmId") &&
        eventBody.getJSONObject("batch_header").getString("batch_id") == request.getString("batchId") &&
        eventBody.getString("batch_digest") == batchDigest &&
        ordered.getJSONObject(request.getInt("mutationIndex")).getString("mutation_digest") == eventMutationDigest &&
        ordered.getJSONObject(0).getString("tag") == grantMutation.getString("tag") &&
        ordered.getJSONObject(0).getString("mutation_digest") == mutationDigest &&
        (
            request.getInt("mutationIndex") != 0 ||
              CanonicalJson.canonicalForm(eventBody.getJSONObject("mutation")) == CanonicalJson.canonicalForm(grantMutation)
            ) &&
        (
            request.getInt("mutationIndex") != 1 ||
              eventBody.getJSONObject("mutation").getString("tag") == "local_discovery_secret_generation"
            )
    }
    // createLocalDiscoverySecretAsync carries no canonical body, so it passes; any other method
    // reaching this point fails.
    return method == "createLocalDiscoverySecretAsync"
  }

  /**
   * The chain is sub-object, then canonical JSON bytes, then a labelled hash under
   * device-grant-public-descriptor, then unpadded base64url; the result is compared as a string
   * with the challenge's digest.
   */
  private fun descriptorDigest(descriptor: JSONObject, field: String): String =
    PossessionKeys.base64Url(PossessionKeys.labeledHash("device-grant-public-descriptor", PossessionKeys.canonicalJsonBytes(descriptor.getJSONObject(field))))

  /**
   * Uses opt for all four fields, so a field absent from both objects counts as equal.
   */
  private fun bindingsMatch(value: JSONObject, request: JSONObject): Boolean =
    listOf("keyHandle", "keyRole", "keyProfile", "purpose").all { value.opt(it) == request.opt(it) }

  /**
   * Returns a fixed report; productionReady stays false regardless of the self-test results logged
   * in OnCreate.
   */
  private fun buildCapabilities(): JSONObject = JSONObject()
    .put("version", 1)
    .put("ok", true)
    .put("method", "inspectCapabilitiesAsync")
    .put("platform", "android")
    .put("hashLabels", JSONArray(hashLabels))
    .put("closedSchemaParsingImplemented", true)
    .put("providerExecutionImplemented", true)
    .put("durableReplayImplemented", true)
    .put("productionReady", false)
    .put("qualificationGate", "DHS_DEVICE_GRANT_CRYPTO_NATIVE_QUALIFIED")

  private fun validateResponse(method: String, request: JSONObject, payload: String): Boolean =
    try {
      // A response over 8192 UTF-8 bytes or beyond the small-JSON limits fails. Any exception,
      // including one from require, makes the result false.
      val responseBytes = payload.toByteArray(Charsets.UTF_8)
      require(responseBytes.size <= 8192 && !JsonStructureChecker.INSTANCE.violatesSmallJsonLimits(payload))
      val response = JSONObject(payload)
      // Only a literal boolean false takes the failure path. A missing or non-boolean ok falls to
      // the success path and then fails the ok == true requirement.
      if (response.opt("ok") == false) {
        validateFailureResponse(method, request, payload)
      } else {
        val expected = when (method) {
          "signApplicationKeyPossessionAsync", "signTransportKeyPossessionAsync" -> setOf("version", "ok", "method", "requestId", "binding", "keyHandle", "keyRole", "keyProfile", "purpose", "challengeDigestBase64Url", "signingDigestBase64Url", "signatureBase64Url")
          "createRecipientKeyPossessionAsync" -> setOf("version", "ok", "method", "requestId", "binding", "keyHandle", "keyRole", "keyProfile", "purpose", "recipientSuite", "challengeDigestBase64Url", "encryptedSecretBase64Url", "confirmationBase64Url")
          "signGovernanceEventAsync" -> setOf("version", "ok", "method", "requestId", "binding", "keyHandle", "keyRole", "keyProfile", "purpose", "authorityGrantId", "authorityGrantGeneration", "mutationIndex", "eventDigestBase64Url", "governanceHeadBase64Url", "signingDigestBase64Url", "signatureBase64Url")
          "createLocalDiscoverySecretAsync" -> setOf("version", "ok", "method", "requestId", "binding", "generationU64", "secretHandle", "secretCommitmentBase64Url")
          "wrapLocalDiscoverySecretAsync" -> setOf("version", "ok", "method", "requestId", "binding", "secretHandle", "recipientSuite", "encapsulationOrNotApplicable", "wrappedSecretBase64Url")
          else -> return false
        }
        // The success key set is exact per method, so the provider may neither omit a field nor
        // add one.
        require(response.keys().asSequence().toSet() == expected && response.opt("version") == 1 && response.opt("ok") == true)
        require(response.getString("method") == method && response.getString("requestId") == request.getString("requestId"))
        // The binding must equal the one failure() builds from this request, which copies home,
        // realm, grant, generation and batch from it. Because toString output is compared, key
        // order and value types must match too.
        require(
          response.getJSONObject("binding").toString() ==
            JSONObject(failure(method, request, "operation_failed", "home_sync_device_grant_crypto_unavailable")).getJSONObject("binding").toString()
        )
        // Lengths are fixed per field: digests and commitments 32 bytes, signatures 64, encrypted
        // or wrapped secrets 256, and an encapsulation that is either not_applicable or 65 bytes.
        when (method) {
          "signApplicationKeyPossessionAsync", "signTransportKeyPossessionAsync" ->
            require(bindingsMatch(response, request) && hasValidSignatureFields(response))
          "createRecipientKeyPossessionAsync" ->
            require(
              bindingsMatch(response, request) &&
                response.getString("recipientSuite") == request.getString("recipientSuite") &&
                isBase64UrlOfSize(response.opt("challengeDigestBase64Url"), 32, 32) &&
                isBase64UrlOfSize(response.opt("encryptedSecretBase64Url"), 256, 256) &&
                isBase64UrlOfSize(response.opt("confirmationBase64Url"), 32, 32)
            )
          "signGovernanceEventAsync" -> require(
            bindingsMatch(response, request) &&
              response.getString("authorityGrantId") == request.getString("authorityGrantId") &&
              response.getString("authorityGrantGeneration") == request.getString("authorityGrantGeneration") &&
              response.getInt("mutationIndex") == request.getInt("mutationIndex") &&
              isBase64UrlOfSize(response.opt("eventDigestBase64Url"), 32, 32) &&
              isBase64UrlOfSize(response.opt("governanceHeadBase64Url"), 32, 32) &&
              isBase64UrlOfSize(response.opt("signingDigestBase64Url"), 32, 32) &&
              isBase64UrlOfSize(response.opt("signatureBase64Url"), 64, 64)
          )
          "createLocalDiscoverySecretAsync" -> require(
            response.getString("generationU64") == request.getString("generationU64") &&
              pattern("secret", response.opt("secretHandle")) &&
              isBase64UrlOfSize(response.opt("secretCommitmentBase64Url"), 32, 32)
          )
          "wrapLocalDiscoverySecretAsync" -> require(
            response.getString("secretHandle") == request.getString("secretHandle") &&
              response.getString("recipientSuite") == request.getString("recipientSuite") &&
              (
                  response.opt("encapsulationOrNotApplicable") == "not_applicable" ||
                    isBase64UrlOfSize(response.opt("encapsulationOrNotApplicable"), 65, 65)
                  ) &&
              isBase64UrlOfSize(response.opt("wrappedSecretBase64Url"), 256, 256)
          )
        }
        true
      }
    } catch (_: Exception) {
      false
    }

  private fun validateFailureResponse(method: String, request: JSONObject, payload: String): Boolean =
    try {
      // A provider failure is accepted only if it has exactly the seven failure keys, echoes
      // method and requestId, carries the request's binding, and uses a code and message key from
      // the closed lists. The error code passed to failure() here does not affect the binding it
      // builds.
      val responseBytes = payload.toByteArray(Charsets.UTF_8)
      require(responseBytes.size <= 8192 && !JsonStructureChecker.INSTANCE.violatesSmallJsonLimits(payload))
      val response = JSONObject(payload)
      val keys = response.keys().asSequence().toSet()
      val binding = response.getJSONObject("binding")
      val expected = setOf("version", "ok", "method", "requestId", "binding", "errorCode", "safeMessageKey")
      keys == expected &&
        response.opt("version") == 1 &&
        response.opt("ok") == false &&
        response.optString("method") == method &&
        response.optString("requestId") == request.getString("requestId") &&
        binding.toString() == JSONObject(failure(method, request, "unsupported_platform", "home_sync_device_grant_crypto_unavailable")).getJSONObject("binding").toString() &&
        response.optString("errorCode") in setOf("malformed_payload", "binding_mismatch", "schema_mismatch", "key_unavailable", "secret_unavailable", "unsupported_suite", "replay_equivocation", "unsupported_platform", "operation_failed", "integrity_failure") &&
        response.optString("safeMessageKey") in setOf("home_sync_device_grant_crypto_invalid", "home_sync_device_grant_crypto_unavailable", "home_sync_device_grant_crypto_recovery_required")
    } catch (_: Exception) {
      false
    }

  private fun hasValidSignatureFields(response: JSONObject): Boolean =
    isBase64UrlOfSize(response.opt("challengeDigestBase64Url"), 32, 32) &&
      isBase64UrlOfSize(response.opt("signingDigestBase64Url"), 32, 32) &&
      isBase64UrlOfSize(response.opt("signatureBase64Url"), 64, 64)

  /**
   * Builds every error answer, and through its binding block, the reference the validators compare
   * against. Fields absent from the request get fixed defaults, so a failure built from an empty
   * JSONObject still has a requestId and all five binding keys.
   */
  private fun failure(method: String, request: JSONObject, errorCode: String, safeMessageKey: String): String = JSONObject()
    .put("version", 1)
    .put("ok", false)
    .put("method", method)
    .put("requestId", request.optString("requestId", "request_0000000000000000000000000000000000000000000000000000000000000000"))
    .put(
      "binding",
      JSONObject()
        .put("homeId", request.optString("homeId", "home_0000000000000000000000000000000000000000000000000000000000000000"))
        .put("authorityRealmId", request.optString("authorityRealmId", "realm_0000000000000000000000000000000000000000000000000000000000000000"))
        .put("grantId", request.optString("grantId", "grant_0000000000000000000000000000000000000000000000000000000000000000"))
        .put("grantGeneration", request.optString("grantGeneration", "1"))
        .put("batchId", request.optString("batchId", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA"))
    )
    .put("errorCode", errorCode)
    .put("safeMessageKey", safeMessageKey)
    .toString()

  companion object {
    // Group 1 holds the optional crash_create or replay prefix; group 2 holds the eight lowercase
    // hex characters that are returned.
    private val qualificationTagPattern = Regex(
      "^device_grant_(?:(crash_create|replay)_)?([0-9a-f]{8})$"
    )

    // The only role/profile pairs that describeKey will create or load keys for.
    private val describableKeys = setOf(
      "application_signing" to "DHS-APPLICATION-SIGNING-P256-1",
      "transport_auth" to "DHS-TRANSPORT-AUTH-P256-1",
      "recipient" to "DHS-RECIPIENT-P256-HPKE-1",
      "governance_authority" to "DHS-GOVERNANCE-AUTHORITY-P256-1"
    )

    // Reported unchanged by buildCapabilities.
    private val hashLabels = listOf(
      "device-grant-key-possession-challenge",
      "device-grant-application-key-possession-signature",
      "device-grant-transport-key-possession-signature",
      "device-grant-recipient-key-possession-challenge",
      "device-grant-recipient-key-possession-confirmation",
      "device-grant-public-descriptor"
    )

    // The largest unsigned 64-bit integer and the upper bound that generation() allows.
    private val maxGeneration = BigInteger("18446744073709551615")
  }
}
