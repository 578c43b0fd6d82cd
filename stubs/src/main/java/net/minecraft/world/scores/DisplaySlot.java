// Stand-in for the game (Minecraft): where an objective can be shown.
package net.minecraft.world.scores;

import java.util.Locale;

public enum DisplaySlot {
    /**
     * The game also has one sidebar slot for each team colour.
     */
    LIST, SIDEBAR, BELOW_NAME;

    public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
}
