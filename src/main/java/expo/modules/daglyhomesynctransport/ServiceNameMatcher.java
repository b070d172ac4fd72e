/*
 * Offers three static string tests: a join-beacon service-type check that tolerates a trailing dot
 * and ".local", an owner check on raw bytes, and an exact service-name comparison.
 */
package expo.modules.daglyhomesynctransport;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import kotlin.text.StringsKt;

public abstract class ServiceNameMatcher {

    public static final boolean isJoinBeaconServiceType(final String value) {
        // Trailing dots are stripped before ".local" is removed, so "_dagly-join._tcp.local." and
        // "_dagly-join._tcp" both match.
        String normalized = StringsKt.trimEnd(value, new char[]{'.'});
        String withoutDomain = StringsKt.removeSuffix(normalized, ".local");
        return "_dagly-join._tcp".equals(withoutDomain);
    }

    public static final boolean matchesOwner(final byte[] value, final String ownOwner) {
        // The bytes are read as UTF-8, and null bytes never match a non-null ownOwner.
        String decoded = value == null ? null : new String(value, StandardCharsets.UTF_8);
        return ownOwner.equals(decoded);
    }

    public static final boolean matchesServiceName(
            final String discoveredServiceName,
            final String expectedServiceName) {
        Objects.requireNonNull(discoveredServiceName, "discoveredServiceName");
        // A null expected name matches nothing.
        return expectedServiceName != null
                && discoveredServiceName.equals(expectedServiceName);
    }
}
