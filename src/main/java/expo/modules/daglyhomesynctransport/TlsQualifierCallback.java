package expo.modules.daglyhomesynctransport;

import Ff.i_2;
import ble.session.TlsQualification;

final class TlsQualifierCallback implements
        TlsQualification.QualificationRunner,
        i_2 {

    final TlsQualifier qualifier;

    TlsQualifierCallback(TlsQualifier qualifier) {
        this.qualifier = qualifier;
    }

    /**
     * Forwards to the private check; any exception it throws reaches the caller unchanged.
     */
    @Override
    public final void run(String profile) {
        Ff.o_2.g(profile, "p0");
        TlsQualifier.invokeTlsQualification(qualifier, profile);
    }

    @Override
    public final qf.e_2 b() {
        return new Ff.l_2(1, qualifier, TlsQualifier.class, "runTlsQualification", "runTlsQualification(Ljava/lang/String;)V", 0);
    }

    /**
     * equals and hashCode both derive from b(), which keeps them consistent. Only objects
     * implementing both interfaces can compare equal.
     */
    @Override
    public final boolean equals(Object o) {
        if (o instanceof TlsQualification.QualificationRunner
                && o instanceof i_2) {
            return Ff.o_2.c(b(), ((i_2) o).b());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return b().hashCode();
    }
}
