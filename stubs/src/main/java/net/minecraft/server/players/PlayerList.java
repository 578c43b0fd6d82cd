// Stand-in for the game (Minecraft): the players on the server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.Objective;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new LinkedHashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    /** A player joins: it enters its level and gets its inventory and the scoreboard as shown. Its connection must be set. */
    public void placeNewPlayer(ServerPlayer player) {
        // Only the lists, level, menu and scoreboard are touched here; the game's join also sets
        // up the connection, loads saved data and sends the login packets.
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        player.level().addFreshEntity(player);
        player.initMenu(player.inventoryMenu);
        updateEntireScoreboard(server.getScoreboard(), player);
    }

    /** Sends the shown objectives with their scores to one player. */
    protected void updateEntireScoreboard(ServerScoreboard scoreboard, ServerPlayer player) {
        for (Objective objective : scoreboard.getTrackedObjectives()) {
            for (Packet<?> p : scoreboard.getStartTrackingPackets(objective)) player.connection.send(p);
        }
    }

    /** A player leaves. */
    public void remove(ServerPlayer player) {
        player.closeContainer();
        player.level().removeEntity(player);
        players.remove(player);
        playersByUUID.remove(player.getUUID(), player);
    }

    public List<ServerPlayer> getPlayers() { return players; }

    public int getPlayerCount() { return players.size(); }

    public ServerPlayer getPlayer(UUID id) { return playersByUUID.get(id); }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().name().equalsIgnoreCase(name)) return p;
        return null;
    }

    public void broadcastAll(Packet<?> packet) {
        for (ServerPlayer p : List.copyOf(players)) if (p.connection != null) p.connection.send(packet);
    }
}
