// Stand-in for the game (client options): one option's value.
package net.minecraft.client;

import java.util.function.Consumer;

public final class OptionInstance<T> {
    private final String caption;
    private T value;
    private final Consumer<T> onValueUpdate;

    public OptionInstance(String caption, T initial) {
        this(caption, initial, v -> {});
    }

    public OptionInstance(String caption, T initial, Consumer<T> onValueUpdate) {
        this.caption = caption;
        this.value = initial;
        this.onValueUpdate = onValueUpdate;
    }

    public T get() { return value; }

    public void set(T value) {
        // Unlike the game, the new value is not checked against a set of allowed values.
        if (!value.equals(this.value)) {
            this.value = value;
            onValueUpdate.accept(value);
        }
    }

    public String caption() { return caption; }

    @Override public String toString() { return caption + "=" + value; }
}
