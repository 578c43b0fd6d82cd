// Stand-in for the game (Minecraft): a score removed (a null objective: all of the owner's scores), server to client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundResetScorePacket(String owner, String objectiveName) implements Packet<ClientGamePacketListener> {
    @Override public void handle(ClientGamePacketListener listener) { listener.handleResetScore(this); }
}
