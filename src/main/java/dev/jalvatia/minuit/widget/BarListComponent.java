package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.FrameStyles;
import dev.jalvatia.minuit.theme.OrbitFrame;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.function.DoubleFunction;

/**
 * A stack of labeled measure bars. Each row is a label at the left, a bar in
 * the middle, and an optional formatted value at the right edge. A row holds
 * one fraction: NaN reads as empty, other values clamp to 0..1. Rows may split
 * their bar into segments, carry end captions, and ink warn below a threshold.
 * <p>
 * Bare by default (no well, text with a shadow where the ink needs one);
 * {@link #vertical(boolean)} renders the rows as columns side by side.
 */
@Incubating
public class BarListComponent extends BaseComponent {
    private static final int LINE_H = 9;
    private static final int MIN_ROW = 10; // the least row pitch
    private static final int GAP = 4;

    private static final class Row {
        final String label;
        final HudBar.Tone tone;
        double value;
        /**
         * No value is below negative infinity, so the warn color is off.
         */
        double warnBelow = Double.NEGATIVE_INFINITY;
        DoubleFunction<String> format;
        int segments = 1;
        // Formatted value cache, keyed by value and font generation.
        String shown = "";
        /**
         * NaN never compares equal under Double.compare to a real value, so the first paint
         * formats.
         */
        double shownFor = Double.NaN;
        int shownW;
        /**
         * -1 forces measuring on the first paint under any font generation.
         */
        int shownGen = -1;
        int labelW;
        int labelGen = -1;
        // End captions beside the bar, cached against the font generation.
        String minText, maxText;
        int minW, maxW;
        int capGen = -1;

        Row(String label, HudBar.Tone tone) {
            this.label = label == null ? "" : label;
            this.tone = tone == null ? HudBar.Tone.ACCENT : tone;
        }
    }

    private final ArrayList<Row> rows = new ArrayList<>();
    private int barHeight = 2;
    private boolean bare = true;
    private boolean vertical;

    @Incubating
    public BarListComponent(Box box) {
        super(box);
    }

    /** Adds a row with the accent tone. */
    @Incubating
    public BarListComponent row(String label) {
        return row(label, HudBar.Tone.ACCENT);
    }

    /** Adds a row: {@code label} at the left, a {@code tone} bar in the middle. */
    @Incubating
    public BarListComponent row(String label, HudBar.Tone tone) {
        rows.add(new Row(label, tone));
        return this;
    }

    /** The bar thickness, clamped to 1 to 4px (default 2px). */
    @Incubating
    public BarListComponent barHeight(int px) {
        this.barHeight = Math.max(1, Math.min(4, px));
        return this;
    }

    /** Row {@code row}'s bar fills in the warn color below {@code fraction}; NaN turns it off. */
    @Incubating
    public BarListComponent warnBelow(int row, double fraction) {
        final Row r = rowAt(row);
        // NaN is stored as negative infinity, so the warn check is false for every value.
        if (r != null) r.warnBelow = Double.isNaN(fraction) ? Double.NEGATIVE_INFINITY : fraction;
        return this;
    }

    /** Formats row {@code row}'s clamped value as a caption; null shows none. */
    @Incubating
    public BarListComponent valueFormat(int row, DoubleFunction<String> format) {
        final Row r = rowAt(row);
        if (r != null) {
            r.format = format;
            // Both keys are reset, so a new format shows even for an unchanged value and font.
            r.shownFor = Double.NaN; // re-format on the next paint
            r.shownGen = -1;
        }
        return this;
    }

    /**
     * Splits row {@code row}'s bar into {@code count} segments filling in
     * order. {@code count <= 1} is a single bar; at render the segment count is
     * limited so each segment gets about two pixels.
     */
    @Incubating
    public BarListComponent segments(int row, int count) {
        final Row r = rowAt(row);
        if (r != null) r.segments = Math.max(1, count);
        return this;
    }

