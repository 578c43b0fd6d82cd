package dev.jalvatia.minuit.server;

import dev.jalvatia.minuit.form.ClientInfo;
import dev.jalvatia.minuit.form.FormServer;
import dev.jalvatia.minuit.hud.PlayerListServer;
import dev.jalvatia.minuit.internal.Handshakes;
import dev.jalvatia.minuit.internal.game.ServerForms;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

/** Server-side entry points. */
public final class MinuitServer {

    /**
     * Static entry points only, so no instances are made.
     */
    private MinuitServer() {}

    /** The client's declared profile from its handshake, or empty if none is known. */
    public static Optional<ClientInfo> client(ServerPlayer player) {
        // Keyed by the player's UUID. It stays empty until that player's handshake has been
        // recorded.
        return Handshakes.client(player.getUUID());
    }

    /** The server's form channel. */
    public static FormServer<ServerPlayer> forms() {
        return ServerForms.forms();
    }

    /** Tab-list updates. */
    public static PlayerListServer<ServerPlayer> playerLists() {
        return ServerForms.playerLists();
    }
}
