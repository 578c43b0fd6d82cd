package dev.jalvatia.minuit.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * Baked white-rgb twins of the host's textures, memoized per texture and dropped whenever the
 * {@link ImageFamily} generation changes.
 */
public final class Masks {

    private Masks() {}

    /** Baked twins of the current generation, texture → baked id. */
    private static final Map<String, String> BAKED = new HashMap<>();
    /** The generation the cache holds; staleness is detected by comparison. */
    private static int seen = ImageFamily.generation();

    /**
     * The baked white-rgb twin of {@code texture}, memoized until the generation next changes; null
     * when there is no source or the texture cannot be read.
     */
    public static String of(String texture) {
        int generation = ImageFamily.generation();
        // Any generation change drops every memoized id at once.
        if (seen != generation) {
            seen = generation;
            BAKED.clear();
        }
        String id = BAKED.get(texture);
        if (id != null) {
            return id;
        }
        ImageSource src = ImageFamily.source();
        // A missing source or unreadable texture is not cached, so the next call tries again.
        if (src == null) {
            return null;
        }
        ImageSource.Pixels img = src.read(texture);
        if (img == null) {
            return null;
        }
        // Colons become slashes, so "a:b/c" bakes under "mask/a/b/c".
        id = src.bake("mask/" + texture.replace(':', '/'), whiten(img));
        BAKED.put(texture, id);
        return id;
    }

    /** White rgb with the source alpha kept whole. */
    public static ImageSource.Pixels whiten(ImageSource.Pixels img) {
        int[] in = img.argb();
        int[] out = new int[in.length];
        for (int i = 0; i < in.length; i++) {
            // The OR sets rgb to white and leaves the alpha byte. For example, 0x80123456 becomes
            // 0x80FFFFFF.
            out[i] = in[i] | 0x00FFFFFF;
        }
        return new ImageSource.Pixels(img.w(), img.h(), out);
    }
}
