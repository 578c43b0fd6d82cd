package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.theme.Theme;

import java.util.List;

/**
 * The private {@link PanelComponent} that holds a {@link Surface}'s controls, so the surface
 * gets a panel's focus handling and overlay.
 *
 * <p>It sizes to the cell the surface assigns it, and it paints no chrome of its own.
 */
final class SurfaceBody extends PanelComponent {
    /**
     * Starts at zero size; place sets the real cell before layout uses it.
     */
    SurfaceBody(Theme theme, Words words) { super(theme, words, 0, 0); }

    private int bodyW;
    private int bodyH;

    /** The surface's current theme, shared rather than copied. */
    void use(Theme current) { this.theme = current; }

    /** Set the overlay widget. */
    void showOverlay(BaseComponent widget) { this.overlay = widget; }

    /** Assigns the cell's position and size. */
    void place(int x, int y, int w, int h) { left = x; top = y; bodyW = w; bodyH = h; }

    <W extends BaseComponent> W put(W widget) { return add(widget); }

    /** Drop the controls, clearing focus first so it does not dangle. */
    void clearWidgets() { focus(null); widgets.clear(); }

    /**
     * Whether focus sits on the body's last stop, or its first when going backwards. An
     * empty body is always at its end.
     *
     * @param backwards which end to test
     */
    boolean atEnd(boolean backwards) {
        // The first and last entries of stops() are the ends tested against.
        List<BaseComponent> all = stops();
        if (all.isEmpty()) {
            return true;
        }
        // Fall back to the cursor when nothing is focused.
        BaseComponent at = focus() != null ? focus() : cursor();
        // Identity comparison; with nothing focused and no cursor, a non-empty body is never at
        // its end.
        return at != null && all.get(backwards ? 0 : all.size() - 1) == at;
    }

    /**
     * Reports the assigned cell, not a size measured from the controls.
     */
    @Override
    public int width() { return bodyW; }

    @Override
    public int height() { return bodyH; }

    // The surface already drew the backing.
    @Override
    protected void drawBackground(Draw d, int mx, int my) { }
}
