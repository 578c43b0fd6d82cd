package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.draw.ItemView;

import java.util.List;

/**
 * A component that can tell which {@link ItemView} lies under a point, such as
 * {@link ItemPickerComponent}.
 */
public interface ItemSource {

    /** The item under a point, or {@code null} for empty cells, padding and the well around a grid. */
    ItemView itemAt(double mx, double my);

    /**
     * The item under a point anywhere in a panel, asking the open layer first, otherwise an overlay
     * under the point, and then the widgets top-down. Returns {@code null} where no
     * {@link ItemSource} answers.
     */
    static ItemView under(PanelComponent panel, double mx, double my) {
        if (panel.layer().isOpen()) {
            // The one-element array is an out flag: it tells "the layer covers the point but has
            // no item" apart from "not over the layer".
            boolean[] hit = new boolean[1];
            ItemView item = panel.layer().itemAt(mx, my, hit);
            // When the layer misses, the overlay is not asked and the search falls through to the
            // widgets.
            if (hit[0]) return item;
        } else if (panel.overlay() instanceof ItemSource source && panel.overlay().isOver(mx, my)) {
            return source.itemAt(mx, my);
        }
        List<BaseComponent> widgets = panel.widgets();
        // Widgets are walked from last to first, so the topmost widget under the point decides; if
        // it is not an ItemSource the answer is null.
        for (int i = widgets.size() - 1; i >= 0; i--) {
            BaseComponent widget = widgets.get(i);
            if (widget.isOver(mx, my)) {
                return widget instanceof ItemSource source ? source.itemAt(mx, my) : null;
            }
        }
        return null;
    }
}
