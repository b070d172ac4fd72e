/*
 * Builds Android Keystore generation specs for secp256r1 keys that need no user authentication,
 * and sets a digest list only when the key's purpose is signing.
 */
package ble.session;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.spec.ECGenParameterSpec;

public final class KeySpecFactory {
    public static final KeySpecFactory INSTANCE = new KeySpecFactory();

    private KeySpecFactory() {
    }

    /**
     * Only the transport_auth role with the DHS-TRANSPORT-AUTH-P256-1 profile also gets NONE,
     * which lets the key sign data as given; every other pair gets SHA-256 alone.
     */
    public final String[] digests(String role, String profile) {
        if ("transport_auth".equals(role)
                && "DHS-TRANSPORT-AUTH-P256-1".equals(profile)) {
            return new String[]{"NONE", "SHA-256"};
        }
        return new String[]{"SHA-256"};
    }

    public final KeyGenParameterSpec buildKeySpec(String alias, int purpose, String role, String profile) {
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias, purpose)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).setUserAuthenticationRequired(false);
        // Digests are only set for signing keys.
        if (purpose == KeyProperties.PURPOSE_SIGN) {
            builder.setDigests(digests(role, profile));
        }
        return builder.build();
    }
}
