package expo.modules.daglyhomesynctransport;

import ble.session.TlsQualification;
import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class TlsQualifier {

    public static final TlsQualifier instance = new TlsQualifier();

    private TlsQualifier() {
    }

    /**
     * This is declared after instance, so static initialisation hands the callback a non-null
     * qualifier.
     */
    private static final TlsQualification.QualificationRunner qualifierCallback =
            new TlsQualifierCallback(instance);

    // Lets the registered callback reach the private check.
    public static final void invokeTlsQualification(final TlsQualifier qualifier, final String profile) {
        qualifier.runTlsQualification(profile);
    }

    private final void runTlsQualification(final String profile) {
        // The mutual profile passes only if both the TLS 1.2 and TLS 1.3 self-tests succeed.
        if (Intrinsics.areEqual(profile, "ephemeral_mutual_tls_v1")) {
            if (!EphemeralTlsTransport.INSTANCE.selfTest("TLSv1.2")
                    || !EphemeralTlsTransport.INSTANCE.selfTest("TLSv1.3")) {
                throw new IllegalArgumentException(EphemeralTlsTransport.INSTANCE.getStatus().toString());
            }
            return;
        }
        List<String> parts = StringsKt.split(profile, new char[]{':'}, false, 0);
        String version = CollectionsKt.getOrNull(parts, 1);
        String protocol = version;
        boolean validProtocol = Intrinsics.areEqual(protocol, "tls12") || Intrinsics.areEqual(protocol, "tls13");
        // An unknown protocol throws IllegalStateException, unlike the other failures here, which
        // throw IllegalArgumentException.
        if (!validProtocol) {
            throw new IllegalStateException("invalid TLS profile");
        }
        String tlsVersion = Intrinsics.areEqual(protocol, "tls12") ? "TLSv1.2" : "TLSv1.3";
        String mode = CollectionsKt.firstOrNull(parts);
        boolean valid;
        if (Intrinsics.areEqual(mode, "ephemeral_tls_listener_v1")) {
            // Listener profiles need exactly three parts. parts.get(2) must parse as an int, or
            // NumberFormatException escapes.
            boolean listenerLength = parts.size() == 3;
            if (!listenerLength) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            valid = EphemeralTlsTransport.INSTANCE.checkListener(tlsVersion, Integer.parseInt(parts.get(2)));
        } else if (Intrinsics.areEqual(mode, "ephemeral_tls_dialer_v1")) {
            boolean dialerLength = parts.size() == 4;
            if (!dialerLength) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            valid = EphemeralTlsTransport.INSTANCE.checkDialer(tlsVersion, parts.get(2), Integer.parseInt(parts.get(3)));
        } else {
            // Any other mode counts as invalid and throws with the transport status.
            valid = false;
        }
        if (!valid) {
            throw new IllegalArgumentException(EphemeralTlsTransport.INSTANCE.getStatus().toString());
        }
    }

    /**
     * Every call registers the same callback object.
     */
    public final void register() {
        TlsQualification.INSTANCE.registerRunner(qualifierCallback);
    }
}
