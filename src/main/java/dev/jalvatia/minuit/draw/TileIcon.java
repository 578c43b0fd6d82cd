package dev.jalvatia.minuit.draw;

import dev.jalvatia.minuit.Incubating;

/**
 * An icon set onto a coloured, bevelled square tile.
 *
 * @param rgb   the tile's body colour
 * @param glyph the tile's own artwork
 */
@Incubating
public record TileIcon(int rgb, IconArt glyph) implements IconArt {

    /** The tile's padding around the glyph on each side. */
    private static final int MARGIN = 3;

    @Override
    public int width() {
        return glyph.width() + 2 * MARGIN;
    }

    @Override
    public int height() {
        return glyph.height() + 2 * MARGIN;
    }

    @Override
    public void draw(Draw d, int x, int y, int color, float alpha) {
        // Only the alpha argument sets transparency. The colour argument is not used.
        int a = Math.round(255f * Math.max(0f, Math.min(1f, alpha))) << 24;
        int w = width(), h = height();
        // For example, a 10-unit glyph makes a 16-unit tile.
        int x1 = x + w, y1 = y + h;
        // The border: four edges, leaving the corner pixels out.
        int border = a | Glyph.shade(rgb, 3);
        // Starting at x + 1 and stopping at x1 - 1 leaves the four corner pixels empty.
        d.fill(x + 1, y, x1 - 1, y + 1, border);
        d.fill(x + 1, y1 - 1, x1 - 1, y1, border);
        d.fill(x, y + 1, x + 1, y1 - 1, border);
        d.fill(x1 - 1, y + 1, x1, y1 - 1, border);
        // The body, then a lighter top and left edge.
        d.fill(x + 1, y + 1, x1 - 1, y1 - 1, a | (rgb & 0xFFFFFF));
        int light = a | lighter(rgb);
        d.fill(x + 1, y + 1, x1 - 1, y + 2, light);
        d.fill(x + 1, y + 2, x + 2, y1 - 1, light);
        // A darker strip along the bottom.
        d.fill(x + 1, y1 - 3, x1 - 1, y1 - 1, a | Glyph.shade(rgb, 1));
        // The glyph on top, untinted, raised one pixel.
        glyph.draw(d, x + MARGIN, y + MARGIN - 1, 0xFFFFFFFF, alpha);
    }

    private static int lighter(int rgb) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // Each channel moves a third of the way toward 255. For example, 0x306090 becomes 117,
        // 149, 181.
        return (r + (255 - r) / 3) << 16 | (g + (255 - g) / 3) << 8 | (b + (255 - b) / 3);
    }
}
