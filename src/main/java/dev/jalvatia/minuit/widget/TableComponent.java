package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.KeyPress;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.internal.FitCache;
import dev.jalvatia.minuit.internal.Redraw;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.FrameStyles;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

public class TableComponent<T> extends BaseComponent implements ItemSource, Deselectable {
    static final int BAR = 6;

    public static final int ITEM_ROW = 18;

    private static final int CELL_PAD = 3;
    private static final int ICON_GAP = 2;
    private static final int MARK_W = 5;
    private static final int MARK_ROOM = MARK_W + 2;
    private static final long DOUBLE_CLICK_MS = 300L;
    private static final float SCROLL_EASE_MS = 45F;
    private static final int RAW_PAGE_UP = 266;
    private static final int RAW_PAGE_DOWN = 267;

    private final int rowHeight;

    /** Horizontal placement of a cell's content within its column. */
    public enum Align {
        /** Left-aligned (the default). */
        LEFT,
        /** Centered. */
        CENTER,
        /** Right-aligned. */
        RIGHT
    }

    /** The current sort for the table's columns. */
    public enum SortDirection {
        /** The rows shown in the order {@link #setItems} received them. */
        NONE,
        /** Ascending, per the active column's comparator. */
        ASCENDING,
        /** Descending, per the active column's comparator. */
        DESCENDING
    }

    /**
     * Draws one cell in place, for content a {@code text} string or {@link IconArt} can't show.
     */
    @FunctionalInterface
    public interface CellRenderer<T> {
        void draw(Draw d, Theme theme, T item, Box cellBox, boolean hover, boolean selected);
    }

    /**
     * One column's rules: width, title, alignment, how a row becomes cell content, and whether (and by
     * what) it sorts. Configured through {@link TableComponent#column}; {@link #sortable} tells whether
     * clicking its header sorts.
     */
    public static final class Column<T> {
        private final String title;
        private int fixed;
        private float weight = 1F;
        private Align align = Align.LEFT;
        private Function<? super T, String> text;
        private CellRenderer<? super T> renderer;
        private Comparator<? super T> comparator;
        private Function<? super T, IconArt> icon;
        private final FitCache fits = new FitCache();

        private Column(String title) {
            this.title = title == null ? "" : title;
        }

        /**
         * Sets a fixed width in pixels.
         *
         * @param width the fixed width
         * @return this column, for chaining
         */
        public Column<T> fixed(int width) {
            this.fixed = Math.max(0, width);
            return this;
        }

        /**
         * Sets this column's share of the space left over once every {@link #fixed} column has its width,
         * clearing any fixed width. Equal weights split it evenly.
         *
         * @param share the column's relative share of the free space
         * @return this column, for chaining
         */
        public Column<T> weight(float share) {
            // Choosing a weight drops any fixed width. `fixed(0)` likewise returns a column to
            // weighted sharing.
            this.fixed = 0;
            this.weight = Math.max(0F, share);
            return this;
        }

        /**
         * Sets this alignment within its column.
         *
         * @param to the horizontal placement of the cell's content
         * @return this column, for chaining
         */
        public Column<T> align(Align to) {
            this.align = to == null ? Align.LEFT : to;
            return this;
        }

        /**
         * Sets the string each row shows in this column.
         *
         * @param getter produces the cell text for a row
         * @return this column, for chaining
         */
        public Column<T> text(Function<? super T, String> getter) {
            this.text = getter;
            return this;
        }

        /**
         * Sets the art each row draws in this cell, before its text.
         *
         * @param art produces the cell's {@link IconArt} for a row
         * @return this column, for chaining
         */
        public Column<T> icon(Function<? super T, IconArt> art) {
            this.icon = art;
            return this;
        }

        /**
         * Sets a custom renderer that draws each row's cell, taking the whole cell in place of the
         * {@link #text} string and {@link #icon} art.
         *
         * @param cell draws a row's item into its cell {@link Box}
         * @return this column, for chaining
         */
        public Column<T> renderer(CellRenderer<? super T> cell) {
            this.renderer = cell;
            return this;
        }

        public Column<T> comparator(Comparator<? super T> order) {
            this.comparator = order;
            return this;
        }

        public String title() {
            return title;
        }

        public boolean sortable() {
            return comparator != null;
        }
    }

    private final List<Column<T>> columns = new ArrayList<>();
    private int headerHeight;

    private String emptyText;

    private Consumer<T> onSelect = selected -> {};
    private Consumer<T> onActivate = selected -> {};
    private BiConsumer<Integer, SortDirection> onSort = (column, direction) -> {};

    private List<T> items = new ArrayList<>();
    private List<T> view = items;
    private int sortColumn = -1;
    private SortDirection sortDirection = SortDirection.NONE;
    private T selected;
    private final Deselectable.State deselection = new Deselectable.State();
    private int selectedIndex = -1;

    private final ScrollBar bar = new ScrollBar();
    private FrameStyle frame = FrameStyles.VANILLA;
    private double shownScroll;
    private long lastFrame = -1L;
    private Box[] cellBoxes = new Box[0];
    private final RowLook.HoverFade hover = new RowLook.HoverFade();
    private boolean itemTooltips = true;
    private int lastClickRow = -1;
    private ListComponent.RowWidgets<T> rowWidgets;
    private final List<List<BaseComponent>> widgets = new ArrayList<>();
    private final List<List<int[]>> widgetOffsets = new ArrayList<>();
    private int widgetsBuiltWidth = -1;
    private long lastClickAt;

    public TableComponent(Box box, int rowHeight) {
        super(box);
        // The row height is at least 1 because every row index divides by it. The header defaults
        // to at least 14 pixels. `headerHeight(0)` hides it.
        this.rowHeight = Math.max(1, rowHeight);
        this.headerHeight = Math.max(14, this.rowHeight);
    }

