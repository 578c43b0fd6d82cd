/*
 * Carries Minuit's raw byte messages over four Forge event channels: hello for the handshake,
 * screen and HUD toward the client, and input toward the server. listen() attaches a handler to
 * each channel and gives ServerForms the senders for screen and HUD bytes. Each handler tells
 * direction by whether the context has a sending player. It copies the payload out first, then
 * queues the real work with enqueueWork.
 */
package dev.jalvatia.minuit.forge;

import dev.jalvatia.minuit.internal.Handshakes;
import dev.jalvatia.minuit.internal.formui.ClientForms;
import dev.jalvatia.minuit.internal.game.ServerForms;
import dev.jalvatia.minuit.port.mc.WirePayload;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.EventNetworkChannel;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Four optional channels: a side without Minuit can still connect.
 */
final class ForgeChannels {
    private static final Logger LOG = LoggerFactory.getLogger("minuit");

    static final EventNetworkChannel HELLO = channel(WirePayload.HELLO);
    static final EventNetworkChannel SCREEN = channel(WirePayload.SCREEN);
    static final EventNetworkChannel HUD = channel(WirePayload.HUD);
    static final EventNetworkChannel INPUT = channel(WirePayload.INPUT);

    private ForgeChannels() {}

    /**
     * All four channels take their name from the payload type's id and share network protocol
     * version 1.
     */
    private static EventNetworkChannel channel(CustomPacketPayload.Type<WirePayload> type) {
        return ChannelBuilder.named(type.id())
                .networkProtocolVersion(1)
                .optional()
                .eventNetworkChannel();
    }

    static void listen() {
        HELLO.addListener(ForgeChannels::hello);
        SCREEN.addListener(ForgeChannels::screen);
        HUD.addListener(ForgeChannels::hud);
        INPUT.addListener(ForgeChannels::input);

        // Each sender wraps the bytes and addresses one player, so ServerForms can push screens
        // and HUD data without knowing Forge's channel API.
        ServerForms.sender((player, bytes) -> SCREEN.send(buf(bytes), PacketDistributor.PLAYER.with(player)));
        ServerForms.hudSender((player, bytes) -> HUD.send(buf(bytes), PacketDistributor.PLAYER.with(player)));
    }

    /** Sends raw bytes to the server on the named serverbound channel. */
    static void toServer(String channel, byte[] bytes) {
        // Only hello and input go toward the server; any other name throws before anything is
        // sent.
        EventNetworkChannel target = switch (channel) {
            case "hello" -> HELLO;
            case "input" -> INPUT;
            default -> throw new IllegalArgumentException("not a serverbound minuit channel: " + channel);
        };
        target.send(buf(bytes), PacketDistributor.SERVER.noArg());
    }

    /** Sends this client's handshake to the server. */
    static void sendHello() {
        toServer("hello", Handshakes.clientHello());
    }

    /**
     * Unpooled.wrappedBuffer wraps the array instead of copying it, so the caller should not
     * change it after sending.
     */
    private static FriendlyByteBuf buf(byte[] bytes) {
        return new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
    }

    /**
     * Copies the readable bytes on the receiving thread, so the queued work holds a plain array
     * rather than the event's buffer. A null payload yields an empty array.
     */
    private static byte[] read(CustomPayloadEvent event) {
        FriendlyByteBuf buf = event.getPayload();
        byte[] bytes = new byte[buf == null ? 0 : buf.readableBytes()];
        if (buf != null) buf.readBytes(bytes);
        return bytes;
    }

    // A serverbound payload has a sender; an absent sender is a client-inbound one.
    private static void hello(CustomPayloadEvent event) {
        var context = event.getSource();
        ServerPlayer player = context.getSender();
        if (player != null) {
            var bytes = read(event);
            context.enqueueWork(() -> {
                Handshakes.received(player.getUUID(), bytes, LOG::warn);
                ServerForms.hello(player);
            });
        } else {
            // On the client, a hello from the server is answered with this client's own hello.
            context.enqueueWork(ForgeChannels::sendHello);
        }
        context.setPacketHandled(true);
    }

    private static void screen(CustomPayloadEvent event) {
        var context = event.getSource();
        // Screen data is accepted only when it comes from the server; a player-sent screen packet
        // is left unhandled.
        if (context.getSender() == null) {
            var bytes = read(event);
            context.enqueueWork(() -> ClientForms.screen(bytes));
            context.setPacketHandled(true);
        }
    }

    private static void hud(CustomPayloadEvent event) {
        var context = event.getSource();
        if (context.getSender() == null) {
            var bytes = read(event);
            context.enqueueWork(() -> ClientForms.hud(bytes));
            context.setPacketHandled(true);
        }
    }

    /**
     * Input counts only when a player sent it; otherwise the packet is not marked handled.
     */
    private static void input(CustomPayloadEvent event) {
        var context = event.getSource();
        ServerPlayer player = context.getSender();
        if (player != null) {
            var bytes = read(event);
            context.enqueueWork(() -> ServerForms.input(player, bytes));
            context.setPacketHandled(true);
        }
    }
}
