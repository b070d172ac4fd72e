/*
 * Maps a throwable to its cause and can be used as a Kotlin one-argument function; it returns null
 * when no cause was set.
 */
package expo.modules.daglyhomesynctransport;

import kotlin.jvm.functions.Function1;

public final class CauseExtractor implements Function1<Throwable, Throwable> {

    public static final CauseExtractor instance = new CauseExtractor();

    public final Throwable unwrapCause(final Throwable it) {
        return it.getCause();
    }

    @Override
    public Throwable invoke(Throwable throwable) {
        return unwrapCause(throwable);
    }
}
