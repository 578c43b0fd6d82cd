package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.theme.Theme;

/**
 * An 8x8 icon resolved against a theme: the currency's own icon if it has
 * one, else the theme's drawing of the stock icon, else the stock glyph.
 */
public record ThemedIcon(Icon icon, Currency currency) implements IconArt {

    /**
     * Resolve the drawing for the given theme.
     *
     * @param theme the current theme, or {@code null}
     * @return the resolved drawing, placed in an 8x8 box
     */
    public IconArt in(Theme theme) {
        IconArt art;
        // The currency's own icon wins over the theme's drawing.
        if (currency != null && currency.icon() != null) {
            art = currency.icon();
        } else if (theme != null && theme.icons().containsKey(icon)) {
            art = theme.icon(icon);
        } else {
            art = icon.glyph16();
        }
        // Every branch is placed into an 8x8 box, which keeps width() and height() true.
        return new PlacedIcon(art, 8);
    }

    @Override
    public int width() {
        return 8;
    }

    @Override
    public int height() {
        return 8;
    }

    /** Draws without a theme: the currency's icon or the stock glyph. */
    @Override
    public void draw(Draw d, int x, int y, int color, float alpha) {
        // Without a theme the theme drawings are skipped: the currency's icon, else the glyph.
        in(null).draw(d, x, y, color, alpha);
    }
}
