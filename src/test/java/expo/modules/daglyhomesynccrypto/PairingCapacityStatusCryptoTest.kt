/*
 * Drives the DaglyPairingCapacityStatusCrypto module through Host calls under Robolectric. It
 * covers capability inspection, refusal of a malformed request, signing a capacity status, laying
 * and advancing a rollback seal, and a qualification run started from an activity extra on a
 * debuggable build. A signed status needs a governance head, so statusRequest first runs
 * GrantKeys.genesis for the test grant. It then uses the answered head as handoff, attempt and
 * selected head. call casts every answer to a String, so errors are read from the answered JSON's
 * ok and errorCode fields.
 */
package expo.modules.daglyhomesynccrypto

import android.content.Intent
import android.content.pm.ApplicationInfo
import ble.session.PossessionKeys
import example.Host
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PairingCapacityStatusCryptoTest {
  private val host = Host.start()
  private val keys = PossessionKeys
  /**
   * id gives prefix, underscore, then 64 copies of the digit, for example "home_111…1".
   */
  private val home = id("home", 1)
  private val realm = id("realm", 2)
  private val grant = id("grant", 3)
  /**
   * GrantKeys shares this host, so its genesis signing and this module's calls reach the same
   * keys.
   */
  private val grantKeys = GrantKeys(host, home, realm)

  @After fun stop() = host.destroy()

  private fun call(function: String, vararg args: Any?) = host.call("DaglyPairingCapacityStatusCrypto.$function", *args).value as String

  /**
   * This overload sends the request as canonical JSON.
   */
  private fun call(function: String, request: JSONObject) = call(function, keys.canonicalJson(request))

  private fun id(prefix: String, digit: Int) = prefix + "_" + digit.toString().repeat(64)

  /** A status request at the head where genesis signing registered [grant] as the authority. */
  private fun statusRequest(): JSONObject {
    // Signs a genesis batch whose id is 32 bytes of 5, then takes the governance head the module
    // answers with.
    val head = grantKeys.genesis(grant, keys.base64Url(ByteArray(32) { 5 })).getString("governanceHeadBase64Url")
    // The body sits at status generation 0 with a null predecessor, and records 128 of 128 active
    // recipients as blocked.
    val body = JSONObject().put("handoff_digest", head).put("authority_request_id", id("request", 5)).put("attempt_digest", head)
      .put("status_generation_u64", "0").put("predecessor_status_digest_or_null", JSONObject.NULL).put("selected_head", head)
      .put("active_recipient_count", 128).put("max_active_recipients", 128).put("status", "blocked")
    // The body travels as base64url canonical bytes alongside the same selected head.
    return JSONObject().put("version", 1).put("requestId", id("request", 4))
      .put("homeId", home).put("authorityRealmId", realm).put("recoveryGenerationU64", "0").put("selectedHeadBase64Url", head)
      .put("bodyCanonicalBase64Url", keys.base64Url(keys.canonicalJsonBytes(body)))
  }

  @Test
  fun capabilitiesAnswerAndAMalformedRequestIsRefused() {
    assertEquals("DHS_PAIRING_CAPACITY_STATUS_NATIVE_QUALIFIED", JSONObject(call("inspectCapabilitiesAsync")).getString("qualificationGate"))
    // A request holding only a version is answered with errorCode malformed_payload.
    assertEquals("malformed_payload", JSONObject(call("createSignedStatusAsync", "{\"version\":1}")).getString("errorCode"))
  }

  @Test
  fun createSignedStatusIsSignedByTheRegisteredAuthorityAndReplayedExactly() {
    val request = statusRequest()
    val first = call("createSignedStatusAsync", request)
    val response = JSONObject(first)
    assertTrue(first, response.getBoolean("ok"))
    // The governance key's DER SPKI, asked for again through describeGovernance, verifies the
    // authority signature over the returned signing digest.
    assertTrue(keys.verifySignature(keys.decodeBase64Strict(grantKeys.describeGovernance(grant).getString("der_spki")),
      keys.decodeBase64Strict(response.getString("signingDigestBase64Url")),
      keys.decodeBase64Strict(response.getString("authoritySignatureBase64Url"))))
    // Repeating the same request must give a byte-identical answer.
    assertEquals(first, call("createSignedStatusAsync", request))
  }

  @Test
  fun aSealIsLaidThenAdvancedAndReadBackThroughTheModule() {
    val status = statusRequest()
    val created = JSONObject(call("createSignedStatusAsync", status))
    val envelope = created.getString("envelopeCanonicalBase64Url")
    val alias = id("seal", 6)
    val seed = keys.base64Url(ByteArray(32) { 8 })
    // Lays the seal with an absent predecessor, pointing its next record hash at seed.
    fun lay(requestId: String) = JSONObject(call("advanceSealAsync", JSONObject().put("version", 1).put("requestId", requestId).put("homeId", home)
      .put("authorityRealmId", realm).put("sealAlias", alias).put("predecessorSeal", JSONObject().put("state", "absent")).put("nextRecordHashBase64Url", seed)))
    assertTrue(lay(id("request", 7)).getBoolean("ok"))
    // A second lay with an absent predecessor, under a new request id, gives seal_mismatch once
    // the seal exists.
    assertEquals("seal_mismatch", lay(id("request", 8)).getString("errorCode"))

    // Each route gets a non-transmissible outbox whose payload digest hashes the route name, seed
    // and envelope bytes.
    val outboxes = listOf("approver_direct", "prepared_claimant_direct", "prepared_claimant_relay").map { route ->
      JSONObject().put("route_kind", route).put("destination_digest", seed).put("transmissible", false).put("payload_digest",
        keys.base64Url(keys.labeledHash("pairing-capacity-status-outbox-payload", route.toByteArray(), keys.decodeBase64Strict(seed), keys.decodeBase64Strict(envelope))))
    }
    val body = JSONObject(String(keys.decodeBase64Strict(status.getString("bodyCanonicalBase64Url"))))
    // The record's predecessor is present with record_hash seed, which is the hash the earlier lay
    // pointed at.
    val record = JSONObject().put("schema_version", 1).put("profile", "DHS-001-PAIRING-CAPACITY-STATUS-SEAL-1")
      .put("coordinate", JSONObject().put("home_id", home).put("authority_realm_id", realm).put("recovery_generation_u64", "0")
        .put("handoff_digest", body.getString("handoff_digest")).put("authority_request_id", body.getString("authority_request_id")).put("status_generation_u64", "0"))
      .put("predecessor", JSONObject().put("state", "present").put("record_hash", seed)).put("status_digest", created.getString("statusDigestBase64Url"))
      .put("predecessor_status_digest_or_null", JSONObject.NULL).put("selected_head", status.getString("selectedHeadBase64Url")).put("blocked_outboxes", JSONArray(outboxes))
    // Copies only the five named fields of the status request, then adds the seal-specific fields.
    val sealRequest = JSONObject(status, arrayOf("version", "homeId", "authorityRealmId", "recoveryGenerationU64", "selectedHeadBase64Url"))
      .put("requestId", id("request", 9)).put("sealAlias", alias).put("envelopeCanonicalBase64Url", envelope)
      .put("sealRecordCanonicalBase64Url", keys.base64Url(keys.canonicalJsonBytes(record)))
    // Advancing uses a copy that carries the predecessor hash. Reading reuses sealRequest under a
    // new request id and without that field.
    val advanced = JSONObject(call("advanceRollbackSealAsync", JSONObject(sealRequest.toString()).put("predecessorRecordHashBase64Url", seed)))
    assertTrue(advanced.toString(), advanced.getBoolean("ok"))
    val read = JSONObject(call("readRollbackSealAsync", sealRequest.put("requestId", "request_" + "a".repeat(64))))
    assertTrue(read.toString(), read.getBoolean("ok"))
    // Reading back returns the record hash that advancing reported.
    assertEquals(advanced.getString("currentRecordHashBase64Url"), read.getString("currentRecordHashBase64Url"))
  }

  @Test
  fun qualificationRunFromTheActivityExtraPassesOnDebuggableBuilds() {
    // Sets the flags to FLAG_DEBUGGABLE alone, replacing any others.
    RuntimeEnvironment.getApplication().applicationInfo.flags = ApplicationInfo.FLAG_DEBUGGABLE
    // The run id after "pairing_" appears in the log as "run=0a1b2c3d".
    host.activity.intent = Intent().putExtra("dagly_pairing_capacity_qualification", "pairing_0a1b2c3d")
    call("inspectCapabilitiesAsync")
    // The log line may appear after the call returns, so the test polls every 50 ms for up to 60
    // s.
    val deadline = System.currentTimeMillis() + 60_000
    while (ShadowLog.getLogsForTag("DaglyHomeSyncPairing").isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
    // Exactly one log line is expected, reporting the run as passed.
    assertEquals(listOf("pairing-capacity-status-v1=passed:run=0a1b2c3d"), ShadowLog.getLogsForTag("DaglyHomeSyncPairing").map { it.msg })
  }
}
