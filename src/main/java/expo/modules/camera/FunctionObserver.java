/*
 * Wraps a Kotlin one-argument function as a lifecycle Observer that calls it on each change, and
 * exposes the function as its delegate so wrappers compare by the function they hold.
 */
package expo.modules.camera;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;

import java.util.Objects;

import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionAdapter;

final class FunctionObserver implements Observer, FunctionAdapter {

    @NonNull
    private final Function1<Object, Unit> function;

    FunctionObserver(@NonNull Function1<Object, Unit> function) {
        this.function = function;
    }

    @Override
    @NonNull
    public final Function<?> getFunctionDelegate() {
        return this.function;
    }

    @Override
    public final void onChanged(Object obj) {
        this.function.invoke(obj);
    }

    /**
     * Two wrappers are equal when both are observers and function adapters whose functions are
     * equal, so a fresh wrapper around the same function matches an earlier one.
     */
    public final boolean equals(Object obj) {
        return (obj instanceof Observer) && (obj instanceof FunctionAdapter)
                && Objects.equals(getFunctionDelegate(), ((FunctionAdapter) obj).getFunctionDelegate());
    }

    public final int hashCode() {
        return getFunctionDelegate().hashCode();
    }
}
