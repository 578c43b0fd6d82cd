package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Glide;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.Slide;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Date;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/// A month calendar with paging, a selected day, and optional range selection.
///
/// The month pages with [Icon#PREV] on the left and [Icon#NEXT] on the right of the title. Paging does not move
/// the selection. Weekdays and outside-month days are generated from the week-start day and the month length.
///
/// Selection is one day, or two: in [#range(boolean) range] mode the first pick anchors, the second completes it.
/// Steer with the keyboard — arrows move a day or a week, Shift-Left/Right a month, Shift-Up/Down a year,
/// Home/End to the week's ends, Shift-Home/End to the month's ends — movement stops at the date limits, Enter or
/// Space picks, and Esc drops an open anchor.
public class CalendarComponent extends BaseComponent {
    public static final int WIDTH = 126;
    public static final int HEIGHT = 97;
    /// Header band height, weekday row height, grid rows and grid cells.
    private static final int HEADER = 14, WEEKDAYS = 11, ROWS = 6, DAYS = 42;
    private static final int MIN_CELL_W = 12, MIN_CELL_H = 9;
    /// Width of a nav arrow cell.
    private static final int NAV_W = 14;
    /// Page slide: duration in ms, and the slide distance.
    private static final int SLIDE_MS = 120, SLIDE_BY = 24;
    /// Range-band alpha, and the softer hover preview of an open anchor.
    private static final int BAND_ALPHA = 88, PREVIEW_ALPHA = 56;

    /// Rapid re-renders avoid repeat toString work.
    private static final String[] NUMBERS = new String[32];
    static {
        for (int i = 0; i < NUMBERS.length; i++) NUMBERS[i] = Integer.toString(i);
    }

    /// Locale-neutral month and day-initial fallback, used when no WORDS override reaches the calendar.
    private static final String[] ENGLISH_MONTHS = {"January", "February", "March", "April", "May", "June", "July",
            "August", "September", "October", "November", "December"};
    private static final String[] ENGLISH_DAYS = {"Mo", "Tu", "We", "Th", "Fr", "Sa", "Su"};

    /// WORDS overrides, applied over names that are still the English fallback.
    @Override
    void words(Words words) {
        // This is a reference comparison, not equals(). Only the shared fallback array is
        // replaced. Arrays from monthNames, dayNames or labels are new instances, so WORDS never
        // overwrites them.
        if (monthNames == ENGLISH_MONTHS) monthNames = names(words, "minuit.month", ENGLISH_MONTHS);
        if (dayNames == ENGLISH_DAYS) dayNames = names(words, "minuit.day", ENGLISH_DAYS);
        rebuild();
    }

    private final Consumer<LocalDate> onSelect;
    private BiConsumer<LocalDate, LocalDate> onRange;
    private Runnable onMonth;

    private String[] monthNames = ENGLISH_MONTHS;
    private String[] dayNames = ENGLISH_DAYS;
    private DayOfWeek weekStart = DayOfWeek.MONDAY;
    private boolean rangeMode;
    private boolean showOutside = true;
    private Predicate<LocalDate> disabled;
    private Function<LocalDate, List<String>> dayTooltip;
    /// Inclusive earliest and latest pickable days; `NONE` is open. Paging past the bound is refused, and
    /// the arrow reads disabled there.
    private long min = NONE, max = NONE;

    /// Today as a local epoch day, from the system clock.
    private long today = Math.floorDiv(System.currentTimeMillis() - new Date().getTimezoneOffset() * 60_000L, 86_400_000L);
    /// The grid's live window: its year, month, and first day, reshaped together whenever any moves.
    private int year, month;
    private long first, monthFirst, monthLast;
    private final int[] numbers = new int[DAYS];
    private final boolean[] off = new boolean[DAYS];
    private String title = "";
    /// Cached width of the widest title the month names give; `-1` until measured.
    private int widestTitle = -1;
    private int widestFont;

    /// True when both nav arrows fit the header; clicks reach them only then.
    private boolean arrowsShown = true;
    private final String[] heads = new String[7];

    /// Epoch days; `NONE` reads unset. Range ends are stored ordered.
    private long value = NONE, rangeFrom = NONE, rangeTo = NONE;
    /// Range selection in progress: the first pick fixes it while the hover rides along.
    private long anchor = NONE;
    /// The keyboard cursor's day; it may sit outside the drawn month.
    private long cursor = NONE;

    /// True once the keyboard was the last-used input; the cursor ring is drawn only then.
    private boolean keyed;
    private int heldNav = NO_NAV;

