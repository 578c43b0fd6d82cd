package dev.jalvatia.minuit.widget;

/**
 * The states a widget hook can name.
 */
public enum On {
    /** Being hovered. */
    HOVER,
    /** Being pressed. */
    PRESS,
    /** Holding focus. */
    FOCUS,
    /** Being chosen now. */
    SELECTED,
    /** Being disabled. */
    DISABLED,
    /** Being shown. */
    APPEAR,
    /** Being hidden. */
    DISAPPEAR
}
