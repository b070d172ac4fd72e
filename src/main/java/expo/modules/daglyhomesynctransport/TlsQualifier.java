/*
 * Checks a TLS profile string and throws if the check fails; register installs this check as the
 * runner that TlsQualification calls. The profile "ephemeral_mutual_tls_v1" needs the self-tests
 * for both TLSv1.2 and TLSv1.3 to pass. Other profiles are colon-separated: a mode, then "tls12"
 * or "tls13", then an integer for the listener mode, or a string and an integer for the dialer
 * mode.
 */
package expo.modules.daglyhomesynctransport;

import ble.session.TlsQualification;
import java.util.Arrays;
import java.util.List;

public final class TlsQualifier {

    public static final TlsQualifier instance = new TlsQualifier();

    private TlsQualifier() {
    }

    /**
     * Built during class initialization from instance, which is declared first and so is already
     * set here.
     */
    private static final TlsQualification.QualificationRunner qualifierCallback =
            new TlsQualifierCallback(instance);

    // Lets the registered callback reach the private check.
    public static final void invokeTlsQualification(final TlsQualifier qualifier, final String profile) {
        qualifier.runTlsQualification(profile);
    }

    private final void runTlsQualification(final String profile) {
        if ("ephemeral_mutual_tls_v1".equals(profile)) {
            if (!EphemeralTlsTransport.INSTANCE.selfTest("TLSv1.2")
                    || !EphemeralTlsTransport.INSTANCE.selfTest("TLSv1.3")) {
                // The transport's status text becomes the exception message.
                throw new IllegalArgumentException(EphemeralTlsTransport.INSTANCE.getStatus().toString());
            }
            return;
        }
        // Limit -1 keeps trailing empty fields, so "x:tls12:" splits into three parts.
        List<String> parts = Arrays.asList(profile.split(":", -1));
        String protocol = parts.size() > 1 ? parts.get(1) : null;
        boolean validProtocol = "tls12".equals(protocol) || "tls13".equals(protocol);
        // A missing or unknown protocol field throws IllegalStateException, while the other checks
        // throw IllegalArgumentException.
        if (!validProtocol) {
            throw new IllegalStateException("invalid TLS profile");
        }
        String tlsVersion = "tls12".equals(protocol) ? "TLSv1.2" : "TLSv1.3";
        String mode = parts.get(0);
        boolean valid;
        if ("ephemeral_tls_listener_v1".equals(mode)) {
            if (parts.size() != 3) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // For example, "ephemeral_tls_listener_v1:tls13:8443" checks the listener with TLSv1.3
            // and 8443; a non-numeric last field throws NumberFormatException.
            valid = EphemeralTlsTransport.INSTANCE.checkListener(tlsVersion, Integer.parseInt(parts.get(2)));
        } else if ("ephemeral_tls_dialer_v1".equals(mode)) {
            if (parts.size() != 4) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            valid = EphemeralTlsTransport.INSTANCE.checkDialer(tlsVersion, parts.get(2), Integer.parseInt(parts.get(3)));
        } else {
            // An unknown mode counts as a failed check and throws with the transport status.
            valid = false;
        }
        if (!valid) {
            throw new IllegalArgumentException(EphemeralTlsTransport.INSTANCE.getStatus().toString());
        }
    }

    public final void register() {
        // Every call registers the same callback object.
        TlsQualification.INSTANCE.registerRunner(qualifierCallback);
    }
}
