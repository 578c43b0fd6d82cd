package dev.jalvatia.minuit;

import dev.jalvatia.minuit.widget.ButtonComponent;

/**
 * Interface sounds. Every method defaults to a no-op, or to {@link #click} for {@link #deny} and
 * {@link #press}, so an implementation overrides only what it wants to hear.
 */
public interface UiSound {
    /** Routine chrome (tab, button, menu). */
    default void click() {}

    /** A smaller affordance. */
    default void tap() {}

    /** A slider/motion step: {@code frac} places the pitch within the travel range. */
    default void tick(float frac) {}

    /** A panel landing. */
    default void land() {}

    /** A confirmation. */
    default void confirm() {}

    /** A refusal. Defaults to {@link #click()}. */
    @Incubating
    default void deny() { click(); }

    /** A press of a button with the given {@link ButtonComponent.Role}. Defaults to {@link #click()}. */
    @Incubating
    default void press(ButtonComponent.Role role) { click(); }

    /** Plays nothing. */
    UiSound NONE = new UiSound() {
    };
}
