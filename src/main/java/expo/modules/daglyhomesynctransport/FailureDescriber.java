/*
 * Builds a one-line description of a throwable as its simple class name, a colon and its message,
 * which is cut to 120 characters with any character outside letters, digits, space and . : _ -
 * replaced by '_'.
 */
package expo.modules.daglyhomesynctransport;

import kotlin.jvm.functions.Function1;

public final class FailureDescriber implements Function1<Throwable, CharSequence> {

    public static final FailureDescriber instance = new FailureDescriber();

    public final CharSequence describeFailure(final Throwable cause) {
        String type = cause.getClass().getSimpleName();
        String detail = cause.getMessage();
        if (detail == null) {
            // A bare IllegalStateException therefore gives "IllegalStateException:none".
            detail = "none";
        }
        String shortened = detail.substring(0, Math.min(120, detail.length()));
        String safe = shortened.replaceAll("[^A-Za-z0-9 .:_-]", "_");
        return type + ":" + safe;
    }

    @Override
    public CharSequence invoke(Throwable throwable) {
        return describeFailure(throwable);
    }
}
