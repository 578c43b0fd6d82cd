package dev.jalvatia.minuit.draw;

/**
 * Slides an overflowing cut's text one way at a constant speed while hovered, holds at the
 * end, then restarts after a pause.
 *
 * Hovering is polled: each frame the hovered text reports itself, and the clock restarts when
 * a different text reports or the reports stop for a while.
 */
public final class CutScroll {
    static final int SPEED = 30; // px/s
    static final int START_PAUSE_MS = 1000;
    static final int END_PAUSE_MS = 1500;
    // A gap longer than this between polls counts as leaving and restarts the pause.
    private static final long LEFT_MS = 150;

    private static String hovered;
    private static final long[] HOVER = new long[2]; // {since, lastSeen} of the hovered text

    private CutScroll() {}

    /** Pure motion curve: {@code 0} during the pause, then slides up to {@code travel}; clock-free. */
    public static float offset(long ms, int travel) {
        // travel of zero or less means nothing overflows. Before the first pause ends, the result
        // is 0 without needing the cycle math.
        if (travel <= 0 || ms < START_PAUSE_MS) return 0;
        // Example: travel 60 px moves for 2000 ms, so one cycle lasts 1000 + 2000 + 1500 = 4500
        // ms.
        long moving = travel * 1000L / SPEED;
        long t = ms % (START_PAUSE_MS + moving + END_PAUSE_MS);
        if (t < START_PAUSE_MS) return 0;
        // Holds at travel for the rest of the cycle, which is the end pause.
        return Math.min(travel, (t - START_PAUSE_MS) * SPEED / 1000f);
    }

    /**
     * The offset this frame for the hovered text {@code full}; the timeline restarts when the
     * text changes or was not polled within {@link #LEFT_MS}.
     */
    static float offsetOf(String full, int travel, long now) {
        // HOVER also serves as the lock for hovered, so the text and its times always change
        // together.
        synchronized (HOVER) {
            // The timeline restarts on a different text, or when more than 150 ms passed since the
            // last poll.
            if (!full.equals(hovered) || now - HOVER[1] > LEFT_MS) {
                hovered = full;
                HOVER[0] = now;
            }
            HOVER[1] = now;
            return offset(now - HOVER[0], travel);
        }
    }
}
