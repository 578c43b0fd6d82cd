package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.Theme;

/**
 * Draws and measures a {@link Currency} tag: the glyph, a gap, then the amount, vertically centered in the given
 * height. A sale draws the struck original amount followed by the current tag.
 */
@Incubating
public final class PriceTag {

    /** The gap between the glyph and the amount. */
    public static final int GAP = 2;
    private static final int FONT_H = 8;

    private PriceTag() {
    }

    /** The height a tag needs: the taller of the font and the icon. */
    public static int height(Theme t, Currency c) {
        return Math.max(FONT_H, c.icon(t).height());
    }

    /** The width of a plain tag for the amount. */
    public static int width(Theme t, Currency c, long amount) {
        return c.icon(t).width() + GAP + textWidth(c.text(amount));
    }

    /** A sale tag's width: struck original, the gap plus one pixel, then the current tag. */
    public static int saleWidth(Theme t, Currency c, long full, long now) {
        // Must stay equal to what drawSale returns: struck text, GAP + 1, then the plain tag.
        return textWidth(c.text(full)) + GAP + 1 + width(t, c, now);
    }

    /** The width of one product's price tag, regular or on sale. */
    public static int width(Theme t, Currency c, Product product) {
        return product.onSale() ? saleWidth(t, c, product.price(), product.salePrice())
                : width(t, c, product.unitPrice());
    }

    /** Draws the icon and amount; returns the width from {@code x} to the last glyph column. */
    public static int draw(Draw d, Theme t, Currency c, long amount, int x, int y, int h, int ink) {
        return draw(d, t, c, amount, x, y, h, ink, ink);
    }

    /** Draws the icon and amount with separate inks for the text and the glyph. */
    @Incubating
    public static int draw(Draw d, Theme t, Currency c, long amount, int x, int y, int h, int ink, int glyphInk) {
        IconArt icon = c.icon(t);
        // The icon is centered in h; an odd leftover pixel goes below.
        icon.draw(d, x, y + (h - icon.height()) / 2, glyphInk, 1f);
        int textX = x + icon.width() + GAP;
        String s = c.text(amount);
        d.text(s, textX, textY(y, h), ink);
        // This equals width(t, c, amount) measured from x.
        return textX + textWidth(s) - x;
    }

    /** Draws a tag ending at {@code right}. */
    public static int drawRight(Draw d, Theme t, Currency c, long amount, int right, int y, int h, int ink) {
        int w = width(t, c, amount);
        // The tag's left edge is right minus the full tag width.
        return draw(d, t, c, amount, right - w, y, h, ink);
    }

    /**
     * Draws the struck original amount followed by the current tag; the returned width matches
     * {@link #saleWidth(Theme, Currency, long, long)}.
     */
    public static int drawSale(Draw d, Theme t, Currency c, long full, long now, int x, int y, int h,
            int ink, int faint) {
        String was = c.text(full);
        int wasW = textWidth(was);
        int top = textY(y, h);
        d.text(was, x, top, faint);
        // The strike is one pixel tall, three rows below the text top, reaching one pixel past
        // each side of the amount.
        d.fill(x - 1, top + 3, x + wasW + 1, top + 4, faint);
        // The inner draw returns width(t, c, now), so the sum matches saleWidth.
        return wasW + GAP + 1 + draw(d, t, c, now, x + wasW + GAP + 1, y, h, ink);
    }

    /** Draws a product's price: the plain tag, or the sale composition when it is on sale. */
    public static int product(Draw d, Theme t, Currency c, Product product, int x, int y, int h, int ink, int faint) {
        if (product.onSale()) {
            return drawSale(d, t, c, product.price(), product.salePrice(), x, y, h, ink, faint);
        }
        return draw(d, t, c, product.unitPrice(), x, y, h, ink);
    }

    // The measured width counts one trailing column past the last inked one.
    private static int textWidth(String text) {
        // Clamped so the width is never negative.
        return Math.max(0, TextMeasure.width(text) - 1);
    }

    private static int textY(int y, int h) {
        // For example, h 12 gives y + 2 + 1, so the text top is y + 3.
        return y + (h - FONT_H) / 2 + 1;
    }
}
