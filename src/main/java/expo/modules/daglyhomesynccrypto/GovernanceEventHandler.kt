/*
 * Signs one event of a two-mutation governance batch, after checking it against the batch's
 * primary event, and returns the outcome as a JSON response. handleRequest first validates the raw
 * request text. It then hands runGuardedMethod three callbacks: one that turns a journal code into
 * a failure response, one that re-checks a candidate response, and one that does the signing.
 * Signing re-derives the event digest, governance head and signing digest from the canonical
 * bodies, resolves a key for the prior head, signs, and then verifies an authority grant for the
 * new head. Every key, decoding and journal call goes through GovernanceCrypto, and the Context
 * constructor wires in the Android implementation.
 */
package expo.modules.daglyhomesynccrypto

import android.content.Context
import ble.session.CanonicalJson
import ble.session.JsonStructureChecker
import ble.session.PossessionKeys
import ble.session.ReplayJournalGuard
import java.math.BigInteger
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONObject

internal class GovernanceEventHandler(private val deps: GovernanceCrypto) {
  /**
   * Every operation that touches keys, canonical decoding or the replay journal goes through this
   * interface, so the handler holds no platform state of its own.
   */
  interface GovernanceCrypto {
    fun parseBinding(encoded: String): JSONObject?
    fun verifySignature(derSpki: ByteArray, digest: ByteArray, signature: ByteArray): Boolean
    /**
     * A null result means no authority could be resolved; signing maps it to key_unavailable and
     * response checking maps it to false.
     */
    fun findSigningKey(
      homeId: String,
      realmId: String,
      recoveryGeneration: String,
      priorHead: String
    ): GovernanceAuthorityIndex.Resolved?

    fun signDigest(entry: KeyStore.PrivateKeyEntry, digest: ByteArray): ByteArray
    /**
     * Called after signing with the newly derived head; false makes signing fail with
     * operation_failed.
     */
    fun verifyEvent(
      homeId: String,
      realmId: String,
      recoveryGeneration: String,
      head: String,
      grantId: String,
      grantGeneration: String,
      entry: KeyStore.PrivateKeyEntry
    ): Boolean

    /**
     * failure maps a journal code to a response, validateOutcome judges a candidate response
     * string, and perform produces a fresh one.
     */
    fun runGuardedMethod(
      method: String,
      request: JSONObject,
      exactRequestJson: String,
      failure: (String) -> String,
      validateOutcome: (String) -> Boolean,
      perform: () -> String
    ): String
  }

  /**
   * Binds the Android implementation, which owns one GovernanceAuthorityIndex for this handler.
   */
  constructor(context: Context) : this(AndroidGovernanceCrypto(context))

  @Suppress("RemoveRedundantQualifierName")
  private class AndroidGovernanceCrypto(private val context: Context) : GovernanceCrypto {
    // findSigningKey and verifyEvent share this one index.
    private val governanceAuthority = GovernanceAuthorityIndex(context)
    // A null decode is treated by parseEvent as rejection.
    override fun parseBinding(encoded: String) = CanonicalJson.decodeEvent(encoded)
    override fun verifySignature(derSpki: ByteArray, digest: ByteArray, signature: ByteArray) =
      PossessionKeys.verifySignature(derSpki, digest, signature)

    override fun findSigningKey(
      homeId: String,
      realmId: String,
      recoveryGeneration: String,
      priorHead: String
    ) = governanceAuthority.resolveAuthority(homeId, realmId, recoveryGeneration, priorHead)

    override fun signDigest(entry: KeyStore.PrivateKeyEntry, digest: ByteArray) =
      PossessionKeys.signDigest(entry, digest)

    override fun verifyEvent(
      homeId: String,
      realmId: String,
      recoveryGeneration: String,
      head: String,
      grantId: String,
      grantGeneration: String,
      entry: KeyStore.PrivateKeyEntry
    ) = governanceAuthority.verifyAuthorityGrant(
      homeId, realmId, recoveryGeneration, head,
      grantId, grantGeneration, entry
    )

    // Passes every argument through unchanged, plus a trailing null, to the shared
    // ReplayJournalGuard instance.
    override fun runGuardedMethod(
      method: String,
      request: JSONObject,
      exactRequestJson: String,
      failure: (String) -> String,
      validateOutcome: (String) -> Boolean,
      perform: () -> String
    ): String =
      ReplayJournalGuard.instance.guardedExecute(
        context, method, request, exactRequestJson, failure, validateOutcome, perform, null
      )
  }

