package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;

/**
 * The game's hotbar for the HUD: GUI atlas pieces, falling back to the base frame style for any
 * part that cannot be drawn from the atlas.
 */
public final class GameHotbarStyle extends DelegatingFrameStyle {

    public GameHotbarStyle(FrameStyle base) {
        super(base);
    }

    @Override
    public void hotbar(Draw d, Palette p, int x, int y) {
        // When the atlas part cannot be drawn, the base style draws the hotbar instead.
        if (!d.guiPart(GuiPart.HOTBAR, x, y, 182, 22, 1f)) {
            base.hotbar(d, p, x, y);
        }
    }

    @Override
    public void hotbarSelection(Draw d, Palette p, int x, int y) {
        // The selection sits 3 pixels up and left and is larger than a slot, so it surrounds the
        // slot.
        if (!d.guiPart(GuiPart.HOTBAR_SELECTION, x - 3, y - 3, 24, 23, 1f)) {
            base.hotbarSelection(d, p, x, y);
        }
    }

    @Override
    public void slot(Draw d, Palette p, int x, int y, boolean hovered, boolean marked) {
        if (!d.guiPart(GuiPart.SLOT, x, y, 18, 18, 1f)) {
            base.slot(d, p, x, y, hovered, marked);
            // The base style draws its own hover and mark, so nothing is drawn over it.
            return;
        }
        if (hovered) {
            // The hover tint stays inside the slot's one-pixel border.
            d.fill(x + 1, y + 1, x + 17, y + 17, 0x60FFFFFF);
        }
        if (marked) {
            Shapes.ring(d, x, y, 18, 18, 0, p.accent());
        }
    }
}
