// Stand-in for NeoForge (loader): sends payloads from the client to the server.
package net.neoforged.neoforge.client.network;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class ClientPacketDistributor {
    private ClientPacketDistributor() {}

    /**
     * Unlike NeoForge, which sends over the client's connection, this stub hands each payload to
     * its NetworkRegistry.
     */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.send(payload, PacketFlow.SERVERBOUND, null);
        for (CustomPacketPayload more : payloads) NetworkRegistry.send(more, PacketFlow.SERVERBOUND, null);
    }
}
