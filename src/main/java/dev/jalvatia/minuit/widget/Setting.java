package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.KeyBinding;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

// One named option: how to read it, write it, and whether it still holds
// its default.
public final class Setting<T> {
    private final String id;
    private final Supplier<T> defaultValue;
    private final Supplier<T> get;
    private final Consumer<T> set;
    private SettingsModel model;

    private Setting(String id, Supplier<T> defaultValue,
                    Supplier<T> get, Consumer<T> set) {
        this.id = Objects.requireNonNull(id, "id");
        // This is never null. of() wraps even a null default in a supplier, and withLiveDefault
        // rejects null.
        this.defaultValue = defaultValue;
        this.get = Objects.requireNonNull(get, "get");
        this.set = Objects.requireNonNull(set, "set");
    }

    // A setting with a constant default.
    public static <T> Setting<T> of(String id, T defaultValue,
                                    Supplier<T> get, Consumer<T> set) {
        // The default value itself may be null; isDefault compares it with Objects.equals.
        return new Setting<>(id, () -> defaultValue, get, set);
    }

    // A setting whose default is read anew each time it is needed.
    static <T> Setting<T> withLiveDefault(String id, Supplier<T> defaultValue,
                                          Supplier<T> get, Consumer<T> set) {
        return new Setting<>(id, Objects.requireNonNull(defaultValue, "defaultValue"),
                             get, set);
    }

    public String id() {
        return id;
    }

    public T defaultValue() {
        return defaultValue.get();
    }

    public T get() {
        return get.get();
    }

    // Writes the value and notifies the attached model, if any.
    public void set(T value) {
        set.accept(value);
        // The model stays null until attach, so an unattached setting writes silently.
        if (model != null) model.changed();
    }

    // Key bindings answer for themselves; other values are compared with
    // the default.
    public boolean isDefault() {
        T current = get();
        // The test is on the current value, so key bindings use their own default state and the
        // default supplier is not consulted.
        if (current instanceof KeyBinding binding) {
            return binding.isDefault();
        }
        return Objects.equals(current, defaultValue.get());
    }

    // Resets to the default without notifying the model.
    void resetQuietly() {
        T current = get();
        if (current instanceof KeyBinding binding) {
            // A key binding is reset in place; the setter is not called for it.
            binding.reset();
        } else {
            set.accept(defaultValue.get());
        }
    }

    // Writes the value without notifying the model.
    void setQuietly(T value) {
        set.accept(value);
    }

    // A setting may belong to only one model.
    void attach(SettingsModel model) {
        // Attaching the same model again is allowed. Only a second, different model is refused.
        if (this.model != null && this.model != model) {
            throw new IllegalStateException(
                    "setting " + id + " already belongs to another model");
        }
        this.model = model;
    }
}
