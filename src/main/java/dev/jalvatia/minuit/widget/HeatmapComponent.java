package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.internal.Lists;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.function.DoubleFunction;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

/**
 * A grid of values drawn as a shade ramp: a square per cell, the ramp ending in the mark ink for
 * the largest. Two shapes share the class -- a plain grid ({@link #grid}), or a calendar of days
 * placed by weekday ({@link #calendar}), where months label the top and weekday names the left.
 *
 * <p>Cells can be read from the keyboard: the arrow keys move a cursor through the real cells,
 * shown by an outline and described under the grid with the cell's name and value.</p>
 *
 * <p>NaN is no data, drawn as a bare border. The range spans zero and every finite value unless
 * {@link #range} pins it. Grids too large to draw show only what fits and scroll -- a calendar
 * starts on its newest weeks.</p>
 */
public class HeatmapComponent extends BaseComponent {

  // -- Metrics -----------------------------------------------------------------------------------

  private static final int LINE = 10;
  /** Gap after a label, before what follows it. */
  private static final int LABEL_GAP = 3;
  private static final int FOOT_GAP = 2;
  /** Pitch never exceeds this -- past it cells read as loose stamps, not a heatmap. */
  private static final int MAX_PITCH = 13;
  /** Below this fitted pitch the cells are sized by height instead of by the whole grid. */
  private static final int MIN_READABLE = 4;
  /** Below this cell size a square is a single pixel -- a border would paint it solid. */
  private static final int MIN_PITCH = 3;
  /** Legend swatch size and stride. */
  private static final int SWATCH = 5;
  private static final int SWATCH_STEP = SWATCH + 1;
  /** Gap between legend words / readout and the swatch run. */
  private static final int RAMP_GAP = 3;
  private static final int DAYS = 7;
  /** The lowest shade still says "something". */
  private static final float RAMP_LOW = 0.35f;
  /** Drawn zeros are faint fills, not the same near-invisible cells no-data gets. */
  private static final int NOTHING_ALPHA = 20;
  private static final int NO_DATA_ALPHA = 48;

  /** Short month names for calendar labels -- {@link #monthNames} is the live list. */
  private static final List<String> MONTHS = List.of("Jan", "Feb", "Mar", "Apr",
      "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec");

  /** Short weekday names, Monday-first -- {@link #dayNames} is the live list. */
  private static final List<String> WEEKDAYS = List.of("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun");

  // -- Data --------------------------------------------------------------------------------------

  /** Calendar mode places by weekday from {@link #start}; the grid is plain rows and columns. */
  private boolean isCalendar;

  private int rows;
  private int cols;
  /** row * cols + col; NaN is no data. Calendar: weekday rows, one column per week. */
  private double[] values = new double[0];
  private LocalDate start;
  private DayOfWeek firstDay = DayOfWeek.MONDAY;
  /** Blank leading cells so {@link #start} lands on its weekday row. */
  private int offset;
  private List<String> rowNames = List.of();
  private List<String> colNames = List.of();
  /** The live month names -- the {@link #MONTHS} default becomes a {@link Words}-resolved copy. */
  private java.util.List<String> monthNames = MONTHS;
  /** The live weekday names -- {@link #WEEKDAYS} default likewise resolved. */
  private java.util.List<String> dayNames = WEEKDAYS;
  private int fixedCell;
  private int levels = 5;
  private boolean hasRange;
  private double rangeLo, rangeHi;
  private String less = "", more = "";
  private String unit = "", noData = "-", emptyText;
  /** Whether the footer (readout and ramp) is drawn where there is room -- on by default, off to
   *  give a grid the bottom line. */
  private boolean footer = true;
  private DoubleFunction<String> valueFormat;
  private IntFunction<String> cellName;
  private IntConsumer onSelect;

  // -- Derived (lazy) ----------------------------------------------------------------------------

  private boolean dataDirty = true, layoutDirty = true;
  /** A fresh {@link #calendar} snaps to the newest days once on first layout; after that the
   *  view is the caller's -- resizing must not yank it back to the end. */
  private boolean freshCalendar;
  private int laidW = -1, laidH = -1;
  private byte[] shade = new byte[0];   // -1 no data, 0 nothing, else 1..levels-1
  private double lo, hi;
  private int pitch, cell;
  private int gridX, gridY, visCols, visRows, firstCol, firstRow;
  private boolean showTop, showLeft, showFoot;
  private int leftW;
  /** Label decimation -- 1 when everything fits, more when the pane is too small for all. */
  private int rowStride = 1, colStride = 1;
  private int[] monthCols = new int[0];
  private String[] monthText = new String[0];
  private int[] monthW = new int[0];
  /** Measured column label widths. */
  private int[] colW = new int[0];
  private int lessW;
  /** The row labels in play, resolved and ellipsized. */
  private String[] rowText = new String[0];
  private String lessText = "", moreText = "";
  private int rampX;
  private boolean rampShown;
  private int readoutW;

  // -- Paint -------------------------------------------------------------------------------------

  private Palette rampFor;
  private boolean rampActive;
  private int[] ramp = new int[0];
  /** Packed cell rectangles (x0, y0, x1, y1, argb) -- reused across frames. */
  private int[] cellRects = new int[0];
  private int noDataInk;

