// Stand-in for the game (Minecraft): a team, as names see it.
package net.minecraft.world.scores;

import java.util.Collection;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public abstract class Team {
    public abstract String getName();

    public abstract MutableComponent getFormattedName(Component name);

    public abstract Collection<String> getPlayers();

    public boolean isAlliedTo(Team other) { return other == this; }
}
