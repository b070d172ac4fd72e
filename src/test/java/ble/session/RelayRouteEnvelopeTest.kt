/*
 * Builds relay route envelopes and sends them, through Host, to the DaglyRelayRouteEnvelope
 * module. The header digest and the ciphertext digest are labeled hashes of canonical JSON, so a
 * default envelope is consistent. envelope() lets one test introduce a single flaw at a time.
 * open() sends the envelope bytes together with a SHA-256 hex digest of a text that defaults to
 * the same envelope. The tests check that capabilities and materialize answer, that a good
 * envelope opens with its digest and route generation echoed, and that each flawed request or
 * envelope is rejected.
 */
package ble.session

import example.Host
import java.math.BigInteger
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RelayRouteEnvelopeTest {
  private val host = Host.start()
  private val keys = PossessionKeys
  /**
   * The header copies opaqueRoute and the generation "7" from this route, so the route sent with
   * open() agrees with the envelope it carries.
   */
  private val route = JSONObject().put("opaqueRoute", "r".repeat(43)).put("routeGeneration", "7")
  /**
   * halfOrder is the given constant shifted right by one. As the signature's s it opens, while
   * halfOrder + 1 is refused as high S.
   */
  private val halfOrder = BigInteger("FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16).shiftRight(1)

  @After fun stop() = host.destroy()

  private fun b64(bytes: ByteArray) = keys.base64Url(bytes)

  /** A canonical envelope for [route] whose digests match unless [headerDigest] is given. */
  private fun envelope(
    expires: String = "2030-01-31T23:59:59.000Z",
    s: BigInteger = halfOrder,
    headerDigest: ByteArray? = null,
    extraHeaderKey: Boolean = false,
  ): String {
    val header = JSONObject().put("schema_version", 1).put("profile", "DHS-001-RELAY-ROUTE-HEADER-1")
      .put("opaque_route", route.getString("opaqueRoute")).put("route_generation_u64", "7")
      .put("relay_retention_expires_at", expires).put("ciphertext_length_bytes", "3")
      .put("nonce_12_bytes", b64(ByteArray(12)))
    // The extra key is added before the header digest is computed. The digest therefore still
    // matches, and the rejection comes only from the unknown key.
    if (extraHeaderKey) header.put("note", "x")
    // The ciphertext digest covers the canonical JSON of this nonce, ciphertext and tag together.
    // ciphertext_length_bytes "3" matches the three ciphertext bytes.
    val sealed = JSONObject().put("nonce_12_bytes", b64(ByteArray(12))).put("ciphertext_bytes", b64(byteArrayOf(1, 2, 3)))
      .put("tag_16_bytes", b64(ByteArray(16)))
    val body = JSONObject().put("header", header)
      .put("header_digest", b64(headerDigest ?: keys.labeledHash("relay-route-header", keys.canonicalJsonBytes(header))))
      .put("relay_ciphertext_digest", b64(keys.labeledHash("relay-route-ciphertext", keys.canonicalJsonBytes(sealed))))
      .put("route_wrap", b64(ByteArray(256)))
    // The signature is 64 bytes: r is 31 zero bytes and a 1, and s is left-padded to 32 bytes.
    // halfOrder's top bit is clear, so toByteArray adds no sign byte and it fills all 32 bytes.
    // BigInteger.ONE gets 31 bytes of padding.
    val sBytes = s.toByteArray()
    val signature = ByteArray(31) + byteArrayOf(1) + ByteArray(32 - sBytes.size) + sBytes
    // Every envelope is serialized as canonical JSON, so changing a single character, as the
    // not-canonical case does, makes the text non-canonical.
    return keys.canonicalJson(JSONObject().put("schema_version", 1).put("profile", "DHS-001-RELAY-ROUTE-ENVELOPE-1")
      .put("body", body).put("ciphertext_bytes", sealed.getString("ciphertext_bytes"))
      .put("tag_16_bytes", sealed.getString("tag_16_bytes")).put("forwarder_signature", b64(signature)))
  }

  /**
   * The digest is computed from digestOf, so passing a different text sends the bytes of one
   * envelope with the digest of another.
   */
  private fun open(envelope: String, digestOf: String = envelope) = host.call(
    "DaglyRelayRouteEnvelope.openInboundAsync",
    JSONObject().put("version", 1).put("method", "openInboundAsync").put("envelopeDigestHex", keys.sha256Hex(digestOf))
      .put("route", route).put("exactEnvelopeBase64Url", b64(envelope.toByteArray())).toString(),
  )

  /**
   * The requestId is 43 characters. extra adds a key the module does not know.
   */
  private fun materialize(extra: Boolean = false) = host.call(
    "DaglyRelayRouteEnvelope.materializeDurableOutboundAsync",
    JSONObject().put("version", 1).put("method", "materializeDurableOutboundAsync").put("requestId", "q".repeat(43))
      .put("route", route).apply { if (extra) put("extra", 1) }.toString(),
  )

  @Test
  fun capabilitiesAndVerifiedRequestsAreAnswered() {
    val capabilities = JSONObject(host.call("DaglyRelayRouteEnvelope.inspectCapabilitiesAsync").value as String)
    assertTrue(capabilities.getBoolean("primitiveSelfTestImplemented"))
    assertEquals("relay-route-header", capabilities.getJSONArray("hashLabels").getString(0))

    // Materialize resolves rather than rejects: it reports protocol_prerequisite_unavailable in
    // errorCode and echoes the requestId.
    val materialized = JSONObject(materialize().value as String)
    assertEquals("protocol_prerequisite_unavailable", materialized.getString("errorCode"))
    assertEquals("q".repeat(43), materialized.getString("requestId"))

    val text = envelope()
    val opened = JSONObject(open(text).value as String)
    assertEquals(keys.sha256Hex(text), opened.getString("envelopeDigestHex"))
    assertEquals("7", opened.getJSONObject("route").getString("routeGeneration"))
  }

  @Test
  fun malformedRequestsAndEnvelopesReject() {
    assertFalse("extra request key", materialize(extra = true).resolved)
    assertFalse("extra header key", open(envelope(extraHeaderKey = true)).resolved)
    // envelope(s = ONE) differs only in its signature bytes, so its SHA-256 does not match the
    // text that is sent.
    assertFalse("digest of other bytes", open(envelope(), digestOf = envelope(s = BigInteger.ONE)).resolved)
    // The 32-byte header_digest here is not the labeled hash of the header.
    assertFalse("wrong header digest", open(envelope(headerDigest = ByteArray(32))).resolved)
    assertFalse("high S", open(envelope(s = halfOrder + BigInteger.ONE)).resolved)
    // February 31 is rejected even though the timestamp's format is valid.
    assertFalse("day not on the calendar", open(envelope(expires = "2030-02-31T23:59:59.000Z")).resolved)
    // One added space after the first colon is enough to break canonical form.
    assertFalse("not canonical", open(envelope().replaceFirst(":", ": ")).resolved)
  }
}
