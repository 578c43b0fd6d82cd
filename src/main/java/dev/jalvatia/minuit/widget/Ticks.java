package dev.jalvatia.minuit.widget;

import java.util.Arrays;
import java.util.function.DoubleFunction;

/**
 * Shared helpers for tick-based widgets: a small label memo keyed on the
 * integer tick, tick range and decimation rules, and periodic wrapping.
 */
final class Ticks {

    /**
     * The 6 in the shift at label() is log2 of RING. Changing RING means changing that shift too.
     */
    private static final int RING = 64; // power of two - the shift below depends on it
    private final long[] keys = new long[RING];
    private final String[] labels = new String[RING];

    Ticks() { clear(); }

    /** Forget every memoized label. */
    void clear() {
        // Long.MIN_VALUE marks an empty slot. A real tick with that key still formats once,
        // because of the null label check.
        Arrays.fill(keys, Long.MIN_VALUE);
        Arrays.fill(labels, null);
    }

    /**
     * The label for one tick, formatting only when the slot holds a
     * different tick.
     *
     * @param unit   the integer tick coordinate
     * @param value  the value to print
     * @param format how to print it - it may return {@code null}
     * @return the stored or freshly formatted label, never {@code null}
     */
    String label(long unit, double value, DoubleFunction<String> format) {
        // The top 6 bits of the multiplied key pick a slot in 0..63, spreading neighbouring ticks
        // across slots.
        int slot = (int) (unit * 0x9E3779B97F4A7C15L >>> (64 - 6));
        // The memo is keyed on the tick only. A different value or format for the same tick
        // returns the old label, so call clear() when the scale or format changes.
        if (keys[slot] != unit || labels[slot] == null) {
            String text = format.apply(value);
            keys[slot] = unit;
            labels[slot] = text == null ? "" : text;
        }
        return labels[slot];
    }

    // ------------------------------------------------------------------ ticking

    /**
     * The first tick at or above a place. The epsilon keeps a tick that
     * lands exactly on the edge from being lost to floating error.
     *
     * @param lo   the lower bound
     * @param unit the distance between ticks - must be positive
     * @return the index of the first tick
     */
    static long first(double lo, double unit) {
        // A quotient like 3.0000000001 would ceil to 4. The epsilon brings it back to 3.
        return (long) Math.ceil(lo / unit - 1e-9);
    }

    /** The last tick at or below a place. */
    static long last(double hi, double unit) {
        // Mirror of first: 2.9999999999 floors to 3, not 2.
        return (long) Math.floor(hi / unit + 1e-9);
    }

    /**
     * Whether this tick gets a label.
     *
     * @param unit  the tick's coordinate
     * @param every the label divisor - {@code 0} or less labels no tick
     * @return {@code true} when the tick is a multiple of the divisor
     */
    static boolean every(long unit, int every) {
        // floorMod keeps negative ticks in step: tick -6 with every 3 is labelled.
        return every > 0 && Math.floorMod(unit, (long) every) == 0;
    }

    // ------------------------------------------------------------------ wrapping

    /**
     * Fold a value into {@code [0, period)}. A period of zero or less means
     * unbounded and returns the value untouched; values within floating
     * error of the period fold to zero.
     */
    static double wrapped(double v, double period) {
        // The negated test also treats a NaN period as unbounded.
        if (!(period > 0d)) return v;
        double r = v % period;
        // Java's % keeps the dividend's sign, so -1 with period 360 becomes 359.
        if (r < 0d) r += period;
        // 359.9999999999 with period 360 folds to 0, so it does not show up as a second tick next
        // to 0.
        return (r == 0d) || (period - r < 1e-9 * period) ? 0d : r;
    }

    /**
     * Distance from {@code centre} to {@code v} around a wrap, choosing
     * the short way round.
     */
    static double delta(double v, double centre, double period) {
        double d = v - centre;
        if (!(period > 0d)) return d;
        d = wrapped(d, period);
        // A wrapped distance of half a period or more goes negative. With period 360 and centre
        // 350, v=10 gives 20 and v=330 gives -20. Exactly half gives -180.
        return d >= period / 2d ? d - period : d;
    }
}
