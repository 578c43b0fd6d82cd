/*
 * Plots a rolling series of doubles, held in the one series of an embedded chart used only as
 * storage, as a one-row chart in LINE, AREA or BAR mode. refresh() turns the samples in view into
 * per-column top and bottom rows, a baseline and a last-sample dot, and caches them until a setter
 * marks the layout dirty or the width or height changes. render() draws those columns, or, when
 * smoothing is on, a sub-pixel path that is only shown if its rectangle count fits a budget. Hover
 * maps screen x to an absolute sample index, which drives a highlight band and a tooltip cached
 * per sample. Three counters invalidate the caches: refreshes for the smooth path, version for the
 * ink colour, and tipSample for the tooltip text.
 */
package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.List;
import java.util.Objects;
import java.util.function.DoubleFunction;

/** A compact trend chart over a {@link ChartComponent} sample store, drawn as a single row of
 *  columns. Fed by {@code add}/{@code set}, and re-laid out when its size changes. */
public class SparklineComponent extends BaseComponent {
    public enum Mode { LINE, AREA, BAR }

    /**
     * Alpha applied to the ink for the area wash, in both the blocky and the smooth passes.
     */
    private static final int AREA_ALPHA = 0x48;
    private static final int LAST_ROOM = 1;

    /**
     * The series counts every sample ever added in total() and those still held in size(). The
     * code treats absolute indices below total - size as gone.
     */
    private final ChartComponent store = new ChartComponent(new Box("sparkline", 0, 0, 0, 0));
    private final ChartComponent.Series series = store.addSeries("");

    private Mode mode = Mode.LINE;
    /**
     * 0 means the view spans exactly the held samples. Otherwise the view is the last window
     * indices, even when fewer samples are held.
     */
    private int window;
    private boolean lastDot = true;
    /**
     * False when either bound is non-finite or the two are equal, which leaves the range
     * automatic.
     */
    private boolean hasFixed;
    private double fixedLo;
    private double fixedHi;
    private boolean trend;
    private int customColor;
    private boolean hasColor;
    private String unit = "";
    private DoubleFunction<String> valueFormat;

    /**
     * Set by every setter that changes data or layout. refresh() clears it.
     */
    private boolean dirty = true;
    /**
     * Width and height of the last layout; starting at -1 forces the first refresh.
     */
    private int laidW = -1, laidH = -1;
    /**
     * Absolute index of the first view slot. It is negative while fewer than span samples have
     * ever been added.
     */
    private long viewStart;
    private int span;
    private double lo, hi;
    private boolean any;
    private int plotW, plotH, inset;
    /**
     * Per plot column, the first inked row and the row just past the last one (render fills top up
     * to, not including, bottom), or -1 for an empty column.
     */
    private int[] top = {}, bottom = {};
    private int baseRow;
    private int lastColumn = -1, lastRow = -1;
    /**
     * These four fields key the cached colourInk, so the ink is recomputed only when one of them
     * differs.
     */
    private Palette colourFor;
    private boolean colourActive;
    private boolean colourUp;
    private int colourVersion;
    /**
     * Bumped by trend() and color(). These change only the colour, not the layout.
     */
    private int version;
    private int colourInk;
    /**
     * Rewritten on every render, and -1 unless the hover band was drawn.
     */
    private long hoverSample = -1;

    private boolean smooth;
    private boolean curve = true;
    private final Smooth smoothLine = new Smooth();
    private final Smooth smoothArea = new Smooth();
    private long refreshes;
    /**
     * Long.MIN_VALUE forces buildSmooth() to rebuild on the next render.
     */
    private long smoothKey = Long.MIN_VALUE;
    private boolean smoothShown;
    /**
     * Rectangle allowance per unit of gui scale before the smooth path gives way to the blocky
     * one.
     */
    static final int SMOOTH_BUDGET = 350;
    /**
     * -1 forces the next tooltip to be formatted again.
     */
    private long tipSample = -1;
    private List<String> tip;

    public SparklineComponent(Box box) {
        super(box);
    }

    public SparklineComponent mode(Mode mode) {
        // The mode changes whether zero is forced into the range and which column builder runs, so
        // the layout is rebuilt.
        this.mode = Objects.requireNonNull(mode, "mode");
        this.dirty = true;
        return this;
    }

