/*
 * Exposes an Expo native module that signs pairing-capacity status bodies and checks and advances
 * rollback seals, answering each call with a JSON string envelope. The three signed-status methods
 * share one path. parseRequest applies a closed schema. The replay journal guard then either
 * returns a stored response that matchesResponse re-verifies, or runs executeRequest, which
 * verifies the status structure, resolves the governance authority and then signs or consults the
 * seal store. Failures are reported as envelopes built by failure, except in advanceSealAsync. In
 * debuggable builds an intent extra can start a background qualification run that drives the same
 * dispatch path against real keys and stores, optionally killing the process between the provider
 * step and the journal write.
 */
package expo.modules.daglyhomesynccrypto

import android.content.Context
import android.os.Process
import android.util.Base64
import android.util.Log

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray
import org.json.JSONObject

import ble.session.JsonStructureChecker
import ble.session.PossessionKeys
import ble.session.ReplayJournalGuard
import ble.session.RollbackSealStore

/**
 * The only per-instance state is killMethod. Seal stores and the authority index are constructed
 * fresh from a Context on each call, so the qualification thread can work through its own
 * instance.
 */
class DaglyPairingCapacityStatusCryptoModule : Module() {
  // Method after whose provider step the process is killed, used by crash qualification runs.
  @Volatile
  private var killMethod: String? = null

  override fun definition() = ModuleDefinition {
    Name("DaglyPairingCapacityStatusCrypto")
    // Qualification is checked on module creation and each time an activity returns to the
    // foreground, so a relaunch with the intent extra can trigger it; startQualification still
    // starts at most one run per process.
    OnCreate { runIntentQualification() }
    OnActivityEntersForeground { runIntentQualification() }
    // Also looks for a qualification intent before returning the static capability descriptor.
    AsyncFunction("inspectCapabilitiesAsync") {
      runIntentQualification()
      buildCapabilities().toString()
    }
    // These three entry points go through dispatch, which means schema checks and the replay
    // journal; JS receives a JSON string even when the call fails.
    AsyncFunction("createSignedStatusAsync") { json: String -> dispatch("createSignedStatusAsync", json) }
    AsyncFunction("readRollbackSealAsync") { json: String -> dispatch("readRollbackSealAsync", json) }
    AsyncFunction("advanceRollbackSealAsync") { json: String -> dispatch("advanceRollbackSealAsync", json) }
    // Lays and advances a seal's records in the store itself; a seal's first record, whose
    // predecessor is absent, can only be laid here.
    AsyncFunction("advanceSealAsync") { request: String ->
      RollbackSealStore(appContext.reactContext?.applicationContext ?: throw IllegalStateException("Pairing capacity status context is unavailable")).advanceSealAsync(request)
    }
  }

  /**
   * A malformed request is reported before the context is looked up. It is reported against an
   * empty JSONObject, so the failure envelope falls back to placeholder ids.
   */
  private fun dispatch(method: String, json: String): String {
    val request = parseRequest(method, json)
      ?: return failure(method, JSONObject(), "malformed_payload", "home_sync_pairing_capacity_status_invalid")
    val context = appContext.reactContext?.applicationContext
      ?: return failure(method, request, "operation_failed", "home_sync_pairing_capacity_status_unavailable")
    return dispatchGuarded(context, method, json, request)
  }

  /**
   * Same as dispatch but with a caller-supplied context; the qualification thread uses it because
   * its module instance is built directly rather than by Expo.
   */
  private fun dispatchRaw(context: Context, method: String, json: String): String {
    val request = parseRequest(method, json)
      ?: return failure(method, JSONObject(), "malformed_payload", "home_sync_pairing_capacity_status_invalid")
    return dispatchGuarded(context, method, json, request)
  }

  private fun dispatchGuarded(context: Context, method: String, json: String, request: JSONObject): String {
    // Journaled dispatch. The guard runs `executeRequest`, then `killAfterProvider`, then writes the journal.
    // `matchesResponse` decides whether a stored response still
    // belongs to this request, and `failureWithKey` builds failures from guard error codes.
    return ReplayJournalGuard.instance.guardedExecute(
      context,
      method,
      request,
      json,
      { code: String -> failureWithKey(method, request, code) },
      { outcome: String -> matchesResponse(context, method, request, outcome) },
      { executeRequest(context, method, request) },
      { killAfterProvider(method) },
    )
  }

  /**
   * Only a dispatch of the method named in killMethod triggers this, and the field is cleared
   * first, so one instance kills at most once. Because the guard calls this after the provider and
   * before the journal write, the process dies holding a computed result that was never journaled.
   */
  private fun killAfterProvider(method: String) {
    if (killMethod == method) {
      killMethod = null
      Log.i("DaglyHomeSyncPairing", "pairing-capacity-status-v1=kill-after-provider-before-journal:method=$method")
      Process.killProcess(Process.myPid())
    }
  }

  /**
   * Does nothing unless the build is debuggable and the current activity's intent carries the
   * qualification extra; a missing context or activity just returns.
   */
  private fun runIntentQualification() {
    val context = appContext.reactContext?.applicationContext ?: return
    if (!isDebuggable(context)) return
    val mode = appContext.currentActivity?.intent?.getStringExtra("dagly_pairing_capacity_qualification")
    if (mode != null) startQualification(context, mode)
  }

