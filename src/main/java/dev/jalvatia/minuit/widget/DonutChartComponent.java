package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.FrameStyles;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.SeriesPalette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.DoubleFunction;
import java.util.function.Function;
import java.util.function.IntConsumer;

/**
 * A donut (or pie) chart: a ring of slices around a hub that names the total
 * or the lit slice, with an optional legend and an
 * {@linkplain #emptyText(String) empty state} for when there is nothing to
 * draw.
 *
 * <p>With {@linkplain #groupSmall(boolean) small-slice grouping} on, slices too
 * thin to draw collect under a slice named <strong>Other</strong>; opening it
 * redraws the group as its own level, with a back row to return.</p>
 *
 * <p>Clicking a slice (or pressing Enter / Space on the keyboard cursor)
 * reports the slice's <strong>absolute</strong> index through {@link
 * #onSelect}, counting every slice supplied with {@code slice(...)}.</p>
 *
 * @see Tooltips
 */
public class DonutChartComponent extends BaseComponent {

    /** A sentinel for the group slice rather than any of the supplied slices. */
    public static final int OTHER = -2;

    /** A sentinel for the back row shown while drilled into the group. */
    public static final int BACK = -3;

    /** The margin around the ring, lit along with a hovered slice. */
    private static final int HALO = 2;

    /** A legend row's height. */
    private static final int LINE = 10;

    /** A legend row's height when any slice carries an icon. */
    private static final int ICON_LINE = 18;

    /** The size of a legend row's icon. */
    private static final int ICON = 16;

    /** The width of the coloured bar leading an icon legend row. */
    private static final int ICON_BAR = 2;

    /** A legend row's colour mark. */
    private static final int SWATCH = 5;

    /** The gap between a legend row's mark and its name. */
    private static final int SWATCH_GAP = 3;

    /** The gap between the disc and the legend, and between a row's name and
     * its share. */
    private static final int LEGEND_GAP = 6;

    /** No legend narrower than this. */
    private static final int LEGEND_MIN_W = SWATCH_GAP + SWATCH + 36;

    /** The width of the legend's scroll bar. */
    private static final int BAR = 6;

    /** The smallest disc worth drawing. */
    private static final int MIN_SIDE = 12;

    /** The smallest hub radius worth labelling. */
    private static final int MIN_CENTER = 11;

    /** The hub radius from which two lines fit (value over label). */
    private static final int TWO_LINES = 16;

    /** The vertical distance between the hub's two lines. */
    private static final int LINE_PITCH = 10;

    /** The padding kept between hub text and the hub's edge. */
    private static final int CENTER_PAD = 2;

    /** The ring pixels a separator takes from each side of a slice. */
    private static final double SEPARATOR = 0.71;

    /** Below this outer radius slices are drawn without separators. */
    private static final int MIN_R_FOR_GAP = 8;

    /** The fewest ring pixels a drawn slice is given. */
    private static final double MIN_VISIBLE = 2;

    /** Slices spanning fewer ring pixels than this, plus separators, are
     * grouped. */
    private static final double GROUP_UNDER = 3;

    /** The most grouped slices a tooltip lists; beyond that the last line
     * counts the rest. */
    private static final int TIP_ROWS = 6;

    /** How far a lit slice mixes towards the ink. */
    private static final float LIT_MIX = 0.22F;

    /** How far the group's colour mixes towards the background. */
    private static final float OTHER_SOFT = 0.40F;

    /** How far the group's stripe mixes towards the background. */
    private static final float STRIPE = 0.35F;

    /** Where the legend goes. */
    public enum Legend {
        /** To the right of a wide disc, underneath a tall one, gone in a small box. */
        AUTO,
        /** In a column at the right, beside the disc. */
        RIGHT,
        /** In rows beneath the disc. */
        BOTTOM,
        /** No legend. */
        NONE
    }

    private static final String[] BACK_ART = {"..#", ".#.", "#..", ".#.", "..#"};

    private static final class Slice {
        final String name;
        final double value;
        final int color;
        final boolean custom;
        final IconArt icon;
        final int index;

        /** The arc this slice sweeps, in turns. */
        double from;
        double to;
        /** True where the slice was moved into the current group. */
        boolean grouped;
        /** Scratch: this level's grouping verdict. */
        boolean cut;
        /** Texts fitted to the legend and the hub. */
        String legendText = "";
        String share = "";
        /**
         * centerName and centerValue are fitted to the hub's chord, not to the legend.
         */
        String centerName = "";
        String centerValue = "";

        Slice(String name, double value, int color, boolean custom, IconArt icon, int index) {
            this.name = name == null ? "" : name;
            // NaN, infinite, zero and negative values all count as 0. Such a slice is never drawn
            // on the ring but still has a legend row.
            this.value = Double.isFinite(value) && value > 0 ? value : 0;
            this.color = color;
            this.custom = custom;
            this.icon = icon;
            this.index = index;
        }
    }

    /** The slices as supplied. */
    private final List<Slice> slices = new ArrayList<>();
    /** The rows drawn at the current level. */
    private final List<Slice> rows = new ArrayList<>();
    /** The slices folded into the group at this level. */
    private final List<Slice> grouped = new ArrayList<>();
    /** The group slice as drawn; its value is the sum of {@link #grouped} and
     * its index {@link #OTHER}. */
    private Slice other = new Slice("Other", 0, 0, false, null, OTHER);
    /** The row back to the level above. */
    private Slice back = new Slice("Back", 0, 0, false, null, BACK);

    /**
     * The hover fade tracks which row the pointer is on and how far its lighting has faded in.
     */
    private final RowLook.HoverFade hover = new RowLook.HoverFade();

    private boolean pie;
    private int thickness;
    private Legend legend = Legend.AUTO;
    private String centerLabel = "";
    private String centerValue;
    private String emptyText;
    private String unit = "";

    private boolean shares = true;
    private DoubleFunction<String> valueFormat;

    private IntConsumer onSelect;

    private boolean groupSmall = true;
    private double minShare = 0.005;
    private int maxSlices;
    private String otherLabel;
    private String backLabel;
    /** The source of translated labels. */
    private Words words;
    private String moreLabel = "more";
    private Tooltips tips = Tooltips.WHEN_CUT;
    private Function<String, List<String>> sliceTips;
    private boolean openOther = true;

    /** How many levels have been drilled into; 0 is the data as given. */
    private int depth;
    /** The current group's total. */
    private double groupValue;

    /** Whether any slice carries an icon. */
    private boolean icons;

    /**
     * laidW and laidH start at -1, so the first refresh always lays out.
     */
    private boolean dirty = true;
    private int laidW = -1, laidH = -1, laidX, laidY;
    private double total;
    /** This level's total. */
    private double levelTotal;

    /**
     * The disc's geometry is recomputed by layout() on every refresh.
     */
    private int discX, discY, side, outer, inner;

    /** One entry per disc cell: an index into {@link #colours}, or -1 for none. */
    private int[] cells = new int[0];

    /** Per row a ring colour, then per row a halo colour, then the empty track,
     * the group's stripe in the ring and the group's stripe in the halo. */
    private int[] colours = new int[0];

    /**
     * These two colours are derived in paintCells and also used by drawSwatch.
     */
    private int otherInk, otherStripe;

    private boolean legendShown;
    private int legendX, legendY, legendW, legendRows;

    private final ScrollBar legendScroll = new ScrollBar();
    private FrameStyle frame = FrameStyles.VANILLA;

    private boolean legendBar;
    private int rowH = LINE;
    /**
     * These are the hub's texts at rest, fitted to the hub's chord.
     */
    private String idleTop = "";
    private String idleBottom = "";
    private String fitEmpty = "";

    private boolean centerShown;

    /** Whether the hub has room for two lines. */
    private boolean centerTwoLines;

    /** Horizontal room for the hub's text. */
    private int centerRoom;

    private int cursor = -1;

    private int lit = -1;
    /**
     * -2 differs from every value lit can take, so the first paint always refills the colours.
     */
    private int litFor = -2;
    private float litFade = -1;

