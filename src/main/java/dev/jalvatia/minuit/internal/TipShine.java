package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.MotionStyle;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.widget.BaseComponent;

/**
 * The tip's arrival shine: a band slides across the top and bottom edges, then down the left
 * and right edges, and then the card goes still. Skipped when motion is turned off.
 */
final class TipShine {

    /** Duration of each pass: across the top and bottom, then down the sides. */
    static final int PASS_MS = 500;

    /** The band's length, in pixels. */
    static final int BAND = 8;

    /** The band's thickness, in pixels. */
    static final int EDGE = 2;

    private TipShine() {
    }

    /** ARGB inks of the across and down passes. */
    static final int ACROSS = 0x77FFFFFF;
    static final int DOWN = 0x55FFFFFF;

    /** The band's position at {@code t} along a pass over {@code span} px: enters from before
     *  the start, exits at the far end. */
    static int bandAt(int span, long t) {
        // For example, span 100 gives -8 at t 0 (fully before the start), 46 at t 250 and 100 at t
        // 500 (past the end). The long cast keeps the product from overflowing int.
        return (int) (-BAND + ((long) (span + BAND)) * t / PASS_MS);
    }

    /** Whether the resolved motion style permits the shine. */
    static boolean allowed() {
        return !(MotionStyle.resolve(BaseComponent.reducedMotion(), BaseComponent.playerMotion(),
                null, BaseComponent.screenMotion()) == MotionStyle.NONE);
    }

    /**
     * Draws the shine if it is running, {@code elapsed} ms after arrival, and asks for the next
     * frame while it runs. {@code inset} keeps the band clear of the corners.
     */
    static void draw(Draw d, int ox, int oy, int ow, int oh, int inset, long elapsed) {
        // The shine lasts 2 * PASS_MS = 1000 ms. Past that no redraw is asked for, so repainting
        // can stop.
        if (elapsed < 0 || elapsed >= 2L * PASS_MS || !allowed()) return;
        Redraw.ask();
        if (elapsed < PASS_MS) {
            int a = ox + bandAt(ow, elapsed);
            // The band is clipped to inset from each corner. When it lies wholly outside, x1 <= x0
            // and nothing is filled.
            int x0 = Math.max(ox + inset, a), x1 = Math.min(ox + ow - inset, a + BAND);
            if (x1 > x0) {
                d.fill(x0, oy, x1, oy + EDGE, ACROSS);
                d.fill(x0, oy + oh - EDGE, x1, oy + oh, ACROSS);
            }
            return;
        }
        // The down pass measures time from its own start.
        int a = oy + bandAt(oh, elapsed - PASS_MS);
        int y0 = Math.max(oy + inset, a), y1 = Math.min(oy + oh - inset, a + BAND);
        if (y1 > y0) {
            d.fill(ox, y0, ox + EDGE, y1, DOWN);
            d.fill(ox + ow - EDGE, y0, ox + ow, y1, DOWN);
        }
    }
}
