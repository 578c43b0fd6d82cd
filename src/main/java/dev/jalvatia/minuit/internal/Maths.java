/*
 * Clamps ints, longs, floats and doubles into a range: max with the lower bound, then min with the
 * upper.
 */
package dev.jalvatia.minuit.internal;

/** Clamps with the overloads of Java 21's {@code Math.clamp}; callers never pass min above max. */
public final class Maths {
    private Maths() {
    }

    public static int clamp(long value, int min, int max) {
        // The long result lies between two int bounds, so the cast to int never wraps.
        return (int) Math.min(max, Math.max(value, min));
    }

    public static long clamp(long value, long min, long max) {
        return Math.min(max, Math.max(value, min));
    }

    public static float clamp(float value, float min, float max) {
        // A NaN value comes back as NaN, since Math.max and Math.min return NaN when either
        // argument is NaN.
        return Math.min(max, Math.max(value, min));
    }

    public static double clamp(double value, double min, double max) {
        return Math.min(max, Math.max(value, min));
    }
}
