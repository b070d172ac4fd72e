/*
 * Runs JSON-driven custody operations: AES-GCM encryption and decryption of canonical documents
 * with per-field commitments, HPKE wrapping and unwrapping of content keys, and labeled-digest
 * signing of operation and delivery bodies. Every public entry point starts with parseRequest,
 * which requires exact key sets for the request and its selectedKeys. It also checks identifier
 * formats and requires the selection to repeat the request's grant scope and operation id. After
 * method-specific checks, key material comes from CekStore or PossessionKeys, and each response
 * echoes the request's identifiers through buildResponseEnvelope. wrapCek and encrypt locate a key
 * by a handle derived from the grant scope, while unwrapCek stores a key under a cekref_ reference
 * that open later loads. Failed checks throw, except in open, which returns refusal JSON for a
 * missing key or a bad tag.
 */
package ble.session

import android.content.Context
import android.util.Base64
import java.math.BigInteger
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only the Context, which is used to build a CekStore per call, so no state is carried
 * between calls on one instance.
 */
class CustodyOperations(private val context: Context) {
    companion object {
        /**
         * Each identifier is a fixed prefix plus exactly 64 lowercase hex characters, the length
         * toHex produces for a 32-byte digest; uppercase hex fails.
         */
        private val homeIdPattern = Regex("^home_[0-9a-f]{64}$")
        private val realmIdPattern = Regex("^realm_[0-9a-f]{64}$")
        private val grantIdPattern = Regex("^grant_[0-9a-f]{64}$")
        private val requestIdPattern = Regex("^request_[0-9a-f]{64}$")
        private val cekRefPattern = Regex("^cekref_[0-9a-f]{64}$")
        /**
         * Accepts decimal digits with no leading zero and at most 20 digits, so "0" and "42" pass
         * while "042" and "" fail. Twenty digits still allow values above maxGeneration.
         */
        private val generationPattern = Regex("^(?:0|[1-9][0-9]{0,19})$")
        /**
         * This is 2^64 − 1, so "18446744073709551616" matches generationPattern but is rejected by
         * isValidGeneration.
         */
        private val maxGeneration = BigInteger("18446744073709551615")
        /**
         * The selection's binding object must carry exactly these keys with values equal to the
         * request's, which ties the selected keys to one grant scope.
         */
        private val grantScopeKeys = setOf("homeId", "authorityRealmId", "grantId", "grantGeneration")
        /**
         * These are shared by wrap and unwrap requests, and validateRecipient requires
         * selection.recipient to mirror them exactly.
         */
        private val recipientGrantKeys = setOf(
            "recipientGrantId",
            "recipientGrantGeneration",
            "recipientSuite",
            "recipientKeyFingerprintBase64Url"
        )
        /**
         * Every method's request key set contains these, and parseRequest validates each of them
         * before any method-specific checks run.
         */
        private val baseRequestKeys = setOf(
            "version",
            "method",
            "requestId",
            "homeId",
            "authorityRealmId",
            "grantId",
            "grantGeneration",
            "operationIdBase64Url"
        )
        private val commonRequestKeys = baseRequestKeys + recipientGrantKeys + setOf(
            "infoDigestBase64Url",
            "aadDigestBase64Url"
        )
        /**
         * contentKeyIdBase64Url feeds deriveContentKeyHandle, and fixedRecipientWrapBase64Url
         * carries the sealed key that unwrapCek opens.
         */
        private val wrapCekKeys = commonRequestKeys + "contentKeyIdBase64Url"
        private val unwrapCekKeys = commonRequestKeys + "fixedRecipientWrapBase64Url"
        private val signOperationKeys = baseRequestKeys + setOf(
            "purpose",
            "domainLabel",
            "canonicalBodyBase64Url",
            "bodyDigestBase64Url"
        )
        /**
         * This is the same set as signOperationKeys; the two signing methods differ only in the
         * purpose, domainLabel and hash labels they demand.
         */
        private val signDeliveryKeys = signOperationKeys
        private val encryptOperationKeys = baseRequestKeys + setOf(
            "contentKeyIdBase64Url",
            "nonce12Base64Url",
            "contentAadBase64Url",
            "plaintextCanonicalBase64Url"
        )
        /**
         * open names its key by a cekref_ reference, which unwrapCek returns, rather than by a
         * content key id.
         */
        private val openOperationKeys = baseRequestKeys + setOf(
            "contentEncryptionKeyReference",
            "nonce12Base64Url",
            "contentAadBase64Url",
            "ciphertextBase64Url",
            "tag16Base64Url"
        )
        /**
         * The binding and operationIdBase64Url entries let parseRequest check that the selection
         * belongs to this exact request.
         */
        private val selectionBaseKeys = setOf("source", "validatedBy", "binding", "operationIdBase64Url")
        private val wrapSelectionKeys = selectionBaseKeys + setOf(
            "contentEncryptionKeyHandle",
            "recipientPublicDerSpkiBase64Url",
            "recipient"
        )
        private val unwrapSelectionKeys = selectionBaseKeys + setOf("recipientKeyHandle", "recipient")
        private val signSelectionKeys = selectionBaseKeys + setOf(
            "applicationSigningKeyHandle",
            "operationSigningProfile"
        )
        private val encryptSelectionKeys = selectionBaseKeys + "contentEncryptionKeyHandle"
    }

