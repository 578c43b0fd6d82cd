package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Glide;
import dev.jalvatia.minuit.internal.HostState;
import dev.jalvatia.minuit.internal.Redraw;

/**
 * Shared state for the dim a panel shows while one of its widgets is held
 * with the mouse or nudged with keys. The level glides between 0 and 1;
 * {@link #rest} maps it to the panel's opacity, bottoming out at {@value #REST}.
 */
public final class Peek {

    /** The opacity the panel settles to at full dim. */
    static final float REST = 0.15F;

    // Glide durations for dimming in and brightening back.
    static final int IN_MS = 120;
    static final int OUT_MS = 200;

    // How long an arrow key holds the dim after its last press.
    static final int KEY_HOLD_MS = 700;

    private static BaseComponent source;      // the widget being held or nudged
    private static Boolean own;               // explicit choice for that widget; null defers to the panel
    private static boolean held;              // a mouse button still pins the dim
    private static long keyUntil;             // when the arrow-key hold lapses
    private static PanelComponent drawnBy;    // the panel last seen drawing the source
    private static float from;                // the glide, read while one is in flight
    private static float to;
    private static long changedAt;            // 0: no glide yet

    static PanelComponent drawing;            // the panel currently drawing, read by lifts
    static float base = 1F;
    static boolean fading;
    // Set when the source was drawn by the current panel's pass.
    static boolean seen;

    private Peek() {}

    // A mouse hold on the widget opens the dim. A new source starts the glide over.
    static void hold(final BaseComponent widget, final Boolean choice) {
        take(widget, choice);
        held = true;
        aim(1F);
    }

    // Only the source's release ends the hold; a pending key hold keeps the dim.
    static void release(final BaseComponent widget) {
        // A release from any other widget is ignored, so a stale release cannot end a newer hold.
        if (widget != source) return;
        held = false;
        // The pending key hold is lapsed later by shown().
        if (now() < keyUntil) return;
        aim(0F);
    }

    // Arrows answer a stroke, not a hold: each press pushes the deadline out.
    static void nudge(final BaseComponent widget, final Boolean choice) {
        take(widget, choice);
        // Each press extends the hold to 700 ms from now, so repeated presses keep the dim up.
        keyUntil = now() + KEY_HOLD_MS;
        aim(1F);
    }

    private static void take(final BaseComponent widget, final Boolean choice) {
        // The same widget keeps its glide in flight; only its choice is updated.
        if (widget != source) {
            source = widget;
            // The new widget may be drawn by a different panel.
            drawnBy = null;
            // A stale glide must not carry the new source up from some other
            // widget's level.
            from = 0F;
            to = 0F;
        }
        own = choice;
    }

    static void clear() {
        source = null;
        own = null;
        held = false;
        drawnBy = null;
        from = 0F;
        to = 0F;
        keyUntil = 0L;
    }

    // Ends a panel's pass. At the end of a frame, a panel that owns the source
    // but did not draw it drops the whole state.
    static void end(final PanelComponent panel, final boolean frameEnd) {
        // This fires only at frame end and only for the panel that last drew the source. If that
        // panel's pass did not reach the source, the widget is treated as gone.
        if (frameEnd && panel == drawnBy && !seen) clear();
        drawing = null;
        fading = false;
        base = 1F;
    }

    static BaseComponent source() {
        return source;
    }

    // Whether the dim applies to this panel at all.
    static boolean on(final PanelComponent panel) {
        // All of these must hold: there is a source, this panel drew it, the widget's choice (or
        // else the panel's default) allows it, and the host-wide setting is on.
        return source != null && panel == drawnBy && (own != null ? own : panel.peekOnDrag())
                && HostState.peekOnDrag();
    }

    // The current dim level for the panel, advancing the glide and lapsing an
    // expired key hold.
    static float shown(final PanelComponent panel) {
        if (!on(panel)) return 0F;
        final var t = now();
        // A key hold that ran out with no mouse hold behind it brightens back.
        if (!held && to > 0F && keyUntil > 0L && t >= keyUntil) {
            // Zeroing the deadline makes this lapse fire once; a later nudge sets a new one.
            keyUntil = 0L;
            aim(0F);
        }
        // With reduced motion the target shows at once, with no glide.
        if (BaseComponent.reducedMotion()) return to;
        // Rising uses the shorter 120 ms and falling uses 200 ms. For example, 60 ms into a dim-in
        // gives k = 0.5.
        final int ms = to > from ? IN_MS : OUT_MS;
        final float k = Math.min(1F, Math.max(0F, (float) (t - changedAt) / ms));
        final float level = from + (to - from) * Glide.Easing.OUT_CUBIC.apply(k);
        // Keep redrawing while the glide is in flight.
        if (k < 1F) Redraw.ask();
        else if (to == 0F && !held) from = 0F;
        // A finished brightening with no hold leaves from and to both 0, the same rest state
        // take() sets for a new source.
        return level;
    }

    // Maps a dim level to the panel's opacity.
    static float rest(final float level) {
        // Level 0 gives full opacity 1, level 1 gives REST (0.15), and level 0.5 gives 0.575.
        return 1F - level * 0.85F;
    }

    static boolean lifts(final BaseComponent widget) {
        if (source == null || drawing == null) return false;
        // Drawing the source records which panel it belongs to.
        if (widget == source) {
            drawnBy = drawing;
            seen = true;
        }
        // Only a fading pass lifts, and only widgets whose peekRow accepts the source.
        return fading && widget.peekRow(source);
    }

    private static void aim(final float target) {
        final var t = now();
        // Start the new glide from the level currently shown.
        float at = to;
        // A changedAt of 0 means no glide has run, so the glide starts from the last target.
        if (!BaseComponent.reducedMotion() && changedAt > 0L) {
            final int ms = to > from ? IN_MS : OUT_MS;
            final float k = Math.min(1F, Math.max(0F, (float) (t - changedAt) / ms));
            at = from + (to - from) * Glide.Easing.OUT_CUBIC.apply(k);
        }
        from = at;
        to = target;
        changedAt = t;
        Redraw.ask();
    }

    private static long now() {
        return BaseComponent.clock().getAsLong();
    }
}