    private final RowLook.HoverFade cellHover = new RowLook.HoverFade(), navHover = new RowLook.HoverFade();
    private final Glide slideLeft = new Glide(Slide.LEFT, SLIDE_MS);
    private final Glide slideRight = new Glide(Slide.RIGHT, SLIDE_MS);
    /// The slide in flight; null when there is none.
    private Glide slide;

    public CalendarComponent(Box box, Consumer<LocalDate> onSelect) {
        super(box);
        this.onSelect = onSelect;
        LocalDate now = LocalDate.ofEpochDay(today);
        year = now.getYear();
        month = now.getMonthValue();
        rebuild();
    }

    public CalendarComponent today(LocalDate today) {
        if (today != null) {
            this.today = today.toEpochDay();
            // Moving today re-pages only while nothing is selected. A shown selection keeps its
            // month.
            if (value == NONE && rangeFrom == NONE) show(YearMonth.from(today));
        }
        return this;
    }

    public CalendarComponent weekStart(DayOfWeek weekStart) {
        if (weekStart != null) {
            this.weekStart = weekStart;
            rebuild();
        }
        return this;
    }

    public CalendarComponent monthNames(List<String> names) {
        if (names != null && names.size() == 12) {
            this.monthNames = names.toArray(new String[0]);
            rebuild();
        }
        return this;
    }

    public CalendarComponent dayNames(List<String> names) {
        if (names != null && names.size() == 7) {
            this.dayNames = names.toArray(new String[0]);
            rebuild();
        }
        return this;
    }

    /// Pulls month and weekday names from WORDS as `{prefix}.month.N` with N `1`..`12` (January first) and
    /// `{prefix}.day.N` with N `1`..`7` (Monday first) — the same order [#monthNames] and [#dayNames] accept,
    /// and the order the grid draws with [#weekStart] applied. Missing keys keep their current text, so a
    /// pack names only the strings it translates.
    public CalendarComponent labels(Words words, String prefix) {
        // Work on copies so a partial pack never writes into the shared fallback arrays. The
        // copies also make words() leave these names alone from now on.
        String[] months = monthNames.clone();
        String[] days = dayNames.clone();
        for (int i = 0; i < 12; i++) {
            String key = prefix + ".month." + (i + 1);
            String text = words.get(key);
            // A lookup that returns null, or returns the key itself, counts as missing and keeps
            // the current text.
            if (text != null && !text.equals(key)) months[i] = text;
        }
        for (int i = 0; i < 7; i++) {
            String key = prefix + ".day." + (i + 1);
            String text = words.get(key);
            if (text != null && !text.equals(key)) days[i] = text;
        }
        this.monthNames = months;
        this.dayNames = days;
        rebuild();
        return this;
    }

    /// Two-click range selection: the first click anchors, the second completes.
    public CalendarComponent range(boolean range) {
        // Switching modes drops an open anchor. The single value and any set range are kept.
        this.rangeMode = range;
        anchor = NONE;
        return this;
    }

    public CalendarComponent onRange(BiConsumer<LocalDate, LocalDate> onRange) {
        this.onRange = onRange;
        return this;
    }

    /// Called whenever the shown month turns by paging, scrolling, or a pick or key move into another month;
    /// not by [#show].
    public CalendarComponent onMonth(Runnable onMonth) {
        this.onMonth = onMonth;
        return this;
    }

    public CalendarComponent disabled(Predicate<LocalDate> disabled) {
        this.disabled = disabled;
        rebuild();
        return this;
    }

    /// Bounds the selectable days; null lifts that side. A day outside the span is inert, and clicks before
    /// and after the bounds are rejected, not clamped.
    public CalendarComponent limits(LocalDate first, LocalDate last) {
        min = first == null ? NONE : first.toEpochDay();
        max = last == null ? NONE : last.toEpochDay();
        rebuild();
        return this;
    }

    public CalendarComponent showOutsideDays(boolean showOutside) {
        this.showOutside = showOutside;
        return this;
    }

    public CalendarComponent dayTooltip(Function<LocalDate, List<String>> dayTooltip) {
        this.dayTooltip = dayTooltip;
        return this;
    }

    @Override
    public CalendarComponent active(boolean active) {
        super.active(active);
        // Deactivating drops an open anchor, so a half-made range never survives a disable.
        if (!active) anchor = NONE;
        return this;
    }