    public SparklineComponent capacity(int capacity) {
        store.capacity(capacity);
        this.dirty = true;
        return this;
    }

    public SparklineComponent window(int samples) {
        // Negative values are clamped to 0, which means the view covers the whole held series.
        this.window = Math.max(0, samples);
        this.dirty = true;
        return this;
    }

    public SparklineComponent fixed(double lo, double hi) {
        // The bounds are ordered first, so fixed(10, 2) gives 2..10. fixed(5, 5) leaves hasFixed
        // false and keeps the auto range.
        double a = Math.min(lo, hi), b = Math.max(lo, hi);
        this.hasFixed = Double.isFinite(a) && Double.isFinite(b) && b > a;
        this.fixedLo = a;
        this.fixedHi = b;
        this.dirty = true;
        return this;
    }

    public SparklineComponent lastDot(boolean lastDot) {
        this.lastDot = lastDot;
        this.dirty = true;
        return this;
    }

    public SparklineComponent trend(boolean trendColour) {
        this.trend = trendColour;
        // Only the ink depends on this, so the colour cache is invalidated rather than the layout.
        this.version++;
        return this;
    }

    public SparklineComponent color(int argb) {
        this.customColor = argb;
        this.hasColor = true;
        this.version++;
        return this;
    }

    public SparklineComponent unit(String unit) {
        this.unit = unit == null ? "" : unit;
        // Lets the cached tooltip pick up the new suffix.
        this.tipSample = -1;
        return this;
    }

    public SparklineComponent valueFormat(DoubleFunction<String> format) {
        this.valueFormat = format;
        this.tipSample = -1;
        return this;
    }

    public SparklineComponent smooth(boolean smooth) {
        this.smooth = smooth;
        // No layout change is needed: resetting the key alone makes the next render rebuild or
        // abandon the smooth pair.
        this.smoothKey = Long.MIN_VALUE;
        return this;
    }

    @Incubating
    public SparklineComponent curve(boolean curve) {
        this.curve = curve;
        this.dirty = true;
        this.smoothKey = Long.MIN_VALUE;
        return this;
    }

    @Incubating
    public boolean curve() {
        return curve;
    }

    /** Rectangles emitted by the smooth path, or 0 while the blocky path is drawn. */
    int smoothRects() {
        return smoothShown ? smoothLine.rects() + smoothArea.rects() : 0;
    }

    @Override
    public SparklineComponent active(boolean active) {
        super.active(active);
        return this;
    }

    @Override
    public SparklineComponent tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    public SparklineComponent add(double value) {
        // tipSample is kept here because the tooltip is keyed by absolute index, and adding a
        // sample does not change the value at an existing index. set() and clear() reset it.
        series.add(value);
        this.dirty = true;
        return this;
    }

    public SparklineComponent set(double... values) {
        series.set(values);
        this.dirty = true;
        this.tipSample = -1;
        return this;
    }

    public SparklineComponent clear() {
        series.clear();
        this.dirty = true;
        this.tipSample = -1;
        return this;
    }

    public int size() {
        return series.size();
    }

    public double latest() {
        return series.latest();
    }

    public double low() {
        refresh();
        // Without finite data scan() substitutes a 0..1 range, so that placeholder is hidden
        // behind NaN.
        return any ? lo : Double.NaN;
    }

    public double high() {
        refresh();
        return any ? hi : Double.NaN;
    }

    /** Absolute index of the sample under screen x, clamped to the held samples, or -1 when
     *  nothing is plotted. */
    long sampleAt(double gx) {
        refresh();
        // -1 when the plot has no width or no sample has ever been added.
        if (plotW <= 0 || span <= 0 || series.total() == 0) return -1;
        // x is the component's left edge and inset the dot margin, so column is relative to the
        // plot and clamped inside it.
        int column = Math.max(0, Math.min(plotW - 1, (int) Math.floor(gx) - x - inset));
        int index;
        // With plotW 20 and span 6, slot is 3 and barsLeft (20 - 18) / 2 = 1, so column 7 gives (7
        // - 1) / 3 = 2. A column in the left margin gives a negative index, which is clamped
        // below.
        if (mode == Mode.BAR && !dense()) index = Math.floorDiv(column - barsLeft(), slot());
        else index = plotW <= 1 ? 0 : (int) Math.round(column * (span - 1.0) / (plotW - 1.0));
        long absolute = viewStart + Math.max(0, Math.min(span - 1, index));
        // viewStart can lie before the oldest held sample, or below 0, so the result is clamped to
        // total - size .. total - 1.
        return Math.max(Math.max(0, series.total() - series.size()), Math.min(series.total() - 1, absolute));
    }

