package dev.jalvatia.minuit.draw;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.widget.ItemArt;

/// An icon in the theme's framed well: the [dev.jalvatia.minuit.theme.FrameStyle#iconFrame]
/// square with the art fit inside.
///
/// The default size fits an item icon ([#item] and [#block]) or a 16px grid
/// icon ([#of(Icon)]). For other sizes use [#of(IconArt)], or [#sized] to set
/// an exact side on any art.
///
/// @param art   the art inside the frame, or null when a glyph is set instead
/// @param glyph a grid glyph fetched from the theme, or null
/// @param size  the frame's side length in canvas pixels, at least 6
public record FramedIcon(IconArt art, Icon glyph, int size) implements IconArt {
    /// The frame side for item icons: a 16px icon with three px margin each side.
    public static final int ITEM_SIZE = 22;

    /// The frame side for grid glyphs: the 16px grid with two px margin each side.
    public static final int GLYPH_SIZE = 20;

    public FramedIcon {
        // Exactly one of art and glyph must be set. Both or neither throws.
        if ((art == null) == (glyph == null)) {
            throw new IllegalArgumentException("one of art or glyph");
        }

        // Sides below 6 are raised to 6, including sides passed to sized.
        size = Math.max(6, size);
    }

    /// A framed item icon.
    public static FramedIcon item(String itemId) {
        return new FramedIcon(ItemView.of(itemId), null, ITEM_SIZE);
    }

    /// A framed block icon.
    public static FramedIcon block(String sprite) {
        return new FramedIcon(SpriteIcon.block(sprite), null, ITEM_SIZE);
    }

    /// A framed grid glyph, fetched per draw from the theme.
    public static FramedIcon of(Icon glyph) {
        return new FramedIcon(null, glyph, GLYPH_SIZE);
    }

    /// A framed grid glyph in a frame of `iconSize` (at least 1) plus 6 px.
    @Incubating
    public static FramedIcon of(Icon glyph, int iconSize) {
        // An iconSize below 1 counts as 1, so the smallest frame is 7.
        return new FramedIcon(null, glyph, Math.max(1, iconSize) + 6);
    }

    /// A framed explicit [IconArt], the frame 6 px larger than the art's larger side.
    public static FramedIcon of(IconArt art) {
        // A 16×12 art gets a 22 px frame.
        return new FramedIcon(art, null, Math.max(art.width(), art.height()) + 6);
    }

    /// This frame at an exact side.
    public FramedIcon sized(int side) {
        return new FramedIcon(art, glyph, side);
    }

    @Override
    public int width() {
        return size;
    }

    @Override
    public int height() {
        return size;
    }

    @Override
    public void draw(Draw d, int x, int y, int color, float alpha) {
        var theme = d.theme();
        var frame = theme.frame();
        var p = theme.palette();
        frame.iconFrame(d, p, x, y, size);

        // The glyph is looked up on every draw, so a theme change shows on the next frame.
        var inner = art != null ? art : theme.icon(glyph);
        // The art sits 2 px in from each edge: a 22 frame leaves 18.
        var room = size - 4;
        // Alpha of .99 or more counts as fully opaque.
        var free = alpha >= .99f;
        ItemArt.fit(d, p, inner, x + 2, y + 2, room, frame.iconFrameInk(p), free);
        // Non-item art below full alpha is faded by painting the surface colour over the frame's
        // inside. Alpha .5 gives a veil of 128.
        if (!free && !ItemArt.isItem(inner)) {
            var veil = Math.round((1 - alpha) * 255);
            d.fill(x + 1, y + 1, x + size - 1, y + size - 1, veil << 24 | p.surface() & 0x00FFFFFF);
        }
    }
}