    /**
     * Appends a column.
     *
     * @param title the header text
     * @param setup configures the column's width, alignment, text or icon, and sorting
     * @return this table, for chaining
     */
    public TableComponent<T> column(String title, Consumer<Column<T>> setup) {
        Column<T> column = new Column<>(title);
        setup.accept(column);
        columns.add(column);
        return this;
    }

    /**
     * Appends a string column.
     *
     * @param title the header text
     * @param getter produces each row's cell text
     * @return this table, for chaining
     */
    public TableComponent<T> textColumn(String title, Function<? super T, String> getter) {
        return column(title, column -> column.text(getter));
    }

    /**
     * Appends an item column: each cell draws its row's item and labels it with the item's name.
     *
     * @param title the header text
     * @param item produces each row's item
     * @return this table, for chaining
     */
    public TableComponent<T> itemColumn(String title, Function<? super T, ItemView> item) {
        Objects.requireNonNull(item, "item");
        // The item getter runs twice per drawn cell, once for the art and once for the name.
        return column(title, column -> column.icon(row -> item.apply(row)).text(row -> ItemArt.name(item.apply(row))));
    }

    /**
     * Sets whether hovering an item cell shows the item's name tooltip (on by default).
     *
     * @param on whether hovering an item shows its tooltip
     * @return this table, for chaining
     */
    public TableComponent<T> itemTooltips(boolean on) {
        this.itemTooltips = on;
        return this;
    }

    public TableComponent<T> headerHeight(int height) {
        this.headerHeight = Math.max(0, height);
        return this;
    }

    public TableComponent<T> emptyText(String text) {
        this.emptyText = text;
        return this;
    }

    /**
     * Builds a row of {@link BaseComponent}s for each row of the current view, rebuilt when the view
     * changes or the content width moves. The widgets draw, tick and take input along with the rows,
     * scroll with them, and join the focus walk.
     *
     * @param build for each row (its item, index, and {@link Box}), the widgets that row holds
     * @return this table, for chaining
     */
    @Incubating
    public TableComponent<T> rowWidgets(ListComponent.RowWidgets<T> build) {
        this.rowWidgets = build;
        buildWidgets();
        return this;
    }

    /**
     * The widgets at one current row (for a handle to a cell value, or a test to hit).
     *
     * @param index the row's index in the current view
     * @return its built widgets, settled at the row's drawn position
     *         (empty off range)
     */
    @Incubating
    public List<BaseComponent> widgetsOf(int index) {
        // Widgets are positioned before the copy is returned, so callers see where the row is
        // drawn now. An index out of range, including -1 from a missed hit test, gives an empty
        // list.
        ensureWidgets();
        if (index < 0 || index >= widgets.size()) {
            return List.of();
        }
        placeWidgets(index);
        return List.copyOf(widgets.get(index));
    }

    /**
     * Offsets are stored relative to the unscrolled body origin. `placeWidgets` can then re-apply
     * the current scroll and table position on every call. The width used for the build is
     * recorded so `ensureWidgets` can tell when it has changed.
     */
    private void buildWidgets() {
        widgets.clear();
        widgetOffsets.clear();
        this.widgetsBuiltWidth = contentWidth();
        if (rowWidgets == null) {
            return;
        }
        int width = widgetsBuiltWidth;
        for (int i = 0; i < view.size(); i++) {
            Box row = new Box("row", bodyX(), rowsTop() + i * rowHeight, width, rowHeight);
            List<BaseComponent> made = new ArrayList<>(rowWidgets.build(view.get(i), i, row));
            List<int[]> offsets = new ArrayList<>();
            for (BaseComponent widget : made) {
                offsets.add(new int[]{widget.x - bodyX(), widget.y - rowsTop()});
            }
            widgets.add(made);
            widgetOffsets.add(offsets);
        }
    }

    private void ensureWidgets() {
        // The content width changes when the scroll bar appears or disappears (row count against
        // height) or when the table resizes. Row widgets are rebuilt from scratch in that case, so
        // their state does not survive it.
        if (rowWidgets != null && widgetsBuiltWidth != contentWidth()) {
            buildWidgets();
        }
    }

    private void placeWidgets(int index) {
        List<BaseComponent> row = widgets.get(index);
        List<int[]> offsets = widgetOffsets.get(index);
        // This uses the same rounded eased offset as `drawRows`, so the widgets sit exactly on
        // their drawn rows.
        int scroll = (int) Math.round(shownScroll);
        for (int i = 0; i < row.size(); i++) {
            row.get(i).x = bodyX() + offsets.get(i)[0];
            row.get(i).y = rowsTop() + offsets.get(i)[1] - scroll;
        }
    }

    private List<BaseComponent> allWidgets() {
        ensureWidgets();
        List<BaseComponent> all = new ArrayList<>();
        for (int i = 0; i < widgets.size(); i++) {
            placeWidgets(i);
            all.addAll(widgets.get(i));
        }
        return all;
    }

    void revealStop(BaseComponent stop) {
        for (int i = 0; i < widgets.size(); i++) {
            for (BaseComponent widget : widgets.get(i)) {
                if (widget == stop || widget.stops().contains(stop)) {
                    revealIndex(i);
                    return;
                }
            }
        }
    }

    public TableComponent<T> onSelect(Consumer<T> callback) {
        this.onSelect = callback == null ? item -> {} : callback;
        return this;
    }

    public TableComponent<T> onActivate(Consumer<T> callback) {
        this.onActivate = callback == null ? item -> {} : callback;
        return this;
    }

    public TableComponent<T> onSort(BiConsumer<Integer, SortDirection> callback) {
        this.onSort = callback == null ? (column, direction) -> {} : callback;
        return this;
    }

    @Override
    public TableComponent<T> active(boolean on) {
        super.active(on);
        return this;
    }

    public void setItems(List<T> rows) {
        // The rows are copied, so later changes to the caller's list do not show until `setItems`
        // is called again. Null means no rows.
        items = rows == null ? new ArrayList<>() : new ArrayList<>(rows);
        for (Column<T> column : columns) {
            // Cached text cuts belong to the old rows, so they are dropped.
            column.fits.clear();
        }
        rebuildView();
        clampScroll();
    }

