/*
 * Checks the DaglyDeviceProof bridge module through a host. The public JWK must stay the same
 * across calls, and a signature over an input must verify with that JWK as P1363 ECDSA. Empty or
 * overlong input must be rejected. An emulator fingerprint must refuse the production key, while
 * the loopback key is a separate one.
 */
package expo.modules.daglynownextwidget

import example.Host
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@Suppress("UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
class DeviceProofTest {
  private val host = Host.start()

  @After
  fun stop() = host.destroy()

  /**
   * Returns the result map for the production key when loopback is false, or for the loopback key
   * when it is true.
   */
  private fun jwk(loopback: Boolean) = host.call("DaglyDeviceProof.getOrCreatePublicJwkAsync", loopback).value as Map<String, String>

  @Test
  fun signatureVerifiesAgainstTheKeyThatStaysTheSame() {
    val first = jwk(false)
    val second = jwk(false)
    // The first call creates the key and the second finds it, with the same public JWK both times.
    assertEquals(listOf("created", "existing"), listOf(first["keyDisposition"], second["keyDisposition"]))
    assertEquals(first["publicJwkJson"], second["publicJwkJson"])
    assertEquals("hardwareWrappedLocalCustody", first["custodyTier"])

    val input = "eyJhbGciOiJFUzI1NiJ9.eyJuIjoxfQ"
    val signed = host.call("DaglyDeviceProof.signAsync", input, false).value as Map<String, String>
    assertEquals(first["keyId"], signed["keyId"])
    val key = JSONObject(first["publicJwkJson"]!!)
    // Rebuilds the uncompressed point as a 4 byte followed by x and y, decoded from base64url.
    val point = byteArrayOf(4) + Base64.getUrlDecoder().decode(key.getString("x")) + Base64.getUrlDecoder().decode(key.getString("y"))
    // The fixed prefix bytes followed by the point are parsed below as an X.509
    // SubjectPublicKeyInfo.
    val spki = Base64.getDecoder().decode("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgA=") + point
    // P1363 format takes the signature as raw r and s, the form the module returns.
    val verifier = Signature.getInstance("SHA256withECDSAinP1363Format").apply {
      initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki)))
      update(input.toByteArray(Charsets.US_ASCII))
    }
    assertTrue(verifier.verify(Base64.getUrlDecoder().decode(signed["signature"])))
  }

  @Test
  fun emptyOrOverlongInputRejects() {
    // Empty input and 16_385 characters both give the same message.
    for (input in listOf("", "a".repeat(16_385))) {
      assertEquals("Dagly device proof signing input is invalid", host.call("DaglyDeviceProof.signAsync", input, false).message)
    }
  }

  @Test
  fun emulatorNeedsTheIsolatedLoopbackKey() {
    val production = jwk(false)
    // After the fingerprint is set, signing with the production key fails with the
    // simulator-disallowed code.
    ShadowBuild.setFingerprint("generic/sdk_gphone64_x86_64/emu64x:15/user")
    assertTrue(host.call("DaglyDeviceProof.signAsync", "e30", false).message!!.startsWith("DAGLY_DEVICE_PROOF_SIMULATOR_DISALLOWED"))
    // The loopback key differs from the production key.
    assertNotEquals(production["keyId"], jwk(true)["keyId"])
  }
}
