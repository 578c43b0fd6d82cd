package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

/**
 * The look every {@linkplain Surface surface} paints: how far the backdrop is dimmed, how the
 * card is backed and framed, and the tween that animates it.
 */
final class SurfaceLook {
    private SurfaceLook() { }

    /** Height of a line of text. */
    static final int FONT_H = 8;

    /** The strip's height: one line plus two pixels. */
    static final int LINE = FONT_H + 2;

    /**
     * Opacity of the modal scrim: just dim enough that the backdrop stops competing, not so
     * much that it hides what is behind the dialog.
     */
    static final int DIM_ALPHA = 160;

    /**
     * Back a translucent {@linkplain Palette#surface() surface} with its opaque colour, inset
     * from the edges and kept inside the frame's {@linkplain FrameStyle#corner() corners}.
     * An opaque surface, or a card too small for its corners, gets nothing.
     */
    static void backing(Draw d, Theme t, int x, int y, int w, int h) {
        int surface = t.palette().surface();
        // A top byte of 0xFF means the surface is fully opaque.
        if ((surface >>> 24) == 0xFF) {
            return;                           // already opaque: nothing to back
        }
        int solid = surface | 0xFF000000;
        // At least 1, so the fills below always stay one pixel in from the outer edge.
        int corner = Math.max(1, t.frame().corner());
        // A corner of 3 on a 6-wide card leaves no centre, so nothing is drawn.
        if (w <= 2 * corner || h <= 2 * corner) {
            return;                           // too small to leave any centre solid
        }
        // The centre column plus the two side strips cover everything except the corner squares,
        // which stay unpainted under the rounded frame.
        d.fill(x + corner,     y + 1,           x + w - corner, y + h - 1,       solid);  // centre
        d.fill(x + 1,          y + corner,      x + corner,     y + h - corner,  solid);  // left
        d.fill(x + w - corner, y + corner,      x + w - 1,      y + h - corner,  solid);  // right
    }

    /** Draw a floating surface with the theme frame's popup look. */
    static void floating(Draw d, Theme t, int x, int y, int w, int h) {
        t.frame().popup(d, t.palette(), x, y, w, h);
    }

    /** The ink a surface draws over an {@code under} canvas. */
    static int bestInk(Palette p, int under) {
        return Ink.on(p, under);
    }

    /** The ink to draw text with over an {@code under} fill. */
    static int textOn(Palette p, int under) {
        return Ink.on(p, under);
    }

    /**
     * One value easing toward its latest {@link #go target} over {@link #ms} milliseconds on
     * {@linkplain BaseComponent#clock the clock}, with a cubic ease-out. Under reduced motion
     * it jumps straight to the target.
     */
    static final class Tween {
        private final int ms;
        private float from;
        private float to;
        private long start;
        private boolean moving;

        /** A tween that rests at {@code value} until next moved. */
        Tween(int ms, float value) {
            this.ms = ms;
            this.from = value;
            this.to = value;
        }

        /** Where the tween is right now. */
        float value() {
            if (!moving) {
                return to;
            }
            // Elapsed time as a fraction of the duration; 1 or more means done.
            float t = (float) (BaseComponent.clock().getAsLong() - start) / ms;
            // A clock that steps back clamps to the start of the ease; reduced motion skips it.
            if (t >= 1f || BaseComponent.reducedMotion()) {
                moving = false;
                return to;
            }
            // Cubic ease-out: at t = 0.5, inv³ = 0.125, so a tween from 0 to 100 reads 87.5.
            float inv = 1f - Math.max(0f, t);
            return to + (from - to) * (inv * inv * inv);
        }

        /**
         * Head toward {@code target} from wherever the value stands, resuming from any
         * in-flight position rather than snapping.
         */
        void go(float target) {
            // Re-aiming at the current target keeps the running motion instead of restarting its
            // clock.
            if (target == to) {
                return;
            }
            // Reads the in-flight value before `to` changes, so the new ease begins where the old
            // one stood.
            from = value();
            to = target;
            // Already there, or no motion wanted: rest straight away.
            if (from == to || BaseComponent.reducedMotion()) {
                moving = false;
                from = to;
                return;
            }
            start = BaseComponent.clock().getAsLong();
            moving = true;
        }

        /** Park at {@code value} with no motion. */
        void snap(float value) {
            from = value;
            to = value;
            moving = false;
        }

        /** Where the tween is {@linkplain #go headed}. */
        float target() {
            return to;
        }

        /** Whether a tween is mid-flight. */
        boolean moving() {
            value();                          // settle first, so a done tween reports stopped
            return moving;
        }
    }
}
