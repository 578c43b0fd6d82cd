// Stand-in for the game (Minecraft): one data value of a menu, server to client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundContainerSetDataPacket(int containerId, int id, int value) implements Packet<ClientGamePacketListener> {
    public int getContainerId() { return containerId; }
    public int getId() { return id; }
    public int getValue() { return value; }

    @Override public void handle(ClientGamePacketListener listener) { listener.handleContainerSetData(this); }
}
