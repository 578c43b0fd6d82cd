package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.IconArt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The per-panel placement the slot renders need: which cells sit in a widget's well, how far each
 * is shifted, who draws its ghost and item, and where the pointer may reach a slot.
 *
 * <p>With no panel every slot is found and nothing is placed.
 */
@Incubating
public final class SlotPlacement {

    /** No panel: every slot found, none placed. */
    public static final SlotPlacement NONE = new SlotPlacement(null, Map.of());

    private final PanelComponent panel;
    /** Menu slot index to {shiftX, shiftY, ghosted (0/1), owned (0/1)}. */
    private final Map<Integer, int[]> shifts;

    private SlotPlacement(PanelComponent panel, Map<Integer, int[]> shifts) {
        this.panel = panel;
        this.shifts = shifts;
    }

    /**
     * Records, for each cell, the well of the topmost visible widget whose well contains the
     * cell's 16x16 item box.
     */
    public static SlotPlacement of(PanelComponent panel, List<SlotLayout.Cell> slots) {
        // With no panel, finds and reachable are always true and covers always false.
        if (panel == null) {
            return NONE;
        }
        List<BaseComponent> widgets = panel.widgets();
        Map<Integer, int[]> shifts = new HashMap<>();
        for (SlotLayout.Cell slot : slots) {
            // The well must hold the whole 16x16 item box. A well that only overlaps it leaves the
            // slot unplaced.
            Box item = new Box("item", slot.x(), slot.y(), 16, 16);
            var well = wellFor(widgets, item);
            if (well != null) {
                // Both flags go into the same array as 0/1. Index 2 is read by drawsGhost and
                // index 3 by drawsItem.
                shifts.put(slot.index(),
                        new int[]{well.shiftX(), well.shiftY(), well.ghost() ? 1 : 0, well.ownsItem() ? 1 : 0});
            }
        }
        return new SlotPlacement(panel, shifts);
    }

    /** The first well containing the item box, searching visible widgets from the top down. */
    private static SlotLayout.Well wellFor(List<BaseComponent> widgets, Box item) {
        // Walks from the end of the list, so a later widget's well wins over an earlier one that
        // holds the same cell. Hidden widgets' wells never count.
        for (int i = widgets.size() - 1; i >= 0; i--) {
            BaseComponent widget = widgets.get(i);
            if (!widget.visible()) {
                continue;
            }
            for (SlotLayout.Well well : widget.menuWells()) {
                if (well.box().contains(item)) {
                    return well;
                }
            }
        }
        return null;
    }

    /** Whether this slot sits in a well. */
    public boolean placed(int slotIndex) {
        return shifts.containsKey(slotIndex);
    }

    /** Whether a menu may find this slot. */
    public boolean finds(int slotIndex) {
        // With a panel, a slot outside every well is hidden from the menu.
        return panel == null || placed(slotIndex);
    }

    /** Whether the widget under this slot draws its ghost itself. */
    public boolean drawsGhost(int slotIndex) {
        int[] shift = shifts.get(slotIndex);
        return shift != null && shift[2] == 1;
    }

    /** Whether the menu draws the item here; false where the well's widget owns the slot's face. */
    public boolean drawsItem(int slotIndex) {
        int[] shift = shifts.get(slotIndex);
        // An unplaced slot keeps its item drawn by the menu, while drawsGhost is false for it.
        return shift == null || shift[3] == 0;
    }

    /** Paints the ghost at a slot unless there is no panel or the widget draws it itself. */
    public void drawGhost(Draw d, int slotIndex, IconArt icon, int x, int y) {
        // With a panel, an unplaced slot still gets the panel's ghost.
        if (panel == null || drawsGhost(slotIndex)) {
            return;
        }
        SlotComponent.ghost(d, panel.theme(), icon, x, y);
    }

    /** The horizontal shift of this slot (0 when not placed). */
    public int shiftX(int slotIndex) {
        int[] shift = shifts.get(slotIndex);
        return shift == null ? 0 : shift[0];
    }

    /** The vertical shift of this slot (0 when not placed). */
    public int shiftY(int slotIndex) {
        int[] shift = shifts.get(slotIndex);
        return shift == null ? 0 : shift[1];
    }

    /**
     * Whether a slot at (x, y) may take the pointer: false under the panel's open overlay, or where
     * the topmost widget over the point is a window or has a stop there, unless that widget has
     * wells.
     */
    public boolean reachable(double x, double y) {
        if (panel == null) {
            return true;
        }
        BaseComponent open = panel.overlay();
        // The overlay is checked before any widget, so it blocks a point even where a well lies
        // under it.
        if (open != null && open.isOver(x, y)) {
            return false;
        }
        List<BaseComponent> widgets = panel.widgets();
        for (int i = widgets.size() - 1; i >= 0; i--) {
            BaseComponent widget = widgets.get(i);
            if (!widget.isOver(x, y)) {
                continue;
            }
            // Wells are tested before the window check, so a window holding wells stays reachable.
            // A widget with no wells and no stop under the point leaves the decision to the
            // widgets below it.
            if (!widget.menuWells().isEmpty()) {
                return true;
            }
            if (widget instanceof WindowComponent) {
                return false;
            }
            for (BaseComponent stop : widget.stops()) {
                if (stop.isOver(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Whether (x, y) falls on the panel: one of its outside areas or a visible widget's box. */
    public boolean covers(double x, double y) {
        if (panel == null) {
            return false;
        }
        for (Box body : ScreenAreas.outside(panel, null)) {
            if (body.contains(x, y)) {
                return true;
            }
        }
        for (BaseComponent widget : panel.widgets()) {
            // Unlike reachable, this tests visibility and the widget's box, not isOver.
            if (widget.visible() && widget.box().contains(x, y)) {
                return true;
            }
        }
        return false;
    }
}
