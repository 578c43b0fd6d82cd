package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

/**
 * A visible timer: m:ss, optionally paired with a proportional bar that drains as the time runs
 * out. Construct it with {@link #CountdownComponent(Box, long) a duration}, let {@link #tick()}
 * drive it, and read {@link #done()}/{@link #remainingMs()} back, or supply
 * {@link #onDone(Runnable) a callback} fired exactly once on the tick it hits zero.
 *
 * <h3>Pausing</h3>
 * The countdown never pauses itself — call {@link #pause()} and {@link #resume()} to hold it.
 * While held, {@link #remainingMs()} stays at its snapshot; {@link #paused()} tells the host which
 * state it is in.
 *
 * <h3>Remaining-ms</h3>
 * Computed live, not snapshotted at render: {@code endsAt - clock()}, clamped at zero. So two reads
 * in the same frame can legitimately differ by a millisecond or two — callers needing one
 * consistent value should capture {@link #remainingMs()} once and reuse it.
 *
 * <h3>Host bridging</h3>
 * {@link #restart(long) restart} and {@link #until(long) until} accept a duration or an absolute
 * clock-ms end. {@link #format(long)} is static and pure (no widget state), so callers/tests can
 * reuse it for their own labels.
 */
public class CountdownComponent extends BaseComponent {
    /** Box height for a countdown that shows its bar. */
    public static final int BAR_HEIGHT = 14;
    private static final int BAR_H = 4;
    private static final int DEFAULT_WARN_S = 10;

    private long totalMs;
    /** Live countdown's absolute clock-ms end; ignored while {@link #heldMs} is {@code >= 0}. */
    private long endsAt;
    /** {@code >= 0} while paused — the snapshot {@link #remainingMs()} holds still for. {@code -1} = running. */
    private long heldMs = -1;
    private boolean bar;
    private int warnAtS = DEFAULT_WARN_S;
    private Runnable onDone = () -> {};
    private boolean doneFired;

    private final BarLook look = new BarLook();

    public CountdownComponent(Box box, long durationMs) {
        super(box);
        restart(durationMs);
    }

    /** Restarts the countdown at the given duration from now — also what the constructor delegates to. */
    public CountdownComponent restart(long durationMs) {
        // A negative duration becomes 0, so the countdown is done at once.
        this.totalMs = Math.max(0, durationMs);
        this.endsAt = clock().getAsLong() + totalMs;
        this.heldMs = -1;
        // Restarting re-arms onDone so it fires again for the new run.
        doneFired = false;
        return this;
    }

    /**
     * Sets the countdown to end at the given absolute clock-ms time rather than after a duration from
     * now.
     */
    public CountdownComponent until(long clockMs) {
        long now = clock().getAsLong();
        // An end time already past clamps to 0, so the countdown is done on the next tick.
        return restart(Math.max(0, clockMs - now));
    }

    /** Freezes the countdown: {@link #remainingMs()} holds still at its current value. */
    public CountdownComponent pause() {
        // Pausing twice keeps the first snapshot.
        if (heldMs < 0) heldMs = remainingMs();
        return this;
    }

    /** Resumes a {@link #pause() held} countdown so it keeps draining from where it froze. */
    public CountdownComponent resume() {
        if (heldMs >= 0) {
            // The end is rebuilt from the snapshot: 4000 ms held, resumed at clock 10000, ends at
            // 14000.
            endsAt = clock().getAsLong() + heldMs;
            heldMs = -1;
        }
        return this;
    }

    public boolean paused() { return heldMs >= 0; }

    /** Fires exactly once — on the first tick where {@link #done()} is true. */
    public CountdownComponent onDone(Runnable onDone) {
        this.onDone = onDone == null ? () -> {} : onDone;
        return this;
    }

    /** Also draws a proportional bar along the bottom edge, below the readout. */
    public CountdownComponent bar(boolean bar) {
        this.bar = bar;
        return this;
    }

