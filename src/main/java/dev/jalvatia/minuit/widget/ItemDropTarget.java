package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.draw.ItemView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public interface ItemDropTarget {

    /** A hit test for a custom drop area. */
    @FunctionalInterface
    interface Hit {

        boolean at(int x, int y);
    }

    /**
     * A non-null hit replaces the box test. A null fits admits every item. accept is checked only
     * by acceptDrop, never by canDrop.
     */
    record Drop(Box area, Hit hit, Predicate<ItemView> fits, Predicate<ItemView> accept) {

        /** A target filling the Box region. */
        public Drop(Box area, Predicate<ItemView> accept) {
            this(area, null, null, accept);
        }

        /** Whether the point lies in this target. */
        public boolean contains(int x, int y) {
            return hit != null ? hit.at(x, y) : area.contains(x, y);
        }

        public boolean fits(ItemView item) {
            return fits == null || fits.test(item);
        }

        public boolean canDrop(int x, int y, ItemView item) {
            return contains(x, y) && fits(item);
        }

        /**
         * Needs a non-null accept.
         */
        public boolean acceptDrop(ItemView item) {
            return accept.test(item);
        }
    }

    List<Drop> dropTargets();

    /** Gathers drop targets of visible widgets in panel order. */
    static List<Drop> all(PanelComponent panel) {
        List<Drop> out = new ArrayList<>();
        for (BaseComponent widget : panel.widgets()) {
            if (widget.visible() && widget instanceof ItemDropTarget target)
                out.addAll(target.dropTargets());
        }
        return out;
    }
}
