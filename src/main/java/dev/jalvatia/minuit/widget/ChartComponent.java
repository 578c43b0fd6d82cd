/*
 * Draws a chart of one or more sample series as lines, filled areas or bars, with y-axis ticks,
 * optional x labels, a header holding a title and clickable legend, and a hover or keyboard
 * crosshair with a readout card. Each Series stores values in a ring buffer indexed by absolute
 * sample number. Setters bump a version and set dirty flags; refresh() then lazily rescans data,
 * lays out, picks the target range and ticks. render() calls pickColours, refresh and stepRange in
 * that order, so the shown range glides toward the target before spans or a smooth raster are
 * built and drawn. Clicks and keys move a cursor, toggle series and report through onSelect and
 * onToggle.
 */
package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.internal.Fmt;
import dev.jalvatia.minuit.internal.Lists;
import dev.jalvatia.minuit.internal.Redraw;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.SeriesPalette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.DoubleFunction;
import java.util.function.LongConsumer;
import java.util.function.LongFunction;

/**
 * Layout, range and tick results are cached in fields and rebuilt only when a dirty flag or the
 * component size changes; most package-visible accessors call refresh() first so they read current
 * values.
 */
public class ChartComponent extends BaseComponent {

	/**
	 * AREA and BAR differ from LINE in range building too: target() forces zero into the range for
	 * both unless the scale is FIXED.
	 */
	public enum Mode {
		LINE, AREA, BAR
	}

	/**
	 * HOLD widens the range monotonically across updates until resetHold(); FIXED only takes
	 * effect once fixed() has stored valid ends.
	 */
	public enum Scale {
		AUTO, ZERO, HOLD, FIXED
	}

	/**
	 * Sample number n lives at data[n % data.length]; total counts every value ever added and size
	 * how many are still held, so numbers below total - size have been overwritten and read as NaN
	 * through at().
	 */
	public final class Series {

		private final String name;
		private final int order;
		/**
		 * Sized from the chart's capacity at the moment the series is created; later capacity
		 * changes go through resize().
		 */
		private double[] data = new double[capacity];
		private long total;
		private int size;
		private boolean shown = true;
		private int color;
		private boolean customColor;
		/**
		 * Per-column pixel spans filled by buildColumns: top is the first row drawn, bottom is
		 * exclusive, and -1 marks a column with nothing to draw.
		 */
		private int[] top = new int[0];
		private int[] bottom = new int[0];

		private Series(String name, int order) {
			this.name = name == null ? "" : name;
			this.order = order;
		}

		public Series add(double value) {
			// clean() turns non-finite input into a NaN gap and clamps huge values, so every
			// stored value is either NaN or within ±1e300.
			double kept = clean(value);
			// With a 4-slot buffer and total 6, the value lands in slot 2, overwriting sample 2.
			data[(int) (total % data.length)] = kept;
			total++;
			size = Math.min(size + 1, data.length);
			// kept == kept is false only for NaN, so gaps never touch the held range; NaN held
			// bounds mean nothing is held yet, so the first value seeds both ends.
			if (scale == Scale.HOLD && shown && kept == kept) {
				heldLo = heldLo == heldLo ? Math.min(heldLo, kept) : kept;
				heldHi = heldHi == heldHi ? Math.max(heldHi, kept) : kept;
			}
			changed();
			return this;
		}

		public Series gap() {
			return add(Double.NaN);
		}

		/**
		 * Replaces all content with samples numbered from 0; more values than capacity first grow
		 * the capacity of every series, and a null array leaves the series empty.
		 */
		public Series set(double... values) {
			int count = values == null ? 0 : values.length;
			if (count > data.length) {
				capacity(count);
			}
			for (int i = 0; i < count; i++) {
				data[i % data.length] = clean(values[i]);
			}
			total = count;
			size = count;
			changed();
			return this;
		}

		/**
		 * Only the counters reset; old array contents remain but at() rejects any number at or
		 * above total, so they are never read.
		 */
		public Series clear() {
			total = 0;
			size = 0;
			changed();
			return this;
		}

		/**
		 * Marks nothing dirty because colours are resolved at draw time through colourOf; the
		 * smooth cache key includes each series colour, so it still repaints.
		 */
		public Series color(int color) {
			this.color = color;
			this.customColor = true;
			return this;
		}

		public Series shown(boolean shown) {
			this.shown = shown;
			changed();
			return this;
		}

		public boolean shown() {
			return shown;
		}

		public String name() {
			return name;
		}

		public long total() {
			return total;
		}

		public int size() {
			return size;
		}

		public double latest() {
			// An empty series asks for sample -1, which at() answers with NaN.
			return at(total - 1);
		}

		/**
		 * Rejects negative numbers, numbers not yet added and numbers already overwritten; with
		 * total 10 and size 4 only samples 6 to 9 return stored values.
		 */
		public double at(long number) {
			if (number < 0 || number >= total || number < total - size) {
				return Double.NaN;
			}
			return data[(int) (number % data.length)];
		}

		/**
		 * Copies the newest min(size, length) samples to their positions in the new ring so sample
		 * numbers stay valid; with total 10, size 4 and length 2, samples 8 and 9 go to slots 0
		 * and 1 and total is unchanged.
		 */
		private void resize(int length) {
			double[] next = new double[length];
			int keep = Math.min(size, length);
			for (long n = total - keep; n < total; n++) {
				next[(int) (n % length)] = data[(int) (n % data.length)];
			}
			data = next;
			size = keep;
		}
	}

	/**
	 * Clamp bound for stored values; even hi - lo between opposite extremes stays finite at 2e300.
	 */
	private static final double HUGE = 1e300;
	private static final int BORDER = 1;
	private static final int SIDE = 3;
	private static final int LABEL_GAP = 4;
	private static final int LABEL_HALF = 5;
	private static final int LABEL_RISE = 3;
	private static final int HEADER_GAP = 2;
	private static final int TICK_ROOM = 14;
	private static final int MAX_TICKS = 9;
	private static final int MAX_X_LABELS = 16;
	private static final int X_LABEL_GAP = 6;
	private static final int MIN_X_LABEL = 36;
	private static final int LEGEND_GAP = 6;
	private static final int SWATCH = 5;
	private static final int SWATCH_GAP = 2;
	private static final int MIN_LEGEND_TEXT = 12;
	private static final int LINE = 10;
	private static final int MAX_BAR = 16;
	private static final int POINT_ROOM = 5;
	private static final int MIN_AXES_W = 64;
	private static final int MIN_AXES_H = 30;
	private static final int MIN_HEADER_W = 60;
	private static final int MIN_HEADER_H = 44;
	private static final int MIN_X_LABELS_H = 48;
	private static final int GRID_ALPHA = 36;
	private static final int ZERO_ALPHA = 112;
	private static final int AREA_ALPHA = 80;
	/**
	 * Rectangle budget, multiplied by Smooth.scaleOf, that a smooth paint may emit before
	 * buildSmooth tries the next ladder step or falls back to pixel spans.
	 */
	static final int SMOOTH_BUDGET = 950;
	private static final int CROSS_ALPHA = 160;
	private static final int CROSS_SOFT_ALPHA = 80;
	private static final float DISABLED_FADE = 0.55f;
	private static final float HIDDEN_FADE = 0.5f;
	private static final double GLIDE_MS = 60;
	private static final int CARD_GAP = 6;
	private static final int CARD_MARGIN = 2;
	private static final int MIN_CARD_INSET = 3;
	private static final int MAX_CARD_INSET = 4;
	private static final int CARD_COLUMN_GAP = 6;
	private static final int MIN_CARD_NAME = 18;
	private static final int MIN_CARD_LIMIT = 90;
	/**
	 * Sentinel for no cursor, crosshair or card sample; the public accessors report it as -1.
	 */
	private static final long NONE = Long.MIN_VALUE;

	public static final int HEADER = LINE;

	private final List<Series> series = new ArrayList<>();
	private final RowLook.HoverFade legendHover = new RowLook.HoverFade();

	private Mode mode = Mode.LINE;
	private Scale scale = Scale.AUTO;
	private double fixedLo = Double.NaN;
	private double fixedHi = Double.NaN;
	private double floor = Double.NaN;
	private double ceiling = Double.NaN;
	/**
	 * Ring size shared by every series; capacity() resizes all of them together.
	 */
	private int capacity = 256;
	/**
	 * Number of samples across the plot; 0 means scan() uses everything held.
	 */
	private int window;
	private int nextOrder;
	private boolean axes = true;
	private boolean points;
	private boolean smooth;
	private boolean curve = true;
	private final List<Smooth> smoothAreas = new ArrayList<>();
	private final List<Smooth> smoothLines = new ArrayList<>();
	/**
	 * Counts span rebuilds and feeds the smooth cache key, so any span rebuild also invalidates
	 * the smooth raster.
	 */
	private long columnsBuilt;
	private long smoothKey = Long.MIN_VALUE;
	private boolean smoothShown;
	private int smoothRects;
	/**
	 * Null means automatic, where wantsLegend() shows a legend for two or more series; an explicit
	 * true still needs at least one series.
	 */
	private Boolean legend;
	private String title = "";
	private String emptyText;
	private String unit = "";
	private DoubleFunction<String> valueFormat;
	private LongFunction<String> xLabel;
	private LongConsumer onSelect;
	private BiConsumer<Series, Boolean> onToggle;

	/**
	 * dataDirty triggers scan(), layoutDirty re-layout, columnsDirty a span rebuild; version grows
	 * on every change and keys the readout card cache.
	 */
	private boolean dataDirty = true;
	private boolean layoutDirty = true;
	private boolean columnsDirty = true;
	private long version;

	/**
	 * One past the newest sample number across all series, hidden ones included; viewStart =
	 * newest - win, which goes negative while fewer samples exist than the window.
	 */
	private long newest;
	private long viewStart;
	private int win = 1;
	private int shownCount;
	private boolean hasData;
	private double dataMin;
	private double dataMax;
	/**
	 * NaN until the HOLD scale has seen a value; reset by resetHold().
	 */
	private double heldLo = Double.NaN;
	private double heldHi = Double.NaN;

	private boolean hasRange;
	/**
	 * Target bounds come from the ticks; shown bounds trail them during the glide and are what
	 * every row mapping uses.
	 */
	private double targetLo;
	private double targetHi;
	private double shownLo;
	private double shownHi;
	private boolean shownSet;
	private long lastGlide = Long.MIN_VALUE;
	private double columnsLo;
	private double columnsHi;

