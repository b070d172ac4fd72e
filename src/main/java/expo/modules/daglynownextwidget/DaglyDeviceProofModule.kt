/*
 * An Expo native module keeps one P-256 signing key per alias in the Android Keystore and exposes
 * it to JavaScript through two async functions. Both functions call loadOrCreateProofKey, which
 * consults DeviceProofGuard, picks the production or loopback alias, and returns the stored entry
 * or generates one, trying StrongBox first. The public key is serialized as a fixed-order JWK, and
 * the key id is the base64url SHA-256 of that exact JSON text. signAsync turns the Keystore's DER
 * ECDSA signature into 64 raw bytes. The Keystore entries are the only state shared between calls.
 */
package expo.modules.daglynownextwidget

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64
import app.privacy.DeviceProofGuard
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStore.PrivateKeyEntry
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Locale
import org.json.JSONObject

private const val ALIAS = "no.dagly.app.device-proof.p256.v1"
private const val LOOPBACK_ALIAS = "no.dagly.app.device-proof.p256.nonproduction-loopback.v1"
/**
 * The limit is compared with String.length, which counts UTF-16 code units, and it is checked
 * before any Keystore access.
 */
private const val MAX_SIGNING_INPUT_UTF16_CODE_UNITS = 16_384

class DaglyDeviceProofModule : Module() {

  /**
   * Records whether the entry was found or generated during this call, along with where the key
   * material lives.
   */
  private data class ProofKeyState(
    val entry: PrivateKeyEntry,
    val custodyTier: CustodyTier,
    val keyDisposition: KeyDisposition
  )

  override fun definition() = ModuleDefinition {
    Name("DaglyDeviceProof")

    /**
     * Also creates the key if it is absent, so the returned keyId matches what later signAsync
     * calls report for the same flag.
     */
    AsyncFunction("getOrCreatePublicJwkAsync") { useIsolatedLoopbackTestKey: Boolean ->
      val proofKey = loadOrCreateProofKey(useIsolatedLoopbackTestKey)
      val publicKey = proofKey.entry.certificate.publicKey as? ECPublicKey
        ?: throw IllegalStateException("Dagly device proof public key is not P-256")
      val publicJwkJson = buildPublicJwk(publicKey).toString()

      mapOf(
        "custodyTier" to proofKey.custodyTier.wireName,
        "keyDisposition" to proofKey.keyDisposition.wireName,
        "keyId" to computeKeyId(publicJwkJson),
        "publicJwkJson" to publicJwkJson
      )
    }

    AsyncFunction("signAsync") { signingInputB64u: String, useIsolatedLoopbackTestKey: Boolean ->
      if (signingInputB64u.isEmpty() || signingInputB64u.length > MAX_SIGNING_INPUT_UTF16_CODE_UNITS) {
        throw IllegalArgumentException("Dagly device proof signing input is invalid")
      }

      val proofKey = loadOrCreateProofKey(useIsolatedLoopbackTestKey)
      val signer = Signature.getInstance("SHA256withECDSA").apply {
        initSign(proofKey.entry.privateKey)
        // The base64url text itself is signed, as ASCII bytes, not the bytes it decodes to.
        update(signingInputB64u.toByteArray(Charsets.US_ASCII))
      }
      val publicKey = proofKey.entry.certificate.publicKey as? ECPublicKey
        ?: throw IllegalStateException("Dagly device proof public key is not P-256")
      val publicJwkJson = buildPublicJwk(publicKey).toString()

      mapOf(
        "custodyTier" to proofKey.custodyTier.wireName,
        "keyId" to computeKeyId(publicJwkJson),
        "signature" to encodeBase64(derToRawSignature(signer.sign()))
      )
    }
  }

