/*
 * Validates a JSON request to sign a transport session proof and returns a signed response object.
 * handleRequest checks the outer fields first. It then recomputes labeled digests of two embedded
 * canonical JSON payloads, the connection binding and the body, and compares them with the digests
 * the request supplies. After recording a carrier observation, it checks the binding's structure
 * and the body's fields against both the request and the binding. Only inside the secret store
 * callback does it load the possession key and stored certificate, match them to the body, and
 * sign. A failed require throws IllegalArgumentException; a missing secret, key or certificate
 * throws IllegalStateException.
 */
package ble.session

import android.content.Context
import android.util.Base64
import java.math.BigInteger
import org.json.JSONObject

/**
 * Keeps no per-request state; every value used for signing is rederived from the request on each
 * call.
 */
class TransportProofRequestHandler(private val context: Context) {
    private val secretStore = DeviceGrantSecretStore(context)

    /**
     * Checks run in a fixed order, so a malformed field surfaces as the first failing require
     * rather than a later parse error.
     */
    fun handleRequest(requestJson: String): JSONObject {
        // The raw text is screened before JSONObject parses it.
        require(!JsonStructureChecker.INSTANCE.violatesSmallJsonLimits(requestJson))
        val request = JSONObject(requestJson)
        // The key set must match exactly: one extra or missing key among the sixteen fails, even
        // if every other value is valid.
        require(request.keys().asSequence().toSet() == requestFieldNames)
        val homeId = request.getString("homeId").also { require(homeIdPattern.matches(it)) }
        val authorityRealmId = request.getString("authorityRealmId").also { require(realmIdPattern.matches(it)) }
        val grantId = request.getString("grantId").also { require(grantIdPattern.matches(it)) }
        // Kept as the validated decimal string, and later compared as a string against the body
        // fields and the secret store coordinate.
        val grantGeneration = getDecimalU64(request, "grantGeneration")
        // opt returns the parsed value, so only the integer 1 passes; a string "1" is not equal to
        // an Int.
        require(request.opt("version") == 1)
        val requestId = request.getString("requestId")
        require(requestIdPattern.matches(requestId))
        require(request.getString("purpose") == "transport_session_proof")
        require(request.getString("domainLabel") == "transport-auth-session-proof-signature")
        val signerRole = request.getString("signerRole")
        require(signerRole == "dialer" || signerRole == "listener")
        val rendezvousHelloDigest = getBytes32(request, "rendezvousHelloDigestBase64Url")
        val candidateSenderTag = getBytes32(request, "candidateSenderTagBase64Url")
        val carrierSessionId = request.getString("carrierSessionId").also { require(carrierIdPattern.matches(it)) }
        // The binding bytes are kept exactly as sent, because its digest and the observation
        // record are computed over those bytes, not over a reserialization.
        val binding = getBoundedJsonBytes(request, "connectionBindingCanonicalBase64Url", 7311)
        val bindingJson = JSONObject(String(binding, Charsets.UTF_8))
        // The digest is compared in constant time with the one the request claims.
        val actualBindingDigest = deriveDigest("session-connection-binding", binding)
        require(java.security.MessageDigest.isEqual(actualBindingDigest, getBytes32(request, "connectionBindingDigestBase64Url")))
        // The observation is recorded before validateTransportBinding runs, so a request that
        // later fails the structural checks has already been recorded. A null lease rejects the
        // request.
        require(
            CarrierObservationCache.acquire(
                CarrierObservationCache.CarrierObservation(carrierSessionId, signerRole, rendezvousHelloDigest, candidateSenderTag, binding, actualBindingDigest)
            ) != null
        )
        // The raw request digest string passed here equals the encoding of actualBindingDigest,
        // because getBytes32 only accepts the encoder's own output.
        validateTransportBinding(bindingJson, signerRole, request.getString("connectionBindingDigestBase64Url"))
        val canonicalBody = getBoundedJsonBytes(request, "canonicalBodyBase64Url", 3705)
        val body = JSONObject(String(canonicalBody, Charsets.UTF_8))
        // The raw digest string is what the body's connection_binding_32_bytes must equal.
        validateSignRequestFields(
            body, homeId, authorityRealmId, grantId, grantGeneration,
            signerRole, request.getString("connectionBindingDigestBase64Url"), bindingJson
        )
        val bodyDigest = deriveDigest("transport-auth-session-proof", canonicalBody)
        require(java.security.MessageDigest.isEqual(bodyDigest, getBytes32(request, "bodyDigestBase64Url")))
        // A null result from the secret store ends in "candidate unavailable".
        return secretStore.useRendezvousSecret(
            signerRole,
            request.getString("rendezvousHelloDigestBase64Url"),
            request.getString("candidateSenderTagBase64Url")
        ) { coordinate, _ ->
            require(coordinate.homeId == homeId && coordinate.authorityRealmId == authorityRealmId && coordinate.grantId == grantId && coordinate.grantGeneration == grantGeneration)
            // The scope depends only on the four request coordinates, already checked against the
            // secret store coordinate above.
            val scope = transportAuthScope(homeId, authorityRealmId, grantId, grantGeneration)
            // The same hash of the scope also names the stored certificate in
            // loadPublicCertificate, so key and certificate are found from one scope.
            val keyHandle = "homekey_" + PossessionKeys.sha256Hex(scope)
            val key = PossessionKeys.loadHandleKey(
                homeId, authorityRealmId, grantId, grantGeneration, "transport_auth", "DHS-TRANSPORT-AUTH-P256-1", keyHandle
            )
            // The SPKI comes from the loaded key's own certificate, while the certificate bytes
            // come from preferences; both must equal the body's exact values.
            val spki = key.certificate.publicKey.encoded
            val certificate = loadPublicCertificate(scope)
            require(java.security.MessageDigest.isEqual(spki, decodeBase64Url(body.getString("exact_transport_auth_der_spki"))))
            require(java.security.MessageDigest.isEqual(certificate, decodeBase64Url(body.getString("exact_transport_auth_der_certificate"))))
            // Signing happens only after every check above has passed.
            val signed = PossessionKeys.signDigest(key, deriveDigest("transport-auth-session-proof-signature", bodyDigest))
            // The digest fields are re-encoded from computed bytes; they match the request's
            // strings because of the round-trip check in getBase64Bytes.
            JSONObject()
                .put("version", 1)
                .put("ok", true)
                .put("method", "signTransportProofAsync")
                .put("requestId", request.getString("requestId"))
                .put("binding", JSONObject().put("homeId", homeId).put("authorityRealmId", authorityRealmId).put("grantId", grantId).put("grantGeneration", grantGeneration))
                .put("keyHandle", keyHandle)
                .put("purpose", "transport_session_proof")
                .put("domainLabel", "transport-auth-session-proof-signature")
                .put("carrierSessionId", carrierSessionId)
                .put("signerRole", signerRole)
                .put("rendezvousHelloDigestBase64Url", encodeBase64Url(rendezvousHelloDigest))
                .put("candidateSenderTagBase64Url", encodeBase64Url(candidateSenderTag))
                .put("connectionBindingDigestBase64Url", encodeBase64Url(actualBindingDigest))
                .put("bodyDigestBase64Url", encodeBase64Url(bodyDigest))
                .put("signatureBase64Url", encodeBase64Url(signed))
        } ?: throw IllegalStateException("candidate unavailable")
    }