  /**
   * A request that fails strict parsing never reaches the guard; its error echoes whatever binding
   * fields the best-effort parse can recover.
   */
  fun handleRequest(exactRequestJson: String): String {
    val request = parseRequestJson(exactRequestJson)
      ?: return errorResponse(parseJsonOrEmpty(exactRequestJson), "malformed_payload", "home_sync_security_invalid")
    // All three callbacks capture the same parsed request, so replay failures, checks and signing
    // all see identical binding values.
    return deps.runGuardedMethod(
      METHOD, request, exactRequestJson,
      { code -> replayFailureResponse(request, code) },
      { response -> verifyResponse(request, response) },
      { signEventResponse(request) }
    )
  }

  /**
   * Carries the derived values for one event; prior is the 32-byte decoded prior head. equals and
   * hashCode are overridden because the generated versions would compare the arrays by identity.
   */
  private data class Event(
    val home: String,
    val realm: String,
    val recovery: String,
    val batchId: String,
    val index: Int,
    val prior: ByteArray,
    val digest: ByteArray,
    val head: ByteArray,
    val signing: ByteArray
  ) {
    /**
     * Arrays are compared by content, so two events derived from the same request are equal.
     */
    override fun equals(other: Any?): Boolean = this === other || other is Event &&
      home == other.home && realm == other.realm &&
      recovery == other.recovery && batchId == other.batchId &&
      index == other.index && prior.contentEquals(other.prior) &&
      digest.contentEquals(other.digest) && head.contentEquals(other.head) &&
      signing.contentEquals(other.signing)

    @Suppress("RemoveRedundantQualifierName")
    override fun hashCode(): Int {
      var result = home.hashCode()
      result = 31 * result + realm.hashCode()
      result = 31 * result + recovery.hashCode()
      result = 31 * result + batchId.hashCode()
      result = 31 * result + index
      result = 31 * result + prior.contentHashCode()
      result = 31 * result + digest.contentHashCode()
      result = 31 * result + head.contentHashCode()
      result = 31 * result + signing.contentHashCode()
      return result
    }
  }

  /**
   * The checks run in order: UTF-8 size, structural limits, exact key set with version 1, id
   * patterns, the uint64 generation, then strict base64url fields. Any thrown exception, including
   * from require, yields null.
   */
  private fun parseRequestJson(exactRequestJson: String): JSONObject? {
    return try {
      val requestBytes = exactRequestJson.toByteArray(Charsets.UTF_8)
      // The limit is 131072 bytes measured after UTF-8 encoding, not in characters.
      require(requestBytes.size <= 128 * 1024)
      // Runs before the JSONObject constructor, so text over the structural limits is never
      // parsed.
      require(!JsonStructureChecker.INSTANCE.violatesSmallJsonLimits(exactRequestJson))
      JSONObject(exactRequestJson).also { request ->
        require(hasExactKeys(request, REQUEST_KEYS) && request.getInt("version") == 1)
        require(REQUEST_ID_PATTERN.matches(request.getString("requestId")))
        require(HOME_ID_PATTERN.matches(request.getString("homeId")))
        require(REALM_ID_PATTERN.matches(request.getString("authorityRealmId")))
        require(isUint64(request.getString("recoveryGenerationU64")))
        // The decoded bytes are discarded; these calls only throw when a field is not strict
        // base64url (32 bytes for the head, any length for the bodies).
        decodeBase64UrlExact(request.getString("priorGovernanceHeadBase64Url"), Digest.SHA256)
        decodeBase64UrlExact(request.getString("primaryEventBodyBase64Url"), null)
        decodeBase64UrlExact(request.getString("eventBodyBase64Url"), null)
      }
    } catch (_: Exception) {
      null
    }
  }

  // Best-effort parse used only to echo binding fields back in a malformed-payload error.
  private fun parseJsonOrEmpty(json: String): JSONObject {
    return try {
      // Text over the structural limits yields an empty object, so buildBinding uses its fallback
      // for every field.
      if (JsonStructureChecker.INSTANCE.violatesSmallJsonLimits(json)) JSONObject() else JSONObject(json)
    } catch (_: Exception) {
      JSONObject()
    }
  }

