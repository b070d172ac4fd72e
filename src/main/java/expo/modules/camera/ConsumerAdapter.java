package expo.modules.camera;

import androidx.annotation.NonNull;

import consumer.ValueConsumer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Passes each accepted value to the wrapped Kotlin function unchanged.
 */
final class ConsumerAdapter implements ValueConsumer {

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