    /** The palette the fills and ink were derived from, or null. */
    private Palette colouredFor;
    private SeriesPalette seriesPalette = SeriesPalette.THEME;
    private boolean colouredActive;
    private Theme colouredTheme;
    private int tipFor = -1;
    private List<String> tip;

    public DonutChartComponent(Box box) {
        super(box);
    }

    /**
     * Selects the categorical series an auto-coloured slice uses.
     */
    @Incubating
    public DonutChartComponent seriesPalette(SeriesPalette seriesPalette) {
        this.seriesPalette = Objects.requireNonNull(seriesPalette, "seriesPalette");
        colouredFor = null;
        dirty = true;
        return this;
    }

    public DonutChartComponent pie(boolean pie) {
        this.pie = pie;
        dirty = true;
        return this;
    }

    /** The ring's depth in pixels; 0, the default, uses a third of the outer
     * radius, at least 4. */
    public DonutChartComponent thickness(int thickness) {
        // Negative thicknesses mean the default.
        this.thickness = Math.max(0, thickness);
        dirty = true;
        return this;
    }

    public DonutChartComponent legend(Legend legend) {
        this.legend = Objects.requireNonNull(legend, "legend");
        dirty = true;
        return this;
    }

    /** The caption under the centre total, eg "Revenue". */
    public DonutChartComponent centerLabel(String centerLabel) {
        this.centerLabel = centerLabel == null ? "" : centerLabel;
        dirty = true;
        return this;
    }

    /**
     * Overrides the text of the centre total; null shows the computed total.
     */
    public DonutChartComponent centerValue(String centerValue) {
        this.centerValue = centerValue;
        dirty = true;
        return this;
    }

    /**
     * Text shown when the total is zero.
     */
    public DonutChartComponent emptyText(String emptyText) {
        this.emptyText = emptyText;
        dirty = true;
        return this;
    }

    /** The unit suffix appended to values, eg " kWh". */
    public DonutChartComponent unit(String unit) {
        this.unit = unit == null ? "" : unit;
        dirty = true;
        return this;
    }

    /**
     * The format for values; without it the chart's default number form is used.
     */
    public DonutChartComponent valueFormat(DoubleFunction<String> valueFormat) {
        this.valueFormat = valueFormat;
        dirty = true;
        return this;
    }

    /** Show each slice as a percentage in the legend rather than its value; on
     * by default. */
    public DonutChartComponent shares(boolean shares) {
        this.shares = shares;
        dirty = true;
        return this;
    }

    /** Reports a click or Enter / Space with the selected slice's absolute
     * index, not its drawn position. */
    public DonutChartComponent onSelect(IntConsumer onSelect) {
        this.onSelect = onSelect;
        return this;
    }

    /**
     * Folds slices too thin to draw into a grouped "Other" slice, which the
     * user can open to see the group redrawn; on by default.
     */
    public DonutChartComponent groupSmall(boolean groupSmall) {
        this.groupSmall = groupSmall;
        // The grouping changes, so any drilled level may no longer exist, and the depth resets.
        depth = 0;
        dirty = true;
        return this;
    }

    /**
     * Slices below this fraction of the level's total are grouped; half a
     * percent by default.
     */
    public DonutChartComponent minShare(double minShare) {
        // NaN and infinities become 0, which turns off the share test and leaves only the pixel
        // test.
        this.minShare = Double.isFinite(minShare) ? Math.max(0, Math.min(1, minShare)) : 0;
        dirty = true;
        return this;
    }

    /**
     * Caps how many slices are drawn, the largest by value; 0 means no cap.
     */
    public DonutChartComponent maxSlices(int maxSlices) {
        // Negative counts mean no cap.
        this.maxSlices = Math.max(0, maxSlices);
        dirty = true;
        return this;
    }

    /** The group's label; blank uses the translated default. */
    public DonutChartComponent otherLabel(String otherLabel) {
        this.otherLabel = otherLabel == null ? "" : otherLabel;
        dirty = true;
        return this;
    }

    /** Supplies the translated labels. */
    @Override
    void words(Words words) {
        this.words = words;
        dirty = true;
    }

    private String otherText() {
        return text(otherLabel, words, "minuit.donut.other", "Other");
    }

    private String backText() {
        return text(backLabel, words, "minuit.back", "Back");
    }

    /** The back row's label; blank uses the translated default. */
    public DonutChartComponent backLabel(String backLabel) {
        this.backLabel = backLabel == null ? "" : backLabel;
        dirty = true;
        return this;
    }

    /**
     * The word after the count of unlisted slices in the group's tooltip;
     * blank drops it.
     */
    public DonutChartComponent moreLabel(String moreLabel) {
        this.moreLabel = moreLabel == null ? "" : moreLabel;
        // Only the cached tip uses this label, so only the tip is invalidated.
        tipFor = -1;
        return this;
    }

    /**
     * Whether pressing the group's row opens it (default) or reports
     * {@link #OTHER} like any other slice.
     */
    public DonutChartComponent openOther(boolean openOther) {
        this.openOther = openOther;
        if (!openOther) {
            // Without opening, there is no way down or back, so the depth resets.
            depth = 0;
        }
        dirty = true;
        return this;
    }

    /** When the chart shows its own slice tooltips; see {@link #tooltips(Tooltips)}. */
    @Incubating
    public enum Tooltips {
        /** For every slice. */
        ALWAYS,
        /** For a slice whose name is not shown in full. The default. */
        WHEN_CUT,
        /** No tips. */
        NEVER
    }

    /**
     * Sets when slices show their own tooltips; null means
     * {@link Tooltips#WHEN_CUT}.
     */
    @Incubating
    public DonutChartComponent tooltips(Tooltips tips) {
        this.tips = tips == null ? Tooltips.WHEN_CUT : tips;
        return this;
    }

    /**
     * Tooltips for data slices, looked up by name as the hover lands; a null or
     * empty answer falls back to the chart's own.
     */
    @Incubating
    public DonutChartComponent sliceTooltips(Function<String, List<String>> byName) {
        sliceTips = byName;
        return this;
    }

    /** When the chart draws its own tips; see {@link #tooltips(Tooltips)}. */
    @Incubating
    public Tooltips tooltips() {
        return tips;
    }

    /**
     * Turns the chart off or back on; off drops the keyboard cursor.
     */
    @Override
    public DonutChartComponent active(boolean active) {
        super.active(active);
        if (!active) {
            // Only the cursor is dropped. The drilled level stays.
            cursor = -1;
        }
        return this;
    }

    /** Tooltip lines for this component, used where no slice tooltip applies. */
    @Override
    public DonutChartComponent tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    /** Adds a slice in the given colour. */
    public DonutChartComponent slice(String name, double value, int color) {
        slices.add(new Slice(name, value, color, true, null, slices.size()));
        // changed() invalidates the layout, colours and tooltip.
        changed();
        return this;
    }

    /** Adds a slice coloured from the categorical series. */
    public DonutChartComponent slice(String name, double value) {
        slices.add(new Slice(name, value, 0, false, null, slices.size()));
        changed();
        return this;
    }

    /**
     * Adds a slice shown by an icon in its legend row; a {@code color} of 0
     * uses the categorical series.
     *
     * <p>Icons need taller legend rows, so a chart that carries one gives all
     * of its rows that height.</p>
     */
    public DonutChartComponent slice(String name, double value, int color, IconArt icon) {
        slices
                .add(
                        new Slice(name, value, color, color != 0, icon, slices.size())
                );
        changed();
        return this;
    }

    public DonutChartComponent clear() {
        slices.clear();
        // Clearing also drops the cursor, the scroll offset and any drilled level, since none of
        // them refer to anything any more.
        cursor = -1;
        legendScroll.offset(0);
        depth = 0;
        changed();
        return this;
    }

    /** Any input edit invalidates the derived layout, colours and tooltip. */
    private void changed() {
        dirty = true;
        colouredFor = null;
        tipFor = -1;
    }

    public int sliceCount() {
        return slices.size();
    }

