package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.draw.AsyncImage;
import dev.jalvatia.minuit.internal.port.Platform;

import java.util.Locale;

/**
 * Fills and releases {@link AsyncImage} handles through the platform's texture store.
 */
public final class AsyncImages {

    private AsyncImages() {}

    /** A new unresolved handle ({@link AsyncImage#pending()}). */
    public static AsyncImage pending() {
        return AsyncImage.pending();
    }

    /**
     * Upload {@code png} and bind it to {@code into}; null or empty bytes mark the handle failed.
     */
    public static void fill(AsyncImage into, String cacheKey, byte[] png) {
        if (png == null || png.length == 0) {
            into.failed();
            return;
        }
        Platform.textures().upload(into, path(cacheKey), png);
    }

    /** Release a ready dynamic {@code image}'s texture and mark it failed; otherwise a no-op. */
    public static void release(AsyncImage image) {
        // Only textures under the minuit:dynamic/ prefix are released; any other texture is left
        // alone.
        if (image.state() == AsyncImage.State.READY
                && image.texture() != null
                && image.texture().startsWith("minuit:dynamic/")) {
            Platform.textures().release(image.texture());
            image.failed();
        }
    }

    /**
     * The texture path for a cache key: lowercased with unsafe characters replaced, plus the key's
     * hash whenever that changed anything.
     */
    static String path(String cacheKey) {
        // Locale.ROOT keeps the lowercasing independent of the default locale, so the same key
        // always maps to the same path.
        var lower = cacheKey.toLowerCase(Locale.ROOT);
        // Everything except lowercase letters, digits, underscore, dot, slash and hyphen becomes
        // an underscore.
        var safe = lower.replaceAll("[^a-z0-9_./-]", "_");
        // The hash keeps keys that sanitize alike apart unless their hashes collide: "A" becomes
        // "a_41", while "a" stays "a".
        return safe.equals(cacheKey) ? safe : safe + "_" + Integer.toHexString(cacheKey.hashCode());
    }
}