    /** Re-applies the active sort to the current rows, keeping the selection on the same item. */
    public void resort() {
        rebuildView();
    }

    /** The rows as set, unsorted, as an unmodifiable list. */
    public List<T> items() {
        return Collections.unmodifiableList(items);
    }

    /**
     * Returns the rows as shown: sorted by the active column, else exactly {@link #items()}. What the body
     * draws and what {@link #selectedIndex()} indexes into.
     *
     * @return the unmodifiable list in drawn order
     */
    public List<T> view() {
        return Collections.unmodifiableList(view);
    }

    /** The pixel height of one row. */
    public int rowHeight() {
        return rowHeight;
    }

    public List<Column<T>> columns() {
        return Collections.unmodifiableList(columns);
    }

    /**
     * Sorts by {@code column} and {@code direction} ({@link SortDirection#NONE} restores the set's
     * order). Clicking a header sorts through this too.
     *
     * @param column the column index
     * @param direction the direction to sort by
     * @throws IllegalArgumentException if a direction is given and the column doesn't exist or can't sort
     */
    public void sortBy(int column, SortDirection direction) {
        // `NONE` ignores the column, so this branch never throws.
        if (direction == null || direction == SortDirection.NONE) {
            sortColumn = -1;
            sortDirection = SortDirection.NONE;
        } else if (column < 0 || column >= columns.size() || !columns.get(column).sortable()) {
            throw new IllegalArgumentException("column " + column + " cannot sort");
        } else {
            sortColumn = column;
            sortDirection = direction;
        }
        rebuildView();
    }

    public int sortColumn() {
        return sortColumn;
    }

    public SortDirection sortDirection() {
        return sortDirection;
    }

    /** Rebuilds the view from the items and the active sort, keeping the selection on its item. */
    private void rebuildView() {
        // A re-sort or new rows move items under the pointer, so a pending double click is
        // cancelled.
        lastClickRow = -1;
        if (sortColumn < 0 || sortColumn >= columns.size() || sortDirection == SortDirection.NONE) {
            // With no sort the view is the items list itself, not a copy.
            view = items;
        } else {
            Comparator<? super T> order = columns.get(sortColumn).comparator;
            List<T> sorted = new ArrayList<>(items);
            // `List.sort` is stable and the reversed comparator still treats ties as equal, so in
            // both directions tied rows keep the order the set gave them.
            sorted.sort(sortDirection == SortDirection.DESCENDING ? Collections.reverseOrder(order) : order);
            view = sorted;
        }
        relocateSelection();
        buildWidgets();
    }

    /** Relocates the held selection within the current view, by identity then equality. */
    private void relocateSelection() {
        // A negative index means nothing is held, so there is nothing to look for. `select` sets
        // the index to 0 only to get past this check.
        if (selectedIndex < 0) {
            return;
        }
        // The same instance is looked for first, so among several equal items the held one keeps
        // its row.
        for (int i = 0; i < view.size(); i++) {
            if (view.get(i) == selected) {
                selectedIndex = i;
                return;
            }
        }
        for (int i = 0; i < view.size(); i++) {
            if (Objects.equals(view.get(i), selected)) {
                selectedIndex = i;
                // An equal but different instance found in the view replaces the held one, so
                // `selected()` returns the object the view actually holds.
                selected = view.get(i);
                return;
            }
        }
        // An item no longer in the view clears the selection. No `onSelect` fires for this.
        selectedIndex = -1;
        selected = null;
    }

    /** Advances a sortable column's sort on a header click: ascending, then descending, then none. */
    private void cycleSort(int column) {
        if (!columns.get(column).sortable()) {
            return;
        }
        // A column that is not the current sort column always starts ascending. Clicking the
        // current one steps ascending, then descending, then none.
        SortDirection next = SortDirection.ASCENDING;
        if (column == sortColumn) {
            next = sortDirection == SortDirection.ASCENDING ? SortDirection.DESCENDING : SortDirection.NONE;
        }
        sortBy(column, next);
        BaseComponent.click();
        // This fires after `sortBy`, so the callback sees the new state. After a step to none the
        // column is reported as -1.
        onSort.accept(sortColumn, sortDirection);
    }

    /**
     * Sets whether a click on the rows' empty space clears the selection.
     */
    @Incubating
    public TableComponent<T> deselectOnEmpty(boolean on) {
        deselection.on = on;
        return this;
    }

    @Incubating
    public TableComponent<T> onDeselect(Runnable callback) {
        deselection.onDeselect = callback;
        return this;
    }

    @Override
    @Incubating
    public boolean deselect() {
        // Clearing goes through `select(null)`, so `onSelect` does not fire.
        return deselection.clear(selected() != null, () -> select(null));
    }

    /**
     * The selected row, or {@code null}: the item itself, kept across a re-sort. {@code onSelect}
     * reports the same item.
     *
     * @return the selected item, or null
     */
    public T selected() {
        return selected;
    }

    /** The selected row's index <em>in the current {@link #view()}</em>, or -1 when none is held. */
    public int selectedIndex() {
        return selectedIndex;
    }

    /**
     * Selects {@code item} (null deselects) without firing callbacks. The item is looked up by identity and
     * then by equality in the current view; an item not in the view clears the selection.
     */
    public void select(T item) {
        selected = item;
        // The 0 only marks that a lookup is wanted. `relocateSelection` sets the real index or
        // clears both fields.
        selectedIndex = item == null ? -1 : 0;
        relocateSelection();
    }

    /** Selects {@code item} as if the player chose it: scrolls to it and notifies on change. */
    void selectByPlayer(T item) {
        int index = view.indexOf(item);
        if (index >= 0) {
            selectIndex(index);
        }
    }

