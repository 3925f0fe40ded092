// Stand-in for Forge's LazyOptional: a capability's value, or none.
package net.minecraftforge.common.util;

import java.util.function.Consumer;

public final class LazyOptional<T> {
    private final T value;

    public LazyOptional(T value) {
        this.value = value;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        if (value != null) {
            consumer.accept(value);
        }
    }
}