  private fun loadOrCreateProofKey(useIsolatedLoopbackTestKey: Boolean): ProofKeyState {
    // The guard receives the emulator check and the flag before an alias is chosen or the Keystore
    // is touched.
    DeviceProofGuard.INSTANCE.requireLoopbackKeyForSimulator(
      isEmulator(),
      useIsolatedLoopbackTestKey
    )
    val alias = if (useIsolatedLoopbackTestKey) LOOPBACK_ALIAS else ALIAS

    // AndroidKeyStore must be loaded, with no stream, before entries can be read.
    val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    val existing = keyStore.getEntry(alias, null) as? PrivateKeyEntry
    if (existing != null) {
      return ProofKeyState(
        entry = existing,
        custodyTier = custodyTierOf(existing),
        keyDisposition = KeyDisposition.EXISTING
      )
    }

    createKeyWithFallback(alias, keyStore)
    // The entry is read back instead of using the generated pair, so the result reflects what the
    // Keystore actually holds.
    val created = keyStore.getEntry(alias, null) as? PrivateKeyEntry
      ?: throw IllegalStateException("Android Keystore did not retain the Dagly device proof key")
    return ProofKeyState(
      entry = created,
      custodyTier = custodyTierOf(created),
      keyDisposition = KeyDisposition.CREATED
    )
  }

