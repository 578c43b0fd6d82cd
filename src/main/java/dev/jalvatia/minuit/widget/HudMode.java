package dev.jalvatia.minuit.widget;

/**
 * HUD verbosity. What a part shows is its own business: it reads the mode and decides.
 */
public enum HudMode
{
    /** Everything. */
    FULL,
    /**
     * The small essentials.
     */
    MINIMAL,
    /**
     * Information that washes in and out on its own (a part shows only while awake).
     */
    IMMERSIVE,
    /** Nothing. */
    HIDDEN
}
