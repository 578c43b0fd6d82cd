package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.RichText;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;

/**
 * A label column beside an aligned value column. The terms sit in a soft
 * column, the values run to the right of the widest term, and a faint rule can
 * separate the rows.
 *
 * <p>Rows are added with {@code row(term, value)}. Values are parsed as rich
 * text, so links in a value can be hovered and opened. A box given no height
 * grows to fit its rows.
 */
public class DescriptionListComponent extends BaseComponent {

    /** One row's height. */
    public static final int ROW = 11;
    /** One row's height in the ruled register. */
    public static final int RULED_ROW = 13;

    /** Where the value column starts past the widest term, at least. */
    private static final int GAP = 6;

    /**
     * The height given at construction. 0 or less means the box grows to fit its rows.
     */
    private final int givenH;

    /** The rows, in order. */
    private final List<Row> rows = new ArrayList<>();
    private float termShare = 0.5f;
    private boolean lines;
    private final LinkAreas links = new LinkAreas();
    /** One row; {@code linked} is the parsed value when it holds a link, else null. */
    private record Row(String term, String value, RichText linked) {

        /**
         * The parsed text is kept only when a run holds a link. Plain rows are drawn as flat text.
         */
        static Row of(String term, String value) {
            RichText rich = RichText.parse(value);
            for (RichText.Run run : rich.runs()) {
                if (run.link() != null) {
                    return new Row(term, value, rich);
                }
            }
            return new Row(term, value, null);
        }
    }
    /**
     * Create an empty list over a bounds box.
     *
     * @param box the bounds box, of any size
     */
    public DescriptionListComponent(Box box) {
        super(box);
        this.givenH = box.h();
        fit();
    }

    /**
     * Add a row: the term sits in the label column, the value to its right.
     *
     * @param term  the label, or null for none
     * @param value the value, of rich syntax
     * @return this, for chaining
     */
    public DescriptionListComponent row(String term, String value) {
        rows.add(Row.of(term == null ? "" : term, value == null ? "" : value));
        fit();
        return this;
    }

    /**
     * Replace a row's value in place, keeping its term and position.
     *
     * @param term  the term of the row to change
     * @param value the new value, rich
     * @return this, for chaining
     */
    public DescriptionListComponent value(String term, String value) {
        for (int i = 0; i < rows.size(); i++) {
            // Only the first row with this term changes. A term that matches no row, null
            // included, changes nothing.
            if (rows.get(i).term().equals(term)) {
                rows.set(i, Row.of(term, value == null ? "" : value));
                return this;
            }
        }
        return this;
    }

    /**
     * Drop every row.
     *
     * @return this, for chaining
     */
    public DescriptionListComponent clear() {
        rows.clear();
        fit();
        return this;
    }

    /**
     * Give the label column at most this share of the box width.
     *
     * @param share the share, clamped to from 0.2 to 0.8
     * @return this, for chaining
     */
    public DescriptionListComponent termShare(float share) {
        // Only the width changes, so no refit is needed.
        this.termShare = Math.max(0.2f, Math.min(0.8f, share));
        return this;
    }

    /**
     * Separate the rows with a faint rule, using the taller ruled row height.
     *
     * @param lines true for the rule
     * @return this, for chaining
     */
    public DescriptionListComponent lines(boolean lines) {
        this.lines = lines;
        fit();
        return this;
    }

    @Override
    public DescriptionListComponent active(boolean active) {
        super.active(active);
        return this;
    }

    @Override
    public DescriptionListComponent tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    /** The height every row needs at the current row height. */
    public int naturalHeight() {
        return rows.size() * rowH();
    }

    private int rowH() {
        return lines ? RULED_ROW : ROW;
    }

    /** A content-sized box grows to its rows; any other keeps what it was given. */
    private void fit() {
        if (givenH <= 0) {
            this.h = naturalHeight();
        }
    }

    private int termWidth() {
        int widest = 0;
        for (Row row : rows) {
            // Each term counts one less than its measured width, the same measure tooltipAt()
            // tests for overflow.
            widest = Math.max(widest, TextMeasure.width(row.term()) - 1);
        }
        // Capped at the share of the width. With w 200 and share 0.5, a 130-wide term gets 100.
        return Math.min(widest, Math.round(w * termShare));
    }

    private int valueLeft() {
        return x + termWidth() + GAP;
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        fit();
        Palette p = t.palette();
        int termInk = active() ? FormLook.soft(p) : p.disabledText();
        int valueInk = active() ? p.text() : p.disabledText();
        // Faint rule between rows.
        int rule = Shapes.alpha(FormLook.edge(p), 128);
        int termW = termWidth();
        int valueX = valueLeft();
        int valueW = x + w - valueX;
        int rowH = rowH();
        // Only whole rows are drawn. A fixed box 30 high holds 2 rows of 11, and the rest are left
        // out.
        int shown = Math.min(rows.size(), h / rowH);
        // Link areas are rebuilt every frame, so hovering and clicking hit what was last drawn.
        links.clear();
        for (int i = 0; i < shown; i++) {
            Row row = rows.get(i);
            int ry = y + i * rowH;
            // In the ruled register the text sits one lower, centred in a row 11 high.
            int textY = RowLook.textY(lines ? ry + 1 : ry, ROW) + 1;
            d.textFit(row.term(), x, textY, termW + 1, termInk);
            if (row.linked() == null) {
                d.textFit(row.value(), valueX, textY, valueW + 1, valueInk);
            } else {
                int linkInk = active() ? p.linkInk() : p.disabledText();
                links.line(d, row.linked(), valueX, textY, valueInk, linkInk, 0,
                        mx, my, hovered && active());
            }
            // No rule is drawn under the last shown row.
            if (lines && i < shown - 1) {
                d.fill(x, ry + rowH - 1, x + w, ry + rowH, rule);
            }
        }
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        if (!isOver(mx, my)) {
            return null;
        }
        // The order is a link's URL, then the list's own tooltip, then the hovered text when it
        // overflows.
        String url = links.at(mx, my);
        if (url != null) {
            return List.of(url);
        }
        if (tooltipLines() != null) {
            return tooltipLines();
        }
        // The hovered side of the row reads whole when it overflows.
        int i = (int) Math.floor((my - y) / rowH());
        if (i < 0 || i >= rows.size()) {
            return null;
        }
        Row row = rows.get(i);
        boolean onTerm = mx < valueLeft();
        String text = onTerm ? row.term()
                : row.linked() != null ? row.linked().plain() : row.value();
        int room = onTerm ? termWidth() : x + w - valueLeft();
        // This uses the same one-less measure as termWidth(), so a tip appears just when the text
        // was cut.
        return TextMeasure.width(text) - 1 > room ? List.of(text) : null;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // A click only ever opens a link. It is consumed only when a link was opened.
        return active() && button == 0 && isOver(mx, my) && links.open(mx, my);
    }
}
