// Stand-in for Forge (loader): a channel whose payloads reach its listeners as CustomPayloadEvents; the loader carries the bytes.
package net.minecraftforge.network;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

public final class EventNetworkChannel {
    /** Carries a sent payload's bytes to the other side (set by the loader). */
    public interface Transport {
        void send(EventNetworkChannel channel, byte[] bytes, PacketDistributor.PacketTarget target);
    }

    private static final Map<Identifier, EventNetworkChannel> CHANNELS = new LinkedHashMap<>();
    /**
     * The default transport drops every payload, so send only empties the buffer until something
     * replaces this field. Forge itself writes the payload to the network connection.
     */
    public static Transport transport = (channel, bytes, target) -> {};

    private final Identifier name;
    private final int protocolVersion;
    private final boolean optional;
    private final List<Consumer<CustomPayloadEvent>> listeners = new ArrayList<>();

    private EventNetworkChannel(Identifier name, int protocolVersion, boolean optional) {
        this.name = name;
        this.protocolVersion = protocolVersion;
        this.optional = optional;
    }

    static EventNetworkChannel register(Identifier name, int protocolVersion, boolean optional) {
        if (CHANNELS.containsKey(name)) throw new IllegalStateException("channel already registered: " + name);
        EventNetworkChannel channel = new EventNetworkChannel(name, protocolVersion, optional);
        CHANNELS.put(name, channel);
        return channel;
    }

    /** Every channel built so far. */
    public static Collection<EventNetworkChannel> all() {
        return List.copyOf(CHANNELS.values());
    }

    public Identifier getName() {
        return name;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public boolean isOptional() {
        return optional;
    }

    public void addListener(Consumer<CustomPayloadEvent> listener) {
        listeners.add(listener);
    }

    public int listenerCount() {
        return listeners.size();
    }

    /** Sends the buffer's readable bytes to the target. */
    public void send(FriendlyByteBuf buf, PacketDistributor.PacketTarget target) {
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        transport.send(this, bytes, target);
    }

    /** Whether the other end of this connection has the channel too. */
    public boolean isRemotePresent(ClientPacketListener connection) {
        return connection != null && connection.remoteChannels.contains(name);
    }

    /** Hands arrived bytes to the listeners; {@code sender} is null on the client. Returns whether one handled them. */
    public boolean receive(byte[] bytes, ServerPlayer sender) {
        CustomPayloadEvent.Context context = new CustomPayloadEvent.Context(sender);
        for (Consumer<CustomPayloadEvent> listener : List.copyOf(listeners))
            listener.accept(new CustomPayloadEvent(new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes)), context));
        return context.getPacketHandled();
    }
}