    @Override
    public CalendarComponent tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    public LocalDate value() {
        return value == NONE ? null : LocalDate.ofEpochDay(value);
    }

    public void setValue(LocalDate day) {
        // Clearing with null leaves the cursor and the shown month as they were.
        this.value = day == null ? NONE : day.toEpochDay();
        if (day != null) {
            cursor = value;
            show(YearMonth.from(day));
        }
    }

    public LocalDate rangeStart() {
        return rangeFrom == NONE ? null : LocalDate.ofEpochDay(rangeFrom);
    }

    public LocalDate rangeEnd() {
        return rangeTo == NONE ? null : LocalDate.ofEpochDay(rangeTo);
    }

    /// Either end may be earlier; null clears the band.
    public void setRange(LocalDate from, LocalDate to) {
        anchor = NONE;
        if (from == null || to == null) {
            rangeFrom = NONE;
            rangeTo = NONE;
            return;
        }
        // The ends are stored ordered, so everything else can assume rangeFrom ≤ rangeTo.
        rangeFrom = Math.min(from.toEpochDay(), to.toEpochDay());
        rangeTo = Math.max(from.toEpochDay(), to.toEpochDay());
        cursor = rangeFrom;
        show(YearMonth.from(LocalDate.ofEpochDay(rangeFrom)));
    }

    /// True while a range has been anchored by its first click, awaiting the second.
    public boolean rangeStarted() {
        return anchor != NONE;
    }

    /// Drops a started range without selecting, the way Esc does from the keyboard.
    public void cancelRange() {
        anchor = NONE;
    }

    /// The year and month the grid is showing.
    public YearMonth shownMonth() {
        return YearMonth.of(year, month);
    }

    /// Jumps the grid to `month` without touching the selection.
    public void show(YearMonth month) {
        if (month == null) return;
        this.year = month.getYear();
        this.month = month.getMonthValue();
        slide = null;
        rebuild();
    }

    LocalDate cursor() { return LocalDate.ofEpochDay(cursorOrStart()); }

    String title() { return title; }

    String head(int column) { return heads[column]; }

    /// True when [day] is outside the bounds or turned down by the [#disabled] predicate.
    public boolean isDisabled(LocalDate day) {
        return isOff(day.toEpochDay());
    }

    /// Derived from the grid geometry, so a caller stands on the exact cell the widget drew; a day outside
    /// the drawn grid reports an empty box.
    Box dayBox(LocalDate day) {
        int cell = (int) (day.toEpochDay() - first);
        if (cell < 0 || cell >= DAYS) return new Box("day", 0, 0, 0, 0);
        return new Box("day", cellX(cell), cellY(cell), cellW(), cellH());
    }

    Box prevBox() { return new Box("prev", x, y, NAV_W, HEADER - 1); }

    Box nextBox() { return new Box("next", x + w - NAV_W, y, NAV_W, HEADER - 1); }

    /// Lays the grid out for the current month: first cell, day numbers, the disabled table, the title and
    /// the weekday heads.
    private void rebuild() {
        LocalDate day = LocalDate.of(year, month, 1);
        // The lead is how many days of the previous month fill the first row. If the 1st is a
        // Wednesday (3) and the week starts Monday (1), the lead is 2. With a Sunday start (7),
        // floorMod(3 - 7, 7) gives 3.
        int lead = Math.floorMod(day.getDayOfWeek().getValue() - weekStart.getValue(), 7);
        monthFirst = day.toEpochDay();
        monthLast = monthFirst + day.lengthOfMonth() - 1;
        // Six rows of seven always hold the month, because the lead is at most 6 and 6 + 31 = 37 ≤
        // 42.
        first = monthFirst - lead;
        for (int i = 0; i < DAYS; i++) {
            long epoch = first + i;
            numbers[i] = LocalDate.ofEpochDay(epoch).getDayOfMonth();
            off[i] = computeOff(epoch);
        }
        title = monthNames[month - 1] + " " + year;
        widestTitle = -1;
        // dayNames is stored Monday first, so the head for column c is rotated by the week start.
        // With a Sunday start, column 0 reads index 6.
        for (int c = 0; c < 7; c++) heads[c] = dayNames[Math.floorMod(weekStart.getValue() - 1 + c, 7)];
    }

    /// Whether a day is outside the limits or rejected by the [#disabled] predicate.
    private boolean computeOff(long day) {
        // && binds tighter than ||, so each bound is tested only when it is set.
        if (min != NONE && day < min || max != NONE && day > max) return true;
        return disabled != null && disabled.test(LocalDate.ofEpochDay(day));
    }

