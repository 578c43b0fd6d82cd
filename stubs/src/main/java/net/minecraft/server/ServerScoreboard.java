// Stand-in for the game (Minecraft): the server's scoreboard; objectives shown in a display slot are sent to every player, with their scores and changes.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundResetScorePacket;
import net.minecraft.network.protocol.game.ClientboundSetDisplayObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetScorePacket;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.Score;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.Scoreboard;

/**
 * Changes here are only sent to clients; the game's scoreboard also marks itself dirty on these
 * changes so it gets saved.
 */
public class ServerScoreboard extends Scoreboard {
    private final MinecraftServer server;
    private final Set<Objective> trackedObjectives = new HashSet<>();

    public ServerScoreboard(MinecraftServer server) {
        this.server = server;
    }

    private void broadcast(Packet<?> packet) { server.getPlayerList().broadcastAll(packet); }

    @Override public void setDisplayObjective(DisplaySlot slot, Objective objective) {
        Objective old = getDisplayObjective(slot);
        super.setDisplayObjective(slot, objective);
        if (objective != null && !trackedObjectives.contains(objective)) startTrackingObjective(objective);
        else broadcast(new ClientboundSetDisplayObjectivePacket(slot, objective));
        if (old != null && old != objective && getObjectiveDisplaySlotCount(old) == 0) stopTrackingObjective(old);
    }

    @Override protected void onScoreChanged(ScoreHolder holder, Objective objective, Score score) {
        if (trackedObjectives.contains(objective)) {
            broadcast(new ClientboundSetScorePacket(holder.getScoreboardName(), objective.getName(), score.value(),
                    Optional.ofNullable(score.display()), Optional.ofNullable(score.numberFormat())));
        }
    }

    @Override protected void onPlayerScoreRemoved(ScoreHolder holder, Objective objective) {
        if (trackedObjectives.contains(objective)) broadcast(new ClientboundResetScorePacket(holder.getScoreboardName(), objective.getName()));
    }

    @Override protected void onPlayerRemoved(ScoreHolder holder) {
        broadcast(new ClientboundResetScorePacket(holder.getScoreboardName(), null));
    }

    @Override protected void onObjectiveChanged(Objective objective) {
        if (trackedObjectives.contains(objective)) broadcast(new ClientboundSetObjectivePacket(objective, ClientboundSetObjectivePacket.METHOD_CHANGE));
    }

    @Override protected void onObjectiveRemoved(Objective objective) {
        if (trackedObjectives.contains(objective)) stopTrackingObjective(objective);
    }

    /** What a client needs to show the objective: it, the slots it shows in, and its scores. */
    public List<Packet<?>> getStartTrackingPackets(Objective objective) {
        List<Packet<?>> out = new ArrayList<>();
        out.add(new ClientboundSetObjectivePacket(objective, ClientboundSetObjectivePacket.METHOD_ADD));
        for (DisplaySlot slot : DisplaySlot.values()) {
            if (getDisplayObjective(slot) == objective) out.add(new ClientboundSetDisplayObjectivePacket(slot, objective));
        }
        for (PlayerScoreEntry e : listPlayerScores(objective)) {
            out.add(new ClientboundSetScorePacket(e.owner(), objective.getName(), e.value(),
                    Optional.ofNullable(e.display()), Optional.ofNullable(e.numberFormatOverride())));
        }
        return out;
    }

    public void startTrackingObjective(Objective objective) {
        for (Packet<?> p : getStartTrackingPackets(objective)) broadcast(p);
        trackedObjectives.add(objective);
    }

    public void stopTrackingObjective(Objective objective) {
        broadcast(new ClientboundSetObjectivePacket(objective, ClientboundSetObjectivePacket.METHOD_REMOVE));
        trackedObjectives.remove(objective);
    }

    /** The objectives sent to the clients. */
    public Set<Objective> getTrackedObjectives() { return Set.copyOf(trackedObjectives); }
}