  // -- Cursor ------------------------------------------------------------------------------------

  private int cursorCol = -1, cursorRow = -1;
  private int hoverCol = -1, hoverRow = -1;

  // -- Readout cache -----------------------------------------------------------------------------

  private int readFor = -2, readW = -1;
  private String readText = "", readWhole = "";

  // -- Tooltip cache -----------------------------------------------------------------------------

  private int tipFor = -2;
  private List<String> tip;

  /** An empty grid; size it with {@link #grid} or {@link #calendar}. */
  public HeatmapComponent(Box box) {
    super(box);
  }

  /**
   * A plain grid, {@code values} row-major.
   * A short array leaves the tail cells empty rather than borrowing the first ones' data.
   */
  public HeatmapComponent grid(int rows, int cols, double... values) {
    this.isCalendar = false;
    // Negative sizes become 0, an empty grid.
    this.rows = Math.max(0, rows);
    this.cols = Math.max(0, cols);
    // The array is held as given, not copied. Changes made to it in place show only after
    // refresh().
    this.values = values == null ? new double[0] : values;
    this.offset = 0;
    changed();
    return this;
  }

  /**
   * A calendar from {@code startDate}, one value per day: weekday rows, one column per week,
   * month labels at the top. Too many weeks to fit and it first shows the most recent, newest at
   * the right edge.
   */
  public HeatmapComponent calendar(LocalDate startDate, double... perDay) {
    this.isCalendar = true;
    this.start = startDate;
    this.values = perDay == null ? new double[0] : perDay;
    this.rows = DAYS;
    placeCalendar();
    this.freshCalendar = true;
    changed();
    return this;
  }

  private void placeCalendar() {
    // Blank cells before the start day, always 0..6. A Wednesday start under Monday-first rows
    // gives 2; a Monday start under Sunday-first rows gives floorMod(-6, 7) = 1.
    offset = Math.floorMod(start.getDayOfWeek().getValue() - firstDay.getValue(), DAYS);
    // Weeks needed to cover the lead blanks plus every day, rounded up: offset 2 and 10 days give
    // (2 + 10 + 6) / 7 = 2 columns. No data gives 0 columns, not a column of lead blanks alone.
    cols = values.length == 0 ? 0 : (offset + values.length + DAYS - 1) / DAYS;
  }

  /** Which weekday starts the calendar's rows. Only meaningful for a calendar. */
  public HeatmapComponent firstDay(DayOfWeek day) {
    this.firstDay = day;
    // Only a calendar has a start to place from, so a plain grid keeps its offset of 0.
    if (isCalendar) placeCalendar();
    changed();
    return this;
  }

  /** Labels for a grid's rows, one each. Ignored by a calendar, whose rows are weekdays. */
  public HeatmapComponent rowLabels(List<String> names) {
    this.rowNames = Lists.labels(names);
    layoutDirty = true;
    return this;
  }

  /** Labels for a grid's columns; a calendar's come from the dates. */
  public HeatmapComponent colLabels(List<String> names) {
    this.colNames = Lists.labels(names);
    layoutDirty = true;
    return this;
  }

  /**
   * Month names, January first, for the calendar's month labels. Ignored by a list that is not
   * exactly twelve.
   */
  public HeatmapComponent monthNames(List<String> names) {
    // Any other size is ignored without notice and the current names stay.
    if (names != null && names.size() == 12) {
      this.monthNames = Lists.labels(names);
      changed();
    }
    return this;
  }

  /**
   * Weekday names, Monday first, for the calendar's row labels. Ignored by a list that is not
   * exactly seven.
   */
  public HeatmapComponent dayNames(List<String> names) {
    if (names != null && names.size() == DAYS) {
      this.dayNames = Lists.labels(names);
      changed();
    }
    return this;
  }

  /** Resolves the default month and weekday names through {@code words}; names set by the
   *  caller are kept. */
  @Override
  void words(Words words) {
    // The identity test swaps only the untouched defaults. Once resolved, the names are no longer
    // the constants, so later calls keep them.
    if (monthNames == MONTHS) {
      monthNames = List.of(names(words, "minuit.month.short", MONTHS.toArray(new String[0])));
    }
    if (dayNames == WEEKDAYS) {
      dayNames = List.of(names(words, "minuit.day.short", WEEKDAYS.toArray(new String[0])));
    }
    changed();
  }

  /** Fix the cell edge so a value always lands on the same square; 0 sizes them to fit. */
  public HeatmapComponent cell(int px) {
    this.fixedCell = Math.max(0, px);
    layoutDirty = true;
    return this;
  }

  /** Shade steps for the ramp, 2 -- 32, clamped there: a heatmap read by colour has only so
   *  many steps worth drawing, and past it adjacent levels stop being told apart. */
  public HeatmapComponent levels(int n) {
    this.levels = Math.max(2, Math.min(32, n));
    rampFor = null;
    changed();
    return this;
  }

  /** Pin the value range, so two grids shade identically. */
  public HeatmapComponent range(double min, double max) {
    // An invalid pin (NaN, infinite or max <= min) falls back to the data's own range.
    this.hasRange = Double.isFinite(min) && Double.isFinite(max) && max > min;
    this.rangeLo = min;
    this.rangeHi = max;
    changed();
    return this;
  }

