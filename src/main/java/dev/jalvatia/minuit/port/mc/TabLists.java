/*
 * Sends a player's tab list header and footer as a packet, and shows integer scores in the tab
 * list through one shared scoreboard objective. scores reuses or creates that objective on the
 * player's level scoreboard, puts it in the list slot, then writes a value for each listed player
 * who is online. A null title removes the objective instead.
 */
package dev.jalvatia.minuit.port.mc;

import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundTabListPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

/** Tab list header, footer and scores. */
public final class TabLists {

    /**
     * A fixed objective name, so every call finds and reuses the same objective instead of adding
     * another.
     */
    static final String OBJECTIVE = "minuit_list";

    private TabLists() {}

    public static void headerFooter(ServerPlayer player, String header, String footer) {
        player.connection.send(new ClientboundTabListPacket(Component.literal(header), Component.literal(footer)));
    }

    public static void scores(ServerPlayer player, String title, Map<UUID, Integer> scores) {
        ServerLevel level = player.level();
        Scoreboard board = level.getScoreboard();
        Objective objective = board.getObjective(OBJECTIVE);
        // A null title clears the list scores; when no objective exists yet, this does nothing.
        if (title == null) {
            if (objective != null) board.removeObjective(objective);
            return;
        }
        // The title is used only when the objective is first created; an existing objective keeps
        // the display name it was made with.
        if (objective == null) {
            objective = board.addObjective(OBJECTIVE, ObjectiveCriteria.DUMMY,
                    Component.literal(title), ObjectiveCriteria.RenderType.INTEGER, true, null);
        }
        board.setDisplayObjective(DisplaySlot.LIST, objective);
        PlayerList players = level.getServer().getPlayerList();
        for (Map.Entry<UUID, Integer> score : scores.entrySet()) {
            // UUIDs with no online player are skipped, so those entries get no score.
            ServerPlayer listed = players.getPlayer(score.getKey());
            if (listed != null) board.getOrCreatePlayerScore(listed, objective).set(score.getValue());
        }
    }
}
