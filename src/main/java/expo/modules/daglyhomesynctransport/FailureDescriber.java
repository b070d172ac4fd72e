package expo.modules.daglyhomesynctransport;

import kotlin.jvm.functions.Function1;

public final class FailureDescriber implements Function1<Throwable, CharSequence> {

    public static final FailureDescriber instance = new FailureDescriber();

    /**
     * Yields SimpleName:detail, for example IllegalStateException:none when the message is null.
     */
    public final CharSequence describeFailure(final Throwable cause) {
        Ff.o_2.g(cause, "cause");
        String type = cause.getClass().getSimpleName();
        String detail = cause.getMessage();
        if (detail == null) {
            detail = "none";
        }
        String shortened = Zg.r_2.q1(detail, 120);
        // This pattern matches every character other than letters, digits, space, dot, colon,
        // underscore and hyphen.
        Zg.o_2 whitespace = new Zg.o_2("[^A-Za-z0-9 .:_-]");
        String safe = whitespace.e(shortened, "_");
        return type + ":" + safe;
    }

    @Override
    public CharSequence invoke(Throwable throwable) {
        return describeFailure(throwable);
    }
}