	/**
	 * Cache key for buildTicks; a NaN tickFromLo never compares equal, so setting it forces the
	 * next tick rebuild.
	 */
	private final double[] tickValue = new double[MAX_TICKS + 2];
	private final String[] tickText = new String[MAX_TICKS + 2];
	private int tickCount;
	private int tickRoom = -1;
	private double tickFromLo = Double.NaN;
	private double tickFromHi = Double.NaN;

	private int labelW;
	/**
	 * -1 guarantees the first refresh() treats the size as changed.
	 */
	private int laidW = -1;
	private int laidH = -1;

	/**
	 * Plot rectangle as offsets from the component's x and y.
	 */
	private int plotL;
	private int plotT;
	private int plotW;
	private int plotH;
	private boolean showY;
	private boolean showXLabels;
	private boolean showHeader;
	private boolean showLegend;
	private int titleW;
	private int[] legendL = new int[0];
	private int[] legendW = new int[0];

	private final long[] xTickSample = new long[MAX_X_LABELS];
	private final String[] xTickText = new String[MAX_X_LABELS];
	private final int[] xTickW = new int[MAX_X_LABELS];
	private int xTickCount;

	/**
	 * Palette the cached inks belong to, compared by identity in pickColours.
	 */
	private Palette colourFor;
	private SeriesPalette seriesPalette = SeriesPalette.THEME;
	private boolean inkActive;
	private int ink;
	private int softInk;
	private int cardInk;
	private int back;

	/**
	 * Keyboard-selected sample number, or NONE.
	 */
	private long cursor = NONE;
	/**
	 * Index of the keyboard-highlighted legend entry, or -1; reset whenever series indices may
	 * shift.
	 */
	private int litLegend = -1;
	private long crossSample = NONE;
	private boolean crossByPointer;
	private int crossMy;
	private long crossSince = NONE;

	/**
	 * Readout card cache: rebuilt only when the crosshair sample or the data version changes.
	 */
	private long cardSample = NONE;
	private long cardVersion = -1;
	private String cardHead;
	private String[] cardNames = new String[0];
	private String[] cardValues = new String[0];
	private int[] cardSeries = new int[0];
	private String cardMore = "";
	private int cardMoreCount;
	private int cardRows;
	private int cardNameW;
	private int cardValueW;
	private int cardX;
	private int cardY;
	private int cardW;
	private int cardH;
	private boolean cardDrawn;

	public ChartComponent(Box box) {
		super(box);
	}

	/** Overrides the default palette for palette-derived series. */
	@Incubating
	public ChartComponent seriesPalette(SeriesPalette seriesPalette) {
		// dirtyAll bumps the version, which also invalidates the cached card.
		this.seriesPalette = Objects.requireNonNull(seriesPalette, "seriesPalette");
		dirtyAll();
		return this;
	}

	public ChartComponent mode(Mode mode) {
		this.mode = Objects.requireNonNull(mode, "mode");
		dirtyAll();
		return this;
	}

	public ChartComponent scale(Scale scale) {
		this.scale = Objects.requireNonNull(scale, "scale");
		dirtyAll();
		return this;
	}

	/** Pins the axis range; ignored unless both ends are finite and distinct. */
	public ChartComponent fixed(double min, double max) {
		// Order-insensitive: fixed(10, 0) stores 0 to 10; NaN, infinite or equal ends leave both
		// bounds and the scale untouched.
		double lo = Math.min(min, max);
		double hi = Math.max(min, max);
		if (Double.isFinite(lo) && Double.isFinite(hi) && hi > lo) {
			this.fixedLo = lo;
			this.fixedHi = hi;
			this.scale = Scale.FIXED;
			dirtyAll();
		}
		return this;
	}

	public ChartComponent floor(double floor) {
		// Any non-finite value turns the pin off, since target() only pins finite floors.
		this.floor = floor;
		dirtyAll();
		return this;
	}

	public ChartComponent ceiling(double ceiling) {
		this.ceiling = ceiling;
		dirtyAll();
		return this;
	}

	public void resetHold() {
		// NaN bounds make the next target() reseed from the current view's min and max.
		heldLo = Double.NaN;
		heldHi = Double.NaN;
		dirtyAll();
	}

	public ChartComponent capacity(int capacity) {
		// Values below 1 become 1; shrinking drops each series' oldest samples, keeping the
		// newest.
		int next = Math.max(1, capacity);
		if (next != this.capacity) {
			this.capacity = next;
			for (int i = 0; i < series.size(); i++) {
				series.get(i).resize(next);
			}
			dirtyAll();
		}
		return this;
	}

	/** Shows a window of samples; {@code 0} shows everything held. */
	public ChartComponent window(int window) {
		// Negative windows are treated as 0, showing everything held.
		this.window = Math.max(0, window);
		dirtyAll();
		return this;
	}

	/** Sizes capacity and window together, for streams that never need older samples. */
	public ChartComponent live(int samples) {
		// Capacity goes first so the buffers already hold the window's worth of samples when the
		// window is applied.
		capacity(samples);
		return window(samples);
	}

	public ChartComponent axes(boolean axes) {
		this.axes = axes;
		dirtyAll();
		return this;
	}

	public ChartComponent smooth(boolean smooth) {
		// Needs no layout work; clearing smoothKey makes the next buildSmooth repaint its raster.
		this.smooth = smooth;
		this.smoothKey = Long.MIN_VALUE;
		return this;
	}

	public boolean smooth() {
		return smooth;
	}

	/** Turns the bent line on or off; off strokes the straight chord. */
	@Incubating
	public ChartComponent curve(boolean curve) {
		this.curve = curve;
		// Spans depend on curved() through place(), so they must rebuild as well as the smooth
		// raster.
		this.columnsDirty = true;
		this.smoothKey = Long.MIN_VALUE;
		return this;
	}

	@Incubating
	public boolean curve() {
		return curve;
	}

	int smoothRects() {
		// Rectangle count of the last smooth paint, or 0 whenever the pixel-span path drew
		// instead.
		return smoothShown ? smoothRects : 0;
	}

	public ChartComponent points(boolean points) {
		// Read every frame by drawDots and folded into the smooth key, so no dirty flag is needed.
		this.points = points;
		return this;
	}

	public ChartComponent legend(boolean legend) {
		this.legend = legend;
		dirtyAll();
		return this;
	}

	public ChartComponent title(String title) {
		this.title = title == null ? "" : title;
		dirtyAll();
		return this;
	}

	public ChartComponent emptyText(String emptyText) {
		this.emptyText = emptyText;
		return this;
	}

	/** Appended after the default readout number; ignored by a custom format. */
	public ChartComponent unit(String unit) {
		this.unit = unit == null ? "" : unit;
		// -1 never matches a version, so the next buildCard reformats the readout values with the
		// new unit.
		this.cardVersion = -1;
		return this;
	}

	/** Replaces every numeric label with the text it returns. */
	public ChartComponent valueFormat(DoubleFunction<String> valueFormat) {
		this.valueFormat = valueFormat;
		// The tick cache key ignores the formatter, so clearing tickFromLo forces the labels to be
		// re-rendered even when the range is unchanged.
		this.tickFromLo = Double.NaN;
		dirtyAll();
		return this;
	}

	public ChartComponent xLabel(LongFunction<String> xLabel) {
		this.xLabel = xLabel;
		dirtyAll();
		return this;
	}

	/** Labels each sample number by its position in the list. */
	public ChartComponent categories(List<String> names) {
		List<String> copy = Lists.labels(names);
		// An empty or null list clears the labels; numbers outside the list return an empty
		// string, which buildXLabels skips.
		return xLabel(copy.isEmpty() ? null : n -> n >= 0 && n < copy.size() ? copy.get((int) n) : "");
	}

	/** Reports the sample number a click or {@code Enter} lands on. */
	public ChartComponent onSelect(LongConsumer onSelect) {
		this.onSelect = onSelect;
		return this;
	}

	/** Reports a series after its legend click or {@code Enter} changes its visibility. */
	public ChartComponent onToggle(BiConsumer<Series, Boolean> onToggle) {
		this.onToggle = onToggle;
		return this;
	}

	@Override
	public ChartComponent active(boolean active) {
		super.active(active);
		// An inactive chart keeps no keyboard cursor or lit legend entry.
		if (!active) {
			cursor = NONE;
			litLegend = -1;
		}
		return this;
	}

	@Override
	public ChartComponent tooltip(String... lines) {
		super.tooltip(lines);
		return this;
	}

	public Series addSeries(String name) {
		// Order is never reused, so removing a series does not shift the palette colours of the
		// others.
		Series s = new Series(name, nextOrder++);
		series.add(s);
		dirtyAll();
		return s;
	}

	public boolean removeSeries(Series s) {
		boolean removed = series.remove(s);
		if (removed) {
			// Series indices shift after removal, so a lit legend index could point at the wrong
			// entry.
			litLegend = -1;
			dirtyAll();
		}
		return removed;
	}

	public int seriesCount() {
		return series.size();
	}

	public Series series(int index) {
		return series.get(index);
	}

	public void clear() {
		// Keeps the series themselves; only their samples, the cursor and the held range are
		// cleared.
		for (int i = 0; i < series.size(); i++) {
			series.get(i).clear();
		}
		cursor = NONE;
		resetHold();
	}

	public Mode mode() {
		return mode;
	}

	public int capacity() {
		return capacity;
	}

	public boolean hasData() {
		refresh();
		return hasData;
	}

	public double dataMin() {
		refresh();
		return hasData ? dataMin : Double.NaN;
	}

	public double dataMax() {
		refresh();
		return hasData ? dataMax : Double.NaN;
	}

	public double rangeMin() {
		refresh();
		// Reports the tick-aligned target, not the gliding shown range.
		return hasRange ? targetLo : Double.NaN;
	}

	public double rangeMax() {
		refresh();
		return hasRange ? targetHi : Double.NaN;
	}

	/**
	 * No refresh here: returns the shown range as of the last stepRange, which may still be
	 * gliding.
	 */
	double shownMin() {
		return shownLo;
	}

	double shownMax() {
		return shownHi;
	}

	int tickCount() {
		refresh();
		return showY ? tickCount : 0;
	}

	double tickValue(int index) {
		refresh();
		return tickValue[index];
	}

	String tickText(int index) {
		refresh();
		return tickText[index];
	}

	int xLabelCount() {
		refresh();
		return showXLabels ? xTickCount : 0;
	}

	String xLabelText(int index) {
		refresh();
		return xTickText[index];
	}

	Box plotBox() {
		refresh();
		// Absolute coordinates, unlike the offset fields.
		return new Box("plot", x + plotL, y + plotT, plotW, plotH);
	}

	boolean headerShows() {
		refresh();
		return showHeader;
	}