    /** First inked row of a plotted column, or -1 where the column carries nothing. */
    int columnTop(int column) {
        refresh();
        return column >= 0 && column < top.length ? top[column] : -1;
    }

    /** Last inked row of a plotted column; see {@link #columnTop(int)}. */
    int columnBottom(int column) {
        refresh();
        return column >= 0 && column < bottom.length ? bottom[column] : -1;
    }

    long hoverSample() {
        return hoverSample;
    }

    /**
     * More samples in view than plot columns.
     */
    private boolean dense() { return span > plotW; }

    /**
     * Plot columns per bar, never below 1.
     */
    private int slot() { return Math.max(1, plotW / Math.max(1, span)); }

    /**
     * Left margin that centres the run of bars.
     */
    private int barsLeft() { return (plotW - slot() * span) / 2; }

    private void refresh() {
        // w and h are the component size. A layout is reused until something marks it dirty or the
        // size moves.
        if (!dirty && laidW == w && laidH == h) return;
        dirty = false;
        refreshes++;
        laidW = w;
        laidH = h;
        // The last-sample dot is 3x3, so a one-pixel margin keeps it from clipping, but only when
        // w > 8 or h > 6 leaves room. Bars never get a dot.
        boolean dot = lastDot && mode != Mode.BAR;
        inset = dot && w > 8 ? 1 : 0;
        plotW = Math.max(0, w - 2 * inset);
        int padY = dot && h > 6 ? 1 : 0;
        plotH = Math.max(0, h - 2 * padY);
        long total = series.total(), held = series.size();
        span = window > 0 ? window : (int) Math.max(1, held);
        // This may be negative or fall before the held samples. scan() and firstInView() start
        // from the later of viewStart and the oldest held index.
        viewStart = total - span;
        scan(total, held);
        // The arrays are reallocated only when the plot width changes. The builders overwrite
        // every column.
        if (top.length != plotW) {
            top = new int[plotW];
            bottom = new int[plotW];
        }
        lastColumn = -1;
        lastRow = -1;
        if (plotW <= 0 || plotH <= 0) return;
        // Row of zero clamped into the range. With lo 2 and hi 10 the baseline sits at value 2,
        // the bottom row.
        baseRow = rowOf(Math.max(lo, Math.min(hi, 0.0))) + padY;
        if (mode == Mode.BAR && !dense()) buildBars(padY);
        else if (mode == Mode.BAR) buildDenseBars(padY);
        else buildLine(padY);
        double newest = series.latest();
        // newest == newest is false only for NaN, so a missing latest sample gets no dot.
        if (dot && newest == newest) {
            lastColumn = columnOf(span - 1);
            lastRow = rowOf(newest) + padY;
        }
    }

    private void scan(long total, long held) {
        any = false;
        double a = Double.POSITIVE_INFINITY, b = Double.NEGATIVE_INFINITY;
        // Only held samples inside the view contribute to the range.
        long from = Math.max(viewStart, total - held);
        for (long n = from; n < total; n++) {
            double v = series.at(n);
            if (v == v) {
                any = true;
                a = Math.min(a, v);
                b = Math.max(b, v);
            }
        }
        // The scan still runs under fixed bounds because it sets any, which low(), high() and
        // render() read.
        if (hasFixed) {
            lo = fixedLo;
            hi = fixedHi;
            return;
        }
        // Without a finite sample a 0..1 placeholder keeps the range positive for rowOf().
        if (!any) {
            lo = 0;
            hi = 1;
            return;
        }
        // Areas and bars include zero so they stay anchored to a real baseline. LINE has no
        // baseline and hugs the data.
        if (mode != Mode.LINE) {
            a = Math.min(a, 0.0);
            b = Math.max(b, 0.0);
        }
        lo = a;
        hi = b;
    }