  /**
   * Steps run strictly in order: derive the event, resolve a key for its prior head, sign the
   * signing digest, verify the grant for the new head. Only when all four pass is a success built.
   */
  private fun signEventResponse(request: JSONObject): String {
    val event = parseEvent(request) ?: return errorResponse(
      request, "integrity_failure", "home_sync_security_recovery_required"
    )
    // Re-encoding the prior head reproduces the request string exactly, because the strict decode
    // accepted only text that round-trips.
    val resolved = deps.findSigningKey(
      event.home,
      event.realm,
      event.recovery,
      base64Url(event.prior)
    ) ?: return errorResponse(request, "key_unavailable", "home_sync_security_recovery_required")
    // A signing exception is reported as unavailable, whereas derivation and grant failures ask
    // for recovery.
    val signature = try {
      deps.signDigest(resolved.entry, event.signing)
    } catch (_: Exception) {
      return errorResponse(request, "operation_failed", "home_sync_security_unavailable")
    }
    // verifyEvent receives the new head and the grant id and generation taken from the resolved
    // authority.
    if (!deps.verifyEvent(
        event.home, event.realm, event.recovery,
        base64Url(event.head), resolved.authorityGrantId,
        resolved.authorityGrantGeneration, resolved.entry
      )
    ) return errorResponse(request, "operation_failed", "home_sync_security_recovery_required")
    // Each value written here is recomputed and compared by verifyResponse.
    return successResponse(request)
      .put("batchId", event.batchId)
      .put("eventIndex", event.index)
      .put("eventDigestBase64Url", base64Url(event.digest))
      .put("governanceHeadBase64Url", base64Url(event.head))
      .put("signingDigestBase64Url", base64Url(event.signing))
      .put("signatureBase64Url", base64Url(signature))
      .toString()
  }