    /// Reads the table for a day on the grid, and computes it directly for one off the grid.
    private boolean isOff(long day) {
        long cell = day - first;
        // Only grid days use the table built by rebuild. Keyboard moves and range checks can reach
        // days off the grid, and those are computed fresh.
        return cell >= 0 && cell < DAYS ? off[(int) cell] : computeOff(day);
    }

    /// Where keyboard moves start from: the live cursor, else the range start, else the value, else today
    /// when the grid shows it, else the month's first day.
    private long cursorOrStart() {
        if (cursor != NONE) return cursor;
        if (rangeFrom != NONE) return rangeFrom;
        if (value != NONE) return value;
        // Today is the start only when the grid shows it. Otherwise, with nothing set, moves start
        // from the month's first day.
        return today >= monthFirst && today <= monthLast ? today : monthFirst;
    }

    private boolean canGoBack() {
        // Going back is allowed only while the previous month's last day, monthFirst - 1, is still
        // at or after min.
        return min == NONE || monthFirst > min;
    }

    private boolean canGoOn() {
        return max == NONE || monthLast < max;
    }

    /// One page either way, clamping a set cursor into the new month.
    private void turn(int by) {
        // moveTo rebuilds first, so the clamp below reads the new month's bounds. For example,
        // paging forward from 31 January puts the cursor on the last day of February. The clamped
        // day is not checked against disabled days.
        moveTo(YearMonth.of(year, month).plusMonths(by), by > 0);
        if (cursor == NONE) return;
        long inMonth = Math.max(monthFirst, Math.min(monthLast, cursor));
        cursor = inMonth;
    }

    private void moveTo(YearMonth to, boolean forward) {
        // Paging to the month already shown does nothing: no slide and no onMonth call.
        if (to.getYear() == year && to.getMonthValue() == month) return;
        year = to.getYear();
        month = to.getMonthValue();
        rebuild();
        if (reducedMotion()) slide = null;
        else {
            slide = forward ? slideRight : slideLeft;
            slide.replay();
        }
        // onMonth runs after the rebuild, so a listener already sees the new month.
        if (onMonth != null) onMonth.run();
    }

    /// Selects or anchors `day`; a disabled day is not pickable.
    private void pick(long day) {
        // The off check comes before any month turn, so a rejected pick leaves the grid and the
        // cursor where they were.
        if (isOff(day)) return;
        click();
        cursor = day;
        if (day < monthFirst || day > monthLast) moveTo(YearMonth.from(LocalDate.ofEpochDay(day)), day > monthLast);
        if (!rangeMode) {
            value = day;
            if (onSelect != null) onSelect.accept(LocalDate.ofEpochDay(day));
            return;
        }
        // If a disabled day lies between the anchor and this day, the range does not complete.
        // This day becomes the new anchor instead.
        if (anchor != NONE && clearBetween(anchor, day)) {
            rangeFrom = Math.min(anchor, day);
            rangeTo = Math.max(anchor, day);
            anchor = NONE;
            if (onRange != null) onRange.accept(LocalDate.ofEpochDay(rangeFrom), LocalDate.ofEpochDay(rangeTo));
            return;
        }
        // Anchoring clears the previous range. Until the second pick, only the anchor is marked.
        anchor = day;
        rangeFrom = NONE;
        rangeTo = NONE;
    }

    /// True when no day strictly between a and b is disabled; the picked end itself is checked by the caller.
    private boolean clearBetween(long a, long b) {
        long from = Math.min(a, b), to = Math.max(a, b);
        for (long day = from + 1; day < to; day++) if (isOff(day)) return false;
        return true;
    }

    /// The geometry the grid is drawn and hit-tested from, so a click and a repaint never disagree about
    /// a border pixel.
    private int cellW() { return w / 7; }

    /**
     * With the default 97 height this gives (97 - 14 - 11) / 6 = 12 per row. The floor of 0 keeps
     * a short box from going negative.
     */
    private int cellH() { return Math.max(0, (h - HEADER - WEEKDAYS) / ROWS); }

    /// The grid's left edge, centring the cells horizontally.
    private int gridX() { return x + (w - 7 * cellW()) / 2; }

    /// The grid's top, below the header and the weekday row.
    private int gridY() { return y + HEADER + WEEKDAYS; }

    private int cellX(int cell) { return gridX() + cell % 7 * cellW(); }