    private int columnOf(int index) {
        // A single sample or a single column sits in the middle column.
        if (span <= 1 || plotW <= 1) return plotW / 2;
        // With span 5 and plotW 9, index 2 lands on round(2 * 8 / 4) = 4.
        return (int) Math.round(index * (plotW - 1.0) / (span - 1.0));
    }

    private int rowOf(double value) {
        int maxRow = Math.max(0, plotH - 1);
        double range = hi - lo;
        // Flat data, or a degenerate range, sits at mid-height.
        if (range <= 0) return maxRow / 2;
        // t is clamped, so values outside fixed bounds pin to the top or bottom row. With plotH 11
        // on 0..10, the value 7.5 gives maxRow 10 and row 10 - round(7.5) = 2.
        double t = Math.max(0, Math.min(1, (value - lo) / range));
        return maxRow - (int) Math.round(t * maxRow);
    }

    /** {@link #rowOf} without the pixel snap: the fractional row the smooth path draws through. */
    private double rowAt(double value) {
        int maxRow = Math.max(0, plotH - 1);
        double range = hi - lo;
        // Integer division, which matches rowOf() for flat data.
        if (range <= 0) return maxRow / 2;
        return maxRow - Math.max(0, Math.min(1, (value - lo) / range)) * maxRow;
    }

    private boolean curved() {
        // Curves are used only when there are at least three samples and each gets more than one
        // column of space.
        return curve && span > 2 && plotW > 1 && span - 1.0 < plotW - 1.0;
    }

    private double place(double index) {
        if (curved()) return Curve.place(series::at, viewStart, index);
        int low = (int) Math.floor(index);
        double fraction = index - low;
        double a = series.at(viewStart + low);
        // Near-whole indices return the sample directly. At index span - 1 this avoids reading one
        // past the last sample.
        if (fraction < 1e-9) return a;
        double b = series.at(viewStart + low + 1);
        // Linear interpolation, or NaN when either neighbour is missing.
        return a == a && b == b ? a + (b - a) * fraction : Double.NaN;
    }

    private void buildLine(int padY) {
        // A bucketed column keeps the extreme range of the samples that feed it so spikes survive
        // compression instead of vanishing into an every-Nth subsample.
        double sampleW = plotW <= 1 ? 0 : (span - 1.0) / (plotW - 1.0);
        for (int c = 0; c < plotW; c++) {
            top[c] = -1;
            bottom[c] = -1;
            double left, right, centre;
            if (span <= 1) {
                // A single sample is drawn only in the middle column, matching columnOf().
                if (c != plotW / 2) continue;
                left = centre = right = 0;
            } else {
                centre = c * sampleW;
                left = Math.max(0, centre - 0.5 * sampleW);
                right = Math.min(span - 1.0, centre + 0.5 * sampleW);
            }
            double hotSample = Double.NaN, coldSample = Double.NaN;
            // The range reads whole in-window samples only. A sample lying exactly on the bucket's
            // right edge is left to the next column, except in the last column.
            int last = (int) Math.floor(right);
            boolean rightmost = c == plotW - 1;
            for (int k = (int) Math.ceil(left); k <= last; k++) {
                // In the example above, sample 21 is skipped by column 10 and read by column 11,
                // whose left edge is 21.
                if (k == right && !rightmost && span > 1) continue;
                double v = series.at(viewStart + k);
                if (v == v) {
                    double row = rowAt(v);
                    // Smaller rows are higher on screen, so hotSample holds the top of the bucket
                    // and coldSample the bottom.
                    hotSample = hotSample == hotSample ? Math.min(hotSample, row) : row;
                    coldSample = coldSample == coldSample ? Math.max(coldSample, row) : row;
                }
            }
            double here = place(centre);
            // When the centre cannot be interpolated, the highest finite sample in the bucket
            // stands in for it.
            double funnel = here == here ? rowAt(here) : hotSample; // window edges and bare ranges
            if (funnel != funnel) continue;
            double fromRow = place(left), toRow = place(right);
            fromRow = fromRow == fromRow ? rowAt(fromRow) : Double.NaN;
            toRow = toRow == toRow ? rowAt(toRow) : Double.NaN;
            // PixelArt joins the edge rows, the centre row and the bucket extremes into one inked
            // span. padY moves it into component rows.
            top[c] = PixelArt.lineTop(fromRow, funnel, toRow, hotSample) + padY;
            bottom[c] = PixelArt.lineBottom(fromRow, funnel, toRow, coldSample) + padY;
        }
    }

