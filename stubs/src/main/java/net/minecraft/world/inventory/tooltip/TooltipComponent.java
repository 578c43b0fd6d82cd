// Stand-in for the game (Minecraft): extra, non-text content of a tooltip.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
