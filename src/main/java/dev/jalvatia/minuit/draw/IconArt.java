package dev.jalvatia.minuit.draw;

import dev.jalvatia.minuit.Incubating;

/**
 * The renderable art of an icon slot in a {@link dev.jalvatia.minuit.theme.Theme}: a glyph, a texture, a tinted mask,
 * a tile or an item. {@link Incubating @Incubating}.
 */
public interface IconArt {
    /**
     * @return the art's natural width, in GUI pixels
     */
    int width();
    /**
     * @return the art's natural height, in GUI pixels
     */
    int height();

    /**
     * Draw the art at ({@code x},{@code y}) in colour {@code color} with alpha {@code alpha}.
     *
     * @param d the drawing surface
     * @param x the x origin
     * @param y the y origin
     * @param color the colour
     * @param alpha the alpha, {@code 0..1}
     */
    void draw(Draw d, int x, int y, int color, float alpha);

    /**
     * Source texels per GUI pixel; {@code 1} by default.
     * @return the texel multiplier
     */
    @Incubating
    default int texels() { return 1; }

    /**
     * Art drawn from a texture of {@code pixels} intrinsic edge size. {@link Incubating @Incubating}.
     *
     * @param texture  the texture to draw
     * @param pixels   the texture's intrinsic edge size
     * @return the resulting {@code TextureIcon}
     */
    @Incubating
    static TextureIcon texture(String texture, int pixels) {
        // pixels is passed for both size arguments.
        return new TextureIcon(texture, pixels, pixels);
    }

    /**
     * A single-colour image tinted at draw time. See {@link MaskIcon}. {@link Incubating @Incubating}.
     *
     * @param texture  the texture to draw
     * @param pixels   the texture's intrinsic edge size
     * @return the resulting {@code MaskIcon}
     */
    @Incubating
    static MaskIcon mask(String texture, int pixels) {
        // The drawn size starts equal to the intrinsic size, so texels() is 1. For example,
        // mask(t, 32).size(16) draws at 16 GUI pixels with 2 texels each.
        return new MaskIcon(texture, pixels, pixels);
    }

    /**
     * {@code glyph} drawn on a tile of colour {@code rgb}. {@link Incubating @Incubating}.
     *
     * @param rgb     the tile's background colour
     * @param glyph   the icon drawn on the tile
     * @return the resulting {@code IconArt}
     */
    @Incubating
    static IconArt tile(int rgb, IconArt glyph) {
        // Neither argument is checked here.
        return new TileIcon(rgb, glyph);
    }

    /**
     * An item, drawn as its inventory icon. {@link Incubating @Incubating}.
     *
     * @param id  the item id, e.g. {@code minecraft:iron_sword}
     * @return the resulting {@code IconArt}
     */
    @Incubating
    static IconArt item(String id) {
        // Count 1 and no source stack; use ItemView.of(id, count) for another count.
        return ItemView.of(id);
    }

    /**
     * A {@link ItemView} supplied directly ({@link Incubating @Incubating}).
     * @param view the item view to draw
     * @return the view itself
     */
    @Incubating
    static IconArt item(ItemView view) {
        // Returns the same instance, not a copy.
        return view;
    }
}