    private void buildBars(int padY) {
        int slot = slot();
        // Slots three or more columns wide leave their last column empty, as a gap between bars.
        int gap = slot >= 3 ? 1 : 0;
        int left = barsLeft();
        for (int c = 0; c < plotW; c++) {
            top[c] = -1;
            bottom[c] = -1;
            int local = c - left;
            // With slot 3, local columns 0 and 1 carry bar 0 and column 2 is the gap. Columns
            // before the margin or past the last bar stay empty.
            if (local < 0 || local / slot >= span || local % slot >= slot - gap) continue;
            double v = series.at(viewStart + local / slot);
            if (v != v) continue;
            int a = rowOf(v) + padY;
            top[c] = Math.min(a, baseRow);
            // The bar runs from the value's row to the baseline inclusive; the +1 is needed
            // because render treats bottom as exclusive. Negative values hang below the baseline.
            bottom[c] = Math.max(a, baseRow) + 1;
        }
    }

    private void buildDenseBars(int padY) {
        double zero = Math.max(lo, Math.min(hi, 0.0));
        for (int c = 0; c < plotW; c++) {
            // Integer splitting puts each sample in exactly one column. With span 10 and plotW 4
            // the columns cover [0,2), [2,5), [5,7) and [7,10) relative to viewStart.
            long from = viewStart + (long) c * span / plotW;
            long to = viewStart + (long) (c + 1) * span / plotW;
            boolean any = false;
            double extreme = zero;
            for (long n = from; n < to; n++) {
                double v = series.at(n);
                if (v == v) {
                    any = true;
                    // Keeps the value farthest from zero; with >= a tie goes to the later sample.
                    if (Math.abs(v - zero) >= Math.abs(extreme - zero)) extreme = v;
                }
            }
            if (any) {
                int a = rowOf(extreme) + padY;
                top[c] = Math.min(a, baseRow);
                bottom[c] = Math.max(a, baseRow) + 1;
            } else {
                top[c] = -1;
                bottom[c] = -1;
            }
        }
    }

    private int colour(Theme theme) {
        Palette palette = theme.palette();
        // Trend hue follows the change from the first finite sample in view to the latest one.
        boolean up = firstInView() <= series.latest();
        if (colourFor == palette && colourActive == active() && colourUp == up && colourVersion == version) return colourInk;
        colourFor = palette;
        colourActive = active();
        colourUp = up;
        colourVersion = version;
        int ink;
        if (hasColor) {
            ink = SeriesColors.custom(palette, customColor, false);
        } else if (trend) {
            // The good or bad hue is adjusted against the data background to a contrast of 3.0.
            ink = Ink.readable(palette, up ? palette.good() : palette.bad(), DataLook.back(palette), 3.0);
        } else {
            ink = DataLook.opaque(palette.accent());
        }
        colourInk = active() ? ink : DataLook.faded(palette, ink);
        return colourInk;
    }

    private double firstInView() {
        long from = Math.max(viewStart, series.total() - series.size());
        for (long n = from; n < series.total(); n++) {
            double v = series.at(n);
            if (v == v) return v;
        }
        return Double.NaN;
    }

