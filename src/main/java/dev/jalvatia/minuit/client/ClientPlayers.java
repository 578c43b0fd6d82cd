package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.internal.port.Platform;
import dev.jalvatia.minuit.widget.PlayerEntry;

import java.util.List;

/** The client's player list, read through the platform port. */
@Incubating
public final class ClientPlayers {

    private ClientPlayers() {}

    /** The listed players. */
    public static List<PlayerEntry> listed() {
        // Each call reads through the platform port; nothing is cached here.
        return Platform.players().listed();
    }

    /** Your own entry. */
    public static PlayerEntry self() {
        return Platform.players().self();
    }
}
