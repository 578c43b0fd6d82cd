package dev.jalvatia.minuit.draw;

import dev.jalvatia.minuit.Incubating;

/**
 * A single-colour image drawn from a texture of {@code pixels} intrinsic edge size at {@code size} GUI pixels,
 * tinted by the icon colour. {@link Incubating @Incubating}.
 *
 * @param texture the texture to draw
 * @param pixels  the texture's intrinsic edge size
 * @param size    the drawn size in GUI pixels
 */
@Incubating
public record MaskIcon(String texture, int pixels, int size) implements IconArt {

    /**
     * Render the icon at a new size.
     * @param gui  the new size in GUI pixels
     * @return a copy at the new size (at least 1)
     */
    public MaskIcon size(int gui) {
        // Clamped to at least 1, so width, height and the texels() divisor never drop to zero or
        // below.
        return new MaskIcon(texture, pixels, Math.max(1, gui));
    }

    /**
     * @return the natural width is the GUI size, {@link #size()}
     */
    @Override
    public int width() { return size; }

    /**
     * @return the natural height is the GUI size, {@link #size()}
     */
    @Override
    public int height() { return size; }

    /**
     * @return source texels per GUI pixel, at least 1
     */
    @Override
    public int texels() { return Math.max(1, pixels / Math.max(1, size)); }

    /**
     * Tints the mask by {@code color} and fades it by {@code alpha}, drawn in a square of side {@link #size()}.
     */
    @Override
    public void draw(Draw d, int x, int y, int color, float alpha) {
        // Unsigned shift, so ca is the colour's alpha byte in 0..255.
        int ca = color >>> 24;
        // The alpha is clamped to 0..1 and then scaled by the colour's own alpha. For example,
        // 0x80FFFFFF at alpha 0.5 gives a = 64, and 0x00FF0000 at alpha 0.5 gives a = 128.
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * (ca == 0 ? 255 : ca));
        // Opaque tint (0xFF) when only the RGB is set, so the mask renders at full strength instead of vanishing.
        d.imageTinted(texture, x, y, size, size, pixels, pixels, (a << 24) | (color & 0x00FFFFFF));
    }
}
