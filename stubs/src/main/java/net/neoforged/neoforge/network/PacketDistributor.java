// Stand-in for NeoForge (loader): sends payloads from the server to players.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // Each payload is sent on its own here; NeoForge bundles several payloads into one packet.
        NetworkRegistry.send(payload, PacketFlow.CLIENTBOUND, player);
        for (CustomPacketPayload more : payloads) NetworkRegistry.send(more, PacketFlow.CLIENTBOUND, player);
    }
}