    /** Selects the view row at {@code index}: clamps, scrolls into view, notifies on change. */
    private void selectIndex(int index) {
        if (view.isEmpty()) {
            return;
        }
        // The index is clamped to the view. The row is revealed even when the selection does not
        // change, and `onSelect` fires only on an actual change.
        int to = Math.max(0, Math.min(view.size() - 1, index));
        revealIndex(to);
        if (to != selectedIndex) {
            selectedIndex = to;
            selected = view.get(to);
            onSelect.accept(selected);
        }
    }

    /**
     * Steps up one page: selects the row a visible page above (from the first visible row when none holds),
     * clamped at the top.
     */
    public void pageUp() {
        selectIndex((selectedIndex < 0 ? firstVisibleRow() : selectedIndex) - pageRows());
    }

    /** Steps down one page, clamped at the bottom. */
    public void pageDown() {
        selectIndex((selectedIndex < 0 ? firstVisibleRow() : selectedIndex) + pageRows());
    }

    private int pageRows() {
        // One row less than a full page, so the previous edge row stays in sight. It is at least
        // 1. For example, 100 pixels of rows at 18 pixels each gives 5 - 1 = 4.
        return Math.max(1, rowsHeight() / rowHeight - 1);
    }

    private int firstVisibleRow() {
        // This reads the scroll target, not the eased offset, so key steps start from where the
        // view is heading.
        return bar.offset() / rowHeight;
    }

    /** Plays the click and fires the activate callback for the selection. */
    private void fireActivate() {
        BaseComponent.click();
        onActivate.accept(selected);
    }

    double scroll() {
        return bar.offset();
    }

    /**
     * Scrolls to {@code pixels} at once, skipping the easing.
     *
     * @param pixels the vertical scroll offset to jump to
     */
    public void setScroll(double pixels) {
        // Clamping first refreshes the bar's content size, so the new offset is limited against
        // the current row count.
        clampScroll();
        bar.offset((int) Math.round(pixels));
        // The eased offset matches the target, so no animation follows.
        shownScroll = bar.offset();
    }

    /** Scrolls so {@code item} sits in the viewport. */
    public void reveal(T item) {
        for (int i = 0; i < view.size(); i++) {
            if (view.get(i) == item || Objects.equals(view.get(i), item)) {
                revealIndex(i);
                return;
            }
        }
    }

    private void revealIndex(int index) {
        int top = index * rowHeight;
        clampScroll();
        // The scroll moves only as far as needed: up to the row's top, or down so its bottom edge
        // is just inside the viewport.
        if (top < bar.offset()) {
            bar.offset(top);
        } else if (top + rowHeight > bar.offset() + rowsHeight()) {
            bar.offset(top + rowHeight - rowsHeight());
        }
    }

    private void clampScroll() {
        // The bar must learn the content height before any offset is set or read. The eased offset
        // is kept within the same range.
        bar.content(view.size() * rowHeight, rowsHeight());
        shownScroll = Math.max(0D, Math.min(bar.max(), shownScroll));
    }

    private boolean overflows() {
        return view.size() * rowHeight > rowsHeight();
    }

    private void easeScroll() {
        long now = Redraw.quietClock();
        long elapsed = lastFrame < 0L ? 0L : Math.max(0L, now - lastFrame);
        lastFrame = now;

        int target = bar.offset();
        // Reduced motion, or a dragged thumb, shows the target at once so the rows follow the
        // pointer exactly.
        if (BaseComponent.reducedMotion() || bar.dragging()) {
            shownScroll = target;
            return;
        }
        // This is exponential easing that depends on frame time. After 45 ms about 63% of the
        // remaining gap is closed, whatever the frame rate. On the first frame the elapsed time is
        // 0, so nothing moves.
        double eased = 1.0 - Math.exp(-elapsed / (double) SCROLL_EASE_MS);
        shownScroll = shownScroll + (target - shownScroll) * eased;
        // Snapping within half a pixel ends the easing. Otherwise another frame is requested until
        // the target is reached.
        if (Math.abs(target - shownScroll) < 0.5) {
            shownScroll = target;
        } else {
            Redraw.ask();
        }
    }

    /**
     * The well's frame takes one pixel on each side, so the body starts one pixel in.
     */
    private int bodyX() {
        return x + 1;
    }

    private int bodyWidth() {
        return Math.max(0, w - 2);
    }

    private int headerTop() {
        return y + 1;
    }

    private int shownHeaderHeight() {
        // The header never takes more than the interior height, so `rowsHeight` does not go
        // negative through it.
        return Math.min(headerHeight, Math.max(0, h - 2));
    }

    private int rowsTop() {
        return headerTop() + shownHeaderHeight();
    }

    private int rowsHeight() {
        return Math.max(0, h - 2 - shownHeaderHeight());
    }

    private int contentWidth() {
        // The scroll bar's well is taken off the width only while the rows overflow.
        return Math.max(0, bodyWidth() - (overflows() ? ScrollBar.wellRoom(frame) : 0));
    }

    private int barX() {
        return ScrollBar.wellX(frame, x, w);
    }

    /**
     * The column edges (relative to {@link #bodyX()}): column {@code i} fills
     * [{@code edges[i]}, {@code edges[i + 1]}). Fixed columns take their width; the rest share the free
     * width by weight, with a running total so the spans add up to the pixel. Edges are capped at the
     * content width.
     */
    private int[] columnEdges() {
        int width = contentWidth();
        int fixedTotal = 0;
        float weightTotal = 0F;
        for (Column<T> column : columns) {
            fixedTotal += column.fixed;
            // A fixed column's weight is ignored. Only columns with no fixed width share the free
            // space.
            weightTotal += column.fixed > 0 ? 0F : column.weight;
        }
        int free = Math.max(0, width - fixedTotal);
        int[] edges = new int[columns.size() + 1];
        int at = 0;
        float weightSoFar = 0F;
        int freeUsed = 0;
        for (int i = 0; i < columns.size(); i++) {
            Column<T> column = columns.get(i);
            // Edges are clamped to the content width, so fixed columns wider than the table leave
            // later columns with zero width, and the drawing code skips them.
            edges[i] = Math.min(at, width);
            if (column.fixed > 0) {
                at += column.fixed;
            } else if (weightTotal > 0F) {
                weightSoFar += column.weight;
                // Each weighted column's right edge comes from its cumulative share of the free
                // width, rounded once, and it advances by the change in that rounded total.
                // Rounding errors therefore never pile up. For example, 100 free pixels over three
                // equal weights gives cumulative 33, 67 and 100, so the spans are 33, 34 and 33
                // and always sum to 100.
                int freeNow = Math.round(free * (weightSoFar / weightTotal));
                at += freeNow - freeUsed;
                freeUsed = freeNow;
            }
        }
        edges[columns.size()] = Math.min(at, width);
        return edges;
    }