    private int cellY(int cell) { return gridY() + cell / 7 * cellH(); }

    /// Whether the cells are large enough to draw the grid.
    private boolean gridFits() { return cellW() >= MIN_CELL_W && cellH() >= MIN_CELL_H; }

    private int cellAt(double mx, double my) {
        // gridFits also guarantees cellW and cellH are at least 12 and 9, so the divisions below
        // never divide by zero.
        if (!gridFits() || mx < gridX() || my < gridY()) return -1;
        int col = (int) (mx - gridX()) / cellW(), row = (int) (my - gridY()) / cellH();
        // A column of 7 or more is a click in the margin left by centring. Row 6 or more is below
        // the grid.
        if (col > 6 || row >= ROWS) return -1;
        int cell = row * 7 + col;
        boolean inMonth = first + cell >= monthFirst && first + cell <= monthLast;
        // With outside days hidden, their cells do not take clicks, hover or tooltips.
        return inMonth || showOutside ? cell : -1;
    }

    private int navAt(double mx, double my) {
        // arrowsShown comes from the last drawHeader. Before any render it is true, and clicks can
        // reach the arrow cells.
        if (!arrowsShown || my < y || my >= y + HEADER - 1 || h < HEADER || w < 2 * NAV_W) return -1;
        if (mx >= x && mx < x + NAV_W) return PREV;
        if (mx >= x + w - NAV_W && mx < x + w) return NEXT;
        return -1;
    }

    private boolean sliding() {
        return slide != null && slide.moving() && !reducedMotion();
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        Palette p = t.palette();
        if (!gridFits()) {
            cellHover.step(-1);
            navHover.step(-1);
            int ink = active() ? p.text() : p.disabledText();
            /// Too small for the grid: the title alone, split over two lines when it is too wide.
            if (d.width(title) > w && h >= 17) {
                d.textFit(monthNames[month - 1], x, y, Math.max(0, w), ink);
                d.textFit(Integer.toString(year), x, y + 8 + 1, Math.max(0, w), ink);
            } else if (h >= 8) d.textFit(title, x, y, Math.max(0, w), ink);
            return;
        }
        boolean live = active() && hovered;
        int nav = live ? navAt(mx, my) : -1;
        navHover.step(nav);
        drawHeader(d, t, p, nav);
        /// The grid is clipped only while it slides, so it stays beneath the header.
        int moving = sliding() ? Math.round(slide.offsetX(SLIDE_BY)) : 0;
        // Hover is off while the page slides, because the cells are not under the pointer's true
        // position.
        int hover = live && moving == 0 ? cellAt(mx, my) : -1;
        cellHover.step(hover);
        int scissorRight = gridX() + 7 * cellW(), scissorBottom = gridY() + ROWS * cellH();
        boolean clip = moving != 0;
        // The clip starts at the header's bottom, so the sliding weekday row and cells never paint
        // over the arrows or the title.
        if (clip) d.scissor(gridX(), y + HEADER, scissorRight, scissorBottom);
        drawWeekdays(d, p);
        drawCells(d, t, p, hover, moving);
        if (clip) d.endScissor();
    }

    /// Title, and both nav cells when `w` leaves them room. Otherwise the title is bounded and fitted.
    private void drawHeader(Draw d, Theme t, Palette p, int nav) {
        int ink = active() ? p.text() : p.disabledText();
        // The check uses the widest title rather than the current one, so the arrows keep the same
        // visibility for every month of the year.
        boolean arrows = w >= 2 * NAV_W + 2 + widestTitle(d);
        arrowsShown = arrows;
        if (arrows) {
            drawNav(d, t, p, PREV, t.mark(Icon.PREV), canGoBack(), nav);
            drawNav(d, t, p, NEXT, t.mark(Icon.NEXT), canGoOn(), nav);
        }
        /// The title is centred, clear of either arrow when they are shown.
        int room = arrows ? w - 2 * NAV_W - 2 : w;
        int textW = Math.min(room, d.width(title) - 1);
        d.textFit(title, x + (w - textW) / 2, y + 2 + 1, room, ink);
    }

    /// The widest title the present month names produce — cached, so the arrows do not appear and vanish
    /// as the month pages; recomputed after a rebuild or when the font changes.
    private int widestTitle(Draw d) {
        int font = TextMeasure.fontGeneration();
        if (widestTitle < 0 || widestFont != font) {
            int widest = 0;
            for (String name : monthNames) widest = Math.max(widest, d.width(name + " " + year));
            widestTitle = widest;
            widestFont = font;
        }
        return widestTitle;
    }

