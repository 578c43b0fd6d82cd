package dev.jalvatia.minuit.internal.port;

/**
 * The client half of the wire: sends frames from the GUI back to the server.
 */
public interface ClientWire {

    /** Discards outbound frames. */
    ClientWire NONE = (channel, bytes) -> {
    };

    /** Sends a frame on {@code channel}. */
    void send(String channel, byte[] bytes);
}