  /** Words for the ramp's quiet and busy ends: "Less ... More". Either may be empty. */
  public HeatmapComponent legendWords(String lessText, String moreText) {
    this.less = lessText == null ? "" : lessText;
    this.more = moreText == null ? "" : moreText;
    layoutDirty = true;
    return this;
  }

  /** Draw the footer (the readout and the shade ramp) where there is room -- on by default.
   *  Turned off, its band goes to the grid. */
  public HeatmapComponent footer(boolean shown) {
    this.footer = shown;
    layoutDirty = true;
    return this;
  }

  /** Appended to a finite value in the readout, e.g. " logs". */
  public HeatmapComponent unit(String logs) {
    this.unit = logs == null ? "" : logs;
    // Only the cached texts go stale. Shades and layout do not depend on the unit.
    this.readFor = -2;
    this.tipFor = -2;
    return this;
  }

  /** Formats a value for the readout, in place of the plain number. */
  public HeatmapComponent valueFormat(DoubleFunction<String> f) {
    this.valueFormat = f;
    this.readFor = -2;
    this.tipFor = -2;
    return this;
  }

  /** The name a cell carries in the readout, in place of "row / column" or the date.
   *  Returns the cell's name, or null where it has none. */
  public HeatmapComponent cellName(IntFunction<String> f) {
    this.cellName = f;
    this.readFor = -2;
    this.tipFor = -2;
    return this;
  }

  /** What a missing cell reads as in the readout -- "-" by default. */
  public HeatmapComponent noDataText(String t) {
    this.noData = t == null ? "" : t;
    this.readFor = -2;
    this.tipFor = -2;
    return this;
  }

  /** Words when there is no table yet -- silence reads as a crash. */
  public HeatmapComponent emptyText(String text) {
    this.emptyText = text;
    return this;
  }

  /** Fired with the data index when a cell is selected, by click or by Enter or Space on the
   *  cursor. */
  public HeatmapComponent onSelect(IntConsumer handler) {
    this.onSelect = handler;
    return this;
  }

  /** Going inactive drops the cursor. */
  @Override
  public HeatmapComponent active(boolean on) {
    super.active(on);
    // A component made inactive again starts with no cursor.
    if (!on) {
      cursorCol = -1;
      cursorRow = -1;
    }
    return this;
  }

  // -- Tooltip -------------------------------------------------------------------------------------

  @Override
  public HeatmapComponent tooltip(String... lines) {
    super.tooltip(lines);
    return this;
  }

  /** Refresh after the value array was mutated in place (callers pushing live counts would not
   *  otherwise see a repaint -- the paint cache reuses the same shades). */
  public void refresh() {
    changed();
  }

  private void changed() {
    dataDirty = true;
    layoutDirty = true;
    readFor = -2;
    tipFor = -2;
  }

  // -- Public reads ------------------------------------------------------------------------------

  /** Calendar weeks or grid columns in the data. */
  public int columns() {
    return cols;
  }

  /** Calendar always 7; grid rows as given. */
  public int rowCount() {
    return rows;
  }

  /** Data index at column/row, or -1 for a blank calendar lead cell or past the data's end. */
  public int indexAt(int col, int row) {
    if (col < 0 || row < 0 || col >= cols || row >= rows) return -1;
    // A calendar is column-major (seven days per week column) and is shifted back by the lead
    // blanks, so with offset 2 the cells (0, 0) and (0, 1) come out negative and read as -1.
    int i = isCalendar ? col * DAYS + row - offset : row * cols + col;
    return i < 0 || i >= values.length ? -1 : i;
  }

  /** Shade level 0..levels-1 (0 = the quiet end), or -1 for no data / out of range. */
  public int levelOf(int index) {
    settle();
    return index < 0 || index >= shade.length ? -1 : shade[index];
  }

  /**
   * Where a cell will draw, in screen pixels, under the current scroll. Settled first so a
   * resize answers from the current grid rather than a stale pitch.
   */
  Box cellBox(int col, int row) {
    settle();
    return new Box("cell", gridX + (col - firstCol) * pitch,
        gridY + (row - firstRow) * pitch, cell, cell);
  }

  /**
   * The column under a screen point, or -1. Clamped to what is drawn: a column scrolled out of
   * view is "nothing under the pointer", not a guess snapped onto it.
   */
  int colAt(double mx, double my) {
    settle();
    if (pitch <= 0 || mx < gridX || my < gridY) return -1;
    // Cells past the visible window give -1, never a scrolled-out column.
    int dc = (int) Math.floor((mx - gridX) / pitch);
    int dr = (int) Math.floor((my - gridY) / pitch);
    return dc < visCols && dr < visRows ? firstCol + dc : -1;
  }

  /** The row under a screen point, or -1 -- the row half of {@link #colAt}. */
  int rowAt(double mx, double my) {
    settle();
    if (pitch <= 0 || mx < gridX || my < gridY) return -1;
    int dc = (int) Math.floor((mx - gridX) / pitch);
    int dr = (int) Math.floor((my - gridY) / pitch);
    return dc < visCols && dr < visRows ? firstRow + dr : -1;
  }

