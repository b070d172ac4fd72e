/*
 * Builds, for one home and realm, the JSON requests a JavaScript caller would send to the
 * DaglyDeviceGrantCrypto module, and parses the module's string answers as JSON. describe asks for
 * a key descriptor, and genesis asks for a genesis governance batch to be signed. Most of the work
 * is in genesisRequest. It takes the governance key's public descriptor from describe and builds
 * the genesis and discovery mutations. It then lists their digests in a batch header and renders
 * both event bodies as canonical JSON. The discovery event is chained to the genesis event through
 * a head hash, and handle is recomputed so the signing request names the same key handle that
 * describe uses by default.
 */
package expo.modules.daglyhomesynccrypto

import ble.session.PossessionKeys
import example.Host
import org.json.JSONArray
import org.json.JSONObject

/** Test helper: makes grant keys and the governance authority through module calls alone, as JavaScript does. */
class GrantKeys(private val host: Host, private val home: String, private val realm: String) {
  private val keys = PossessionKeys

  private fun b64(bytes: ByteArray) = keys.base64Url(bytes)

  /**
   * Hashes the pipe-joined fields with generation fixed at "1", prefixes the hex result with the
   * label string and hashes again, so any change to home, realm, grant, role or profile yields a
   * different "homekey_" handle. HomeSyncCustodyTest repeats this formula, so the two must change
   * together.
   */
  fun handle(grant: String, role: String, profile: String) =
    "homekey_" + keys.sha256Hex("no.dagly.home-sync.v1." + keys.sha256Hex(listOf("v1", home, realm, grant, "1", role, profile).joinToString("|")))

  /** getOrCreateKeyDescriptorAsync's answer for [grant]'s key of [role] and [profile]. */
  fun describe(grant: String, role: String, profile: String, keyHandle: String = handle(grant, role, profile)) =
    JSONObject(host.call("DaglyDeviceGrantCrypto.getOrCreateKeyDescriptorAsync", keys.canonicalJson(JSONObject().put("version", 1)
      .put("homeId", home).put("authorityRealmId", realm).put("grantId", grant).put("grantGeneration", "1")
      .put("keyHandle", keyHandle).put("keyRole", role).put("keyProfile", profile))).value as String)

  /**
   * Fixes the role and profile, so tests and genesisRequest refer to one governance key per grant.
   */
  fun describeGovernance(grant: String) = describe(grant, "governance_authority", "DHS-GOVERNANCE-AUTHORITY-P256-1")

  /** The three fields of [answer] that a public descriptor carries. */
  fun descriptor(answer: JSONObject) = JSONObject(answer, arrayOf("der_spki", "fingerprint", "public_sec1_65_bytes"))

  /** The genesis batch's request, signed for [eventIndex] 1 (the discovery event) by [grant]'s described governance key. */
  fun genesisRequest(grant: String, batch: String): JSONObject {
    // Encoded 32 zero bytes, used both as the batch's initial prior head and as the first event's
    // prior head.
    val zero = b64(ByteArray(32))
    val descriptor = descriptor(describeGovernance(grant))
    // The challenge binds the possession proof to home, realm, batch and grant, and to a labeled
    // hash of the canonical descriptor. A different descriptor therefore gives a different
    // challenge.
    val challenge = JSONObject().put("home_id", home).put("authority_realm_id", realm).put("batch_id", batch).put("grant_id", grant)
      .put("public_descriptor_digest", b64(keys.labeledHash("genesis-public-descriptor", keys.canonicalJsonBytes(descriptor))))
    val genesisMutation = JSONObject().put("tag", "genesis").put("wrapper", JSONObject().put("payload", JSONObject()
      .put("creator_grant", JSONObject().put("grant_id", grant).put("generation_u64", "1"))
      .put("governance_authority_key", JSONObject().put("descriptor", descriptor))
      .put("signing_possession_proofs", JSONArray().put(0).put(0).put(JSONObject().put("challenge_body", challenge)))))
    // The batch header and the discovery mutation's trigger both call this on genesisMutation, so
    // the two must see the same finished object.
    fun digest(mutation: JSONObject) = b64(keys.labeledHash("governance-mutation", keys.canonicalJsonBytes(mutation)))
    // The discovery mutation points back to genesis through its digest and repeats the zero
    // initial prior head.
    val discoveryMutation = JSONObject().put("tag", "local_discovery_secret_generation").put("wrapper", JSONObject()
      .put("native_generation_body", JSONObject().put("trigger_mutation_digest", digest(genesisMutation)))
      .put("core", JSONObject().put("batch_initial_prior_head", zero)))
    // The header lists both mutations in order with their digests, at recovery generation 0 and
    // first epoch 0.
    val header = JSONObject().put("home_id", home).put("authority_realm_id", realm).put("recovery_generation_u64", "0").put("batch_id", batch)
      .put("initial_prior_head", zero).put("first_epoch_u64", "0").put("ordered_mutation_tags_and_digests", JSONArray()
        .put(JSONObject().put("tag", "genesis").put("mutation_digest", digest(genesisMutation)))
        .put(JSONObject().put("tag", "local_discovery_secret_generation").put("mutation_digest", digest(discoveryMutation))))
    // index is written twice, once as the string epoch_u64 and once as the numeric mutation_index.
    // batch_digest hashes the header, so both events carry the same value.
    fun event(index: Int, prior: String, mutation: JSONObject) = keys.canonicalJsonBytes(JSONObject().put("home_id", home)
      .put("authority_realm_id", realm).put("recovery_generation_u64", "0").put("epoch_u64", "$index").put("mutation_index", index)
      .put("mutation", mutation).put("batch_header", header).put("prior_head", prior)
      .put("batch_digest", b64(keys.labeledHash("governance-append-batch", keys.canonicalJsonBytes(header)))))
    val genesis = event(0, zero, genesisMutation)
    // The discovery event's prior head is the "governance-head" hash of the genesis prior with the
    // "governance-body" hash of the genesis bytes. Any change to the genesis body therefore
    // changes the discovery event.
    val discovery = event(1, b64(keys.labeledHash("governance-head", ByteArray(32), keys.labeledHash("governance-body", genesis))), discoveryMutation)
    // eventIndex 1 selects the discovery event, and requestId is a fixed value. keyHandle is
    // recomputed for the governance role and profile that describeGovernance used.
    return JSONObject().put("version", 1).put("requestId", "request_" + "f".repeat(64)).put("homeId", home).put("authorityRealmId", realm)
      .put("grantId", grant).put("grantGeneration", "1").put("batchId", batch)
      .put("keyHandle", handle(grant, "governance_authority", "DHS-GOVERNANCE-AUTHORITY-P256-1")).put("eventIndex", 1)
      .put("genesisEventBodyBase64Url", b64(genesis)).put("discoveryEventBodyBase64Url", b64(discovery))
  }

  /** Signs the genesis batch, which registers [grant] as the authority of recovery generation 0 at the answered head. */
  fun genesis(grant: String, batch: String) =
    JSONObject(host.call("DaglyDeviceGrantCrypto.signGenesisGovernanceEventAsync", keys.canonicalJson(genesisRequest(grant, batch))).value as String)
}
