// Stand-in for Fabric API: payload types with their codecs, one registry per direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry SERVERBOUND = new PayloadTypeRegistry("serverbound");
    private static final PayloadTypeRegistry CLIENTBOUND = new PayloadTypeRegistry("clientbound");

    private final String direction;
    private final Map<Identifier, StreamCodec<? super FriendlyByteBuf, ? extends CustomPacketPayload>> codecs = new LinkedHashMap<>();

    private PayloadTypeRegistry(String direction) {
        this.direction = direction;
    }

    /** Payloads the client sends to the server. */
    public static PayloadTypeRegistry serverboundPlay() {
        return SERVERBOUND;
    }

    /** Payloads the server sends to the client. */
    public static PayloadTypeRegistry clientboundPlay() {
        return CLIENTBOUND;
    }

    /**
     * Returns nothing here; Fabric API's register returns the type paired with its codec.
     */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) {
            throw new IllegalArgumentException("payload type " + type.id() + " already registered " + direction);
        }
    }

    /** The codec of a registered type; throws when the type was never registered this way (as the game does). */
    @SuppressWarnings("unchecked")
    public StreamCodec<? super FriendlyByteBuf, CustomPacketPayload> codec(Identifier id) {
        var codec = codecs.get(id);
        if (codec == null) {
            throw new IllegalArgumentException("payload type " + id + " is not registered " + direction);
        }
        return (StreamCodec<? super FriendlyByteBuf, CustomPacketPayload>) codec;
    }

    public Map<Identifier, ?> types() {
        return java.util.Collections.unmodifiableMap(codecs);
    }
}
