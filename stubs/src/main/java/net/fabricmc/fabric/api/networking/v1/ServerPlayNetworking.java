// Stand-in for Fabric API: the server's play-phase payload receivers and sending.
package net.fabricmc.fabric.api.networking.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new LinkedHashMap<>();

    private ServerPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        // The type must have been registered serverbound first, as in the game.
        PayloadTypeRegistry.serverboundPlay().codec(type.id());
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Encodes the payload with its clientbound codec and hands the bytes to the player's client. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        standin.FabricMode.toClient(player, payload);
    }

    /** The receiver for a channel, or null (the stand-in connection reads it). */
    public static PlayPayloadHandler<?> receiver(Identifier id) {
        return RECEIVERS.get(id);
    }

    /** Channels the server can receive, announced to clients on join. */
    public static java.util.Set<Identifier> channels() {
        return java.util.Collections.unmodifiableSet(RECEIVERS.keySet());
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        MinecraftServer server();

        ServerPlayer player();
    }
}
