package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

/**
 * The key-hint panel a build HUD fills every frame: what each key does, a status word at the right, an optional title over it.
 * Every line renders through {@link InputLine}.
 *
 * The panel resizes to its widest filled line with the {@link #minWidth} as floor, and rows you leave empty are skipped entirely.
 *
 * @modreason Fixed-size list of key/action rows with a frame, title and per-row status text.
 */
public class HudKeyHints extends HudPart
{
    private static final int PAD = 4;
    /**
     * ROW is the pitch of one hint line, LINE the title's height before its rule, and STATUS_GAP
     * the least space between a line and its status word.
     */
    private static final int ROW = 14, LINE = 10, STATUS_GAP = 8;

    private String title;
    private final String[] templates;
    private final InputLine[] lines;
    private final String[] status;
    private final int[] statusInk;
    private int minWidth = 60;
    private boolean measure = true;

    public HudKeyHints(String modId, String id, HudAnchor anchor, int maxLines)
    {
        // One untitled row tall until the first measure.
        super(modId, id, anchor, 60, PAD + ROW - 1 + PAD);
        // At least one slot even when maxLines is 0 or negative. All four arrays share this length
        // and are indexed together.
        this.templates = new String[Math.max(1, maxLines)];
        this.lines = new InputLine[this.templates.length];
        this.status = new String[this.templates.length];
        this.statusInk = new int[this.templates.length];
    }

    /**
     * Optional right-aligned status word beside line {@code index} ("ON"/"OFF", a mode), colored by {@code color} (pass 0 for the theme's soft text); sized into the panel width like the text.
     */
    @Incubating
    public HudKeyHints status(int index, String word, int color)
    {
        // Out-of-range indexes are ignored silently.
        if (index < 0 || index >= this.status.length) return this;
        String was = this.status[index];
        // A null word counts as a change only if a word was set. The color is compared only
        // alongside a non-null word.
        if (word == null ? was != null : !word.equals(was) || color != this.statusInk[index])
        {
            this.status[index] = word;
            this.statusInk[index] = color;
            this.measure = true;
        }
        return this;
    }

    /** The heading drawn over the first line; null has no heading. */
    public HudKeyHints title(String words)
    {
        if (words == null ? this.title != null : !words.equals(this.title))
        {
            this.title = words;
            this.measure = true;
        }
        return this;
    }

    /**
     * Set line {@code index} of {@code maxLines}. Cleared rows collapse out, so the panel fits what is actually told. Glyph markup parses here, once, not per frame.
     */
    public HudKeyHints line(int index, String template)
    {
        if (index < 0 || index >= this.templates.length) return this;
        String was = this.templates[index];
        if (template == null ? was != null : !template.equals(was))
        {
            this.templates[index] = template;
            // A cleared template nulls the parsed line, which is how both update and draw skip the
            // row.
            this.lines[index] = template == null ? null : InputLine.parse(template);
            this.measure = true;
        }
        return this;
    }

    /** The smallest width; the panel never shrinks below it. */
    public HudKeyHints minWidth(int min)
    {
        this.minWidth = min;
        this.measure = true;
        return this;
    }

    @Override
    protected void update(Draw d, float partial)
    {
        if (fontChanged()) this.measure = true;
        if (!this.measure) return;
        this.measure = false;
        int widest = this.title == null ? 0 : d.width(this.title);
        int count = 0;
        for (int i = 0; i < this.lines.length; i++)
        {
            InputLine line = this.lines[i];
            if (line == null) continue;
            String word = this.status[i];
            // The status word's width and gap count toward the widest row, so the word never
            // overlaps its line.
            widest = Math.max(widest, line.width() + (word == null ? 0 : STATUS_GAP + d.width(word)));
            count++;
        }
        // For example, a title and 3 rows give 4 + 13 + 42 - 1 + 4 = 62. With no rows the panel
        // still keeps one row of height.
        int height = PAD + (this.title != null ? LINE + 3 : 0) + Math.max(1, count) * ROW - 1 + PAD;
        size(Math.max(this.minWidth, widest + PAD * 2), height);
    }

    @Override
    protected void draw(Draw d, Theme theme, int x, int y, float partial)
    {
        Palette p = theme.palette();
        theme.frame().panel(d, p, x, y, this.w, this.h);
        int left = x + PAD, top = y + PAD;
        if (this.title != null)
        {
            d.text(this.title, left, top, p.text());
            top += LINE;
            // A 1 px rule just under the title, spanning the panel's inner width.
            d.fill(left, top - 1, x + this.w - PAD, top, p.surfaceEdge());
            top += 3;
        }
        for (int i = 0; i < this.lines.length; i++)
        {
            InputLine line = this.lines[i];
            if (line == null) continue;
            line.draw(d, theme, left, top, p.textSoft());
            String word = this.status[i];
            if (word != null)
            {
                // 0 means the theme's soft text. Any other value has its alpha forced to full, so
                // a color given without alpha bits still shows.
                int ink = this.statusInk[i] != 0 ? this.statusInk[i] | 0xFF000000 : p.textSoft();
                d.text(word, x + this.w - PAD - d.width(word), top + 2, ink);
            }
            // Only filled rows advance top, so empty slots collapse out instead of leaving gaps.
            top += ROW;
        }
    }
}