    /** Where a {@code textWidth}-pixel run aligns inside a {@code width}-pixel span starting at {@code left}. */
    private static int alignedLeft(Align align, int left, int width, int textWidth) {
        return switch (align) {
            case CENTER -> left + (width - textWidth) / 2;
            case RIGHT -> left + width - textWidth;
            default -> left;
        };
    }

    private int columnAt(double mouseX) {
        int[] edges = columnEdges();
        double inside = mouseX - bodyX();
        for (int i = 0; i < columns.size(); i++) {
            if (inside >= edges[i] && inside < edges[i + 1]) {
                return i;
            }
        }
        return -1;
    }

    private boolean inHeader(double mouseX, double mouseY) {
        return isOver(mouseX, mouseY) && mouseY >= headerTop() && mouseY < rowsTop();
    }

    private boolean inBar(double mouseX, double mouseY) {
        return overflows() && isOver(mouseX, mouseY) && mouseX >= barX() && mouseY >= rowsTop();
    }

    int indexAt(double mouseX, double mouseY) {
        // The scroll bar's strip is excluded here. `inRows` includes it.
        if (!isOver(mouseX, mouseY) || mouseY < rowsTop() || mouseY >= rowsTop() + rowsHeight()
                || mouseX < bodyX() || mouseX >= bodyX() + contentWidth()) {
            return -1;
        }
        // The hit test uses the drawn (eased, rounded) offset, so a click lands on the row shown
        // under the pointer even mid-scroll.
        int index = (int) Math.floor((mouseY - rowsTop() + Math.round(shownScroll)) / rowHeight);
        return index >= 0 && index < view.size() ? index : -1;
    }

    boolean inRows(double mouseX, double mouseY) {
        return isOver(mouseX, mouseY) && mouseY >= rowsTop() && mouseY < rowsTop() + rowsHeight()
                && mouseX >= bodyX() && mouseX < bodyX() + bodyWidth();
    }

    boolean showsStop(BaseComponent stop) {
        int offset = (int) Math.round(shownScroll);
        for (int i = 0; i < widgets.size(); i++) {
            for (BaseComponent widget : widgets.get(i)) {
                if (widget == stop || widget.stops().contains(stop)) {
                    int rowY = i * rowHeight - offset;
                    return rowY + rowHeight > 0 && rowY < rowsHeight();
                }
            }
        }
        // A stop that belongs to no row widget counts as shown. A row widget counts as shown if
        // any part of its row overlaps the viewport.
        return true;
    }

    /**
     * The view row under {@code mouseX}/{@code mouseY}, or {@code null} when the point misses the rows
     * or the view is empty.
     *
     * @param mouseX the pointer's x
     * @param mouseY the pointer's y
     * @return the hovered row's item, or null
     */
    public T rowAt(double mouseX, double mouseY) {
        int index = indexAt(mouseX, mouseY);
        return index < 0 ? null : view.get(index);
    }

    @Override
    protected void render(Draw d, Theme theme, int mouseX, int mouseY, boolean hovered) {
        clampScroll();
        easeScroll();
        Palette p = theme.palette();
        // The frame is kept between frames because `barX` and `contentWidth` measure against it,
        // including outside `render`.
        this.frame = theme.frame();
        frame.well(d, p, x, y, w, h, focused() && active());

        ensureWidgets();
        // An unfocused table cannot hold a focused row widget, so focus is cleared from all of
        // them.
        if (!focused()) {
            for (List<BaseComponent> row : widgets) {
                for (BaseComponent widget : row) {
                    widget.focused(false);
                }
            }
        }
        int[] edges = columnEdges();
        drawRows(d, theme, edges, mouseX, mouseY, hovered);
        drawHeader(d, theme, edges, mouseX, mouseY, hovered);
        if (overflows() && rowsHeight() > 0 && RowLook.barFits(w, h, BAR)) {
            bar.draw(d, theme, barX(), trackY(), trackH(), active() && hovered && inBar(mouseX, mouseY));
            if (!active()) {
                RowLook.dimBar(d, p, barX(), trackY(), BAR, trackH());
            }
        }
    }

    private int trackY() {
        return rowsTop() + (rowsHeight() > 2 ? 1 : 0);
    }

    private int trackH() {
        return rowsHeight() > 2 ? rowsHeight() - 2 : rowsHeight();
    }

