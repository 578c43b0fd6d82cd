package dev.jalvatia.minuit.internal;

/**
 * Counts down how long a toast stays, measured in fully visible time.
 */
public final class ToastTimer {

    private long startMs;
    private boolean restart;
    /** What the last frame left of the countdown. Starts at {@code Long.MAX_VALUE}: nothing has been counted yet. */
    private long leftMs = Long.MAX_VALUE;

    /** Restarts the countdown on the next call to {@link #visible}. */
    public void restart() {
        restart = true;
    }

    /** Advances the countdown to {@code fullyVisibleForMs} of fully visible time and answers
     *  whether the toast still has time left. */
    public boolean visible(long fullyVisibleForMs, int millis, double multiplier) {
        if (restart) {
            // The start is taken on the fully-visible clock, so time spent not fully visible is
            // never counted.
            startMs = fullyVisibleForMs;
            restart = false;
            leftMs = Long.MAX_VALUE; // fresh time — a spent countdown must not stay at zero
        }
        // Frozen once spent: a countdown at zero advances no further.
        if (leftMs > 0) {
            // For example, millis 3000 at multiplier 1.5 allows 4500 ms. After 1000 ms fully
            // visible, 3500 remain. Without a restart, startMs stays 0.
            leftMs = Math.max(0, (long) (millis * multiplier) - (fullyVisibleForMs - startMs));
        }
        return leftMs > 0;
    }

    /** The milliseconds left after the last frame — zero past the end, {@code Long.MAX_VALUE}
     *  before the first frame. */
    public long leftMs() {
        return leftMs;
    }

    /** How long the toast has been fully visible since the countdown started, never negative. */
    public long age(long fullyVisibleForMs) {
        // This is clamped for a fullyVisibleForMs behind the restart point.
        return Math.max(0, fullyVisibleForMs - startMs);
    }
}