    private void drawNav(Draw d, Theme t, Palette p, int which, IconArt art, boolean can, int nav) {
        int left = which == PREV ? x : x + w - NAV_W;
        boolean on = active() && can;
        boolean held = on && heldNav == which;
        // A held arrow is fully lit; otherwise the hover fade applies only to the arrow under the
        // pointer.
        float lit = held ? 1f : nav == which && on ? navHover.fade() : 0f;
        int face = on ? Shapes.mix(p.raised(), p.raisedHover(), lit) : FormLook.disabledFace(p);
        Shapes.Relief relief = held ? Shapes.Relief.PRESSED : on ? Shapes.Relief.RAISED : Shapes.Relief.FLAT;
        t.frame().raised(d, p, left, y, NAV_W, HEADER - 1, face, relief);
        int ink = on ? Ink.on(p, face) : p.disabledText();
        art.draw(d, left + (NAV_W - art.width()) / 2, y + (HEADER - 1 - art.height()) / 2, ink, 1f);
    }

    private void drawWeekdays(Draw d, Palette p) {
        int ink = active() ? Ink.soft(p, p.surface()) : p.disabledText();
        int top = y + HEADER + 1;
        int cw = cellW();
        for (int c = 0; c < 7; c++) {
            String head = heads[c];
            int width = d.width(head) - 1;
            d.textFit(head, gridX() + c * cw + Math.max(0, (cw - width) / 2), top, cw, ink);
        }
    }

    private void drawCells(Draw d, Theme t, Palette p, int hover, int moving) {
        int cw = cellW(), ch = cellH();
        FrameStyle frame = t.frame();
        int surface = FormLook.surface(p);
        int fade = Shapes.mix(FormLook.solid(p.text()), surface, OUTSIDE_FADE);

        /// An open anchor previews a band to the hovered day, else to the keyboard cursor while focused,
        /// else to itself.
        long fromPreview = NONE, toPreview = NONE;
        if (anchor != NONE) {
            // Hovering a disabled cell does not steer the preview. The preview falls back to the
            // cursor, then to the anchor itself.
            long end = hover >= 0 && !off[hover] ? first + hover : keyed && focused() ? cursorOrStart() : anchor;
            fromPreview = Math.min(anchor, end);
            toPreview = Math.max(anchor, end);
        }

        /// The bands sit beneath the cells.
        if (rangeFrom != NONE && rangeFrom != rangeTo) {
            int face = active() ? Shapes.alpha(p.primary(), BAND_ALPHA) : Shapes.alpha(p.text(), 24);
            drawBand(d, frame, p, rangeFrom, rangeTo, face, moving, cw, ch);
        }
        if (fromPreview != NONE && fromPreview != toPreview)
            drawBand(d, frame, p, fromPreview, toPreview, Shapes.alpha(p.primary(), PREVIEW_ALPHA), moving, cw, ch);

        for (int cell = 0; cell < DAYS; cell++) {
            long day = first + cell;
            boolean inMonth = day >= monthFirst && day <= monthLast;
            if (!inMonth && !showOutside) continue;
            int cx = cellX(cell) + moving, cy = cellY(cell);
            boolean dayOff = off[cell] || !active();
            /// The marked days — selection, both range ends, the anchor — paint solid primary.
            boolean end = marked(day);
            int ink;
            if (end) {
                int face = !active() ? FormLook.disabledFace(p) : p.primary();
                frame.plate(d, p, cx, cy, cw, ch, cell == hover ? p.primaryHover() : face, 0);
                ink = active() ? p.primaryText() : p.disabledText();
            } else {
                if (cell == hover && !off[cell])
                    frame.plate(d, p, cx, cy, cw, ch, RowLook.tint(p, cellHover.fade()), 0);
                /// The month's own days carry readable text; days outside the month are faded.
                ink = dayOff ? p.disabledText() : inMonth ? p.text() : fade;
            }
            // The strike marks only disabled days of the shown month, and only while the widget is
            // active.
            drawNumber(d, cell, cx, cy, cw, ch, ink, dayOff && inMonth && active());
            /// Today is outlined over any face, filler days included; on a marked day the ring takes the
            /// day's ink.
            if (day == today) {
                // On an unmarked day, the outline uses the accent made readable against the
                // surface at a 3.0 contrast ratio.
                int edge = !end && active() ? Ink.readable(p, p.accent(), surface, 3.0) : ink;
                frame.plate(d, p, cx, cy, cw, ch, 0, edge);
            }
        }

        // The cursor ring waits for the slide to end. It is drawn without the slide offset.
        if (focused() && keyed && active() && moving == 0) {
            long at = cursorOrStart();
            int cell = (int) (at - first);
            if (cell >= 0 && cell < DAYS)
                frame.plate(d, p, cellX(cell), cellY(cell), cw, ch, 0, FormLook.solid(p.text()));
        }
    }

