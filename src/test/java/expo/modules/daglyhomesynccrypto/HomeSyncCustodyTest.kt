/*
 * Drives the DaglyHomeSyncCustody module through Host calls under Robolectric. It covers wrapping
 * a content key to a recipient key and unwrapping it into a reference, then encrypting and opening
 * an operation under that reference. It also covers signing operations and deliveries and sealing
 * fields and files at rest. Keys are created directly through
 * PossessionKeys.getOrCreatePossessionKey under the same handle formula the requests then name.
 * call stamps every request, and its selectedKeys, with one fixed home, realm, grant, generation
 * "1" and operation id, so each test adds only the fields specific to its method.
 */
package expo.modules.daglyhomesynccrypto

import ble.session.PossessionKeys
import example.Host
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HomeSyncCustodyTest {
  /**
   * JUnit builds a new instance for each test, so every test gets its own host, which stop
   * destroys afterwards.
   */
  private val host = Host.start()
  private val keys = PossessionKeys
  private val home = "home_" + "1".repeat(64)
  private val realm = "realm_" + "2".repeat(64)
  private val grant = "grant_" + "3".repeat(64)
  /**
   * Fixed 32-byte values, base64url encoded, reused by every request in a test.
   */
  private val operation = b64(ByteArray(32) { 4 })
  private val contentKeyId = b64(ByteArray(32) { 5 })
  private val recipientProfile = "DHS-RECIPIENT-P256-HPKE-1"

  @After fun stop() = host.destroy()

  private fun b64(bytes: ByteArray) = keys.base64Url(bytes)

  /**
   * Same double-hash formula as GrantKeys.handle. grantId lets a test derive a handle for a second
   * grant.
   */
  private fun handle(role: String, profile: String, grantId: String = grant) =
    "homekey_" + keys.sha256Hex("no.dagly.home-sync.v1." + keys.sha256Hex(listOf("v1", home, realm, grantId, "1", role, profile).joinToString("|")))

  /**
   * Tests read certificate.publicKey.encoded from the result, which in Java is the DER
   * SubjectPublicKeyInfo bytes.
   */
  private fun key(role: String, profile: String, grantId: String = grant) =
    keys.getOrCreatePossessionKey(home, realm, grantId, "1", role, profile, handle(role, profile, grantId))

  /** Calls [function] with {request, selectedKeys} as the custody boundary hands them over. */
  private fun call(function: String, method: String, request: JSONObject, selection: JSONObject): Host.Outcome {
    // put overwrites same-named fields in the caller's objects, so request and selection are
    // changed in place. Callers that reuse a template pass a copy.
    request.put("version", 1).put("method", method).put("requestId", "request_" + "6".repeat(64)).put("homeId", home)
      .put("authorityRealmId", realm).put("grantId", grant).put("grantGeneration", "1").put("operationIdBase64Url", operation)
    // The binding repeats home, realm, grant and generation, so request and selectedKeys describe
    // the same coordinate.
    selection.put("source", "repository").put("validatedBy", "home_sync_custody_boundary").put("operationIdBase64Url", operation)
      .put("binding", JSONObject().put("homeId", home).put("authorityRealmId", realm).put("grantId", grant).put("grantGeneration", "1"))
    return host.call("DaglyHomeSyncCustody.$function", JSONObject().put("request", request).put("selectedKeys", selection).toString())
  }

  /**
   * The fingerprint is the base64url SHA-256 of the SPKI bytes it is given, which is not
   * necessarily the key being sent.
   */
  private fun recipient(spki: ByteArray) = JSONObject().put("recipientGrantId", grant).put("recipientGrantGeneration", "1")
    .put("recipientSuite", recipientProfile).put("recipientKeyFingerprintBase64Url", b64(keys.sha256(spki)))

  /**
   * wrap and unwrap fill in the same info and AAD digests, so the only differences between the two
   * calls are the key and the wrap.
   */
  private fun digests(request: JSONObject) =
    request.put("infoDigestBase64Url", b64(ByteArray(32) { 7 })).put("aadDigestBase64Url", b64(ByteArray(32) { 8 }))

  /**
   * Unlike handle, this hashes once with no label and includes the content key id, under the
   * "secret_" prefix.
   */
  private fun contentKeyHandle() =
    "secret_" + keys.sha256Hex(listOf("v1", home, realm, grant, "1", contentKeyId, "content_encryption", "DHS-HS4-CUSTODY-1").joinToString("|"))

  /**
   * fingerprintOf lets a test send one SPKI while claiming another key's fingerprint. By default
   * both come from spki.
   */
  private fun wrap(spki: ByteArray, fingerprintOf: ByteArray = spki) = call("wrapCekAsync", "wrap_cek",
    digests(recipient(fingerprintOf)).put("contentKeyIdBase64Url", contentKeyId),
    JSONObject().put("contentEncryptionKeyHandle", contentKeyHandle()).put("recipientPublicDerSpkiBase64Url", b64(spki)).put("recipient", recipient(fingerprintOf)))

  /**
   * Names the recipient key by the test grant's handle, whatever spki is passed, and claims spki's
   * fingerprint.
   */
  private fun unwrap(spki: ByteArray, wrap: String) = call("unwrapCekAsync", "unwrap_cek",
    digests(recipient(spki)).put("fixedRecipientWrapBase64Url", wrap),
    JSONObject().put("recipientKeyHandle", handle("recipient", recipientProfile)).put("recipient", recipient(spki)))

  /**
   * Parses the receiver as JSON and reads one string field. It throws if the field is missing.
   */
  private fun String.field(name: String) = JSONObject(this).getString(name)

  @Test
  fun contentKeyIsWrappedToTheRecipientKeyOnly() {
    assertEquals("DHS-HS4-CUSTODY-1", (host.call("DaglyHomeSyncCustody.getCapabilitiesAsync").value as String).field("profile"))
    val spki = key("recipient", recipientProfile).certificate.publicKey.encoded
    val wrapped = (wrap(spki).value as String).field("fixedRecipientWrapBase64Url")
    // Unwrapping answers with a "cekref_" reference rather than key bytes.
    assertTrue((unwrap(spki, wrapped).value as String).field("contentEncryptionKeyReference").startsWith("cekref_"))
    // A recipient key under a different grant (all 9s) stands in for a second recipient.
    val other = keys.getOrCreatePossessionKey(home, realm, "grant_" + "9".repeat(64), "1", "recipient", recipientProfile,
      handle("recipient", recipientProfile, "grant_" + "9".repeat(64))).certificate.publicKey.encoded
    // A wrap made for the other key cannot be unwrapped by the test grant's recipient key, so the
    // call is rejected.
    assertFalse(unwrap(spki, (wrap(other).value as String).field("fixedRecipientWrapBase64Url")).resolved)
    // The SPKI is spki, but the fingerprint is taken from other. The mismatch makes the wrap call
    // reject.
    assertFalse(wrap(spki, other).resolved)
  }

  @Test
  fun operationIsEncryptedAndOpenedUnderTheUnwrappedKey() {
    val spki = key("recipient", recipientProfile).certificate.publicKey.encoded
    // The unwrap reference, not the handle, is what open later uses to reach the content key.
    val reference = (unwrap(spki, (wrap(spki).value as String).field("fixedRecipientWrapBase64Url")).value as String).field("contentEncryptionKeyReference")
    val plaintext = JSONObject().put("fields", JSONArray().put(JSONObject().put("field_id", b64(ByteArray(32) { 1 })).put("canonical_value", "milk"))).toString()
    // content is copied with JSONObject(content.toString()) for each call, because call and put
    // change the object they receive.
    val content = JSONObject().put("nonce12Base64Url", b64(ByteArray(12) { 2 })).put("contentAadBase64Url", b64(ByteArray(32) { 3 }))
    // Encryption names the key by its handle and answers with ciphertext, tag and
    // fieldCommitments.
    val sealed = JSONObject(call("encryptOperationAsync", "encrypt_operation", JSONObject(content.toString()).put("contentKeyIdBase64Url", contentKeyId)
      .put("plaintextCanonicalBase64Url", b64(plaintext.toByteArray())), JSONObject().put("contentEncryptionKeyHandle", contentKeyHandle())).value as String)
    // open always sends the tag from sealing and varies only the ciphertext it is given.
    fun open(ciphertext: String) = call("openOperationAsync", "open_operation", JSONObject(content.toString()).put("contentEncryptionKeyReference", reference)
      .put("ciphertextBase64Url", ciphertext).put("tag16Base64Url", sealed.getString("tag16Base64Url")),
      JSONObject().put("recipientKeyHandle", handle("recipient", recipientProfile)).put("recipient", recipient(spki))).value as String
    val opened = JSONObject(open(sealed.getString("ciphertextBase64Url")))
    assertEquals(plaintext, String(keys.decodeBase64Strict(opened.getString("plaintextCanonicalBase64Url"))))
    // Opening recomputes the same field commitments that sealing produced.
    assertEquals(sealed.getJSONArray("fieldCommitments").toString(), opened.getJSONArray("fieldCommitments").toString())
    // Adds 1 to the first ciphertext byte; toByte wraps 127 to -128, so the byte always changes.
    val changed = keys.decodeBase64Strict(sealed.getString("ciphertextBase64Url")).also { it[0] = (it[0] + 1).toByte() }
    // A tampered ciphertext resolves with a refused status rather than rejecting the promise,
    // unlike the mismatched wrap above.
    assertEquals("{\"status\":\"refused\",\"reason\":\"native_rejected\"}", open(b64(changed)))
  }

  @Test
  fun operationsAndDeliveriesAreSignedWithTheApplicationKey() {
    val profile = "DHS-APPLICATION-SIGNING-P256-1"
    val spki = key("application_signing", profile).certificate.publicKey.encoded
    // Each four-string list destructures into function, method, purpose and label, so one loop
    // checks both signers.
    for ((function, method, purpose, label) in listOf(listOf("signOperationAsync", "sign_operation", "application_operation", "operation"),
      listOf("signDeliveryAsync", "sign_delivery", "recipient_delivery", "delivery"))) {
      val body = "{\"a\":1}".toByteArray()
      // The body digest is labeled "$label-body", for example "operation-body".
      val digest = keys.labeledHash("$label-body", body)
      val signed = call(function, method, JSONObject().put("purpose", purpose).put("domainLabel", "$label-signature")
        .put("canonicalBodyBase64Url", b64(body)).put("bodyDigestBase64Url", b64(digest)),
        JSONObject().put("applicationSigningKeyHandle", handle("application_signing", profile)).put("operationSigningProfile", profile)).value as String
      // The module signs the "$label-signature" labeled hash of the body digest, in P1363 format,
      // and the application key's SPKI verifies it. signed is the assertion message, so a failure
      // shows the module's answer.
      assertTrue(signed, keys.verifySignature(spki, keys.labeledHash("$label-signature", digest), keys.decodeBase64Strict(signed.field("signatureP1363Base64Url"))))
    }
  }

  @Test
  fun fieldsAndFilesAreSealedAtRestAndChangesRefused() {
    // The sealed token's exact form is opaque to the test; only the round trip is checked.
    val token = host.call("DaglyHomeSyncCustody.sealFieldAsync", "milk").value as String
    assertEquals("milk", host.call("DaglyHomeSyncCustody.openFieldAsync", token).value)
    // Replacing the token's last two characters with "AA" must make opening reject.
    assertFalse(host.call("DaglyHomeSyncCustody.openFieldAsync", token.dropLast(2) + "AA").resolved)
    val file = File(RuntimeEnvironment.getApplication().filesDir, "note.bin").apply { writeBytes(byteArrayOf(1, 2, 3)) }
    val uri = "file://" + file.path
    // Sealing rewrites the file in place and answers with the same URI.
    assertEquals(uri, host.call("DaglyHomeSyncCustody.sealFileAtUriAsync", uri).value)
    assertFalse(file.readBytes().contentEquals(byteArrayOf(1, 2, 3)))
    // "AQID" is the standard base64 of bytes 1, 2, 3.
    assertEquals("AQID", host.call("DaglyHomeSyncCustody.unsealFileToBase64Async", uri).value)
    // One extra byte after the sealed content makes unsealing reject.
    file.appendBytes(byteArrayOf(0))
    assertFalse(host.call("DaglyHomeSyncCustody.unsealFileToBase64Async", uri).resolved)
  }
}