    /**
     * Whether the rows draw without a well. Bare text gets a shadow where the
     * backdrop calls for one.
     *
     * @param bare {@code true} draws no well
     * @return this, for chaining
     */
    @Incubating
    public BarListComponent bare(boolean bare) {
        this.bare = bare;
        return this;
    }

    /**
     * Renders every row as a column: the value above, the bar rising from the
     * bottom, the label below, the columns side by side.
     *
     * @param vertical {@code true} renders rows as columns
     * @return this, for chaining
     */
    @Incubating
    public BarListComponent vertical(boolean vertical) {
        this.vertical = vertical;
        return this;
    }

    /**
     * Two captions for row {@code row}'s bar: {@code min} at the low end,
     * {@code max} at the high end. Null or empty shows none.
     *
     * @param row the row to annotate
     * @param min the low end's caption, or null for none
     * @param max the high end's caption, or null for none
     * @return this, for chaining
     */
    @Incubating
    public BarListComponent captions(int row, String min, String max) {
        final Row r = rowAt(row);
        if (r != null) {
            r.minText = min == null || min.isEmpty() ? null : min;
            r.maxText = max == null || max.isEmpty() ? null : max;
            // The caption widths are remeasured on the next paint.
            r.capGen = -1;
        }
        return this;
    }

    /** Sets row {@code row}'s fraction. */
    @Incubating
    public BarListComponent set(int row, double fraction) {
        final Row r = rowAt(row);
        // The raw value is stored. Painting and formatting clamp it to 0..1 and read NaN as 0.
        if (r != null) r.value = fraction;
        return this;
    }

    @Incubating
    public int rowCount() {
        return rows.size();
    }

