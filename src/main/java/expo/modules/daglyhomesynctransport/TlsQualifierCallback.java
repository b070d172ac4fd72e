/*
 * Adapts TlsQualifier to TlsQualification's runner interface and forwards each run to the private
 * check through invokeTlsQualification. It also exposes a Kotlin function reference to
 * runTlsQualification, which equals and hashCode rely on, so two adapters over the same qualifier
 * compare equal.
 */
package expo.modules.daglyhomesynctransport;

import ble.session.TlsQualification;
import kotlin.Function;
import kotlin.jvm.internal.FunctionAdapter;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class TlsQualifierCallback implements
        TlsQualification.QualificationRunner,
        FunctionAdapter {

    final TlsQualifier qualifier;

    TlsQualifierCallback(TlsQualifier qualifier) {
        this.qualifier = qualifier;
    }

    @Override
    public final void run(String profile) {
        TlsQualifier.invokeTlsQualification(qualifier, profile);
    }

    @Override
    public final Function<?> getFunctionDelegate() {
        // Each call builds a new reference object, so equality depends on the reference's value
        // equality rather than on identity.
        return new FunctionReferenceImpl(1, qualifier, TlsQualifier.class, "runTlsQualification", "runTlsQualification(Ljava/lang/String;)V", 0);
    }

    /**
     * equals and hashCode both derive from getFunctionDelegate(), which keeps them consistent. Only
     * objects implementing both interfaces can compare equal.
     */
    @Override
    public final boolean equals(Object o) {
        if (o instanceof TlsQualification.QualificationRunner
                && o instanceof FunctionAdapter) {
            return getFunctionDelegate().equals(((FunctionAdapter) o).getFunctionDelegate());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return getFunctionDelegate().hashCode();
    }
}
