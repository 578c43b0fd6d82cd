package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Glide;
import dev.jalvatia.minuit.Insets;
import dev.jalvatia.minuit.Slide;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.internal.Redraw;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

/**
 * The runtime side of a style's effects: which effects are declared per {@link On event}, the per-frame tween of
 * each, the appear / disappear transit, and the one-shot fired effects (shake, pulse, glow).
 *
 * <p>Runners are held positionally, per event, aligned with that event's effect array. A runner that gets a new
 * target takes its start from the tween's current value, so a reversal mid-flight is continuous.
 */
final class EffectSet {
    /**
     * Sizes the per-event arrays, which are indexed by On ordinal.
     */
    private static final int STATES = On.values().length;

    /** Declared effects per event; {@code null} where nothing is declared. */
    private final Effect[][] declared = new Effect[STATES][];

    /** Live tween state, parallel to {@link #declared}; allocated per declaration, never per step. */
    private final Runner[][] runners = new Runner[STATES][];

    /** This frame's lift, in pixels. */
    int lift;
    /**
     * This frame's tint fraction: the strongest held TINT, after easing.
     */
    float tint;
    /** This frame's growth, in pixels. */
    int grow;
    /** The strongest OUTLINE this frame. */
    Effect outline;
    /**
     * Thickness of that ring, in pixels.
     */
    int outlinePx;
    /** How present that ring is (0..1). */
    float outlineIn;
    /** The strongest GLOW this frame, twin of the outline trio. */
    Effect glow;
    int glowPx;
    float glowIn;
    /** Lazy: cleared whenever the declared or fired effects change. */
    private Insets bleed;

    /** The fired effects in flight since {@link #firedAt}; null when nothing is playing. */
    private Effect[] fired;

    /**
     * Time the fired effects started, in the same millisecond units as Effect.ms().
     */
    private long firedAt;
    /** This frame's SHAKE offset; zero when no shake is running. */
    int shakeDx;

    /**
     * The pulse drawn this frame; null unless one is running and not still. A later pulse in the
     * fired list overrides an earlier one.
     */
    Effect pulse;
    int pulsePx;
    float pulseIn;

    /** A shake drawn while still: a thin ring in the BAD color instead of movement. */
    private static final Effect SHAKE_STILL = Effects.outline(1).color(Palette.Role.BAD);

    /** A fresh set with the same declarations but its own runners. */
    EffectSet fresh() {
        // Declaration arrays are shared, since set() replaces them rather than editing them. The
        // runners are new, so the copy's tweens start at rest.
        EffectSet copy = new EffectSet();
        for (int s = 0; s < STATES; s++) {
            if (declared[s] != null) {
                copy.declared[s] = declared[s];
                copy.runners[s] = new Runner[declared[s].length];
                for (int i = 0; i < declared[s].length; i++) copy.runners[s][i] = new Runner();
            }
        }
        return copy;
    }

    /** Is anything declared on this event? */
    boolean has(On on) {
        return declared[on.ordinal()] != null;
    }

    /* ===== the appear / disappear transit ===== */
    /**
     * While the transit runs, {@link #dx}/{@link #dy}/{@link #alpha} hold the latest step's output and
     * {@link #leaving} tells which way it is running.
     */
    private Glide transit;

    boolean leaving;
    float alpha = 1f;
    int dx, dy;

    /** Start the appear ({@code in}) or disappear transit; reverses a running one in place. */
    void start(boolean in) {
        // With nothing declared for this direction, the transit ends at once and the box shows at
        // rest.
        Effect[] list = declared[(in ? On.APPEAR : On.DISAPPEAR).ordinal()];
        if (list == null) {
            endTransit();
            return;
        }
        // A running glide is reused so a reversal carries on from its current position instead of
        // jumping.
        if (transit != null) {
            // reversal mid-flight: the running glide carries on from where it is
            if (in) transit.show();
            else transit.hide();
            leaving = !in;
            return;
        }
        // The transit lasts as long as the longest effect. The last SLIDE sets the side, and DOWN
        // is used when there is none.
        int ms = 0;
        Slide side = Slide.DOWN;
        for (Effect e : list) {
            ms = Math.max(ms, e.ms());
            if (e.kind() == Effect.Kind.SLIDE) {
                side = e.side();
            }
        }
        // All-zero durations mean there is nothing to animate, so the end state applies now.
        if (ms == 0) {
            endTransit();
            return;
        }
        // Only the first declared effect's easing shapes the whole transit.
        transit = new Glide(side, ms).easing(list[0].easing());
        if (in) {
            transit.replay();
        } else {
            transit.hide();
        }
        leaving = !in;
    }

    /** True while a disappear transit is still running. */
    boolean leavingOn() {
        return transit != null && leaving && !transit.away();
    }