  /** The leftmost visible column, settled. */
  int firstColumn() {
    settle();
    return firstCol;
  }

  /** Columns visible at once -- a scrolled grid shows a window onto its columns. */
  int visibleColumns() {
    settle();
    return visCols;
  }

  /** The cursor cell -- -1, -1 before the keyboard first reaches it. Read back by
   *  {@link #focusBox}. */
  public int cursorColumn() {
    return cursorCol;
  }

  public int cursorRow() {
    return cursorRow;
  }

  /** Whether the readout line is drawn at the current size. Settled first. */
  boolean footerShows() {
    settle();
    return showFoot;
  }

  /**
   * Whether any header labels -- months, weekdays, column names -- are drawn at the current size.
   */
  boolean labelsShow() {
    settle();
    return showTop || showLeft;
  }

  /** Full readable reading for a value index -- the name and the number, whole. Empty for an
   *  out-of-range index. */
  public String describe(int index) {
    if (index < 0 || index >= values.length) return "";
    double v = values[index];
    String num = Double.isFinite(v)
        ? (valueFormat != null ? valueFormat.apply(v) : DataLook.number(v)) + unit : noData;
    return name(index) + ": " + num;
  }

  private String name(int index) {
    if (cellName != null) {
      String named = cellName.apply(index);
      return named == null ? "" : named;
    }
    // With no cellName, a calendar day reads as its ISO date, e.g. 2-01-style year-month-day text
    // from LocalDate.
    if (isCalendar) return start.plusDays(index).toString();
    // Row-major split: with 5 columns, index 12 is row 2, column 2, shown 1-based as 3 / 3.
    int r = cols <= 0 ? 0 : index / cols, c = cols <= 0 ? 0 : index % cols;
    String rn = r < rowNames.size() ? rowNames.get(r) : Integer.toString(r + 1);
    String cn = c < colNames.size() ? colNames.get(c) : Integer.toString((c + 1));
    return rn + " / " + cn;
  }

  // -- Derived recompute -------------------------------------------------------------------------

  private void settle() {
    if (dataDirty) {
      dataDirty = false;
      shades();
    }
    // Layout also reruns whenever the box size changed since the last layout.
    if (layoutDirty || laidW != w || laidH != h) {
      layoutDirty = false;
      laidW = w;
      laidH = h;
      layout();
    }
  }

  private void shades() {
    // Reallocated only when the length changes, so an array mutated in place and passed to
    // refresh() reuses the buffer.
    if (shade.length != values.length) shade = new byte[values.length];
    // The range starts at zero, so it always spans zero: all-positive data is shaded from 0, not
    // from its own minimum. With all zeros, hi <= lo and every finite cell gets level 0.
    lo = 0d;
    hi = 0d;
    if (hasRange) {
      lo = rangeLo;
      hi = rangeHi;
    } else {
      for (double v : values) {
        if (Double.isFinite(v)) {
          lo = Math.min(lo, v);
          hi = Math.max(hi, v);
        }
      }
    }
    for (int i = 0; i < values.length; i++) {
      double v = values[i];
      if (!Double.isFinite(v)) {
        shade[i] = -1;
      } else if (v <= lo || hi <= lo) {
        shade[i] = 0;
      } else {
        // The clamp matters only for a pinned range, where values past rangeHi take the top level.
        // With levels 5 and range 0..10, a 1 gives ceil(0.4) = 1 and a 10 gives 4.
        double frac = Math.min(1d, (v - lo) / (hi - lo));
        // Ceil so any value above the low end gets at least level 1 -- level 0 is for the low end.
        shade[i] = (byte) Math.max(1, Math.min(levels - 1, (int) Math.ceil(frac * (levels - 1))));
      }
    }
    // Month labels follow the data, start and names, and all of these go through changed().
    if (isCalendar) monthLabels();
  }

  private void monthLabels() {
    int n = 0;
    // A month has at least 28 days, so this bounds the months a range can touch. The n <
    // cols1.length test in the loop stops at this bound either way.
    int[] cols1 = new int[values.length / 28 + 2];
    String[] text = new String[cols1.length];
    // Starting from the 1st of the start's month makes the first pass cover that month. After it,
    // d is always a 1st.
    LocalDate d = start.withDayOfMonth(1);
    LocalDate end = start.plusDays(values.length);
    boolean first = true;
    while (d.isBefore(end) && n < cols1.length) {
      // The first label sits at the range's own start, not at its month's 1st.
      LocalDate lab = first ? start : d;
      first = false;
      // The week column holding the label's day: offset 2 and a day 12 days after start give (2 +
      // 12) / 7 = column 2.
      cols1[n] = (offset + (int) (lab.toEpochDay() - start.toEpochDay())) / DAYS;
      text[n] = monthNames.get(lab.getMonthValue() - 1);
      n++;
      d = d.plusMonths(1);
    }
    monthCols = java.util.Arrays.copyOf(cols1, n);
    monthText = java.util.Arrays.copyOf(text, n);
    monthW = new int[n];
    for (int i = 0; i < n; i++) monthW[i] = TextMeasure.width(monthText[i]);
  }

