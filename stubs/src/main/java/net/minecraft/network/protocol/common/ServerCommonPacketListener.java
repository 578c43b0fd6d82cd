// Stand-in for the game (Minecraft): the server's handler of the packets every connection phase has.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.PacketFlow;

public interface ServerCommonPacketListener extends PacketListener {

    @Override default PacketFlow flow() { return PacketFlow.SERVERBOUND; }

    void handleCustomClickAction(ServerboundCustomClickActionPacket packet);
}
