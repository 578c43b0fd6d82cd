package dev.jalvatia.minuit.draw;

import dev.jalvatia.minuit.Incubating;

/**
 * A rectangular cell inside a texture sheet, positions in source pixels, drawn at its
 * native size.
 */
public record AtlasIcon(String texture, int u, int v, int width, int height, int texW, int texH, boolean mask) implements IconArt {
    @Incubating
    public AtlasIcon {
    }

    public AtlasIcon(String texture, int u, int v, int width, int height, int texW, int texH) {
        this(texture, u, v, width, height, texW, texH, false);
    }

    /**
     * The 16x16 cell in a 256px sheet, numbered row by row from the top left.
     */
    public static AtlasIcon cell16(String texture, int index) {
        // Example: index 17 gives u 16 and v 16. Only indices 0 to 255 fall inside the sheet.
        return new AtlasIcon(texture, index % 16 * 16, index / 16 * 16, 16, 16, 256, 256);
    }

    /** A whole square image of the given size. */
    public static AtlasIcon whole(String texture, int size) {
        return new AtlasIcon(texture, 0, 0, size, size, size, size);
    }

    /**
     * The same cell drawn as a mask tinted with the draw color, where the drawer supports
     * tinting and has a mask for the texture.
     */
    @Incubating
    public AtlasIcon tinted() {
        return new AtlasIcon(texture, u, v, width, height, texW, texH, true);
    }

    /** @return whether this cell is tinted with the draw color ({@link #tinted()}) */
    @Incubating
    public boolean mask() {
        return mask;
    }

    @Override
    public void draw(Draw d, int x, int y, int color, float alpha) {
        // Falls back to a plain blit when the drawer cannot tint or has no mask for this texture.
        if (mask && d.tints()) {
            String white = d.maskOf(texture);
            if (white != null) {
                int ca = color >>> 24;
                // Example: color 0x80FFFFFF with alpha 0.5 gives ca 128 and a = round(0.5 * 128) =
                // 64. Alpha is clamped to 0 to 1 first.
                int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * (ca == 0 ? 255 : ca)); // a color without alpha defers the opacity to the caller's alpha
                // Keeps the color's RGB and replaces only its alpha byte.
                d.blitTinted(white, x, y, width, height, u, v, width, height, texW, texH, a << 24 | color & 0xFFFFFF);
                return;
            }
        }
        d.blit(texture, x, y, u, v, width, height, texW, texH, alpha);
    }
}
