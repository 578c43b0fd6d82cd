package dev.jalvatia.minuit.internal;

/**
 * The bounce curves for the toggle knob's travel and the press pop.
 */
public final class Bounce {

    public static final long KNOB_TRAVEL_MS = 120; // the knob's eased travel
    public static final long KNOB_STEP_MS = 50;    // length of each overshoot and undershoot step
    public static final long KNOB_MS = 220;        // whole animation: the travel, the overshoot, the undershoot
    public static final long POP_MS = 60;          // how long the pop's squash holds
    /** When set, the pop springs back out for one more step after the squash. */
    public static volatile boolean popStyle;

    private Bounce() {}

    /**
     * The knob's offset {@code ms} after it starts moving across {@code run} pixels: an
     * ease-out cubic over the travel, then two pixels past the end, one pixel short, and the
     * settle.
     */
    public static int knob(long ms, int run) {
        // A zero or negative time leaves the knob at its start.
        if (ms <= 0) return 0;
        if (ms < KNOB_TRAVEL_MS) {
            double u = 1 - (double) ms / KNOB_TRAVEL_MS;
            // Worked example: run 20 at 60 ms gives u = 0.5, so 20 * 0.875 = 17.5, rounded to 18.
            return (int) Math.round(run * (1 - u * u * u)); // 1 - pow(1 - t, 3), ease-out cubic
        }
        // From 120 to 169 ms the knob sits at run + 2, from 170 to 219 ms at run - 1, and from 220
        // ms (KNOB_MS) on it rests at run.
        if (ms < KNOB_TRAVEL_MS + KNOB_STEP_MS) return run + 2;
        if (ms < KNOB_TRAVEL_MS + 2 * KNOB_STEP_MS) return run - 1;
        return run;
    }

    /** The pop's offset: -1 for {@code POP_MS}, then with {@link #popStyle} +1 for another {@code POP_MS}, then 0. */
    public static int pop(long ms) {
        if (ms < 0) return 0;
        if (ms < POP_MS) return -1;
        // Without popStyle the offset is 0 from POP_MS on.
        return popStyle && ms < 2 * POP_MS ? 1 : 0;
    }
}
