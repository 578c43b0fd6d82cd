package dev.jalvatia.minuit.internal;

/**
 * Counts reloads of the theme registry. A cache built from the themes stays valid as long
 * as this number is unchanged.
 */
public final class ThemeGeneration {

    private static volatile int value;

    private ThemeGeneration() {
    }

    /**
     * Compare with the value saved when a cache was built; a difference means rebuild.
     */
    public static int get() {
        return value;
    }

    /** The registry changed. */
    public static void bump() {
        value++;
    }
}
