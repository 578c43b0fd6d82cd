/*
 * Records every player that joins and, at the end of every server tick, prints one probe line per
 * recorded player with the capabilities from their client hello, or "no hello" when none is known.
 * Players are never removed, so a player who left keeps being printed.
 */
package dev.jalvatia.minuit.fabric;

import dev.jalvatia.minuit.form.ClientInfo;
import dev.jalvatia.minuit.server.MinuitServer;

import java.util.LinkedHashSet;
import java.util.Set;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.level.ServerPlayer;

/**
 * A server mod for the handshake test: on each server tick it prints what
 * {@link MinuitServer#client} knows of every player that joined so far.
 */
public final class HandshakeProbe implements ModInitializer {
    /**
     * Insertion order keeps the printed lines in join order, and a repeated join of the same
     * player object adds nothing.
     */
    private final Set<ServerPlayer> seen = new LinkedHashSet<>();

    @Override public void onInitialize() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> seen.add(handler.getPlayer()));
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (ServerPlayer player : seen) {
                System.out.println("probe: " + player.getGameProfile().name() + " "
                        + MinuitServer.client(player).map(ClientInfo::caps).map(Object::toString).orElse("no hello"));
            }
        });
    }
}
