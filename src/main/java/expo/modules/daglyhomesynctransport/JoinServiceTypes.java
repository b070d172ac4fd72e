package expo.modules.daglyhomesynctransport;

import kotlin.jvm.internal.Intrinsics;

public abstract class JoinServiceTypes {

    /**
     * Accepts only these three spellings: bare, with a trailing dot, or with a leading dot.
     */
    public static final boolean isJoinServiceType(final String serviceType) {
        if (Intrinsics.areEqual(serviceType, "_dagly-join-c25._tcp")) {
            return true;
        }
        if (Intrinsics.areEqual(serviceType, "_dagly-join-c25._tcp.")) {
            return true;
        }
        return Intrinsics.areEqual(serviceType, "._dagly-join-c25._tcp");
    }
}
