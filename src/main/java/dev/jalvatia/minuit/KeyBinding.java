package dev.jalvatia.minuit;

import java.util.List;

/**
 * state() and restore() let a caller snapshot a binding before bind(), then put it back.
 */
public interface KeyBinding {
    String keyName();
    /**
     * Defaults to -1 for a binding that does not name a mouse button.
     */
    default int mouseButton() { return -1; }
    boolean isDefault();
    List<String> conflicts();
    /** Whether this binding can hold a modifier ({@link #bind(KeyPress)} records it). Defaults to {@code false}. */
    default boolean supportsModifiers() { return false; }
    /** Whether this binding can hold more than one modifier at once. Defaults to {@code false}. */
    default boolean supportsMultipleModifiers() { return false; }
    void bind(KeyPress press);
    void unbind();
    void reset();
    /** An opaque snapshot of the binding's current state, for {@link #restore}. {@code null} by
     *  default, for a binding with nothing to capture. */
    @Incubating
    default Object state() { return null; }
    /** Restores a snapshot taken by {@link #state()}. A no-op by default. */
    @Incubating
    default void restore(Object state) { }
}
