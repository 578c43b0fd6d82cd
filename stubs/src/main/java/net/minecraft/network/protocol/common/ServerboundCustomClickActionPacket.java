// Stand-in for the game (Minecraft): a custom click action (e.g. a dialog button) with its payload, client to server.
package net.minecraft.network.protocol.common;

import java.util.Optional;

import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;

public record ServerboundCustomClickActionPacket(Identifier id, Optional<Tag> payload) implements Packet<ServerCommonPacketListener> {
    @Override public void handle(ServerCommonPacketListener listener) { listener.handleCustomClickAction(this); }
}
