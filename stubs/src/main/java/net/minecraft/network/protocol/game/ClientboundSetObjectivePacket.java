// Stand-in for the game (Minecraft): a scoreboard objective added, removed or changed, server to client.
package net.minecraft.network.protocol.game;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public record ClientboundSetObjectivePacket(String objectiveName, int method, Component displayName,
                                            ObjectiveCriteria.RenderType renderType,
                                            Optional<NumberFormat> numberFormat) implements Packet<ClientGamePacketListener> {
    public static final int METHOD_ADD = 0;
    public static final int METHOD_REMOVE = 1;
    public static final int METHOD_CHANGE = 2;

    public ClientboundSetObjectivePacket(Objective objective, int method) {
        this(objective.getName(), method, objective.getDisplayName(), objective.getRenderType(),
                Optional.ofNullable(objective.numberFormat()));
    }

    @Override public void handle(ClientGamePacketListener listener) { listener.handleAddObjective(this); }
}