  private void layout() {
    Draw measure = TextMeasure.draw();
    boolean hasTop = isCalendar ? cols > 0 : !colNames.isEmpty();
    boolean hasLeft = isCalendar ? cols > 0 : !rowNames.isEmpty();
    // A top label line needs at least 34 pixels of height, and the footer needs 40 by 60.
    showTop = hasTop && h >= 34;
    showFoot = footer && h >= 40 && w >= 60;
    int footH = showFoot ? LINE + FOOT_GAP : 0;
    int topH = showTop ? LINE : 0;

    // Left labels only where they fit -- a narrow pane drops them rather than drawing
    // fragments (hover/keyboard still name the row).
    showLeft = hasLeft && w >= 70;
    leftW = 0;
    if (showLeft) {
      int widest = 0;
      if (isCalendar) for (int i = 0; i < DAYS; i++) widest = Math.max(widest, TextMeasure.width(dayNames.get(i)));
      else for (String r : rowNames) widest = Math.max(widest, TextMeasure.width(r));
      // The label column takes at most a third of the width, plus the gap.
      leftW = Math.min(widest, w / 3) + LABEL_GAP;
    }

    int gw = Math.max(0, w - leftW), gh = Math.max(0, h - topH - footH);
    // Returns before gridX, gridY and the scroll are set. Every reader checks pitch or visCols
    // first.
    if (rows <= 0 || cols <= 0) {
      pitch = 0;
      cell = 0;
      visCols = 0;
      visRows = 0;
      return;
    }
    if (fixedCell > 0) {
      // The fixed size is the square itself. The extra pixel is the gap.
      pitch = fixedCell + 1;
    } else {
      // Example: a 200 x 70 grid area for a 53-week calendar gives min(200 / 53, 70 / 7) = 3,
      // below MIN_READABLE. The height rule then gives pitch 10, and 20 of the 53 columns show and
      // the rest scroll.
      int fit = Math.min(gw / cols, gh / rows);
      if (fit >= MIN_READABLE) {
        // The whole grid fits: cells as large as fit, up to MAX_PITCH.
        pitch = Math.min(MAX_PITCH, fit);
      } else {
        // Too small for the whole grid: size by height, at least MIN_PITCH, narrowed only as far
        // as a few columns need; the rest scrolls.
        pitch = Math.max(MIN_PITCH, Math.min(MAX_PITCH, gh / rows));
        // Shrinks the pitch so at least min(cols, 8) columns fit across, but never below
        // MIN_PITCH.
        pitch = Math.max(MIN_PITCH, Math.min(pitch, gw / Math.max(1, Math.min(cols, 8))));
      }
    }
    // One pixel of gap between cells.
    cell = Math.max(1, pitch - 1);
    // Zero when the area is narrower or shorter than one pitch, and render then draws no cells.
    visCols = Math.min(cols, gw / pitch);
    visRows = Math.min(rows, gh / pitch);
    gridX = x + leftW;
    gridY = y + topH;
    // The newest weeks are placed at the right edge once only. Later layouts keep whatever scroll
    // the user left.
    if (freshCalendar) { freshCalendar = false; firstCol = cols - visCols; }
    // Clamped after each layout so a resize cannot leave the window past the last column. With
    // everything visible this is 0.
    firstCol = Math.max(0, Math.min(cols - visCols, firstCol));
    firstRow = Math.max(0, Math.min(rows - visRows, firstRow));

    // Label decimation: stride labels so they stay legible instead of overlapping. The
    // top stride is measured from the WIDEST column's label, so any shown column's
    // label clears the next. Cursor + readout always identify the true row/column.
    rowStride = Math.max(isCalendar ? 2 : 1, (LINE + pitch - 1) / pitch);
    colStride = 1;
    if (showLeft) {
      // Ellipsized once, here: the label column is a fixed width however long the names get.
      int n = isCalendar ? DAYS : rowNames.size();
      if (rowText.length != n) rowText = new String[n];
      for (int r = 0; r < n; r++) {
        // Calendar rows are weekday names, rotated by any non-Monday firstDay.
        String text = isCalendar ? dayNames.get(Math.floorMod(firstDay.getValue() - 1 + r, DAYS))
            : rowNames.get(r);
        rowText[r] = measure.ellipsize(text, leftW - LABEL_GAP);
      }
    }
    if (!isCalendar && showTop) {
      int maxW = 0;
      // Indexed by column and rebuilt only for a labelled grid, the same case in which drawLabels
      // reads it.
      colW = new int[colNames.size()];
      for (int c = 0; c < colW.length; c++) { colW[c] = TextMeasure.width(colNames.get(c)); maxW = Math.max(maxW, colW[c]); }
      // Every ceil((widest + gap) / pitch)-th column: a widest label of 20 at pitch 10 gives (20 +
      // 3 + 9) / 10 = 3.
      colStride = Math.max(1, (maxW + LABEL_GAP + pitch - 1) / pitch);
    }
    layoutFooter(measure);
  }

