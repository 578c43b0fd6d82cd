package dev.jalvatia.minuit;

/** The modifier keys held at the moment of a query. */
public interface HeldKeys {
    /** No modifier held. */
    HeldKeys NONE = new HeldKeys() {
        // alt() keeps its default false, so NONE reports no modifier at all.
        @Override public boolean ctrl() { return false; }
        @Override public boolean shift() { return false; }
    };

    /** Whether Ctrl is held. */
    boolean ctrl();

    /** Whether Shift is held. */
    boolean shift();

    /** Whether Alt is held. Defaults to {@code false}. */
    default boolean alt() { return false; }
}
