// Stand-in for NeoForge (loader): registers a mod's payload types with a codec, the ways they travel and their handlers.
package net.neoforged.neoforge.network.registration;

import java.util.EnumSet;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Lacks NeoForge's versioned, executesOn and configuration-phase methods.
 */
public final class PayloadRegistrar {
    private final String version;
    private final boolean optional;

    public PayloadRegistrar(String version) {
        this(version, false);
    }

    private PayloadRegistrar(String version, boolean optional) {
        this.version = version;
        this.optional = optional;
    }

    /** A registrar whose payloads a peer may lack and still connect. */
    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true);
    }

    /**
     * Codecs here read a plain FriendlyByteBuf; NeoForge's play registrations take a
     * RegistryFriendlyByteBuf.
     */
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(type, codec, EnumSet.of(PacketFlow.CLIENTBOUND), version, optional, handler);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(type, codec, EnumSet.of(PacketFlow.SERVERBOUND), version, optional, handler);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(type, codec, EnumSet.of(PacketFlow.CLIENTBOUND, PacketFlow.SERVERBOUND), version, optional, handler);
        return this;
    }
}