  private void layoutFooter(Draw measure) {
    rampShown = false;
    readoutW = w;
    if (!showFoot) return;
    // Five levels make 5 * 6 - 1 = 29 pixels, since the last swatch has no trailing gap.
    int swatchW = levels * SWATCH_STEP - 1;
    int wordsW = (less.isEmpty() ? 0 : TextMeasure.width(less) + RAMP_GAP)
        + (more.isEmpty() ? 0 : TextMeasure.width(more) + RAMP_GAP);
    // Words are garnish -- drop them before the ramp, and never give them the lion's share
    // on a pane where both cannot coexist.
    boolean words = swatchW + wordsW <= w * 3 / 5;
    int need = swatchW + (words ? wordsW : 0);
    // Then the whole ramp is dropped if what remains needs more than 120 pixels (half the width
    // plus 20), and the readout keeps the full width.
    if (need > w / 2 + 20) return;
    rampShown = true;
    lessText = words ? less : "";
    moreText = words ? more : "";
    lessW = lessText.isEmpty() ? 0 : TextMeasure.width(lessText);
    rampX = x + w - need;
    // The readout stops 6 pixels short of the ramp.
    readoutW = Math.max(0, w - need - 6);
  }

  // -- Paint -------------------------------------------------------------------------------------

  private void paintRamp(Palette p) {
    // Rebuilt only when the palette, the active state or the level count changes. levels() clears
    // rampFor so this check fails.
    if (rampFor == p && rampActive == active() && ramp.length == levels) return;
    rampFor = p;
    rampActive = active();
    if (ramp.length != levels) ramp = new int[levels];
    int back = DataLook.back(p);
    // The busy end: the mark ink, repaired to readable contrast against the back.
    int top = Ink.readable(p, p.markInk(), DataLook.back(p), 3.0);
    // Shade ramp: base fill at the quiet end -> the one contrast-repaired ink at the busy end.
    int low = Shapes.mix(back, top, RAMP_LOW);
    // Level 0 is the low end (a measured nothing) -- faint, but drawn,
    // so it reads differently from "no data".
    ramp[0] = Shapes.alpha(DataLook.opaque(Ink.on(p, back)), NOTHING_ALPHA);
    for (int i = 1; i < levels; i++) {
      // Level 1 sits at the low mix and the last level at the full ink. For 5 levels, tt is 0,
      // 1/3, 2/3 and 1. With 2 levels, level 1 is the full ink.
      float tt = levels <= 2 ? 1f : (i - 1f) / (levels - 2f);
      int color = Shapes.mix(low, top, tt);
      ramp[i] = active() ? color : DataLook.faded(p, color);
    }
    noDataInk = Shapes.alpha(DataLook.opaque(Ink.on(p, back)), NO_DATA_ALPHA);
  }

  @Override
  protected void render(Draw d, Theme t, int mx, int my, boolean hov) {
    settle();
    Palette p = t.palette();
    paintRamp(p);

    hoverCol = hoverRow = -1;
    if (visCols <= 0 || visRows <= 0) {
      // The empty text is shown only when there is no grid at all. A grid merely too small for one
      // cell draws nothing.
      if (cols <= 0 || rows <= 0) RowLook.drawEmpty(d, p, emptyText, active(), x, y, w, h);
      return;
    }

    if (active() && hov && settled()) {
      int dc = colAt(mx, my), dr = rowAt(mx, my);
      if (dc >= 0 && dr >= 0 && indexAt(dc, dr) >= 0) { hoverCol = dc; hoverRow = dr; }
    }
    drawLabels(d, p);

    // All cells go out as one batched fill.
    int c1 = firstCol + visCols, r1 = firstRow + visRows;
    int n = 0;
    int[] r = cellRects;
    int noD = noDataInk;
    for (int row = firstRow; row < r1; row++) {
      int y0 = gridY + (row - firstRow) * pitch;
      for (int col = firstCol; col < c1; col++) {
        int i = indexAt(col, row);
        // Blank lead days and cells past the data draw nothing at all, not even the no-data
        // border.
        if (i < 0) continue;
        int level = shade[i];
        int x0 = gridX + (col - firstCol) * pitch;
        // Room for the up to four rects one cell takes.
        if (r.length < (n + 4) * 5) {
          r = java.util.Arrays.copyOf(r, Math.max(r.length * 2, 320));
          cellRects = r;
        }
        if (level >= 0) {
          n = rect(r, n, x0, y0, x0 + cell, y0 + cell, ramp[level]);
        } else if (cell >= MIN_PITCH) {
          // NO DATA is not an empty shade cell -- a faint fill would read as a measured zero.
          // Border only (four edges).
          n = rect(r, n, x0, y0, x0 + cell, y0 + 1, noD);
          n = rect(r, n, x0, y0 + cell - 1, x0 + cell, y0 + cell, noD);
          n = rect(r, n, x0, y0 + 1, x0 + 1, y0 + cell - 1, noD);
          n = rect(r, n, x0 + cell - 1, y0 + 1, x0 + cell, y0 + cell - 1, noD);
        }
      }
    }
    if (n > 0) d.fills(r, n);

    int ink = active() ? Ink.on(p, DataLook.back(p)) : p.disabledText();
    // The cursor is outlined before the hover, so on a shared cell the hover ink shows.
    if (focused() && active() && cursorCol >= 0) mark(d, cursorCol, cursorRow, Ink.soft(p, DataLook.back(p)));
    if (hoverCol >= 0) mark(d, hoverCol, hoverRow, ink);

    if (showFoot) drawFooter(d, p);
  }

