/*
 * Provides the key and crypto primitives behind a home-sync session. It holds Android Keystore
 * P-256 keys addressed by a hashed coordinate, and it signs and verifies raw 64-byte low-S ECDSA
 * signatures. It also seals and opens 32-byte secrets, either with an HPKE-style ECDH key schedule
 * into fixed 256-byte blobs or with RSA-OAEP. Domain-separated hashing goes through
 * encodeLabeledInput and canonicalJson so both sides hash identical bytes. The run*Kat methods
 * check these primitives against fixed expected outputs and report false instead of throwing.
 */
package ble.session

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

object PossessionKeys {
    /**
     * Suite identifier that makes openHpke and sealToSpki take the RSA-OAEP path; any other suite
     * id takes the ECDH path.
     */
    private const val RSA_OAEP_SUITE =
        "DHS-RECIPIENT-RSA-OAEP-1"
    /**
     * Group order used only for low-S handling in signDigestRaw, verifySignature and
     * derSignatureToRaw.
     */
    private val CURVE_ORDER =
        BigInteger("FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16)
    /**
     * n shifted right by one, i.e. floor(n/2); a signature whose s exceeds this is replaced by n -
     * s, which verifies equally.
     */
    private val HALF_ORDER = CURVE_ORDER.shiftRight(1)
    // DER SubjectPublicKeyInfo prefix for an uncompressed P-256 point
    private val SPKI_P256_HEADER = byteArrayOf(
        0x30,0x59,0x30,0x13,0x06,0x07,0x2a.toByte(),0x86.toByte(),0x48,
        0xce.toByte(),0x3d,0x02,0x01,0x06,0x08,0x2a.toByte(),
        0x86.toByte(),0x48,0xce.toByte(),0x3d,0x03,0x01,0x07,0x03,0x42,0
    )

    /**
     * Lower-case hex of the SHA-256 of the UTF-8 string, always 64 characters; key aliases and key
     * handles are built from it.
     */
    fun sha256Hex(value: String): String = sha256(value.encodeToByteArray()).joinToString("") { "%02x".format(it) }
    fun sha256(value: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(value)
    /**
     * HMAC-SHA256 with the given key; the result is always 32 bytes, and labeledExtract and
     * labeledExpand are built on it.
     */
    fun hmacSha256(key: ByteArray, input: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(key, "HmacSHA256"))
        }.doFinal(input)
    fun canonicalJsonBytes(value: Any?): ByteArray = canonicalJson(value).encodeToByteArray()

    /**
     * Builds one byte-exact JSON form by sorting object keys with String natural order at every
     * nesting level. It writes no spaces and allows only strings, booleans, Int/Long, null, arrays
     * and objects. Any other value, such as a Double, throws IllegalStateException. Example:
     * {"b":1,"a":[true,null]} becomes {"a":[true,null],"b":1}.
     */
    fun canonicalJson(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"; is String -> JSONObject.quote(value); is Boolean -> if (value) "true" else "false"
        is Int, is Long -> value.toString()
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonicalJson(value.get(it)) }
        is JSONObject -> value.keys().asSequence().toSortedSet().joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canonicalJson(value.get(it)) }
        else -> error("noncanonical JSON")
    }

    /**
     * Length-prefixes every field so different splits of the same bytes cannot give the same
     * encoding. The layout is the 16-byte domain prefix, a 2-byte big-endian label length, the
     * label, a 4-byte part count, then each part as an 8-byte length followed by its bytes.
     * Example: label "ab" with one 3-byte part needs 16+2+2+4+8+3 = 35 bytes.
     */
    fun encodeLabeledInput(label: String, vararg parts: ByteArray): ByteArray {
        var size = "Dagly/DHS-001/v1".toByteArray().size + 2 + label.encodeToByteArray().size + 4
        parts.forEach { size += 8 + it.size }; val buffer=ByteBuffer.allocate(size)
            .put("Dagly/DHS-001/v1".toByteArray())
            .putShort(label.encodeToByteArray().size.toShort())
            .put(label.encodeToByteArray())
            .putInt(parts.size)
        // The size computed above is exact, so the returned backing array has no unused tail.
        parts.forEach { buffer.putLong(it.size.toLong()).put(it) }; return buffer.array()
    }
    fun labeledHash(label: String, vararg parts: ByteArray): ByteArray = sha256(encodeLabeledInput(label, *parts))

    /**
     * Accepts only unpadded URL-safe Base64 whose re-encoding reproduces the input exactly.
     * Padding, line breaks or non-canonical trailing bits therefore fail with
     * IllegalArgumentException rather than decoding loosely.
     */
    fun decodeBase64Strict(value: String): ByteArray {
        val data = Base64.decode(value, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        require(base64Url(data)==value); return data
    }
    /**
     * A fingerprint must decode to exactly 32 bytes, the size of a SHA-256 digest, which is 43
     * Base64 characters.
     */
    fun decodeFingerprint(value: String): ByteArray = decodeBase64Strict(value).also { require(it.size==32) }

    /**
     * The six coordinates are joined with "|" and hashed, so the alias has a fixed length and does
     * not expose the identifiers.
     */
    private fun keyAlias(homeId: String, realmId: String, grantId: String, generation: String, role: String, profileId: String): String =
        "no.dagly.home-sync.v1." + sha256Hex(listOf("v1",homeId,realmId,grantId,generation,role,profileId).joinToString("|"))

    @Synchronized
    fun getOrCreatePossessionKey(homeId:String,realmId:String,grantId:String,generation:String,role:String,profileId:String,keyHandle:String):KeyStore.PrivateKeyEntry{
        // The purpose is chosen before any lookup, so an unsupported role/profile pair fails even
        // if a key already exists under its alias. The recipient profile needs API 31 (S) because
        // it uses PURPOSE_AGREE_KEY.
        val purpose = if(role=="application_signing"&&profileId=="DHS-APPLICATION-SIGNING-P256-1") KeyProperties.PURPOSE_SIGN
            else if(role=="transport_auth"&&profileId=="DHS-TRANSPORT-AUTH-P256-1") KeyProperties.PURPOSE_SIGN
            else if(role=="recipient"&&profileId=="DHS-RECIPIENT-P256-HPKE-1"){require(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S);KeyProperties.PURPOSE_AGREE_KEY}
            else error("unsupported possession key coordinate")
        val alias=keyAlias(homeId,realmId,grantId,generation,role,profileId)
        // The caller's handle must equal "homekey_" plus the hex SHA-256 of the alias, which ties
        // the handle to these exact coordinates.
        require(keyHandle=="homekey_"+sha256Hex(alias))
        // @Synchronized on the object makes this check-then-generate sequence atomic within one
        // process, so concurrent callers do not generate twice.
        val ks=KeyStore.getInstance("AndroidKeyStore").apply{load(null)}
        (ks.getEntry(alias,null) as? KeyStore.PrivateKeyEntry)?.let{return SecureHardwareCheck.INSTANCE.requireSecureHardwareKey(ks,alias,it,false)}
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC,"AndroidKeyStore").apply{initialize(
            KeySpecFactory.INSTANCE.buildKeySpec(
                alias,
                purpose,
                role,
                profileId
            )
        )}.generateKeyPair()
        // Reads the generated entry back from the store rather than using the generator's KeyPair,
        // so the returned entry is the one the Keystore actually kept.
        val entry=ks.getEntry(alias,null) as? KeyStore.PrivateKeyEntry ?: error("Android Keystore did not retain the possession key")
        // true is passed only on this freshly generated path; existing entries pass false.
        return SecureHardwareCheck.INSTANCE.requireSecureHardwareKey(ks,alias,entry,true)
    }
    fun loadPossessionKey(
        homeId: String,
        realmId: String,
        grantId: String,
        generation: String,
        role: String,
        profileId: String
    ): KeyStore.PrivateKeyEntry {
        // Unlike creation, loading also accepts the RSA-OAEP recipient profile. It never generates
        // a key and performs no handle check.
        require(
            role == "application_signing" && profileId == "DHS-APPLICATION-SIGNING-P256-1" ||
                role == "transport_auth" && profileId == "DHS-TRANSPORT-AUTH-P256-1" ||
                role == "recipient" && (
                    profileId == "DHS-RECIPIENT-P256-HPKE-1" ||
                        profileId == "DHS-RECIPIENT-RSA-OAEP-1"
                    )
        ) {
            "unsupported possession key coordinate"
        }
        val alias = keyAlias(homeId, realmId, grantId, generation, role, profileId)
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // A missing alias or a non-private-key entry fails with IllegalStateException.
        val entry = ks.getEntry(alias, null) as? KeyStore.PrivateKeyEntry
            ?: error("possession key unavailable")
        return SecureHardwareCheck.INSTANCE.requireSecureHardwareKey(ks, alias, entry, false)
    }
    /**
     * Performs no role or profile allow-list check; only the handle-to-alias binding is enforced
     * before loading.
     */
    fun loadHandleKey(
        homeId: String,
        realmId: String,
        grantId: String,
        generation: String,
        role: String,
        profileId: String,
        keyHandle: String
    ): KeyStore.PrivateKeyEntry {
        val alias = keyAlias(homeId, realmId, grantId, generation, role, profileId)
        require(keyHandle == "homekey_" + sha256Hex(alias))
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val entry = ks.getEntry(alias, null) as? KeyStore.PrivateKeyEntry
            ?: error("key unavailable")
        return SecureHardwareCheck.INSTANCE.requireSecureHardwareKey(ks, alias, entry, false)
    }
    @Synchronized
    fun getOrCreateGovernanceKey(
        homeId:String,
        realmId:String,
        grantId:String,
        generation:String
    ):KeyStore.PrivateKeyEntry{
        // Role and profile are fixed, so governance keys sit in their own alias space beside
        // possession keys with the same home, realm, grant and generation.
        val alias=keyAlias(
            homeId,
            realmId,
            grantId,
            generation,
            "governance_authority",
            "DHS-GOVERNANCE-AUTHORITY-P256-1"
        )
        val ks=KeyStore.getInstance("AndroidKeyStore").apply{load(null)}
        (ks.getEntry(alias,null) as? KeyStore.PrivateKeyEntry)?.let{
            return SecureHardwareCheck.INSTANCE.requireSecureHardwareKey(ks,alias,it,false)
        }
        KeyPairGenerator
            .getInstance(KeyProperties.KEY_ALGORITHM_EC,"AndroidKeyStore")
            .apply{
                // The key is a P-256 signing key limited to SHA-256 digests, usable without user
                // authentication.
                initialize(
                    KeyGenParameterSpec.Builder(alias,KeyProperties.PURPOSE_SIGN)
                        .setAlgorithmParameterSpec(
                            ECGenParameterSpec(
                                "secp256r1"
                            )
                        )
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setUserAuthenticationRequired(false)
                        .build()
                )
            }
            .generateKeyPair()
        val entry=ks.getEntry(alias,null) as? KeyStore.PrivateKeyEntry ?: error("Android Keystore did not retain the governance authority key")
        // As with possession keys, true is passed only right after generation.
        return SecureHardwareCheck.INSTANCE.requireSecureHardwareKey(ks,alias,entry,true)
    }
    fun loadGovernanceKey(
        homeId:String,
        realmId:String,
        grantId:String,
        generation:String
    ):KeyStore.PrivateKeyEntry{
        // Recomputes the same alias as getOrCreateGovernanceKey but never generates a key.
        val alias=keyAlias(
            homeId,
            realmId,
            grantId,
            generation,
            "governance_authority",
            "DHS-GOVERNANCE-AUTHORITY-P256-1"
        )
        val ks=KeyStore.getInstance("AndroidKeyStore").apply{load(null)}
        val entry=ks.getEntry(alias,null) as? KeyStore.PrivateKeyEntry
            ?: error("governance key unavailable")
        return SecureHardwareCheck.INSTANCE.requireSecureHardwareKey(ks,alias,entry,false)
    }
    fun loadGovernanceKeyWithHandle(
        homeId:String,
        realmId:String,
        grantId:String,
        generation:String,
        keyHandle:String
    ):KeyStore.PrivateKeyEntry=loadHandleKey(
        homeId,
        realmId,
        grantId,
        generation,
        "governance_authority",
        "DHS-GOVERNANCE-AUTHORITY-P256-1",
        keyHandle
    )
    /**
     * Checks that a published descriptor matches this Keystore key: the DER SPKI bytes, the
     * fingerprint as SHA-256 of those bytes, and optionally the 65-byte SEC1 point. Comparisons
     * use MessageDigest.isEqual. Any mismatch throws IllegalArgumentException, and a missing field
     * throws JSONException.
     */
    fun verifyDescriptor(entry:KeyStore.PrivateKeyEntry,descriptor:JSONObject,requireEcPoint:Boolean){
        val spki=entry.certificate.publicKey.encoded
        require(MessageDigest.isEqual(spki,decodeBase64Strict(descriptor.getString("der_spki"))))
        require(MessageDigest.isEqual(sha256(spki),decodeFingerprint(descriptor.getString("fingerprint"))))
        if(requireEcPoint){
            val point=encodePoint(entry.certificate.publicKey as ECPublicKey)
            require(MessageDigest.isEqual(point,decodeBase64Strict(descriptor.getString("public_sec1_65_bytes"))))
        }
    }

    fun signDigest(entry: KeyStore.PrivateKeyEntry, digest: ByteArray): ByteArray =
        signDigestRaw(entry.privateKey, digest)

    fun signDigestRaw(privateKey: PrivateKey, digest: ByteArray): ByteArray {
        // SHA256withECDSA returns DER: a SEQUENCE tag and length, then INTEGER r, then INTEGER s.
        // Byte 3 holds the r length, r starts at byte 4, and the s length sits at rLength+5.
        val signature=Signature.getInstance("SHA256withECDSA").apply{initSign(privateKey);update(digest)}.sign()
        // BigInteger with signum 1 drops the 0x00 sign byte that DER adds when an integer's top
        // bit is set.
        val rLength=signature[3].toInt(); val r=BigInteger(1,signature.copyOfRange(4,4+rLength))
        val sLength=signature[rLength+5].toInt(); val sStart=rLength+6
        var s=BigInteger(1,signature.copyOfRange(sStart,sStart+sLength))
        // Normalize to low-S form
        if(s>HALF_ORDER) s=CURVE_ORDER-s
        // Each half is fixed to 32 bytes, so the result is always 64 bytes as r||s, the form
        // verifySignature expects. Example: an s of n-1 is stored as 1.
        val raw = toFixed32(r)+toFixed32(s); return raw
    }
    /**
     * Returns false instead of throwing for any bad input, including a wrong length, a high or
     * zero s, an unparsable SPKI or a failed verification.
     */
    fun verifySignature(
        publicDerSpki: ByteArray,
        digest: ByteArray,
        rawSignature: ByteArray
    ): Boolean {
        return try {
            require(rawSignature.size == 64)

            val s = BigInteger(1, rawSignature.copyOfRange(32, 64))

            // Only low-S signatures from 1 to floor(n/2) are accepted, so the high-S twin of a
            // valid signature is rejected.
            require(
                s <= HALF_ORDER &&
                        s >= BigInteger.ONE
            )

            val publicKey =
                KeyFactory.getInstance("EC").generatePublic(
                    X509EncodedKeySpec(publicDerSpki)
                )

            // The JCA verifier takes DER, so the raw pair is re-encoded first.
            val derSignature =
                rawSignatureToDer(rawSignature)

            val verifier =
                Signature.getInstance("SHA256withECDSA")
                    .apply {
                        initVerify(publicKey)
                        update(digest)
                    }

            verifier.verify(derSignature)
        } catch (_: Exception) {
            false
        }
    }
    // Converts a DER ECDSA signature to raw r||s with low-S normalization
    private fun derSignatureToRaw(derSignature: ByteArray): ByteArray {
        val rLength = derSignature[3].toInt()

        val r =
            BigInteger(
                1,
                derSignature.copyOfRange(4, 4 + rLength)
            )

        val sLength = derSignature[rLength + 5].toInt()

        val sStart = rLength + 6

        val originalS =
            BigInteger(
                1,
                derSignature.copyOfRange(sStart, sStart + sLength)
            )

        val s =
            if (originalS > HALF_ORDER) {
                CURVE_ORDER - originalS
            } else {
                originalS
            }

        return toFixed32(r) + toFixed32(s)
    }

    /**
     * Builds a DER SEQUENCE of two INTEGERs from a 64-byte r||s. Each integer is at most 33 bytes
     * plus a 2-byte header, so the body is at most 70 bytes. That keeps all lengths in single-byte
     * short form.
     */
    private fun rawSignatureToDer(rawSignature: ByteArray): ByteArray {
        fun derInteger(value: ByteArray): ByteArray {
            // Leading zero bytes are removed to reach minimal DER length, and an all-zero value
            // keeps one 0x00.
            var stripped = value.dropWhile {
                it == 0.toByte()
            }.toByteArray()

            if (stripped.isEmpty()) {
                stripped = byteArrayOf(0)
            }

            // A 0x00 is prefixed when the top bit is set so the INTEGER stays positive. Example: a
            // first byte of 0x81 becomes 00 81.
            val padded =
                if ((stripped[0].toInt() and 0x80) != 0) {
                    byteArrayOf(0) + stripped
                } else {
                    stripped
                }

            return byteArrayOf(
                0x02,
                padded.size.toByte()
            ) + padded
        }

        val r =
            derInteger(
                rawSignature.copyOfRange(0, 32)
            )

        val s =
            derInteger(
                rawSignature.copyOfRange(32, 64)
            )

        val body =
            r + s

        return byteArrayOf(
            0x30,
            body.size.toByte()
        ) + body
    }

    /**
     * Convenience wrapper that pairs the Keystore private key with the public key from its
     * certificate.
     */
    fun openHpkeFromEntry(entry: KeyStore.PrivateKeyEntry, suiteId: String, wrapped: ByteArray, info: ByteArray, aad: ByteArray): ByteArray =
        openHpke(entry.privateKey, entry.certificate.publicKey, suiteId, wrapped, info, aad)
    fun openHpke(
        privateKey: PrivateKey,
        ownPublicKey: PublicKey,
        suiteId: String,
        wrapped: ByteArray,
        info: ByteArray,
        aad: ByteArray
    ): ByteArray {
        // The RSA path returns the OAEP-decrypted bytes and requires them to be exactly 32.
        if (suiteId == RSA_OAEP_SUITE) {
            return Cipher.getInstance("RSA/ECB/OAEPPadding").apply {
                init(Cipher.DECRYPT_MODE, privateKey, lowerRsaParams())
            }.doFinal(wrapped).also { require(it.size == 32) }
        }
        // Layout: 65-byte encapsulated point, 48-byte ciphertext, zero padding to 256
        require(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && wrapped.size == 256 &&
            wrapped.copyOfRange(113, 256).all { it == 0.toByte() })
        // The raw 65-byte point is prefixed with the fixed SPKI header so KeyFactory can parse it
        // as an X.509 public key.
        val encapsulatedKey = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(SPKI_P256_HEADER + wrapped.copyOfRange(0, 65)))
        val ownEcKey = ownPublicKey as ECPublicKey
        val shared = KeyAgreement.getInstance("ECDH").apply {
            init(privateKey)
            doPhase(encapsulatedKey, true)
        }.generateSecret()
        // The KEM context is the sender's encapsulated point followed by the recipient's own
        // point, the same order sealEcdh uses. Swapping them would derive a different key and the
        // tag check would fail.
        val contextPublicKey =
            wrapped.copyOfRange(0, 65) + encodePoint(ownEcKey)
        val (key, nonce) = keySchedule(shared, contextPublicKey, info)
        // The raw ECDH secret is wiped as soon as the key schedule has consumed it.
        shared.fill(0)
        try {
            // Bytes 65..112 hold 32 ciphertext bytes plus a 16-byte tag. A wrong key, nonce, info
            // or aad throws AEADBadTagException, and the result must be 32 bytes.
            return Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
                updateAAD(aad)
            }.doFinal(wrapped.copyOfRange(65, 113)).also { require(it.size == 32) }
        } finally {
            key.fill(0)
            nonce.fill(0)
        }
    }
    /**
     * Dispatches on suite id: the RSA-OAEP suite wraps with RSA, and any other suite id takes the
     * ECDH path. Both produce 256 bytes.
     */
    fun sealToSpki(publicSpki: ByteArray, suiteId: String, secret: ByteArray, info: ByteArray, aad: ByteArray): ByteArray =
        if (suiteId == RSA_OAEP_SUITE) wrapWithRsaOaep(publicSpki, secret)
        else sealEcdh(publicSpki, secret, info, aad)

    /**
     * Recomputes a labeled hash and an HMAC against fixed expected Base64url values. It then
     * round-trips sealEcdh with a fresh software P-256 key pair, repeating openHpke's EC steps
     * inline. Below API 31 sealEcdh throws, so this returns false.
     */
    fun runGrantKat(): Boolean=try{
        val input="{\"a\":1}".encodeToByteArray().let{labeledHash("device-grant-key-possession-challenge",it)}
        val key=ByteArray(32){it.toByte()}
        val mac=hmacSha256(key,"ordinary-grant-provider-kat".encodeToByteArray())
        require(base64Url(input)=="NasO0OjBX2XJAkGHcWXWYh0l33dth6DqGNe3b_QiwmY")
        require(base64Url(mac)=="cBXHu6C689_WkkWsCbxcUAvhMbAg496zwQEV3Jk143w")
        val generator=KeyPairGenerator.getInstance("EC").apply{
            initialize(ECGenParameterSpec("secp256r1"))
        }
        val recipient=generator.generateKeyPair()
        // A 32-byte plaintext is used because sealEcdh requires the ciphertext to be exactly 48
        // bytes.
        val plaintext=ByteArray(32){(it xor 0x5a).toByte()}
        val info="ordinary-grant-hpke-kat-info".encodeToByteArray()
        val aad="ordinary-grant-hpke-kat-aad".encodeToByteArray()
        val sealed=sealEcdh(recipient.public.encoded,plaintext,info,aad)
        require(sealed.size==256&&sealed.copyOfRange(113,256).all{it==0.toByte()})
        val encapsulated=KeyFactory.getInstance("EC").generatePublic(
            X509EncodedKeySpec(
                SPKI_P256_HEADER+sealed.copyOfRange(0,65)
            )
        )
        val shared=KeyAgreement.getInstance("ECDH").apply{
            init(recipient.private)
            doPhase(encapsulated,true)
        }.generateSecret()
        val contextPublicKey=
            sealed.copyOfRange(0,65)+encodePoint(recipient.public as ECPublicKey)
        val(derivedKey,derivedNonce)=keySchedule(shared,contextPublicKey,info)
        shared.fill(0)
        val opened=Cipher.getInstance("AES/GCM/NoPadding").apply{
            init(Cipher.DECRYPT_MODE,SecretKeySpec(derivedKey,"AES"),GCMParameterSpec(128,derivedNonce))
            updateAAD(aad)
        }.doFinal(sealed.copyOfRange(65,113))
        derivedKey.fill(0)
        MessageDigest.isEqual(plaintext,opened)
    } catch(_:Exception){false}
    /**
     * Checks the two-step labeled hashing of a fixed payload against expected values. It then
     * checks that a fresh ECDSA signature survives DER-to-raw and raw-to-DER conversion with low
     * S. Finally it runs an AES-GCM round trip under a fixed key and nonce, with AAD bound to the
     * payload.
     */
    fun runCandidateSignatureKat(): Boolean=try{
        val payload="{\"candidate_transport_binding\":{\"ip_candidate_route_digest\":\"MzMzMzMzMzMzMzMzMzMzMzMzMzMzMzMzMzMzMzMzMzM\",\"kind\":\"ip\"},\"carrier\":\"ip\",\"local_discovery_secret_generation\":\"7\",\"own_candidate_sender_tag\":\"ERERERERERERERERERERERERERERERERERERERERERE\",\"peer_candidate_sender_tag\":\"IiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiI\",\"role\":\"dialer\",\"route_body_digest\":\"MzMzMzMzMzMzMzMzMzMzMzMzMzMzMzMzMzMzMzMzMzM\"}".encodeToByteArray()
        val transcript=labeledHash("local-discovery-candidate-possession",payload)
        // The signing input hashes the transcript digest under a second label, so the signed bytes
        // differ from the transcript itself.
        val signingInput=labeledHash("local-discovery-candidate-possession-signature",transcript)
        require(base64UrlNoPad(transcript)=="TJ2uvJClTonh0akY8Wp7G2pYU4ZQmUA0O5GHebZOq2o")
        require(base64UrlNoPad(signingInput)=="yD7cSql6Un68yWdnskGUeFS5SdnuCIjVWNrGJdFZBkw")
        val keyPair=KeyPairGenerator.getInstance("EC").apply{initialize(ECGenParameterSpec("secp256r1"))}.generateKeyPair()
        val derSignature=Signature.getInstance("SHA256withECDSA").apply{initSign(keyPair.private);update(signingInput)}.sign()
        val rawSignature=derSignatureToRaw(derSignature)
        require(rawSignature.size==64&&BigInteger(1,rawSignature.copyOfRange(32,64))<=HALF_ORDER)
        require(Signature.getInstance("SHA256withECDSA").apply{initVerify(keyPair.public);update(signingInput)}.verify(rawSignatureToDer(rawSignature)))
        val key=ByteArray(32){0x55.toByte()}
        val nonce=ByteArray(12){it.toByte()}
        val aad=labeledHash("local-discovery-possession-wrap-aad",payload)
        val plaintext="{\"possession_body\":{\"candidate_transport_binding\":{\"ip_candidate_route_digest\":\"MzMzMzMzMzMzMzMzMzMzMzMzMzMzMzMzMzMzMzMzMzM\",\"kind\":\"ip\"},\"carrier\":\"ip\",\"local_discovery_secret_generation\":\"7\",\"own_candidate_sender_tag\":\"ERERERERERERERERERERERERERERERERERERERERERE\",\"peer_candidate_sender_tag\":\"IiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiI\",\"role\":\"dialer\",\"route_body_digest\":\"MzMzMzMzMzMzMzMzMzMzMzMzMzMzMzMzMzMzMzMzMzM\"},\"signature\":\"${base64UrlNoPad(rawSignature)}\"}".encodeToByteArray()
        val ciphertext=Cipher.getInstance("AES/GCM/NoPadding").apply{
            init(Cipher.ENCRYPT_MODE,SecretKeySpec(key,"AES"),GCMParameterSpec(128,nonce))
            updateAAD(aad)
        }.doFinal(plaintext)
        MessageDigest.isEqual(plaintext,Cipher.getInstance("AES/GCM/NoPadding").apply{
            init(Cipher.DECRYPT_MODE,SecretKeySpec(key,"AES"),GCMParameterSpec(128,nonce))
            updateAAD(aad)
        }.doFinal(ciphertext))
    }catch(_:Exception){false}
    /**
     * Checks a labeled hash of a fixed JSON body against expected hex. The HMAC of that digest
     * under 32 bytes of 0x42 must then match the expected tag, and that comparison is the return
     * value.
     */
    fun runCandidateTagKat(): Boolean=try{
        val digest=labeledHash(
            "local-discovery-candidate-tag",
            "{\"grant_generation\":\"3\",\"grant_id\":\"grant_${"6".repeat(64)}\",\"rendezvous_hello_digest\":\"ERERERERERERERERERERERERERERERERERERERERERE\",\"role\":\"dialer\",\"secret_generation\":\"7\"}".encodeToByteArray()
        )
        require(digest.joinToString("") { "%02x".format(it) } ==
            "afb250ebe4c30599fe827ac28ffce3ee8f34f371f33da4c056870db45fac5cb4")
        val tag=hmacSha256(ByteArray(32){0x42},digest).joinToString("") { "%02x".format(it) }
        tag=="acbe08dbbc0d82128350c8350ccd7fd33d79909b2f9209fd584839722cbe991b"
    }catch(_:Exception){false}
    /**
     * Each call makes a new ephemeral P-256 key pair and derives the AES key and nonce from ECDH
     * with the recipient point. The result is 65-byte point || 48-byte ciphertext+tag || 143 zero
     * bytes = 256 bytes, the same size as an RSA-2048 wrap.
     */
    private fun sealEcdh(publicSpki: ByteArray, secret: ByteArray, info: ByteArray, aad: ByteArray): ByteArray {
        require(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        val recipient = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(publicSpki)) as ECPublicKey
        val ephemeral = KeyPairGenerator.getInstance("EC").apply{initialize(ECGenParameterSpec("secp256r1"))}.generateKeyPair()
        val ephemeralPublic = encodePoint(ephemeral.public as ECPublicKey)
        val shared = KeyAgreement.getInstance("ECDH").apply{init(ephemeral.private);doPhase(recipient,true)}.generateSecret()
        val contextPublicKey = ephemeralPublic + encodePoint(recipient)
        val (key,nonce) = keySchedule(shared, contextPublicKey, info)
        shared.fill(0)
        val ciphertext=Cipher.getInstance("AES/GCM/NoPadding").apply{init(Cipher.ENCRYPT_MODE,SecretKeySpec(key,"AES"),GCMParameterSpec(128,nonce));updateAAD(aad)}.doFinal(secret)
        // The 48-byte check means the secret must be exactly 32 bytes, since GCM adds a 16-byte
        // tag.
        key.fill(0); require(ciphertext.size==48); return ephemeralPublic+ciphertext+ByteArray(143)
    }
    private fun wrapWithRsaOaep(publicSpki: ByteArray, secret: ByteArray): ByteArray {
        val recipient = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(publicSpki))
        val wrapped = Cipher.getInstance("RSA/ECB/OAEPPadding").apply{init(Cipher.ENCRYPT_MODE,recipient,lowerRsaParams())}.doFinal(secret)
        // Requiring a 256-byte wrap means only 2048-bit RSA keys are accepted.
        require(wrapped.size==256); return wrapped
    }
    /**
     * OAEP with SHA-256 as the main digest, MGF1 over SHA-1 and an empty label. openHpke must use
     * the same parameters to decrypt.
     */
    private fun lowerRsaParams() = OAEPParameterSpec("SHA-256","MGF1",MGF1ParameterSpec.SHA1,PSource.PSpecified.DEFAULT)
    /**
     * Runs an HPKE base-mode schedule. It extracts and expands the ECDH secret with the KEM
     * context into a 32-byte shared secret, builds the context from mode byte 0, the psk_id hash
     * and the info hash, then derives a 32-byte AES key and a 12-byte nonce. Intermediate secrets
     * are zeroed after use.
     */
    private fun keySchedule(shared: ByteArray, kemContext: ByteArray, info: ByteArray): Pair<ByteArray,ByteArray> {
        // The suite bytes are the ASCII tag plus big-endian identifiers, and they are hashed into
        // every label so the KEM stage and the cipher stage stay separate.
        val kem = "KEM".encodeToByteArray() + byteArrayOf(0,0x10)
        val eaePrk = labeledExtract(ByteArray(0), kem, "eae_prk", shared)
        val ikmR = labeledExpand(eaePrk, kem, "shared_secret", kemContext, 32)
        eaePrk.fill(0)
        val suite = "HPKE".encodeToByteArray() + byteArrayOf(0,0x10,0,1,0,2)
        val context = byteArrayOf(0)+labeledExtract(ByteArray(0), suite, "psk_id_hash", ByteArray(0))+labeledExtract(ByteArray(0), suite, "info_hash", info)
        val secret = labeledExtract(ikmR, suite, "secret", ByteArray(0))
        ikmR.fill(0)
        val key = labeledExpand(secret, suite, "key", context, 32)
        val nonce = labeledExpand(secret, suite, "base_nonce", context, 12)
        secret.fill(0)
        return key to nonce
    }
    private fun labeledExtract(salt: ByteArray, suite: ByteArray, label: String, ikm: ByteArray): ByteArray {
        // An empty salt becomes 32 zero bytes. Under HMAC this gives the same result, because
        // shorter keys are zero-padded to the block size anyway.
        val actualSalt = if (salt.isEmpty()) ByteArray(32) else salt
        val input="HPKE-v1".encodeToByteArray()+suite+label.encodeToByteArray()+ikm
        return hmacSha256(actualSalt, input)
    }
    // Single-block expand: the requested length never exceeds one SHA-256 output
    private fun labeledExpand(prk: ByteArray, suite: ByteArray, label: String, info: ByteArray, length: Int): ByteArray {
        // The 2-byte big-endian output length is part of the MAC input, so the 32-byte key and the
        // 12-byte nonce cannot share a prefix.
        val lengthPrefix=ByteBuffer.allocate(2).putShort(length.toShort()).array()
        val input=lengthPrefix+"HPKE-v1".encodeToByteArray()+suite+label.encodeToByteArray()+info+byteArrayOf(1)
        return hmacSha256(prk,input).copyOf(length)
    }
    /**
     * Produces the 65-byte uncompressed point 0x04 || X || Y. fixed drops a 33rd sign byte and
     * left-pads short values with zeros. Example: an X of 31 bytes gets one leading 0x00.
     */
    fun encodePoint(key: ECPublicKey): ByteArray {
        fun fixed(value: BigInteger): ByteArray {
            val raw=value.toByteArray().let { if(it.size==33) it.copyOfRange(1,33) else it }
            return ByteArray(32-raw.size)+raw
        }
        return byteArrayOf(4)+fixed(key.w.affineX)+fixed(key.w.affineY)
    }
    /**
     * Same fixing as in encodePoint, turning r or s into exactly 32 big-endian bytes.
     */
    private fun toFixed32(value: BigInteger): ByteArray {
        val raw=value.toByteArray().let { if(it.size==33) it.copyOfRange(1,33) else it }
        return ByteArray(32-raw.size)+raw
    }
    fun base64Url(value: ByteArray): String = Base64.encodeToString(value, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    /**
     * Same unpadded URL-safe output as base64Url, but built with java.util.Base64; the Kat checks
     * compare against it.
     */
    private fun base64UrlNoPad(value: ByteArray): String =
        java.util.Base64
            .getUrlEncoder()
            .withoutPadding()
            .encodeToString(value)
}