    /**
     * Ties the body to the outer request and to the binding's candidate digests.
     */
    private fun validateSignRequestFields(
        body: JSONObject,
        homeId: String,
        authorityRealmId: String,
        grantId: String,
        grantGeneration: String,
        signerRole: String,
        connectionBindingDigest: String,
        binding: JSONObject
    ) {
        // Exactly these thirteen keys are allowed.
        require(body.keys().asSequence().toSet() == bindingFieldNames)
        require(body.getString("home_id") == homeId)
        require(body.getString("authority_realm_id") == authorityRealmId)
        require(body.getString("grant_id") == grantId)
        // Both generation fields must equal the request's grantGeneration string, which
        // getDecimalU64 already limited to one spelling with no leading zeros.
        require(body.getString("grant_generation_u64") == grantGeneration && body.getString("transport_auth_generation_u64") == grantGeneration)
        require(body.getString("signer_role") == signerRole)
        require(body.getString("transport_auth_profile") == "DHS-TRANSPORT-AUTH-P256-1")
        require(body.getString("connection_binding_32_bytes") == connectionBindingDigest)
        // These calls check format only and discard the decoded bytes; the SPKI and certificate
        // are compared with key material later.
        getBytes32(body, "selected_recovery_governance_head")
        getBase64Bytes(body, "exact_transport_auth_der_spki", 91, 91)
        getBase64Bytes(body, "exact_transport_auth_der_certificate", 1, 2048)

        // This path exists because validateTransportBinding ran first and checked each level.
        val candidateDigests = binding.getJSONObject("transport_binding")
            .getJSONObject("required")
            .getJSONObject("candidate_possession_envelope_digests")
        // For signerRole "listener", own is the listener digest and peer the dialer digest; for
        // "dialer" it is the reverse.
        val own = candidateDigests.getString(signerRole)
        val peer = candidateDigests.getString(if (signerRole == "dialer") "listener" else "dialer")
        require(own != peer)
        require(body.getString("own_candidate_possession_envelope_digest") == own)
        require(body.getString("peer_candidate_possession_envelope_digest") == peer)
    }

