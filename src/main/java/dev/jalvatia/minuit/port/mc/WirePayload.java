/*
 * A custom payload carrying raw bytes on one of the channels in the minuit namespace. The codec
 * built for each type writes the bytes unchanged and reads back every remaining readable byte, so
 * there is no length prefix.
 */
package dev.jalvatia.minuit.port.mc;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The {@code minuit} payloads: a channel type and raw bytes. */
public record WirePayload(CustomPacketPayload.Type<WirePayload> type, byte[] bytes) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<WirePayload> HELLO  = type("hello");
    public static final CustomPacketPayload.Type<WirePayload> SCREEN = type("screen");
    public static final CustomPacketPayload.Type<WirePayload> INPUT  = type("input");
    /**
     * The of factory maps only hello, screen and input; any other name, hud included, throws
     * IllegalArgumentException.
     */
    public static final CustomPacketPayload.Type<WirePayload> HUD    = type("hud");

    public static WirePayload of(String channel, byte[] bytes) {
        CustomPacketPayload.Type<WirePayload> type = switch (channel) {
            case "hello" -> HELLO;
            case "screen" -> SCREEN;
            case "input" -> INPUT;
            default -> throw new IllegalArgumentException("not a minuit channel: " + channel);
        };
        return new WirePayload(type, bytes);
    }

    private static CustomPacketPayload.Type<WirePayload> type(String path) {
        // Gives ids such as minuit:hello for the path "hello".
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("minuit", path));
    }

    public static StreamCodec<FriendlyByteBuf, WirePayload> codec(CustomPacketPayload.Type<WirePayload> type) {
        return StreamCodec.of(
                (buf, payload) -> buf.writeBytes(payload.bytes),
                buf -> {
                    // Takes all bytes still readable, so the buffer must hold only this payload
                    // when it is decoded.
                    byte[] bytes = new byte[buf.readableBytes()];
                    buf.readBytes(bytes);
                    return new WirePayload(type, bytes);
                });
    }
}
