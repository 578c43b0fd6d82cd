// Stand-in for Forge (loader): the client's player connecting to and leaving a server.
package net.minecraftforge.client.event;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraftforge.eventbus.api.bus.EventBus;

public abstract class ClientPlayerNetworkEvent {
    private final ClientPacketListener connection;

    protected ClientPlayerNetworkEvent(ClientPacketListener connection) {
        this.connection = connection;
    }

    /** The client's connection to the server. */
    public ClientPacketListener getConnection() {
        return connection;
    }

    public static final class LoggingIn extends ClientPlayerNetworkEvent {
        public static final EventBus<LoggingIn> BUS = EventBus.create(LoggingIn.class);

        public LoggingIn(ClientPacketListener connection) {
            super(connection);
        }
    }

    public static final class LoggingOut extends ClientPlayerNetworkEvent {
        public static final EventBus<LoggingOut> BUS = EventBus.create(LoggingOut.class);

        public LoggingOut(ClientPacketListener connection) {
            super(connection);
        }
    }
}
