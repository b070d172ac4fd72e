/*
 * Holds one process-wide QualificationRunner and forwards named phases to it, while runPhase
 * instead hands its phase to RollbackSealKat with a Context.
 */
package ble.session;

import android.content.Context;

public final class TlsQualification {
    /**
     * Volatile so that dispatchPhase, which reads it without locking, sees a runner registered on
     * another thread.
     */
    private static volatile QualificationRunner runner;
    public static final TlsQualification INSTANCE = new TlsQualification();

    private TlsQualification() {
    }

    /**
     * Registering the same runner again is allowed, a different one throws, and a null argument
     * leaves an existing runner unchanged.
     */
    public final void registerRunner(QualificationRunner runner) {
        synchronized (this) {
            QualificationRunner current = TlsQualification.runner;
            if (current != null && current != runner) {
                throw new IllegalArgumentException("TLS qualification runner is already registered");
            }
            TlsQualification.runner = runner;
        }
    }

    public final void runPhase(Context context, String phase) {
        RollbackSealKat.INSTANCE.runKatPhase(context, phase);
    }

    public final void dispatchPhase(String phase) {
        // Calling this before registerRunner throws IllegalStateException.
        QualificationRunner current = TlsQualification.runner;
        if (current == null) {
            throw new IllegalStateException("TLS qualification runner is unavailable");
        }
        current.run(phase);
    }

    public interface QualificationRunner {
        void run(String phase);
    }
}