    @Override
    protected void render(Draw draw, Theme theme, int mouseX, int mouseY, boolean hovered) {
        refresh();
        hoverSample = -1;
        if (plotW <= 0 || plotH <= 0) return;
        Palette palette = theme.palette();
        int ink = colour(theme);
        int ox = x + inset;
        // any is false when every sample in view is NaN, or none is held.
        if (!any) { // nothing finite in the window: one quiet baseline rule
            int mid = y + h / 2;
            draw.fill(ox, mid, ox + plotW, mid + 1, DataLook.wash(palette));
            return;
        }
        // The hover band is drawn under the line, and only once the cursor has settled.
        boolean lit = active() && hovered && settled();
        if (lit) {
            hoverSample = sampleAt(mouseX);
            drawHoverBand(draw, palette, ox);
        }
        // Smoothing applies only to line and area, and falls back to the blocky columns when no
        // ladder rung fits the budget. The smooth branch draws its own last-sample dot.
        if (smooth && mode != Mode.BAR && buildSmooth(Smooth.scale(draw), ink)) {
            smoothArea.emit(draw, ox, y);
            smoothLine.emit(draw, ox, y);
            return;
        }
        smoothShown = false;
        if (mode == Mode.AREA) {
            int washColour = Shapes.alpha(ink, AREA_ALPHA);
            for (int c = 0; c < plotW; c++) {
                // The wash fills from the line's exclusive bottom down through the baseline row,
                // only for columns whose ink ends at or above that baseline.
                if (bottom[c] != -1 && bottom[c] <= baseRow)
                    draw.fill(ox + c, y + bottom[c], ox + c + 1, y + baseRow + 1, washColour);
            }
        }
        for (int c = 0; c < plotW; c++) {
            if (bottom[c] == -1) continue;
            draw.fill(ox + c, y + top[c], ox + c + 1, y + bottom[c], ink);
            // A column with no inked neighbour on either side is a lone sample.
            boolean alone = mode != Mode.BAR && (c == 0 || bottom[c - 1] == -1) && (c == plotW - 1 || bottom[c + 1] == -1);
            if (alone && h > 4) draw.fill(ox + c - 1, y + top[c] - 1, ox + c + 2, y + top[c] + 2, ink); // an isolated point gets a 3x3 dot
        }
        if (lastColumn >= 0)
            draw.fill(ox + lastColumn - 1, y + lastRow - 1, ox + lastColumn + 2, y + lastRow + 2, ink);
    }

    /** Rebuild the smooth pair when anything it reads changed, else reuse it. Returns false when
     *  even the coarsest rung exceeds the budget, leaving the blocky path to draw. */
    private boolean buildSmooth(int gs, int ink) {
        // Every relayout bumps refreshes, so the key also changes with the data, the size and the
        // mode.
        long key = ((((refreshes * 31 + gs) * 31L + ink) * 31 + mode.ordinal()) * 31) + (curve ? 1 : 0);
        if (key == smoothKey) return smoothShown;
        smoothKey = key;
        // The ladder holds pairs of sub-pixel factor and level count, tried in order until the
        // total rectangle count fits the budget scaled to the gui.
        int[] ladder = Smooth.ladder(gs);
        smoothShown = false;
        for (int step = 0; step < ladder.length; step += 2) {
            int sub = ladder[step];
            paintSmooth(sub, ladder[step + 1], ink);
            if (smoothLine.rects() + smoothArea.rects() <= SMOOTH_BUDGET * Smooth.scaleOf(gs)) {
                smoothShown = true;
                return true;
            }
        }
        return false;
    }

    /** Fractional gui row of a value, one-to-one with the blocky rowOf. */
    private double yAt(double value, int padY) {
        int maxRow = Math.max(0, plotH - 1);
        double range = hi - lo, t = range <= 0 ? 0.5 : Math.max(0, Math.min(1, (value - lo) / range));
        // The +0.5 puts the value at the centre of its pixel row. With the same clamping as
        // rowOf(), the two stay aligned.
        return maxRow - t * maxRow + padY + 0.5;
    }

    private double xAt(double index) {
        // Also centred on the pixel column, and in the middle column for a single sample or a
        // single column.
        return span > 1 && plotW > 1 ? index * (plotW - 1.0) / (span - 1.0) + 0.5 : plotW / 2 + 0.5;
    }

