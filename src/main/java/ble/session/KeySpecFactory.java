package ble.session;

import android.security.keystore.KeyGenParameterSpec;

import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class KeySpecFactory {
    public static final KeySpecFactory INSTANCE = new KeySpecFactory();

    private KeySpecFactory() {
    }

    /**
     * The transport auth profile also allows "NONE", so that key can sign input without the
     * keystore applying a digest. All other keys allow SHA-256 only.
     */
    public final String[] digests(String role, String profile) {
        if (Intrinsics.areEqual(role, "transport_auth")
                && Intrinsics.areEqual(profile, "DHS-TRANSPORT-AUTH-P256-1")) {
            return new String[]{"NONE", "SHA-256"};
        }
        return new String[]{"SHA-256"};
    }

    public final KeyGenParameterSpec buildKeySpec(String alias, int purpose, String role, String profile) {
        // A P-256 key that can be used without user authentication.
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias, purpose)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).setUserAuthenticationRequired(false);
        // Digests are only set for signing keys.
        if (purpose == 4) {
            String[] digests = digests(role, profile);
            builder.setDigests(Arrays.copyOf(digests, digests.length));
        }
        KeyGenParameterSpec spec = builder.build();
        return spec;
    }
}
