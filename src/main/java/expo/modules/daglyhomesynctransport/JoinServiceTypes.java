package expo.modules.daglyhomesynctransport;

public abstract class JoinServiceTypes {

    /**
     * Accepts only these three spellings: bare, with a trailing dot, or with a leading dot.
     */
    public static final boolean isJoinServiceType(final String serviceType) {
        if (Ff.o_2.c(serviceType, "_dagly-join-c25._tcp")) {
            return true;
        }
        if (Ff.o_2.c(serviceType, "_dagly-join-c25._tcp.")) {
            return true;
        }
        return Ff.o_2.c(serviceType, "._dagly-join-c25._tcp");
    }
}