  /** Writes rect {@code n} into the packed array and returns the next rect's number. */
  private static int rect(int[] r, int n, int x0, int y0, int x1, int y1, int argb) {
    int off = n * 5;
    r[off] = x0;
    r[off + 1] = y0;
    r[off + 2] = x1;
    r[off + 3] = y1;
    r[off + 4] = argb;
    return n + 1;
  }

  /** Outline one cell, if it is on screen. */
  private void mark(Draw d, int col, int row, int color) {
    if (col < firstCol || col >= firstCol + visCols || row < firstRow || row >= firstRow + visRows) return;
    int cx = gridX + (col - firstCol) * pitch;
    int cy = gridY + (row - firstRow) * pitch;
    // One pixel outside the square, in the gap, so the outline does not cover the shade.
    DataLook.outline(d, cx - 1, cy - 1, cell + 2, cell + 2, color);
  }

  private void drawLabels(Draw d, Palette p) {
    int ink = active() ? Ink.soft(p, DataLook.back(p)) : p.disabledText();
    if (showLeft && rowText.length > 0)
      for (int row = firstRow; row < firstRow + visRows && row < rowText.length; row++) {
        // Decimated by absolute row, so a label stays on its row while scrolling.
        if (row % rowStride != 0) continue;
        int cy = gridY + (row - firstRow) * pitch;
        d.text(rowText[row], x, cy + (cell - 8) / 2 + 1, ink);
      }
    if (!showTop) return;
    if (isCalendar) {
      int lastX = Integer.MIN_VALUE;
      for (int i = 0; i < monthCols.length; i++) {
        int col = monthCols[i];
        if (col < firstCol || col >= firstCol + visCols) continue;
        int cx = gridX + (col - firstCol) * pitch;
        // Drop a label that would crowd the NEXT one too, not only the previous.
        boolean crowded = i + 1 < monthCols.length
            && gridX + (monthCols[i + 1] - firstCol) * pitch < cx + monthW[i] + 2;
        // Skips a label that overlaps the previous one, crowds the next, or would run past the
        // right edge.
        if (cx < lastX || crowded || cx + monthW[i] > x + w) continue;
        d.text(monthText[i], cx, y, ink);
        lastX = cx + monthW[i] + LABEL_GAP;
      }
    } else {
      for (int c = firstCol; c < firstCol + visCols && c < colNames.size(); c++) {
        if (c % colStride != 0) continue;
        String name = colNames.get(c);
        int cx = gridX + (c - firstCol) * pitch;
        // Centred over its cell, then clamped to the pane: a 30-pixel label over a cell at the
        // left edge starts at x, not before it.
        int tx = Math.max(x, Math.min(x + w - colW[c], cx + cell / 2 - colW[c] / 2));
        d.text(name, tx, y, ink);
      }
    }
  }

  private void drawFooter(Draw d, Palette p) {
    int ink = active() ? Ink.soft(p, DataLook.back(p)) : p.disabledText();
    // The footer sits on the bottom line of the box.
    int ly = y + h - LINE + 1;
    // Readout: hover wins, the cursor follows after; cached, truncation paid per change.
    int idx = hoverCol >= 0 ? indexAt(hoverCol, hoverRow)
        : focused() && active() && cursorCol >= 0 ? indexAt(cursorCol, cursorRow) : -1;
    if (idx >= 0) {
      // changed() and the text setters reset readFor to -2, which no index matches, so the next
      // draw rebuilds the text.
      if (readFor != idx || readW != readoutW) {
        readFor = idx;
        readW = readoutW;
        readWhole = describe(idx);
        readText = TextMeasure.draw().ellipsize(readWhole, readoutW);
      }
      d.text(readText, x, ly, active() ? Ink.on(p, DataLook.back(p)) : p.disabledText());
    }
    if (!rampShown) return;
    int rx = rampX;
    if (!lessText.isEmpty()) { d.text(lessText, rx, ly, ink); rx += lessW + RAMP_GAP; }
    int sy = ly + 1;
    for (int i = 0; i < levels; i++) {
      d.fill(rx, sy, rx + SWATCH, sy + SWATCH, ramp[i]);
      rx += SWATCH_STEP;
    }
    // Takes back the gap the loop added after the last swatch.
    if (!moreText.isEmpty()) { rx -= 1; d.text(moreText, rx + RAMP_GAP, ly, ink); }
  }

  // -- Tooltip -------------------------------------------------------------------------------------

  @Override
  public java.util.List<String> tooltipAt(double mx, double my) {
    if (!visible()) return null;
    if (active()) {
      int dc = colAt(mx, my), dr = rowAt(mx, my);
      int i = dc >= 0 && dr >= 0 ? indexAt(dc, dr) : -1;
      if (i >= 0) {
        // One list per hovered index, rebuilt after any change resets tipFor.
        if (tipFor != i || tip == null) { tipFor = i; tip = List.of(describe(i)); }
        return tip;
      }
    }
    // Outside a real cell, the plain tooltip set on the component applies.
    return super.tooltipAt(mx, my);
  }

  // -- Keyboard ------------------------------------------------------------------------------------

  private boolean accepts() {
    return visible() && active() && settled();
  }

  @Override
  protected boolean takesFocus() {
    return visible() && active();
  }

  @Override
  protected boolean navigable() {
    return accepts() && values.length > 0 && cols > 0;
  }