  // Prefers a StrongBox-backed key and falls back to a regular Keystore key.
  private fun createKeyWithFallback(alias: String, keyStore: KeyStore) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      try {
        generateProofKey(alias, strongBoxBacked = true)
        return
      } catch (_: Exception) {
        val createdByRace = keyStore.getEntry(alias, null) as? PrivateKeyEntry
        if (createdByRace != null) return
      }
    }

    generateProofKey(alias, strongBoxBacked = false)
  }

  private fun generateProofKey(alias: String, strongBoxBacked: Boolean) {
    val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
    val builder = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
      .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
      .setDigests(KeyProperties.DIGEST_SHA256)
      .setUserAuthenticationRequired(false)

    // setIsStrongBoxBacked exists only from API 28, so older devices always get a regular Keystore
    // key.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && strongBoxBacked) {
      builder.setIsStrongBoxBacked(true)
    }

    generator.initialize(builder.build())
    generator.generateKeyPair()
  }

  private fun custodyTierOf(entry: PrivateKeyEntry): CustodyTier {
    return try {
      val keyInfo = KeyFactory
        .getInstance(entry.privateKey.algorithm, "AndroidKeyStore")
        .getKeySpec(entry.privateKey, KeyInfo::class.java)
      // Any failure while reading KeyInfo is also reported as software custody, never as hardware.
      if (keyInfo.isInsideSecureHardware) {
        CustodyTier.HARDWARE_WRAPPED_LOCAL_CUSTODY
      } else {
        CustodyTier.SOFTWARE_KEYSTORE_CUSTODY
      }
    } catch (_: Exception) {
      CustodyTier.SOFTWARE_KEYSTORE_CUSTODY
    }
  }

  // Member order determines the serialized JSON and therefore the key id.
  private fun buildPublicJwk(publicKey: ECPublicKey): JSONObject {
    // The field size is checked because this JWK always labels the curve P-256 and writes 32-byte
    // coordinates.
    if (publicKey.params.curve.field.fieldSize != 256) {
      throw IllegalArgumentException("Dagly device proof key must use P-256")
    }

    return JSONObject()
      .put("crv", "P-256")
      .put("kty", "EC")
      .put("x", encodeBase64(coordinateBytes(publicKey.w.affineX)))
      .put("y", encodeBase64(coordinateBytes(publicKey.w.affineY)))
  }

  /**
   * Any change to the JWK text, including member order, changes the id. A 32-byte digest encodes
   * to 43 characters.
   */
  private fun computeKeyId(publicJwkJson: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(publicJwkJson.toByteArray(Charsets.UTF_8))
    return encodeBase64(digest)
  }

  private fun isEmulator(): Boolean {
    // Locale.ROOT keeps device-locale case rules from changing the substrings being matched.
    val hardware = Build.HARDWARE.lowercase(Locale.ROOT)
    val fingerprint = Build.FINGERPRINT.lowercase(Locale.ROOT)
    return hardware.contains("ranchu") ||
      hardware.contains("goldfish") ||
      fingerprint.startsWith("generic") ||
      fingerprint.contains("emulator")
  }

  private fun coordinateBytes(value: BigInteger): ByteArray {
    // toByteArray is signed two's complement. For example, a coordinate whose top bit is set gives
    // 33 bytes with a leading zero, which is stripped, and a 30-byte value is left-padded with two
    // zeros.
    var bytes = value.toByteArray()
    if (bytes.size > 32 && bytes[0].toInt() == 0) {
      bytes = bytes.copyOfRange(1, bytes.size)
    }
    if (bytes.size > 32) {
      throw IllegalArgumentException("P-256 coordinate is too large")
    }
    return ByteArray(32 - bytes.size) + bytes
  }

  // Converts a DER-encoded ECDSA signature into the fixed-width r || s form.
  private fun derToRawSignature(der: ByteArray): ByteArray {
    // 0x30 is the DER SEQUENCE tag. Each 0x02 below is an INTEGER tag.
    if (der.getOrNull(0)?.toInt() != 0x30) {
      throw IllegalArgumentException("Invalid ECDSA signature sequence")
    }

    val sequenceLength = readDerLength(der, 1)
    var offset = sequenceLength.nextOffset
    // The declared sequence length must cover exactly the remaining bytes.
    if (sequenceLength.length != der.size - offset) {
      throw IllegalArgumentException("Invalid ECDSA sequence length")
    }

    if (der.getOrNull(offset)?.toInt() != 0x02) {
      throw IllegalArgumentException("Invalid ECDSA R integer")
    }
    val r = readDerLength(der, offset + 1)
    offset = r.nextOffset
    // copyOfRange throws if the declared length runs past the array.
    val rBytes = der.copyOfRange(offset, offset + r.length)
    offset += r.length

    if (der.getOrNull(offset)?.toInt() != 0x02) {
      throw IllegalArgumentException("Invalid ECDSA S integer")
    }
    val s = readDerLength(der, offset + 1)
    offset = s.nextOffset
    val sBytes = der.copyOfRange(offset, offset + s.length)
    // S must end exactly at the last byte, so trailing data is rejected.
    if (offset + s.length != der.size) {
      throw IllegalArgumentException("Unexpected ECDSA signature bytes")
    }

    return padToFixedWidth(rBytes) + padToFixedWidth(sBytes)
  }

  private fun padToFixedWidth(value: ByteArray): ByteArray {
    var start = 0
    // Strips DER sign-padding zeros but keeps at least one byte. For example, 33 bytes starting
    // with 0x00 become 32, and 31 bytes get one zero prepended.
    while (start < value.size - 1 && value[start].toInt() == 0) {
      start += 1
    }
    val unsigned = value.copyOfRange(start, value.size)
    if (unsigned.size > 32) {
      throw IllegalArgumentException("ECDSA integer exceeds P-256 width")
    }
    return ByteArray(32 - unsigned.size) + unsigned
  }

  private fun encodeBase64(value: ByteArray): String {
    // URL-safe alphabet, no padding and no line breaks, as the JWK and signature outputs use.
    return Base64.encodeToString(
      value,
      Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
    )
  }

  private fun readDerLength(bytes: ByteArray, start: Int): DerLength {
    val first = bytes.getOrNull(start)?.toInt() ?: throw IllegalStateException("Missing DER length")
    val firstUnsigned = first and 0xff
    // Short form: a byte below 0x80 is itself the length, and the content starts at the next byte.
    if (firstUnsigned < 0x80) return DerLength(firstUnsigned, start + 1)

    // Long form: the low seven bits count the length bytes that follow. Only one or two are
    // accepted, so 0x81 0x47 gives 71 with content at start + 2.
    val octetCount = first and 0x7f
    if (octetCount !in 1..2 || start + octetCount >= bytes.size) {
      throw IllegalArgumentException("Invalid DER length")
    }

    var length = 0
    for (index in 0 until octetCount) {
      length = (length shl 8) or (bytes[start + 1 + index].toInt() and 0xff)
    }
    return DerLength(length, start + 1 + octetCount)
  }

  private data class DerLength(
    val length: Int,
    val nextOffset: Int
  )

  /**
   * wireName values are the strings returned to JavaScript in the result maps.
   */
  private enum class CustodyTier(val wireName: String) {
    HARDWARE_WRAPPED_LOCAL_CUSTODY("hardwareWrappedLocalCustody"),
    SOFTWARE_KEYSTORE_CUSTODY("softwareKeystoreCustody")
  }

  private enum class KeyDisposition(val wireName: String) {
    EXISTING("existing"),
    CREATED("created")
  }
}