    private void drawRows(Draw d, Theme theme, int[] edges, int mouseX, int mouseY, boolean hovered) {
        int top = rowsTop();
        int height = rowsHeight();
        if (height <= 0) {
            return;
        }
        Palette p = theme.palette();
        if (view.isEmpty()) {
            hover.step(-1);
            RowLook.drawEmpty(d, p, emptyText, active(), bodyX(), top, bodyWidth(), height);
            return;
        }
        hover.step(active() && hovered && !bar.dragging() ? indexAt(mouseX, mouseY) : -1);

        int left = bodyX();
        int width = contentWidth();
        int offset = (int) Math.round(shownScroll);
        int first = Math.max(0, offset / rowHeight);
        // For example, with an offset of 40, a height of 100 and rows 18 pixels tall, rows 2
        // through 7 are drawn: (40 + 99) / 18 = 7.
        int last = Math.min(view.size() - 1, (offset + height - 1) / rowHeight);

        d.scissor(left, top, left + bodyWidth(), top + height);
        for (int row = first; row <= last; row++) {
            int rowY = top + row * rowHeight - offset;
            boolean isSelected = row == selectedIndex;
            boolean isHovered = row == hover.row();
            int face = rowFace(p, isSelected, isHovered);
            // A face with zero alpha is passed as 0.
            theme.frame().row(d, p, left, rowY, width, rowHeight, face >>> 24 != 0 ? face : 0);
            // Rows cut off by the viewport edge skip their text but still draw their background
            // and widgets.
            if (!RowLook.textCut(rowY, rowHeight, top, height)) {
                int ink = RowLook.ink(p, face, isSelected, active());
                drawCells(d, theme, edges, view.get(row), row - first, rowY, isHovered, isSelected, ink);
            }
            // Widgets get the real pointer only when it is left of the scroll bar. Otherwise
            // `Integer.MIN_VALUE` keeps them from showing hover.
            boolean over = active() && hovered && mouseX < barX();
            if (row < widgets.size()) {
                placeWidgets(row);
                for (BaseComponent widget : widgets.get(row)) {
                    widget.draw(d, theme, over ? mouseX : Integer.MIN_VALUE, over ? mouseY : Integer.MIN_VALUE, delta);
                }
            }
        }
        d.endScissor();
    }

    private int rowFace(Palette p, boolean isSelected, boolean isHovered) {
        return RowLook.face(p, active(), focused(), isSelected, isHovered, hover.fade());
    }

    /** The ink a row's text draws in, for a custom renderer to match the stock cells. */
    public int cellInk(Theme theme, boolean isSelected, boolean isHovered) {
        Palette p = theme.palette();
        return RowLook.ink(p, rowFace(p, isSelected, isHovered), isSelected, active());
    }

    private void drawCells(Draw d, Theme theme, int[] edges, T item, int slot, int rowY,
            boolean isHovered, boolean isSelected, int ink) {
        int left = bodyX();
        for (int i = 0; i < columns.size(); i++) {
            int cellLeft = left + edges[i];
            int cellWidth = edges[i + 1] - edges[i];
            if (cellWidth <= 0) {
                continue;
            }
            Column<T> column = columns.get(i);
            if (column.renderer != null) {
                // The box index uses the on-screen slot (row minus first visible row), not the
                // view index, so the cache grows only with the visible rows times columns.
                Box cell = cellBox(slot * columns.size() + i, cellLeft, rowY, cellWidth);
                d.scissor(cellLeft, rowY, cellLeft + cellWidth, rowY + rowHeight);
                column.renderer.draw(d, theme, item, cell, isHovered, isSelected);
                d.endScissor();
                continue;
            }
            String text = column.text == null ? null : column.text.apply(item);
            boolean hasText = text != null && !text.isEmpty();
            int textLeft = cellLeft + CELL_PAD;
            int room = cellWidth - CELL_PAD * 2;
            IconArt art = column.icon == null ? null : column.icon.apply(item);
            if (art != null && room > 0) {
                int artW = artWidth(art);
                // Art next to text sits at the left pad and pushes the text right. Art alone
                // follows the column's alignment.
                int artX = hasText ? textLeft : alignedLeft(column.align, textLeft, room, artW);
                d.scissor(cellLeft, rowY, cellLeft + cellWidth, rowY + rowHeight);
                drawArt(d, theme.palette(), art, artX, rowY, ink);
                d.endScissor();
                textLeft += artW + ICON_GAP;
                room -= artW + ICON_GAP;
            }
            if (!hasText) {
                continue;
            }
            if (room > 0) {
                // The cut is cached per column, keyed on the item, the text and the room.
                FitCache.Fit fit = column.fits.fit(d, item, text, room);
                d.text(fit.cut(), alignedLeft(column.align, textLeft, room, fit.width()),
                        RowLook.textY(rowY, rowHeight), ink);
            } else {
                d.text("", alignedLeft(column.align, textLeft, room, d.width("")),
                        RowLook.textY(rowY, rowHeight), ink);
            }
        }
    }

    private Box cellBox(int index, int cellLeft, int rowY, int cellWidth) {
        if (index >= cellBoxes.length) {
            // Room for one extra row of columns is added past the needed index, so the array does
            // not grow on every new cell.
            cellBoxes = Arrays.copyOf(cellBoxes, index + 1 + columns.size());
        }
        Box box = cellBoxes[index];
        // A box is replaced only when its geometry changes, so a renderer gets the same `Box`
        // instance from frame to frame while the cell holds still.
        if (box == null || box.x() != cellLeft || box.y() != rowY
                || box.w() != cellWidth || box.h() != rowHeight) {
            box = new Box("cell", cellLeft, rowY, cellWidth, rowHeight);
            cellBoxes[index] = box;
        }
        return box;
    }

    /**
     * Draws one cell's art, centered on the row. Plain art draws at its own size; an item is fitted
     * through {@link ItemArt#fit} to at most the row height, with its decorations only when it fits
     * at full size. Returns the drawn art width.
     */
    int drawArt(Draw d, Palette p, IconArt art, int ax, int rowY, int color) {
        if (!ItemArt.isItem(art)) {
            // Plain art keeps its own size and is centered vertically in the row.
            art.draw(d, ax, rowY + (rowHeight - art.height()) / 2, color, 1.0f);
            return art.width();
        }
        // Item art is drawn in a square no taller than the row. Its decorations are drawn only
        // when it fits at full height.
        int room = artWidth(art);
        int top = rowY + (rowHeight - room) / 2;
        ItemArt.fit(d, p, art, ax, top, room, color, active());
        if (room >= art.height()) {
            ItemArt.decorations(d, (ItemView) art, ax, top);
        }
        return room;
    }

    /** The width a cell art draws at: for an item, its height capped at {@link #rowHeight}; else its own. */
    int artWidth(IconArt art) {
        return ItemArt.isItem(art) ? Math.min(art.height(), rowHeight) : art.width();
    }

