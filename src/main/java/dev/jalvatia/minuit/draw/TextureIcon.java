package dev.jalvatia.minuit.draw;

import dev.jalvatia.minuit.Incubating;

/**
 * A square icon texture, drawn as an image.
 *
 * @param texture the PNG to sample
 * @param pixels the texture's side in pixels
 * @param size the icon's on-screen size in GUI units
 * @param base an optional smaller PNG used when the texture has more texels per GUI unit than the screen has pixels,
 *            or {@code null}
 */
@Incubating
public record TextureIcon(String texture, int pixels, int size, String base) implements IconArt {

    /** A square icon with no base: always samples the texture. */
    public TextureIcon(String texture, int pixels, int size) {
        this(texture, pixels, size, null);
    }

    /**
     * The same icon at another on-screen size.
     *
     * @param gui the new size in GUI units
     * @return the resized icon
     */
    public TextureIcon size(int gui) {
        // The size is kept at least 1 so texels() never divides by zero.
        return new TextureIcon(texture, pixels, Math.max(1, gui), base);
    }

    /** The same icon with a base PNG attached. */
    public TextureIcon base(String png) {
        return new TextureIcon(texture, pixels, size, png);
    }

    /** Whether this frame should sample the base PNG instead of the texture. */
    public boolean usesBase(Draw d) {
        // A pixel scale of 0 or less counts as 1. For example, 64 pixels at size 16 gives 4
        // texels, so a scale of 2 samples the base.
        return base != null && texels() > 1 && Math.max(1, d.pixelScale()) < texels();
    }

    @Override
    public int width() {
        return size;
    }

    @Override
    public int height() {
        return size;
    }

    /**
     * Texture pixels per GUI unit.
     *
     * @return texels per GUI unit, at least 1
     */
    @Override
    public int texels() {
        // Integer division. For example, a 24-pixel texture at size 16 gives 1, and the base is
        // then never used.
        return Math.max(1, pixels / Math.max(1, size));
    }

    @Override
    public void draw(Draw d, int x, int y, int color, float alpha) {
        // With fewer screen pixels than texels per GUI unit, the base PNG is drawn at its own size instead.
        if (usesBase(d)) {
            // The base is sampled as a size × size image, one texel per GUI unit.
            d.image(base, x, y, size, size, size, size, alpha);
            return;
        }
        d.image(texture, x, y, size, size, pixels, pixels, alpha);
    }
}
