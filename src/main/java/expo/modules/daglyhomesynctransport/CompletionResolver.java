/*
 * Runs a three-step completion sequence given as callbacks and reduces it to one of three results.
 * It persists a prepared intent, then obtains an acknowledged string from
 * transmitAcknowledgedSegments, then persists that string as the outcome. Each step runs only if
 * the one before it succeeded. A failed first step gives PersistFailedResult, a failure in either
 * later step gives FreshSessionResult, and full success gives CompletedResult carrying the
 * acknowledged string.
 */
package expo.modules.daglyhomesynctransport;

import java.util.Objects;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class CompletionResolver {

    /**
     * Shared instance; the resolver keeps no state, so one object serves every caller.
     */
    public static final CompletionResolver instance = new CompletionResolver();

    private CompletionResolver() {
    }

    public final CompletionResult resolveCompletion(
            final Function0<Boolean> persistPreparedIntent,
            final Function0<String> transmitAcknowledgedSegments,
            final Function1<String, Boolean> persistCompletedOutcome) {
        // Both later callbacks are checked before the first step runs, so a null one throws before
        // persistPreparedIntent is invoked.
        Objects.requireNonNull(transmitAcknowledgedSegments, "transmitAcknowledgedSegments");
        Objects.requireNonNull(persistCompletedOutcome, "persistCompletedOutcome");
        // If the intent could not be persisted, neither later callback runs.
        if (!persistPreparedIntent.invoke()) {
            return CompletionResult.PersistFailedResult.instance;
        }
        String acknowledged = transmitAcknowledgedSegments.invoke();
        // Null means no acknowledged outcome, so nothing is persisted and the caller is sent to a
        // fresh session.
        if (acknowledged == null) {
            return CompletionResult.FreshSessionResult.instance;
        }
        // The intent is already persisted at this point, so a failure to persist the outcome maps
        // to FreshSessionResult, not PersistFailedResult.
        if (!persistCompletedOutcome.invoke(acknowledged)) {
            return CompletionResult.FreshSessionResult.instance;
        }
        return new CompletionResult.CompletedResult(acknowledged);
    }

    /**
     * Closed set of three results; the two that carry no data are singletons, and their equals
     * accepts any instance of the same class.
     */
    public interface CompletionResult {

        /**
         * Carries the acknowledged outcome, and equality and hash follow that string alone, so two
         * results with the same outcome are equal.
         */
        final class CompletedResult implements CompletionResult {
            private final String outcome;

            public CompletedResult(String outcome) {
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
                if (!(o instanceof CompletedResult)) {
                    return false;
                }
                CompletedResult other = (CompletedResult) o;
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

        final class FreshSessionResult implements CompletionResult {
            public static final FreshSessionResult instance = new FreshSessionResult();

            private FreshSessionResult() {
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (!(o instanceof FreshSessionResult)) {
                    return false;
                }
                return true;
            }

            @Override
            public int hashCode() {
                // Fixed hash for a stateless result, consistent with equals treating every
                // instance as equal.
                return 2051135964;
            }

            @Override
            public String toString() {
                return "FreshSessionRequired";
            }
        }

        final class PersistFailedResult implements CompletionResult {
            public static final PersistFailedResult instance = new PersistFailedResult();

            private PersistFailedResult() {
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (!(o instanceof PersistFailedResult)) {
                    return false;
                }
                return true;
            }

            @Override
            public int hashCode() {
                return 1530781511;
            }

            @Override
            public String toString() {
                // Prints the same text as PersistenceGate's PersistenceFailed, so the two types
                // cannot be told apart by toString.
                return "PersistenceFailed";
            }
        }
    }
}