    boolean transitOn() {
        return transit != null;
    }

    boolean inTransit() {
        return transit != null && (!transit.shown() || transit.moving());
    }

    /** Advance the transit one frame, or end it at once when {@code jump} is set or the glide has stopped. */
    void stepTransit(boolean jump) {
        Glide g = transit;
        // Requires a running transit (see transitOn()); a jump or a stopped glide resets alpha and
        // offsets.
        if (jump || !g.moving()) {
            endTransit();
            return;
        }
        float p = g.progress();
        // The list is picked by which way the glide is heading, not by leaving, so a reversal
        // switches effects too.
        Effect[] list = declared[(g.shown() ? On.APPEAR : On.DISAPPEAR).ordinal()];
        alpha = 1f;
        dx = 0;
        dy = 0;
        if (list != null) {
            for (Effect e : list) {
                if (e.kind() == Effect.Kind.FADE) {
                    // Alpha follows progress directly; the FADE amount is not used.
                    alpha = p;
                } else if (e.kind() == Effect.Kind.SLIDE) {
                    // the offset shrinks to the rest position as the transit completes
                    float off = e.amount() * (1f - p);
                    dx = Math.round(e.side().dirX() * off);
                    dy = Math.round(e.side().dirY() * off);
                }
            }
        }
    }

    private void endTransit() {
        transit = null;
        leaving = false;
        alpha = 1f;
        dx = 0;
        dy = 0;
    }

    /** Declare one event's effects; nulls are dropped and the rest keep their order. */
    void set(On on, Effect[] effects) {
        // Any redeclaration invalidates the cached bleed.
        bleed = null;
        int i = on.ordinal();
        int n = 0;
        for (Effect e : effects) {
            if (e != null) n++;
        }
        // An empty or all-null array clears the event, so has() turns false.
        if (n == 0) {
            declared[i] = null;
            runners[i] = null;
            return;
        }
        Effect[] kept = new Effect[n];
        // Fresh runners, so a redeclared event starts its tweens at rest.
        Runner[] run = new Runner[n];
        int k = 0;
        for (Effect e : effects) {
            if (e != null) {
                kept[k] = e;
                run[k++] = new Runner();
            }
        }
        declared[i] = kept;
        runners[i] = run;
    }

    /** Nothing declared and nothing fired. */
    boolean empty() {
        if (fired != null) return false;
        for (Effect[] e : declared) {
            if (e != null) return false;
        }
        return true;
    }

    /** How far the declared and fired effects draw outside the box's edge, per side. */
    Insets bleed() {
        if (bleed == null) {
            int top = 0, left = 0, right = 0, bottom = 0;
            // the extra pass (s == STATES) folds in the fired effects
            for (int s = 0; s <= STATES; s++) {
                Effect[] list = s < STATES ? declared[s] : fired;
                if (list == null) continue;
                for (Effect e : list) {
                    Insets b = e.bleed();
                    top = Math.max(top, b.top());
                    left = Math.max(left, b.left());
                    right = Math.max(right, b.right());
                    bottom = Math.max(bottom, b.bottom());
                }
            }
            bleed = new Insets(top, left, right, bottom);
        }
        return bleed;
    }

    int bleedTop() {
        return bleed().top();
    }

    int bleedBottom() {
        return bleed().bottom();
    }

    /** How far this frame's effects reach outside the box. */
    int outward() {
        // Rings only count when their effect is set, since the px fields can hold stale numbers.
        int rings = Math.max(outline == null ? 0 : outlinePx, glow == null ? 0 : glowPx);
        return Math.max(Math.max(grow, Math.abs(shakeDx)), Math.max(rings, pulse == null ? 0 : pulsePx));
    }