    /** Remaining seconds at or below which the readout/bar recolour to {@link Palette#warn() warn} (default 10). */
    public CountdownComponent warnAt(int seconds) {
        this.warnAtS = Math.max(0, seconds);
        return this;
    }

    @Override public CountdownComponent active(boolean active) {
        super.active(active);
        return this;
    }

    @Override public CountdownComponent tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    /** Live remaining-ms, or the held snapshot while paused. */
    public long remainingMs() {
        if (heldMs >= 0) return heldMs;
        return Math.max(0, endsAt - clock().getAsLong());
    }

    /**
     * A paused countdown counts as done only if its snapshot is 0.
     */
    public boolean done() { return remainingMs() == 0; }

    /**
     * {@code m:ss}, or {@code h:mm:ss} once at least an hour remains; seconds are rounded up.
     */
    public static String format(long ms) {
        long s = (Math.max(0, ms) + 999) / 1000; // ceiling to whole seconds, so "0:00" genuinely means done
        long hours = s / 3600;
        // For example, 3725000 ms is 3725 s, which formats as "1:02:05"; 1 ms formats as "0:01".
        long minutes = (s / 60) % 60;
        long seconds = s % 60;
        StringBuilder out = new StringBuilder();
        if (hours > 0) {
            out.append(hours).append(':');
            // Minutes are zero-padded only when hours are shown, so 65 s is "1:05".
            if (minutes < 10) out.append('0');
        }
        out.append(minutes).append(':');
        if (seconds < 10) out.append('0');
        return out.append(seconds).toString();
    }

    @Override
    public void tick() {
        // onDone fires only from tick(), never from render or remainingMs(); only restart or until
        // re-arms it.
        if (!doneFired && done()) {
            doneFired = true;
            this.onDone.run();
        }
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        Palette p = t.palette();
        long left = remainingMs();
        String text = format(left);

        int surface = FormLook.surface(p);
        int ink;
        if (!active()) ink = p.disabledText();
        else if (left == 0) ink = FormLook.soft(p);
        else if (left <= warnAtS * 1_000L) ink = FormLook.readable(p.warn(), p.text(), surface);
        else ink = p.text();

        // With a bar, the readout is centred in the top 8 pixels and the bar fills the bottom
        // BAR_H.
        int textH = bar ? 8 : h;
        int textW = TextMeasure.width(text) - 1; // advance minus trailing tracking
        d.text(text, x + (w - textW) / 2, RowLook.textY(y, textH) + textH % 2, ink);

        if (bar) {
            // A zero duration draws an empty bar rather than dividing by zero.
            float share = totalMs == 0 ? 0f : (float) left / totalMs;
            int fill = !active() ? p.disabled() : left <= warnAtS * 1_000L ? p.warn() : p.accent();
            Palette bp = look.palette(p);
            int by = y + h - BAR_H;
            t.frame().bar(d, bp, x, by, w, BAR_H, look.reach(share), fill);
            look.paint(d, bp, x, by, w, BAR_H, 0, 1, x, by);
        }
    }

    /** Marks a locked interval of the bar, from share {@code from} to share {@code to}. */
    @Incubating
    public CountdownComponent locked(float from, float to) {
        look.locked(from, to);
        return this;
    }

    /** The pattern drawn over the locked interval. */
    @Incubating
    public CountdownComponent lockedPattern(FillPattern pattern) {
        look.pattern(pattern);
        return this;
    }

    /** The locked interval's ink. */
    @Incubating
    public CountdownComponent lockedInk(int ink) {
        look.lockInk = ink;
        return this;
    }

    /** The bar's track colour. */
    @Incubating
    public CountdownComponent trackColor(int argb) {
        look.trackColor = argb;
        return this;
    }

    /** Shades the bar's track by the given amount. */
    @Incubating
    public CountdownComponent trackShade(float amount) {
        look.shade(amount);
        return this;
    }
}
