/*
 * Decides whether an Android Keystore private key is backed by secure hardware.
 * requireSecureHardwareKey reads the key's KeyInfo through an AndroidKeyStore KeyFactory and
 * passes either its security level (API 31 and later) or its inside-secure-hardware flag (earlier)
 * to isAcceptableKey, along with an emulator check. On rejection it can delete the alias before
 * throwing.
 */
package ble.session;

import android.os.Build;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.spec.KeySpec;
import java.util.Locale;

public final class SecureHardwareCheck {
    public static final SecureHardwareCheck INSTANCE = new SecureHardwareCheck();

    private SecureHardwareCheck() {
    }

    /**
     * Heuristic based on Build.HARDWARE and Build.FINGERPRINT, lowercased with Locale.ROOT so that
     * locale-specific case rules cannot change the comparison.
     */
    private final boolean isEmulator() {
        String hardware = Build.HARDWARE;
        Locale locale = Locale.ROOT;
        String lowerHardware = hardware.toLowerCase(locale);
        String fingerprint = Build.FINGERPRINT;
        String lowerFingerprint = fingerprint.toLowerCase(locale);
        return lowerHardware.contains("ranchu")
                || lowerHardware.contains("goldfish")
                || lowerFingerprint.startsWith("generic")
                || lowerFingerprint.contains("emulator");
    }

    private final boolean isInsideSecureHardware(KeyInfo info) {
        return info.isInsideSecureHardware();
    }

    /**
     * On API 31 and later only securityLevel counts, and null or a software level gives false;
     * below 31 only the flag counts, and null or false gives false.
     */
    public final boolean isHardwareBacked(int sdkInt, Integer securityLevel, Boolean insideSecureHardware) {
        if (sdkInt >= Build.VERSION_CODES.S) {
            // Trusted environment, StrongBox or an unknown secure level.
            return securityLevel != null && securityLevel.intValue() == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT
                    || securityLevel != null && securityLevel.intValue() == KeyProperties.SECURITY_LEVEL_STRONGBOX
                    || securityLevel != null && securityLevel.intValue() == KeyProperties.SECURITY_LEVEL_UNKNOWN_SECURE;
        }
        return Boolean.TRUE.equals(insideSecureHardware);
    }

    public final boolean isAcceptableKey(int sdkInt, Integer securityLevel, Boolean insideSecureHardware,
            boolean emulator) {
        // A detected emulator accepts the key whatever its backing.
        return isHardwareBacked(sdkInt, securityLevel, insideSecureHardware) || emulator;
    }

    public final KeyStore.PrivateKeyEntry requireSecureHardwareKey(KeyStore store, String alias,
            KeyStore.PrivateKeyEntry entry, boolean deleteOnFailure) throws KeyStoreException {
        KeyInfo info;
        try {
            KeySpec keySpec = KeyFactory.getInstance(entry.getPrivateKey().getAlgorithm(), "AndroidKeyStore")
                    .getKeySpec(entry.getPrivateKey(), KeyInfo.class);
            if (keySpec instanceof KeyInfo) {
                info = (KeyInfo) keySpec;
            } else {
                info = null;
            }
        } catch (Exception e) {
            info = null;
        }
        int sdkInt = Build.VERSION.SDK_INT;
        // Only the argument that matches the running API level is filled; the other is always
        // null.
        if (isAcceptableKey(sdkInt, sdkInt >= Build.VERSION_CODES.S && info != null ? Integer.valueOf(info.getSecurityLevel()) : null,
                sdkInt < Build.VERSION_CODES.S && info != null ? Boolean.valueOf(isInsideSecureHardware(info)) : null, isEmulator())) {
            return entry;
        }
        // When requested, the rejected key's alias is removed first; the exception is thrown
        // whether or not it is deleted.
        if (deleteOnFailure) {
            store.deleteEntry(alias);
        }
        throw new IllegalStateException("Android Keystore key is not backed by secure hardware");
    }
}
