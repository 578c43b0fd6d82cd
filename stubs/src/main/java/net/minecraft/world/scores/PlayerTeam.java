// Stand-in for the game (Minecraft): a scoreboard team: its members, colour, prefix and suffix.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class PlayerTeam extends Team {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private Component displayName;
    private Component playerPrefix = Component.empty();
    private Component playerSuffix = Component.empty();
    private ChatFormatting color = ChatFormatting.RESET;

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = Component.literal(name);
    }

    public Scoreboard getScoreboard() { return scoreboard; }
    @Override public String getName() { return name; }
    public Component getDisplayName() { return displayName; }
    /**
     * None of these setters tells the scoreboard about the change, whereas in the game each one
     * calls the scoreboard's team-changed callback. setDisplayName also accepts null here, which
     * the game rejects.
     */
    public void setDisplayName(Component name) { displayName = name; }
    public Component getPlayerPrefix() { return playerPrefix; }
    public void setPlayerPrefix(Component prefix) { playerPrefix = prefix == null ? Component.empty() : prefix; }
    public Component getPlayerSuffix() { return playerSuffix; }
    public void setPlayerSuffix(Component suffix) { playerSuffix = suffix == null ? Component.empty() : suffix; }
    public ChatFormatting getColor() { return color; }
    public void setColor(ChatFormatting color) { this.color = color; }
    @Override public Collection<String> getPlayers() { return players; }

    /** Prefix, the name in the team colour, suffix. */
    @Override public MutableComponent getFormattedName(Component name) {
        MutableComponent out = Component.empty().append(playerPrefix).append(name).append(playerSuffix);
        if (color != ChatFormatting.RESET) out.withStyle(color);
        return out;
    }

    /** The name as the team shows it; a copy of the name with no team. */
    public static MutableComponent formatNameForTeam(Team team, Component name) {
        return team == null ? name.copy() : team.getFormattedName(name);
    }
}
