// Stand-in for the game (Minecraft): which objective a display slot shows ("" for none), server to client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;

public record ClientboundSetDisplayObjectivePacket(DisplaySlot slot, String objectiveName) implements Packet<ClientGamePacketListener> {

    public ClientboundSetDisplayObjectivePacket(DisplaySlot slot, Objective objective) {
        this(slot, objective == null ? "" : objective.getName());
    }

    @Override public void handle(ClientGamePacketListener listener) { listener.handleSetDisplayObjective(this); }
}
