package dev.jalvatia.minuit.draw;

import dev.jalvatia.minuit.Incubating;

/**
 * A game atlas sprite as an {@link IconArt}, sized in GUI units and drawn through {@link Draw#sprite}.
 *
 * @param atlas  the atlas the sprite sits in: {@link #ITEMS}, {@link #BLOCKS} or {@link #GUI}
 * @param sprite the sprite's id within that atlas, {@code "namespace:path"}
 * @param width  the on-screen width, in GUI units
 * @param height the on-screen height, in GUI units
 * @param fallback the drawing to use where the sprite's texture is not available ({@link Draw#hasTexture}), or
 *            {@code null} to always blit the sprite
 */
public record SpriteIcon(String atlas, String sprite, int width, int height, IconArt fallback) implements IconArt {

    /** The item atlas. */
    public static final String ITEMS = "minecraft:items";

    /** The block atlas. */
    public static final String BLOCKS = "minecraft:blocks";

    /** The GUI sprite table, the `gui/sprites/` tree. */
    public static final String GUI = "minecraft:gui";

    /** A sprite with no fallback, always blitted; see {@link #orElse} for the conditional form. */
    public SpriteIcon(String atlas, String sprite, int width, int height) {
        // A null fallback means draw always blits the sprite.
        this(atlas, sprite, width, height, null);
    }

    /** An item sprite at its natural 16-unit size. */
    public static SpriteIcon item(String sprite) {
        return new SpriteIcon(ITEMS, sprite, 16, 16);
    }

    /** A block sprite at its natural 16-unit size. */
    public static SpriteIcon block(String sprite) {
        return new SpriteIcon(BLOCKS, sprite, 16, 16);
    }

    /** A GUI-table sprite at the given size. */
    public static SpriteIcon gui(String sprite, int width, int height) {
        return new SpriteIcon(GUI, sprite, width, height);
    }

    /**
     * The sprite with a fallback drawn wherever the sprite's texture is not present.
     *
     * @param older the drawing to use instead
     * @return the conditional sprite
     */
    @Incubating
    public SpriteIcon orElse(IconArt older) {
        // This replaces any fallback already set.
        return new SpriteIcon(atlas, sprite, width, height, older);
    }

    /** The texture file a sprite id names: under `textures/`, or the gui table's sprite tree. */
    static String file(String atlas, String sprite) {
        // An id without a colon takes the minecraft namespace. indexOf then returns -1, so
        // substring(colon + 1) keeps the whole id.
        int colon = sprite.indexOf(':');
        String ns = colon < 0 ? "minecraft" : sprite.substring(0, colon);
        String folder = GUI.equals(atlas) ? "textures/gui/sprites/" : "textures/";
        // For example, ("minecraft:gui", "foo:widget/button") gives
        // "foo:textures/gui/sprites/widget/button.png". An item "apple" gives
        // "minecraft:textures/apple.png".
        return ns + ":" + folder + sprite.substring(colon + 1) + ".png";
    }

    @Override
    public void draw(Draw d, int x, int y, int color, float alpha) {
        // Where the sprite's texture is missing, draw the declared fallback instead.
        if (fallback != null && !d.hasTexture(file(atlas, sprite))) {
            // The fallback gets the colour. The sprite path below ignores it and passes only
            // alpha.
            fallback.draw(d, x, y, color, alpha);
            return;
        }
        d.sprite(atlas, sprite, x, y, width, height, alpha);
    }
}
