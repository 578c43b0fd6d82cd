package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.widget.BaseComponent;

/**
 * A flag asking for another frame to be drawn.
 */
public final class Redraw {
    private Redraw() {
    }

    private static boolean asked;

    /**
     * Reads the component clock, leaving the request flag as it was before the read.
     */
    public static long quietClock() {
        // Restoring the flag means reading the clock neither leaves a request behind nor clears
        // one.
        boolean was = asked;
        long now = BaseComponent.clock().getAsLong();
        asked = was;
        return now;
    }

    /**
     * Requests another frame.
     */
    public static void ask() {
        asked = true;
    }

    /**
     * Reads and clears the request.
     */
    public static boolean take() {
        // Each request is reported to one taker only.
        boolean was = asked;
        asked = false;
        return was;
    }
}
