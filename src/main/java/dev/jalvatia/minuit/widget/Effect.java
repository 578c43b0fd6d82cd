package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Glide;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.Insets;
import dev.jalvatia.minuit.Slide;
import dev.jalvatia.minuit.theme.Palette;

/**
 * One visual response to an {@link On event}. Build one with {@link Effects}:
 *
 * <pre>{@code Effects.lift(1).ms(150)}</pre>
 *
 * <p>Effects are immutable: {@link #ms(int)}, {@link #easing(Glide.Easing)} and {@link #color(Palette.Role)} each
 * return a modified copy.
 */
public final class Effect {

    /** What an effect does. */
    enum Kind {
        /** Move the box by up to this many pixels. */
        LIFT,
        /** Tint the box by this fraction. */
        TINT,
        /** Fade the box in or out during an appear / disappear transit. */
        FADE,
        /** Ease the box into place from the chosen side. */
        SLIDE,
        /** Draw a ring of this thickness while the state holds. */
        OUTLINE,
        /** Twin of {@link #OUTLINE}, drawn as soft stacked rings in the role's color. */
        GLOW,
        /** Grow the box by this many pixels. */
        GROW,
        /** Jolt the box sideways by this many pixels, once. */
        SHAKE,
        /** Radiate a ring out to this many pixels, once, in the role's color. */
        PULSE
    }

    static final int DEFAULT_MS = 90;
    static final int VISIBLE_MS = 300;
    private final Kind kind;
    private final float amount;
    private final int ms;
    private final Glide.Easing easing;
    private final Slide side;

    private final Palette.Role role;

    Effect(Kind kind, float amount, int ms, Glide.Easing easing) {
        this(kind, amount, ms, easing, null, null);
    }

    Effect(Kind kind, float amount, int ms, Glide.Easing easing, Slide side) {
        this(kind, amount, ms, easing, side, null);
    }

    private Effect(Kind kind, float amount, int ms, Glide.Easing easing, Slide side, Palette.Role role) {
        this.side = side;
        this.kind = kind;
        this.amount = amount;
        // Negative durations clamp to 0, and 0 means the value snaps with no tween.
        this.ms = Math.max(0, ms);
        // A null easing falls back to OUT_CUBIC, so easing() never returns null.
        this.easing = easing == null ? Glide.Easing.OUT_CUBIC : easing;
        // The role may stay null here; color(Palette) resolves null to PRIMARY when drawing.
        this.role = role;
    }

    /** How long the tween runs, in milliseconds. {@code 0} snaps straight to the declared value. */
    @Incubating
    public Effect ms(int ms) {
        return new Effect(kind, amount, ms, easing, side, role);
    }

    /** The curve the tween moves along. */
    @Incubating
    public Effect easing(Glide.Easing easing) {
        return new Effect(kind, amount, ms, easing, side, role);
    }

    /** The role whose color this effect draws in (default {@link Palette.Role#PRIMARY}). */
    @Incubating
    public Effect color(Palette.Role role) {
        return new Effect(kind, amount, ms, easing, side, role);
    }

    /** How far this effect draws outside the box's edge, per side, so layouts can reserve room for it. */
    @Incubating
    public Insets bleed() {
        // The pixel reach is the amount rounded to the nearest pixel, so 2.5 reserves 3 px.
        int px = Math.round(amount);
        return switch (kind) {
            // Insets run top, left, right, bottom, so a lift reserves room above and below the
            // box.
            case LIFT -> new Insets(px, 0, 0, px);
            // Only the side the slide comes in from is reserved. For example, a negative dirY
            // reserves the top. This needs side set, which Effects.slide always does.
            case SLIDE -> new Insets(side.dirY() < 0 ? px : 0, side.dirX() < 0 ? px : 0,
                    side.dirX() > 0 ? px : 0, side.dirY() > 0 ? px : 0);
            case OUTLINE, GLOW, GROW, PULSE -> new Insets(px, px, px, px);
            // A shake only moves sideways.
            case SHAKE -> new Insets(0, px, px, 0);
            // TINT and FADE draw inside the box, so they reserve nothing.
            default -> Insets.NONE;
        };
    }

    Kind kind() {
        return kind;
    }

    float amount() {
        return amount;
    }

    int ms() {
        return ms;
    }

    Slide side() {
        return side;
    }

    Glide.Easing easing() {
        return easing;
    }

    /** The effect's color: its own {@link #color} role, else {@link Palette.Role#PRIMARY}. */
    int color(Palette p) {
        return p.get(role == null ? Palette.Role.PRIMARY : role);
    }

}