    private void paintSmooth(int sub, int levels, int ink) {
        // Equal to refresh()'s padY whenever plotH is positive, since plotH = h - 2 * padY.
        int padY = (h - plotH) / 2;
        int fw = plotW * sub, fh = h * sub;
        // The line buffer is widened by the inset on both sides so the end dots fit. The area
        // buffer is empty unless the mode is AREA.
        smoothLine.begin(fw + 2 * sub * inset, fh, sub, levels);
        smoothArea.begin(mode == Mode.AREA ? fw : 0, mode == Mode.AREA ? fh : 0, sub, levels);
        double px = 0, py = 0;
        boolean had = false, lone = false;
        // Half of one gui pixel, in sub-pixel units.
        double weight = 0.5 * sub;
        double dot = h > 4 ? 1.5 * sub : weight; // the same lone-dot size as the blocky column pass
        boolean bend = curved();
        for (int k = 0; k < span; k++) {
            double v = series.at(viewStart + k);
            if (v != v) { // a gap breaks the run without drawing through the hole
                if (had && lone) smoothLine.disc(px, py, dot);
                had = false;
                continue;
            }
            double cx = xAt(k) * sub, cy = yAt(v, padY) * sub;
            if (had) {
                int pieces = 1;
                // When bending, about one piece per gui pixel of travel, taking the larger of the
                // x and y distances.
                if (bend) pieces = (int) Math.ceil(Math.max(Math.abs(cx - px), Math.abs(cy - py)) / sub);
                for (int j = 1; j < pieces; j++) { // follow the curve in roughly one-pixel pieces
                    double index = (k - 1) + (double) j / pieces;
                    double gx = xAt(index) * sub, gy = yAt(Curve.place(series::at, viewStart, index), padY) * sub;
                    smoothLine.capsule(px, py, gx, gy, weight);
                    px = gx;
                    py = gy;
                }
                smoothLine.capsule(px, py, cx, cy, weight);
                lone = false;
            } else lone = true;
            px = cx;
            py = cy;
            had = true;
        }
        if (had && lone) smoothLine.disc(px, py, dot);
        // This dot is drawn only when refresh() placed a blocky last-sample dot.
        if (lastColumn >= 0) smoothLine.disc(xAt(span - 1) * sub, yAt(series.latest(), padY) * sub, 1.5 * sub);
        smoothLine.paint(ink);
        if (mode == Mode.AREA) {
            // Just below the baseline row, in sub-pixel units.
            double floor = (baseRow + 1) * sub;
            double sampleW = plotW <= 1 ? 0 : (span - 1.0) / (plotW - 1.0);
            for (int fx = 0; fx < fw; fx++) {
                // Invert xAt() to find the sample index under this sub-pixel column.
                double index = span <= 1 ? 0 : ((fx + 0.5) / sub - 0.5) * sampleW;
                // No wash outside the sampled range.
                if (index < 0 || index > span - 1.0) continue;
                double v = place(index);
                // Each sub-pixel column is washed from the interpolated value down to the floor.
                if (v == v) smoothArea.column(fx, yAt(v, padY) * sub, floor, 1.0f);
            }
            smoothArea.paint(Shapes.alpha(ink, AREA_ALPHA));
        }
    }

    private void drawHoverBand(Draw draw, Palette palette, int ox) {
        // Offset of the hovered sample within the view. sampleAt() keeps it inside the view.
        int index = (int) (hoverSample - viewStart);
        int from, width;
        if (mode == Mode.BAR && !dense()) {
            from = barsLeft() + index * slot();
            width = slot();
        } else {
            // A one-pixel band at the column that carries this sample on the line.
            from = columnOf(index);
            width = 1;
        }
        // The band spans the full component height.
        draw.fill(ox + from, y, ox + from + width, y + h, RowLook.tint(palette, 1f));
    }

    @Override
    public List<String> tooltipAt(double mouseX, double mouseY) {
        if (!visible() || !active() || !isOver(mouseX, mouseY)) return super.tooltipAt(mouseX, mouseY);
        long sample = sampleAt(mouseX);
        // sampleAt() clamps into the held samples, so the read always targets a held index.
        double value = sample < 0 ? Double.NaN : series.at(sample);
        if (value != value) return super.tooltipAt(mouseX, mouseY);
        // Format once per hovered sample: the formatter can be a user lambda, and an unchanged
        // reading must not allocate a fresh list and string on every frame the cursor rests.
        if (sample != tipSample || tip == null) {
            tipSample = sample;
            // List.of gives one immutable line: the formatted value followed by the unit.
            tip = List.of((valueFormat != null ? valueFormat.apply(value) : DataLook.number(value)) + unit);
        }
        return tip;
    }
}
