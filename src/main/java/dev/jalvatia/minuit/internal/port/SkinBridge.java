package dev.jalvatia.minuit.internal.port;

import dev.jalvatia.minuit.draw.AsyncImage;

import java.util.UUID;

/**
 * Fills player skins into images.
 */
public interface SkinBridge {

    /** Does nothing; the target stays as it is. */
    SkinBridge NONE = (target, id, name) -> {
    };

    /** @param target the image to fill with the skin of the player {@code id} */
    void fill(AsyncImage target, UUID id, String profileName);
}
