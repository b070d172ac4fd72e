/*
 * Turns named JSON requests into device-grant cryptographic operations: it creates and wraps a
 * local discovery secret, proves possession of a recipient key through an encrypt-then-decrypt
 * round trip, signs transport or application key-possession challenges, and signs governance
 * events chained to a prior head. dispatch picks a handler by exact method name. Handlers decode
 * base64 or canonical JSON request fields, hash with purpose labels through PossessionKeys, and
 * finish with buildSuccessResponse, which echoes requestId and the grant binding. Secrets are kept
 * by DeviceGrantSecretStore, and transport certificates go into a private SharedPreferences file.
 * A governance signature is returned only after GovernanceAuthorityIndex accepts the new head.
 */
package ble.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

import expo.modules.daglyhomesynccrypto.GovernanceAuthorityIndex;

/**
 * Holds three collaborators, all built once from the Context in the constructor; no per-request
 * state is kept between calls.
 */
public final class DeviceGrantBridge {
    private final DeviceGrantSecretStore secretStore;
    private final GovernanceAuthorityIndex authorityIndex;
    /**
     * Private preferences file mapping a key's alias hash to its DER certificate in Base64 with
     * NO_WRAP; only the transport branch of signKeyPossession writes to it.
     */
    private final SharedPreferences certificates;

    public DeviceGrantBridge(@NonNull final Context context) {
        // A null context fails here, before any store or preferences file is opened.
        Objects.requireNonNull(context, "context");
        this.secretStore = new DeviceGrantSecretStore(context);
        this.authorityIndex = new GovernanceAuthorityIndex(context);
        this.certificates = context.getSharedPreferences("dagly-home-sync-public-certificates-v1", Context.MODE_PRIVATE);
    }