    /** The icon some cell shows under {@code mouseX}/{@code mouseY}, or null: the table's tooltip hook. */
    IconArt artAt(double mouseX, double mouseY) {
        int row = indexAt(mouseX, mouseY);
        // A column is looked up only when a row was hit, so the row index is never -1 below.
        int column = row < 0 ? -1 : columnAt(mouseX);
        if (column < 0) {
            return null;
        }
        Column<T> col = columns.get(column);
        return col.icon == null ? null : col.icon.apply(view.get(row));
    }

    @Override
    public ItemView itemAt(double mouseX, double mouseY) {
        return visible() && artAt(mouseX, mouseY) instanceof ItemView item ? item : null;
    }

    private void drawHeader(Draw d, Theme theme, int[] edges, int mouseX, int mouseY, boolean hovered) {
        int top = headerTop();
        int height = shownHeaderHeight();
        if (height <= 0) {
            return;
        }
        Palette p = theme.palette();
        int left = bodyX();
        d.fill(left, top, left + bodyWidth(), top + height, p.section());
        d.fill(left, top + height - 1, left + bodyWidth(), top + height, p.wellEdge());

        int hoverColumn = active() && hovered && !bar.dragging() && inHeader(mouseX, mouseY)
                ? columnAt(mouseX) : -1;
        int textY = top + (height - 1 - 8) / 2 + 1;
        for (int i = 0; i < columns.size(); i++) {
            int cellLeft = left + edges[i];
            int cellWidth = edges[i + 1] - edges[i];
            if (cellWidth <= 0) {
                continue;
            }
            Column<T> column = columns.get(i);
            boolean lit = i == hoverColumn && column.sortable();
            if (lit) {
                d.fill(cellLeft, top, cellLeft + cellWidth, top + height - 1, RowLook.tint(p, 1.0F));
            }
            int ink = active() ? p.text() : p.disabledText();
            // Room for the sort mark is reserved whether or not the column is sorted, so the title
            // does not shift when the sort toggles.
            int room = cellWidth - CELL_PAD * 2 - (column.sortable() ? MARK_ROOM : 0);
            String title = room > 0 ? d.ellipsize(column.title, room) : "";
            int titleWidth = d.width(title);
            // On a right-aligned column the mark goes to the left of the title, so the title can
            // still reach the right edge.
            boolean markOnLeft = column.align == Align.RIGHT;
            int titleX = alignedLeft(column.align,
                    cellLeft + CELL_PAD + (markOnLeft && column.sortable() ? MARK_ROOM : 0), room, titleWidth);
            d.text(title, titleX, textY, ink);
            if (column.sortable() && i == sortColumn && sortDirection != SortDirection.NONE) {
                int markX = markOnLeft ? titleX - MARK_ROOM : titleX + titleWidth + 1;
                drawSortMark(d, markX, top + (height - 1) / 2, sortDirection == SortDirection.ASCENDING, ink);
            }
        }
    }
    /**
     * Draws the sort mark: a three-row wedge up to {@link #MARK_W} pixels wide, narrow at the top for
     * ascending and narrow at the bottom for descending.
     */
    private static void drawSortMark(Draw d, int markX, int middleY, boolean up, int ink) {
        final int rows = 3;
        int rowTop = middleY - rows / 2;
        for (int i = 0; i < rows; i++) {
            // Ascending insets 2, 1, 0 give rows 1, 3 and 5 pixels wide, narrow on top. Descending
            // reverses that.
            int inset = up ? rows - 1 - i : i;
            d.fill(markX + inset, rowTop + i, markX + MARK_W - inset, rowTop + i + 1, ink);
        }
    }

    @Override
    public Box tooltipAvoids(double mx, double my) {
        return tipBox(mx, my, false);
    }

    @Override
    public Box tooltipRoom(double mx, double my) {
        return tipBox(mx, my, true);
    }

    private Box tipBox(double mx, double my, boolean room) {
        BaseComponent widget = tipWidget(mx, my);
        return widget != null ? widget.tooltipBox(mx, my, room) : null;
    }

    private BaseComponent tipWidget(double mx, double my) {
        for (BaseComponent widget : widgetsOf(indexAt(mx, my))) {
            if (widget.visible() && widget.tooltipAt(mx, my) != null) {
                return widget;
            }
        }
        return null;
    }

    @Override
    public List<String> tooltipAt(double mouseX, double mouseY) {
        // The order of precedence is: a row widget's own tooltip, then the table's tooltip, then
        // an item's name, then the full text of a cut cell.
        BaseComponent widget = tipWidget(mouseX, mouseY);
        if (widget != null) {
            return widget.tooltipAt(mouseX, mouseY);
        }
        List<String> own = super.tooltipAt(mouseX, mouseY);
        if (own != null && !own.isEmpty()) {
            return own;
        }
        if (itemTooltips && active() && artAt(mouseX, mouseY) instanceof ItemView item) {
            return ItemArt.nameTip(item);
        }
        String cut = cutTextAt(mouseX, mouseY);
        return cut == null ? own : List.of(cut);
    }

