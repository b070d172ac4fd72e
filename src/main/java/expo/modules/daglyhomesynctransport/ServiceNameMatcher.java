package expo.modules.daglyhomesynctransport;

public abstract class ServiceNameMatcher {

    public static final boolean isJoinServiceName(final String value) {
        Ff.o_2.g(value, "value");
        String normalized = Zg.r_2.l1(value, '.');
        String withoutDomain = Zg.r_2.F0(normalized, ".local");
        // Compares against _dagly-join._tcp, not the _dagly-join-c25._tcp names that
        // JoinServiceTypes accepts.
        return Ff.o_2.c(withoutDomain, "_dagly-join._tcp");
    }

    public static final boolean matchesOwner(final byte[] value, final String ownOwner) {
        Ff.o_2.g(ownOwner, "ownOwner");
        // A null value is carried as null into the comparison rather than decoded.
        String decoded = value == null ? null : new String(value, Zg.d_2.b);
        return Ff.o_2.c(decoded, ownOwner);
    }

    public static final boolean matchesServiceName(
            final String discoveredServiceName,
            final String expectedServiceName) {
        Ff.o_2.g(discoveredServiceName, "discoveredServiceName");
        // A null expected name never matches anything.
        return expectedServiceName != null
                && Ff.o_2.c(discoveredServiceName, expectedServiceName);
    }
}
