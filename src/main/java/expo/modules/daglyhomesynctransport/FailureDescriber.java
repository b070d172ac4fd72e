package expo.modules.daglyhomesynctransport;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class FailureDescriber implements Function1<Throwable, CharSequence> {

    public static final FailureDescriber instance = new FailureDescriber();

    /**
     * Yields SimpleName:detail, for example IllegalStateException:none when the message is null.
     */
    public final CharSequence describeFailure(final Throwable cause) {
        Intrinsics.checkNotNullParameter(cause, "cause");
        String type = cause.getClass().getSimpleName();
        String detail = cause.getMessage();
        if (detail == null) {
            detail = "none";
        }
        String shortened = StringsKt.take(detail, 120);
        // This pattern matches every character other than letters, digits, space, dot, colon,
        // underscore and hyphen.
        Regex whitespace = new Regex("[^A-Za-z0-9 .:_-]");
        String safe = whitespace.replace(shortened, "_");
        return type + ":" + safe;
    }

    @Override
    public CharSequence invoke(Throwable throwable) {
        return describeFailure(throwable);
    }
}
