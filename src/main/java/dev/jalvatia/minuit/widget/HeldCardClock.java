package dev.jalvatia.minuit.widget;

/**
 * Presence clock for a held card: a change of the held value shows the card at full
 * alpha for {@link #HOLD_MS}, after which it fades out. The first value seen after a
 * start or a long gap between offers only seeds the key and shows nothing.
 */
final class HeldCardClock {

    static final long HOLD_MS = 2000;   // full alpha for this long after a change
    static final long GAP_MS = 1000;   // a gap between offers longer than this restarts seeding
    private static final long NEVER = Long.MIN_VALUE;   // "no reference time"

    private String key;   // the current held value; null while nothing is held
    private boolean started;   // false until a seed observation has been taken
    private long shownAt = NEVER;   // when the held value last changed
    private long lastSeen = NEVER;   // time of the last offer

    /** Feed one observation of the held value. */
    void offer(String held, long now) {
        // a long gap between offers means the next value is a seed again
        if (lastSeen != NEVER && now - lastSeen > GAP_MS) {
            started = false;
        }
        lastSeen = now;
        // Dropping the held value ends any showing card. Marking the clock started makes the next
        // non-null value count as a real change that shows.
        if (held == null) {
            key = null;
            shownAt = NEVER;
            started = true;   // the next value counts as a real change
            return;
        }
        // A seed value is recorded without setting shownAt, so nothing shows for it.
        if (!started) {
            started = true;   // the first value is a seed, not a change
            key = held;
            return;
        }
        // Repeating the same value keeps the original shownAt, so steady offers never extend the
        // hold.
        if (!held.equals(key)) {
            key = held;
            shownAt = now;
        }
    }

    /** The entry should still exist: either inside its hold, or still fading out. */
    boolean alive(long now, boolean reducedMotion) {
        return alpha(now, reducedMotion) > 0f;
    }

    /**
     * Full alpha through the hold, then the leave falloff — except under reduced
     * motion, which has no leave and simply disappears.
     */
    float alpha(long now, boolean reducedMotion) {
        // A time earlier than shownAt is treated as not shown rather than giving a negative
        // elapsed time.
        if (shownAt == NEVER || now < shownAt) {
            return 0f;
        }
        long t = now - shownAt;
        if (t < HOLD_MS) {
            return 1f;
        }
        if (reducedMotion) {
            return 0f;
        }
        // The fade covers 300 ms after the hold ends. For example, t=2100 leaves 200 ms, and at
        // t=2300 or later alpha is 0.
        long left = HOLD_MS + 300 - t;   // 300 ms leave after the hold
        return left <= 0 ? 0f : ToastArt.leaveAlpha(left);
    }

    /** Hide the card until the held value changes again. */
    void hide() {
        // The key is kept, so offering the same value again does not reshow the card. Only a
        // different value does.
        shownAt = NEVER;
    }
}
