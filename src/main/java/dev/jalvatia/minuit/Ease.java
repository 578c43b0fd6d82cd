package dev.jalvatia.minuit;

/** Easing curves and interpolants. Pure functions of {@code t} in [0,1] (clamped): no state, no clock. */
public final class Ease {
    private Ease() {
    }

    public static double clamp01(double t) {
        // NaN fails both tests and comes back unchanged.
        return t < 0 ? 0 : t > 1 ? 1 : t;
    }

    public static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    /** {@code t} remapped across the [a,b] window, clamped. */
    public static double window(double t, double a, double b) {
        // If a == b the quotient is infinite, which clamps to 0 or 1. At t == a it is NaN, which
        // passes through.
        return clamp01((t - a) / (b - a));
    }

    /** Linear blend {@code a → b} at {@code t} (not clamped). */
    public static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    /** Cubic ease-out: fast start, decelerating finish. */
    public static double outCubic(double t) {
        double r = 1.0 - clamp01(t);
        return 1.0 - r * r * r;
    }

    public static double inCubic(double t) {
        t = clamp01(t);
        return t * t * t;
    }

    /** Cubic ease-in-out: slow–fast–slow. */
    public static double inOutCubic(double t) {
        t = clamp01(t);
        if (t < 0.5) return 4 * t * t * t;
        // Both halves give 0.5 at t = 0.5, so the curve is continuous there.
        double s = -2 * t + 2;
        return 1 - s * s * s / 2.0;
    }

    /** Sine ease-in-out. */
    public static double inOutSine(double t) {
        return -(Math.cos(Math.PI * clamp01(t)) - 1) / 2.0;
    }

    /**
     * Perlin's quintic smoothstep: {@code 6t⁵ − 15t⁴ + 10t³}. Zero first and second derivative at
     * both ends, so a ramp built on it has no corner at either end, unlike {@link #inOutCubic}.
     */
    public static double smoother(double t) {
        t = clamp01(t);
        return t * t * t * (t * (t * 6 - 15) + 10);
    }
    /** Back ease-out with {@code overshoot}: settles slightly past the target then back. */
    public static double outBack(double t, double overshoot) {
        double u = clamp01(t) - 1;
        // u runs from -1 to 0: t=0 gives 1-(o+1)+o = 0, and t=1 gives 1.
        return 1 + (overshoot + 1) * u * u * u + overshoot * u * u;
    }

    /** Sine hump: 0 at the ends, 1 at the middle. */
    public static double hump(double t) {
        return Math.sin(Math.PI * clamp01(t));
    }

    /**
     * Exponential approach to {@code target} over {@code dt} seconds at {@code rate} per second: a
     * framerate-independent lerp in one closed-form factor.
     */
    public static double approach(double current, double target, double rate, double dt) {
        // Factors multiply across steps, so two steps of dt land where one step of 2*dt would. dt
        // = 0 leaves current unchanged.
        return target + (current - target) * Math.exp(-rate * dt);
    }

    /** An angle in degrees folded into [-180, 180). */
    public static double wrapDegrees(double deg) {
        // Java's % keeps the dividend's sign. 540 becomes 180 and folds to -180; -190 folds to
        // 170.
        double d = deg % 360.0;
        if (d >= 180.0) return d - 360.0;
        if (d < -180.0) return d + 360.0;
        return d;
    }
}