    /**
     * Checks that every required binding key is present with the expected format; values are not
     * matched against anything outside the binding.
     */
    private fun validateTransportBinding(binding: JSONObject, signerRole: String, connectionBindingDigest: String) {
        // Exact key sets at each level reject extra or missing fields.
        require(binding.keys().asSequence().toSet() == setOf("dialer_nonce_32_bytes", "listener_nonce_32_bytes", "transport_binding"))
        getBytes32(binding, "dialer_nonce_32_bytes")
        getBytes32(binding, "listener_nonce_32_bytes")
        val transport = binding.getJSONObject("transport_binding")
        require(transport.keys().asSequence().toSet() == setOf("kind", "negotiated_cipher", "negotiated_tls_version", "required", "tls_peers"))
        require(transport.getString("kind") == "tls")
        val required = transport.getJSONObject("required")
        require(required.keys().asSequence().toSet() == setOf("candidate_possession_envelope_digests", "candidate_proof_digest", "ip_candidate_route", "local_discovery_secret_generation"))
        val candidates = required.getJSONObject("candidate_possession_envelope_digests")
        require(candidates.keys().asSequence().toSet() == setOf("dialer", "listener"))
        getBytes32(candidates, "dialer")
        getBytes32(candidates, "listener")
        require(candidates.getString("dialer") != candidates.getString("listener"))
        getBytes32(required, "candidate_proof_digest")
        getDecimalU64(required, "local_discovery_secret_generation")
        require(connectionBindingDigest.length == 43 && (signerRole == "dialer" || signerRole == "listener"))
    }

    /**
     * The joined fields cannot contain the pipe separator, since the regexes allow only hex digits
     * and decimal digits, so each input list gives a distinct string.
     */
    private fun transportAuthScope(home: String, realm: String, grant: String, generation: String): String {
        val suffix = PossessionKeys.sha256Hex(listOf("v1", home, realm, grant, generation, "transport_auth", "DHS-TRANSPORT-AUTH-P256-1").joinToString("|"))
        return "no.dagly.home-sync.v1.$suffix"
    }