    /**
     * Advance every state effect for this frame from the {@code held} event flags (one bit per {@link On} ordinal)
     * and store the combined result in the fields. Returns whether anything is still moving.
     */
    boolean step(FrameStyle frame, int held, boolean jump, boolean bouncy, long now) {
        // held carries one bit per On ordinal; the shift binds tighter than &.
        boolean pressed = (held & 1 << On.PRESS.ordinal()) != 0;
        int liftNow = 0;
        int growNow = 0;
        float tintNow = 0f;
        Effect outlineNow = null;
        int outlinePxNow = 0;
        float outlineInNow = 0f;
        Effect glowNow = null;
        int glowPxNow = 0;
        float glowInNow = 0f;
        boolean moving = false;
        for (int s = 0; s < STATES; s++) {
            Effect[] list = declared[s];
            // APPEAR and later are handled by the transit
            if (list == null || s >= On.APPEAR.ordinal()) continue;
            boolean holds = (held & 1 << s) != 0;
            for (int i = 0; i < list.length; i++) {
                Effect e = frame.effectFor(list[i]);
                if (e == null) continue;
                Runner r = runners[s][i];
                switch (e.kind()) {
                    case LIFT -> {
                        // a hover lift drops while pressed
                        boolean on = holds && (s != On.HOVER.ordinal() || !pressed);
                        // bouncy applies only to LIFT and GROW. The rings below always pass false.
                        float v = r.tween(on ? e.amount() : 0f, e, jump, bouncy, now);
                        liftNow = Math.max(liftNow, Math.round(v));
                        moving |= r.moving;
                    }
                    case GROW -> {
                        float v = r.tween(holds ? e.amount() : 0f, e, jump, bouncy, now);
                        growNow = Math.max(growNow, Math.round(v));
                        moving |= r.moving;
                    }
                    case OUTLINE, GLOW -> {
                        // Rings tween their presence from 0 to 1; the thickness stays fixed at the
                        // effect's px.
                        float v = r.tween(holds ? 1f : 0f, e, jump, false, now);
                        moving |= r.moving;
                        int px = Math.round(e.amount());
                        if (v > 0f && px > 0) {
                            // The thickest ring wins; at equal thickness, the more present one
                            // wins.
                            if (e.kind() == Effect.Kind.OUTLINE && (outlineNow == null || px > outlinePxNow
                                    || (px == outlinePxNow && v > outlineInNow))) {
                                outlineNow = e;
                                outlinePxNow = px;
                                outlineInNow = v;
                            } else if (e.kind() == Effect.Kind.GLOW && (glowNow == null || px > glowPxNow
                                    || (px == glowPxNow && v > glowInNow))) {
                                glowNow = e;
                                glowPxNow = px;
                                glowInNow = v;
                            }
                        }
                    }
                    case TINT -> {
                        // TINT uses the fade ramp rather than a tween. It restarts at 0 on every
                        // hold change and adds nothing once released, so the tint drops at once.
                        float f = r.fade(holds, e.ms(), jump, now);
                        if (holds) {
                            tintNow = Math.max(tintNow, e.amount() * e.easing().apply(f));
                            moving |= f < 1f;
                        }
                    }
                    default -> {}
                }
            }
        }
        // Fields are written only after the loop, so they never hold a half-built frame.
        lift = liftNow;
        grow = growNow;
        tint = tintNow;
        outline = outlineNow;
        outlinePx = outlinePxNow;
        outlineIn = outlineInNow;
        glow = glowNow;
        glowPx = glowPxNow;
        glowIn = glowInNow;
        if (moving) {
            Redraw.ask();
        }
        return moving;
    }

    /** Play these effects now, replacing any that are still running; nulls are dropped. */
    void fire(Effect[] effects, long now) {
        int n = 0;
        for (Effect e : effects) {
            if (e != null) n++;
        }
        Effect[] kept = new Effect[n];
        int k = 0;
        for (Effect e : effects) {
            if (e != null) kept[k++] = e;
        }
        // An all-null array stops anything that was playing.
        fired = n == 0 ? null : kept;
        firedAt = now;
        bleed = null;
    }

    /** Advance the fired effects for this frame; with {@code still} they are drawn without motion. Returns whether
     * any is still running. */
    boolean stepFired(dev.jalvatia.minuit.theme.FrameStyle frame, boolean still, long now) {
        // Shake and pulse reset each frame. Glow and outline keep what step() wrote and are only
        // overridden, so step() must run first in a frame.
        shakeDx = 0;
        pulse = null;
        if (fired == null) return false;
        // Clamped so a clock that reads earlier than firedAt counts as age 0.
        long age = Math.max(0, now - firedAt);
        boolean running = false;
        for (Effect asked : fired) {
            Effect e = frame.effectFor(asked);
            // Because age is never negative, a zero-ms effect is always skipped, which also keeps
            // the division below from dividing by zero.
            if (e == null || age >= e.ms()) continue;
            running = true;
            float t = (float) age / e.ms();
            int px = Math.round(e.amount());
            switch (e.kind()) {
                case GLOW -> {
                    // A fired glow starts fully present and eases out; when still, it holds at
                    // full.
                    float in = still ? 1f : 1f - e.easing().apply(t);
                    if (glow == null || px > glowPx || (px == glowPx && in > glowIn)) {
                        glow = e;
                        glowPx = px;
                        glowIn = in;
                    }
                }
                case SHAKE -> {
                    if (still) {
                        // a still shake shows as a thin BAD ring unless a thicker outline is already drawn
                        if (outline == null || outlinePx <= 1) {
                            outline = SHAKE_STILL;
                            outlinePx = 1;
                            outlineIn = 1f;
                        }
                    } else {
                        // four keyframes over the shake's duration: right, left, 1px right, rest
                        int step = Math.min(3, (int) (t * 4f));
                        shakeDx = step == 0 ? px : step == 1 ? -px : step == 2 ? 1 : 0;
                    }
                }
                case PULSE -> {
                    if (!still) {
                        pulse = e;
                        // The ring grows from 1 px out to px. For px 5 at eased 0.5, that is 1 + 2
                        // = 3.
                        pulsePx = 1 + Math.round((px - 1) * e.easing().apply(t));
                        pulseIn = 1f - t;
                    }
                }
                default -> {}
            }
        }
        // Once everything has expired, dropping fired and the bleed cache lets the reserved room
        // shrink back.
        if (!running) {
            fired = null;
            bleed = null;
            return false;
        }
        dev.jalvatia.minuit.internal.Redraw.ask();
        return true;
    }

