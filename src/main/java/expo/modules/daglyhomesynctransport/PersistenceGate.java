/*
 * Persists a finished outcome in two steps given as callbacks and maps the result to one of three
 * outcomes. It first stores the exact snapshot for the outcome string and then removes the exact
 * queue prefix; the second step runs only if the first succeeded. Failing the first step gives
 * PersistenceFailed, failing the second gives FreshSessionRequired, and success gives
 * CompletedOutcome wrapping the same string.
 */
package expo.modules.daglyhomesynctransport;

import java.util.Objects;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class PersistenceGate {

    public static final PersistenceGate instance = new PersistenceGate();

    private PersistenceGate() {
    }

    public final PersistedOutcome resolveOutcome(
            final String outcome,
            final Function1<String, Boolean> persistExactSnapshot,
            final Function0<Boolean> removeExactQueuePrefix) {
        // Checked before persistExactSnapshot runs, so a null here throws before any snapshot is
        // written.
        Objects.requireNonNull(outcome, "outcome");
        Objects.requireNonNull(removeExactQueuePrefix, "removeExactQueuePrefix");
        if (!persistExactSnapshot.invoke(outcome)) {
            return PersistedOutcome.PersistenceFailed.instance;
        }
        // Reached only after the snapshot was stored; this method does not undo it when the prefix
        // removal fails, and the caller is sent to a fresh session instead.
        if (!removeExactQueuePrefix.invoke()) {
            return PersistedOutcome.FreshSessionRequired.instance;
        }
        return new PersistedOutcome.CompletedOutcome(outcome);
    }

    /**
     * Closed set of three outcomes; the two that carry no data are singletons compared by class.
     */
    public interface PersistedOutcome {

        /**
         * Wraps the persisted outcome, and equality and hash depend on that string alone.
         */
        final class CompletedOutcome implements PersistedOutcome {
            private final String outcome;

            public CompletedOutcome(String outcome) {
                Objects.requireNonNull(outcome, "outcome");
                this.outcome = outcome;
            }

            public final String getOutcome() {
                return this.outcome;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (!(o instanceof CompletedOutcome)) {
                    return false;
                }
                CompletedOutcome other = (CompletedOutcome) o;
                if (!this.outcome.equals(other.outcome)) {
                    return false;
                }
                return true;
            }

            @Override
            public int hashCode() {
                return this.outcome.hashCode();
            }

            @Override
            public String toString() {
                return "Completed(outcome=" + this.outcome + ")";
            }
        }

        final class FreshSessionRequired implements PersistedOutcome {
            public static final FreshSessionRequired instance = new FreshSessionRequired();

            private FreshSessionRequired() {
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (!(o instanceof FreshSessionRequired)) {
                    return false;
                }
                return true;
            }

            @Override
            public int hashCode() {
                // Fixed hash for a stateless outcome, consistent with equals treating every
                // instance as equal.
                return 2006535160;
            }

            @Override
            public String toString() {
                // Prints the same text as CompletionResolver's FreshSessionResult.
                return "FreshSessionRequired";
            }
        }

        final class PersistenceFailed implements PersistedOutcome {
            public static final PersistenceFailed instance = new PersistenceFailed();

            private PersistenceFailed() {
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (!(o instanceof PersistenceFailed)) {
                    return false;
                }
                return true;
            }

            @Override
            public int hashCode() {
                return 1570570923;
            }

            @Override
            public String toString() {
                return "PersistenceFailed";
            }
        }
    }
}