    /**
     * Publishes fixed identifiers, and signDelivery, signOperation and the recipient checks
     * require these same profile and suite strings.
     */
    fun getContract(): String {
        return JSONObject()
            .put("contractVersion", 1)
            .put("profile", "DHS-HS4-CUSTODY-1")
            .put("operationSigningProfile", "DHS-APPLICATION-SIGNING-P256-1")
            .put("recipientSuites", JSONArray().put("DHS-RECIPIENT-P256-HPKE-1"))
            .toString()
    }

    /**
     * Takes the nonce and AAD from the caller unchanged; the returned ciphertext, tag and
     * commitments all depend on them.
     */
    fun encrypt(json: String): String {
        val parsed = parseRequest(
            json,
            "encrypt_operation",
            encryptOperationKeys,
            encryptSelectionKeys
        )
        val request: JSONObject = parsed.request
        val handle: String = parsed.selection.getString("contentEncryptionKeyHandle")
        // The selected handle must equal the one derived from the request's grant scope and
        // content key id, so a selection cannot point at another grant's key.
        require(handle == deriveContentKeyHandle(request))
        val cek: ByteArray = keyStore().getOrCreateCek(handle)
        try {
            // The nonce must be 12 bytes, the AAD 32 bytes and the plaintext 1 to 65536 bytes, and
            // each of them is zeroed in the inner finally.
            val nonce: ByteArray = getExactBytes(request, "nonce12Base64Url", 12)
            val aad: ByteArray = getExactBytes(request, "contentAadBase64Url", 32)
            val plaintextCanonical: ByteArray = getBoundedBytes(
                request,
                "plaintextCanonicalBase64Url",
                1,
                65536
            )
            // The inner finally wipes the inputs even if doFinal or the commitment step throws,
            // and the outer finally always wipes the key.
            try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(
                    Cipher.ENCRYPT_MODE,
                    SecretKeySpec(cek, "AES"),
                    GCMParameterSpec(128, nonce)
                )
                cipher.updateAAD(aad)
                // doFinal returns the ciphertext with the 16-byte tag appended, so a 100-byte
                // plaintext yields 116 bytes.
                val output: ByteArray = cipher.doFinal(plaintextCanonical)
                // Commitments are built after encryption, so plaintext that is not a JSON object
                // with a fields array throws here and no response is produced.
                return buildCiphertextResponse(
                    request,
                    output,
                    buildFieldCommitments(plaintextCanonical, aad, cek)
                )
            } finally {
                plaintextCanonical.fill(0)
                aad.fill(0)
                nonce.fill(0)
            }
        } finally {
            cek.fill(0)
        }
    }

    fun buildCiphertextResponse(
        request: JSONObject,
        cipher: ByteArray,
        commitments: JSONArray
    ): String {
        // The size check guarantees there is a tag to slice. For 116 bytes, bytes 0..100 become
        // the ciphertext and bytes 100..116 become the tag; an empty ciphertext leaves only the
        // tag.
        require(cipher.size >= 16)
        // GCM output is the ciphertext followed by the 16-byte tag
        return buildResponseEnvelope(request)
            .put("ciphertextBase64Url", encodeBase64Url(cipher.copyOfRange(0, cipher.size - 16)))
            .put("tag16Base64Url", encodeBase64Url(cipher.copyOfRange(cipher.size - 16, cipher.size)))
            .put("fieldCommitments", commitments)
            .toString()
    }

    /**
     * The plaintext must be a UTF-8 JSON object whose fields array holds objects with field_id and
     * canonical_value, or a JSON exception is thrown.
     */
    fun buildFieldCommitments(
        plaintext: ByteArray,
        contentAad: ByteArray,
        cek: ByteArray
    ): JSONArray {
        val document = JSONObject(String(plaintext, Charsets.UTF_8))
        val fields = document.getJSONArray("fields")
        val commitments = JSONArray()
        for (index in 0 until fields.length()) {
            val field: JSONObject = fields.getJSONObject(index)
            val fieldId = field.getString("field_id")
            // The result is discarded because this only checks that field_id decodes to 32 bytes;
            // the original string goes into the key info and the output.
            getExactBytes(field, "field_id", 32)
            val keyInfo = JSONObject()
                .put("content_aad", encodeBase64Url(contentAad))
                .put("field_id", fieldId)
            val commitmentInput = JSONObject()
                .put("field_id", fieldId)
                .put("canonical_value", field.get("canonical_value"))
            // The two digests use different labels, so key-info bytes and commitment-input bytes
            // can never produce the same digest role.
            val keyInfoPreimage: ByteArray = PossessionKeys.canonicalJsonBytes(keyInfo)
            val keyInfoDigest: ByteArray = PossessionKeys.labeledHash(
                "field-commitment-key-info",
                keyInfoPreimage
            )
            val inputPreimage: ByteArray = PossessionKeys.canonicalJsonBytes(commitmentInput)
            val inputDigest: ByteArray = PossessionKeys.labeledHash(
                "field-commitment",
                inputPreimage
            )
            // Per-field key: HMAC(HMAC(contentAad, cek), keyInfoDigest || 0x01)
            val separationKey: ByteArray = hmacSha256(contentAad, cek)
            val fieldCommitmentKey: ByteArray = hmacSha256(
                separationKey,
                keyInfoDigest + byteArrayOf(1)
            )
            // Intermediate keys are wiped as soon as they are used, so only the digests and the
            // commitment leave this loop.
            separationKey.fill(0)
            // The commitment binds the field id and value under a key tied to the CEK, the AAD and
            // the field id. The same document therefore yields identical commitments from encrypt
            // and open.
            val commitment32: ByteArray = hmacSha256(fieldCommitmentKey, inputDigest)
            fieldCommitmentKey.fill(0)
            commitments.put(
                JSONObject()
                    .put("fieldIdBase64Url", fieldId)
                    .put("fieldCommitmentKeyInfoDigestBase64Url", encodeBase64Url(keyInfoDigest))
                    .put("fieldCommitmentInputDigestBase64Url", encodeBase64Url(inputDigest))
                    .put("commitment32Base64Url", encodeBase64Url(commitment32))
            )
            // The JSON keeps only the Base64url string, so the raw bytes can be wiped.
            commitment32.fill(0)
        }
        return commitments
    }

    /**
     * Expects the request to carry all unwrapSelectionKeys in its selection, although only the
     * common selection checks run here.
     */
    fun open(json: String): String {
        val request: JSONObject =
            parseRequest(json, "open_operation", openOperationKeys, unwrapSelectionKeys).request
        val reference: String = request.getString("contentEncryptionKeyReference")
        // The reference must match the cekref_ format that unwrapCek produces.
        require(cekRefPattern.matches(reference))
        val cek: ByteArray? = keyStore().loadCek(reference)
        // A missing key produces refusal JSON instead of an exception, and that JSON lacks the
        // envelope fields.
        return if (cek == null) {
            refusal("repository_key_unavailable")
        } else try {
            // An empty ciphertext is allowed because the tag alone still authenticates an empty
            // plaintext; the upper limit is 262144 bytes.
            val ciphertext: ByteArray = getBoundedBytes(
                request,
                "ciphertextBase64Url",
                0,
                262144
            )
            val tag: ByteArray = getExactBytes(request, "tag16Base64Url", 16)
            val aad: ByteArray = getExactBytes(request, "contentAadBase64Url", 32)
            val plaintextCanonical: ByteArray = try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    SecretKeySpec(cek, "AES"),
                    GCMParameterSpec(128, getExactBytes(request, "nonce12Base64Url", 12))
                )
                cipher.updateAAD(aad)
                // The cipher expects ciphertext followed by tag, which reverses the split made in
                // buildCiphertextResponse.
                cipher.doFinal(ciphertext + tag)
            } catch (error: AEADBadTagException) {
                // This returns from open itself, and the outer finally still wipes the key.
                return refusal("native_rejected")
            }
            try {
                // Commitments are recomputed from the decrypted plaintext with the same AAD and
                // key that encrypt used.
                buildResponseEnvelope(request)
                    .put("plaintextCanonicalBase64Url", encodeBase64Url(plaintextCanonical))
                    .put("fieldCommitments", buildFieldCommitments(plaintextCanonical, aad, cek))
                    .toString()
            } finally {
                plaintextCanonical.fill(0)
            }
        } finally {
            cek.fill(0)
        }
    }

    /**
     * Signs only after recomputing the body digest and matching it against the caller's digest, so
     * the caller cannot sign a digest without the body behind it.
     */
    fun signDelivery(json: String): String {
        val parsed = parseRequest(json, "sign_delivery", signDeliveryKeys, signSelectionKeys)
        val request: JSONObject = parsed.request
        val selection: JSONObject = parsed.selection
        require(selection.getString("operationSigningProfile") == "DHS-APPLICATION-SIGNING-P256-1")
        require(
            request.getString("purpose") == "recipient_delivery" &&
                request.getString("domainLabel") == "delivery-signature"
        )
        val canonicalBody: ByteArray = getBoundedBytes(
            request,
            "canonicalBodyBase64Url",
            1,
            65536
        )
        // The caller's bodyDigestBase64Url must equal, byte for byte, the digest recomputed under
        // the delivery-body label.
        val bodyDigest: ByteArray = PossessionKeys.labeledHash("delivery-body", canonicalBody)
        require(MessageDigest.isEqual(bodyDigest, getBytes32(request, "bodyDigestBase64Url")))
        // The key is looked up by the request's grant scope, the application_signing role, the
        // signing profile and the handle from the selection.
        val privateKey: KeyStore.PrivateKeyEntry = PossessionKeys.loadHandleKey(
            request.getString("homeId"),
            request.getString("authorityRealmId"),
            request.getString("grantId"),
            request.getString("grantGeneration"),
            "application_signing",
            "DHS-APPLICATION-SIGNING-P256-1",
            selection.getString("applicationSigningKeyHandle")
        )
        // A second labeled hash over the body digest is signed, so a delivery signature and an
        // operation signature over the same body differ.
        val signingHash: ByteArray = PossessionKeys.labeledHash("delivery-signature", bodyDigest)
        val signature: ByteArray = PossessionKeys.signDigest(privateKey, signingHash)
        return buildResponseEnvelope(request)
            .put("bodyDigestBase64Url", encodeBase64Url(bodyDigest))
            .put("signatureP1363Base64Url", encodeBase64Url(signature))
            .toString()
    }

    /**
     * Follows the same steps as signDelivery but uses the operation-body and operation-signature
     * labels with purpose application_operation.
     */
    fun signOperation(json: String): String {
        val parsed = parseRequest(json, "sign_operation", signOperationKeys, signSelectionKeys)
        val request: JSONObject = parsed.request
        val selection: JSONObject = parsed.selection
        require(selection.getString("operationSigningProfile") == "DHS-APPLICATION-SIGNING-P256-1")
        require(
            request.getString("purpose") == "application_operation" &&
                request.getString("domainLabel") == "operation-signature"
        )
        val canonicalBody: ByteArray = getBoundedBytes(
            request,
            "canonicalBodyBase64Url",
            1,
            65536
        )
        val bodyDigest: ByteArray = PossessionKeys.labeledHash("operation-body", canonicalBody)
        require(MessageDigest.isEqual(bodyDigest, getBytes32(request, "bodyDigestBase64Url")))
        val privateKey: KeyStore.PrivateKeyEntry = PossessionKeys.loadHandleKey(
            request.getString("homeId"),
            request.getString("authorityRealmId"),
            request.getString("grantId"),
            request.getString("grantGeneration"),
            "application_signing",
            "DHS-APPLICATION-SIGNING-P256-1",
            selection.getString("applicationSigningKeyHandle")
        )
        val signingHash: ByteArray = PossessionKeys.labeledHash("operation-signature", bodyDigest)
        val signature: ByteArray = PossessionKeys.signDigest(privateKey, signingHash)
        return buildResponseEnvelope(request)
            .put("bodyDigestBase64Url", encodeBase64Url(bodyDigest))
            .put("signatureP1363Base64Url", encodeBase64Url(signature))
            .toString()
    }

    /**
     * Opens a sealed content key, stores it, and returns only a reference to it, never the key
     * bytes.
     */
    fun unwrapCek(json: String): String {
        val parsed = parseRequest(json, "unwrap_cek", unwrapCekKeys, unwrapSelectionKeys)
        val request: JSONObject = parsed.request
        val selection: JSONObject = parsed.selection
        validateRecipient(request, selection)
        // The recipient grant must be the request's own grant and generation, so a grant can
        // unwrap only keys addressed to itself.
        require(request.getString("grantId") == request.getString("recipientGrantId"))
        require(request.getString("grantGeneration") == request.getString("recipientGrantGeneration"))
        // The key is loaded under the recipient grant with the recipient role and suite.
        val privateKey: KeyStore.PrivateKeyEntry = loadRecipientKey(request, selection.getString("recipientKeyHandle"))
        // The wrap must be exactly 256 bytes, and the info and AAD digests must match the ones
        // wrapCek sealed with.
        val cek: ByteArray = PossessionKeys.openHpkeFromEntry(
            privateKey,
            "DHS-RECIPIENT-P256-HPKE-1",
            getExactBytes(request, "fixedRecipientWrapBase64Url", 256),
            getBytes32(request, "infoDigestBase64Url"),
            getBytes32(request, "aadDigestBase64Url")
        )
        val operationId: String = request.getString("operationIdBase64Url")
        // The stored key is referenced by a hash of the operation id and the wrapped key
        val reference: String = "cekref_" + toHex(
            PossessionKeys.sha256(
                operationId.toByteArray(Charsets.UTF_8) +
                    getExactBytes(request, "fixedRecipientWrapBase64Url", 256)
            )
        )
        // The key is wiped whether storing succeeds or fails. The same operation id and wrap
        // always give the same reference, 7 + 64 = 71 characters long, which matches
        // cekRefPattern.
        try {
            keyStore().storeCek(reference, cek)
        } finally {
            cek.fill(0)
        }
        return buildResponseEnvelope(request)
            .put("contentEncryptionKeyReference", reference)
            .toString()
    }

    fun wrapCek(json: String): String {
        val parsed = parseRequest(json, "wrap_cek", wrapCekKeys, wrapSelectionKeys)
        val request: JSONObject = parsed.request
        val selection: JSONObject = parsed.selection
        validateRecipient(request, selection)
        val handle: String = selection.getString("contentEncryptionKeyHandle")
        // This is the same handle derivation as encrypt, so wrap and encrypt use one key for the
        // same grant and content key id.
        require(handle == deriveContentKeyHandle(request))
        val cek: ByteArray = keyStore().getOrCreateCek(handle)
        return try {
            // The recipient key comes from the selection, but its SHA-256 must equal the request's
            // fingerprint, so the selection cannot swap in another recipient.
            val recipientPublicDer: ByteArray = getExactBytes(
                selection,
                "recipientPublicDerSpkiBase64Url",
                91
            )
            require(
                MessageDigest.isEqual(
                    PossessionKeys.sha256(recipientPublicDer),
                    getBytes32(request, "recipientKeyFingerprintBase64Url")
                )
            )
            // Seals the key to that recipient, bound to the info and AAD digests that unwrapCek
            // must later supply.
            val recipientWrap: ByteArray = PossessionKeys.sealToSpki(
                recipientPublicDer,
                "DHS-RECIPIENT-P256-HPKE-1",
                cek,
                getBytes32(request, "infoDigestBase64Url"),
                getBytes32(request, "aadDigestBase64Url")
            )
            buildResponseEnvelope(request)
                .put("recipientSuite", "DHS-RECIPIENT-P256-HPKE-1")
                .put("recipientKeyFingerprintBase64Url", request.getString("recipientKeyFingerprintBase64Url"))
                .put("fixedRecipientWrapBase64Url", encodeBase64Url(recipientWrap))
                .toString()
        } finally {
            cek.fill(0)
        }
    }

    /**
     * Runs every check shared by all methods; any failure throws, and a success pairs the request
     * with its selection.
     */
    private fun parseRequest(
        requestJson: String,
        method: String,
        requestKeys: Set<String>,
        selectionKeys: Set<String>
    ): Input {
        // Size and structure limits are applied to the raw string before JSONObject builds a tree
        // from it.
        require(!JsonStructureChecker.INSTANCE.violatesSmallJsonLimits(requestJson))
        val outer = JSONObject(requestJson)
        // Extra or missing keys are rejected at each level, including the outer wrapper.
        requireExactKeys(outer, setOf("request", "selectedKeys"))
        val request: JSONObject = outer.getJSONObject("request")
        val selection: JSONObject = outer.getJSONObject("selectedKeys")
        requireExactKeys(request, requestKeys)
        requireExactKeys(selection, selectionKeys)
        // Matching the method string stops a request written for one entry point from being
        // accepted by another.
        require(request.getInt("version") == 1 && request.getString("method") == method)
        require(requestIdPattern.matches(request.getString("requestId")))
        require(homeIdPattern.matches(request.getString("homeId")))
        require(realmIdPattern.matches(request.getString("authorityRealmId")))
        require(grantIdPattern.matches(request.getString("grantId")))
        require(isValidGeneration(request.getString("grantGeneration")))
        // The result is discarded because this only checks that the operation id decodes to 32
        // bytes.
        getBytes32(request, "operationIdBase64Url")
        require(
            selection.getString("source") == "repository" &&
                selection.getString("validatedBy") == "home_sync_custody_boundary"
        )
        // The request and selection operation ids are compared as exact strings, as are the
        // binding values below.
        require(selection.getString("operationIdBase64Url") == request.getString("operationIdBase64Url"))
        val binding: JSONObject = selection.getJSONObject("binding")
        requireExactKeys(binding, CustodyOperations.grantScopeKeys)
        for (key in CustodyOperations.grantScopeKeys) {
            require(binding.getString(key) == request.getString(key))
        }
        return Input(request, selection)
    }

    /**
     * Applies only to wrap and unwrap requests, checking the recipient fields and requiring
     * selection.recipient to repeat them.
     */
    private fun validateRecipient(request: JSONObject, selection: JSONObject) {
        require(request.getString("recipientSuite") == "DHS-RECIPIENT-P256-HPKE-1")
        require(grantIdPattern.matches(request.getString("recipientGrantId")))
        require(isValidGeneration(request.getString("recipientGrantGeneration")))
        // These results are discarded because the calls only enforce that each field decodes to 32
        // bytes.
        getBytes32(request, "recipientKeyFingerprintBase64Url")
        getBytes32(request, "infoDigestBase64Url")
        getBytes32(request, "aadDigestBase64Url")
        val recipient: JSONObject = selection.getJSONObject("recipient")
        requireExactKeys(recipient, CustodyOperations.recipientGrantKeys)
        for (key in CustodyOperations.recipientGrantKeys) {
            require(recipient.getString(key) == request.getString(key))
        }
    }

    /**
     * Uses the recipient grant rather than the request grant; unwrapCek has already required the
     * two to be equal.
     */
    private fun loadRecipientKey(
        request: JSONObject,
        handle: String
    ): KeyStore.PrivateKeyEntry {
        return PossessionKeys.loadHandleKey(
            request.getString("homeId"),
            request.getString("authorityRealmId"),
            request.getString("recipientGrantId"),
            request.getString("recipientGrantGeneration"),
            "recipient",
            "DHS-RECIPIENT-P256-HPKE-1",
            handle
        )
    }

    /**
     * Joins the fields with "|", for example
     * "v1|home_…|realm_…|grant_…|7|<id>|content_encryption|DHS-HS4-CUSTODY-1", then hashes the
     * result. Changing any part or the format changes the handle, so keys stored under old handles
     * would no longer be found.
     */
    private fun deriveContentKeyHandle(request: JSONObject): String {
        val label: String = listOf(
            "v1",
            request.getString("homeId"),
            request.getString("authorityRealmId"),
            request.getString("grantId"),
            request.getString("grantGeneration"),
            request.getString("contentKeyIdBase64Url"),
            "content_encryption",
            "DHS-HS4-CUSTODY-1"
        ).joinToString("|")
        val preimage: ByteArray = label.toByteArray(Charsets.UTF_8)
        val digest: ByteArray = PossessionKeys.sha256(preimage)
        return "secret_" + toHex(digest)
    }

    /**
     * Echoes the request's version, method, requestId and operation id so the caller can match
     * each response to its request.
     */
    private fun buildResponseEnvelope(request: JSONObject): JSONObject {
        return JSONObject()
            .put("version", 1)
            .put("method", request.getString("method"))
            .put("requestId", request.getString("requestId"))
            .put("operationIdBase64Url", request.getString("operationIdBase64Url"))
    }

    /**
     * Returns a status and reason with no identifiers, so the caller must track which request was
     * refused.
     */
    private fun refusal(reason: String): String {
        return JSONObject().put("status", "refused").put("reason", reason).toString()
    }

    /**
     * The first argument is the MAC key and the second is the message.
     */
    private fun hmacSha256(key: ByteArray, value: ByteArray): ByteArray {
        val mac: Mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(value)
    }

    /**
     * Compares the two sets for equality, so one unexpected or absent key fails the check.
     */
    private fun requireExactKeys(source: JSONObject, expected: Set<String>) {
        require(source.keys().asSequence().toSet() == expected)
    }

    private fun getExactBytes(source: JSONObject, field: String, size: Int): ByteArray {
        return getBoundedBytes(source, field, size, size)
    }

    /**
     * Decodes the field with decodeBase64Strict and accepts an inclusive length range;
     * getExactBytes passes the same value for both bounds.
     */
    private fun getBoundedBytes(
        source: JSONObject,
        field: String,
        minimum: Int,
        maximum: Int
    ): ByteArray {
        val value = PossessionKeys.decodeBase64Strict(source.getString(field))
        require(value.size in minimum..maximum)
        return value
    }

    private fun getBytes32(source: JSONObject, field: String): ByteArray {
        return getExactBytes(source, field, 32)
    }

    /**
     * The pattern runs first, so BigInteger only ever receives a well-formed decimal string.
     */
    private fun isValidGeneration(value: String): Boolean {
        return generationPattern.matches(value) && BigInteger(value) <= maxGeneration
    }

    /**
     * A new CekStore is built per call and none is cached in this class.
     */
    private fun keyStore(): CekStore {
        return CekStore(context)
    }

    /**
     * Produces URL-safe Base64 with no padding or line breaks, so 32 bytes encode to 43
     * characters.
     */
    private fun encodeBase64Url(value: ByteArray): String {
        return Base64.encodeToString(value, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    /**
     * Negative bytes format as two unsigned hex digits, so -1 gives "ff" and every byte yields
     * exactly two characters.
     */
    private fun byteToHex(value: Byte): String {
        return String.format("%02x", value)
    }

    private fun toHex(value: ByteArray): String {
        return value.joinToString("") { byteToHex(it) }
    }

    /**
     * Holds the validated request and selection objects that parseRequest returns to each entry
     * point.
     */
    private data class Input(val request: JSONObject, val selection: JSONObject)
}