    public double total() {
        refresh();
        return total;
    }

    /**
     * The slice's fraction of the total; {@link #OTHER} gives the group's,
     * {@link #BACK} gives 0.
     */
    public double share(int index) {
        refresh();
        if (total <= 0) {
            return 0;
        }
        if (index == OTHER) {
            return other.value / total;
        }
        // index must be a supplied slice, OTHER, or BACK. Any other value reaches slices.get and
        // throws IndexOutOfBoundsException.
        return index == BACK ? 0 : slices.get(index).value / total;
    }

    /**
     * Where the slice's arc starts, in turns; a grouped slice reports the
     * group's arc, and a slice not drawn 0.
     */
    public double arcFrom(int index) {
        refresh();
        Slice s = arcOf(index);
        return s == null ? 0 : s.from;
    }

    /** Where the slice's arc ends; see {@link #arcFrom(int)}. */
    public double arcTo(int index) {
        refresh();
        Slice s = arcOf(index);
        return s == null ? 0 : s.to;
    }

    private Slice arcOf(int index) {
        int row = rowOf(index);
        if (row >= 0) {
            return rows.get(row);
        }
        // A slice folded into the group reports the group's arc. A slice outside the current level
        // has no row and is not grouped, so it reports 0.
        return index >= 0 && index < slices.size() && slices.get(index).grouped ? other : null;
    }

    /** Whether the slice is folded into the group at this level. */
    public boolean inOther(int index) {
        refresh();
        return index >= 0 && index < slices.size() && slices.get(index).grouped;
    }

    /** How many slices the group covers at this level; 0 when the group is not
     * drawn. */
    public int otherCount() {
        refresh();
        // The group's member count is reported only while its row is drawn at this level.
        return rowOf(OTHER) < 0 ? 0 : grouped.size();
    }

    /** How many levels the chart has been drilled into the group; 0 is the whole. */
    public int depth() {
        refresh();
        return depth;
    }

    /** How many rows are drawn at this level, group and back rows included. */
    public int rowCount() {
        refresh();
        return rows.size();
    }

    /** The ring's outer square, {@link #HALO} inside the disc's cells. */
    Box discBox() {
        refresh();
        // The disc's cells include a HALO margin on each side, so the ring's square is 2 × outer,
        // inset by HALO.
        return new Box("disc", discX + HALO, discY + HALO, 2 * outer, 2 * outer);
    }

    /** Whether the legend fits beside or beneath the disc. */
    public boolean legendShows() {
        refresh();
        return legendShown;
    }

    /** Whether the hub has room for its labels. */
    public boolean centerShows() {
        refresh();
        return centerShown;
    }

    int legendRowsShown() {
        refresh();
        return legendRows;
    }

    int legendFirst() {
        refresh();
        return legendScroll.offset();
    }

    Box legendBox(int index) {
        refresh();
        int row = rowOf(index);
        // A row that is scrolled out of view, hidden, or not drawn gets an empty box.
        if (!legendShown || row < legendScroll.offset() || row >= legendScroll.offset() + legendRows) {
            return new Box("legend" + index, 0, 0, 0, 0);
        }
        return new Box(
                "legend" + index,
                legendX,
                legendY + (row - legendScroll.offset()) * rowH,
                legendTextW(),
                rowH
        );
    }

    /** The slice lit by hover or focus, or -1. */
    int lit() {
        // Returns the lit row's shared index: OTHER, BACK, or a supplied slice.
        return indexOf(lit);
    }

    /** The slice the keyboard points at, or -1. */
    public int cursor() {
        return indexOf(cursor);
    }

    /** Which slice the point lands on in the disc, or -1. */
    int sliceAt(double mx, double my) {
        return indexOf(rowAt(mx, my));
    }

    /** A display row as the index callers share; the group is {@link #OTHER}. */
    private int indexOf(int row) {
        // Out-of-range rows, including -1, give -1.
        return row >= 0 && row < rows.size() ? rows.get(row).index : -1;
    }

