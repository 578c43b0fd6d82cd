// Stand-in for the game (Minecraft): every slot of a menu and the carried stack, server to client.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public record ClientboundContainerSetContentPacket(int containerId, int stateId, List<ItemStack> items, ItemStack carriedItem)
        implements Packet<ClientGamePacketListener> {
    public int getContainerId() { return containerId; }
    public int getStateId() { return stateId; }
    public List<ItemStack> getItems() { return items; }
    public ItemStack getCarriedItem() { return carriedItem; }

    @Override public void handle(ClientGamePacketListener listener) { listener.handleContainerContent(this); }
}
