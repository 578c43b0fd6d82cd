/*
 * Draws one line of text in the component's box: an optional icon, then the title, then a count in
 * a softer ink. The setters turn null strings into empty ones and return the component so calls
 * can be chained. When rendering, the inks are picked for contrast against either a fixed dark
 * backdrop or the palette surface, depending on the on-screen flag. An inactive component draws
 * everything in the disabled text colour.
 */
package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

/// A title with a fainter count beside it, such as "Equip 3", with an optional leading icon.
@Incubating
public class TitleCountComponent extends BaseComponent {

    private static final int GAP = 4;
    private static final int COUNT_GAP = 6;
    private static final int SCRIM = 0xFF0B0F16; // fixed dark backdrop when drawn on screen

    private String title;
    private String count = "";
    private Icon icon;
    private boolean onScreen;

    public TitleCountComponent(final Box box, final String title) {
        super(box);
        this.title = title == null ? "" : title;
    }

    public TitleCountComponent title(final String title) {
        this.title = title == null ? "" : title;
        return this;
    }

    public TitleCountComponent count(final String count) {
        this.count = count == null ? "" : count;
        return this;
    }

    public TitleCountComponent icon(final Icon icon) {
        this.icon = icon;
        return this;
    }

    public TitleCountComponent onScreen(final boolean onScreen) {
        this.onScreen = onScreen;
        return this;
    }

    @Override
    protected void render(final Draw d, final Theme theme, final int mx, final int my, final boolean hovered) {
        final Palette p = theme.palette();
        // The colour the inks must stand out against. When on screen, this is the fixed scrim
        // rather than the palette surface.
        final int under = onScreen ? SCRIM : p.surface();
        final int ink = active() ? Ink.on(p, under) : p.disabledText();
        final int soft = active() ? Ink.soft(p, under) : p.disabledText();
        final int mark = onScreen ? Shapes.readable(p.accent(), under) : p.accent();
        int left = x;
        final int right = x + w;
        // Centres a text row 8 pixels tall. For example, h = 20 gives y + 6, and any h below 8
        // clamps to y.
        final int textY = y + Math.max(0, (h - 8) / 2);
        if (icon != null) {
            // The icon is fitted to at least 8 pixels, even in a box shorter than that, and its
            // width plus GAP is taken from the space left for text.
            final IconArt art = ItemArt.fitted(theme.icon(icon), Math.max(8, h));
            art.draw(d, left, y + (h - art.height()) / 2, active() ? mark : p.disabledText(), 1f);
            left += art.width() + GAP;
        }
        final int tw = TextMeasure.width(title);
        // A title that overflows is ellipsized into the remaining width, and the count is dropped.
        if (left + tw > right) {
            d.text(d.ellipsize(title, Math.max(0, right - left)), left, textY, ink);
            return;
        }
        d.text(title, left, textY, ink);
        left += tw + COUNT_GAP;
        // The count is drawn only if it fits whole. It is never cut short.
        if (!count.isEmpty() && left + TextMeasure.width(count) <= right) {
            d.text(count, left, textY, soft);
        }
    }

}
