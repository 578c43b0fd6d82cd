package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.Palette;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A frame colour applied to a palette's frame roles, leaving the other colours as the theme has them.
 *
 * <p>Tinted palettes are cached per source palette, weakly keyed, and per colour.
 */
final class FrameTint {

    /** The weight the applied colour takes in the mix. */
    static final float WEIGHT = 0.6f;

    /**
     * Source palettes are held weakly, so their tinted sets go when the palette is no longer
     * referenced. Each source has a concurrent map from colour to tinted palette.
     */
    private static final Map<Palette, Map<Integer, Palette>> CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());

    private FrameTint() {}

    /** The palette tinted to the given colour, or the palette itself when the colour is 0. */
    static Palette of(Palette p, int argb) {
        // 0 means no tint, so a fully transparent black cannot be applied.
        if (argb == 0) return p;
        return CACHE.computeIfAbsent(p, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(argb, t -> build(p, t));
    }

    private static Palette build(Palette p, int argb) {
        // The tint's own alpha is ignored; only its RGB is mixed in.
        int tint = argb | 0xff000000;
        // A translucent frame is left as it is.
        boolean solid = (p.frame() >>> 24) == 0xff && (p.frameDark() >>> 24) == 0xff;
        return Palette.builder(p)
                .set(Palette.Role.FRAME, solid ? mix(p.frame(), tint) : p.frame())
                .set(Palette.Role.FRAME_DARK, solid ? mix(p.frameDark(), tint) : p.frameDark())
                .set(Palette.Role.FRAME_LIGHT, mix(p.frameLight(), tint))
                .set(Palette.Role.TRIM, mix(p.trim(), tint))
                .set(Palette.Role.SURFACE_EDGE, mix(p.surfaceEdge(), tint))
                .build();
    }

    /** The palette's surface edge tinted to the given colour, or untouched when the colour is 0. */
    static int edge(Palette p, int argb) {
        return argb == 0 ? p.surfaceEdge() : mix(p.surfaceEdge(), argb | 0xff000000);
    }

    /** Mix the tint into the base colour, keeping the base's alpha, or opaque where it was 0. */
    private static int mix(int base, int tint) {
        int a = base >>> 24;
        // The base's alpha is kept: a 0x80 alpha stays 0x80, and a 0 alpha becomes 0xFF. The tint
        // takes 0.6 of the mix.
        return (Shapes.mix(base | 0xff000000, tint, WEIGHT) & 0x00ffffff) | ((a == 0 ? 0xff : a) << 24);
    }
}
