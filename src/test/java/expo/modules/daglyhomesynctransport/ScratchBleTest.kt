package expo.modules.daglyhomesynctransport

import ble.session.PossessionKeys
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScratchBleTest {
  @Test fun sealedSessions() {
    fun pair() = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    fun point(k: java.security.KeyPair) = (k.public as ECPublicKey).w.let { byteArrayOf(4) + it.affineX.toByteArray().takeLast(32) + it.affineY.toByteArray().takeLast(32) }
    val d = pair(); val l = pair()
    fun half(role: String, k: java.security.KeyPair) = JSONObject().put("role", role).put("ephemeral_p256_sec1", base64Url(point(k))).put("max_record_plaintext_bytes", 4096)
    val hs = PossessionKeys.canonicalJsonBytes(JSONObject().put("dialer_half", half("dialer", d)).put("listener_half", half("listener", l)).put("x", "y"))
    val secret = Random.nextBytes(32)
    val m1 = SealedSessionManager(); val m2 = SealedSessionManager()
    val a = m1.begin(SealedSessionManager.BeginInput("blelease_" + "a".repeat(64), "dialer", 100, hs, secret, d))!!.lease
    val b = m2.begin(SealedSessionManager.BeginInput("blelease_" + "b".repeat(64), "listener", 100, hs, secret, l))!!.lease
    val r = m1.sealFrame(a, "candidate_possession", "hello".toByteArray())!!
    assertArrayEquals("hello".toByteArray(), m2.openPlaintext(b, "candidate_possession", r.encryptedRecord))
    assertNull(m2.openPlaintext(b, "candidate_possession", r.encryptedRecord))
    val r2 = m2.sealFrame(b, "authenticate", "back".toByteArray())!!
    assertArrayEquals("back".toByteArray(), m1.openPlaintext(a, "authenticate", r2.encryptedRecord))
    val dd = Random.nextBytes(32); val ld = Random.nextBytes(32)
    val ca = m1.deriveSecret(a, dd, ld)!!; val cb = m2.deriveSecret(b, dd, ld)!!
    assertFalse(ca.contentEquals(cb))
    assertTrue(m2.verifyConfirmation(b, ca)); assertTrue(m1.verifyConfirmation(a, cb))
    val req = "request_" + "1".repeat(64)
    val p = m1.sealRequest(a, req, "payload".toByteArray())!!
    assertTrue(m1.acceptRecord(a, req, p.encryptedRecord))
    val o = m2.openRecord(b, p.encryptedRecord)!!
    assertEquals("new", o.disposition); assertArrayEquals("payload".toByteArray(), o.sealedBytes)
    assertEquals("exact_duplicate", m2.openRecord(b, p.encryptedRecord)!!.disposition)
    // a third party with another secret can't open
    val m3 = SealedSessionManager()
    val c = m3.begin(SealedSessionManager.BeginInput("blelease_" + "c".repeat(64), "listener", 100, hs, Random.nextBytes(32), l))!!.lease
    assertNull(m3.openPlaintext(c, "candidate_possession", r.encryptedRecord))
  }
}
