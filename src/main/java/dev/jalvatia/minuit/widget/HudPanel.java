package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.draw.AsyncImage;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

/**
 * The general HUD panel: a themed card with an optional title and a static block of lines.
 *
 * <p>The panel frame takes the caller&rsquo;s <b>frame tint</b> &mdash; {@link #tint(int)}, an
 * ARGB passed through {@link FrameTint} for the frame only, while the content keeps the
 * theme&rsquo;s own palette. Omitted, the frame is the theme&rsquo;s own. An optional player
 * head draws at the panel&rsquo;s start.
 */
public class HudPanel extends HudPart {

    private static final int PAD = 4;
    private static final int LINE = 10;
    private static final int HEAD = 16;

    private String title;
    private final String[] lines;
    private final String[] shownLines; // laid-out cache, rebuilt with the size
    /** Per-line colour override, ARGB; 0 draws the theme&rsquo;s secondary text. */
    private final int[] lineColors;
    private String shownTitle;
    private int titleH = LINE;
    private AsyncImage head;
    private int tint;       // the whole panel's frame tint, ARGB; 0 = the theme's own frame
    private int titleColour; // the title's own ink, ARGB; 0 = legible primary text
    private IconArt icon;   // optional glyph drawn before the title
    private int extra;      // width the head column (+gap) adds
    private int minWidth = 60;
    private int maxWidth = 160;
    private boolean measure = true;

    public HudPanel(String modId, String id, HudAnchor anchor, int maxLines) {
        super(modId, id, anchor, 60, HEAD);
        // Even a maxLines of 0 or less gets one line slot, so the line arrays are never empty.
        this.lines = new String[Math.max(1, maxLines)];
        this.shownLines = new String[lines.length];
        this.lineColors = new int[lines.length];
    }

    /** The panel&rsquo;s title; {@code null} drops the title row. */
    public HudPanel title(String title) {
        // Only a real change of text forces a re-measure; setting the same title again keeps the
        // cached layout.
        if (!java.util.Objects.equals(title, this.title)) {
            this.title = title;
            measure = true;
        }
        return this;
    }

    /** The line at {@code index} (0-based, below the title); {@code null} hides it. */
    public HudPanel line(int index, String text) {
        // An index out of range is silently ignored, not thrown.
        if (index < 0 || index >= lines.length) return this;
        if (!java.util.Objects.equals(text, lines[index])) {
            lines[index] = text;
            measure = true;
        }
        return this;
    }

    /** Colours one line&rsquo;s text, readability-fitted against the surface. */
    public HudPanel lineColor(int index, int colourArgb) {
        // A colour does not change the size, so this never forces a re-measure.
        if (index >= 0 && index < lineColors.length) lineColors[index] = colourArgb;
        return this;
    }

    /** Draws a player head at the panel&rsquo;s start; {@code null} drops it. */
    public HudPanel head(AsyncImage head) {
        // The head column has a fixed width, so only adding or removing the head changes the
        // layout.
        if ((head == null) != (this.head == null)) measure = true;
        this.head = head;
        return this;
    }

    /**
     * The panel frame&rsquo;s tint (ARGB, alpha included); the frame draws
     * {@link FrameTint}-adjusted. {@code 0} &mdash; the default &mdash; draws the theme frame.
     */
    public HudPanel tint(int frameTintARGB) {
        // The tint only recolours the frame, so the layout stays as measured.
        this.tint = frameTintARGB;
        return this;
    }

    /**
     * The <em>title&rsquo;s</em> ink (ARGB), readability-fitted against the surface.
     * {@code 0} &mdash; the default &mdash; keeps the legible primary text.
     */
    public HudPanel titleColour(int colourArgb) {
        this.titleColour = colourArgb;
        return this;
    }

    /** An {@link IconArt} drawn before the title. */
    public HudPanel icon(IconArt icon) {
        // Only adding or removing the icon forces a re-measure.
        if ((icon == null) != (this.icon == null)) measure = true;
        this.icon = icon;
        return this;
    }