    /** The display row of a supplied slice (or the group or back row), or -1. */
    private int rowOf(int index) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).index == index) {
                return i;
            }
        }
        return -1;
    }

    /** Which display row the point lands on, by arc, or -1. */
    private int rowAt(double mx, double my) {
        refresh();
        // An undrawn disc or an empty level hits nothing.
        if (side <= 0 || levelTotal <= 0) {
            return -1;
        }
        // The point is measured from the disc's middle, as in buildCells.
        double dx = mx - (discX + side / 2.0), dy = my - (discY + side / 2.0);
        double r2 = dx * dx + dy * dy;
        double reach = outer + HALO;
        // Points in the halo margin still count, so the lit halo is part of the slice's target.
        // Points in the hole do not.
        if (r2 > reach * reach || r2 < (double) inner * inner) {
            return -1;
        }
        return rowOfTurn(DataLook.turnOf(dx, dy));
    }

    private String valueText(double value) {
        return (valueFormat != null ? valueFormat.apply(value) : DataLook.number(value)) + unit;
    }

    /** A fraction as a rounded percentage; nonzero shares under 1% read "<1%". */
    private static String shareText(double share) {
        // Any nonzero share under 1% reads "<1%", even one that would round to 1%.
        return share > 0 && share < 0.01 ? "<1%" : Math.round(share * 100) + "%";
    }

    /**
     * The drawn rows as whole-number percentages of the total: each gets its
     * floor, and the largest remainders are topped up until the sum matches the
     * rounded exact sum. The back row gets 0.
     */
    private int[] percents() {
        int n = rows.size();
        int[] out = new int[n];
        if (total <= 0) {
            return out;
        }
        double[] exact = new double[n];
        double sum = 0;
        int floors = 0;
        for (int i = 0; i < n; i++) {
            Slice s = rows.get(i);
            // The back row gets no share and no remainder, so it never takes a top-up point.
            exact[i] = s == back ? 0 : s.value / total * 100;
            out[i] = (int) Math.floor(exact[i]);
            sum += exact[i];
            floors += out[i];
        }
        // Largest-remainder rounding. For exact shares 33.4, 33.3 and 33.3, the floors sum to 99
        // and the rounded exact sum is 100, so one point is left. It goes to the 0.4 remainder,
        // giving 34, 33, 33. Drilled in, the rows cover only part of the total, so their sum (for
        // example 5.3) rounds to fewer points.
        int left = (int) Math.round(sum) - floors;
        for (; left > 0; left--) {
            int best = -1;
            for (int i = 0; i < n; i++) {
                if (exact[i] - out[i] > 0 && (best < 0 || exact[i] - out[i] > exact[best] - out[best])) {
                    best = i;
                }
            }
            if (best < 0) {
                break;
            }
            // Writing the bumped value back into exact zeroes that row's remainder, so the same
            // row cannot win a second top-up.
            exact[best] = ++out[best];
        }
        return out;
    }

    /** A percentage, reading "<1%" for a slice that has value but rounds to 0. */
    private static String percentText(double value, int percent) {
        // "<1%" appears only when a positive value rounded to 0.
        return value > 0 && percent == 0 ? "<1%" : percent + "%";
    }

    private void refresh() {
        if (!dirty && laidW == w && laidH == h && laidX == x && laidY == y) {
            return;
        }
        dirty = false;
        laidW = w;
        laidH = h;
        laidX = x;
        laidY = y;
        total = 0;
        icons = false;
        for (int i = 0; i < slices.size(); i++) {
            total += slices.get(i).value;
            icons |= slices.get(i).icon != null;
        }
        rowH = icons ? ICON_LINE : LINE;
        // The back row is replaced only when its translated label changes.
        back =
                back.name.equals(backText())
                        ? back
                        : new Slice(backText(), 0, 0, false, null, BACK);
        rows.clear();
        rows.addAll(slices);
        // The first layout runs with every slice as a row, so that grouping has a ring size to
        // judge by.
        layout();
        /*
        Grouping depends on the ring's size and the layout on the rows, so
        alternate the two; two passes let them settle.
        */
        for (int pass = 0; pass < 2; pass++) {
            group();
            layout();
        }
        arcs();
        buildCells();
        buildText();
        colouredFor = null;
        tipFor = -1;
        // A cursor beyond the rebuilt rows is dropped rather than clamped.
        if (cursor >= rows.size()) {
            cursor = -1;
        }
    }

    /** Marks the grouped slices at the current depth and builds the rows: the
     * back row first when drilled in, then the kept slices, then the group. */
    private void group() {
        // Every supplied slice starts ungrouped and arcless. A slice left out of the current
        // level's members then reports no arc and is not counted by inOther.
        for (int i = 0; i < slices.size(); i++) {
            Slice s = slices.get(i);
            s.grouped = false;
            s.from = 0;
            s.to = 0;
        }
        List<Slice> members = slices;
        int level = 0, small;
        for (; ; ) {
            small = markSmall(members);
            // The loop stops either at the requested depth or at the first level with nothing to
            // group. Either way, small and the cut marks describe the members being shown.
            if (level == depth || small == 0) {
                break;
            }
            /* Each deeper level works on the previous level's grouped slices. */
            List<Slice> next = new ArrayList<>(small);
            // The next level's members are this level's cut slices, in supplied order.
            for (int i = 0; i < members.size(); i++) {
                if (members.get(i).cut) {
                    next.add(members.get(i));
                }
            }
            members = next;
            level++;
        }
        // A depth deeper than the data now allows is clamped to the level actually reached. This
        // happens, for example, after slices change or the ring shrinks while drilled in.
        depth = level;
        rows.clear();
        grouped.clear();
        groupValue = 0;
        if (level > 0) {
            // A drilled level lists the back row first.
            rows.add(back);
        }
        for (int i = 0; i < members.size(); i++) {
            Slice s = members.get(i);
            if (s.cut) {
                s.grouped = true;
                grouped.add(s);
                groupValue += s.value;
            } else {
                rows.add(s);
            }
        }
        if (small > 0) {
            // The group slice is rebuilt on every pass. Callers must compare rows against the
            // other field, never against a held reference.
            other = new Slice(otherText(), groupValue, 0, false, null, OTHER);
            rows.add(other);
        }
    }

    /** Marks which of {@code members} to fold into the group at this level,
     * returning how many; nothing is grouped unless at least two slices would be. */
    private int markSmall(List<Slice> members) {
        double sum = 0;
        int positive = 0;
        for (int i = 0; i < members.size(); i++) {
            members.get(i).cut = false;
            if (members.get(i).value > 0) {
                sum += members.get(i).value;
                positive++;
            }
        }
        // Fewer than three positive slices are never grouped, because the group needs two members
        // and at least one slice must stay outside it.
        if (!groupSmall || positive < 3 || sum <= 0) {
            return 0;
        }
        double around = 2 * Math.PI * ringRadius();
        double gap = outer >= MIN_R_FOR_GAP ? 2 * SEPARATOR : 0;
        List<Slice> biggest = new ArrayList<>(positive);
        for (int i = 0; i < members.size(); i++) {
            Slice s = members.get(i);
            if (s.value <= 0) {
                continue;
            }
            double part = s.value / sum;
            // A slice is cut when it falls below minShare or would span too few ring pixels. With
            // ring radius 20, the perimeter is about 125.7 px and the threshold is 3 + 1.42 = 4.42
            // px, so any share under about 3.5% is cut.
            s.cut = part < minShare || around > 0 && part * around < GROUP_UNDER + gap;
            biggest.add(s);
        }
        // List.sort is stable, so slices of equal value keep their supplied order when maxSlices
        // or the fallback below picks the largest.
        biggest.sort((a, b) -> Double.compare(b.value, a.value));
        if (maxSlices > 0) {
            for (int i = maxSlices; i < biggest.size(); i++) {
                biggest.get(i).cut = true;
            }
        }
        int small = 0;
        for (int i = 0; i < biggest.size(); i++) {
            small += biggest.get(i).cut ? 1 : 0;
        }
        if (small == positive) {
            /* Everything would be grouped: keep the largest slices the ring can
            hold. */
            int holds =
                    around > 0 ? (int) Math.floor(around / (GROUP_UNDER + gap)) - 1 : 1;
            // holds is one short of how many minimum-width slices fit around the ring. At 125.7 px
            // and 4.42 px per slice, 28 fit, so 27 are kept. With no perimeter, one is kept. At
            // least one slice always stays outside the group.
            int keep = Math.max(1, Math.min(maxSlices > 0 ? maxSlices : positive, holds));
            for (int i = 0; i < keep; i++) {
                biggest.get(i).cut = false;
            }
            small -= keep;
        }
        // A group of one slice would only rename that slice, so all cut marks are undone and
        // nothing is grouped.
        if (small < 2) {
            for (int i = 0; i < biggest.size(); i++) {
                biggest.get(i).cut = false;
            }
            return 0;
        }
        return small;
    }

    /** The radius whose perimeter slice sizes are judged on. */
    private double ringRadius() {
        // A pie has no hole, so it is judged at half the outer radius.
        return Math.max(inner, outer / 2.0);
    }

    private void layout() {
        int widest = 0;
        for (int i = 0; i < rows.size(); i++) {
            widest = Math.max(widest, TextMeasure.width(rows.get(i).name));
        }
        int swatches = icons ? ICON_BAR + 1 + ICON : SWATCH;
        int rowsN = rows.size();
        int wanted = swatches + SWATCH_GAP + widest + LEGEND_GAP + TextMeasure.width("100%");
        Legend place = legend;
        if (place == Legend.AUTO) {
            // Room beside a disc that takes the box's height, but never more than three fifths of
            // the width. For a 200 × 100 box, 200 − 100 − 6 = 94 px.
            int roomRight = w - Math.min(h, (w * 3) / 5) - LEGEND_GAP;
            // No rows means no legend.
            if (rowsN == 0) {
                place = Legend.NONE;
            } else if (roomRight >= Math.min(wanted, LEGEND_MIN_W + 16)) {
                place = Legend.RIGHT;
            } else if (h - w >= Math.min(rowsN, 2) * rowH + LEGEND_GAP) {
                place = Legend.BOTTOM;
            } else {
                place = Legend.NONE;
            }
        }
        int discRoomW = w, discRoomH = h;
        legendShown = false;
        if (place == Legend.RIGHT && rowsN > 0) {
            // The legend is at least LEGEND_MIN_W wide and at most what the text wants or the room
            // allows. It is shown only if the disc keeps 16 px (MIN_SIDE plus the halo on both
            // sides).
            int legendSide = Math.max(LEGEND_MIN_W, Math.min(wanted, w - Math.min(h, (w * 3) / 5) - LEGEND_GAP));
            if (w - legendSide - LEGEND_GAP >= MIN_SIDE + 2 * HALO && h >= rowH) {
                discRoomW = w - legendSide - LEGEND_GAP;
                legendShown = true;
                legendW = legendSide;
                legendX = x + discRoomW + LEGEND_GAP;
                // Rows beyond h / rowH scroll. The shown rows are centred vertically.
                legendRows = Math.min(rowsN, h / rowH);
                legendY = y + (h - legendRows * rowH) / 2;
            }
        } else if (place == Legend.BOTTOM && rowsN > 0) {
            // The bottom legend shows at least one row, and otherwise as many as leave 16 px of
            // disc.
            int fit = Math.min(rowsN, Math.max(1, (h - MIN_SIDE - 2 * HALO - LEGEND_GAP) / rowH));
            if (h - fit * rowH - LEGEND_GAP >= MIN_SIDE + 2 * HALO && w >= LEGEND_MIN_W) {
                discRoomH = h - fit * rowH - LEGEND_GAP;
                legendShown = true;
                // The bottom legend is centred and no wider than its text needs.
                legendW = Math.min(w, wanted);
                legendX = x + (w - legendW) / 2;
                legendRows = fit;
                legendY = y + discRoomH + LEGEND_GAP;
            }
        }
        legendBar = legendShown && legendRows < rowsN;
        // A legend too narrow to give up a bar's width scrolls by wheel and keyboard only, without
        // a drawn bar.
        if (legendBar && legendW < LEGEND_MIN_W + BAR) {
            legendBar = false;
        }
        // A hidden legend has no content to scroll.
        legendScroll.content(legendShown ? rowsN : 0, legendRows);
        side = Math.max(0, Math.min(discRoomW, discRoomH));
        outer = Math.max(0, side / 2 - HALO);
        // side is rounded down to an even size of 2 × (outer + HALO), so the disc's middle falls
        // on a cell boundary. A room of 51 gives outer 23 and side 50.
        side = outer > 0 ? 2 * (outer + HALO) : 0;
        discX = x + (discRoomW - side) / 2;
        // The disc is centred in the room left after the legend.
        discY = y + (discRoomH - side) / 2;
        // The default ring depth for outer 23 is 7, leaving inner 16.
        int ring = thickness > 0 ? thickness : Math.max(4, outer / 3);
        inner = pie ? 0 : Math.max(0, outer - ring);
        int middle = pie ? 0 : 2 * inner;
        // The hub is labelled only from inner radius 11; a pie never is.
        centerShown = middle >= 2 * MIN_CENTER;
        centerTwoLines = inner >= TWO_LINES;
        // The chord is taken at the text line's distance from the centre. With two lines, inner 16
        // at 10 px gives ⌊2·√156⌋ − 4 = 20 px.
        centerRoom = centerTwoLines ? chord(inner, LINE_PITCH) : chord(inner, LINE_PITCH * 2 / 5);
    }

    /**
     * The width of the chord at {@code atDistance} from the centre of a circle
     * of {@code radius}, less padding on both sides.
     */
    private static int chord(int radius, int atDistance) {
        // Half-chord by Pythagoras, less padding. Radius 16 at distance 4 gives ⌊2·15.49⌋ − 4 = 26
        // px.
        double half = Math.sqrt(Math.max(0, (double) radius * radius - (double) atDistance * atDistance));
        return Math.max(0, (int) Math.floor(2 * half) - 2 * CENTER_PAD);
    }

    /**
     * Lays the visible rows out in turns: each gets at least {@link
     * #MIN_VISIBLE} ring pixels plus its separators, and the larger ones are
     * scaled to fill the rest of the ring.
     */
    private void arcs() {
        levelTotal = 0;
        int parts = 0;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).value > 0) {
                levelTotal += rows.get(i).value;
                parts++;
            }
        }
        if (levelTotal <= 0) {
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).from = 0;
                rows.get(i).to = 0;
            }
            return;
        }
        double radius = ringRadius();
        // This separator condition must match the one in buildCells, or the arcs will reserve
        // separator room that is never drawn.
        double gap = parts > 1 && outer >= MIN_R_FOR_GAP ? 2 * SEPARATOR : 0;
        // The minimum arc in turns. At radius 16 with separators, it is 3.42 / (2π·16) ≈ 0.034
        // turns.
        double least = radius <= 0 ? 0 : (MIN_VISIBLE + gap) / (2 * Math.PI * radius);
        // The cap keeps the minimum arcs from adding up to more than one full turn when every
        // slice is tiny.
        least = Math.min(least, 1.0 / parts);
        double spare = 1, big = 0;
        for (int i = 0; i < rows.size(); i++) {
            double value = rows.get(i).value;
            // Zero-value rows take no arc and add nothing.
            if (value <= 0) {
                continue;
            }
            // Rows below the minimum take exactly least. Only the remaining rows share what is
            // left of the turn, in proportion to their values.
            if (value / levelTotal < least) {
                spare -= least;
            } else {
                big = big + value;
            }
        }
        // spare can fall below 0 only through rounding, so it is floored at 0.
        double scale = big > 0 ? Math.max(0, spare) / big : 0;
        double at = 0;
        for (int i = 0; i < rows.size(); i++) {
            Slice s = rows.get(i);
            s.from = at;
            // A zero-value row gets from equal to to: an empty arc at its place in the order, so
            // rowOfTurn never returns it.
            if (s.value > 0) {
                // Small rows advance by the fixed minimum arc; the others advance by their value
                // times the shared scale.
                at = at + (s.value / levelTotal < least ? least : s.value * scale);
            }
            s.to = at;
        }
        /* The last visible slice ends just past a full turn, so every turn
        belongs to a slice. */
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (rows.get(i).value > 0) {
                // The end goes past 1 instead of to exactly 1 so that floating-point drift in the
                // running sum cannot leave a sliver near a full turn that no row's [from, to)
                // range covers.
                rows.get(i).to = 1 + 1e-9;
                break;
            }
        }
    }

    /**
     * Assigns each disc cell an index into {@link #colours}: its row's ring or
     * halo entry, the group's stripe, the empty track, or -1 for none. The
     * colours are filled separately by {@link #paintCells}, so lighting a row
     * never rebuilds the cells.
     */
    private void buildCells() {
        int count = rows.size();
        int need = side * side;
        // The cell array is reused while the disc size is unchanged. Every cell is overwritten
        // below.
        if (cells.length != need) {
            cells = new int[need];
        }
        // Layout of colours: entries 0 to count-1 are ring colours, then count halo colours, then
        // the empty track, the group stripe in the ring, and the group stripe in the halo.
        // Resizing here must follow this same order.
        if (colours.length != 2 * count + 3) {
            colours = new int[2 * count + 3];
        }
        // Cell centres sit at +0.5 from their corner, measured from the disc's middle.
        double mid = side / 2.0;
        int parts = 0;
        for (int i = 0; i < count; i++) {
            if (rows.get(i).value > 0) {
                parts++;
            }
        }
        // With no positive row, the whole ring shows the empty track.
        boolean empty = parts == 0;
        // reach is the halo's outer radius, which is outer plus HALO after layout evened the size.
        int reach = side / 2;
        for (int row = 0; row < side; row++) {
            double dy = row + 0.5 - mid;
            // k is this row's distance in cells from the middle; the column uses the same measure
            // as i below.
            int k = PixelArt.fromMiddle(row, side);
            int halo = centresIn(reach, k);
            int ring = centresIn(outer, k);
            int hole = centresIn(inner, k);
            for (int col = 0; col < side; col++) {
                int i = PixelArt.fromMiddle(col, side);
                int cell = -1;
                // A cell outside the halo radius or inside the hole belongs to no slice. Between
                // the ring and the halo radius lie the halo cells, drawn only for a lit row.
                if (i >= halo || i < hole) {
                    cell = -1;
                } else if (empty) {
                    // With nothing to draw, only the ring area shows the track, and no halo is
                    // drawn.
                    cell = i < ring ? 2 * count : -1;
                } else {
                    double dx = col + 0.5 - mid;
                    int at = rowOfTurn(DataLook.turnOf(dx, dy));
                    if (at < 0) {
                        cell = -1;
                    } else {
                        // Separator cells are left blank only with more than one visible slice on
                        // a large enough ring, matching the gap that arcs() reserves.
                        boolean second = parts > 1 && outer >= MIN_R_FOR_GAP && onSeparator(rows.get(at), dx, dy);
                        // (row + col) >> 1 & 1 stripes in bands two cells wide. drawSwatch uses
                        // the same formula, so the legend swatch matches the ring.
                        boolean stripe = rows.get(at) == other && ((row + col) >> 1 & 1) == 1;
                        // Ring cells index the row's colour, halo cells index count plus the row,
                        // and the group's striped cells use the two stripe entries.
                        cell =
                                second
                                        ? -1
                                        : stripe
                                                ? i < ring ? 2 * count + 1 : 2 * count + 2
                                                : i < ring ? at : count + at;
                    }
                }
                cells[row * side + col] = cell;
            }
        }
    }

    /** How many cell centres on one side of the middle lie within radius
     * {@code r} on the row (or column) {@code k} cells from the middle. */
    private static int centresIn(int r, int k) {
        double h = k + 0.5;
        double room = (double) r * r - h * h;
        // Counts cell centres at offsets 0.5, 1.5, and so on that fall within r. For r = 5 and k =
        // 0, the limit is √24.75 ≈ 4.97, so 5 centres. The 1e-9 keeps a centre lying exactly on
        // the circle inside.
        return room < 0 ? 0 : (int) Math.floor(Math.sqrt(room) - 0.5 + 1e-9) + 1;
    }

    /**
     * Which visible row owns a turn, as its index into {@link #rows}, or -1.
     */
    private int rowOfTurn(double turn) {
        for (int i = 0; i < rows.size(); i++) {
            Slice s = rows.get(i);
            // The value check skips empty arcs, so the back row and zero-value slices are never
            // hit on the disc.
            if (s.value > 0 && turn >= s.from && turn < s.to) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Whether the point lies on the slice's start or end ray.
     */
    private static boolean onSeparator(Slice s, double dx, double dy) {
        // Each separator ray is the shared boundary of two slices, so it is blanked from both
        // sides.
        return PixelArt.onRay(s.from, dx, dy) || PixelArt.onRay(s.to, dx, dy);
    }

    private void buildText() {
        Draw measure = TextMeasure.draw();
        int swatches = icons ? ICON_BAR + 1 + ICON : SWATCH;
        // This is the width left for the name and share after the mark and gap.
        int textRoom = legendTextW() - swatches - SWATCH_GAP;
        if (depth > 0) {
            /* Drilled in, the hub shows this level's total and the group's name. */
            idleTop = levelTotal > 0 ? valueText(levelTotal) : "";
            idleBottom = otherText();
        } else {
            // centerValue replaces the computed total only at the top level.
            idleTop = centerValue != null ? centerValue : total > 0 ? valueText(total) : "";
            idleBottom = centerLabel;
        }
        // Shares are always of the whole total, even when drilled in, so a drilled level's rows
        // add up to the group's share, not to 100%.
        int[] percents = shares ? percents() : null;
        int shareW = 0;
        for (int i = 0; i < rows.size(); i++) {
            Slice s = rows.get(i);
            // The back row shows no share or value.
            s.share = s == back ? "" : shares ? percentText(s.value, percents[i]) : valueText(s.value);
            shareW = Math.max(shareW, TextMeasure.width(s.share));
        }
        for (int i = 0; i < rows.size(); i++) {
            Slice s = rows.get(i);
            // Every share is given the widest share's width, so the names are cut to the same
            // length and the shares line up on the right. The back row has no share and gets the
            // full width.
            int keep = Math.max(0, textRoom - (s == back ? 0 : shareW + LEGEND_GAP));
            s.legendText = measure.ellipsize(s.name, keep);
            s.centerName = measure.ellipsize(s.name, centerRoom);
            s.centerValue = measure.ellipsize(s.share, centerRoom);
        }
        // The empty text is fitted to the hub only. The full text is drawn over the box when the
        // hub is too small.
        fitEmpty = emptyText == null ? "" : measure.ellipsize(emptyText, centerRoom);
        idleTop = measure.ellipsize(idleTop, centerRoom);
        idleBottom = measure.ellipsize(idleBottom, centerRoom);
    }

    /** The legend's row width, less the scroll bar when it shows. */
    private int legendTextW() {
        // The extra pixel separates the text from the bar.
        return legendBar ? legendW - BAR - 1 : legendW;
    }

    /** A row's colour, faded when the chart is inactive. */
    private int sliceColour(Theme t, int row) {
        Slice s = rows.get(row);
        if (s == other) {
            return otherInk;
        }
        if (s == back) {
            return
                    active()
                            ? Ink.soft(t.palette(), DataLook.back(t.palette()))
                            : t.palette().disabledText();
        }
        int color =
                s.custom
                        ? SeriesColors.custom(t.palette(), s.color, true)
                        : DataLook.opaque(SeriesColors.fill(t.palette(), seriesPalette, s.index));
        // An inactive chart fades data slices through DataLook.faded; the group's colour is faded
        // in paintCells.
        return active() ? color : DataLook.faded(t.palette(), color);
    }

    /**
     * The legend row under the point, or -1.
     */
    private int legendRowAt(double mx, double my) {
        if (!legendShown
                || mx < legendX
                || mx >= legendX + legendTextW()
                || my < legendY
                || my >= legendY + legendRows * rowH) {
            return -1;
        }
        // This is an index into rows. The press test above already excludes the scroll bar's
        // strip.
        int row = legendScroll.offset() + (int) Math.floor((my - legendY) / rowH);
        return row < rows.size() ? row : -1;
    }

    private int legendBarX() {
        // The bar's x depends on the frame captured at the last draw.
        return ScrollBar.x(frame, legendX + legendW);
    }

    /** Whether the point is over the legend, scroll bar included. */
    private boolean overLegend(double mx, double my) {
        return
                legendShown
                        && mx >= legendX
                        && mx < legendX + legendW
                        && my >= legendY
                        && my < legendY + legendRows * rowH;
    }

    /**
     * Refills {@link #colours} when the palette, theme, activity, lit row or
     * its fade has changed.
     */
    private void paintCells(Theme t) {
        Palette p = t.palette();
        int count = rows.size();
        // Only a row lit by hover follows the hover fade. A row lit by the keyboard cursor is lit
        // fully.
        float fade = hover.row() == lit ? hover.fade() : 1;
        // The cache key covers everything the colours depend on. litFor starts at -2 and litFade
        // at -1 so that the first paint never matches.
        if (colouredFor == p
                && colouredTheme == t
                && colouredActive == active()
                && litFor == lit
                && litFade == fade) {
            return;
        }
        colouredFor = p;
        colouredTheme = t;
        colouredActive = active();
        litFor = lit;
        litFade = fade;
        int neutral =
                Ink
                        .readable(
                                p,
                                Shapes.mix(DataLook.opaque(p.textSoft()), DataLook.back(p), OTHER_SOFT),
                                DataLook.back(p),
                                3
                        );
        // The group's colour fades with the chart like the data slices do.
        otherInk = active() ? neutral : DataLook.faded(p, neutral);
        otherStripe = Shapes.mix(otherInk, DataLook.back(p), STRIPE);
        // This ink is what a lit colour mixes toward.
        int lightInk = DataLook.opaque(Ink.on(p, DataLook.back(p)));
        int otherRow = -1;
        for (int i = 0; i < count; i++) {
            int color = sliceColour(t, i);
            int bright = Shapes.mix(color, lightInk, LIT_MIX * fade);
            colours[i] = i == lit ? bright : color;
            // Halo entries stay 0 except for the lit row, so only that row's halo is drawn.
            colours[count + i] = i == lit ? bright : 0;
            // The group row may sit anywhere in rows, so its position is found while filling the
            // colours.
            if (rows.get(i) == other) {
                otherRow = i;
            }
        }
        // The empty track uses the palette's wash.
        colours[2 * count] = DataLook.wash(p);
        int stripe =
                otherRow >= 0 && otherRow == lit
                        ? Shapes.mix(otherStripe, lightInk, LIT_MIX * fade)
                        : otherStripe;
        colours[2 * count + 1] = stripe;
        // The group's halo stripe is drawn only while the group is lit.
        colours[2 * count + 2] = otherRow >= 0 && otherRow == lit ? stripe : 0;
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        refresh();
        Palette p = t.palette();
        // The pointer lights nothing until the chart is active, hovered and settled.
        boolean pointer = active() && hovered && settled();
        int over = -1;
        if (pointer) {
            over = legendRowAt(mx, my);
            if (over < 0) {
                over = rowAt(mx, my);
            }
        }
        // The hover fade steps every frame, including to -1 when nothing is under the pointer.
        hover.step(over);
        // Hover wins over the cursor. The cursor lights a row only while the chart has focus.
        lit = over >= 0 ? over : focused() && active() ? cursor : -1;
        paintCells(t);
        if (side > 0) {
            // A disc too small to draw leaves only the legend.
            DataLook.cells(d, discX, discY, side, cells, colours);
            if (centerShown) {
                drawCenter(d, p);
            }
        }
        // The empty text is drawn over the whole box only when the hub cannot hold it; otherwise
        // drawCenter shows the fitted form.
        if (total <= 0 && !centerShown && emptyText != null && !emptyText.isEmpty()) {
            RowLook.drawEmpty(d, p, emptyText, active(), x, y, w, h);
        }
        if (legendShown) {
            drawLegend(d, t, over, hovered && overLegend(mx, my));
        }
    }

    private void drawCenter(Draw d, Palette p) {
        int middle = discX + side / 2;
        int cy = discY + side / 2;
        int ink = active() ? Ink.on(p, DataLook.back(p)) : p.disabledText();
        // An inactive chart draws both hub lines in the disabled colour.
        int soft = active() ? Ink.soft(p, DataLook.back(p)) : p.disabledText();
        String top, bottom;
        if (total <= 0) {
            top = fitEmpty;
            // With nothing to draw, the hub shows only the fitted empty text.
            bottom = "";
        } else {
            /* Over a slice the hub shows its share above its name; at rest it
            shows the idle total and caption. */
            if (lit >= 0 && rows.get(lit) != back) {
                Slice s = rows.get(lit);
                top = s.centerValue;
                bottom = s.centerName;
            } else {
                top = idleTop;
                bottom = idleBottom;
            }
        }
        // The second line is used only when there is one. A single line sits nearer the middle.
        if (centerTwoLines && !bottom.isEmpty()) {
            d
                    .text(
                            top,
                            middle - d.width(top) / 2,
                            cy - LINE_PITCH + HALO / 2,
                            ink
                    );
            d
                    .text(
                            bottom,
                            middle - d.width(bottom) / 2,
                            cy + HALO / 2,
                            soft
                    );
        } else {
            // A lone line is raised by 4 px to centre it on the middle.
            d.text(top, middle - d.width(top) / 2, cy - 4, ink);
        }
    }

    private void drawLegend(Draw d, Theme t, int over, boolean inLegend) {
        Palette p = t.palette();
        int textW = legendTextW();
        int soft = active() ? Ink.soft(p, DataLook.back(p)) : p.disabledText();
        int ink = active() ? Ink.on(p, DataLook.back(p)) : p.disabledText();
        int swatches = icons ? ICON_BAR + 1 + ICON : SWATCH;
        for (int row = 0; row < legendRows; row++) {
            int index = legendScroll.offset() + row;
            Slice s = rows.get(index);
            int top = legendY + row * rowH;
            if (index == lit) {
                // A legend row lit by the cursor and not hovered is tinted fully.
                float fade = index == over ? hover.fade() : 1;
                d
                        .fill(
                                legendX - 1,
                                top,
                                legendX + textW + 1,
                                top + rowH,
                                RowLook.tint(p, fade)
                        );
            }
            int color = sliceColour(t, index);
            if (s == back) {
                // BACK_ART is three cells wide, centred in the mark column.
                DataLook
                        .art(
                                d,
                                BACK_ART,
                                legendX + (swatches - 3) / 2,
                                top + (rowH - BACK_ART.length) / 2,
                                color
                        );
            } else if (icons && s.icon != null) {
                drawIcon(d, p, s, color, legendX, top);
            } else if (icons) {
                // Without an icon, the swatch sits in the icon's slot, so the names of all rows
                // start at the same x.
                drawSwatch(
                        d,
                        s,
                        color,
                        legendX + ICON_BAR + 1 + SWATCH,
                        top + (rowH - SWATCH) / 2
                );
            } else {
                drawSwatch(d, s, color, legendX, top + (rowH - SWATCH) / 2);
            }
            // Text is centred on a plain row's height, so names line up in both row sizes.
            int textY = top + (rowH - LINE) / 2 + 1;
            d.text(s.legendText, legendX + swatches + SWATCH_GAP, textY, index == lit ? ink : soft);
            // Shares are right-aligned to the text edge, left of any scroll bar.
            d.text(s.share, legendX + textW - d.width(s.share), textY, index == lit ? ink : soft);
        }
        if (legendBar) {
            // The frame is captured while drawing because legendBarX uses it for presses. Until
            // the first draw, it is VANILLA.
            frame = t.frame();
            int barX = legendBarX();
            int trackH = legendRows * rowH;
            legendScroll
                    .draw(
                            d,
                            t,
                            barX,
                            legendY,
                            trackH,
                            legendScroll.dragging() || active() && inLegend
                    );
            if (!active()) {
                RowLook.dimBar(d, p, barX, legendY, BAR, trackH);
            }
        }
    }

    private void drawSwatch(Draw d, Slice s, int color, int left, int top) {
        if (s == other) {
            /* The group's swatch is striped so it never reads as a data slice. */
            d.fill(left, top, left + SWATCH, top + SWATCH, color);
            for (int r = 0; r < SWATCH; r++) {
                // The group's swatch is striped with the same pattern as its ring cells.
                for (int c = 0; c < SWATCH; c++) {
                    if (((r + c) >> 1 & 1) == 1) {
                        d.fill(left + c, top + r, left + c + 1, top + r + 1, otherStripe);
                    }
                }
            }
        } else if (s.value > 0) {
            d.fill(left, top, left + SWATCH, top + SWATCH, color);
        } else {
            DataLook.outline(d, left, top, SWATCH, SWATCH, color);
        }
    }

    /**
     * An icon row's mark: the coloured bar, outlined for a zero value, then the
     * slice's icon.
     */
    private void drawIcon(Draw d, Palette p, Slice s, int color, int left, int top) {
        int barTop = top + 1;
        // The bar spans the row less a pixel at the top and bottom.
        if (s.value > 0) {
            d.fill(left, barTop, left + ICON_BAR, top + rowH - 1, color);
        } else {
            // A zero-value slice gets an outline instead of a filled bar, the same as the swatch.
            DataLook.outline(d, left, barTop, ICON_BAR, rowH - 2, color);
        }
        int ix = left + ICON_BAR + 1;
        // The icon is centred vertically in the row.
        int iy = top + (rowH - ICON) / 2;
        ItemArt
                .fit(
                        d,
                        p,
                        s.icon,
                        ix,
                        iy,
                        ICON,
                        active() ? Ink.on(p, DataLook.back(p)) : p.disabledText(),
                        active()
                );
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        // A hidden chart gives no tips, not even the component's own.
        if (!visible()) {
            return null;
        }
        // Inactive charts, and charts set to NEVER, fall back to the component's own tooltip.
        if (active() && tips != Tooltips.NEVER) {
            refresh();
            int row = legendRowAt(mx, my);
            int at = row >= 0 ? row : rowAt(mx, my);
            /* The host's answer for a data slice comes first. */
            if (at >= 0
                    && sliceTips != null
                    && rows.get(at) != back
                    && rows.get(at) != other) {
                // The host is asked by name, so duplicate names get the same tip.
                List<String> own = sliceTips.apply(rows.get(at).name);
                if (own != null && !own.isEmpty()) {
                    return own;
                }
            }
            // ALWAYS tips every row except the back row. A host answer above still wins for data
            // slices.
            if (at >= 0 && tips == Tooltips.ALWAYS && rows.get(at) != back) {
                return tipOf(at);
            }
            /* The group always lists what it holds. */
            if (at >= 0 && rows.get(at) == other) {
                return tipOf(at);
            }
            /* Otherwise a slice gets a tip only where neither the legend nor
            the hub shows its name in full. */
            if (at >= 0 && rows.get(at) != back) {
                Slice s = rows.get(at);
                // A pointer on the disc, not the legend, reads the name from the hub. A pointer on
                // a legend row reads it from the row.
                boolean centerTells = centerShown && row < 0;
                boolean legendTells = row >= 0 && s.legendText.equals(s.name);
                if (!centerTells && !legendTells) {
                    return tipOf(at);
                }
                // The hub does show the name here, but cut short, so the tip still shows.
                if (centerTells && !s.centerName.equals(s.name)) {
                    return tipOf(at);
                }
            }
        }
        return super.tooltipAt(mx, my);
    }

    private String line(double value) {
        // The share is of the whole total, matching the legend.
        return valueText(value) + " (" + shareText(total <= 0 ? 0 : value / total) + ")";
    }

    private List<String> tipOf(int row) {
        // The tip is cached per row. changed(), refresh() and moreLabel() reset tipFor to
        // invalidate it.
        if (tipFor != row || tip == null) {
            tipFor = row;
            Slice s = rows.get(row);
            if (s != other) {
                tip = List.of(s.name, line(s.value));
            } else {
                List<Slice> sorted = new ArrayList<>(grouped);
                // The group's tip lists its members largest first, whatever their supplied order.
                sorted.sort((a, b) -> Double.compare(b.value, a.value));
                List<String> lines = new ArrayList<>();
                lines.add(otherText() + ": " + line(s.value));
                // Up to six grouped slices are listed in full. With seven, five are listed and the
                // last line reads "+2 more".
                int shown = sorted.size() <= TIP_ROWS ? sorted.size() : TIP_ROWS - 1;
                for (int i = 0; i < shown; i++) {
                    lines.add(sorted.get(i).name + ": " + line(sorted.get(i).value));
                }
                // The count line appears only when some grouped slices go unlisted.
                if (sorted.size() > shown) {
                    lines
                            .add(
                                    "+" + (sorted.size() - shown) + (moreLabel.isEmpty() ? "" : " " + moreLabel)
                            );
                }
                // The list is copied so it cannot be changed while cached.
                tip = List.copyOf(lines);
            }
        }
        return tip;
    }

    /**
     * A press or key is taken only when visible, active and settled.
     */
    private boolean accepts() {
        return visible() && active() && settled();
    }

    @Override
    protected boolean takesFocus() {
        return visible() && active();
    }

    @Override
    protected boolean navigable() {
        // Without slices, keyboard navigation skips this chart.
        return accepts() && !slices.isEmpty();
    }

    private boolean cursorInView() {
        return
                cursor >= 0
                        && legendShown
                        && cursor >= legendScroll.offset()
                        && cursor < legendScroll.offset() + legendRows;
    }

    @Override
    protected int focusCorner() {
        // Corner 0 is used while the focus box is a legend row.
        return cursorInView() ? 0 : super.focusCorner();
    }

    @Override
    protected Box focusBox() {
        refresh();
        if (cursorInView()) {
            // The focus box follows the cursor's row while it is scrolled into view; otherwise the
            // whole component is framed.
            int top = legendY + (cursor - legendScroll.offset()) * rowH;
            return new Box("row", legendX, top + 1, legendTextW(), rowH - 2);
        }
        return super.focusBox();
    }

    /**
     * Pressing a slice, on the disc or in the legend, picks it; a press
     * elsewhere over the legend is still consumed.
     */
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only the primary button picks, and only while the point is over the chart.
        if (!accepts() || button != 0 || !isOver(mx, my)) {
            return false;
        }
        refresh();
        // A press on the scroll bar is checked first. Bar pixels lie outside legendTextW, so
        // legendRowAt would miss them anyway.
        if (legendBar && legendScroll.press(mx, my, legendBarX(), legendY, legendRows * rowH)) {
            return true;
        }
        int at = legendRowAt(mx, my);
        if (at < 0) {
            at = rowAt(mx, my);
        }
        if (at < 0) {
            // A press on the legend's empty space is consumed; a press elsewhere off the slices is
            // not.
            return overLegend(mx, my);
        }
        cursor = at;
        // The cursor follows the press, so the keyboard continues from the picked row.
        return pick(at);
    }

    /** Acts on a row: the back row goes up, the group opens, a slice is
     * reported. */
    private boolean pick(int row) {
        Slice s = rows.get(row);
        if (s == back) {
            click();
            goUp();
            return true;
        }
        // With openOther off, the group is reported as OTHER through onSelect, like any slice.
        if (s == other && openOther) {
            click();
            // Opening the group relays out at the new depth. Row 0 is then the back row, where the
            // cursor lands.
            depth++;
            dirty = true;
            // The legend starts at its first row on the new level.
            legendScroll.offset(0);
            refresh();
            // Row 0 is the back row, because a drilled level always lists it first.
            cursor = 0;
            return true;
        }
        // A plain slice press is consumed even with no listener, but it clicks only when reported.
        if (onSelect != null) {
            click();
            onSelect.accept(s.index);
        }
        return true;
    }

    /** Goes up a level, putting the cursor on the group's row when there is one. */
    private void goUp() {
        depth = Math.max(0, depth - 1);
        // Going up marks the layout dirty and resets the legend scroll before the refresh.
        dirty = true;
        legendScroll.offset(0);
        refresh();
        // After going up, the cursor lands on the group row. moveCursor scrolls that row into
        // view. If the level has no group, the cursor becomes -1.
        cursor = rowOf(OTHER);
        // moveCursor clamps and scrolls. It is skipped at -1, since clamping would put the cursor
        // on row 0.
        if (cursor >= 0) {
            moveCursor(cursor);
        }
    }

    /**
     * Drags the legend's scroll thumb.
     */
    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // Only a drag started on the scroll bar moves anything.
        return legendScroll.drag(my);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        boolean held = legendScroll.dragging();
        legendScroll.release();
        return held;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        // Scrolling works on an inactive chart too, as long as it is visible and settled.
        if (!visible() || !settled() || !isOver(mx, my)) {
            return false;
        }
        refresh();
        // When every row fits, the wheel is not consumed, so it can scroll whatever holds the
        // chart.
        if (!overLegend(mx, my) || legendRows >= rows.size()) {
            return false;
        }
        legendScroll.wheel(Math.signum(amount), 1);
        return true;
    }

    private void moveCursor(int to) {
        int count = rows.size();
        // The cursor is clamped, not wrapped. RIGHT on the last row stays there.
        cursor = Math.max(0, Math.min(count - 1, to));
        if (legendShown) {
            if (cursor < legendScroll.offset()) {
                legendScroll.offset(cursor);
            } else if (cursor >= legendScroll.offset() + legendRows) {
                // The legend scrolls just enough to bring the cursor's row into view, at the top
                // or the bottom.
                legendScroll.offset(cursor - legendRows + 1);
            }
        }
    }

    /**
     * Enter or Space acts on the cursor's row as a click on it would.
     */
    @Override
    protected boolean activate() {
        if (!accepts() || cursor < 0) {
            return false;
        }
        refresh();
        // The rows may have shrunk since the cursor was set.
        if (cursor >= rows.size()) {
            return false;
        }
        return pick(cursor);
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        // With no slices there is nothing to move across, so keys pass through.
        if (!accepts() || slices.isEmpty()) {
            return false;
        }
        refresh();
        switch (key) {
            // With no cursor, LEFT or UP starts at the last row and RIGHT or DOWN at the first.
            case LEFT, UP -> moveCursor(cursor < 0 ? rows.size() - 1 : cursor - 1);
            case RIGHT, DOWN -> moveCursor(cursor < 0 ? 0 : cursor + 1);
            case HOME -> moveCursor(0);
            case END -> moveCursor(rows.size() - 1);
            // Enter and Space return what activation did, so an inactive chart or one without a
            // cursor lets the key pass.
            case ENTER, SPACE -> {
                return activate();
            }
            case ESCAPE -> {
                if (depth > 0) {
                    // The cursor is kept after going up only if the keyboard was already using it.
                    // Escape from a mouse-driven state leaves no cursor lit.
                    boolean keys = cursor >= 0;
                    goUp();
                    if (!keys) {
                        // The cursor is cleared after going up, because the keyboard had no cursor
                        // before Escape.
                        cursor = -1;
                    }
                } else if (cursor < 0) {
                    // Escape with nothing to undo passes through.
                    return false;
                } else {
                    cursor = -1;
                }
            }
            default -> {
                return false;
            }
        }
        return true;
    }
}
