/*
 * Keeps one AES-256-GCM key in the Android Keystore under a fixed alias and uses it to wrap and
 * unwrap 32-byte envelope keys, with a caller-supplied coordinate string bound in as associated
 * data. Each public method reaches the key through custodyKey, which loads it or creates it on
 * first use, so whichever method runs first may generate the key. Generation tries StrongBox when
 * the device reports it and otherwise uses the default keystore backing. Failures are reported as
 * null or ABSENT rather than thrown.
 */
package expo.modules.daglyhomesynccrypto

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec

class CustodyKeyStore(private val context: Context) {

    // The wrapped blob is the GCM nonce followed by the ciphertext and its tag.
    fun unwrapEnvelopeKey(coordinate: String, wrapped: ByteArray): ByteArray? = try {
        // Only a 60-byte blob (12 nonce + 32 key + 16 tag) is accepted; any other length returns
        // null before the keystore is touched.
        require(wrapped.size == WRAPPED_BLOB_SIZE)
        val key = custodyKey() ?: error("custody key unavailable")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The GCM spec reads its nonce from the first 12 bytes of the blob itself.
        cipher.init(
            Cipher.DECRYPT_MODE,
            key,
            GCMParameterSpec(GCM_TAG_BITS, wrapped, 0, GCM_NONCE_SIZE),
        )
        // The coordinate is the AAD, so a blob wrapped under one coordinate fails the tag check
        // under any other and yields null.
        cipher.updateAAD(coordinate.toByteArray(Charsets.UTF_8))
        // Decrypts bytes 12 through 59, the 32-byte key plus its 16-byte tag.
        cipher.doFinal(wrapped, GCM_NONCE_SIZE, ENVELOPE_KEY_SIZE + GCM_TAG_BYTES)
            .also { require(it.size == ENVELOPE_KEY_SIZE) }
    } catch (_: Exception) {
        // A tag mismatch, a missing key or a size violation all end here as null.
        null
    }

    fun wrapEnvelopeKey(coordinate: String, envelopeKey: ByteArray): ByteArray? = try {
        val key = custodyKey() ?: error("custody key unavailable")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, and the key requires randomized encryption, so the keystore picks the
        // nonce, which is read back from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        cipher.updateAAD(coordinate.toByteArray(Charsets.UTF_8))
        val ciphertext = cipher.doFinal(envelopeKey)
        // The output must have exactly the 12 + 48 byte shape that unwrapEnvelopeKey accepts.
        require(cipher.iv.size == GCM_NONCE_SIZE && ciphertext.size == ENVELOPE_KEY_SIZE + GCM_TAG_BYTES)
        cipher.iv + ciphertext
    } catch (_: Exception) {
        null
    }

    /**
     * Maps the key's KeyInfo to a custody level: API 31 and later read securityLevel, while older
     * releases only have isInsideSecureHardware and report hardware keys as TRUSTED_ENVIRONMENT.
     * Calling this can itself create the key.
     */
    fun protectionLevel(): CustodyPolicy.CustodyLevel {
        val key = custodyKey() ?: return CustodyPolicy.CustodyLevel.ABSENT
        return try {
            val info = SecretKeyFactory.getInstance(key.algorithm, "AndroidKeyStore")
                .getKeySpec(key, KeyInfo::class.java) as KeyInfo
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                when (info.securityLevel) {
                    KeyProperties.SECURITY_LEVEL_STRONGBOX -> CustodyPolicy.CustodyLevel.STRONGBOX
                    KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> {
                        CustodyPolicy.CustodyLevel.TRUSTED_ENVIRONMENT
                    }

                    else -> CustodyPolicy.CustodyLevel.SOFTWARE
                }
            } else if (info.isInsideSecureHardware) {
                CustodyPolicy.CustodyLevel.TRUSTED_ENVIRONMENT
            } else {
                CustodyPolicy.CustodyLevel.SOFTWARE
            }
        } catch (_: Exception) {
            CustodyPolicy.CustodyLevel.ABSENT
        }
    }

    private fun custodyKey(): SecretKey? = try {
        // AndroidKeyStore must be loaded with null before use; an existing key under the alias is
        // reused, otherwise one is generated.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }
        (keyStore.getKey(ANDROID_KEY_ALIAS, null) as? SecretKey) ?: generate(isStrongBoxAvailable())
    } catch (_: Exception) {
        null
    }

    // Falls back to a non-StrongBox key when StrongBox generation fails.
    private fun generate(strongBox: Boolean): SecretKey? = try {
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(spec(strongBox))
        generator.generateKey()
    } catch (_: Exception) {
        // The retry passes false, so the recursion goes at most one level deep.
        if (strongBox) generate(false) else null
    }

    /**
     * A 256-bit encrypt/decrypt GCM key without padding, usable without user authentication; the
     * StrongBox flag is set only on API 28 and later.
     */
    private fun spec(strongBox: Boolean): KeyGenParameterSpec = KeyGenParameterSpec.Builder(
        ANDROID_KEY_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
    ).setKeySize(256)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true)
        .setUserAuthenticationRequired(false)
        .apply { if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) setIsStrongBoxBacked(true) }
        .build()

    /**
     * StrongBox needs both API 28 or later and the system feature flag.
     */
    private fun isStrongBoxAvailable(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && context.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)

    companion object {
        const val ANDROID_KEY_ALIAS = "no.dagly.home-sync.recovery-envelope-wrap.v1"
        private const val GCM_NONCE_SIZE = 12
        private const val ENVELOPE_KEY_SIZE = 32
        private const val GCM_TAG_BYTES = 16
        private const val GCM_TAG_BITS = GCM_TAG_BYTES * Byte.SIZE_BITS
        // 12 + 32 + 16 = 60 bytes.
        private const val WRAPPED_BLOB_SIZE = GCM_NONCE_SIZE + ENVELOPE_KEY_SIZE + GCM_TAG_BYTES
    }
}