  /** The cursor cell, not the whole grid -- so the focus ring tracks what you are reading. */
  @Override
  protected Box focusBox() {
    settle();
    // Falls back to the whole component while the cursor is unset or scrolled out of view.
    if (cursorCol < 0 || cursorCol < firstCol || cursorCol >= firstCol + visCols
        || cursorRow < firstRow || cursorRow >= firstRow + visRows)
      return super.focusBox();
    return new Box("cell", gridX + (cursorCol - firstCol) * pitch,
        gridY + (cursorRow - firstRow) * pitch, cell, cell);
  }

  /** Corner 0 while the focus box is the cursor cell. */
  @Override
  protected int focusCorner() {
    return cursorCol >= 0 ? 0 : super.focusCorner();
  }

  @Override
  public boolean mouseClicked(double mx, double my, int button) {
    // Only the primary button (0) selects.
    if (!accepts() || button != 0 || !isOver(mx, my)) return false;
    int dc = colAt(mx, my), dr = rowAt(mx, my);
    int i = dc >= 0 && dr >= 0 ? indexAt(dc, dr) : -1;
    // A blank calendar lead cell or a cell past the data's end is no cell -- the click is
    // swallowed, not passed on to whatever sits underneath the grid.
    if (i < 0) return true;
    cursorCol = dc;
    cursorRow = dr;
    // The cursor moves on any real cell. The click sound and the callback need a handler.
    if (onSelect != null) {
      click();
      onSelect.accept(i);
    }
    return true;
  }

  @Override
  public boolean mouseScrolled(double mx, double my, double delta) {
    if (!visible() || !settled() || !isOver(mx, my)) return false;
    settle();
    // Positive delta scrolls back toward row or column 0.
    int dir = delta > 0 ? -1 : 1;
    // One wheel axis per grid: rows first, then columns.
    if (visRows < rows) {
      firstRow = Math.max(0, Math.min(rows - visRows, firstRow + dir));
      return true;
    }
    if (visCols < cols) {
      firstCol = Math.max(0, Math.min(cols - visCols, firstCol + dir));
      return true;
    }
    return false;
  }

  private void moveCursor(int col, int row) {
    col = Math.max(0, Math.min(cols - 1, col));
    row = Math.max(0, Math.min(rows - 1, row));
    // The target is clamped to the grid first. If that cell is blank (a lead day, or past the last
    // day), the key does nothing. HOME on a row whose first week is blank therefore leaves the
    // cursor where it was.
    if (indexAt(col, row) < 0) return;            // walk only real cells -- no dead stops
    cursorCol = col;
    cursorRow = row;
    // Keep the cursor on screen, scrolling just far enough along either axis.
    if (col < firstCol) firstCol = col;
    else if (col >= firstCol + visCols) firstCol = col - visCols + 1;
    if (row < firstRow) firstRow = row;
    else if (row >= firstRow + visRows) firstRow = row - visRows + 1;
  }

  /** The first arrow on an unset cursor lands on the last real cell in view -- for a calendar,
   *  the newest day shown. */
  private void startCursor() {
    // Scans columns right to left and rows bottom to top, so the first real cell found is the last
    // one in view.
    for (int c = firstCol + visCols - 1; c >= firstCol; c--)
      for (int row = firstRow + visRows - 1; row >= firstRow; row--)
        if (indexAt(c, row) >= 0) { cursorCol = c; cursorRow = row; return; }
  }

  @Override
  protected boolean activate() {
    // Selects the cursor cell; with no cursor the key is left to others.
    if (!accepts() || cursorCol < 0) return false;
    int i = indexAt(cursorCol, cursorRow);
    if (i >= 0 && onSelect != null) {
      click();
      onSelect.accept(i);
    }
    // Enter and Space are consumed whenever a cursor exists, with or without a handler.
    return true;
  }

  @Override
  public boolean keyPressed(InputKey key, boolean shift) {
    // settle() runs first so that cursor moves use the current pitch and window.
    if (!accepts() || values.length == 0 || cols <= 0) return false;
    settle();
    if (key == InputKey.ENTER || key == InputKey.SPACE) return activate();
    if (key == InputKey.ESCAPE) {
      // With no cursor, Escape is left for others, such as closing a surrounding screen.
      if (cursorCol < 0) return false;
      cursorCol = cursorRow = -1;
      return true;
    }
    boolean move = key == InputKey.LEFT || key == InputKey.RIGHT || key == InputKey.UP
        || key == InputKey.DOWN || key == InputKey.HOME || key == InputKey.END;
    if (!move) return false;
    // The first arrow only places the cursor. It is consumed even if no real cell is in view and
    // the cursor stays unset.
    if (cursorCol < 0) { startCursor(); return true; }
    switch (key) {
      case LEFT -> moveCursor(cursorCol - 1, cursorRow);
      case RIGHT -> moveCursor(cursorCol + 1, cursorRow);
      case UP -> moveCursor(cursorCol, cursorRow - 1);
      case DOWN -> moveCursor(cursorCol, cursorRow + 1);
      case HOME -> moveCursor(0, cursorRow);
      default -> moveCursor(cols - 1, cursorRow);   // END
    }
    return true;
  }
}