	boolean legendShows() {
		refresh();
		return showLegend;
	}

	Box legendBox(int index) {
		refresh();
		if (!showLegend || index < 0 || index >= series.size()) {
			return new Box("legend" + index, 0, 0, 0, 0);
		}
		return new Box("legend" + index, x + legendL[index], y + headerTop(), legendW[index], LINE);
	}

	long viewStart() {
		refresh();
		return viewStart;
	}

	int viewSpan() {
		refresh();
		return win;
	}

	long sampleAt(double mx) {
		refresh();
		// -1 when no samples exist or the plot has no width; otherwise the pixel is mapped and
		// clamped into the visible samples.
		return newest <= 0 || plotW <= 0 ? -1 : sampleAtX((int) Math.floor(mx));
	}

	int sampleX(long number) {
		refresh();
		// No bounds check: numbers outside the view map to columns outside the plot.
		return x + plotL + columnOf((int) (number - viewStart));
	}

	int valueY(double value) {
		// Uses the shown range without refreshing, matching what was last drawn.
		return y + plotT + rowOf(value);
	}

	long crossSample() {
		return crossSample == NONE ? -1 : crossSample;
	}

	public long cursor() {
		return cursor == NONE ? -1 : cursor;
	}

	int litLegend() {
		return litLegend;
	}

	boolean readoutShown() {
		return cardDrawn;
	}

	Box readoutBox() {
		return new Box("readout", cardX, cardY, cardW, cardH);
	}

	float crossFade() {
		// Ramps from 0 to 1 over 90 ms after the crosshair appears, e.g. 0.5 at 45 ms, asking for
		// another frame until it is complete; reduced motion shows it at once.
		if (crossSample == NONE) {
			return 0;
		}
		if (reducedMotion() || crossSince == NONE) {
			return 1;
		}
		long now = Redraw.quietClock();
		float k = Math.max(0f, Math.min(1f, (now - crossSince) / 90f));
		if (k < 1) {
			Redraw.ask();
		}
		return k;
	}

	public int seriesColor(Theme theme, Series s) {
		// Same rule as colourOf but for any theme and without the inactive fade.
		return s.customColor
				? SeriesColors.custom(theme.palette(), s.color, false)
				: SeriesColors.color(theme.palette(), seriesPalette, s.order);
	}

	private static double clean(double value) {
		// Infinity becomes a NaN gap and 5e305 becomes 1e300.
		if (!Double.isFinite(value)) {
			return Double.NaN;
		}
		return Math.max(-HUGE, Math.min(HUGE, value));
	}

	private void changed() {
		// Data-only change: layout is still recomputed by refresh() but not flagged, so sizing
		// stays cached unless something else marks it.
		version++;
		dataDirty = true;
	}

	private void dirtyAll() {
		version++;
		dataDirty = true;
		layoutDirty = true;
	}

	private boolean keysLegend() {
		// Up and down keys only walk the legend when it is shown and has more than one entry.
		return showLegend && series.size() > 1;
	}

	private void refresh() {
		// Order matters: layoutVertical sets plotH, which maxTicks needs inside target(); the tick
		// texts then decide labelW and plotW in layoutHorizontal; x labels need plotW.
		// columnsDirty is set afterwards so spans follow the new layout.
		boolean sized = layoutDirty || laidW != w || laidH != h;
		if (!dataDirty && !sized) {
			return;
		}
		if (dataDirty) {
			scan();
		}
		layoutVertical();
		target();
		layoutHorizontal();
		if (showXLabels) {
			buildXLabels();
		} else {
			xTickCount = 0;
		}

		dataDirty = false;
		layoutDirty = false;
		columnsDirty = true;
		laidW = w;
		laidH = h;
	}

