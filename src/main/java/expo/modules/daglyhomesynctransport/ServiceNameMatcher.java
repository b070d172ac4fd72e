package expo.modules.daglyhomesynctransport;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public abstract class ServiceNameMatcher {

    public static final boolean isJoinServiceName(final String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        String normalized = StringsKt.trimEnd(value, new char[]{'.'});
        String withoutDomain = StringsKt.removeSuffix(normalized, ".local");
        // Compares against _dagly-join._tcp, not the _dagly-join-c25._tcp names that
        // JoinServiceTypes accepts.
        return Intrinsics.areEqual(withoutDomain, "_dagly-join._tcp");
    }

    public static final boolean matchesOwner(final byte[] value, final String ownOwner) {
        Intrinsics.checkNotNullParameter(ownOwner, "ownOwner");
        // A null value is carried as null into the comparison rather than decoded.
        String decoded = value == null ? null : new String(value, Charsets.UTF_8);
        return Intrinsics.areEqual(decoded, ownOwner);
    }

    public static final boolean matchesServiceName(
            final String discoveredServiceName,
            final String expectedServiceName) {
        Intrinsics.checkNotNullParameter(discoveredServiceName, "discoveredServiceName");
        // A null expected name never matches anything.
        return expectedServiceName != null
                && Intrinsics.areEqual(discoveredServiceName, expectedServiceName);
    }
}
