// Stand-in for the platform's "AndroidKeyStore" JCA provider (Robolectric has none): KeyStore,
// KeyPairGenerator "EC", KeyGenerator "AES"/"HmacSHA256" from a KeyGenParameterSpec, and KeyInfo
// through KeyFactory/SecretKeyFactory. Keys are real JDK keys kept in memory while the provider
// is installed (the host installs it at start, as the platform does). As on the platform, the
// private and secret keys handed out give no format and no encoding, and only this provider's
// Signature, KeyAgreement, Cipher and Mac take them (they pass the held key to the JDK's). Every
// key reports itself inside secure hardware at trusted-environment level, or StrongBox when
// asked for and the device has the feature.
// (Outside android.*, which Robolectric rewrites.)
package com.android.security.keystore

import android.app.ActivityThread
import android.content.pm.PackageManager
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.AlgorithmParameters
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.SignatureSpi
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.CipherSpi
import javax.crypto.KeyAgreement
import javax.crypto.KeyAgreementSpi
import javax.crypto.KeyGeneratorSpi
import javax.crypto.Mac
import javax.crypto.MacSpi
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactorySpi
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "AndroidKeyStore stand-in") {
  private class Stored(val key: Key, val certificate: Certificate?, val info: KeyInfo)

  private val slots = ConcurrentHashMap<String, Stored>()

  init {
    service("KeyStore", "AndroidKeyStore") { Store() }
    service("KeyPairGenerator", KeyProperties.KEY_ALGORITHM_EC) { PairGenerator() }
    service("KeyFactory", KeyProperties.KEY_ALGORITHM_EC) { PairInfoFactory() }
    for (algorithm in listOf(KeyProperties.KEY_ALGORITHM_AES, KeyProperties.KEY_ALGORITHM_HMAC_SHA256)) {
      service("KeyGenerator", algorithm) { SecretGenerator(algorithm) }
      service("SecretKeyFactory", algorithm) { SecretInfoFactory() }
    }
    // NONEwithECDSA is what TLS stacks ask for to sign a handshake with a key they cannot read.
    for (algorithm in listOf("SHA256withECDSA", "NONEwithECDSA")) service("Signature", algorithm) { Signer(algorithm) }
    service("KeyAgreement", "ECDH") { Agreement() }
    service("Cipher", "AES/GCM/NoPadding") { Crypter() }
    service("Mac", KeyProperties.KEY_ALGORITHM_HMAC_SHA256) { Macer() }
  }

  private fun service(type: String, algorithm: String, make: () -> Any) =
    putService(object : Service(this, type, algorithm, javaClass.name, null, null) {
      override fun newInstance(constructorParameter: Any?) = make()

      override fun supportsParameter(parameter: Any?) = parameter is Held
    })

  private fun store(spec: KeyGenParameterSpec, key: Key, certificate: Certificate?, bits: Int) {
    val level = if (!spec.isStrongBoxBacked) {
      KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT
    } else if (ActivityThread.currentApplication()?.packageManager?.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE) == true) {
      KeyProperties.SECURITY_LEVEL_STRONGBOX
    } else {
      throw StrongBoxUnavailableException("No StrongBox on this device")
    }
    slots[spec.keystoreAlias] = Stored(key, certificate, KeyInfo(
      spec.keystoreAlias, true, KeyProperties.ORIGIN_GENERATED, bits,
      spec.keyValidityStart, spec.keyValidityForOriginationEnd, spec.keyValidityForConsumptionEnd,
      spec.purposes, spec.encryptionPaddings, spec.signaturePaddings,
      if (spec.isDigestsSpecified) spec.digests else emptyArray(), spec.blockModes,
      spec.isUserAuthenticationRequired, spec.userAuthenticationValidityDurationSeconds, spec.userAuthenticationType,
      false, spec.isUserAuthenticationValidWhileOnBody, spec.isUnlockedDeviceRequired, spec.isUserPresenceRequired,
      spec.isInvalidatedByBiometricEnrollment, spec.isUserConfirmationRequired, level, spec.maxUsageCount,
    ))
  }

  private fun info(key: Key): KeyInfo =
    slots.values.firstOrNull { it.key == key }?.info ?: throw InvalidKeySpecException("Not an AndroidKeyStore key")

  private fun spec(params: AlgorithmParameterSpec?) =
    params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")

  private inner class Store : KeyStoreSpi() {
    // Both arguments are ignored, while the platform's AndroidKeyStore throws
    // IllegalArgumentException when load is given a stream or a password.
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}

    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()

    override fun engineGetKey(alias: String, password: CharArray?) = slots[alias]?.key

    override fun engineGetCertificate(alias: String) = slots[alias]?.certificate

    override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }

    override fun engineGetCertificateAlias(cert: Certificate) = slots.entries.firstOrNull { it.value.certificate == cert }?.key

    // This is always null here, whereas the platform returns the date the entry was made.
    override fun engineGetCreationDate(alias: String): Date? = null

    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? {
      val stored = slots[alias] ?: return null
      return when (val key = stored.key) {
        is PrivateKey -> KeyStore.PrivateKeyEntry(key, arrayOf(stored.certificate))
        else -> KeyStore.SecretKeyEntry(key as SecretKey)
      }
    }

    // Import is refused here, while the platform accepts keys set with a KeyProtection, and
    // certificate-only entries too.
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
      throw KeyStoreException("Keys are only generated here")

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
      throw KeyStoreException("Keys are only generated here")

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
      throw KeyStoreException("Keys are only generated here")

    override fun engineDeleteEntry(alias: String) {
      slots.remove(alias)
    }

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(slots.keys.sorted())

    override fun engineContainsAlias(alias: String) = slots.containsKey(alias)

    override fun engineSize() = slots.size

    override fun engineIsKeyEntry(alias: String) = slots.containsKey(alias)

    override fun engineIsCertificateEntry(alias: String) = false
  }

  private inner class PairGenerator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(keysize: Int, random: SecureRandom?) = throw IllegalArgumentException("A KeyGenParameterSpec is required")

    override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
      spec = spec(params)
    }

    override fun generateKeyPair(): KeyPair {
      val spec = checkNotNull(spec) { "Not initialized" }
      // Only algorithmParameterSpec chooses the curve and keySize is ignored, unlike the platform,
      // which also picks the curve from keySize, such as 384 for P-384. KeyInfo reports 256 bits
      // whatever curve was made.
      val pair = KeyPairGenerator.getInstance("EC")
        .apply { initialize(spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1")) }
        .generateKeyPair()
      val held = KeyPair(pair.public, HeldPrivateKey(pair.private))
      store(spec, held.private, selfSigned(pair, spec), 256)
      return held
    }
  }

  private inner class SecretGenerator(private val algorithm: String) : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun engineInit(random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is required")

    override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
      spec = spec(params)
    }

    override fun engineGenerateKey(): SecretKey {
      val spec = checkNotNull(spec) { "Not initialized" }
      // The platform's defaults: 128-bit AES keys, HMAC keys as long as the digest.
      val bits = spec.keySize.takeIf { it > 0 } ?: if (algorithm == KeyProperties.KEY_ALGORITHM_AES) 128 else 256
      val key = HeldSecretKey(SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, algorithm))
      store(spec, key, null, bits)
      return key
    }
  }

  private inner class PairInfoFactory : java.security.KeyFactorySpi() {
    override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T =
      if (keySpec.isAssignableFrom(KeyInfo::class.java)) keySpec.cast(info(key)) else throw InvalidKeySpecException("Only KeyInfo")

    override fun engineGeneratePublic(keySpec: KeySpec) = throw InvalidKeySpecException("Keys are only generated here")

    override fun engineGeneratePrivate(keySpec: KeySpec) = throw InvalidKeySpecException("Keys are only generated here")

    override fun engineTranslateKey(key: Key) = throw InvalidKeyException("Keys are only generated here")
  }

  private inner class SecretInfoFactory : SecretKeyFactorySpi() {
    override fun engineGetKeySpec(key: SecretKey, keySpec: Class<*>): KeySpec =
      if (keySpec.isAssignableFrom(KeyInfo::class.java)) info(key) else throw InvalidKeySpecException("Only KeyInfo")

    override fun engineGenerateSecret(keySpec: KeySpec) = throw InvalidKeySpecException("Keys are only generated here")

    override fun engineTranslateKey(key: SecretKey) = throw InvalidKeyException("Keys are only generated here")
  }

  private interface Held {
    val key: Key
  }

  private class HeldPrivateKey(override val key: PrivateKey) : PrivateKey by key, Held {
    override fun getFormat(): String? = null

    override fun getEncoded(): ByteArray? = null
  }

  private class HeldSecretKey(override val key: SecretKey) : SecretKey by key, Held {
    override fun getFormat(): String? = null

    override fun getEncoded(): ByteArray? = null
  }

  private class Signer(algorithm: String) : SignatureSpi() {
    private val inner = Signature.getInstance(algorithm)

    override fun engineInitSign(privateKey: PrivateKey) = inner.initSign(held(privateKey) as PrivateKey)

    override fun engineInitVerify(publicKey: PublicKey) = inner.initVerify(publicKey)

    override fun engineUpdate(b: Byte) = inner.update(b)

    override fun engineUpdate(b: ByteArray, off: Int, len: Int) = inner.update(b, off, len)

    override fun engineSign(): ByteArray = inner.sign()

    override fun engineVerify(sigBytes: ByteArray) = inner.verify(sigBytes)

    @Deprecated("Deprecated in Java")
    override fun engineSetParameter(param: String?, value: Any?) = throw UnsupportedOperationException()

    @Deprecated("Deprecated in Java")
    override fun engineGetParameter(param: String?): Any = throw UnsupportedOperationException()
  }

  private class Agreement : KeyAgreementSpi() {
    private val inner = KeyAgreement.getInstance("ECDH")

    override fun engineInit(key: Key, random: SecureRandom?) = inner.init(held(key), random)

    override fun engineInit(key: Key, params: AlgorithmParameterSpec?, random: SecureRandom?) = inner.init(held(key), params, random)

    override fun engineDoPhase(key: Key, lastPhase: Boolean): Key? = inner.doPhase(key, lastPhase)

    override fun engineGenerateSecret(): ByteArray = inner.generateSecret()

    override fun engineGenerateSecret(sharedSecret: ByteArray, offset: Int) = inner.generateSecret(sharedSecret, offset)

    override fun engineGenerateSecret(algorithm: String): SecretKey = inner.generateSecret(algorithm)
  }

  private class Crypter : CipherSpi() {
    private val inner = Cipher.getInstance("AES/GCM/NoPadding")

    override fun engineSetMode(mode: String) = throw NoSuchAlgorithmException(mode)

    override fun engineSetPadding(padding: String) = throw NoSuchPaddingException(padding)

    override fun engineGetBlockSize() = inner.blockSize

    override fun engineGetOutputSize(inputLen: Int) = inner.getOutputSize(inputLen)

    override fun engineGetIV(): ByteArray? = inner.iv

    override fun engineGetParameters(): AlgorithmParameters? = inner.parameters

    override fun engineInit(opmode: Int, key: Key, random: SecureRandom?) = inner.init(opmode, held(key), random)

    /**
     * The caller's IV goes straight to the JDK cipher, while the platform refuses a caller-chosen
     * IV for encryption unless randomized encryption was turned off in the spec.
     */
    override fun engineInit(opmode: Int, key: Key, params: AlgorithmParameterSpec?, random: SecureRandom?) =
      inner.init(opmode, held(key), params, random)

    override fun engineInit(opmode: Int, key: Key, params: AlgorithmParameters?, random: SecureRandom?) =
      inner.init(opmode, held(key), params, random)

    override fun engineUpdateAAD(src: ByteArray, offset: Int, len: Int) = inner.updateAAD(src, offset, len)

    override fun engineUpdate(input: ByteArray, inputOffset: Int, inputLen: Int): ByteArray? = inner.update(input, inputOffset, inputLen)

    override fun engineUpdate(input: ByteArray, inputOffset: Int, inputLen: Int, output: ByteArray, outputOffset: Int) =
      inner.update(input, inputOffset, inputLen, output, outputOffset)

    override fun engineDoFinal(input: ByteArray, inputOffset: Int, inputLen: Int): ByteArray = inner.doFinal(input, inputOffset, inputLen)

    override fun engineDoFinal(input: ByteArray, inputOffset: Int, inputLen: Int, output: ByteArray, outputOffset: Int) =
      inner.doFinal(input, inputOffset, inputLen, output, outputOffset)
  }

  private class Macer : MacSpi() {
    private val inner = Mac.getInstance("HmacSHA256")

    override fun engineGetMacLength() = inner.macLength

    override fun engineInit(key: Key, params: AlgorithmParameterSpec?) = inner.init(held(key), params)

    override fun engineUpdate(input: Byte) = inner.update(input)

    override fun engineUpdate(input: ByteArray, offset: Int, len: Int) = inner.update(input, offset, len)

    override fun engineDoFinal(): ByteArray = inner.doFinal()

    override fun engineReset() = inner.reset()
  }

  private companion object {
    /**
     * Unwrapping checks only that the key came from this provider. Purposes, validity dates and
     * user authentication in the stored KeyInfo are never enforced, unlike on the platform.
     */
    fun held(key: Key) = (key as? Held)?.key ?: throw InvalidKeyException("Not an AndroidKeyStore key")

    // ecdsa-with-SHA256
    val signatureAlgorithm = der(0x30, der(0x06, byteArrayOf(0x2a, 0x86.toByte(), 0x48, 0xce.toByte(), 0x3d, 0x04, 0x03, 0x02)))

    fun der(tag: Int, vararg parts: ByteArray): ByteArray {
      val body = parts.fold(ByteArray(0)) { all, part -> all + part }
      val n = body.size
      val length = when {
        n < 0x80 -> byteArrayOf(n.toByte())
        n < 0x100 -> byteArrayOf(0x81.toByte(), n.toByte())
        else -> byteArrayOf(0x82.toByte(), (n shr 8).toByte(), n.toByte())
      }
      return byteArrayOf(tag.toByte()) + length + body
    }

    fun time(date: Date) = der(0x18, SimpleDateFormat("yyyyMMddHHmmss'Z'", Locale.ROOT)
      .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date).toByteArray())

    // The self-signed X.509 (v1) certificate the platform makes for each new pair, from the
    // spec's subject, serial number and dates, signed with the new key.
    fun selfSigned(pair: KeyPair, spec: KeyGenParameterSpec): Certificate {
      val subject = spec.certificateSubject.encoded
      val tbs = der(0x30, der(0x02, spec.certificateSerialNumber.toByteArray()), signatureAlgorithm, subject,
        der(0x30, time(spec.certificateNotBefore), time(spec.certificateNotAfter)), subject, pair.public.encoded)
      val signature = Signature.getInstance("SHA256withECDSA").run { initSign(pair.private); update(tbs); sign() }
      val encoded = der(0x30, tbs, signatureAlgorithm, der(0x03, byteArrayOf(0) + signature))
      return CertificateFactory.getInstance("X.509").generateCertificate(encoded.inputStream())
    }
  }
}
