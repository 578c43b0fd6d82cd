// Stand-in for the game (client GUI): one line or image of a tooltip as drawn.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

public interface ClientTooltipComponent {
    static ClientTooltipComponent create(FormattedCharSequence text) {
        return new ClientTextTooltip(text);
    }

    /**
     * The client side of tooltip data: what a mod registered through its loader (asked of the
     * running loader mode); data nobody draws throws, as in the game.
     */
    static ClientTooltipComponent create(TooltipComponent data) {
        // Built-in data such as a bundle's contents gets no component here, unlike the game, which
        // draws it itself.
        standin.LoaderMode mode = standin.Launch.mode();
        ClientTooltipComponent made = mode == null ? null : mode.tooltipComponent(data);
        if (made == null) throw new IllegalArgumentException("Unknown TooltipComponent");
        return made;
    }

    int getHeight(Font font);

    int getWidth(Font font);

    default boolean showTooltipWithItemInHand() {
        return false;
    }

    default void extractText(GuiGraphicsExtractor graphics, Font font, int x, int y) {}

    default void extractImage(Font font, int x, int y, int w, int h, GuiGraphicsExtractor graphics) {}
}