    /** The full text of a cell (or header) too wide for its room, else null. */
    private String cutTextAt(double mouseX, double mouseY) {
        if (!active() || !isOver(mouseX, mouseY)) {
            return null;
        }
        int column = columnAt(mouseX);
        if (column < 0) {
            return null;
        }
        Column<T> col = columns.get(column);
        int[] edges = columnEdges();
        // The room here must match `drawHeader` and `drawCells` (pads, mark room, art plus gap),
        // or the tooltip would show for text that is not cut or miss text that is.
        int room = edges[column + 1] - edges[column] - CELL_PAD * 2;
        if (inHeader(mouseX, mouseY)) {
            room -= col.sortable() ? MARK_ROOM : 0;
            return TextMeasure.width(col.title) > room ? col.title : null;
        }
        int row = indexAt(mouseX, mouseY);
        if (row < 0 || col.renderer != null || col.text == null) {
            return null;
        }
        IconArt art = col.icon == null ? null : col.icon.apply(view.get(row));
        if (art != null) {
            room -= artWidth(art) + ICON_GAP;
        }
        String text = col.text.apply(view.get(row));
        return text != null && TextMeasure.width(text) > room ? text : null;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!active() || button != 0 || !isOver(mouseX, mouseY)) {
            return false;
        }
        if (inHeader(mouseX, mouseY)) {
            int column = columnAt(mouseX);
            if (column >= 0) {
                cycleSort(column);
            }
            // A header click is consumed even when it misses every column or the column cannot
            // sort.
            return true;
        }
        if (inBar(mouseX, mouseY)) {
            bar.press(mouseX, mouseY, barX(), trackY(), trackH());
            return true;
        }
        int row = indexAt(mouseX, mouseY);
        if (row < 0) {
            // A click on empty row space.
            deselect();
            return true;
        }
        if (rowWidgets != null) {
            for (BaseComponent widget : allWidgets()) {
                // Focus moves to the widget under the pointer only while the table itself is
                // focused. Every other row widget loses focus.
                widget.focused(focused() && widget.visible() && widget.active() && widget.takesFocus()
                        && widget.isOver(mouseX, mouseY));
            }
            for (BaseComponent widget : widgetsOf(row)) {
                // A widget that takes the click stops it from selecting the row.
                if (widget.visible() && widget.mouseClicked(mouseX, mouseY, button)) {
                    return true;
                }
            }
        }
        long now = BaseComponent.clock().getAsLong();
        boolean twice = row == lastClickRow && now - lastClickAt <= DOUBLE_CLICK_MS;
        // A completed double click clears the row, so a third quick click starts over instead of
        // activating again.
        lastClickRow = twice ? -1 : row;
        lastClickAt = now;
        // The row is selected before activation, so `onActivate` gets the clicked row.
        selectIndex(row);
        if (twice) {
            fireActivate();
        } else {
            BaseComponent.click();
        }
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // An active thumb drag takes priority over the row widgets.
        if (bar.drag(mouseY)) {
            return true;
        }
        for (BaseComponent widget : allWidgets()) {
            if (widget.visible() && widget.mouseDragged(mouseX, mouseY, button, dragX, dragY)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        boolean any = bar.dragging();
        // The bar is always released. Every row widget gets the release too, with no
        // short-circuit, so none is left thinking a button is still down.
        bar.release();
        for (BaseComponent widget : allWidgets()) {
            any |= widget.mouseReleased(mouseX, mouseY, button);
        }
        return any;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        if (!active() || !overflows() || !isOver(mouseX, mouseY)) {
            return false;
        }
        clampScroll();
        // One wheel unit scrolls one row height.
        bar.wheel(amount, 1 * rowHeight);
        return true;
    }

    @Override
    protected boolean takesFocus() {
        return active();
    }

    /** The table's own stops plus those of its visible, active row widgets. */
    @Override
    public List<BaseComponent> stops() {
        List<BaseComponent> stops = new ArrayList<>(super.stops());
        for (BaseComponent widget : allWidgets()) {
            if (widget.visible() && widget.active()) {
                stops.addAll(widget.stops());
            }
        }
        return stops;
    }

    /** Entering the table (either direction) drops focus from every row widget. */
    @Override
    protected void enter(boolean forward) {
        allWidgets().forEach(w -> w.focused(false));
    }

    /** Typed characters go to a focused row widget. */
    @Override
    public boolean charTyped(int codepoint) {
        for (BaseComponent widget : allWidgets()) {
            if (widget.focused() && widget.charTyped(codepoint)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void tick() {
        ensureWidgets();
        for (int i = 0; i < widgets.size(); i++) {
            placeWidgets(i);
            for (BaseComponent widget : widgets.get(i)) {
                widget.tick();
            }
        }
    }

    /** Passes the host panel closing on to the row widgets. */
    @Override
    protected void panelClosed() {
        for (List<BaseComponent> row : widgets) {
            for (BaseComponent widget : row) {
                widget.panelClosed();
            }
        }
    }

    @Override
    protected boolean navigable() {
        return active() && visible();
    }

    @Override
    protected boolean activate() {
        // Activation needs a selected row. Without one the key is not consumed.
        if (active() && selectedIndex >= 0) {
            fireActivate();
            return true;
        }
        return false;
    }

    @Override
    protected boolean capturesKeys() {
        return active();
    }

    /** Page Up and Page Down move the selection by a page. */
    @Override
    public boolean keyCaptured(KeyPress press) {
        // Only key presses with the raw page codes are taken here, and only while there are rows.
        if (!active() || press.kind() != KeyPress.Kind.KEY || view.isEmpty()) {
            return false;
        }
        if (press.code() == RAW_PAGE_UP) {
            pageUp();
            return true;
        }
        if (press.code() == RAW_PAGE_DOWN) {
            pageDown();
            return true;
        }
        return false;
    }

    /**
     * A focused row widget gets the key first; otherwise arrows/Home/End move the selected row and
     * Enter/Space run the activate callback.
     */
    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        if (!active() || view.isEmpty()) {
            return false;
        }
        for (BaseComponent widget : allWidgets()) {
            if (widget.focused() && widget.keyPressed(key, shift)) {
                return true;
            }
        }
        switch (key) {
            // With no selection, Up and Down select the first visible row instead of stepping from
            // it.
            case UP -> selectIndex(selectedIndex < 0 ? firstVisibleRow() : selectedIndex - 1);
            case DOWN -> selectIndex(selectedIndex < 0 ? firstVisibleRow() : selectedIndex + 1);
            case HOME -> selectIndex(0);
            case END -> selectIndex(view.size() - 1);
            case ENTER, SPACE -> {
                return activate();
            }
            default -> {
                return false;
            }
        }
        return true;
    }
}
