/*
 * Adapts an InputLine to IconArt so a key hint can stand wherever an icon is drawn, taking its
 * size, equality and hash from the wrapped line.
 */
package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.theme.Themes;

public final class InlineKeys implements IconArt {

    /** The wrapped hint. */
    public final InputLine line;

    /** Wrap. */
    InlineKeys(InputLine line) { this.line = line; }

    @Override public int width() { return line.width(); }

    @Override public int height() { return line.height(); }

    /**
     * Alpha is not passed on, and the line is always drawn with the VANILLA theme's palette and
     * frame, whatever theme the caller uses.
     */
    @Override public void draw(Draw d, int x, int y, int color, float alpha) {
        line.draw(d, Themes.VANILLA, x, y, color);
    }

    @Override public boolean equals(Object o) {
        return o instanceof InlineKeys k && k.line.equals(line);
    }

    @Override public int hashCode() { return line.hashCode(); }
}