  // Validates the event body against the primary (index 0) body of the same two-mutation batch
  // and derives the digests to sign; any inconsistency yields null.
  private fun parseEvent(request: JSONObject): Event? {
    return try {
      val eventBody = deps.parseBinding(request.getString("eventBodyBase64Url")) ?: return null
      val primaryBody = deps.parseBinding(request.getString("primaryEventBodyBase64Url")) ?: return null
      val homeId = eventBody.getString("home_id")
      val realmId = eventBody.getString("authority_realm_id")
      val recoveryGenerationU64 = eventBody.getString("recovery_generation_u64")
      val priorHead = eventBody.getString("prior_head")
      // The body must bind to the request's home, realm, generation and prior head by exact string
      // equality.
      if (homeId != request.getString("homeId") ||
        realmId != request.getString("authorityRealmId") ||
        recoveryGenerationU64 != request.getString("recoveryGenerationU64") ||
        priorHead != request.getString("priorGovernanceHeadBase64Url")
      ) return null
      val mutationIndex = eventBody.getInt("mutation_index")
      // Only indices 0 and 1 of a batch declaring exactly two mutations are accepted.
      if (mutationIndex !in 0..1 || eventBody.getInt("mutation_count") != 2) return null
      val header = eventBody.getJSONObject("batch_header")
      if (header.getString("home_id") != homeId || header.getString("authority_realm_id") != realmId ||
        header.getString("recovery_generation_u64") != recoveryGenerationU64 ||
        header.getInt("mutation_count") != 2
      ) return null
      val primaryHeader = primaryBody.getJSONObject("batch_header")
      // Identical canonical headers force both events to share batch id and ordered digests. The
      // primary must be index 0, at the first epoch, starting from the initial prior head.
      if (!MessageDigest.isEqual(canonicalBytes(primaryHeader), canonicalBytes(header)) ||
        primaryBody.getString("home_id") != homeId ||
        primaryBody.getString("authority_realm_id") != realmId ||
        primaryBody.getString("recovery_generation_u64") != recoveryGenerationU64 ||
        primaryBody.getInt("mutation_index") != 0 ||
        primaryBody.getInt("mutation_count") != 2 ||
        primaryBody.getString("epoch_u64") != header.getString("first_epoch_u64") ||
        primaryBody.getString("prior_head") != header.getString("initial_prior_head")
      ) return null
      val epoch = BigInteger(eventBody.getString("epoch_u64"))
      val firstEpoch = BigInteger(header.getString("first_epoch_u64"))
      // The epoch must equal first epoch plus index, e.g. first 41 with index 1 gives 42. A
      // non-numeric epoch throws and yields null.
      require(epoch == firstEpoch + BigInteger.valueOf(mutationIndex.toLong()))
      if (mutationIndex == 0) require(priorHead == header.getString("initial_prior_head"))
      val mutationWrapper = eventBody.getJSONObject("mutation")
      val mutationTag = mutationWrapper.getString("tag")
      val wrapper = mutationWrapper.getJSONObject("wrapper")
      val core = wrapper.getJSONObject("core")
      require(core.getString("home_id") == homeId && core.getString("authority_realm_id") == realmId)
      require(core.getString("recovery_generation_u64") == recoveryGenerationU64)
      require(core.getString("mutation_tag") == mutationTag)
      require(core.getString("batch_initial_prior_head") == header.getString("initial_prior_head"))
      // The digest covers the whole canonical wrapper, tag included, and must equal the header
      // entry at this event's index.
      val mutationDigest = digestWithDomain("governance-mutation", canonicalBytes(mutationWrapper))
      val entries = header.getJSONArray("ordered_mutation_tags_and_digests")
      val triggerEntry = entries.getJSONObject(mutationIndex)
      require(
        triggerEntry.getString("tag") == mutationTag &&
          triggerEntry.getString("mutation_digest") == base64Url(mutationDigest)
      )
      val primaryWrapper = primaryBody.getJSONObject("mutation")
      val primaryTag = primaryWrapper.getString("tag")
      // The primary's own mutation is checked against entry 0 too, so an unrelated primary body
      // cannot anchor index 1.
      val firstEntry = entries.getJSONObject(0)
      require(firstEntry.getString("tag") == primaryTag)
      require(
        firstEntry.getString("mutation_digest") ==
          base64Url(digestWithDomain("governance-mutation", canonicalBytes(primaryWrapper)))
      )
      // The batch digest is recomputed over the canonical header rather than taken on trust.
      require(
        eventBody.getString("batch_digest") ==
          base64Url(digestWithDomain("governance-append-batch", canonicalBytes(header)))
      )
      // For this tag the generation body must also name the batch's binding values and entry 0's
      // digest as its trigger.
      if (mutationTag == "local_discovery_secret_generation") {
        val generationBody = wrapper.getJSONObject("native_generation_body")
        require(generationBody.getString("home_id") == homeId && generationBody.getString("authority_realm_id") == realmId)
        require(generationBody.getString("recovery_generation") == recoveryGenerationU64)
        require(generationBody.getString("batch_initial_prior_governance_head") == header.getString("initial_prior_head"))
        require(generationBody.getString("trigger_mutation_digest") == firstEntry.getString("mutation_digest"))
      }
      // The primary's head is computed as labeled hash of its parent head and its body digest, the
      // same derivation later applied to this event.
      val parent = decodeBase64UrlExact(primaryBody.getString("prior_head"), Digest.SHA256)
      val primaryEventDigest = digestWithDomain("governance-body", canonicalBytes(primaryBody))
      val primaryGovernanceHead = digestWithDomain("governance-head", parent, primaryEventDigest)
      // Index 0 must be canonically identical to the primary; index 1 must chain from the
      // primary's computed head.
      if (mutationIndex == 0) {
        require(MessageDigest.isEqual(canonicalBytes(eventBody), canonicalBytes(primaryBody)))
      } else {
        require(
          MessageDigest.isEqual(decodeBase64UrlExact(priorHead, Digest.SHA256), primaryGovernanceHead)
        )
      }
      val priorHeadBytes = decodeBase64UrlExact(priorHead, Digest.SHA256)
      val eventDigest = digestWithDomain("governance-body", canonicalBytes(eventBody))
      // Ties the request id to the body: "request_" plus the digest in lowercase hex, which gives
      // 64 characters for a 32-byte digest.
      require(request.getString("requestId") == "request_" + eventDigest.toHex())
      // head = H(prior, eventDigest) and signing = H(eventDigest, head), so the signature covers
      // both the body and its chain position.
      val governanceHead = digestWithDomain("governance-head", priorHeadBytes, eventDigest)
      val signingDigest = digestWithDomain("governance-signature", eventDigest, governanceHead)
      Event(
        homeId,
        realmId,
        recoveryGenerationU64,
        header.getString("batch_id"),
        mutationIndex,
        priorHeadBytes,
        eventDigest,
        governanceHead,
        signingDigest
      )
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Serves as validateOutcome. It checks envelope, request id and binding first, then success
   * fields against values recomputed from the request, and finally the signature against the
   * public key resolved for the prior head.
   */
  private fun verifyResponse(request: JSONObject, responseJson: String): Boolean {
    return try {
      val responseBytes = responseJson.toByteArray(Charsets.UTF_8)
      // Responses are capped at 8192 UTF-8 bytes.
      require(responseBytes.size <= 8 * 1024)
      require(!JsonStructureChecker.INSTANCE.violatesSmallJsonLimits(responseJson))
      val response = JSONObject(responseJson)
      require(response.getInt("version") == 1 && response.getString("method") == METHOD)
      require(response.getString("requestId") == request.getString("requestId"))
      require(bindingMatches(response.getJSONObject("binding"), request))
      // A failure response needs the exact failure key set and one of the four known codes; the
      // event is not re-derived.
      if (!response.getBoolean("ok")) {
        return hasExactKeys(response, FAILURE_KEYS) && response.getString("errorCode") in ERROR_CODES
      }
      val event = parseEvent(request) ?: return false
      require(hasExactKeys(response, SUCCESS_KEYS))
      require(
        response.getString("batchId") == event.batchId &&
          response.getInt("eventIndex") == event.index
      )
      require(
        response.getString("eventDigestBase64Url") == base64Url(event.digest) &&
          response.getString("governanceHeadBase64Url") == base64Url(event.head)
      )
      require(response.getString("signingDigestBase64Url") == base64Url(event.signing))
      // The key is resolved again rather than read from the response, and the signature must
      // decode to exactly 64 bytes.
      val resolved = deps.findSigningKey(
        event.home, event.realm, event.recovery, base64Url(event.prior)
      ) ?: return false
      deps.verifySignature(
        resolved.derSpki,
        event.signing,
        decodeBase64UrlExact(response.getString("signatureBase64Url"), 64)
      )
    } catch (_: Exception) {
      false
    }
  }

  /**
   * Returns the object unserialized so the caller can append the success fields.
   */
  private fun successResponse(request: JSONObject) = JSONObject()
    .put("version", 1)
    .put("ok", true)
    .put("method", METHOD)
    .put("requestId", request.getString("requestId"))
    .put("binding", buildBinding(request))

  private fun errorResponse(
    request: JSONObject,
    code: String,
    safeMessageKey: String = "home_sync_security_unavailable"
  ): String {
    // An invalid request id falls back to an all-zero id that still matches REQUEST_ID_PATTERN.
    val requestId = request.optString("requestId").takeIf { REQUEST_ID_PATTERN.matches(it) }
      ?: "request_${"0".repeat(64)}"
    return JSONObject()
      .put("version", 1)
      .put("ok", false)
      .put("method", METHOD)
      .put("requestId", requestId)
      .put("binding", buildBinding(request))
      .put("errorCode", code)
      .put("safeMessageKey", safeMessageKey)
      .toString()
  }

  /**
   * replay_equivocation is reported as integrity_failure; other codes pass through unchanged.
   */
  private fun replayFailureResponse(request: JSONObject, code: String): String =
    errorResponse(request, if (code == "replay_equivocation") "integrity_failure" else code)

  // Echoes the request's binding fields, substituting zero placeholders for invalid values.
  private fun buildBinding(request: JSONObject) = JSONObject()
    .put(
      "homeId",
      request.optString("homeId").takeIf { HOME_ID_PATTERN.matches(it) } ?: "home_${"0".repeat(64)}"
    )
    .put(
      "authorityRealmId",
      request.optString("authorityRealmId").takeIf { REALM_ID_PATTERN.matches(it) } ?: "realm_${"0".repeat(64)}"
    )
    .put("recoveryGenerationU64", request.optString("recoveryGenerationU64").takeIf(::isUint64) ?: "0")
    .put(
      "priorGovernanceHeadBase64Url",
      request.optString("priorGovernanceHeadBase64Url").takeIf {
        // The prior head is echoed only if it strictly decodes to 32 bytes; otherwise 32 zero
        // bytes are encoded.
        runCatching { decodeBase64UrlExact(it, Digest.SHA256) }.isSuccess
      } ?: base64Url(ByteArray(Digest.SHA256))
    )

  /**
   * Comparing canonical forms ignores key order. The expected binding is rebuilt from the request,
   * so fallback values must match as well.
   */
  private fun bindingMatches(binding: JSONObject, request: JSONObject): Boolean =
    hasExactKeys(binding, BINDING_KEYS) &&
      MessageDigest.isEqual(canonicalBytes(binding), canonicalBytes(buildBinding(request)))

  /**
   * Set equality means a missing or an extra key both fail, e.g. an added "debug" field.
   */
  private fun hasExactKeys(json: JSONObject, keys: Set<String>): Boolean =
    json.keys().asSequence().toSet() == keys

  /**
   * The pattern allows up to 20 digits with no leading zero; the BigInteger bound then rejects
   * values such as 18446744073709551616.
   */
  private fun isUint64(value: String): Boolean {
    if (!UINT64_PATTERN.matches(value)) return false
    return try {
      BigInteger(value) <= MAX_UINT64
    } catch (_: Throwable) {
      false
    }
  }

  /**
   * URL-safe alphabet without '=' padding, matching what decodeBase64UrlExact accepts.
   */
  private fun base64Url(bytes: ByteArray): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

  // Accepts only unpadded base64url that re-encodes to the same text, optionally of a fixed length.
  private fun decodeBase64UrlExact(value: String, expectedLength: Int?): ByteArray {
    // Rejects empty strings, padding and characters outside the URL-safe alphabet.
    require(Regex("^[A-Za-z0-9_-]+$").matches(value))
    val bytes = Base64.getUrlDecoder().decode(value)
    // The round trip rejects non-canonical trailing bits, e.g. "AB" re-encodes as "AA".
    require((expectedLength == null || bytes.size == expectedLength) && base64Url(bytes) == value)
    return bytes
  }

  /**
   * Two lowercase hex digits per byte, matching REQUEST_ID_PATTERN.
   */
  private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

  /**
   * Throws when canonicalization returns null; every caller's catch turns that into rejection.
   */
  private fun canonicalBytes(value: Any): ByteArray =
    CanonicalJson.canonicalize(value)?.toByteArray(Charsets.UTF_8) ?: error("canonical JSON unavailable")

  /**
   * Each derivation passes its own label (mutation, append-batch, body, head, signature) with its
   * parts.
   */
  private fun digestWithDomain(domain: String, vararg parts: ByteArray): ByteArray =
    PossessionKeys.labeledHash(domain, *parts)

  private object Digest {
    // Byte length of a SHA-256 digest, used as the required decoded length for head fields.
    const val SHA256 = 32
  }

  companion object {
    /**
     * Written into every response and required by verifyResponse.
     */
    private const val METHOD = "signMemberGovernanceEventAsync"
    private val UINT64_PATTERN = Regex("^(0|[1-9][0-9]{0,19})$")
    /**
     * 2^64 − 1, the largest accepted generation.
     */
    private val MAX_UINT64 = BigInteger("18446744073709551615")
    private val REQUEST_ID_PATTERN = Regex("^request_[0-9a-f]{64}$")
    private val HOME_ID_PATTERN = Regex("^home_[0-9a-f]{64}$")
    private val REALM_ID_PATTERN = Regex("^realm_[0-9a-f]{64}$")
    /**
     * Exact key set a request must have; any extra or missing key makes it malformed.
     */
    private val REQUEST_KEYS = setOf(
      "version", "requestId", "homeId", "authorityRealmId", "recoveryGenerationU64",
      "priorGovernanceHeadBase64Url", "primaryEventBodyBase64Url", "eventBodyBase64Url"
    )
    private val BINDING_KEYS = setOf(
      "homeId", "authorityRealmId", "recoveryGenerationU64", "priorGovernanceHeadBase64Url"
    )
    /**
     * Exact key set of a success response as checked by verifyResponse.
     */
    private val SUCCESS_KEYS = setOf(
      "version", "ok", "method", "requestId", "binding", "batchId", "eventIndex",
      "eventDigestBase64Url", "governanceHeadBase64Url", "signingDigestBase64Url",
      "signatureBase64Url"
    )
    private val FAILURE_KEYS = setOf(
      "version", "ok", "method", "requestId", "binding", "errorCode", "safeMessageKey"
    )
    /**
     * The only codes verifyResponse accepts in a failure response.
     */
    private val ERROR_CODES = setOf(
      "malformed_payload", "key_unavailable", "integrity_failure", "operation_failed"
    )
  }
}
