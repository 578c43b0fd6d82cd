// Stand-in for the game (Minecraft): the server's handler of a playing client's packets.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.common.ServerCommonPacketListener;

public interface ServerGamePacketListener extends ServerCommonPacketListener {

    void handleContainerClick(ServerboundContainerClickPacket packet);

    void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet);

    void handleContainerClose(ServerboundContainerClosePacket packet);
}
