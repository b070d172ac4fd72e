/*
 * Builds and checks signed BLE session-authentication envelopes that are bound to a 32-byte
 * handshake digest and to one grant's coordinates. signSession loads the application signing key
 * through PossessionKeys and checks the descriptor against it. It then builds the session body,
 * hashes its canonical bytes twice under two labels, signs the result, and wraps body and
 * signature in a canonical JSON envelope of at most 4096 bytes. verifySession rebuilds the body it
 * expects from its own arguments, requires the received envelope to be canonical and its body to
 * match byte for byte, and checks the signature against the descriptor's public key. Both methods
 * return the same labeled hash of the envelope bytes, so the two ends can compare results.
 */
package ble.session;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class BleSessionAuthenticator {
    public static final BleSessionAuthenticator INSTANCE = new BleSessionAuthenticator();

    private BleSessionAuthenticator() {
    }

    /**
     * Unpadded base64url, so a 32-byte value always becomes a 43-character string and both ends
     * produce the same text for the same bytes.
     */
    private final String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * verifySession compares the canonical bytes of a body built here with the body it receives,
     * so any field added, renamed or reformatted here changes signing and verification together.
     */
    private final JSONObject sessionBody(String role, byte[] handshakeDigest, String homeId, String authorityRealmId,
            String grantId, String grantGeneration, String selectedGovernanceHead, JSONObject applicationDescriptor)
            throws JSONException {
        return new JSONObject().put("application_descriptor", applicationDescriptor)
                .put("authority_realm_id", authorityRealmId).put("grant_generation_u64", grantGeneration)
                .put("grant_id", grantId).put("handshake_digest", encode(handshakeDigest)).put("home_id", homeId)
                .put("selected_governance_head", selectedGovernanceHead).put("signer_role", role);
    }

    public final SignedSession signSession(String role, byte[] handshakeDigest, String homeId,
            String authorityRealmId, String grantId, String grantGeneration, String selectedGovernanceHead,
            String applicationKeyHandle, JSONObject applicationDescriptor) throws IOException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException, JSONException {
        // Only the roles "dialer" and "listener" are accepted; every failed check in this class
        // throws the same IllegalArgumentException message.
        if (!Intrinsics.areEqual(role, "dialer") && !Intrinsics.areEqual(role, "listener")) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (handshakeDigest.length != 32) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // labeledHash takes an array of byte arrays, so each input is wrapped in a one-element
        // array.
        byte[][] signatureInput = new byte[1][];
        byte[][] bodyInput = new byte[1][];
        PossessionKeys crypto = PossessionKeys.INSTANCE;
        // The key is looked up by the grant coordinates plus a fixed purpose and profile; keystore
        // and parsing failures surface as the checked exceptions declared above.
        KeyStore.PrivateKeyEntry entry = crypto.loadHandleKey(homeId, authorityRealmId, grantId, grantGeneration,
                "application_signing", "DHS-APPLICATION-SIGNING-P256-1", applicationKeyHandle);
        // The descriptor is checked against the loaded entry before any body is hashed or signed.
        crypto.verifyDescriptor(entry, applicationDescriptor, true);
        JSONObject body = sessionBody(role, handshakeDigest, homeId, authorityRealmId, grantId, grantGeneration,
                selectedGovernanceHead, applicationDescriptor);
        bodyInput[0] = crypto.canonicalJsonBytes(body);
        // Two-stage digest: the body bytes are hashed under one label, then that hash is hashed
        // under a second label, and only the second result is signed; verifySession repeats this
        // exact chain.
        signatureInput[0] = crypto.labeledHash("ble-session-authentication", bodyInput);
        byte[] signedDigest = crypto.labeledHash("ble-session-authentication-signature", signatureInput);
        byte[] signature = crypto.signDigest(entry, signedDigest);
        try {
            // The envelope holds exactly the keys body and signature, which is the key set
            // verifySession demands.
            byte[] envelope = crypto.canonicalJsonBytes(new JSONObject().put("body", body).put("signature", encode(signature)));
            // The cap matches the verifier's accepted range of 1 to 4096 bytes, so an envelope the
            // peer would reject fails here; the finally block still wipes the signature in that
            // case.
            if (envelope.length > 4096) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // The returned digest equals what verifySession returns for the same envelope bytes.
            return new SignedSession(envelope,
                    crypto.labeledHash("ble-session-authentication-envelope", new byte[][]{envelope}));
        } finally {
            // Wipe the signature material once the envelope is built.
            Arrays.fill(signature, (byte) 0);
            Arrays.fill(signedDigest, (byte) 0);
        }
    }

    public final byte[] verifySession(byte[] canonicalEnvelope, String expectedRole, byte[] handshakeDigest,
            String homeId, String authorityRealmId, String grantId, String grantGeneration,
            String selectedGovernanceHead, JSONObject applicationDescriptor) throws JSONException {
        int length = canonicalEnvelope.length;
        // Accepted lengths are 1 to 4096 bytes: an empty array or one of 4097 bytes is rejected
        // before any parsing.
        if (1 > length || length >= 4097) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        JSONObject envelope = new JSONObject(new String(canonicalEnvelope, Charsets.UTF_8));
        Iterator<String> keys = envelope.keys();
        // The envelope's key set must be exactly {body, signature}; a missing or extra key is
        // rejected.
        if (!Intrinsics.areEqual(SequencesKt.toSet(SequencesKt.asSequence(keys)),
                SetsKt.setOf(new String[]{"body", "signature"}))) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        PossessionKeys crypto = PossessionKeys.INSTANCE;
        // The envelope must already be in canonical form.
        if (!Arrays.equals(crypto.canonicalJsonBytes(envelope), canonicalEnvelope)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // The expected body comes only from this caller's arguments, so role, handshake digest,
        // grant and descriptor are all fixed locally rather than taken from the envelope.
        JSONObject expectedBody = sessionBody(expectedRole, handshakeDigest, homeId, authorityRealmId, grantId,
                grantGeneration, selectedGovernanceHead, applicationDescriptor);
        JSONObject body = envelope.getJSONObject("body");
        if (!Arrays.equals(crypto.canonicalJsonBytes(body), crypto.canonicalJsonBytes(expectedBody))) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Recomputes the same two-label digest chain that signSession signs, over the canonical
        // bytes of the received body.
        byte[] signedDigest = crypto.labeledHash("ble-session-authentication-signature",
                new byte[][]{crypto.labeledHash("ble-session-authentication", new byte[][]{crypto.canonicalJsonBytes(body)})});
        byte[] signature = Base64.getUrlDecoder().decode(envelope.getString("signature"));
        try {
            // Only a 64-byte signature reaches verifySignature; any other length, or a failed
            // check, falls through to the rejection below.
            if (signature.length == 64) {
                // The verifying public key is read from the descriptor's der_spki field, decoded
                // from base64url.
                byte[] publicKey = Base64.getUrlDecoder().decode(applicationDescriptor.getString("der_spki"));
                if (crypto.verifySignature(publicKey, signedDigest, signature)) {
                    return crypto.labeledHash("ble-session-authentication-envelope", new byte[][]{canonicalEnvelope});
                }
            }
            throw new IllegalArgumentException("Failed requirement.");
        } finally {
            // Runs on success and on every rejection, so the decoded signature and digest are
            // zeroed either way.
            Arrays.fill(signature, (byte) 0);
            Arrays.fill(signedDigest, (byte) 0);
        }
    }

    /**
     * Holds the envelope bytes and their authentication digest; both arrays are stored and
     * returned as given, without copies.
     */
    public static final class SignedSession {
        private final byte[] canonicalEnvelope;
        private final byte[] authenticationDigest;

        public SignedSession(byte[] canonicalEnvelope, byte[] authenticationDigest) {
            this.canonicalEnvelope = canonicalEnvelope;
            this.authenticationDigest = authenticationDigest;
        }

        public final byte[] getAuthenticationDigest() {
            return authenticationDigest;
        }

        public final byte[] getCanonicalEnvelope() {
            return canonicalEnvelope;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof SignedSession)) {
                return false;
            }
            SignedSession session = (SignedSession) other;
            // Intrinsics.areEqual compares these arrays by reference, so two sessions with equal
            // bytes in different arrays are not equal, while hashCode is based on content.
            if (!Intrinsics.areEqual(canonicalEnvelope, session.canonicalEnvelope)) {
                return false;
            }
            if (!Intrinsics.areEqual(authenticationDigest, session.authenticationDigest)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(canonicalEnvelope) * 31 + Arrays.hashCode(authenticationDigest);
        }

        @Override
        public String toString() {
            return "Signed(canonicalEnvelope=" + Arrays.toString(canonicalEnvelope) + ", authenticationDigest="
                    + Arrays.toString(authenticationDigest) + ")";
        }
    }
}