    private Row rowAt(int row) {
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    /** The filled length row {@code row} paints on a {@code barW}-pixel bar; 0 for an unknown row. */
    int filled(int row, int barW) {
        final Row r = rowAt(row);
        return r == null ? 0 : filled(r, barW);
    }

    /**
     * The top edge of row {@code row}'s filled length on a vertical bar
     * spanning {@code top..top+len}: {@code top + len} at zero, {@code top} at full.
     */
    int fillTop(int row, int top, int len) {
        return top + len - filled(row, len);
    }

    private static int cells(Row r, int len) {
        // At most one segment per two pixels. Example: len 7 allows 4 segments.
        return Math.min(r.segments, (len + 1) / 2);
    }

    /** The filled pixel length on a bar of {@code barW}. */
    private static int filled(Row r, int barW) {
        return filled(r, barW, false);
    }

    /**
     * @param fromEnd fill the segments from the last one (vertical bars rise
     *                from the bottom)
     */
    private static int filled(Row r, int barW, boolean fromEnd) {
        final double v = Double.isNaN(r.value) ? 0 : Math.max(0, Math.min(1, r.value));
        final int cells = cells(r, barW);
        // Example: 0.5 on a 7-pixel bar rounds 3.5 up to 4.
        if (cells <= 1) return (int) Math.round(v * barW);
        int total = 0; // sum of each segment's filled part
        // Example: v = 0.5 over 3 cells gives lit = 1.5, so segment 0 is full, segment 1 half and
        // segment 2 empty.
        final double lit = v * cells;
        for (int i = 0; i < cells; i++) {
            final double local = Math.max(0, Math.min(1, lit - i));
            // Each segment is rounded on its own width. With fromEnd, the widths are taken in the
            // same order bar() paints them, bottom first.
            total += (int) Math.round(local * ProgressComponent.segmentW(barW, cells, 1,
                fromEnd ? cells - 1 - i : i));
        }
        return total;
    }

    /** Caches one row's measures against the live font generation. */
    private void measure(Draw d, Row r) {
        final int gen = TextMeasure.fontGeneration();
        if (r.labelGen != gen) {
            r.labelW = d.width(r.label);
            r.labelGen = gen;
        }
        if (r.capGen != gen) {
            r.minW = r.minText == null ? 0 : d.width(r.minText);
            r.maxW = r.maxText == null ? 0 : d.width(r.maxText);
            r.capGen = gen;
        }
        if (r.format == null) {
            r.shownW = 0;
            return;
        }
        // The caption formats the clamped value, with NaN as 0.
        final double v = Double.isNaN(r.value) ? 0 : Math.max(0, Math.min(1, r.value));
        if (r.shownGen != gen || Double.compare(r.shownFor, v) != 0) {
            r.shown = r.format.apply(v);
            r.shownW = d.width(r.shown);
            r.shownFor = v;
            r.shownGen = gen;
        }
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        final int n = rows.size();
        // Too small: nothing is painted, the well included.
        if (n == 0 || w < 12 || h < 10) return;
        final Palette p = theme.palette();
        final int pad = bare ? 0 : 2;
        if (!bare) theme.frame().well(d, p, x, y, w, h, false);
        int labelW = 0, valueW = 0;
        boolean caps = false;
        for (int i = 0; i < n; i++) {
            final Row r = rows.get(i);
            measure(d, r);
            labelW = Math.max(labelW, r.labelW);
            valueW = Math.max(valueW, r.shownW);
            caps |= r.minText != null || r.maxText != null;
        }
        final boolean on = active();
        // Orbit frames and palettes with a line color give thick bars a keyline.
        final boolean orbit = (theme.frame() == FrameStyles.ORBIT
            || p.line() != 0);
        final int labelInk = bare ? Ink.bare(d, p, on)
            : on ? Ink.soft(p, p.well()) : p.disabledText();
        final int valueInk = bare ? Ink.bare(d, p, on)
            : on ? Ink.on(p, p.well()) : p.disabledText();
        if (vertical) {
            renderVertical(d, p, pad, valueW > 0, on, orbit, labelInk, valueInk);
            return;
        }
        final int capH = caps ? LINE_H : 0; // room for the captions under the bar
        final int left = x + pad, right = x + w - pad;
        final int barX = left + labelW + GAP;
        final int barEnd = right - (valueW > 0 ? valueW + GAP : 0);
        final int barW = barEnd - barX;
        // Rows keep at least MIN_ROW (plus the caption room) rather than shrink. Example: five
        // rows in 40 pixels still take 10 each and run past the bottom.
        final int pitch = Math.max(MIN_ROW + capH, (h - 2 * pad) / n);
        for (int i = 0; i < n; i++) {
            final Row r = rows.get(i);
            final int rowY = y + pad + i * pitch;
            final int textY = rowY + (pitch - capH - LINE_H) / 2; // the text line centered in the row
            text(d, p, r.label, left, textY, labelInk);
            if (valueW > 0 && r.shownW > 0) text(d, p, r.shown, right - r.shownW, textY, valueInk);
            // The label and value still draw when there is no room for a bar.
            if (barW < 3) continue;
            final int by = textY + (LINE_H - barHeight) / 2; // centered on the text line
            final double v = Double.isNaN(r.value) ? 0 : Math.max(0, Math.min(1, r.value));
            // The warn check uses the clamped value. The disabled state overrides both warn and
            // tone.
            final int fill = !on ? p.disabledText() : v < r.warnBelow ? p.warn() : r.tone.of(p);
            // The keyline appears only with a well, and only on bars at least 3 pixels thick.
            bar(d, p, r, barX, by, barW, barHeight, false, fill, !bare && orbit && barHeight >= 3);
            // Captions under the bar's two ends, in label ink.
            if (r.minText != null) text(d, p, r.minText, barX, textY + LINE_H, labelInk);
            if (r.maxText != null) text(d, p, r.maxText, barEnd - r.maxW, textY + LINE_H, labelInk);
        }
    }

    /**
     * Rows as columns: the value at the top, the bar rising from the bottom,
     * the label below the bar, the captions beside the bar's ends.
     */
    private void renderVertical(Draw d, Palette p, int pad, boolean values, boolean on, boolean orbit,
                                int labelInk, int valueInk) {
        final int n = rows.size();
        final int top = y + pad + (values ? LINE_H + 1 : 0);
        final int bottom = y + h - pad - LINE_H - 1; // the floor the fill rises from, label band below
        final int len = bottom - top;
        if (len < 3) return; // too short to chart
        // n is at least 1 here, because render returns early on an empty list.
        final int colW = (w - 2 * pad) / n;
        final int bw = barHeight;
        for (int i = 0; i < n; i++) {
            final Row r = rows.get(i);
            final int cx = x + pad + i * colW + colW / 2;
            if (values && r.shownW > 0) text(d, p, r.shown, cx - r.shownW / 2, y + pad, valueInk);
            text(d, p, r.label, cx - r.labelW / 2, bottom + 1, labelInk);
            final int bx = cx - bw / 2;
            final double v = Double.isNaN(r.value) ? 0 : Math.max(0, Math.min(1, r.value));
            final int fill = !on ? p.disabledText() : v < r.warnBelow ? p.warn() : r.tone.of(p);
            bar(d, p, r, bx, top, bw, len, true, fill, !bare && orbit && bw >= 3);
            // Captions right of the bar: max at the top, min at the bottom.
            if (r.maxText != null) text(d, p, r.maxText, bx + bw + 2, top, labelInk);
            if (r.minText != null) text(d, p, r.minText, bx + bw + 2, bottom - LINE_H + 1, labelInk);
        }
    }

    /** Draws text, with a one-pixel shadow in bare mode when the backdrop calls for one. */
    private void text(Draw d, Palette p, String s, int x, int y, int ink) {
        final int shadow = bare ? Ink.bareShadow(d, p) : 0;
        if (shadow != 0) d.text(s, x + 1, y + 1, shadow);
        d.text(s, x, y, ink);
    }

    private void bar(Draw d, Palette p, Row r, int x, int y, int w, int h,
                     boolean up, int fill, boolean keyline) {
        // In bare mode over a backdrop that needs a shadow, the track takes the shadow color.
        final int track = bare && Ink.bareShadow(d, p) != 0 ? p.shadow() : p.track();
        if (keyline) OrbitFrame.keyline(d, x - 1, y - 1, w + 2, h + 2, p.wellEdge());
        final int len = up ? h : w;
        final int cells = cells(r, len);
        // Computed in the same segment order as the loop below, so the handed-out total matches
        // the per-segment rounding.
        final int lit = filled(r, len, up);
        if (cells <= 1) {
            d.fill(x, y, x + w, y + h, track);
            if (lit > 0) {
                if (up) d.fill(x, y + h - lit, x + w, y + h, fill);
                else d.fill(x, y, x + lit, y + h, fill);
            }
        } else {
            // Each segment takes up to its own width from what remains, in paint order.
            int left = lit; // filled pixels still to hand out
            for (int i = 0; i < cells; i++) {
                final int j = up ? cells - 1 - i : i; // vertical bars fill from the bottom segment
                final int s0 = ProgressComponent.segmentX(up ? y : x, len, cells, 1, j);
                final int sw = ProgressComponent.segmentW(len, cells, 1, j);
                final int part = Math.min(left, sw);
                if (up) {
                    d.fill(x, s0, x + w, s0 + sw, track);
                    // A vertical segment fills from its own bottom edge.
                    if (part > 0) d.fill(x, s0 + sw - part, x + w, s0 + sw, fill);
                } else {
                    d.fill(s0, y, s0 + sw, y + h, track);
                    if (part > 0) d.fill(s0, y, s0 + part, y + h, fill);
                }
                left -= Math.max(0, part);
            }
        }
    }

}
