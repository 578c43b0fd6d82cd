// Stand-in for the game (Minecraft): the client's handler of the game packets the stand-in server sends.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.PacketFlow;

public interface ClientGamePacketListener extends PacketListener {

    @Override default PacketFlow flow() { return PacketFlow.CLIENTBOUND; }

    void handleTabListCustomisation(ClientboundTabListPacket packet);

    void handleAddObjective(ClientboundSetObjectivePacket packet);

    void handleSetDisplayObjective(ClientboundSetDisplayObjectivePacket packet);

    void handleSetScore(ClientboundSetScorePacket packet);

    void handleResetScore(ClientboundResetScorePacket packet);

    void handleOpenScreen(ClientboundOpenScreenPacket packet);

    void handleContainerContent(ClientboundContainerSetContentPacket packet);

    void handleContainerSetData(ClientboundContainerSetDataPacket packet);
}
