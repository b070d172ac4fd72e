package ble.session

import android.content.Context
import android.net.Uri
import android.system.Os
import android.util.Base64
import java.io.File

/**
 * Seals fields and files at rest under a keystore AES-GCM key. A field token is "v1." and the
 * base64url of the sealed bytes; a sealed file is "DHSFILE1" and the sealed bytes. The prefix is
 * the associated data, so each opens only as what it was sealed as.
 */
class FieldCipher(context: Context) {
    fun encrypt(plaintext: String): String =
        TOKEN_PREFIX + PossessionKeys.base64Url(keystoreSeal(KEY_ALIAS, TOKEN_PREFIX.toByteArray(), plaintext.toByteArray()))

    fun decrypt(value: String): String {
        require(value.startsWith(TOKEN_PREFIX))
        val sealed = PossessionKeys.decodeBase64Strict(value.removePrefix(TOKEN_PREFIX))
        return String(keystoreOpen(KEY_ALIAS, TOKEN_PREFIX.toByteArray(), sealed))
    }

    // Seals the file in place and answers its URI.
    fun encryptFile(uri: String): String {
        val file = fileOf(uri)
        val temporary = File(file.path + ".sealing")
        temporary.writeBytes(FILE_PREFIX.toByteArray() + keystoreSeal(KEY_ALIAS, FILE_PREFIX.toByteArray(), file.readBytes()))
        Os.rename(temporary.path, file.path)
        return uri
    }

    fun decryptFile(uri: String): String {
        val sealed = fileOf(uri).readBytes()
        val prefix = FILE_PREFIX.toByteArray()
        require(sealed.copyOf(prefix.size).contentEquals(prefix))
        return Base64.encodeToString(keystoreOpen(KEY_ALIAS, prefix, sealed.copyOfRange(prefix.size, sealed.size)), Base64.NO_WRAP)
    }

    private fun fileOf(uri: String): File = Uri.parse(uri).let {
        require(it.scheme == "file")
        File(it.path!!)
    }

    private companion object {
        const val KEY_ALIAS = "no.dagly.home-sync.field-cipher.v1"
        const val TOKEN_PREFIX = "v1."
        const val FILE_PREFIX = "DHSFILE1"
    }
}