    /// The filled band between two days, row by row: a marked end starts or stops the band at its cell's
    /// centre, other ends run to the cell edge.
    private void drawBand(Draw d, FrameStyle frame, Palette p, long start, long stop, int face, int moving, int cw, int ch) {
        /// `showOutside` off pulls the band to the drawn month.
        long from = showOutside ? start : Math.max(start, monthFirst);
        long to = showOutside ? stop : Math.min(stop, monthLast);
        for (int row = 0; row < ROWS; row++) {
            long rowFirst = first + 7L * row;
            long a = Math.max(from, rowFirst);
            long b = Math.min(to, rowFirst + 6);
            if (a > b) continue;
            // A marked end starts the band at half the cell width, cw / 2. A marked far end stops
            // it at cw - cw / 2. With cw = 17 these are 8 and 9, so the two halves still cover the
            // centre pixel.
            int left = cellX((int) (a - first)) + (a == start && marked(a) ? cw / 2 : 0);
            int right = cellX((int) (b - first)) + (b == stop && marked(b) ? cw - cw / 2 : cw);
            // When start and stop share a marked cell, left and right can meet, and no plate is
            // drawn.
            if (right > left) frame.plate(d, p, left + moving, cellY(row * 7), right - left, ch, face, 0);
        }
    }

    private boolean marked(long day) {
        return day == value || day == rangeFrom || day == rangeTo || day == anchor;
    }

    /// Centred day numeral; `strike` for a disabled day, drawn in the same `ink`.
    private void drawNumber(Draw d, int cell, int cx, int cy, int cw, int ch, int ink, boolean strike) {
        // Day numbers run from 1 to 31, so the 32-entry table covers them all; index 0 goes
        // unused.
        String number = NUMBERS[numbers[cell]];
        int width = d.width(number) - 1;
        int tx = cx + (cw - width) / 2;
        int ty = cy + (ch - 8 + 1) / 2;
        d.text(number, tx, ty, ink);
        if (strike) d.fill(tx - 1, ty + 3, tx + width + 1, ty + 4, ink);
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        if (!isOver(mx, my)) return null;
        int cell = cellAt(mx, my);
        if (cell >= 0 && dayTooltip != null) {
            List<String> lines = dayTooltip.apply(LocalDate.ofEpochDay(first + cell));
            // An empty or null list from dayTooltip falls back to the widget's own tooltip.
            if (lines != null && !lines.isEmpty()) return lines;
        }
        return tooltipLines();
    }

    @Override
    protected boolean takesFocus() {
        return visible() && active();
    }

    @Override
    protected boolean navigable() {
        return visible() && active() && settled();
    }

    @Override
    protected void enter(boolean forward) {
        // Entering by focus traversal counts as keyboard use, so the ring shows at once.
        keyed = true;
    }