    /** Is anything contributing a paint effect this frame? */
    boolean shows() {
        return lift != 0 || grow != 0 || tint != 0f || outline != null || glow != null || shakeDx != 0 || pulse != null;
    }

    /** Draw the ring-type effects (glow, outline, pulse) around {@code (x, y, w, h)}. */
    static void drawRings(Draw d, Theme theme, EffectSet s, int x, int y, int w, int h) {
        if (s.glow == null && s.outline == null && s.pulse == null) return;
        FrameStyle frame = theme.frame();
        Palette p = theme.palette();
        if (s.glow != null) {
            // Stacked rings overlap, so the inner ones add up. For glowPx 3 at glowIn 0.5, each
            // ring gets alpha 36.
            int each = Math.round(GLOW_ALPHA * s.glowIn);
            int color = s.glow.color(p);
            for (int k = s.glowPx; k >= 1; k--) {
                frame.ringAround(d, p, x, y, w, h, k, Shapes.alpha(color, each));
            }
        }
        if (s.outline != null) {
            frame.ringAround(d, p, x, y, w, h, s.outlinePx, Shapes.alpha(s.outline.color(p), Math.round(255 * s.outlineIn)));
        }
        if (s.pulse != null) {
            // The pulse ring sits r pixels outside the box on every side; at pulsePx 1 it lies on
            // the box.
            int r = s.pulsePx - 1;
            frame.ringAround(d, p, x - r, y - r, w + 2 * r, h + 2 * r, 1, Shapes.alpha(s.pulse.color(p), Math.round(255 * s.pulseIn)));
        }
    }

    /** Alpha of each stacked glow ring at full strength. */
    private static final int GLOW_ALPHA = 72;

    /** One effect's tween state, held per (state, effect) position. */
    static final class Runner {
        private float from, to;
        private long start;
        boolean moving;
        private boolean on;
        private float fade;
        private long lastFrame = -1;
        private boolean swing;   // overshoot by 1px briefly at the end of a rising tween

        /** Start a tween when the target changes and return this frame's value. {@code jump} snaps to the target. */
        float tween(float target, Effect e, boolean jump, boolean bouncy, long now) {
            // A new tween starts only when the target changes, compared exactly.
            if (target != to) {
                // The current value is sampled before the target changes, so a reversal starts
                // from where the tween is.
                float was = value(e, jump, now);
                to = target;
                if (was != to && !jump && e.ms() != 0) {
                    from = was;
                    start = now;
                    moving = true;
                    // Only rising tweens overshoot; falling ones settle directly.
                    swing = bouncy && to > from;
                } else {
                    moving = false;
                    swing = false;
                    from = to;
                }
            }
            return value(e, jump, now);
        }

        private float value(Effect e, boolean jump, long now) {
            if (!moving) return to;
            float t = (float) (now - start) / e.ms();
            if (jump || t >= 1f) {
                // a swinging tween holds 1px past its target for 60 ms before settling
                if (swing && !jump && now - start - e.ms() < 60) return to + 1f;
                moving = false;
                return to;
            }
            float inv = 1f - Math.max(0f, t);
            // OUT_CUBIC inlined as (1-t)^3
            float rest = e.easing() == Glide.Easing.OUT_CUBIC ? inv * inv * inv : 1f - e.easing().apply(Math.max(0f, t));
            return to + (from - to) * rest;
        }

        /** Ramp from 0 toward 1 over {@code ms}, restarting from 0 whenever {@code held} changes. */
        float fade(boolean held, int ms, boolean jump, long now) {
            // The first call adds nothing. Later calls add the time since the previous call, so
            // the ramp depends on calls, not on a start time.
            long elapsed = lastFrame < 0 ? 0 : Math.max(0, now - lastFrame);
            lastFrame = now;
            if (held != on) {
                on = held;
                fade = 0f;
            }
            // Example at 90 ms with frames 30 ms apart: 0, 0.33, 0.67, 1.
            fade = jump || ms == 0 ? 1f : Math.min(1f, fade + (float) elapsed / ms);
            return fade;
        }
    }

}
