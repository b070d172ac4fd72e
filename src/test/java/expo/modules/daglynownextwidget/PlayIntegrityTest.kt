/*
 * Checks the device recall token call. A URL-safe, unpadded Base64 hash of 32 bytes yields a token
 * whose decoded JSON claims echo that hash and a fixed project number. Altered hashes are rejected
 * with a single code and message.
 */
package expo.modules.daglynownextwidget

import example.Host
import java.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayIntegrityTest {
  private val host = Host.start()
  private val hash = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32) { (it * 7).toByte() })

  @After
  fun stop() = host.destroy()

  @Test
  fun tokenIsIssuedForTheRequestHashAndProject() {
    val token = host.call("DaglyPlayIntegrityDeviceRecall.generateTokenAsync", hash).value as String
    val claims = JSONObject(String(Base64.getUrlDecoder().decode(token)))
    assertEquals(hash, claims.getString("requestHash"))
    assertEquals(100000000000L, claims.getLong("cloudProjectNumber"))
  }

  @Test
  fun malformedHashRejects() {
    // The variants are one character short, padded with '=', and one containing the
    // standard-alphabet '+', so length, padding and alphabet are each rejected.
    for (bad in listOf(hash.dropLast(1), "$hash=", hash.dropLast(1) + "+")) {
      val outcome = host.call("DaglyPlayIntegrityDeviceRecall.generateTokenAsync", bad)
      assertEquals("device_recall_unavailable: Device recall request hash is invalid", "${outcome.code}: ${outcome.message}")
    }
  }
}
