package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Glide;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.Slide;

/**
 * Factory for {@link Effect}s. Most use {@link Effect#DEFAULT_MS}; shake and pulse have their own durations.
 */
public final class Effects {
    /**
     * 240 ms gives the shake's four keyframes 60 ms each.
     */
    private static final int SHAKE_MS = 240;
    private static final int PULSE_MS = 450;

    private Effects() {}

    @Incubating
    public static Effect lift(int px) {
        // Negative sizes clamp to 0, which gives an effect that moves nothing and reserves no
        // room.
        return new Effect(Effect.Kind.LIFT, Math.max(0, px), Effect.DEFAULT_MS, Glide.Easing.OUT_CUBIC);
    }

    @Incubating
    public static Effect tint(float strength) {
        return new Effect(Effect.Kind.TINT, Math.max(0f, strength), Effect.DEFAULT_MS, Glide.Easing.OUT_CUBIC);
    }

    @Incubating
    public static Effect outline(int px) {
        return new Effect(Effect.Kind.OUTLINE, Math.max(0, px), Effect.DEFAULT_MS, Glide.Easing.OUT_CUBIC);
    }

    /** A soft {@link #outline} in the role's color; same tween as the outline. */
    @Incubating
    public static Effect glow(int px) {
        return new Effect(Effect.Kind.GLOW, Math.max(0, px), Effect.DEFAULT_MS, Glide.Easing.OUT_CUBIC);
    }

    @Incubating
    public static Effect grow(int px) {
        return new Effect(Effect.Kind.GROW, Math.max(0, px), Effect.DEFAULT_MS, Glide.Easing.OUT_CUBIC);
    }

    /** Jolt the box sideways by {@code px}, once. LINEAR, because the shake steps through fixed keyframes. */
    @Incubating
    public static Effect shake(int px) {
        // At least 1 px, so a shake always jolts.
        return new Effect(Effect.Kind.SHAKE, Math.max(1, px), SHAKE_MS, Glide.Easing.LINEAR);
    }

    /** Radiate a ring {@code px} out once, in the role's color. */
    @Incubating
    public static Effect pulse(int px) {
        // At least 1 px; at exactly 1, the pulse ring stays on the box edge and only fades.
        return new Effect(Effect.Kind.PULSE, Math.max(1, px), PULSE_MS, Glide.Easing.OUT_CUBIC);
    }

    @Incubating
    public static Effect fade() {
        // The amount is unused: the transit's alpha follows its progress.
        return new Effect(Effect.Kind.FADE, 1f, Effect.DEFAULT_MS, Glide.Easing.OUT_CUBIC);
    }

    /** Ease the box into place from {@code from} (default {@link Slide#DOWN}), starting {@code px} pixels out. */
    @Incubating
    public static Effect slide(Slide from, int px) {
        // A null side becomes DOWN, so bleed() and the transit always have a direction.
        return new Effect(Effect.Kind.SLIDE, Math.max(0, px), Effect.DEFAULT_MS, Glide.Easing.OUT_CUBIC, from == null ? Slide.DOWN : from);
    }

}
