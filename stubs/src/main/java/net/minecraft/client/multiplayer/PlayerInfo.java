// Stand-in for the game (client multiplayer): one entry of the online-player (tab) list.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.level.GameType;
import net.minecraft.world.scores.PlayerTeam;

public class PlayerInfo {
    private final GameProfile profile;
    private GameType gameMode = GameType.SURVIVAL;
    private int latency;
    private Component tabListDisplayName;
    private int tabListOrder;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() { return profile; }
    public GameType getGameMode() { return gameMode; }
    public void setGameMode(GameType gameMode) { this.gameMode = gameMode; }
    public int getLatency() { return latency; }
    public void setLatency(int latency) { this.latency = latency; }
    public Component getTabListDisplayName() { return tabListDisplayName; }
    public void setTabListDisplayName(Component name) { this.tabListDisplayName = name; }
    public int getTabListOrder() { return tabListOrder; }
    public void setTabListOrder(int order) { this.tabListOrder = order; }

    /** No skin server here: every player wears the default skin for their id. */
    public PlayerSkin getSkin() {
        return DefaultPlayerSkin.get(profile.id());
    }

    /** The team the player's name is in on the client's scoreboard, or null. */
    public PlayerTeam getTeam() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.level == null ? null : minecraft.level.getScoreboard().getPlayersTeam(profile.name());
    }
}
