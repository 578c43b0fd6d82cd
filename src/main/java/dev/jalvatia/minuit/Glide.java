package dev.jalvatia.minuit;

import dev.jalvatia.minuit.internal.Maths;
import dev.jalvatia.minuit.internal.Redraw;
import dev.jalvatia.minuit.widget.BaseComponent;

/**
 * A panel's show/hide travel: an eased progress between away ({@code 0}) and shown ({@code 1}),
 * coming in from the direction of a {@link Slide}.
 */
public final class Glide {
    /** The curve applied to the linear progress. Never overshoots. */
    public enum Easing {
        OUT_CUBIC,
        IN_OUT_CUBIC,
        LINEAR;

        /** Applies this curve to a linear progress in [0,1]. */
        public float apply(float t) {
            switch (this) {
                case OUT_CUBIC: return (float) Ease.outCubic(t);
                case IN_OUT_CUBIC: return (float) Ease.inOutCubic(t);
                default: return t;
            }
        }
    }

    private final Slide from;
    private final int durationMs;
    private Easing easing = Easing.OUT_CUBIC;

    /** Target state, linear progress at time {@code at}, and that time ({@code -1} means "start on the next read"). */
    private boolean shown = true;
    private float phase = 1f;
    private long at;

    public Glide(Slide from, int durationMs) {
        this.from = from;
        // At least 1 ms, so phase() never divides by zero.
        this.durationMs = Math.max(1, durationMs);
        // A new glide starts shown at phase 1, so it reads as fully present until hide().
        at = BaseComponent.clock().getAsLong();
    }

    /** The direction this glide travels from. */
    public Slide from() {
        return from;
    }

    public Glide easing(Easing easing) {
        this.easing = easing;
        return this;
    }

    /** Travel in. */
    public void show() {
        retarget(true);
    }

    /** Travel away. */
    public void hide() {
        retarget(false);
    }

    /** Plays the arrival again from its first frame, starting on the next read. */
    public void replay() {
        phase = 0f;
        shown = true;
        // The -1 defers the start to the first read, so time before the first draw is not counted.
        at = -1L;
    }

    /** Jumps straight to {@code shown} without travel. */
    public void snap(boolean shown) {
        this.shown = shown;
        phase = shown ? 1f : 0f;
        at = BaseComponent.clock().getAsLong();
    }

    public boolean shown() {
        return shown;
    }

    /** Whether it is still travelling towards its target. */
    public boolean moving() {
        float p = phase();
        // Calling phase() here also asks for a redraw while travel remains.
        return !still() && p != (shown ? 1f : 0f);
    }

    /** Hidden and at rest. */
    public boolean away() {
        return !shown && !moving();
    }

    /** {@code 1} when shown, {@code 0} when away, or the eased turn between them. */
    public float progress() {
        // With motion off the result jumps straight to the target, whatever the phase.
        if (still()) return shown ? 1f : 0f;
        return easing.apply(phase());
    }

    /** The x offset a panel is drawn at, {@code distance} away from rest when fully away. */
    public float offsetX(float distance) {
        return from.dirX() * distance * (1f - progress());
    }

    public float offsetY(float distance) {
        return from.dirY() * distance * (1f - progress());
    }

    private void retarget(boolean to) {
        if (to == shown) return;
        // This must be read before shown flips, capturing the position under the old direction. A
        // reversal mid-travel then continues from where it is instead of jumping.
        phase = phase();
        at = BaseComponent.clock().getAsLong();
        shown = to;
    }

    private float phase() {
        long now = Redraw.quietClock();
        if (at < 0L) at = now;
        // Step is the elapsed share of the full travel: 50 ms of a 200 ms glide gives 0.25.
        float step = (float) (now - at) / durationMs;
        float p = Maths.clamp(phase + (shown ? step : -step), 0f, 1f);
        // A moving glide needs another frame, or it would stop short of arriving.
        if (p != (shown ? 1f : 0f)) Redraw.ask();
        return p;
    }

    /** Whether motion is switched off entirely. */
    private static boolean still() {
        return MotionStyle.resolve(BaseComponent.reducedMotion(), BaseComponent.playerMotion(),
            null, BaseComponent.screenMotion()) == MotionStyle.NONE;
    }
}