	/**
	 * newest counts hidden series too, so hiding one does not shift the x-axis.
	 */
	private void scan() {
		newest = 0;
		shownCount = 0;
		for (int i = 0; i < series.size(); i++) {
			Series s = series.get(i);
			newest = Math.max(newest, s.total);
			if (s.shown) {
				shownCount++;
			}
		}

		// With window 0 and capacity 256, newest 10 gives win 10 and viewStart 0, and newest 1000
		// gives win 256 and viewStart 744; window 50 with newest 10 gives viewStart -40, placing
		// the data at the right.
		if (window > 0) {
			win = window;
		} else {
			win = (int) Math.max(1, Math.min(newest, capacity));
		}
		viewStart = newest - win;

		hasData = false;
		dataMin = Double.POSITIVE_INFINITY;
		dataMax = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < series.size(); i++) {
			Series s = series.get(i);
			if (!s.shown) {
				continue;
			}
			// Starts at whichever is later, the view start or the oldest sample still held.
			for (long n = Math.max(viewStart, s.total - s.size); n < s.total; n++) {
				double v = s.data[(int) (n % s.data.length)];
				if (v != v) {
					continue;
				}
				hasData = true;
				if (v < dataMin) {
					dataMin = v;
				}
				if (v > dataMax) {
					dataMax = v;
				}
			}
		}
	}

	private void target() {
		// FIXED counts only once fixed() stored valid ends; until then the data range is used.
		boolean fixedOn = scale == Scale.FIXED && fixedLo == fixedLo;
		if (!fixedOn && !hasData) {
			hasRange = false;
			shownSet = false;
			tickCount = 0;
			tickFromLo = Double.NaN;
			return;
		}

		double lo;
		double hi;
		if (fixedOn) {
			lo = fixedLo;
			hi = fixedHi;
		} else {
			lo = dataMin;
			hi = dataMax;
			if (scale == Scale.HOLD) {
				// HOLD merges the current view into the held bounds, so the range only ever
				// widens.
				heldLo = heldLo == heldLo ? Math.min(heldLo, lo) : lo;
				heldHi = heldHi == heldHi ? Math.max(heldHi, hi) : hi;
				lo = heldLo;
				hi = heldHi;
			}
		}

		boolean pinLo = fixedOn || Double.isFinite(floor);
		boolean pinHi = fixedOn || Double.isFinite(ceiling);

		if (!fixedOn) {
			// Bars and areas are measured from zero, so zero is forced into the range for them as
			// well as for the ZERO scale.
			boolean withZero = scale == Scale.ZERO || mode != Mode.LINE;
			if (withZero) {
				lo = Math.min(lo, 0);
				hi = Math.max(hi, 0);
			}
			// A floor replaces lo even when data lies below it; hi is raised only if the floor
			// sits above it.
			if (pinLo) {
				lo = floor;
				hi = Math.max(hi, lo);
			}
			if (pinHi) {
				hi = ceiling;
				lo = Math.min(lo, hi);
			}

			// Range too narrow to draw: all values 5 pads by 0.5 to 4.5..5.5; all zeros in LINE
			// with AUTO gives -1..1; all zeros in BAR gives 0..1 so bars grow upward.
			if (hi - lo <= Math.max(Math.abs(hi), Math.abs(lo)) * 1e-9) {
				double pad = lo == 0 ? 1 : Math.abs(lo) * 0.1;
				if ((lo == 0 && withZero) || pinLo) {
					hi = lo + pad;
				} else if (pinHi) {
					lo = hi - pad;
				} else {
					lo -= pad;
					hi += pad;
				}
			}
		}

		buildTicks(lo, hi, pinLo, pinHi);
		hasRange = true;
	}

	private int maxTicks() {
		// plotH 100 allows 100 / 14 + 1 = 8 ticks; the count stays between 2 and 9.
		return Math.max(2, Math.min(MAX_TICKS, plotH / TICK_ROOM + 1));
	}

	private static double niceStep(double rough) {
		// Rounds up to 1, 2 or 5 times a power of ten: 3.7 becomes 5, 0.23 becomes 0.5, 11 becomes
		// 20.
		double power = Math.pow(10, Math.floor(Math.log10(rough)));
		double fraction = rough / power;
		double nice = fraction <= 1 ? 1 : fraction <= 2 ? 2 : fraction <= 5 ? 5 : 10;
		return nice * power;
	}

	private static double nextStep(double step) {
		// The small nudge pushes an already-nice step to the next one: 2 to 5, 5 to 10, 10 to 20.
		return niceStep(step * 1.0001);
	}

	private void buildTicks(double lo, double hi, boolean pinLo, boolean pinHi) {
		int room = maxTicks();
		// The tick text depends only on this key and the formatter, so an unchanged range skips
		// the rebuild.
		if (lo == tickFromLo && hi == tickFromHi && room == tickRoom) {
			return;
		}
		tickFromLo = lo;
		tickFromHi = hi;
		tickRoom = room;

		// Example with lo 3, hi 47 and room 8: rough 44 / 7 = 6.29 gives step 10, first 0, last 5,
		// count 6, so ticks run 0 to 50 and the target range becomes 0..50.
		double step = niceStep((hi - lo) / Math.max(1, room - 1));
		int guard = 0;
		double first;
		double last;
		int count;
		while (true) {
			// The 1e-9 nudges keep a bound lying exactly on a multiple from gaining an extra tick
			// through rounding.
			first = Math.floor(lo / step + 1e-9);
			last = Math.ceil(hi / step - 1e-9);
			// Pinned ends round inward so every tick stays inside the pin, and the axis end equals
			// the pin itself.
			if (pinLo) {
				first = Math.ceil(lo / step - 1e-9);
			}
			if (pinHi) {
				last = Math.floor(hi / step + 1e-9);
			}
			// Widening the step is tried at most nine more times; count is capped at 12 and later
			// at the array length.
			count = (int) Math.min(12, Math.max(0, last - first + 1));
			if (count <= room || guard > 8) {
				break;
			}
			step = nextStep(step);
			guard++;
		}
		targetLo = pinLo ? lo : first * step;
		targetHi = pinHi ? hi : last * step;
		tickCount = Math.min(count, tickValue.length);

		double biggest = Math.max(Math.abs(targetLo), Math.abs(targetHi));
		for (int i = 0; i < tickCount; i++) {
			double value = (first + i) * step;
			// keep the baseline honest against floating rounding at the axis foot
			if (Math.abs(value) < step * 1e-6) {
				value = 0;
			}
			tickValue[i] = value;
			// A custom formatter overrides the automatic units; a null result becomes an empty
			// label.
			tickText[i] = valueFormat != null ? safe(valueFormat.apply(value)) : axisText(value, step, biggest);
		}
	}

	private static String safe(String text) {
		return text == null ? "" : text;
	}

	/**
	 * Picks the unit from the largest magnitude and the decimals from the step: biggest 25000 with
	 * step 5000 gives unit 1000, no decimals, so 15000 prints as 15k; step 0.25 with biggest 1
	 * needs two decimals, giving 0.25 and 0.50.
	 */
	static String axisText(double value, double step, double biggest) {
		// Very large magnitudes or tiny steps switch to short scientific text, keeping zero as
		// plain 0.
		if (biggest >= 1e15 || step < 1e-5) {
			return value == 0 ? "0" : shortSci(value);
		}

		double unit = biggest >= 1e12 ? 1e12
				: biggest >= 1e9 ? 1e9
						: biggest >= 1e6 ? 1e6
								: biggest >= 10_000 ? 1_000 : 1;
		String suffix = unit == 1e12 ? "T" : unit == 1e9 ? "G" : unit == 1e6 ? "M" : unit == 1e3 ? "k" : "";

		double scaled = step / unit;
		int decimals = 0;
		double tens = 1;
		// Adds decimals until the step in display units is whole, at most six.
		while (decimals < 6 && Math.abs(scaled * tens - Math.rint(scaled * tens)) > 1e-6) {
			decimals++;
			tens *= 10;
		}
		return plain(value / unit, decimals, false) + suffix;
	}

	private static String shortSci(double value) {
		String text = Fmt.sci(value, 1);
		// Removes a trailing .0 before the exponent, a plus sign after e, and a leading zero in a
		// negative exponent.
		return text.replace(".0e", "e").replace("e+", "e").replace("e-0", "e-");
	}

	/**
	 * Rounds the magnitude and prepends the sign: -1.5 with two decimals gives -1.50, or -1.5 with
	 * strip; a value rounding to zero prints 0 with no minus sign.
	 */
	static String plain(double value, int decimals, boolean strip) {
		double tens = Math.pow(10, decimals);
		long scaled = Math.round(Math.abs(value) * tens);
		if (scaled == 0) {
			return "0";
		}
		long whole = scaled / (long) tens;
		long part = scaled % (long) tens;

		StringBuilder out = new StringBuilder();
		if (value < 0) {
			out.append('-');
		}
		out.append(whole);
		if (decimals > 0 && (!strip || part != 0)) {
			String digits = Long.toString(part);
			out.append('.');
			// The fractional digits are left-padded, so part 5 with two decimals prints as 05.
			for (int i = digits.length(); i < decimals; i++) {
				out.append('0');
			}
			out.append(digits);
			if (strip) {
				int end = out.length();
				// part is non-zero here, so trimming stops at a non-zero digit and never removes
				// the point.
				while (out.charAt(end - 1) == '0') {
					end--;
				}
				out.setLength(end);
			}
		}
		return out.toString();
	}

	private String readoutText(double value) {
		// Gaps read as a dash; a custom format skips the unit entirely.
		if (value != value) {
			return "-";
		}
		if (valueFormat != null) {
			return safe(valueFormat.apply(value));
		}
		double abs = Math.abs(value);
		// 1234.5678 prints as 1234.57 and 0.25 as 0.25; magnitudes below 1e-4 or at least 1e15 use
		// scientific text.
		String number = (abs >= 1e15 || (abs > 0 && abs < 1e-4)) ? Fmt.sci(value, 3)
				: plain(value, abs >= 1 ? 2 : 4, true);
		return number + unit;
	}

	private boolean wantsLegend() {
		return legend != null ? legend && !series.isEmpty() : series.size() >= 2;
	}

	private int headerTop() {
		return SIDE;
	}

	private void layoutVertical() {
		// Reserves rows top to bottom: with header and axes the plot starts 3 + 10 + 5 + 2 = 20
		// rows down; x labels take 14 rows at the bottom, so h 100 leaves plotH 66.
		boolean fits = w >= MIN_AXES_W && h >= MIN_AXES_H;
		showHeader = (!title.isEmpty() || wantsLegend()) && w >= MIN_HEADER_W && h >= MIN_HEADER_H;
		// X labels need a label function, room for axes, enough height and at least one sample.
		showXLabels = axes && fits && xLabel != null && h >= MIN_X_LABELS_H && newest > 0;
		boolean axisRoom = axes && fits;

		int top = showHeader
				? headerTop() + HEADER + (axisRoom ? LABEL_HALF + HEADER_GAP : SIDE)
				: axisRoom ? BORDER + LABEL_HALF : SIDE;
		int bottom = showXLabels ? LINE + LABEL_GAP
				: axisRoom ? BORDER + LABEL_HALF : SIDE;

		plotT = top;
		plotH = Math.max(0, h - top - bottom);
		showY = axisRoom;
	}

	private void layoutHorizontal() {
		// Tick labels widen the left margin only when there are ticks to show; their width is
		// capped at two fifths of the component.
		boolean withLabels = showY && hasRange && tickCount > 0;

		labelW = 0;
		if (withLabels) {
			for (int i = 0; i < tickCount; i++) {
				labelW = Math.max(labelW, TextMeasure.width(tickText[i]));
			}
			labelW = Math.min(labelW, w * 2 / 5);
		}

		// A widest tick label of 20 px on w 200 gives plotL 28 and plotW 200 - 28 - 4 = 168.
		int left = withLabels
				? LABEL_GAP + labelW + LABEL_GAP
				: BORDER + (showY ? SIDE : BORDER + 1);
		int right = showY ? LABEL_GAP : SIDE;
		plotL = left;
		plotW = Math.max(0, w - left - right);

		layoutHeader();
	}

	/**
	 * Legend arrays are sized to the series list, since legendAt, legendBox and focusBox index
	 * them by series index.
	 */
	private void layoutHeader() {
		int count = series.size();
		if (legendL.length != count) {
			legendL = new int[count];
			legendW = new int[count];
		}
		showLegend = false;
		titleW = 0;
		if (!showHeader) {
			return;
		}

		int left = BORDER + SIDE;
		int room = w - 2 * left;
		int natural = TextMeasure.width(title);
		boolean wanted = wantsLegend();
		if (!wanted) {
			titleW = Math.min(natural, room);
			return;
		}

		int needs = 0;
		for (int i = 0; i < count; i++) {
			needs += SWATCH + SWATCH_GAP + TextMeasure.width(series.get(i).name) + (i > 0 ? LEGEND_GAP : 0);
		}
		// The title gets what the legend leaves, but at least a third of the room unless its own
		// width is smaller.
		int titleRoom = title.isEmpty() ? 0 : Math.min(natural, Math.max(room / 3, room - needs - LEGEND_GAP));
		int legendRoom = room - (titleRoom > 0 ? titleRoom + LEGEND_GAP : 0);
		int share = fairShare(legendRoom - LEGEND_GAP * (count - 1), count);
		// When even a fair share cannot fit a swatch plus 12 px of text, the legend is dropped and
		// the title takes the full row.
		if (share < SWATCH + SWATCH_GAP + MIN_LEGEND_TEXT) {
			titleW = Math.min(natural, room);
			return;
		}

		titleW = titleRoom;
		showLegend = true;
		int used = 0;
		for (int i = 0; i < count; i++) {
			int width = Math.min(share, SWATCH + SWATCH_GAP + TextMeasure.width(series.get(i).name));
			legendW[i] = width;
			used += width + (i > 0 ? LEGEND_GAP : 0);
		}
		// Entries are laid out right-aligned so the legend ends at the right edge of the header.
		int at = left + room - used;
		for (int i = 0; i < count; i++) {
			legendL[i] = at;
			at += legendW[i] + LEGEND_GAP;
		}
	}

	private int fairShare(int room, int count) {
		// room 100 with entry widths 20, 50 and 60 starts at 33; the short entry keeps 20, leaving
		// 80 for two long entries, so each gets 40.
		int share = room / Math.max(1, count);
		// Redistribute because one short entry leaves room for the names that actually clip.
		for (int pass = 0; pass < 3; pass++) {
			int spare = room;
			int longer = 0;
			for (int i = 0; i < count; i++) {
				int width = SWATCH + SWATCH_GAP + TextMeasure.width(series.get(i).name);
				if (width <= share) {
					spare -= width;
				} else {
					longer++;
				}
			}
			if (longer == 0) {
				return share;
			}
			share = spare / longer;
		}
		return share;
	}

	private void buildXLabels() {
		xTickCount = 0;
		if (plotW <= 0 || newest <= 0) {
			return;
		}

		long firstSample = Math.max(0, viewStart);
		long span = newest - firstSample;
		int widest = 1;
		// Probing about every eighth sample measures at most nine labels regardless of span
		// length.
		long probe = Math.max(1, span / 8);
		for (long n = firstSample; n < newest; n += probe) {
			String text = xLabel.apply(n);
			widest = Math.max(widest, text == null ? 0 : TextMeasure.width(text));
		}

		// Non-dense bars space samples by whole slots, matching slot(); lines space them between
		// the first and last column.
		double perSample = mode == Mode.BAR && win <= plotW
				? plotW / win
				: (double) plotW / Math.max(1, win - 1);

		long stride = 1;
		// Widest is capped at 36 so long labels clip to cap rather than forcing huge strides: 3 px
		// per sample and a 50 px label need 42 px, giving stride 20 and cap 54.
		while (stride * perSample < Math.min(widest, MIN_X_LABEL) + X_LABEL_GAP) {
			stride = nextStride(stride);
		}
		int cap = (int) Math.max(1, Math.min(plotW, stride * perSample - X_LABEL_GAP));

		// Labels sit on multiples of the stride, so they stay on the same sample numbers while
		// data scrolls.
		for (long n = stride == 1 ? firstSample : ((firstSample + stride - 1) / stride) * stride;
				n < newest && xTickCount < MAX_X_LABELS;
				n += stride) {
			String text = xLabel.apply(n);
			if (text == null || text.isEmpty()) {
				continue;
			}
			xTickSample[xTickCount] = n;
			xTickText[xTickCount] = text;
			xTickW[xTickCount] = Math.min(TextMeasure.width(text), cap);
			xTickCount++;
		}
	}

	private static long nextStride(long stride) {
		// Steps through 1, 2, 5, 10, 20, 50, 100 and so on.
		long power = 1;
		while (power * 10 <= stride) {
			power *= 10;
		}
		long lead = stride / power;
		return lead == 1 ? 2 * power : lead == 2 ? 5 * power : 10 * power;
	}

	private boolean barsDense() {
		// More samples than pixel columns: each column then summarises several samples.
		return win > plotW;
	}

	private int slot() {
		// plotW 100 with win 7 gives slots of 14 px, leaving (100 - 98) / 2 = 1 px on the left.
		return Math.max(1, plotW / Math.max(1, win));
	}

	private int barsLeft() {
		return (plotW - slot() * win) / 2;
	}

	private int columnOf(int index) {
		if (mode == Mode.BAR) {
			// Bars map to slot centres, e.g. index 2 in that layout sits at 1 + 28 + 7 = 36; lines
			// spread the first and last sample over the first and last column.
			return barsDense() ? (int) ((long) index * plotW / win) : barsLeft() + index * slot() + slot() / 2;
		}
		if (win <= 1 || plotW <= 1) {
			return plotW / 2;
		}
		// plotW 101 with win 11 puts index 3 at column 30.
		return (int) Math.round(index * (plotW - 1.0) / (win - 1.0));
	}

	private long sampleAtX(int mx) {
		// Inverse of columnOf; floorDiv sends a click in the left margin to a negative index,
		// which the clamp below turns into the first sample.
		int column = Math.max(0, Math.min(plotW - 1, mx - x - plotL));
		int index;
		if (mode == Mode.BAR) {
			index = barsDense()
					? (int) ((long) column * win / plotW)
					: Math.floorDiv(column - barsLeft(), slot());
		} else {
			index = (win <= 1 || plotW <= 1)
					? 0
					: (int) Math.round(column * (win - 1.0) / (plotW - 1.0));
		}
		index = Math.max(0, Math.min(win - 1, index));
		// Clamps to samples that exist, since viewStart may be negative and the newest sample is
		// newest - 1.
		return Math.max(firstKept(), Math.min(newest - 1, viewStart + index));
	}

	private long firstKept() {
		return Math.max(0, viewStart);
	}

	// Values beyond a few plot heights leave the row unchanged long before Math.round exceeds int.
	private int rowOf(double value) {
		// Shown range 0..10 with plotH 101 puts 2.5 at row 100 - 25 = 75; a zero span places every
		// value on the bottom row.
		double span = shownHi - shownLo;
		int rows = Math.max(0, plotH - 1);
		double at = span > 0 ? (value - shownLo) / span * rows : 0;
		at = Math.max(-2.0 * plotH - 2, Math.min(3.0 * plotH + 2, at));
		return rows - (int) Math.round(at);
	}

	/**
	 * Fractional version of rowOf, giving the span builder sub-pixel positions.
	 */
	private double rowAt(double value) {
		double span = shownHi - shownLo;
		int rows = Math.max(0, plotH - 1);
		double at = span > 0 ? (value - shownLo) / span * rows : 0;
		return rows - Math.max(-2.0 * plotH - 2, Math.min(3.0 * plotH + 2, at));
	}

	private double baseValue() {
		// Zero clamped into the shown range; a range of 20..80 puts the base at 20.
		return Math.max(shownLo, Math.min(shownHi, 0));
	}

	private boolean inPlot(int mx, int my) {
		return mx >= x + plotL && mx < x + plotL + plotW && my >= y + plotT && my < y + plotT + plotH;
	}

	private int legendAt(double mx, double my) {
		// Only the header row is tested; legendL and legendW are valid here because showLegend is
		// set by layoutHeader.
		if (!showLegend || my < y + headerTop() || my >= y + headerTop() + HEADER) {
			return -1;
		}
		for (int i = 0; i < series.size(); i++) {
			int left = x + legendL[i];
			if (mx >= left && mx < left + legendW[i]) {
				return i;
			}
		}
		return -1;
	}

	private void buildColumns() {
		// During a glide the shown range changes every frame, which also forces a rebuild.
		if (!columnsDirty && columnsLo == shownLo && columnsHi == shownHi) {
			return;
		}
		columnsDirty = false;
		columnsBuilt++;
		columnsLo = shownLo;
		columnsHi = shownHi;

		for (int i = 0; i < series.size(); i++) {
			Series s = series.get(i);
			// Arrays follow plotW even for hidden series; hidden ones are skipped and their stale
			// spans are never drawn.
			if (s.top.length != plotW) {
				s.top = new int[plotW];
				s.bottom = new int[plotW];
			}
			if (!s.shown) {
				continue;
			}
			// Non-dense bars are drawn straight from samples, so they need no spans.
			if (mode != Mode.BAR) {
				buildLine(s);
			} else if (barsDense()) {
				buildDenseBars(s);
			}
		}
	}

	private boolean curved() {
		// Bends only when each sample gap spans more than a pixel: win 50 on plotW 200 curves, win
		// 300 does not.
		return curve && win > 2 && plotW > 1 && win - 1.0 < plotW - 1.0;
	}

	private double place(Series s, double at) {
		if (curved()) {
			return Curve.place(s::at, viewStart, at);
		}
		// Linear interpolation: position 3.25 between 10 and 14 gives 11; a NaN neighbour gives
		// NaN so gaps are never bridged.
		int index = (int) Math.floor(at);
		double part = at - index;
		double a = s.at(viewStart + index);
		if (part < 1e-9) {
			return a;
		}
		double b = s.at(viewStart + index + 1);
		return (a != a || b != b) ? Double.NaN : a + (b - a) * part;
	}

	private void buildLine(Series s) {
		// win 11 on plotW 101 gives 0.1 samples per column; column 30 covers positions 2.95 to
		// 3.05, so only sample 3 falls inside.
		double per = plotW <= 1 ? 0 : (win - 1.0) / (plotW - 1.0);
		for (int c = 0; c < plotW; c++) {
			s.top[c] = -1;
			s.bottom[c] = -1;
			double from;
			double to;
			double centre;
			// A single-sample view is drawn only in the middle column.
			if (win <= 1) {
				if (c != plotW / 2) {
					continue;
				}
				from = 0;
				to = 0;
				centre = 0;
			} else if (plotW <= 1) {
				from = 0;
				to = win - 1.0;
				centre = to / 2;
			} else {
				centre = c * per;
				from = Math.max(0, centre - 0.5 * per);
				to = Math.min(win - 1.0, centre + 0.5 * per);
			}

			double high = Double.NaN;
			double low = Double.NaN;
			int last = (int) Math.floor(to);
			boolean closes = c == plotW - 1 || plotW <= 1;
			for (int k = (int) Math.ceil(from); k <= last; k++) {
				// A sample exactly on a column's right edge belongs to the next column, except in
				// the last column, which closes the range.
				if (k == to && !closes && win > 1) {
					continue;
				}
				double v = s.at(viewStart + k);
				if (v != v) {
					continue;
				}
				double row = rowAt(v);
				high = high == high ? Math.min(high, row) : row;
				low = low == low ? Math.max(low, row) : row;
			}

			double middle = place(s, centre);
			// Without an interpolated centre the highest sample row is used; a column with neither
			// stays empty.
			middle = middle == middle ? rowAt(middle) : high;
			if (middle != middle) {
				continue;
			}
			double left = place(s, from);
			double right = place(s, to);
			left = left == left ? rowAt(left) : Double.NaN;
			right = right == right ? rowAt(right) : Double.NaN;
			// The interpolated edges and centre plus the sampled extremes decide the drawn span.
			s.top[c] = PixelArt.lineTop(left, middle, right, high);
			s.bottom[c] = PixelArt.lineBottom(left, middle, right, low);
		}
	}

	private void buildDenseBars(Series s) {
		// Each column draws from the base to the sample farthest from it, so spikes stay visible
		// when many samples share one pixel.
		double base = baseValue();
		int baseRow = rowOf(base);
		for (int c = 0; c < plotW; c++) {
			// Integer partition of samples over columns: win 1000 on plotW 400 gives column 0
			// samples 0..1 and column 1 samples 2..4.
			long from = viewStart + (long) c * win / plotW;
			long to = viewStart + (long) (c + 1) * win / plotW;
			boolean any = false;
			double far = base;
			for (long n = from; n < to; n++) {
				double v = s.at(n);
				if (v != v) {
					continue;
				}
				any = true;
				// With base 0 and samples 3, -5 and 4 the column reaches -5; on equal distance the
				// later sample wins.
				if (Math.abs(v - base) >= Math.abs(far - base)) {
					far = v;
				}
			}
			if (!any) {
				s.top[c] = -1;
				s.bottom[c] = -1;
			} else {
				int row = rowOf(far);
				s.top[c] = Math.min(row, baseRow);
				// +1 because bottom is exclusive and the base row itself is filled.
				s.bottom[c] = Math.max(row, baseRow) + 1;
			}
		}
	}

	private static int opaque(int color) {
		return color | 0xff000000;
	}

	private void pickColours(Palette p) {
		// Inks are recomputed when the palette object or the active state changes; card ink and
		// background only with the palette.
		if (p == colourFor) {
			if (inkActive != active()) {
				pickInks(p);
			}
			return;
		}
		colourFor = p;
		pickInks(p);
		cardInk = Ink.on(p, opaque(p.surface()));
		back = DataLook.plotFace(p);
	}

	private void pickInks(Palette p) {
		inkActive = active();
		Palette plot = DataLook.plotPalette(p);
		ink = RowLook.ink(plot, 0, false, active());
		softInk = active() ? RowLook.softInk(plot, ink) : ink;
	}

	private int colourOf(Series s) {
		int base = s.customColor ? SeriesColors.custom(colourFor, s.color, false)
				: SeriesColors.color(colourFor, seriesPalette, s.order);
		// An inactive chart mixes every series colour toward the plot background.
		return active() ? base : Shapes.mix(base, back, DISABLED_FADE);
	}

	private void stepRange() {
		// Eases exponentially: step = 1 - exp(-elapsed / 60), so a 16 ms frame covers about 23% of
		// the remaining gap; within half a pixel it snaps to the target.
		if (!hasRange) {
			return;
		}
		long now = Redraw.quietClock();
		// The first range and reduced motion jump straight to the target.
		if (!shownSet || reducedMotion()) {
			shownLo = targetLo;
			shownHi = targetHi;
			shownSet = true;
		} else if (shownLo != targetLo || shownHi != targetHi) {
			// The first glide frame has no previous timestamp, so elapsed is 0 and nothing moves
			// yet.
			long elapsed = lastGlide == Long.MIN_VALUE ? 0 : Math.max(0, now - lastGlide);
			double step = 1 - Math.exp(-elapsed / GLIDE_MS);
			shownLo += (targetLo - shownLo) * step;
			shownHi += (targetHi - shownHi) * step;
			double near = (targetHi - targetLo) / Math.max(1, plotH) / 2;
			if (Math.abs(targetLo - shownLo) < near && Math.abs(targetHi - shownHi) < near) {
				shownLo = targetLo;
				shownHi = targetHi;
			}
		}
		if (shownLo != targetLo || shownHi != targetHi) {
			Redraw.ask();
		}
		lastGlide = now;
	}

	@Override
	protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
		Palette p = t.palette();
		pickColours(p);
		refresh();
		stepRange();
		t.frame().well(d, DataLook.plotPalette(p), x, y, w, h, focused() && active());
		cardDrawn = false;

		// Hover only counts when the chart is active and settled.
		boolean inside = active() && hovered && settled();
		int overLegend = inside ? legendAt(mx, my) : -1;
		legendHover.step(overLegend);

		if (showHeader) {
			drawHeader(d, p, overLegend);
		}

		if (plotW <= 0 || plotH <= 0) {
			crossAt(NONE, false, 0);
			return;
		}
		// The grid is drawn before the spans and series so it sits underneath.
		if (hasRange) {
			drawGrid(d);
			buildColumns();
		}
		// Without a range or data the crosshair is cleared and only the empty text is drawn.
		if (!hasRange || !hasData) {
			crossAt(NONE, false, 0);
			int top = showHeader ? y + plotT : y + BORDER;
			int high = showHeader ? plotH : h - BORDER - BORDER;
			RowLook.drawEmpty(d, p, emptyText, active(), x + BORDER, top, w - BORDER - BORDER, high);
			return;
		}

		pickCross(inside, mx, my);
		// The bar band is drawn before clipping and before the bars, so it sits behind them.
		if (mode == Mode.BAR && crossSample != NONE) {
			drawBand(d, p);
		}
		// Clipping covers lines, areas and bars; dots, markers, labels and the card are drawn
		// after it ends.
		d.scissor(x + plotL, y + plotT, x + plotL + plotW, y + plotT + plotH);
		if (crossSample != NONE) {
			drawCrossLines(d);
		}
		if (mode == Mode.BAR) {
			drawBars(d);
		} else if ((smooth || t.frame().smooth()) && buildSmooth(Smooth.scale(d))) {
			drawSmooth(d);
		} else {
			smoothShown = false;
			if (mode == Mode.AREA) {
				drawAreas(d);
			}
			drawLines(d);
		}
		d.endScissor();
		if (mode != Mode.BAR) {
			// The smooth paint already draws its own lone-sample and point discs.
			if (!smoothShown) {
				drawDots(d);
			}
			if (crossSample != NONE) {
				drawCrossMarkers(d);
			}
		}
		if (showXLabels) {
			drawXLabels(d);
		}
		if (crossSample != NONE) {
			drawCard(d, t, p);
		}
	}

	private void drawHeader(Draw d, Palette p, int overLegend) {
		int textY = y + headerTop() + BORDER;
		if (titleW > 0) {
			d.textFit(title, x + BORDER + SIDE, textY, titleW, ink);
		}
		if (!showLegend) {
			return;
		}

		for (int i = 0; i < series.size(); i++) {
			Series s = series.get(i);
			int left = x + legendL[i];
			int top = y + headerTop();
			// A keyboard-lit entry shows full tint while focused; a hovered entry uses the hover
			// fade.
			if (i == overLegend || (i == litLegend && focused())) {
				float lit = i == litLegend && focused() ? 1 : legendHover.fade();
				d.fill(left - BORDER, top, left + legendW[i] + BORDER, top + HEADER, RowLook.tint(p, lit));
			}

			int color = colourOf(s);
			int swatchTop = top + BORDER + 1;
			if (s.shown) {
				d.fill(left, swatchTop, left + SWATCH, swatchTop + SWATCH, color);
			} else {
				// A hollow mark keeps hidden series distinguishable without relying on colour alone.
				d.fill(left, swatchTop, left + SWATCH, swatchTop + BORDER, color);
				d.fill(left, swatchTop + SWATCH - BORDER, left + SWATCH, swatchTop + SWATCH, color);
				d.fill(left, swatchTop + BORDER, left + BORDER, swatchTop + SWATCH - BORDER, color);
				d.fill(left + SWATCH - BORDER, swatchTop + BORDER, left + SWATCH, swatchTop + SWATCH - BORDER, color);
			}
			int textLeft = left + SWATCH + SWATCH_GAP;
			// Hidden series also fade their names toward the background.
			int textColor = s.shown
					? softInk
					: Shapes.mix(opaque(softInk), back, HIDDEN_FADE);
			d.textFit(s.name, textLeft, textY, Math.max(0, legendW[i] - SWATCH - SWATCH_GAP), textColor);
		}
	}

	private void drawGrid(Draw d) {
		if (!showY) {
			return;
		}
		int left = x + plotL;
		int right = left + plotW;
		int labelRight = left - LABEL_GAP;
		for (int i = 0; i < tickCount; i++) {
			double value = tickValue[i];
			int row = rowOf(value);
			// Ticks outside the visible rows, possible during a glide, are skipped.
			if (row < 0 || row >= plotH) {
				continue;
			}
			int lineY = y + plotT + row;
			// The zero tick is emphasised, or the lowest tick when all ticks are positive, e.g. 20
			// in 20, 40, 60.
			boolean axis = value == 0 || (i == 0 && value > 0);
			d.fill(left, lineY, right, lineY + 1, Shapes.alpha(ink, axis ? ZERO_ALPHA : GRID_ALPHA));
			d.textFitRight(tickText[i], labelRight, lineY - LABEL_RISE, labelW, softInk);
		}
	}

	private boolean buildSmooth(int gs) {
		// Folds every input of the raster into one key, with 7 standing in for a hidden series, so
		// unchanged frames reuse the last paint.
		long key = columnsBuilt * 31 + gs;
		key = key * 31 + plotW;
		key = key * 31 + plotH;
		key = key * 31 + mode.ordinal();
		key = key * 31 + (points ? 1 : 0);
		key = key * 31 + (curve ? 1 : 0);
		for (int i = 0; i < series.size(); i++) {
			Series s = series.get(i);
			key = key * 31 + (s.shown ? colourOf(s) : 7);
		}
		if (key == smoothKey) {
			return smoothShown;
		}
		smoothKey = key;
		while (smoothLines.size() < series.size()) {
			smoothLines.add(new Smooth());
			smoothAreas.add(new Smooth());
		}

		int[] ladder = Smooth.ladder(gs);
		smoothShown = false;
		// The ladder holds pairs of subsample factor and level count, tried in order until one
		// stays within budget.
		for (int step = 0; step < ladder.length; step += 2) {
			int sub = ladder[step];
			// plotW 200 by plotH 100 allows factor 4 (320000 cells) but skips factor 8 (1280000).
			if ((long) plotW * sub * plotH * sub > 640000L) {
				continue;
			}
			smoothRects = paintSmooth(sub, ladder[step + 1]);
			if (smoothRects <= SMOOTH_BUDGET * Smooth.scaleOf(gs)) {
				smoothShown = true;
				return true;
			}
		}
		return false;
	}

	private double xAt(double index) {
		// +0.5 targets the pixel centre, matching columnOf.
		if (win <= 1 || plotW <= 1) {
			return plotW / 2 + 0.5;
		}
		return index * (plotW - 1.0) / (win - 1.0) + 0.5;
	}

	private double yAt(double value) {
		double span = shownHi - shownLo;
		int rows = Math.max(0, plotH - 1);
		double at = span > 0 ? (value - shownLo) / span * rows : 0;
		at = Math.max(-2.0 * plotH - 2, Math.min(3.0 * plotH + 2, at));
		return rows - at + 0.5;
	}

	private int paintSmooth(int sub, int levels) {
		int total = 0;
		int fw = plotW * sub;
		int fh = plotH * sub;
		// Point discs are only drawn when samples are at least 5 px apart.
		boolean every = points && win > 1 && (plotW - 1.0) / (win - 1.0) >= POINT_ROOM;
		// Top and bottom of the base row in raster units.
		double baseBottom = (rowOf(baseValue()) + 1.0) * sub;
		double baseTop = (double) rowOf(baseValue()) * sub;
		for (int i = 0; i < series.size(); i++) {
			Series s = series.get(i);
			Smooth line = smoothLines.get(i);
			Smooth area = smoothAreas.get(i);
			line.begin(fw, fh, sub, levels);
			area.begin(mode == Mode.AREA ? fw : 0, mode == Mode.AREA ? fh : 0, sub, levels);
			if (s.shown) {
				int color = colourOf(s);
				double px = 0;
				double py = 0;
				boolean had = false;
				boolean lone = false;
				boolean bend = curved();
				for (int k = 0; k < win; k++) {
					double v = s.at(viewStart + k);
					if (v != v) {
						// A sample with no neighbour on either side gets a disc so it is not lost.
						if (had && lone) {
							line.disc(px, py, 1.5 * sub);
						}
						had = false;
						continue;
					}
					double cx = xAt(k) * sub;
					double cy = yAt(v) * sub;
					if (had) {
						// Bent segments are split into roughly one piece per pixel of travel: 12
						// raster px apart with factor 4 gives 3 pieces.
						int pieces = bend
								? (int) Math.ceil(Math.max(Math.abs(cx - px), Math.abs(cy - py)) / sub)
								: 1;
						for (int j = 1; j < pieces; j++) {
							double at = (k - 1) + (double) j / pieces;
							double qx = xAt(at) * sub;
							double qy = yAt(Curve.place(s::at, viewStart, at)) * sub;
							line.capsule(px, py, qx, qy, 0.5 * sub);
							px = qx;
							py = qy;
						}
						line.capsule(px, py, cx, cy, 0.5 * sub);
						lone = false;
					} else {
						lone = true;
					}
					if (every) {
						line.disc(cx, cy, 1.5 * sub);
					}
					px = cx;
					py = cy;
					had = true;
				}
				if (had && lone) {
					line.disc(px, py, 1.5 * sub);
				}

				if (mode == Mode.AREA) {
					double per = plotW <= 1 ? 0 : (win - 1.0) / (plotW - 1.0);
					for (int fx = 0; fx < fw; fx++) {
						double gx = (fx + 0.5) / sub - 0.5;
						double at = win <= 1 ? 0 : gx * per;
						if (at < 0 || at > win - 1.0) {
							continue;
						}
						double v = place(s, at);
						if (v != v) {
							continue;
						}
						double top = yAt(v) * sub;
						// Curve above the base row fills down to the base row's bottom; otherwise
						// it fills from the base row's top down to the curve.
						if (top < baseBottom) {
							area.column(fx, top, baseBottom, 1);
						} else {
							area.column(fx, baseTop, top, 1);
						}
					}
					area.paint(Shapes.alpha(color, AREA_ALPHA));
					total += area.rects();
				}
				line.paint(color);
				total += line.rects();
			}
		}
		return total;
	}

	private void drawSmooth(Draw d) {
		int left = x + plotL;
		int top = y + plotT;
		if (mode == Mode.AREA) {
			// Areas are emitted first so every line draws over them.
			for (int i = 0; i < series.size() && i < smoothAreas.size(); i++) {
				smoothAreas.get(i).emit(d, left, top);
			}
		}
		for (int i = 0; i < series.size() && i < smoothLines.size(); i++) {
			smoothLines.get(i).emit(d, left, top);
		}
	}

	private void drawLines(Draw d) {
		int left = x + plotL;
		int top = y + plotT;
		for (int i = 0; i < series.size(); i++) {
			Series s = series.get(i);
			if (!s.shown) {
				continue;
			}
			int color = colourOf(s);
			int from = 0;
			// Merges runs of identical spans into one rectangle; the pass at c == plotW flushes
			// the last run.
			for (int c = 1; c <= plotW; c++) {
				if (c < plotW && s.bottom[c] == s.bottom[from] && s.top[c] == s.top[from]) {
					continue;
				}
				if (s.bottom[from] != -1) {
					d.fill(left + from, top + s.top[from], left + c, top + s.bottom[from], color);
				}
				from = c;
			}
		}
	}

	private void drawAreas(Draw d) {
		int left = x + plotL;
		int top = y + plotT;
		int baseRow = rowOf(baseValue());
		for (int i = 0; i < series.size(); i++) {
			Series s = series.get(i);
			if (!s.shown) {
				continue;
			}
			int color = Shapes.alpha(colourOf(s), AREA_ALPHA);
			for (int c = 0; c < plotW; c++) {
				if (s.bottom[c] == -1) {
					continue;
				}
				// Spans above the base fill down to the base row, spans below fill from it; a span
				// crossing the base row gets no fill.
				if (s.bottom[c] <= baseRow) {
					d.fill(left + c, top + s.bottom[c], left + c + 1, top + baseRow + 1, color);
				} else if (s.top[c] > baseRow) {
					d.fill(left + c, top + baseRow, left + c + 1, top + s.top[c], color);
				}
			}
		}
	}

	private void drawDots(Draw d) {
		int left = x + plotL;
		int top = y + plotT;
		boolean every = points && win > 1 && (plotW - 1.0) / (win - 1.0) >= POINT_ROOM;
		for (int i = 0; i < series.size(); i++) {
			Series s = series.get(i);
			if (!s.shown) {
				continue;
			}
			int color = colourOf(s);
			for (int c = 0; c < plotW; c++) {
				if (s.bottom[c] == -1) {
					continue;
				}
				// A one-row span with empty neighbours gets a 3 by 3 dot so a single sample stays
				// visible.
				boolean alone = (c == 0 || s.bottom[c - 1] == -1) && (c == plotW - 1 || s.bottom[c + 1] == -1);
				if (alone && s.bottom[c] - s.top[c] <= 1) {
					int row = s.top[c];
					if (row >= 0 && row < plotH) {
						d.fill(left + c - 1, top + row - 1, left + c + 2, top + row + 2, color);
					}
				}
			}
			if (every) {
				// at() returns NaN for overwritten samples, so starting before the oldest held one
				// is harmless.
				for (long n = Math.max(0, viewStart); n < s.total; n++) {
					double v = s.at(n);
					if (v != v) {
						continue;
					}
					int row = rowOf(v);
					if (row < 0 || row >= plotH) {
						continue;
					}
					int c = columnOf((int) (n - viewStart));
					d.fill(left + c - 1, top + row - 1, left + c + 2, top + row + 2, color);
				}
			}
		}
	}

	private void drawBars(Draw d) {
		int left = x + plotL;
		int top = y + plotT;

		if (barsDense()) {
			for (int i = 0; i < series.size(); i++) {
				Series s = series.get(i);
				if (!s.shown) {
					continue;
				}
				int color = colourOf(s);
				for (int c = 0; c < plotW; c++) {
					if (s.bottom[c] != -1) {
						d.fill(left + c, top + s.top[c], left + c + 1, top + s.bottom[c], color);
					}
				}
			}
			return;
		}

		int slot = slot();
		// slot 14 with two shown series gives gap 2, bars 6 px wide, a 12 px group and 1 px inset.
		int gap = slot >= 6 ? BORDER + 1 : slot >= 3 ? BORDER : 0;
		int count = Math.max(1, shownCount);
		int barW = Math.max(1, Math.min(MAX_BAR, (slot - gap) / count));
		int group = barW * count;
		int inset = Math.max(0, (slot - group) / 2);
		double base = baseValue();
		int baseRow = rowOf(base);
		// place counts shown series only, so hidden series leave no hole in the group.
		int place = 0;
		for (int i = 0; i < series.size(); i++) {
			Series s = series.get(i);
			if (!s.shown) {
				continue;
			}
			int color = colourOf(s);
			for (int k = 0; k < win; k++) {
				double v = s.at(viewStart + k);
				if (v != v) {
					continue;
				}
				int barX = left + barsLeft() + k * slot + inset + place * barW;
				int row = rowOf(v);
				// Bars grow from the base row, upward for values at or above the base and downward
				// otherwise.
				int from = v >= base ? row : baseRow;
				int to = v >= base ? baseRow + 1 : row + 1;
				d.fill(barX, top + from, barX + barW, top + to, color);
			}
			place++;
		}
	}

	private void drawBand(Draw d, Palette p) {
		int left = x + plotL;
		int index = (int) (crossSample - viewStart);
		// Dense bars highlight a single column; grouped bars the whole slot.
		int from = barsDense() ? columnOf(index) : barsLeft() + index * slot();
		int width = barsDense() ? 1 : slot();
		d.fill(left + from, y + plotT, left + from + width, y + plotT + plotH,
				RowLook.tint(p, crossFade()));
	}

	private void crossAt(long sample, boolean byPointer, int pointerY) {
		if (sample == NONE) {
			crossSample = NONE;
			crossSince = NONE;
			return;
		}
		// The fade start is stamped only when the crosshair appears, so moving it does not restart
		// the fade.
		if (crossSample == NONE) {
			crossSince = reducedMotion() ? NONE : clock().getAsLong();
		}
		crossSample = sample;
		crossByPointer = byPointer;
		crossMy = pointerY;
	}

	private void pickCross(boolean inside, int mx, int my) {
		// The pointer wins over the keyboard cursor, which is clamped again because data may have
		// scrolled since it was set.
		if (inside && inPlot(mx, my)) {
			crossAt(sampleAtX(mx), true, my);
		} else if (focused() && active() && cursor != NONE) {
			cursor = Math.max(firstKept(), Math.min(newest - 1, cursor));
			crossAt(cursor, false, 0);
		} else {
			crossAt(NONE, false, 0);
		}
	}

	private int crossRow() {
		// With a pointer the series row nearest the pointer wins; for the keyboard every gap is 0,
		// so the first shown series with a value wins. Integer.MIN_VALUE signals no row and fails
		// the caller's range test.
		int best = Integer.MIN_VALUE;
		int bestGap = Integer.MAX_VALUE;
		int pointerRow = crossMy - y - plotT;
		for (int i = 0; i < series.size(); i++) {
			Series s = series.get(i);
			if (!s.shown) {
				continue;
			}
			double v = s.at(crossSample);
			if (v != v) {
				continue;
			}
			int row = rowOf(v);
			int gap = crossByPointer ? Math.abs(row - pointerRow) : 0;
			if (gap < bestGap) {
				bestGap = gap;
				best = row;
			}
		}
		return best;
	}

	private void drawCrossLines(Draw d) {
		int left = x + plotL;
		int top = y + plotT;
		float fade = crossFade();
		if (mode != Mode.BAR) {
			int column = left + columnOf((int) (crossSample - viewStart));
			d.fill(column, top, column + 1, top + plotH, Shapes.alpha(ink, Math.round(CROSS_ALPHA * fade)));
		}
		int row = crossRow();
		if (row >= 0 && row < plotH) {
			d.fill(left, top + row, left + plotW, top + row + 1, Shapes.alpha(ink, Math.round(CROSS_SOFT_ALPHA * fade)));
		}
	}

	private void drawCrossMarkers(Draw d) {
		int column = x + plotL + columnOf((int) (crossSample - viewStart));
		for (int i = 0; i < series.size(); i++) {
			Series s = series.get(i);
			if (!s.shown) {
				continue;
			}
			double v = s.at(crossSample);
			if (v != v) {
				continue;
			}
			int row = rowOf(v);
			if (row < 0 || row >= plotH) {
				continue;
			}
			int cy = y + plotT + row;
			// A background square under each marker keeps it distinct from the line beneath.
			d.fill(column - 2, cy - 2, column + 3, cy + 3, back);
			d.fill(column - 1, cy - 1, column + 2, cy + 2, colourOf(s));
		}
	}

	private void drawXLabels(Draw d) {
		int left = x + plotL;
		int textY = y + plotT + plotH + LABEL_RISE;
		int edge = Integer.MIN_VALUE;
		for (int i = 0; i < xTickCount; i++) {
			int index = (int) (xTickSample[i] - viewStart);
			if (index < 0 || index >= win) {
				continue;
			}
			int width = xTickW[i];
			int centre = left + columnOf(index);
			// Labels are clamped into the plot; any that would overlap the previous label plus its
			// gap are skipped.
			int tx = Math.max(left, Math.min(left + plotW - width, centre - width / 2));
			if (tx < edge) {
				continue;
			}
			d.textFit(xTickText[i], tx, textY, width, softInk);
			edge = tx + width + X_LABEL_GAP;
		}
	}

	private int cardInset(Theme t) {
		// The theme corner radius clamped to 3 or 4 px.
		return Math.max(MIN_CARD_INSET, Math.min(MAX_CARD_INSET, t.frame().corner()));
	}

	private void buildCard() {
		// unit() resets cardVersion and valueFormat() bumps the version, so format changes also
		// rebuild the texts.
		if (cardSample == crossSample && cardVersion == version) {
			return;
		}
		cardSample = crossSample;
		cardVersion = version;

		cardHead = xLabel == null ? null : xLabel.apply(crossSample);
		if (cardHead != null && cardHead.isEmpty()) {
			cardHead = null;
		}

		int count = 0;
		for (int i = 0; i < series.size(); i++) {
			if (series.get(i).shown) {
				count++;
			}
		}
		// Arrays are reallocated only when the number of shown series changes.
		if (cardNames.length != count) {
			cardNames = new String[count];
			cardValues = new String[count];
			cardSeries = new int[count];
		}

		cardNameW = 0;
		cardValueW = 0;
		int row = 0;
		for (int i = 0; i < series.size(); i++) {
			Series s = series.get(i);
			if (!s.shown) {
				continue;
			}
			cardNames[row] = s.name;
			cardValues[row] = readoutText(s.at(crossSample));
			cardSeries[row] = i;
			cardNameW = Math.max(cardNameW, TextMeasure.width(s.name));
			cardValueW = Math.max(cardValueW, TextMeasure.width(cardValues[row]));
			row++;
		}
		cardRows = row;
	}

	/**
	 * Fails when the height cannot hold the header plus one row, or the name column would shrink
	 * below min(cardNameW, 18).
	 */
	private boolean placeCard(int inset) {
		int head = cardHead == null ? 0 : 1;
		// h 100 with inset 3 leaves 88 px, room for 8 rows.
		int roomH = h - CARD_MARGIN - BORDER - BORDER - CARD_MARGIN - inset - inset;
		int rows = roomH / LINE;
		if (rows < head + Math.min(1, cardRows)) {
			return false;
		}

		int shownRows = Math.min(cardRows + head, rows);
		int headW = head > 0 ? TextMeasure.width(cardHead) : 0;
		int bodyW = SWATCH + SWATCH_GAP + 1 + cardNameW + CARD_COLUMN_GAP + cardValueW;
		int inner = Math.max(headW, cardRows == 0 ? 0 : bodyW);
		int limit = Math.min(w - BORDER - BORDER - CARD_MARGIN - CARD_MARGIN,
				Math.max(MIN_CARD_LIMIT, w * 2 / 3));
		int width = Math.min(inner + inset + inset, limit);
		if (cardRows > 0 && width - inset - inset - SWATCH - SWATCH_GAP - 1 - CARD_COLUMN_GAP - cardValueW
				< Math.min(cardNameW, MIN_CARD_NAME)) {
			return false;
		}
		cardW = width;
		cardH = shownRows * LINE + inset + inset;

		int hiddenRows = cardRows + head - shownRows;
		if (hiddenRows > 0 && cardMoreCount != hiddenRows) {
			cardMoreCount = hiddenRows;
			// The last shown row is replaced by this text, so one more series is hidden than the
			// row count suggests.
			cardMore = "+" + (hiddenRows + 1);
		}

		int column = x + plotL + columnOf((int) (crossSample - viewStart));
		int spot = crossByPointer ? crossMy : y + plotT + plotH / 2;
		int low = x + BORDER + CARD_MARGIN;
		int high = x + w - BORDER - CARD_MARGIN - cardW;
		int beside = column + CARD_GAP;
		// The card goes right of the crosshair and flips to the left when it would pass the right
		// edge.
		if (beside > high) {
			beside = column - CARD_GAP - cardW;
		}
		cardX = Math.max(low, Math.min(high, beside));

		int lowY = y + BORDER + CARD_MARGIN;
		int highY = y + h - BORDER - CARD_MARGIN - cardH;
		// Centred on the pointer row, or the plot middle for the keyboard, then clamped inside the
		// component.
		cardY = Math.max(lowY, Math.min(highY, spot - cardH / 2));
		return true;
	}

	private void drawCard(Draw d, Theme t, Palette p) {
		buildCard();
		int inset = cardInset(t);
		if (!placeCard(inset)) {
			return;
		}
		cardDrawn = true;
		// The card goes on the next layer so it sits above the series.
		d.nextLayer();

		FrameStyle frame = t.frame();
		frame.dropShadow(d, p, cardX, cardY, cardW, cardH, BORDER + BORDER);
		int surface = p.surface();
		// A translucent surface gets an opaque fill first: two overlapping rectangles inset by the
		// corner size, then the panel is drawn over them.
		if ((surface >>> 24) != 0xff) {
			int corner = Math.max(BORDER, frame.corner());
			int solid = opaque(surface);
			d.fill(cardX + corner, cardY + BORDER, cardX + cardW - corner, cardY + cardH - BORDER, solid);
			d.fill(cardX + BORDER, cardY + corner, cardX + cardW - BORDER, cardY + cardH - corner, solid);
		}
		frame.panel(d, p, cardX, cardY, cardW, cardH);

		int left = cardX + inset;
		int innerW = cardW - inset - inset;
		int lineY = cardY + inset;
		int rows = (cardH - inset - inset) / LINE;
		int row = 0;
		if (cardHead != null) {
			d.textFit(cardHead, left, lineY + 1, innerW, cardInk);
			lineY += LINE;
			row++;
		}

		int listed = rows - row;
		int more = cardRows - listed;
		for (int i = 0; i < cardRows && row < rows; i++, row++) {
			// When rows overflow, the last row shows the +N text instead of a series.
			if (more > 0 && row == rows - 1) {
				d.text(cardMore, left, lineY + 1, cardInk);
				break;
			}
			int color = colourOf(series.get(cardSeries[i]));
			d.fill(left, lineY + SWATCH_GAP, left + SWATCH, lineY + SWATCH_GAP + SWATCH, color);
			int nameLeft = left + SWATCH + SWATCH_GAP + 1;
			int valueW = TextMeasure.width(cardValues[i]);
			// Values are right-aligned and names clipped to whatever space remains.
			d.text(cardValues[i], left + innerW - valueW, lineY + 1, cardInk);
			d.textFit(cardNames[i], nameLeft, lineY + 1,
					Math.max(0, left + innerW - valueW - CARD_COLUMN_GAP - nameLeft), cardInk);
			lineY += LINE;
		}
	}

	@Override
	public List<String> tooltipAt(double mx, double my) {
		// Checks the truncated legend name, then the truncated title, then plot values when the
		// card could not be placed, before the base tooltip.
		if (!visible()) {
			return null;
		}
		if (active()) {
			refresh();
			int entry = legendAt(mx, my);
			if (entry >= 0) {
				Series s = series.get(entry);
				if (SWATCH + SWATCH_GAP + TextMeasure.width(s.name) > legendW[entry]) {
					return List.of(s.name);
				}
				return tooltipLines();
			}
			if (showHeader && !title.isEmpty() && titleW < TextMeasure.width(title)
					&& my >= y + headerTop() && my < y + headerTop() + HEADER
					&& mx >= x + BORDER + SIDE && mx < x + BORDER + SIDE + titleW) {
				return List.of(title);
			}
			if (hasData && inPlot((int) Math.floor(mx), (int) Math.floor(my))) {
				// The card already shows the values here.
				if (cardDrawn) {
					// the readout card already shows the values here
					return null;
				}
				if (crossSample != NONE) {
					return fallbackLines();
				}
			}
		}
		return super.tooltipAt(mx, my);
	}

	private List<String> fallbackLines() {
		buildCard();
		List<String> lines = new ArrayList<>(cardRows + 1);
		if (cardHead != null) {
			lines.add(cardHead);
		}
		for (int i = 0; i < cardRows; i++) {
			// Unnamed series show their value alone.
			lines.add(cardNames[i].isEmpty() ? cardValues[i] : cardNames[i] + ": " + cardValues[i]);
		}
		return lines;
	}

	private boolean accepts() {
		return visible() && active() && settled();
	}

	@Override
	protected boolean takesFocus() {
		return visible() && active();
	}

	@Override
	protected boolean navigable() {
		// Keyboard navigation stops here only when there are samples or legend entries to move
		// through.
		refresh();
		return accepts() && (hasData || keysLegend());
	}

	@Override
	protected Box focusBox() {
		refresh();
		if (litLegend >= 0 && showLegend && litLegend < series.size()) {
			return new Box("legend", x + legendL[litLegend], y + headerTop() + 1, legendW[litLegend], HEADER - BORDER - BORDER);
		}
		if (showY && plotW > 0 && plotH > 0) {
			return new Box("plot", x + plotL, y + plotT, plotW, plotH);
		}
		return super.focusBox();
	}

	@Override
	public boolean mouseClicked(double mx, double my, int button) {
		// Once accepted, every left click over the chart is consumed, even when it hits neither
		// the legend nor a selectable sample.
		if (!accepts() || button != 0 || !isOver(mx, my)) {
			return false;
		}
		refresh();
		int entry = legendAt(mx, my);
		if (entry >= 0) {
			toggle(entry);
			return true;
		}
		if (hasData && onSelect != null && inPlot((int) Math.floor(mx), (int) Math.floor(my))) {
			click();
			onSelect.accept(sampleAtX((int) Math.floor(mx)));
		}
		return true;
	}

	private void toggle(int index) {
		Series s = series.get(index);
		click();
		// shown() marks the data dirty, so range and spans rebuild; the callback receives the new
		// visibility.
		s.shown(!s.shown);
		if (onToggle != null) {
			onToggle.accept(s, s.shown);
		}
	}

	private void moveCursor(long to) {
		// A sample cursor and a lit legend entry are mutually exclusive.
		litLegend = -1;
		cursor = Math.max(firstKept(), Math.min(newest - 1, to));
	}

	@Override
	protected boolean activate() {
		if (!accepts()) {
			return false;
		}
		refresh();
		if (litLegend >= 0 && litLegend < series.size()) {
			toggle(litLegend);
			return true;
		}
		if (cursor != NONE && hasData && onSelect != null) {
			click();
			onSelect.accept(cursor);
			return true;
		}
		return false;
	}

	@Override
	public boolean keyPressed(InputKey key, boolean shift) {
		if (!accepts()) {
			return false;
		}
		refresh();
		switch (key) {
			case LEFT:
				if (!hasData) {
					return false;
				}
				// Without a cursor, the first left or right press lands on the newest sample;
				// moveCursor clamps to samples in view.
				moveCursor(cursor == NONE ? newest - 1 : cursor - 1);
				return true;
			case RIGHT:
				if (!hasData) {
					return false;
				}
				moveCursor(cursor == NONE ? newest - 1 : cursor + 1);
				return true;
			case HOME:
				if (!hasData) {
					return false;
				}
				moveCursor(firstKept());
				return true;
			case END:
				if (!hasData) {
					return false;
				}
				moveCursor(newest - 1);
				return true;
			case UP:
			case DOWN:
				if (!keysLegend()) {
					return false;
				}
				// The first press picks the first or last entry, later presses wrap with floorMod.
				int by = key == InputKey.DOWN ? 1 : -1;
				litLegend = litLegend < 0 ? (by > 0 ? 0 : series.size() - 1)
						: Math.floorMod(litLegend + by, series.size());
				cursor = NONE;
				return true;
			case ENTER:
			case SPACE:
				return activate();
			case ESCAPE:
				// Returns false when there is nothing to clear, so the key can act elsewhere.
				if (cursor == NONE && litLegend < 0) {
					return false;
				}
				cursor = NONE;
				litLegend = -1;
				return true;
			default:
				return false;
		}
	}
}
