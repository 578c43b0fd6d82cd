package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen areas a panel draws on: its own bounds, its visible windows, the opened span of its
 * expandable hotbars and its open overlay.
 */
public final class ScreenAreas {

    private ScreenAreas() {
    }

    /**
     * Every screen area the panel draws itself, leaving out those that lie entirely inside
     * {@code container} (if it is not null).
     */
    public static List<Box> outside(PanelComponent panel, Box container) {
        List<Box> out = new ArrayList<>();
        add(out, panel.bounds(), container);
        for (BaseComponent widget : panel.widgets()) {
            if (!widget.visible()) {
                continue;
            }
            if (widget instanceof WindowComponent) {
                add(out, widget.box(), container);
            } else if (widget instanceof ExpandableHotbarComponent bar) {
                // For a hotbar, the covered area is used rather than its box, so the opened span
                // counts too.
                add(out, bar.coveredArea(), container);
            }
        }
        BaseComponent open = panel.overlay();
        if (open != null && open.visible()) {
            add(out, open.box(), container);
        }
        return out;
    }

    /** Whether the point falls inside any area the panel draws. */
    public static boolean covers(PanelComponent panel, int x, int y) {
        // A null container leaves nothing out.
        for (Box area : outside(panel, null)) {
            if (area.contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    private static void add(List<Box> out, Box area, Box container) {
        // An area is left out only when the container holds all of it. An area that only partly
        // overlaps is kept whole.
        if (container == null || !container.contains(area)) {
            out.add(area);
        }
    }
}