    /**
     * The min and max widths the panel may be, default 60..160. The upper bound is a <b>ceiling,
     * not a target</b>: the panel sizes to its widest line and only clamps down when content
     * exceeds it, so raising it never makes short-content panels wider.
     */
    public HudPanel widths(int min, int max) {
        this.minWidth = min;
        // A max below min is raised to min, which pins the width to min.
        this.maxWidth = Math.max(min, max);
        this.measure = true;
        return this;
    }

    @Override
    protected void update(Draw d, float partialTicks) {
        // A new font makes every ellipsized line stale, so the whole layout must be redone.
        if (fontChanged()) measure = true;
        if (!measure) return;
        measure = false;
        // With a head this is 16 + 4 - 1 = 19 px, the same step draw() adds to left.
        extra = head != null ? HEAD + PAD - 1 : 0;
        // Text room inside the widest panel: 160 - 8 - 19 = 133 px with a head, 152 without.
        int room = maxWidth - PAD * 2 - extra;
        int widest = 0, iconW = icon == null ? 0 : icon.width() + 3;
        titleH = icon == null ? LINE : Math.max(LINE, icon.height() + 1);
        // The title gives up the icon width plus a 3 px gap to the icon.
        shownTitle = title == null ? null : d.ellipsize(title, room - iconW);
        if (shownTitle != null) widest = d.width(shownTitle) + iconW;
        int shown = 0;
        for (int i = 0; i < lines.length; i++) {
            shownLines[i] = lines[i] == null ? null : d.ellipsize(lines[i], room);
            if (shownLines[i] != null) {
                widest = Math.max(widest, d.width(shownLines[i]));
                shown++;
            }
        }
        // The title row adds its height plus 3 for the rule and gap. Each line adds 10, and 2
        // comes off the last line. With two lines and a plain title: 10 + 3 + 20 - 2 = 31. At
        // least one row is kept even when no line is set.
        int rows = (shownTitle != null ? titleH + 3 : 0) + Math.max(1, shown) * LINE - 2;
        int tall = PAD + rows + PAD;
        // The head needs 16 px plus padding on both sides, 24 in all.
        if (head != null) tall = Math.max(tall, HEAD + PAD * 2);
        // Sized to the widest line, capped at maxWidth, then raised to minWidth.
        size(Math.max(minWidth, Math.min(maxWidth, widest + PAD * 2 + extra)), tall);
    }

    @Override
    protected void draw(Draw d, Theme theme, int x, int y, float partialTicks) {
        Palette p = theme.palette();
        // Only the frame takes the tint; the content below still uses the theme palette p.
        Palette framed = FrameTint.of(p, tint);
        theme.frame().panel(d, framed, x, y, w, h);
        int left = x + PAD, top = y + PAD;
        if (head != null) {
            PlayerHeadComponent.draw(d, p, head, left, y + (h - HEAD) / 2, HEAD);
            left += HEAD + PAD - 1;
        }
        if (shownTitle != null) {
            int tx = left;
            if (icon != null) {
                icon.draw(d, tx, top + (titleH - icon.height()) / 2, p.text(), 1f);
                tx += icon.width() + 3;
            }
            int ink = titleColour == 0 ? p.text() : Shapes.readable(titleColour, p.surface());
            // The title is centred in its row, taking its height as 8.
            d.text(shownTitle, tx, top + (titleH - 8) / 2, ink);
            top += titleH;
            // A one-pixel rule along the bottom of the title row, in the tinted edge colour.
            d.fill(left, top - 1, x + w - PAD, top, framed.surfaceEdge());
            top += 3;
        }
        for (int i = 0; i < shownLines.length; i++) {
            String line = shownLines[i];
            // Hidden lines take no row, matching the count that update() measured.
            if (line == null) continue;
            int c = lineColors[i];
            d.text(line, left, top, c == 0 ? p.textSoft() : Shapes.readable(c, p.surface()));
            top += LINE;
        }
    }
}
