package dev.jalvatia.minuit.internal.port;

import java.util.function.DoubleSupplier;

/**
 * The minuit-wide camera-roll value. A value is written with {@link #degrees(float)};
 * a registered {@link #source(DoubleSupplier)} takes precedence over it while it
 * answers a finite value.
 */
public final class CameraRoll {
    private static float degrees;
    private static volatile DoubleSupplier source;

    private CameraRoll() { }

    /** Camera roll in degrees: the source's value when set and finite, otherwise the written one. */
    public static float degrees() {
        // Read the volatile source once, so the null check and the call use the same supplier even
        // if another thread replaces it in between.
        DoubleSupplier s = source;
        if (s != null) {
            double v = s.getAsDouble();
            // A NaN or infinite answer falls through to the written value instead of reaching the
            // caller.
            if (Double.isFinite(v)) return (float) v;
        }
        return degrees;
    }

    /** Writes the roll read while no source gives a finite value. */
    public static void degrees(float roll) {
        degrees = roll;
    }

    /**
     * Registers an external source for {@link #degrees()}. Pass {@code null} to
     * fall back to the written value.
     */
    public static void source(DoubleSupplier rollSource) {
        source = rollSource;
    }
}
