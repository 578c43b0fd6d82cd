package dev.jalvatia.minuit.internal.port;

import dev.jalvatia.minuit.draw.AsyncImage;

/**
 * Texture uploads and releases for {@link AsyncImage} targets.
 *
 * <p>{@link #NONE} fails every upload, so the target does not wait forever.
 */
public interface TextureBridge {

    /** Fails every upload and releases nothing. */
    TextureBridge NONE = new TextureBridge() {
        // Failing right away tells the image the upload has ended, so nothing waits on a texture
        // that never arrives.
        @Override public void upload(AsyncImage target, String key, byte[] png) { target.failed(); }
        // NONE never uploads anything, so there is nothing to free.
        @Override public void release(String key) { }
    };

    /** Uploads {@code png} under {@code key} for {@code target}. */
    void upload(AsyncImage target, String key, byte[] png);

    /** Frees the texture {@code key} names. */
    void release(String key);
}