    @NonNull
    public JSONObject dispatch(@NonNull final String method, @NonNull final JSONObject request) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        Objects.requireNonNull(method, "method");
        Objects.requireNonNull(request, "request");
        // Names are matched exactly, so any other string, including an empty one, reaches default
        // and throws IllegalStateException instead of returning an error object; callers see every
        // failure as an exception.
        switch (method) {
            case "createLocalDiscoverySecretAsync":
                return createLocalDiscoverySecret(request);
            case "wrapLocalDiscoverySecretAsync":
                return wrapLocalDiscoverySecret(request);
            case "createRecipientKeyPossessionAsync":
                return createRecipientKeyPossession(request);
            // Both possession names share one handler, which branches on the "signApplication"
            // prefix.
            case "signTransportKeyPossessionAsync",
                    "signApplicationKeyPossessionAsync":
                return signKeyPossession(method, request);
            case "signGovernanceEventAsync":
                return signGovernanceEvent(request);
            default:
                throw new IllegalStateException("unsupported method");
        }
    }

    private String encodeBase64Url(@NonNull final byte[] bytes) {
        return PossessionKeys.INSTANCE.base64Url(bytes);
    }

    /**
     * A missing key makes getString throw JSONException, so the field is required; the text is
     * then decoded by decodeBase64Strict.
     */
    private byte[] decodeField(@NonNull final JSONObject object, @NonNull final String key) throws JSONException {
        final PossessionKeys keys = PossessionKeys.INSTANCE;
        final String value = object.getString(key);
        Objects.requireNonNull(value, "getString(...)");
        return keys.decodeBase64Strict(value);
    }

    /**
     * The codec's null result becomes IllegalStateException, so callers never receive a null
     * descriptor.
     */
    private JSONObject parseGrantDescriptor(@NonNull final JSONObject object) throws JSONException {
        final CanonicalJson codec = CanonicalJson.INSTANCE;
        final String encoded = object.getString("newDescriptorCanonicalBase64Url");
        Objects.requireNonNull(encoded, "getString(...)");
        final JSONObject descriptor = codec.decodeCanonical("grantDescriptor", encoded);
        if (descriptor != null) {
            return descriptor;
        }
        throw new IllegalStateException("invalid descriptor");
    }

    /**
     * Callers pass a different label for each purpose, so digests of the same input inside one
     * flow, such as the challenge and confirmation digests, are computed under distinct labels.
     */
    private byte[] hashWithLabel(final String label, final byte[]... components) {
        return PossessionKeys.INSTANCE.labeledHash(label, components);
    }

    /**
     * Every success response carries version 1, ok true, the method name and requestId, plus a
     * binding of five request fields. Any missing field throws JSONException, and this runs after
     * the operation's work, so a request without batchId fails even though its keys or secrets
     * were already used.
     */
    private JSONObject buildSuccessResponse(@NonNull final String method, @NonNull final JSONObject object) throws JSONException {
        final JSONObject response = new JSONObject()
                .put("version", 1)
                .put("ok", true)
                .put("method", method)
                .put("requestId", object.getString("requestId"));
        final JSONObject binding = new JSONObject()
                .put("homeId", object.getString("homeId"))
                .put("authorityRealmId", object.getString("authorityRealmId"))
                .put("grantId", object.getString("grantId"))
                .put("grantGeneration", object.getString("grantGeneration"))
                .put("batchId", object.getString("batchId"));
        return response
                .put("binding", binding);
    }

    /**
     * Mutates and returns extra, copying the four key-identity fields from the request; a missing
     * one throws JSONException.
     */
    private JSONObject putKeyFields(final JSONObject extra, final JSONObject key) throws JSONException {
        return extra
                .put("keyHandle", key.getString("keyHandle"))
                .put("keyRole", key.getString("keyRole"))
                .put("keyProfile", key.getString("keyProfile"))
                .put("purpose", key.getString("purpose"));
    }

    private JSONObject createLocalDiscoverySecret(@NonNull final JSONObject object) throws JSONException {
        // The store persists the secret before the response is built, so a request missing
        // generationU64 or a binding field throws after the secret already exists.
        final DeviceGrantSecretStore.Created createdSecret = this.secretStore.createSecret(object);
        if (createdSecret == null) {
            throw new IllegalStateException("secret persistence failed");
        }
        final JSONObject response = this.buildSuccessResponse("createLocalDiscoverySecretAsync", object)
                .put("generationU64", object.getString("generationU64"))
                .put("secretHandle", createdSecret.getHandle())
                .put("secretCommitmentBase64Url", createdSecret.getCommitment());
        Objects.requireNonNull(response, "put(...)");
        return response;
    }

    /**
     * Both canonical payloads are decoded and checked for null before the secret handle is used,
     * so a malformed context or recipient never reaches the secret store.
     */
    private JSONObject wrapLocalDiscoverySecret(@NonNull final JSONObject object) throws JSONException {
        final CanonicalJson codec = CanonicalJson.INSTANCE;
        final String contextEncoded = object.getString("wrapContextCanonicalBase64Url");
        Objects.requireNonNull(contextEncoded, "getString(...)");
        final JSONObject wrapContext = codec.decodeCanonical("wrapContext", contextEncoded);
        if (wrapContext == null) {
            throw new IllegalStateException("invalid context");
        }
        final String recipientEncoded = object.getString("recipientDescriptorCanonicalBase64Url");
        Objects.requireNonNull(recipientEncoded, "getString(...)");
        final JSONObject recipientDescriptor = codec.decodeCanonical("recipientDescriptor", recipientEncoded);
        if (recipientDescriptor == null) {
            throw new IllegalStateException("invalid recipient");
        }
        // The store hands the secret to the lambda along with the context's secret_generation_u64,
        // then returns the lambda's result; a null result is reported as the secret being
        // unavailable.
        final byte[] wrapped = (byte[]) this.secretStore.useSecretHandle(object, object.getString("secretHandle"), wrapContext.getString("secret_generation_u64"),
                given -> sealSecretForRecipient(this, object, wrapContext, recipientDescriptor, (byte[]) given));
        if (wrapped == null) {
            throw new IllegalStateException("secret unavailable");
        }
        // Exact string match: any other suite gets "not_applicable" and has no minimum length.
        final boolean isHpke = Objects.equals(object.getString("recipientSuite"), "DHS-RECIPIENT-P256-HPKE-1");
        // HPKE output starts with the 65-byte encapsulated key.
        if (isHpke && wrapped.length < 65) {
            throw new IndexOutOfBoundsException("toIndex (65) is greater than size (" + wrapped.length + ").");
        }
        final JSONObject extra = this.buildSuccessResponse("wrapLocalDiscoverySecretAsync", object)
                .put("secretHandle", object.getString("secretHandle"))
                .put("recipientSuite", object.getString("recipientSuite"))
                .put("encapsulationOrNotApplicable", isHpke ? this.encodeBase64Url(Arrays.copyOfRange(wrapped, 0, 65)) : "not_applicable")
                .put("wrappedSecretBase64Url", this.encodeBase64Url(wrapped));
        Objects.requireNonNull(extra, "put(...)");
        return extra;
    }

    // Checks the secret against its stored commitment, then encrypts it to the recipient key.
    private static byte[] sealSecretForRecipient(final DeviceGrantBridge bridge, final JSONObject request, final JSONObject wrapContext, final JSONObject recipientDescriptor, final byte[] secret) {
        // The whole body sits inside one try so that checked exceptions from getString and sealing
        // can leave the lambda; rethrowUnchecked passes them on unchanged.
        try {
            Objects.requireNonNull(secret, "secret");
            // The commitment is rebuilt as base64url of the labeled hash of the secret and
            // compared as text with the caller's secretCommitmentBase64Url. A mismatch stops the
            // wrap before any encryption.
            if (!Objects.equals(bridge.encodeBase64Url(bridge.hashWithLabel("local-discovery-secret-commitment", secret)), request.getString("secretCommitmentBase64Url"))) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            final PossessionKeys keys = PossessionKeys.INSTANCE;
            // Info and AAD hash the same canonical context bytes under two labels, so the
            // ciphertext is tied to that exact context.
            final byte[] wrapInfo = bridge.hashWithLabel("local-discovery-wrap-info", keys.canonicalJsonBytes(wrapContext));
            final byte[] wrapAad = bridge.hashWithLabel("local-discovery-wrap-aad", keys.canonicalJsonBytes(wrapContext));
            final String derSpki = recipientDescriptor.getString("der_spki");
            Objects.requireNonNull(derSpki, "getString(...)");
            final byte[] recipientKey = keys.decodeBase64Strict(derSpki);
            final String recipientSuite = request.getString("recipientSuite");
            Objects.requireNonNull(recipientSuite, "getString(...)");
            return keys.sealToSpki(recipientKey, recipientSuite, secret, wrapInfo, wrapAad);
        } catch (final Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    private JSONObject createRecipientKeyPossession(@NonNull final JSONObject object) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // A descriptor without recipient_descriptor throws JSONException from getJSONObject before
        // any key is loaded.
        final JSONObject recipientDescriptor = this.parseGrantDescriptor(object).getJSONObject("recipient_descriptor");
        final KeyStore.PrivateKeyEntry grantKeyEntry = this.loadGrantKeyEntry(object);
        final PossessionKeys keys = PossessionKeys.INSTANCE;
        Objects.requireNonNull(recipientDescriptor);
        // The last argument is true only when the suite equals the HPKE suite string exactly.
        keys.verifyDescriptor(grantKeyEntry, recipientDescriptor, Objects.equals(object.getString("recipientSuite"), "DHS-RECIPIENT-P256-HPKE-1"));
        final byte[] challengeBody = this.decodeField(object, "challengeBodyCanonicalBase64Url");
        final byte[] challengeDigest = this.hashWithLabel("device-grant-recipient-key-possession-challenge", challengeBody);
        // The confirmation digest is derived from the challenge digest. The pair serves as info
        // and AAD for sealing and again for opening, so the round trip only works when both sides
        // use the same challenge.
        final byte[] confirmationDigest = this.hashWithLabel("device-grant-recipient-key-possession-confirmation", challengeDigest);
        // 32 random bytes from a fresh SecureRandom; the outer finally zeroes them whether the
        // method returns or throws.
        final byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        try {
            final String derSpki = recipientDescriptor.getString("der_spki");
            Objects.requireNonNull(derSpki, "getString(...)");
            final byte[] recipientKey = keys.decodeBase64Strict(derSpki);
            final String recipientSuite = object.getString("recipientSuite");
            Objects.requireNonNull(recipientSuite, "getString(...)");
            final byte[] encrypted = keys.sealToSpki(recipientKey, recipientSuite, secret, challengeDigest, confirmationDigest);
            final String decryptSuite = object.getString("recipientSuite");
            Objects.requireNonNull(decryptSuite, "getString(...)");
            // Opening with the grant key entry must reproduce the sealed bytes, which shows the
            // device holds the private key for der_spki.
            final byte[] decrypted = keys.openHpkeFromEntry(grantKeyEntry, decryptSuite, encrypted, challengeDigest, confirmationDigest);
            try {
                // Compared with MessageDigest.isEqual; the inner finally wipes the decrypted copy
                // even when the comparison fails.
                if (!MessageDigest.isEqual(secret, decrypted)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
            } finally {
                Arrays.fill(decrypted, (byte) 0);
            }
            final JSONObject response = this.buildSuccessResponse("createRecipientKeyPossessionAsync", object);
            Objects.requireNonNull(response, "success(...)");
            final JSONObject extra = this.putKeyFields(response, object)
                    .put("recipientSuite", object.getString("recipientSuite"))
                    .put("challengeDigestBase64Url", this.encodeBase64Url(challengeDigest))
                    .put("encryptedSecretBase64Url", this.encodeBase64Url(encrypted))
                    .put("confirmationBase64Url", this.encodeBase64Url(keys.hmacSha256(secret, confirmationDigest)));
            Objects.requireNonNull(extra);
            return extra;
        } finally {
            Arrays.fill(secret, (byte) 0);
        }
    }

    private JSONObject signKeyPossession(@NonNull final String method, @NonNull final JSONObject object) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, JSONException {
        // A name starting with "signApplication" selects the application descriptor and signature
        // label; every other name reaching here uses the transport ones.
        final JSONObject descriptor = this.parseGrantDescriptor(object).getJSONObject(method.startsWith("signApplication") ? "application_descriptor" : "transport_descriptor");
        final KeyStore.PrivateKeyEntry grantKeyEntry = this.loadGrantKeyEntry(object);
        final PossessionKeys keys = PossessionKeys.INSTANCE;
        Objects.requireNonNull(descriptor);
        // True is passed unconditionally, unlike the recipient path, which passes the suite check.
        keys.verifyDescriptor(grantKeyEntry, descriptor, true);
        if (!method.startsWith("signApplication")) {
            // The transport proof handler reads the key's certificate under the alias hash, the
            // handle without its "homekey_" prefix.
            this.certificates.edit().putString(object.getString("keyHandle").substring(8), Base64.encodeToString(grantKeyEntry.getCertificate().getEncoded(), Base64.NO_WRAP)).apply();
        }
        final byte[] challengeBody = this.decodeField(object, "challengeBodyCanonicalBase64Url");
        // Both kinds share the challenge label, and only the signing label differs, so the same
        // challenge yields different signing digests for application and transport keys.
        final byte[] challengeDigest = this.hashWithLabel("device-grant-key-possession-challenge", challengeBody);
        final byte[] signingDigest = this.hashWithLabel(method.startsWith("signApplication") ? "device-grant-application-key-possession-signature" : "device-grant-transport-key-possession-signature", challengeDigest);
        final JSONObject response = this.buildSuccessResponse(method, object);
        Objects.requireNonNull(response, "success(...)");
        final JSONObject extra = this.putKeyFields(response, object)
                .put("challengeDigestBase64Url", this.encodeBase64Url(challengeDigest))
                .put("signingDigestBase64Url", this.encodeBase64Url(signingDigest))
                .put("signatureBase64Url", this.encodeBase64Url(keys.signDigest(grantKeyEntry, signingDigest)));
        Objects.requireNonNull(extra, "put(...)");
        return extra;
    }

    /**
     * Reads seven required request fields naming the key and passes them to
     * getOrCreatePossessionKey. Unlike loadAuthorityKeyEntry, its throws list adds
     * InvalidAlgorithmParameterException and NoSuchProviderException.
     */
    private KeyStore.PrivateKeyEntry loadGrantKeyEntry(@NonNull final JSONObject object) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, JSONException {
        final PossessionKeys keys = PossessionKeys.INSTANCE;
        final String homeId = object.getString("homeId");
        Objects.requireNonNull(homeId, "getString(...)");
        final String authorityRealmId = object.getString("authorityRealmId");
        Objects.requireNonNull(authorityRealmId, "getString(...)");
        final String grantId = object.getString("grantId");
        Objects.requireNonNull(grantId, "getString(...)");
        final String grantGeneration = object.getString("grantGeneration");
        Objects.requireNonNull(grantGeneration, "getString(...)");
        final String keyRole = object.getString("keyRole");
        Objects.requireNonNull(keyRole, "getString(...)");
        final String keyProfile = object.getString("keyProfile");
        Objects.requireNonNull(keyProfile, "getString(...)");
        final String keyHandle = object.getString("keyHandle");
        Objects.requireNonNull(keyHandle, "getString(...)");
        return keys.getOrCreatePossessionKey(homeId, authorityRealmId, grantId, grantGeneration, keyRole, keyProfile, keyHandle);
    }

    /**
     * Grant id and generation come in as arguments rather than from grantId and grantGeneration,
     * so governance signing uses the authorityGrantId pair while the other five identity fields
     * still come from the request.
     */
    private KeyStore.PrivateKeyEntry loadAuthorityKeyEntry(@NonNull final JSONObject object, @NonNull final String grantId, @NonNull final String grantGeneration) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException, JSONException {
        final PossessionKeys keys = PossessionKeys.INSTANCE;
        final String homeId = object.getString("homeId");
        Objects.requireNonNull(homeId, "getString(...)");
        final String authorityRealmId = object.getString("authorityRealmId");
        Objects.requireNonNull(authorityRealmId, "getString(...)");
        final String keyRole = object.getString("keyRole");
        Objects.requireNonNull(keyRole, "getString(...)");
        final String keyProfile = object.getString("keyProfile");
        Objects.requireNonNull(keyProfile, "getString(...)");
        final String keyHandle = object.getString("keyHandle");
        Objects.requireNonNull(keyHandle, "getString(...)");
        return keys.loadHandleKey(homeId, authorityRealmId, grantId, grantGeneration, keyRole, keyProfile, keyHandle);
    }

    /**
     * The new head is the labeled hash of the prior head's fingerprint bytes and the event digest.
     * The signature covers the event digest together with that head, which binds each signed event
     * to its predecessor.
     */
    private JSONObject signGovernanceEvent(@NonNull final JSONObject object) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException, JSONException {
        final CanonicalJson codec = CanonicalJson.INSTANCE;
        final String eventEncoded = object.getString("eventBodyCanonicalBase64Url");
        Objects.requireNonNull(eventEncoded, "getString(...)");
        final JSONObject eventBody = codec.decodeCanonical("eventBody", eventEncoded);
        if (eventBody == null) {
            throw new IllegalStateException("invalid event");
        }
        // A body for another home or realm fails here, before any authority key is loaded or
        // anything is signed.
        if (!Objects.equals(eventBody.getString("home_id"), object.getString("homeId"))) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (!Objects.equals(eventBody.getString("authority_realm_id"), object.getString("authorityRealmId"))) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        final String authorityGrantId = object.getString("authorityGrantId");
        Objects.requireNonNull(authorityGrantId, "getString(...)");
        final String authorityGrantGeneration = object.getString("authorityGrantGeneration");
        Objects.requireNonNull(authorityGrantGeneration, "getString(...)");
        final KeyStore.PrivateKeyEntry authorityKeyEntry = this.loadAuthorityKeyEntry(object, authorityGrantId, authorityGrantGeneration);
        final PossessionKeys keys = PossessionKeys.INSTANCE;
        final byte[] eventDigest = this.hashWithLabel("governance-body", keys.canonicalJsonBytes(eventBody));
        final String priorHead = eventBody.getString("prior_head");
        Objects.requireNonNull(priorHead, "getString(...)");
        // prior_head is a required body field; decodeFingerprint turns its text into the bytes
        // hashed ahead of the event digest.
        final byte[] governanceHead = this.hashWithLabel("governance-head", keys.decodeFingerprint(priorHead), eventDigest);
        final byte[] signingDigest = this.hashWithLabel("governance-signature", eventDigest, governanceHead);
        // The signature is computed before the index check, but it leaves this method only when
        // verifyAuthorityGrant returns true.
        final byte[] signature = keys.signDigest(authorityKeyEntry, signingDigest);
        final String homeId = object.getString("homeId");
        Objects.requireNonNull(homeId, "getString(...)");
        final String authorityRealmId = object.getString("authorityRealmId");
        Objects.requireNonNull(authorityRealmId, "getString(...)");
        final String recoveryGeneration = eventBody.getString("recovery_generation_u64");
        Objects.requireNonNull(recoveryGeneration, "getString(...)");
        final String encodedHead = this.encodeBase64Url(governanceHead);
        final String indexGrantId = object.getString("authorityGrantId");
        Objects.requireNonNull(indexGrantId, "getString(...)");
        final String indexGrantGeneration = object.getString("authorityGrantGeneration");
        Objects.requireNonNull(indexGrantGeneration, "getString(...)");
        // The index receives the base64url new head, the body's recovery_generation_u64, the
        // authority grant pair and the signing entry; a false result throws, so no response is
        // built.
        if (!this.authorityIndex.verifyAuthorityGrant(homeId, authorityRealmId, recoveryGeneration, encodedHead, indexGrantId, indexGrantGeneration, authorityKeyEntry)) {
            throw new IllegalArgumentException("governance authority index unavailable");
        }
        final JSONObject response = this.buildSuccessResponse("signGovernanceEventAsync", object);
        Objects.requireNonNull(response, "success(...)");
        final JSONObject extra = this.putKeyFields(response, object)
                .put("authorityGrantId", object.getString("authorityGrantId"))
                .put("authorityGrantGeneration", object.getString("authorityGrantGeneration"))
                .put("mutationIndex", object.getInt("mutationIndex"))
                .put("eventDigestBase64Url", this.encodeBase64Url(eventDigest))
                .put("governanceHeadBase64Url", this.encodeBase64Url(governanceHead))
                .put("signingDigestBase64Url", this.encodeBase64Url(signingDigest))
                .put("signatureBase64Url", this.encodeBase64Url(signature));
        Objects.requireNonNull(extra, "put(...)");
        return extra;
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so no throws clause is needed, while
        // the erased cast lets the original checked exception propagate as is. The
        // RuntimeException return type only exists so callers can write throw
        // rethrowUnchecked(...).
        throw (T) thrown;
    }
}
