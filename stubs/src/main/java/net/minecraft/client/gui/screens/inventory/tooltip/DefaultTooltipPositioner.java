// Stand-in for the game (client GUI): to the lower right of the mouse, kept on screen.
package net.minecraft.client.gui.screens.inventory.tooltip;

import org.joml.Vector2i;
import org.joml.Vector2ic;

public class DefaultTooltipPositioner implements ClientTooltipPositioner {
    public static final ClientTooltipPositioner INSTANCE = new DefaultTooltipPositioner();

    private DefaultTooltipPositioner() {}

    @Override
    public Vector2ic positionTooltip(int screenWidth, int screenHeight, int x, int y, int tooltipWidth, int tooltipHeight) {
        Vector2i at = new Vector2i(x + 12, y - 12);
        if (at.x + tooltipWidth > screenWidth) at.x = Math.max(x - 24 - tooltipWidth, 4);
        int bottom = tooltipHeight + 3;
        if (at.y + bottom > screenHeight) at.y = screenHeight - bottom;
        at.y = Math.max(at.y, 4);
        return at;
    }
}
