/*
 * Server-side wiring run at mod initialization. It reads mod metadata, then registers the payload
 * types for each direction. It hands ServerForms senders that wrap raw bytes in screen and HUD
 * payloads, and installs receivers for hello and input. Received work is queued on the server, and
 * a disconnect clears the player's form state and then their handshake record.
 */
package dev.jalvatia.minuit.fabric;

import dev.jalvatia.minuit.internal.Handshakes;
import dev.jalvatia.minuit.internal.game.ServerForms;
import dev.jalvatia.minuit.port.mc.WirePayload;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabric server entrypoint: registers the handshake, form and HUD payloads and routes them through the shared
 * {@link Handshakes} and {@link ServerForms}.
 */
public final class MinuitFabric implements ModInitializer {
    private static final Logger LOG = LoggerFactory.getLogger("minuit");

    @Override public void onInitialize() {
        // Runs before any networking is set up, so feature asks and game facts are already
        // recorded.
        FabricMods.read();
        // HELLO is registered in both directions. SCREEN and HUD only go to clients, and INPUT
        // only comes from them.
        PayloadTypeRegistry.serverboundPlay().register(WirePayload.HELLO, WirePayload.codec(WirePayload.HELLO));
        PayloadTypeRegistry.clientboundPlay().register(WirePayload.HELLO, WirePayload.codec(WirePayload.HELLO));
        PayloadTypeRegistry.clientboundPlay().register(WirePayload.SCREEN, WirePayload.codec(WirePayload.SCREEN));
        PayloadTypeRegistry.clientboundPlay().register(WirePayload.HUD, WirePayload.codec(WirePayload.HUD));
        PayloadTypeRegistry.serverboundPlay().register(WirePayload.INPUT, WirePayload.codec(WirePayload.INPUT));
        ServerForms.sender((player, bytes) -> ServerPlayNetworking.send(player, new WirePayload(WirePayload.SCREEN, bytes)));
        ServerForms.hudSender((player, bytes) -> ServerPlayNetworking.send(player, new WirePayload(WirePayload.HUD, bytes)));
        ServerPlayNetworking.registerGlobalReceiver(WirePayload.HELLO, (payload, context) -> {
            // The handshake is recorded before ServerForms.hello runs for the player. Problems
            // found while reading it are logged as warnings through the minuit logger.
            context.server().execute(() -> {
                Handshakes.received(context.player().getUUID(), payload.bytes(), LOG::warn);
                ServerForms.hello(context.player());
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(WirePayload.INPUT, (payload, context) -> context.server().execute(() -> ServerForms.input(context.player(), payload.bytes())));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // Form state is cleared before the handshake record for the same UUID is dropped.
            ServerForms.left(handler.getPlayer());
            Handshakes.left(handler.getPlayer().getUUID());
        });
    }
}
