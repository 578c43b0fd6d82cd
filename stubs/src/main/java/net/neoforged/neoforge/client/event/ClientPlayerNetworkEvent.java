// Stand-in for NeoForge (loader): the client's player connecting to and leaving a server.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.neoforged.bus.api.Event;

/**
 * Carries only the connection; NeoForge's event also gives the player and the game mode.
 */
public abstract class ClientPlayerNetworkEvent extends Event {
    private final ClientPacketListener connection;

    protected ClientPlayerNetworkEvent(ClientPacketListener connection) {
        this.connection = connection;
    }

    /** The client's connection to the server. */
    public ClientPacketListener getConnection() {
        return connection;
    }

    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn(ClientPacketListener connection) {
            super(connection);
        }
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(ClientPacketListener connection) {
            super(connection);
        }
    }
}
