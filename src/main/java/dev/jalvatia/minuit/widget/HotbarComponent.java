package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.theme.Theme;

/// The hotbar as a row of nine slots, one of which can be marked as the selection. The HUD form
/// also draws the hotbar frame under its cells.
public class HotbarComponent extends SlotGridComponent {

    /**
     * -1 means no slot is selected.
     */
    private int selected = -1;
    private boolean framesSelection = true;
    private final boolean hud;

    /// The nine slots of a hotbar, in the box it is given.
    public HotbarComponent(Box grid) {
        super(grid, 1, 9);
        this.hud = false;
    }

    /// Marks which of the nine is selected, or none for a negative index.
    public HotbarComponent selected(int selected) {
        this.selected = selected;
        return this;
    }

    /// Which slot is marked, -1 for none.
    public int selected() {
        return selected;
    }

    /// Whether the selected slot is framed. On by default; turn it off when the caller draws its
    /// own selection.
    public HotbarComponent framesSelection(boolean framesSelection) {
        this.framesSelection = framesSelection;
        return this;
    }

    /// Whether the selected slot is framed; see [#framesSelection(boolean)].
    public boolean framesSelection() {
        return framesSelection;
    }

    private HotbarComponent(Box bar, boolean hud) {
        super(bar, 1, 9, 20, 1, false);
        this.hud = hud;
    }

    /// The hotbar for the HUD, laid out by [SlotLayout#hudHotbar] and drawn over the hotbar frame.
    public static HotbarComponent hud(String name, int x, int y) {
        return new HotbarComponent(SlotLayout.hudHotbar(name, x, y), true);
    }

    @Override
    protected void renderUnder(Draw d, Theme theme) {
        // Only the HUD form draws the hotbar frame.
        if (hud) theme.frame().hotbar(d, theme.palette(), x, y);
    }

    @Override
    protected void renderOver(Draw d, Theme theme) {
        // The selection frame, when on and a slot is selected; inset by one on the HUD frame.
        if (!framesSelection || selected < 0 || selected >= 9) return;
        Box c = cellBox(selected);
        int inset = hud ? 1 : 0;
        theme.frame().hotbarSelection(d, theme.palette(), c.x() + inset, c.y() + inset);
    }
}
