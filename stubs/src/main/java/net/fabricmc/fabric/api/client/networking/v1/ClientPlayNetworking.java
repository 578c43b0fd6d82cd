// Stand-in for Fabric API: the client's play-phase payload receivers and sending.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new LinkedHashMap<>();

    private ClientPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        // The type must have been registered clientbound first, as in the game.
        PayloadTypeRegistry.clientboundPlay().codec(type.id());
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Encodes the payload with its serverbound codec and hands the bytes to the server. */
    public static void send(CustomPacketPayload payload) {
        standin.FabricMode.toServer(payload);
    }

    /** Whether the server announced that it receives this channel (only while connected). */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return standin.FabricMode.serverChannels().contains(type.id());
    }

    /** The receiver for a channel, or null (the stand-in connection reads it). */
    public static PlayPayloadHandler<?> receiver(Identifier id) {
        return RECEIVERS.get(id);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();
    }
}