    @Override
    protected boolean drawFocus(Draw d, Theme t) {
        /// The grid draws its own cursor ring.
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!visible() || !active() || button != 0 || !isOver(mx, my)) return false;
        // A mouse click hides the cursor ring until a key is used again.
        keyed = false;
        int nav = navAt(mx, my);
        if (nav != NO_NAV) {
            if (nav == PREV ? canGoBack() : canGoOn()) {
                sound().tap();
                // The held arrow draws pressed until the next mouse release, which clears it
                // without consuming the event.
                heldNav = nav;
                turn(nav == PREV ? -1 : 1);
            }
            return true;
        }
        int cell = cellAt(mx, my);
        if (cell >= 0) pick(first + cell);
        return true;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        heldNav = NO_NAV;
        return false;
    }

    /// One page per scroll step.
    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        // A positive amount pages back, so one notch is one month.
        if (!visible() || !active() || !isOver(mx, my) || amount == 0) return false;
        if (amount > 0 ? canGoBack() : canGoOn()) {
            sound().tap();
            /// Scrolling up goes back in time.
            turn(amount > 0 ? -1 : 1);
        }
        return true;
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        if (!visible() || !active()) return false;
        switch (key) {
            case LEFT -> {
                // java.time clamps to the target month's length. From 31 March this lands on the
                // last day of February. The -1 means a disabled landing day walks on backward.
                if (shift) jump(LocalDate.ofEpochDay(cursorOrStart()).minusMonths(1).toEpochDay(), -1);
                else walk(-1);
            }
            case RIGHT -> {
                if (shift) jump(LocalDate.ofEpochDay(cursorOrStart()).plusMonths(1).toEpochDay(), 1);
                else walk(1);
            }
            case UP -> {
                if (shift) jump(LocalDate.ofEpochDay(cursorOrStart()).minusYears(1).toEpochDay(), -1);
                else walk(-7);
            }
            case DOWN -> {
                if (shift) jump(LocalDate.ofEpochDay(cursorOrStart()).plusYears(1).toEpochDay(), 1);
                else walk(7);
            }
            case HOME -> {
                // The month's first day walks forward to an enabled day, and the month's last day
                // (below) walks backward. Either way the move stays inside that month when it can.
                if (shift) jump(LocalDate.ofEpochDay(cursorOrStart()).withDayOfMonth(1).toEpochDay(), 1);
                else {
                    long at = cursorOrStart();
                    int back = Math.floorMod(LocalDate.ofEpochDay(at).getDayOfWeek().getValue() - weekStart.getValue(), 7);
                    // Home goes to the week's first column, then walks forward past disabled days.
                    // End goes to at + 6 - back, the last column, then walks back.
                    jump(at - back, 1);
                }
            }
            case END -> {
                if (shift) {
                    LocalDate at = LocalDate.ofEpochDay(cursorOrStart());
                    jump(at.withDayOfMonth(at.lengthOfMonth()).toEpochDay(), -1);
                } else {
                    long at = cursorOrStart();
                    int back = Math.floorMod(LocalDate.ofEpochDay(at).getDayOfWeek().getValue() - weekStart.getValue(), 7);
                    jump(at + 6 - back, -1);
                }
            }
            case ENTER, SPACE -> {
                keyed = true;
                pick(cursorOrStart());
            }
            case ESCAPE -> {
                // Esc is left unhandled when no range is open, so it can reach whatever holds this
                // widget.
                if (anchor == NONE) return false;
                click();
                anchor = NONE;
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /// Steps the cursor by `step` days, skipping disabled days for up to `MAX_WALK` steps, and stopping
    /// at the bounds.
    private void walk(int step) {
        keyed = true;
        long at = cursorOrStart();
        for (int i = 1; i <= MAX_WALK; i++) {
            long to = at + (long) step * i;
            // Reaching a bound ends the walk with the cursor unmoved. It never skips past the
            // bound.
            if (min != NONE && to < min || max != NONE && to > max) return;
            if (!isOff(to)) {
                land(to);
                return;
            }
        }
    }

    /// Clamps `to` into the bounds, then walks `back` days at a time until an enabled day is found; when the
    /// walk leaves the bounds first, the cursor stays.
    private void jump(long to, int back) {
        keyed = true;
        long day = to;
        // The target is clamped first, and step 0 tests it as is. Walking from a clamped bound
        // away from the span stops on the next step.
        if (min != NONE) day = Math.max(min, day);
        if (max != NONE) day = Math.min(max, day);
        for (int i = 0; i <= MAX_WALK; i++) {
            long at = day + (long) back * i;
            if (min != NONE && at < min || max != NONE && at > max) return;
            if (!isOff(at)) {
                land(at);
                return;
            }
        }
    }

    /// Moves the cursor to `day`, turning the month under it for a day the grid does not show.
    private void land(long day) {
        cursor = day;
        // A day off the shown month turns the grid, sliding forward when the day is later.
        if (day < monthFirst || day > monthLast) moveTo(YearMonth.from(LocalDate.ofEpochDay(day)), day > monthLast);
    }

    /// Marks the keyboard as the last-used input.
    void keyedNow() { keyed = true; }

    /**
     * Long.MIN_VALUE lies below any date LocalDate can hold, so equality tests against an unset
     * field never match a real day.
     */
    private static final long NONE = Long.MIN_VALUE;
    /**
     * A bound on the skip search: a move that finds no enabled day within 366 steps leaves the
     * cursor where it is.
     */
    private static final int MAX_WALK = 366;
    private static final int PREV = 0, NEXT = 1, NO_NAV = -1;

    private static final float OUTSIDE_FADE = 0.55f;
}
