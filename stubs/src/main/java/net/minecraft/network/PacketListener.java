// Stand-in for the game (Minecraft): the side that handles packets.
package net.minecraft.network;

import net.minecraft.network.protocol.PacketFlow;

/**
 * Only flow is declared; the game's listener also declares protocol, disconnect handling and more.
 */
public interface PacketListener {
    PacketFlow flow();
}
