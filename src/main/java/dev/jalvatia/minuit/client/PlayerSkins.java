package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.draw.AsyncImage;
import dev.jalvatia.minuit.internal.port.Platform;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Player skins by player id, loaded once and kept until forgotten. */
public final class PlayerSkins {

    private static final Map<UUID, AsyncImage> SKINS = new ConcurrentHashMap<>();

    private PlayerSkins() {
    }

    /**
     * A player's skin.
     *
     * @param id the player's id
     * @param name the player's name, or null
     * @return the skin image, filled in once loaded
     */
    public static AsyncImage of(UUID id, String name) {
        // The load starts once per id. The name only matters on the first request, and later names
        // for the same id are ignored.
        return SKINS.computeIfAbsent(id, key -> {
            AsyncImage image = AsyncImage.pending();
            Platform.skins().fill(image, key, name);
            return image;
        });
    }

    /**
     * A player's skin by id alone.
     */
    public static AsyncImage of(UUID id) {
        return of(id, null);
    }

    /**
     * Drops every kept skin.
     */
    public static void forget() {
        // Images already handed out are kept by their holders. The next request for an id starts a
        // new load.
        SKINS.clear();
    }
}
