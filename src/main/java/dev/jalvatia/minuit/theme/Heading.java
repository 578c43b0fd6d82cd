package dev.jalvatia.minuit.theme;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.widget.TitleFont;

/**
 * The three <em>levels</em> a heading is drawn at; the theme's {@link FrameStyle}
 * decides the font, style and colour of each.
 */
public enum Heading {
    SECTION,
    SUBSECTION,
    TITLE;

    /**
     * The face this level sets in, where the theme carries one of its own.
     * Only {@link #TITLE} asks the frame; the others answer {@code null}.
     */
    @Incubating
    public TitleFont font(Theme t) {
        // Only TITLE asks the frame, and the frame may still answer null; every caller then falls
        // back to plain styled text.
        return this == TITLE ? t.frame().titleFont() : null;
    }

    /** The height of a line at this level, in pixels. */
    public int lineHeight(Theme t) {
        TitleFont f = font(t);
        // Without a title font a line is 10 pixels tall.
        return f == null ? 10 : f.lineHeight();
    }

    /** The colour the level is written in. */
    public int ink(Theme t) { return t.frame().headingInk(t.palette(), this); }

    /** The text style the level is written in. */
    public int style(Theme t) { return t.frame().headingStyle(this); }

    /** How wide {@code s} sets at this level. */
    public int width(Draw d, Theme t, String s) {
        TitleFont f = font(t);
        if (f != null) return f.width(s);
        return d.styledWidth(s, style(t));
    }

    /** Draws {@code s} as this level at {@code (x, y)} and returns its advance. */
    public int draw(Draw d, Theme t, String s, int x, int y) {
        TitleFont f = font(t);
        if (f != null) return f.draw(d, s, x, y, ink(t));
        int style = style(t);
        d.styled(s, x, y, ink(t), style);
        // The advance is measured in the same style the text was drawn in, so it equals width for
        // the same string.
        return d.styledWidth(s, style);
    }
}
