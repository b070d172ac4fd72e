package expo.modules.daglyhomesynccrypto

import android.content.Intent
import android.content.pm.ApplicationInfo
import ble.session.PossessionKeys
import example.Host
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
  private val head = PossessionKeys.base64Url(ByteArray(32) { 7 })

  @After fun stop() = host.destroy()

  private fun call(function: String, vararg args: Any?) = host.call("DaglyPairingCapacityStatusCrypto.$function", *args).value as String

  private fun id(prefix: String, digit: Int) = prefix + "_" + digit.toString().repeat(64)

  @Test
  fun capabilitiesAnswerAndAMalformedRequestIsRefused() {
    assertEquals("DHS_PAIRING_CAPACITY_STATUS_NATIVE_QUALIFIED", JSONObject(call("inspectCapabilitiesAsync")).getString("qualificationGate"))
    assertEquals("malformed_payload", JSONObject(call("createSignedStatusAsync", "{\"version\":1}")).getString("errorCode"))
  }

  @Test
  fun createSignedStatusIsSignedByTheRegisteredAuthorityAndReplayedExactly() {
    val (home, realm, grant) = listOf(id("home", 1), id("realm", 2), id("grant", 3))
    val key = PossessionKeys.getOrCreateGovernanceKey(home, realm, grant, "1")
    assertTrue(GovernanceAuthorityIndex(RuntimeEnvironment.getApplication()).verifyAuthorityGrant(home, realm, "1", head, grant, "1", key))
    val body = JSONObject().put("handoff_digest", head).put("authority_request_id", id("request", 5)).put("attempt_digest", head)
      .put("status_generation_u64", "0").put("predecessor_status_digest_or_null", JSONObject.NULL).put("selected_head", head)
      .put("active_recipient_count", 128).put("max_active_recipients", 128).put("status", "blocked")
    val request = PossessionKeys.canonicalJson(JSONObject().put("version", 1).put("requestId", id("request", 4))
      .put("homeId", home).put("authorityRealmId", realm).put("recoveryGenerationU64", "1").put("selectedHeadBase64Url", head)
      .put("bodyCanonicalBase64Url", PossessionKeys.base64Url(PossessionKeys.canonicalJsonBytes(body))))
    val first = call("createSignedStatusAsync", request)
    val response = JSONObject(first)
    assertTrue(first, response.getBoolean("ok"))
    assertTrue(PossessionKeys.verifySignature(key.certificate.publicKey.encoded,
      PossessionKeys.decodeBase64Strict(response.getString("signingDigestBase64Url")),
      PossessionKeys.decodeBase64Strict(response.getString("authoritySignatureBase64Url"))))
    assertEquals(first, call("createSignedStatusAsync", request))
  }

  @Test
  fun qualificationRunFromTheActivityExtraPassesOnDebuggableBuilds() {
    RuntimeEnvironment.getApplication().applicationInfo.flags = ApplicationInfo.FLAG_DEBUGGABLE
    host.activity.intent = Intent().putExtra("dagly_pairing_capacity_qualification", "pairing_0a1b2c3d")
    call("inspectCapabilitiesAsync")
    val deadline = System.currentTimeMillis() + 60_000
    while (ShadowLog.getLogsForTag("DaglyHomeSyncPairing").isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
    assertEquals(listOf("pairing-capacity-status-v1=passed:run=0a1b2c3d"), ShadowLog.getLogsForTag("DaglyHomeSyncPairing").map { it.msg })
  }
}