    /**
     * Throws IllegalStateException when nothing is stored under the scope's hash.
     */
    private fun loadPublicCertificate(scope: String): ByteArray {
        val filename = PossessionKeys.sha256Hex(scope)
        val encoded = context.getSharedPreferences("dagly-home-sync-public-certificates-v1", Context.MODE_PRIVATE)
            .getString(filename, null) ?: throw IllegalStateException("certificate unavailable")
        // Stored values use standard Base64 with NO_WRAP, unlike the URL-safe request fields.
        return Base64.decode(encoded, Base64.NO_WRAP)
    }

    // The decoded bytes must be a JSON object whose canonical form is exactly those bytes.
    private fun getBoundedJsonBytes(input: JSONObject, field: String, maxBytes: Int): ByteArray {
        val bytes = decodeBase64Url(input.getString(field))
        // Rejects empty payloads; each caller gives its own upper bound.
        require(bytes.size in 1..maxBytes)
        val json = String(bytes, Charsets.UTF_8)
        require(!JsonStructureChecker.INSTANCE.violatesSmallJsonLimits(json))
        val parsed = JSONObject(json)
        // Any other spelling of the same object that canonicalJsonBytes would not produce is
        // rejected.
        require(PossessionKeys.canonicalJsonBytes(parsed).contentEquals(bytes))
        return bytes
    }

    private fun getBytes32(input: JSONObject, field: String): ByteArray =
        getBase64Bytes(input, field, 32, 32)

    /**
     * Decoded length must fall within min..max inclusive.
     */
    private fun getBase64Bytes(input: JSONObject, field: String, min: Int, max: Int): ByteArray {
        val encoded = input.getString(field)
        val bytes = decodeBase64Url(encoded)
        require(bytes.size in min..max)
        // Re-encoding must give back the input, so any text the decoder accepts but the encoder
        // would not write, such as one with padding, fails.
        require(encodeBase64Url(bytes) == input.getString(field))
        return bytes
    }

    private fun getDecimalU64(input: JSONObject, field: String): String {
        val value = input.getString(field)
        // The regex allows 1 to 20 digits with no leading zero, so "0" fails. The bound check then
        // rejects "18446744073709551616" while accepting "18446744073709551615".
        require(decimalPattern.matches(value) && BigInteger(value) <= maxUint64)
        return value
    }

    private fun deriveDigest(label: String, bytes: ByteArray): ByteArray =
        PossessionKeys.labeledHash(label, bytes)

    /**
     * Encoding and decoding use the same flags, which the round-trip check needs.
     */
    private fun encodeBase64Url(value: ByteArray): String =
        Base64.encodeToString(value, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    private fun decodeBase64Url(value: String): ByteArray =
        Base64.decode(value, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    companion object {
        private val homeIdPattern = Regex("^home_[0-9a-f]{64}$")
        private val realmIdPattern = Regex("^realm_[0-9a-f]{64}$")
        private val grantIdPattern = Regex("^grant_[0-9a-f]{64}$")
        private val requestIdPattern = Regex("^request_[0-9a-f]{64}$")
        private val carrierIdPattern = Regex("^carrier_[0-9a-f]{64}$")
        // The first digit is 1 to 9, so zero and leading zeros never match.
        private val decimalPattern = Regex("^[1-9][0-9]{0,19}$")
        private val maxUint64 = BigInteger("18446744073709551615")
        private val requestFieldNames = setOf("version", "requestId", "homeId", "authorityRealmId", "grantId", "grantGeneration", "purpose", "domainLabel", "carrierSessionId", "signerRole", "rendezvousHelloDigestBase64Url", "candidateSenderTagBase64Url", "connectionBindingCanonicalBase64Url", "connectionBindingDigestBase64Url", "canonicalBodyBase64Url", "bodyDigestBase64Url")
        private val bindingFieldNames = setOf("authority_realm_id", "connection_binding_32_bytes", "exact_transport_auth_der_certificate", "exact_transport_auth_der_spki", "grant_generation_u64", "grant_id", "home_id", "own_candidate_possession_envelope_digest", "peer_candidate_possession_envelope_digest", "selected_recovery_governance_head", "signer_role", "transport_auth_generation_u64", "transport_auth_profile")
    }
}
