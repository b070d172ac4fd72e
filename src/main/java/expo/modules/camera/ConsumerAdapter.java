/*
 * Lets a Kotlin one-argument function be passed where an AndroidX Consumer is expected, forwarding
 * each accepted value to it.
 */
package expo.modules.camera;

import androidx.annotation.NonNull;

import androidx.core.util.Consumer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

final class ConsumerAdapter implements Consumer {

    @NonNull
    private final Function1<Object, Unit> function;

    ConsumerAdapter(@NonNull Function1<Object, Unit> function) {
        this.function = function;
    }

    @Override
    public final void accept(Object obj) {
        this.function.invoke(obj);
    }
}
