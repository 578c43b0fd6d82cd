// Stand-in for the game (Minecraft): whether tooltips show advanced details.
package net.minecraft.world.item;

public interface TooltipFlag {
    /**
     * Unlike the game's flags, these carry no creative-mode setting.
     */
    TooltipFlag NORMAL = () -> false;
    TooltipFlag ADVANCED = () -> true;

    boolean isAdvanced();
}