  /**
   * Any failed require, unknown method or JSON parse error becomes null through runCatching, which
   * both dispatch paths turn into malformed_payload.
   */
  private fun parseRequest(method: String, json: String): JSONObject? = runCatching {
    val bytes = json.toByteArray(Charsets.UTF_8)
    // The 128 KiB cap (131072 bytes) counts UTF-8 bytes, not characters, and is checked before
    // JSONObject parses anything.
    require(bytes.size <= 128 * 1024 && !JsonStructureChecker.INSTANCE.violatesSmallJsonLimits(json))
    val request = JSONObject(json)
    // Keys shared by every method; each method adds its own, and hasExactKeys rejects both missing
    // and extra keys.
    val base = setOf("version", "requestId", "homeId", "authorityRealmId", "recoveryGenerationU64", "selectedHeadBase64Url")
    val expected = when (method) {
      "createSignedStatusAsync" -> base + "bodyCanonicalBase64Url"
      "readRollbackSealAsync" -> base + listOf("sealAlias", "envelopeCanonicalBase64Url", "sealRecordCanonicalBase64Url")
      "advanceRollbackSealAsync" -> base + listOf("sealAlias", "envelopeCanonicalBase64Url", "sealRecordCanonicalBase64Url", "predecessorRecordHashBase64Url")
      else -> error("unknown method")
    }
    // version must be the JSON number 1; a string "1" fails because opt returns it as a String.
    require(request.hasExactKeys(expected) && request.opt("version") == 1)
    // Each id must be its prefix, an underscore and exactly 64 lowercase hex characters; uppercase
    // hex fails.
    require(request.isPrefixedId("requestId", "request") && request.isPrefixedId("homeId", "home") && request.isPrefixedId("authorityRealmId", "realm"))
    // The selected head must decode to exactly 32 bytes, which is 43 URL-safe characters without
    // padding.
    require(request.generation("recoveryGenerationU64") && request.isBase64OfLength("selectedHeadBase64Url", 32))
    if (method == "createSignedStatusAsync") {
      require(request.isCanonicalBase64("bodyCanonicalBase64Url"))
    } else {
      require(request.isPrefixedId("sealAlias", "seal") && request.isCanonicalBase64("envelopeCanonicalBase64Url") && request.isCanonicalBase64("sealRecordCanonicalBase64Url"))
      // Only the advance method carries a predecessor record hash, also 32 bytes.
      if (method == "advanceRollbackSealAsync") require(request.isBase64OfLength("predecessorRecordHashBase64Url", 32))
    }
    request
  }.getOrNull()

  /**
   * The prefix is inserted into the pattern unescaped; every caller here passes a plain word.
   */
  private fun JSONObject.isPrefixedId(name: String, prefix: String): Boolean =
    opt(name).let { it is String && "^${prefix}_[0-9a-f]{64}$".toRegex().matches(it) }

  /**
   * Order matters. Structure verification runs first, so an unverifiable request reports
   * integrity_failure even when no authority exists. Only then is the authority resolved, and its
   * absence yields key_unavailable, the code the wrong-head qualification step expects.
   */
  private fun executeRequest(context: Context, method: String, request: JSONObject): String {
    val verified = PairingCapacityStatusVerifier.verifyStatus(method, request)
      ?: return failure(method, request, "integrity_failure", "home_sync_pairing_capacity_status_recovery_required")
    val authority = GovernanceAuthorityIndex(context).resolveAuthority(
      request.getString("homeId"), request.getString("authorityRealmId"),
      request.getString("recoveryGenerationU64"), request.getString("selectedHeadBase64Url"),
    ) ?: return failure(method, request, "key_unavailable", "home_sync_pairing_capacity_status_recovery_required")
    return when (method) {
      "createSignedStatusAsync" -> buildCreateResponse(request, verified, authority)
      else -> {
        // For seal methods, the verified structure must carry an authority signature. That
        // signature must verify against the resolved authority's public key over the recomputed
        // signing digest before the seal store is touched.
        val authoritySignature = verified.authoritySignature
          ?: return failure(method, request, "integrity_failure", "home_sync_pairing_capacity_status_recovery_required")
        if (!PossessionKeys.verifySignature(authority.derSpki, verified.signingDigest, authoritySignature))
          return failure(method, request, "integrity_failure", "home_sync_pairing_capacity_status_recovery_required")
        if (method == "readRollbackSealAsync") readRollbackSeal(context, request, verified) else advanceRollbackSeal(context, request, verified)
      }
    }
  }

  /**
   * Reads through the store with a reduced request carrying only identity fields. Success needs
   * the store's ok flag, a seal in state present, and a stored record hash equal to the hash
   * recomputed from the request's record bytes.
   */
  private fun readRollbackSeal(context: Context, request: JSONObject, verified: PairingCapacityStatusVerifier.VerifiedStructure): String {
    val rollbackRequest = JSONObject()
      .put("version", 1)
      .put("requestId", request.getString("requestId"))
      .put("homeId", request.getString("homeId"))
      .put("authorityRealmId", request.getString("authorityRealmId"))
      .put("sealAlias", request.getString("sealAlias"))
      .toString()
    // A thrown error or unparseable store reply becomes operation_failed rather than
    // integrity_failure.
    val response = runCatching { JSONObject(RollbackSealStore(context).readSealAsync(rollbackRequest)) }.getOrNull()
      ?: return failure("readRollbackSealAsync", request, "operation_failed", "home_sync_pairing_capacity_status_recovery_required")
    val seal = response.optJSONObject("seal")?.takeIf { it.optString("state") == "present" }
    val sealHash = seal?.optString("recordHashBase64Url")
    // opt("ok") != true treats a missing or non-boolean ok as a failure.
    return if (response.opt("ok") != true || sealHash != verified.recordHash)
      failure("readRollbackSealAsync", request, "integrity_failure", "home_sync_pairing_capacity_status_recovery_required")
    else successEnvelope("readRollbackSealAsync", request)
      .putSealFields(request)
      .put("recomputedStatusDigestBase64Url", verified.statusDigest)
      .put("recomputedRecordHashBase64Url", verified.recordHash)
      .put("currentRecordHashBase64Url", sealHash)
      .toString()
  }

