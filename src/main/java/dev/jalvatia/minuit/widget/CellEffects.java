package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Insets;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.HashMap;
import java.util.Map;

/**
 * The per-item effect state of a grid: the declared {@link EffectSet}, one eased
 * state per item, and the frame's effect metrics.
 *
 * @param <T> the item on which the effect state persists
 */
final class CellEffects<T> {

    /**
     * The declared set is only a template: every item gets its own copy from fresh().
     */
    private final EffectSet declared = new EffectSet();
    /** Keyed by item, so a state follows its item rather than its index. */
    private final Map<T, EffectSet> live = new HashMap<>();

    /** The tallest cell lift this frame. */
    int maxLift;
    /** The vertical extent of the cell with that lift. */
    int liftedTop, liftedBottom;
    /** Some cell paints outside its own box this frame. */
    boolean outward;

    /**
     * Declare which effects this grid shows on the given event.
     * {@code null} is none. Drops all live states.
     */
    void set(On on, Effect[] effects) {
        // A null array becomes an empty one. The live states are dropped because they were copied
        // from the old declaration.
        declared.set(on, effects == null ? new Effect[0] : effects);
        live.clear();
    }

    boolean empty() { return declared.empty(); }

    /** Paint above the grid this much — a cell lifts out of its row. */
    int bleedTop() { return declared.bleedTop(); }

    /** Paint below the grid this much. */
    int bleedBottom() { return declared.bleedBottom(); }

    /** Paint beyond the grid on every side — an outset ring. */
    Insets bleed() { return declared.bleed(); }

    // ---- frame ------------------------------------------------------------

    /** Clear the per-frame metrics before the cells are stepped. */
    void frame() { maxLift = 0; outward = false; }

    /** Drop the live states. */
    void clear() { live.clear(); }

    // ---- per cell ---------------------------------------------------------

    /**
     * Step the state of one item and fold its lift into the frame's metrics,
     * or {@code null} when nothing shows and nothing is held. A state is created
     * only once the item is held, and dropped once it is released, settled and
     * shows nothing.
     */
    EffectSet step(T item, Box cell, int held, FrameStyle frame,
                   boolean jump, boolean bouncy, long now) {
        EffectSet fx = live.get(item);
        if (fx == null) {
            // An item that has no state and is not held costs nothing: no state is created for it.
            if (held == 0) return null;
            fx = declared.fresh();
            live.put(item, fx);
        }
        // The state is stepped before the drop test, so a released item still eases out over its
        // last frames.
        boolean moving = fx.step(frame, held, jump, bouncy, now);
        // The map only holds items that are held, moving or still showing.
        if (held == 0 && !moving && !fx.shows()) {
            live.remove(item);
            return null;
        }
        outward |= fx.outward() > 0;
        // Strict >, so on a tie the first cell stepped keeps the recorded extent. liftedTop and
        // liftedBottom mean something only while maxLift > 0.
        if (fx.lift > maxLift) {
            maxLift = fx.lift;
            liftedTop = cell.y();
            liftedBottom = cell.y() + cell.h();
        }
        return fx;
    }

    /** The state for an item, if it has one. */
    EffectSet of(T item) { return live.get(item); }

    // ---- paint ------------------------------------------------------------

    /**
     * Open a new layer for a lifted cell, paint its drop shadow and shift it
     * up by its lift. A cell with no lift changes nothing.
     */
    static void begin(Draw d, Theme theme, EffectSet fx, Box cell) {
        if (fx == null || fx.lift <= 0) return;
        d.nextLayer();
        theme.frame().dropShadow(d, theme.palette(), cell.x(), cell.y(),
                cell.w(), cell.h(), fx.lift);
        // This shift must be undone by end(). end() pops only while lift > 0, so lift must not
        // change between begin and end.
        d.push(0, -fx.lift, 1f);
    }

    /**
     * Paint the cell's tint and rings, then undo the lift's shift.
     */
    static void end(Draw d, Theme theme, EffectSet fx, Box cell) {
        if (fx == null) return;
        if (fx.tint > 0f) {
            Palette p = theme.palette();
            // Inset by one pixel on every side, inside the cell's edge.
            theme.frame().plate(d, p, cell.x() + 1, cell.y() + 1, cell.w() - 2, cell.h() - 2,
                    RowLook.tint(p, fx.tint), 0);
        }
        EffectSet.drawRings(d, theme, fx, cell.x(), cell.y(), cell.w(), cell.h());
        if (fx.lift > 0) d.pop();
    }
}
