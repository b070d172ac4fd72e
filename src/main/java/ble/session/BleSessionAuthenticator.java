package ble.session;

import intrinsics.KotlinIntrinsics;
import rf.ByteArrays;
import rf.SetFactory;
import sequences.IteratorSets;
import text.CharsetConstants;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs and verifies BLE session authentication envelopes with a grant's application signing key.
 */
public final class BleSessionAuthenticator {
    public static final BleSessionAuthenticator INSTANCE = new BleSessionAuthenticator();

    private BleSessionAuthenticator() {
    }

    private final String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * verifySession rebuilds this body from its own parameters and compares canonical bytes, so
     * signer and verifier must supply identical fields and values.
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
        if (!KotlinIntrinsics.areEqual(role, "dialer") && !KotlinIntrinsics.areEqual(role, "listener")) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (handshakeDigest.length != 32) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        byte[][] signatureInput = new byte[1][];
        byte[][] bodyInput = new byte[1][];
        DeviceCrypto crypto = DeviceCrypto.INSTANCE;
        KeyStore.PrivateKeyEntry entry = crypto.loadKeyEntry(homeId, authorityRealmId, grantId, grantGeneration,
                "application_signing", "DHS-APPLICATION-SIGNING-P256-1", applicationKeyHandle);
        crypto.checkDescriptor(entry, applicationDescriptor, true);
        JSONObject body = sessionBody(role, handshakeDigest, homeId, authorityRealmId, grantId, grantGeneration,
                selectedGovernanceHead, applicationDescriptor);
        bodyInput[0] = crypto.canonicalJson(body);
        // Two domain-separated digests: the body is hashed, then that hash is hashed again under
        // the signature label. verifySession repeats both steps in the same order.
        signatureInput[0] = crypto.digest("ble-session-authentication", bodyInput);
        byte[] signedDigest = crypto.digest("ble-session-authentication-signature", signatureInput);
        byte[] signature = crypto.sign(entry, signedDigest);
        // The finally block wipes the signature and signed digest even when building the envelope
        // throws.
        try {
            byte[] envelope = crypto.canonicalJson(new JSONObject().put("body", body).put("signature", encode(signature)));
            // Envelopes over 4096 bytes are refused here and in verifySession, so both ends share
            // the same limit.
            if (envelope.length > 4096) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // The authentication digest covers the whole canonical envelope, and verifySession
            // returns the same value for it.
            return new SignedSession(envelope,
                    crypto.digest("ble-session-authentication-envelope", new byte[][]{envelope}));
        } finally {
            // Wipe the signature material once the envelope is built.
            ByteArrays.fill(signature, (byte) 0, 0, 0, 6, null);
            ByteArrays.fill(signedDigest, (byte) 0, 0, 0, 6, null);
        }
    }

    public final byte[] verifySession(byte[] canonicalEnvelope, String expectedRole, byte[] handshakeDigest,
            String homeId, String authorityRealmId, String grantId, String grantGeneration,
            String selectedGovernanceHead, JSONObject applicationDescriptor) throws JSONException {
        int length = canonicalEnvelope.length;
        // Accepts 1 to 4096 bytes.
        if (1 > length || length >= 4097) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        JSONObject envelope = new JSONObject(new String(canonicalEnvelope, CharsetConstants.UTF_8));
        Iterator<String> keys = envelope.keys();
        // The envelope must have exactly the keys body and signature, no more and no fewer.
        if (!KotlinIntrinsics.areEqual(IteratorSets.toSet(IteratorSets.asSequence(keys)),
                SetFactory.of(new String[]{"body", "signature"}))) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        DeviceCrypto crypto = DeviceCrypto.INSTANCE;
        // The envelope must already be in canonical form.
        if (!Arrays.equals(crypto.canonicalJson(envelope), canonicalEnvelope)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        JSONObject expectedBody = sessionBody(expectedRole, handshakeDigest, homeId, authorityRealmId, grantId,
                grantGeneration, selectedGovernanceHead, applicationDescriptor);
        JSONObject body = envelope.getJSONObject("body");
        // Comparing canonical bytes rejects any field that differs from the caller's expectations,
        // including extra or missing fields.
        if (!Arrays.equals(crypto.canonicalJson(body), crypto.canonicalJson(expectedBody))) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        byte[] signedDigest = crypto.digest("ble-session-authentication-signature",
                new byte[][]{crypto.digest("ble-session-authentication", new byte[][]{crypto.canonicalJson(body)})});
        // Invalid base64url throws here, before the try, while there is nothing to wipe yet.
        byte[] signature = Base64.getUrlDecoder().decode(envelope.getString("signature"));
        try {
            // Only a 64-byte signature is passed to verify. Any other length, or a failed check,
            // throws the same error.
            if (signature.length == 64) {
                byte[] publicKey = Base64.getUrlDecoder().decode(applicationDescriptor.getString("der_spki"));
                if (crypto.verify(publicKey, signedDigest, signature)) {
                    // For the same envelope, this equals SignedSession.getAuthenticationDigest.
                    return crypto.digest("ble-session-authentication-envelope", new byte[][]{canonicalEnvelope});
                }
            }
            throw new IllegalArgumentException("Failed requirement.");
        } finally {
            ByteArrays.fill(signature, (byte) 0, 0, 0, 6, null);
            ByteArrays.fill(signedDigest, (byte) 0, 0, 0, 6, null);
        }
    }

    /**
     * The canonical envelope bytes plus the digest computed over them.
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
            if (!KotlinIntrinsics.areEqual(canonicalEnvelope, session.canonicalEnvelope)) {
                return false;
            }
            if (!KotlinIntrinsics.areEqual(authenticationDigest, session.authenticationDigest)) {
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
