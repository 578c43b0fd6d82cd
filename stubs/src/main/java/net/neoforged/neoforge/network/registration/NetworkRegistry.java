// Stand-in for NeoForge (loader): the registered payload types (codec, directions, handlers); encodes sent payloads to bytes and decodes arrived bytes for their handler.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;

import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    /** One payload type: how it is written and read, which ways it may travel, and its handlers. */
    public static final class Registration {
        public final CustomPacketPayload.Type<?> type;
        public final StreamCodec<? super FriendlyByteBuf, ?> codec;
        public final Set<PacketFlow> flows;
        public final String version;
        public final boolean optional;
        IPayloadHandler<?> serverHandler;
        IPayloadHandler<?> clientHandler;

        Registration(CustomPacketPayload.Type<?> type, StreamCodec<? super FriendlyByteBuf, ?> codec,
                     Set<PacketFlow> flows, String version, boolean optional, IPayloadHandler<?> handler) {
            this.type = type;
            this.codec = codec;
            this.flows = flows;
            this.version = version;
            this.optional = optional;
            if (flows.contains(PacketFlow.SERVERBOUND)) serverHandler = handler;
            if (flows.contains(PacketFlow.CLIENTBOUND)) clientHandler = handler;
        }
    }

    /** Carries encoded bytes to the other side (set by the loader): clientbound to {@code player}'s client, serverbound from it. */
    public interface Transport {
        void send(Identifier id, byte[] bytes, PacketFlow flow, ServerPlayer player);
    }

    private static final Map<Identifier, Registration> PAYLOADS = new LinkedHashMap<>();
    /**
     * Until the launcher sets it, sent bytes go nowhere; NeoForge writes them to the player's
     * connection.
     */
    public static Transport transport = (id, bytes, flow, player) -> {};

    private NetworkRegistry() {}

    static void register(CustomPacketPayload.Type<?> type, StreamCodec<? super FriendlyByteBuf, ?> codec,
                         Set<PacketFlow> flows, String version, boolean optional, IPayloadHandler<?> handler) {
        if (PAYLOADS.containsKey(type.id())) throw new IllegalStateException("payload already registered: " + type.id());
        PAYLOADS.put(type.id(), new Registration(type, codec, EnumSet.copyOf(flows), version, optional, handler));
    }

    /** Sets the client's handler of a payload type (RegisterClientPayloadHandlersEvent). */
    public static void clientHandler(CustomPacketPayload.Type<?> type, IPayloadHandler<?> handler) {
        Registration registration = PAYLOADS.get(type.id());
        if (registration == null || !registration.flows.contains(PacketFlow.CLIENTBOUND))
            throw new IllegalStateException("no clientbound payload registered as " + type.id());
        registration.clientHandler = handler;
    }

    public static Collection<Registration> payloads() {
        return List.copyOf(PAYLOADS.values());
    }

    /** Encodes the payload with its codec and sends the bytes; {@code player} is the target (clientbound) or the sender (serverbound). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void send(CustomPacketPayload payload, PacketFlow flow, ServerPlayer player) {
        Registration registration = PAYLOADS.get(payload.type().id());
        if (registration == null || !registration.flows.contains(flow))
            throw new UnsupportedOperationException("payload " + payload.type().id() + " is not registered to go " + flow);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        ((StreamCodec) registration.codec).encode(buf, payload);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        transport.send(registration.type.id(), bytes, flow, player);
    }

    /** Decodes arrived bytes with the type's codec and runs the handler of the receiving side. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void receive(Identifier id, byte[] bytes, PacketFlow flow, ServerPlayer player) {
        Registration registration = PAYLOADS.get(id);
        IPayloadHandler handler = registration == null ? null
                : flow == PacketFlow.SERVERBOUND ? registration.serverHandler : registration.clientHandler;
        if (handler == null) throw new IllegalStateException("no " + flow + " handler for payload " + id);
        Object payload = ((StreamCodec) registration.codec).decode(new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes)));
        handler.handle(payload, new IPayloadContext() {
            public PacketFlow flow() {
                return flow;
            }

            public Player player() {
                return flow == PacketFlow.SERVERBOUND ? player : Minecraft.getInstance().player;
            }

            public void reply(CustomPacketPayload answer) {
                send(answer, flow == PacketFlow.SERVERBOUND ? PacketFlow.CLIENTBOUND : PacketFlow.SERVERBOUND, player);
            }

            public CompletableFuture<Void> enqueueWork(Runnable task) {
                // The receiving side's main thread: the client's at its next task run, the server's through its executor.
                CompletableFuture<Void> done = new CompletableFuture<>();
                Runnable work = () -> {
                    task.run();
                    done.complete(null);
                };
                if (flow == PacketFlow.SERVERBOUND) player.getServer().execute(work);
                else Minecraft.getInstance().execute(work);
                return done;
            }
        });
    }
}
