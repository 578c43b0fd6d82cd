// Stand-in for the game (Minecraft): the server's level; its scoreboard is the server's.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server) {
        super(false, server.getScoreboard());
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    @Override public ServerScoreboard getScoreboard() { return (ServerScoreboard) super.getScoreboard(); }

    /**
     * A fresh filtered copy each call; the game returns its live player list.
     */
    @Override public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Player p : super.players()) if (p instanceof ServerPlayer sp) out.add(sp);
        return out;
    }
}