  /**
   * Every id, key and alias is derived from runTag, so a rerun with the same tag meets the same
   * ids, keys and seal alias. The run checks exact replay, equivocation detection, head binding,
   * authority ambiguity, and seal advance and read. Any failed require or thrown error is logged
   * and returns false.
   */
  private fun runPhysicalQualification(context: Context, runTag: String): Boolean = runCatching {
    val homeId = "home_" + physicalTagHex(runTag, "home")
    val realmId = "realm_" + physicalTagHex(runTag, "realm")
    val grantId = "grant_" + physicalTagHex(runTag, "grant")
    // Base64url tags are 43 characters, fitting the 32-byte selected-head check; the hex tags
    // above fit the prefixed-id pattern.
    val selectedHead = physicalTag(runTag, "head")
    val generation = "1"
    // Creates or reuses the governance key for this grant and registers it for the selected head;
    // if registration is refused, the run aborts with authority_index_registration.
    val key = PossessionKeys.getOrCreateGovernanceKey(homeId, realmId, grantId, generation)
    val index = GovernanceAuthorityIndex(context)
    require(index.verifyAuthorityGrant(homeId, realmId, generation, selectedHead, grantId, generation, key)) { "authority_index_registration" }
    // Status body at generation 0 with no predecessor digest, 128 of 128 recipients active and
    // status blocked.
    val handoff = JSONObject()
      .put("handoff_digest", physicalTag(runTag, "handoff"))
      .put("authority_request_id", "request_" + physicalTagHex(runTag, "authority-request"))
      .put("attempt_digest", physicalTag(runTag, "attempt"))
      .put("status_generation_u64", "0")
      .put("predecessor_status_digest_or_null", JSONObject.NULL)
      .put("selected_head", selectedHead)
      .put("active_recipient_count", 128)
      .put("max_active_recipients", 128)
      .put("status", "blocked")
    val createRequest = buildCreateRequest(runTag, homeId, realmId, generation, selectedHead, handoff, "primary-request-v2")
    val createJson = PossessionKeys.canonicalJson(createRequest)
    // The same canonical request is sent twice and both answers must be byte-identical strings.
    val first = dispatchRaw(context, "createSignedStatusAsync", createJson)
    val second = dispatchRaw(context, "createSignedStatusAsync", createJson)
    val response = JSONObject(first)
    require(first == second) { "exact_replay:$first|$second" }
    require(response.optBoolean("ok")) { "create_failed:$first" }
    // The expected fingerprint is SHA-256 over the certificate's encoded public key, then
    // base64url, compared with the fingerprint the create response reports.
    val expectedFingerprint = MessageDigest.getInstance("SHA-256").digest(key.certificate.publicKey.encoded).encodeBase64()
    require(response.optString("resolvedAuthorityFingerprintBase64Url") == expectedFingerprint) { "fingerprint_mismatch:$first" }

    // A separate requestId is sent first with the original body, then with a body differing only
    // in handoff_digest. The baseline accepts success or replay_equivocation; the second send must
    // be refused with replay_equivocation.
    val collision = buildCreateRequest(runTag, homeId, realmId, generation, selectedHead, handoff, "collision-request-v2")
    val collisionFirst = JSONObject(dispatchRaw(context, "createSignedStatusAsync", PossessionKeys.canonicalJson(collision)))
    require(collisionFirst.optBoolean("ok") || collisionFirst.optString("errorCode") == "replay_equivocation") { "collision_baseline:$collisionFirst" }
    val differentBody = JSONObject(handoff.toString()).put("handoff_digest", physicalTag(runTag, "handoff-collision"))
    val collisionSecond = JSONObject(dispatchRaw(
      context, "createSignedStatusAsync",
      PossessionKeys.canonicalJson(buildCreateRequest(runTag, homeId, realmId, generation, selectedHead, differentBody, "collision-request-v2")),
    ))
    require(!collisionSecond.optBoolean("ok") && collisionSecond.optString("errorCode") == "replay_equivocation") { "collision_not_detected:$collisionSecond" }

    // Both the body and selectedHead name a head with no registered grant, so resolution must fail
    // with key_unavailable.
    val wrongHead = physicalTag(runTag, "wrong-head")
    val wrongHeadBody = JSONObject(handoff.toString()).put("selected_head", wrongHead)
    val wrongHeadResponse = JSONObject(dispatchRaw(
      context, "createSignedStatusAsync",
      PossessionKeys.canonicalJson(buildCreateRequest(runTag, homeId, realmId, generation, wrongHead, wrongHeadBody, "wrong-head-request")),
    ))
    require(!wrongHeadResponse.optBoolean("ok") && wrongHeadResponse.optString("errorCode") == "key_unavailable") { "wrong_head_selected:$wrongHeadResponse" }

    // Two grants for one home, realm and head. The run fails with ambiguous_authority_selected if
    // the second grant registers or resolution returns an authority.
    val ambiguousHome = "home_" + physicalTagHex(runTag, "ambiguity-home")
    val ambiguousRealm = "realm_" + physicalTagHex(runTag, "ambiguity-realm")
    val ambiguousHead = physicalTag(runTag, "ambiguity-head")
    val firstGrant = "grant_" + physicalTagHex(runTag, "ambiguity-grant-a")
    val secondGrant = "grant_" + physicalTagHex(runTag, "ambiguity-grant-b")
    val firstKey = PossessionKeys.getOrCreateGovernanceKey(ambiguousHome, ambiguousRealm, firstGrant, generation)
    val secondKey = PossessionKeys.getOrCreateGovernanceKey(ambiguousHome, ambiguousRealm, secondGrant, generation)
    val ambiguityIndex = GovernanceAuthorityIndex(context)
    // This require passes unless the first grant registers and resolution still comes back empty.
    require(!(ambiguityIndex.verifyAuthorityGrant(ambiguousHome, ambiguousRealm, generation, ambiguousHead, firstGrant, generation, firstKey) &&
      ambiguityIndex.resolveAuthority(ambiguousHome, ambiguousRealm, generation, ambiguousHead) == null))
    require(!ambiguityIndex.verifyAuthorityGrant(ambiguousHome, ambiguousRealm, generation, ambiguousHead, secondGrant, generation, secondKey) &&
      ambiguityIndex.resolveAuthority(ambiguousHome, ambiguousRealm, generation, ambiguousHead) == null) { "ambiguous_authority_selected" }

    // The store is seeded through advanceSealAsync with an absent predecessor, laying a first
    // record whose hash is the sealPredecessor tag. The record built below names that tag as its
    // predecessor.
    val alias = "seal_" + physicalTagHex(runTag, "seal-alias")
    val sealPredecessor = physicalTag(runTag, "seal-predecessor")
    val sealStore = RollbackSealStore(context)
    val seedResponse = sealStore.advanceSealAsync(PossessionKeys.canonicalJson(JSONObject()
      .put("version", 1)
      .put("requestId", "request_" + physicalTagHex(runTag, "seal-seed-request"))
      .put("homeId", homeId)
      .put("authorityRealmId", realmId)
      .put("sealAlias", alias)
      .put("predecessorSeal", JSONObject().put("state", "absent"))
      .put("nextRecordHashBase64Url", sealPredecessor)))
      .let(::JSONObject)
    // Decodes the signed envelope from the earlier create response so each outbox payload digest
    // can bind it.
    val envelope = Base64.decode(response.getString("envelopeCanonicalBase64Url"), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    // One blocked outbox per route. Each payload digest hashes the route name, the destination
    // digest bytes and the envelope bytes under the outbox label. For example, index 0 pairs
    // approver_direct with the destination-0 tag.
    val outboxEntries = listOf("approver_direct", "prepared_claimant_direct", "prepared_claimant_relay").mapIndexed { index, route ->
      val destination = physicalTag(runTag, "destination-$index")
      JSONObject()
        .put("route_kind", route)
        .put("destination_digest", destination)
        .put("payload_digest", hashLabeledPayloads("pairing-capacity-status-outbox-payload", listOf(route.toByteArray(), Base64.decode(destination, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), envelope)))
        .put("transmissible", false)
    }
    val recordJson = JSONObject()
      .put("schema_version", 1)
      .put("profile", "DHS-001-PAIRING-CAPACITY-STATUS-SEAL-1")
      .put("coordinate", JSONObject()
        .put("home_id", homeId)
        .put("authority_realm_id", realmId)
        .put("recovery_generation_u64", generation)
        .put("handoff_digest", handoff.getString("handoff_digest"))
        .put("authority_request_id", handoff.getString("authority_request_id"))
        .put("status_generation_u64", "0"))
      .put("predecessor", JSONObject().put("state", "present").put("record_hash", sealPredecessor))
      .put("status_digest", response.getString("statusDigestBase64Url"))
      .put("predecessor_status_digest_or_null", JSONObject.NULL)
      .put("selected_head", selectedHead)
      .put("blocked_outboxes", JSONArray(outboxEntries))
    // These canonical record bytes are what the advance and read requests carry, and recordHash is
    // their labeled hash.
    val recordBytes = PossessionKeys.canonicalJsonBytes(recordJson)
    val recordHash = hashLabeledPayloads("rollback-seal-record", listOf(recordBytes))
    // If seeding is refused, for example on a rerun of the same tag, the run continues only when
    // the current seal already equals this record's hash.
    if (!seedResponse.optBoolean("ok")) {
      val current = sealStore.readSealAsync(PossessionKeys.canonicalJson(JSONObject()
        .put("version", 1)
        .put("requestId", "request_" + physicalTagHex(runTag, "seal-current-request"))
        .put("homeId", homeId)
        .put("authorityRealmId", realmId)
        .put("sealAlias", alias)))
        .let(::JSONObject)
      val currentHash = current.optJSONObject("seal")?.optString("recordHashBase64Url")
      require(current.optBoolean("ok") && currentHash == recordHash) { "seal_seed_or_current:$seedResponse:$current" }
    }
    // Advance and then read both go through dispatchRaw, each sent twice; both must succeed and
    // each repeat must return the identical string.
    val advance = buildAdvanceRequest(runTag, homeId, realmId, generation, selectedHead, alias, response.getString("envelopeCanonicalBase64Url"), recordBytes, sealPredecessor, "advanceRollbackSealAsync")
    val advanceJson = PossessionKeys.canonicalJson(advance)
    val advanceResponse = dispatchRaw(context, "advanceRollbackSealAsync", advanceJson)
    require(JSONObject(advanceResponse).optBoolean("ok") && dispatchRaw(context, "advanceRollbackSealAsync", advanceJson) == advanceResponse) { "seal_advance:$advanceResponse" }
    val read = buildAdvanceRequest(runTag, homeId, realmId, generation, selectedHead, alias, response.getString("envelopeCanonicalBase64Url"), recordBytes, sealPredecessor, "readRollbackSealAsync")
    val readJson = PossessionKeys.canonicalJson(read)
    val readResponse = dispatchRaw(context, "readRollbackSealAsync", readJson)
    require(JSONObject(readResponse).optBoolean("ok") && dispatchRaw(context, "readRollbackSealAsync", readJson) == readResponse) { "seal_read:$readResponse" }
    // Reached only when every require above held.
    true
  }.getOrElse { exception ->
    Log.e(
      "DaglyHomeSyncPairing",
      "pairing-capacity-status-v1=error:${exception.javaClass.simpleName}:${exception.message ?: "none"}",
    )
    // The error log carries the exception class and message; the caller logs the run as failed.
    false
  }

  /**
   * Both tag helpers hash the string dagly-pairing-physical|runTag|suffix. This one yields 43
   * base64url characters for 32-byte fields; physicalTagHex yields 64 lowercase hex characters for
   * prefixed ids.
   */
  private fun physicalTag(runTag: String, suffix: String): String = MessageDigest.getInstance("SHA-256")
    .digest("dagly-pairing-physical|$runTag|$suffix".toByteArray(Charsets.UTF_8)).encodeBase64()

  /**
   * The body travels as base64url of its canonical JSON bytes, the form parseRequest's canonical
   * base64 check accepts.
   */
  private fun buildCreateRequest(
    runTag: String, homeId: String, realmId: String, gen: String, head: String,
    body: JSONObject, requestSuffix: String,
  ) = JSONObject().put("version", 1)
    .put("requestId", "request_" + physicalTagHex(runTag, requestSuffix))
    .put("homeId", homeId).put("authorityRealmId", realmId)
    .put("recoveryGenerationU64", gen).put("selectedHeadBase64Url", head)
    .put("bodyCanonicalBase64Url", PossessionKeys.canonicalJsonBytes(body).encodeBase64())

  // SHA-256 over the domain tag, the length-prefixed label, the payload count and each length-prefixed payload.
  private fun hashLabeledPayloads(label: String, payloads: List<ByteArray>): String {
    val profile = "Dagly/DHS-001/v1".toByteArray(Charsets.UTF_8)
    val labelBytes = label.toByteArray(Charsets.UTF_8)
    // Example: for label rollback-seal-record (20 bytes) and one 100-byte payload, the total is 16
    // + 2 + 20 + 4 + (100 + 8) = 150 bytes, with the profile string taking 16.
    val total = profile.size + 2 + labelBytes.size + 4 + payloads.sumOf { it.size + 8 }
    // ByteBuffer defaults to big-endian, so the 2-byte label length, the 4-byte count and each
    // 8-byte payload length are written most significant byte first.
    val data = ByteBuffer.allocate(total).put(profile).putShort(labelBytes.size.toShort()).put(labelBytes).putInt(payloads.size)
    payloads.forEach { data.putLong(it.size.toLong()).put(it) }
    // array() returns the whole backing array, and allocate sized it to exactly the bytes put, so
    // nothing trailing is hashed.
    return MessageDigest.getInstance("SHA-256").digest(data.array()).encodeBase64()
  }

  /**
   * method picks both the requestId suffix and whether the predecessor hash is added, matching
   * parseRequest's key sets for read and advance.
   */
  private fun buildAdvanceRequest(runTag: String, homeId: String, realmId: String, gen: String, head: String, alias: String, envelope: String, record: ByteArray, predecessor: String, method: String) =
    JSONObject().put("version", 1)
      .put("requestId", "request_" + physicalTagHex(runTag, "$method-request-v2"))
      .put("homeId", homeId).put("authorityRealmId", realmId)
      .put("recoveryGenerationU64", gen).put("selectedHeadBase64Url", head)
      .put("sealAlias", alias).put("envelopeCanonicalBase64Url", envelope)
      .put("sealRecordCanonicalBase64Url", record.encodeBase64())
      .also { if (method == "advanceRollbackSealAsync") it.put("predecessorRecordHashBase64Url", predecessor) }

  /**
   * Works for an empty or partial request: missing ids fall back to placeholders of the same shape
   * and generation to "0". Every failure envelope thus has the same seven keys that
   * matchesResponse demands of stored failures.
   */
  private fun failure(method: String, request: JSONObject, code: String, safeMessageKey: String): String = JSONObject()
    .put("version", 1).put("ok", false).put("method", method)
    .put("requestId", request.optString("requestId", requestIdPlaceholder))
    .put("binding", JSONObject()
      .put("homeId", request.optString("homeId", homeIdPlaceholder))
      .put("authorityRealmId", request.optString("authorityRealmId", realmIdPlaceholder))
      .put("recoveryGenerationU64", request.optString("recoveryGenerationU64", "0"))
      .put("selectedHeadBase64Url", request.optString("selectedHeadBase64Url", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA")))
    .put("errorCode", code).put("safeMessageKey", safeMessageKey)
    .toString()

  /**
   * Accepts decimal strings of 1 to 20 digits without leading zeros. toULong then rejects values
   * above the unsigned 64-bit maximum: 18446744073709551615 passes and 18446744073709551616 fails.
   */
  private fun JSONObject.generation(name: String): Boolean = opt(name).let { value ->
    value is String && value.matches("^(0|[1-9][0-9]{0,19})$".toRegex()) && runCatching {
      value.toULong()
    }.isSuccess
  }

  /**
   * Decoding and re-encoding must reproduce the input, so only the canonical spelling passes;
   * decode errors yield false.
   */
  private fun JSONObject.isBase64OfLength(name: String, length: Int): Boolean = opt(name).let { value ->
    runCatching {
      value is String && Base64.decode(value, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP).size == length &&
        Base64.decode(value, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP).encodeBase64() == value
    }.getOrDefault(false)
  }

  private fun JSONObject.isCanonicalBase64(name: String): Boolean = opt(name).let { value ->
    runCatching {
      // 87382 is the unpadded base64 length of 64 KiB (65536 × 4 / 3 rounded up), so longer
      // strings are rejected before decoding.
      if (value is String && value.length <= 87382) {
        val bytes = Base64.decode(value, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        // An empty string decodes to zero bytes and fails the 1 to 65536 range.
        bytes.size in 1..64 * 1024 && bytes.encodeBase64() == value
      } else {
        false
      }
    }.getOrDefault(false)
  }

  /**
   * Built without touching keys, stores or the journal.
   */
  private fun buildCapabilities(): JSONObject = JSONObject()
    .put("version", 1).put("ok", true).put("method", "inspectCapabilitiesAsync")
    .put("platform", "android")
    .put("hashLabelRegistryCount", 200)
    .put("hashLabels", JSONArray(listOf("pairing-capacity-status", "pairing-capacity-status-signature", "pairing-capacity-status-outbox-payload", "rollback-seal-record")))
    .put("closedSchemaParsingImplemented", true).put("providerExecutionImplemented", true)
    .put("durableReplayImplemented", true).put("productionReady", false)
    .put("qualificationGate", "DHS_PAIRING_CAPACITY_STATUS_NATIVE_QUALIFIED")

  /**
   * Uses getString, relying on parseRequest having checked these fields. The binding echoes the
   * request so matchesResponse can compare it.
   */
  private fun successEnvelope(method: String, request: JSONObject): JSONObject = JSONObject()
    .put("version", 1).put("ok", true).put("method", method)
    .put("requestId", request.getString("requestId"))
    .put("binding", JSONObject()
      .put("homeId", request.getString("homeId"))
      .put("authorityRealmId", request.getString("authorityRealmId"))
      .put("recoveryGenerationU64", request.getString("recoveryGenerationU64"))
      .put("selectedHeadBase64Url", request.getString("selectedHeadBase64Url")))

  /**
   * Signs the recomputed signing digest with the resolved authority key. Returns the signature
   * together with an envelope wrapping the decoded body, status digest and signature;
   * matchesCreateResponse rechecks each of these fields.
   */
  private fun buildCreateResponse(
    request: JSONObject,
    verified: PairingCapacityStatusVerifier.VerifiedStructure,
    authority: GovernanceAuthorityIndex.Resolved,
  ): String {
    // The decoded body is limited to 8192 bytes; anything it can't decode is reported as
    // integrity_failure.
    val body = PairingCapacityStatusVerifier.decodeCanonicalObject(request.getString("bodyCanonicalBase64Url"), 8192)
      ?: return failure("createSignedStatusAsync", request, "integrity_failure", "home_sync_pairing_capacity_status_recovery_required")
    val signature = PossessionKeys.signDigest(authority.entry, verified.signingDigest)
    val authorityDescriptor = JSONObject()
      .put("der_spki", authority.derSpki.encodeBase64())
      .put("fingerprint", authority.fingerprint.encodeBase64())
      .put("generation_u64", "1")
      .put("key_role", "governance_authority")
      .put("profile", "DHS-GOVERNANCE-AUTHORITY-P256-1")
      .put("public_sec1_65_bytes", authority.derSpki.copyOfRange(26, 91).encodeBase64())
    val envelope = JSONObject()
      .put("schema_version", 1)
      .put("profile", "DHS-001-PAIRING-CAPACITY-STATUS-1")
      .put("body", body)
      .put("status_digest", verified.statusDigest)
      .put("authority_signature", signature.encodeBase64())
    // The request's body string is echoed unchanged so a stored response can be matched to it.
    return successEnvelope("createSignedStatusAsync", request)
      .put("bodyCanonicalBase64Url", request.getString("bodyCanonicalBase64Url"))
      .put("resolvedRole", "authority_signing")
      .put("resolvedProfile", "DHS-GOVERNANCE-AUTHORITY-P256-1")
      .put("resolvedPurpose", "pairing-capacity-status-signature")
      .put("resolvedAuthorityDescriptorCanonicalBase64Url", PossessionKeys.canonicalJsonBytes(authorityDescriptor).encodeBase64())
      .put("resolvedAuthorityFingerprintBase64Url", authority.fingerprint.encodeBase64())
      .put("statusDigestBase64Url", verified.statusDigest)
      .put("signingDigestBase64Url", verified.signingDigest.encodeBase64())
      .put("authoritySignatureBase64Url", signature.encodeBase64())
      .put("envelopeCanonicalBase64Url", PossessionKeys.canonicalJsonBytes(envelope).encodeBase64())
      .toString()
  }

  /**
   * Advances from the request's predecessor hash to the recomputed record hash; a missing
   * recomputed hash fails before the store is called.
   */
  private fun advanceRollbackSeal(context: Context, request: JSONObject, verified: PairingCapacityStatusVerifier.VerifiedStructure): String {
    val recordHash = verified.recordHash
      ?: return failure("advanceRollbackSealAsync", request, "integrity_failure", "home_sync_pairing_capacity_status_recovery_required")
    val rollbackSealJson = JSONObject()
      .put("version", 1).put("requestId", request.getString("requestId"))
      .put("homeId", request.getString("homeId"))
      .put("authorityRealmId", request.getString("authorityRealmId"))
      .put("sealAlias", request.getString("sealAlias"))
      .put("predecessorSeal", JSONObject()
        .put("state", "present")
        .put("recordHashBase64Url", request.getString("predecessorRecordHashBase64Url")))
      .put("nextRecordHashBase64Url", recordHash)
      .toString()
    // A thrown error or unparseable store reply becomes operation_failed.
    val response = runCatching { JSONObject(RollbackSealStore(context).advanceSealAsync(rollbackSealJson)) }.getOrNull()
      ?: return failure("advanceRollbackSealAsync", request, "operation_failed", "home_sync_pairing_capacity_status_recovery_required")
    // Only an operation_failed code from the store passes through. Any other refusal, or a current
    // hash different from the new record hash, becomes integrity_failure.
    return if (response.opt("ok") != true || response.optString("currentRecordHashBase64Url") != recordHash)
      failure(
        "advanceRollbackSealAsync",
        request,
        if (response.optString("errorCode") == "operation_failed") "operation_failed" else "integrity_failure",
        "home_sync_pairing_capacity_status_recovery_required",
      )
    else successEnvelope("advanceRollbackSealAsync", request)
      .putSealFields(request)
      .put("predecessorRecordHashBase64Url", request.getString("predecessorRecordHashBase64Url"))
      .put("recomputedStatusDigestBase64Url", verified.statusDigest)
      .put("recomputedRecordHashBase64Url", recordHash)
      .put("currentRecordHashBase64Url", recordHash)
      .toString()
  }

  /**
   * Echoes the three seal fields that sealFieldsMatch later checks.
   */
  private fun JSONObject.putSealFields(request: JSONObject): JSONObject = put("sealAlias", request.getString("sealAlias"))
    .put("envelopeCanonicalBase64Url", request.getString("envelopeCanonicalBase64Url"))
    .put("sealRecordCanonicalBase64Url", request.getString("sealRecordCanonicalBase64Url"))

  /**
   * Maps guard error codes to message keys: malformed_payload and binding_mismatch give the
   * invalid key, every other code gives recovery_required.
   */
  private fun failureWithKey(method: String, request: JSONObject, code: String): String = failure(
    method,
    request,
    code,
    if (code == "malformed_payload" || code == "binding_mismatch") "home_sync_pairing_capacity_status_invalid"
    else "home_sync_pairing_capacity_status_recovery_required",
  )

  /**
   * Decides whether a journaled response may answer this request. It must fit in 8192 UTF-8 bytes,
   * name the same method and requestId, and carry a binding with exactly the four binding keys
   * equal to the request's values. Any exception yields false.
   */
  private fun matchesResponse(context: Context, method: String, request: JSONObject, raw: String): Boolean = runCatching {
    val bytes = raw.toByteArray(Charsets.UTF_8)
    require(bytes.size <= 8192 && !JsonStructureChecker.INSTANCE.violatesSmallJsonLimits(raw))
    val response = JSONObject(raw)
    require(response.opt("version") == 1 && response.optString("method") == method && response.optString("requestId") == request.getString("requestId"))
    val binding = response.getJSONObject("binding")
    require(binding.hasExactKeys(setOf("homeId", "authorityRealmId", "recoveryGenerationU64", "selectedHeadBase64Url")))
    require(binding.getString("homeId") == request.getString("homeId") && binding.getString("authorityRealmId") == request.getString("authorityRealmId") && binding.getString("recoveryGenerationU64") == request.getString("recoveryGenerationU64") && binding.getString("selectedHeadBase64Url") == request.getString("selectedHeadBase64Url"))
    // Stored failures need exactly the seven failure keys, with an errorCode and message key from
    // the companion's closed sets. Stored successes are rechecked by recomputing from the request.
    if (response.opt("ok") == false)
      response.hasExactKeys(setOf("version", "ok", "method", "requestId", "binding", "errorCode", "safeMessageKey")) &&
        response.optString("errorCode") in errorCodes && response.optString("safeMessageKey") in safeMessageKeys
    else if (method == "createSignedStatusAsync") matchesCreateResponse(context, request, response)
    else matchesSealResponse(response, request, method)
  }.getOrDefault(false)

  /**
   * Stored digests are not trusted as they stand. A stored read or advance response matches only
   * when its recomputed status digest and record hash equal a fresh verifyStatus result and its
   * current hash equals that record hash. Advance also compares the predecessor hash.
   */
  private fun matchesSealResponse(response: JSONObject, request: JSONObject, method: String): Boolean {
    val expected = if (method == "readRollbackSealAsync") readResponseKeys else advanceResponseKeys
    if (!response.hasExactKeys(expected) || !response.sealFieldsMatch(request)) return false
    val verified = PairingCapacityStatusVerifier.verifyStatus(method, request) ?: return false
    return response.optString("recomputedStatusDigestBase64Url") == verified.statusDigest &&
      response.optString("recomputedRecordHashBase64Url") == verified.recordHash &&
      response.optString("currentRecordHashBase64Url") == verified.recordHash &&
      (method != "advanceRollbackSealAsync" || response.optString("predecessorRecordHashBase64Url") == request.getString("predecessorRecordHashBase64Url"))
  }

  /**
   * Rechecks a stored create response against present state: fixed role, profile and purpose,
   * digests from a fresh verifyStatus, and the authority as resolved now. If the index no longer
   * resolves that authority, the stored response does not match.
   */
  private fun matchesCreateResponse(context: Context, request: JSONObject, response: JSONObject): Boolean {
    if (!response.hasExactKeys(createResponseKeys) || response.optString("bodyCanonicalBase64Url") != request.getString("bodyCanonicalBase64Url") || response.optString("resolvedRole") != "authority_signing" || response.optString("resolvedProfile") != "DHS-GOVERNANCE-AUTHORITY-P256-1" || response.optString("resolvedPurpose") != "pairing-capacity-status-signature") return false
    val verified = PairingCapacityStatusVerifier.verifyStatus("createSignedStatusAsync", request) ?: return false
    if (response.optString("statusDigestBase64Url") != verified.statusDigest || response.optString("signingDigestBase64Url") != verified.signingDigest.encodeBase64()) return false
    val authority = GovernanceAuthorityIndex(context).resolveAuthority(
      request.getString("homeId"), request.getString("authorityRealmId"),
      request.getString("recoveryGenerationU64"), request.getString("selectedHeadBase64Url"),
    ) ?: return false
    if (response.optString("resolvedAuthorityFingerprintBase64Url") != authority.fingerprint.encodeBase64()) return false
    val authorityDescriptor = PairingCapacityStatusVerifier.decodeCanonicalObject(response.optString("resolvedAuthorityDescriptorCanonicalBase64Url"), 4096) ?: return false
    // The descriptor must hold exactly the six descriptor keys, each equal to what
    // buildCreateResponse derives from the current authority.
    if (!authorityDescriptor.hasExactKeys(authorityDescriptorKeys) || authorityDescriptor.optString("key_role") != "governance_authority" || authorityDescriptor.optString("profile") != "DHS-GOVERNANCE-AUTHORITY-P256-1" || authorityDescriptor.optString("generation_u64") != "1" || authorityDescriptor.optString("der_spki") != authority.derSpki.encodeBase64() || authorityDescriptor.optString("fingerprint") != authority.fingerprint.encodeBase64() || authorityDescriptor.optString("public_sec1_65_bytes") != authority.derSpki.copyOfRange(26, 91).encodeBase64()) return false
    // The signature must be exactly 64 bytes in canonical base64url before it is verified against
    // the authority.
    val signature = decodeBase64Exact(response.optString("authoritySignatureBase64Url"), 64) ?: return false
    if (!PossessionKeys.verifySignature(authority.derSpki, verified.signingDigest, signature)) return false
    val envelope = PairingCapacityStatusVerifier.decodeCanonicalObject(response.optString("envelopeCanonicalBase64Url"), 8192) ?: return false
    val body = PairingCapacityStatusVerifier.decodeCanonicalObject(request.getString("bodyCanonicalBase64Url"), 8192) ?: return false
    // The envelope body is compared by canonical bytes, so key order and formatting in the stored
    // envelope don't matter.
    return envelope.hasExactKeys(setOf("schema_version", "profile", "body", "status_digest", "authority_signature")) && envelope.opt("schema_version") == 1 && envelope.optString("profile") == "DHS-001-PAIRING-CAPACITY-STATUS-1" && PossessionKeys.canonicalJsonBytes(envelope.getJSONObject("body")).contentEquals(PossessionKeys.canonicalJsonBytes(body)) && envelope.optString("status_digest") == verified.statusDigest && envelope.optString("authority_signature") == signature.encodeBase64()
  }

  /**
   * Returns null on a decode error, a wrong length, or a string that doesn't re-encode to itself.
   */
  private fun decodeBase64Exact(value: String, length: Int): ByteArray? = runCatching {
    val bytes = Base64.decode(value, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    if (bytes.size == length && bytes.encodeBase64() == value) bytes else null
  }.getOrNull()

  /**
   * Set comparison: key order is ignored, and a missing or extra key fails.
   */
  private fun JSONObject.hasExactKeys(expected: Set<String>): Boolean {
    val actual = mutableSetOf<String>()
    val iterator = keys()
    while (iterator.hasNext()) actual.add(iterator.next())
    return actual == expected
  }

  private fun JSONObject.sealFieldsMatch(request: JSONObject): Boolean = optString("sealAlias") == request.getString("sealAlias") &&
    optString("envelopeCanonicalBase64Url") == request.getString("envelopeCanonicalBase64Url") &&
    optString("sealRecordCanonicalBase64Url") == request.getString("sealRecordCanonicalBase64Url")

  /**
   * Every base64 field here uses URL-safe characters, no padding and no line breaks; 32 bytes
   * become 43 characters and 64 bytes become 86.
   */
  private fun ByteArray.encodeBase64(): String = Base64.encodeToString(this, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

  companion object {
    // A plain run mode is pairing_ plus 8 hex digits; pairing_crash_create_ or
    // pairing_crash_advance_ plus 8 hex digits also kills after that method's provider step.
    private val pairingIdPattern = "^pairing_([0-9a-f]{8})$".toRegex()
    private val pairingCrashPattern = "^pairing_crash_(create|advance)_([0-9a-f]{8})$".toRegex()
    // Process-wide, so only the first accepted mode in a process starts a run.
    private val qualificationStarted = AtomicBoolean(false)
    // Placeholders shaped like valid ids, used by failure when the request lacks a field.
    private val requestIdPlaceholder = "request_" + "0".repeat(64)
    private val homeIdPlaceholder = "home_" + "0".repeat(64)
    private val realmIdPlaceholder = "realm_" + "0".repeat(64)
    // Closed sets that a stored failure's errorCode and message key must belong to.
    private val errorCodes = setOf("malformed_payload", "binding_mismatch", "schema_mismatch", "key_unavailable", "replay_equivocation", "unsupported_platform", "integrity_failure", "operation_failed")
    private val safeMessageKeys = setOf("home_sync_pairing_capacity_status_invalid", "home_sync_pairing_capacity_status_unavailable", "home_sync_pairing_capacity_status_recovery_required")
    private val authorityDescriptorKeys = setOf("der_spki", "fingerprint", "generation_u64", "key_role", "profile", "public_sec1_65_bytes")
    private val createResponseKeys = setOf("version", "ok", "method", "requestId", "binding", "bodyCanonicalBase64Url", "resolvedRole", "resolvedProfile", "resolvedPurpose", "resolvedAuthorityDescriptorCanonicalBase64Url", "resolvedAuthorityFingerprintBase64Url", "statusDigestBase64Url", "signingDigestBase64Url", "authoritySignatureBase64Url", "envelopeCanonicalBase64Url")
    private val readResponseKeys = setOf("version", "ok", "method", "requestId", "binding", "sealAlias", "envelopeCanonicalBase64Url", "sealRecordCanonicalBase64Url", "recomputedStatusDigestBase64Url", "recomputedRecordHashBase64Url", "currentRecordHashBase64Url")
    // Advance responses carry the read keys plus the predecessor hash.
    private val advanceResponseKeys = readResponseKeys + "predecessorRecordHashBase64Url"

    private fun isDebuggable(context: Context): Boolean = context.applicationInfo.flags and
      android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0

    // Starts the on-device qualification run once per process; only debuggable builds accept it.
    fun startQualification(context: Context, mode: String): Boolean {
      val applicationContext = context.applicationContext
      if (!isDebuggable(applicationContext)) return false
      // Example: pairing_crash_advance_0a1b2c3d matches the second pattern, with group 1 advance
      // and last group 0a1b2c3d. pairing_0a1b2c3d matches the first, where group 1 is the hex tag
      // itself, so the when below yields null and nothing is killed.
      val modeMatch = pairingIdPattern.matchEntire(mode) ?: pairingCrashPattern.matchEntire(mode) ?: return false
      // A later accepted mode in the same process returns true without starting another run.
      if (!qualificationStarted.compareAndSet(false, true)) return true
      val runTag = modeMatch.groupValues.last()
      // killMethod lives on this fresh instance, so a kill can only follow the qualification's own
      // dispatches, never those of the instance Expo registered.
      val module = DaglyPairingCapacityStatusCryptoModule().apply {
        killMethod = when (modeMatch.groupValues.getOrNull(1)) {
          "create" -> "createSignedStatusAsync"
          "advance" -> "advanceRollbackSealAsync"
          else -> null
        }
      }
      // Runs on a named background thread and logs passed or failed with the run tag.
      Thread({
        val passed = module.runPhysicalQualification(applicationContext, runTag)
        Log.println(
          if (passed) Log.INFO else Log.ERROR,
          "DaglyHomeSyncPairing",
          "pairing-capacity-status-v1=${if (passed) "passed" else "failed"}:run=$runTag",
        )
      }, "DaglyPairingCapacityPhysicalQualification").start()
      return true
    }

    // Lowercase hex form of the same digest as physicalTag, 64 characters long to fit the
    // prefixed-id pattern.
    private fun physicalTagHex(runTag: String, suffix: String): String = MessageDigest.getInstance("SHA-256")
      .digest("dagly-pairing-physical|$runTag|$suffix".toByteArray(Charsets.UTF_8))
      .joinToString("") { "%02x".format(it) }
  }
}
