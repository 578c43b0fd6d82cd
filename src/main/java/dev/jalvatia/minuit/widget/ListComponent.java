/*
 * Shows a scrolling list of items, each row drawn by a caller's renderer, with optional embedded
 * components per row, optional per-item row heights, hover glows and cell effects. Setting items
 * copies them without nulls, then lays out row offsets, fits the height, updates the scroll bar
 * and rebuilds the row components, in that order. Row components are built at unscrolled screen
 * positions shifted by the current scroll offset, and are later moved in place: track applies any
 * change in the list's own position and follow applies any change in scroll offset. Input reaches
 * the scroll bar first, then the row components, and a click left on a row selects it and calls
 * the click callback.
 */
package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.MotionStyle;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.internal.Lists;
import dev.jalvatia.minuit.internal.Redraw;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.FrameStyles;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.ToIntFunction;

@SuppressWarnings("java:S110")
public class ListComponent<T> extends BaseComponent implements Deselectable {

    public static final int BAR = 6;
    /**
     * Pixel gap above the first row and below the last; it is added to every row top and twice to
     * the content height.
     */
    private static final int PAD = 2;
    /**
     * Clamped to at least 1, so the division in rowIndexAt never divides by zero.
     */
    private final int rowHeight;

    private final RowRenderer<T> renderer;
    private final RowClick<T> onClick;
    private List<T> items = new ArrayList<>();
    private List<String> emptyText = List.of();
    private RowWidgets<T> rowWidgets;
    /**
     * One inner list per item, at the item's index; left empty when no row builder is set.
     */
    private final List<List<BaseComponent>> widgets = new ArrayList<>();
    private ToIntFunction<T> rowHeights;
    /**
     * Prefix sums of row heights: tops[i] is row i's offset below PAD and tops[size] is the total.
     * Null means every row uses rowHeight.
     */
    private int[] tops;
    private final HoverGlows<T> glows = new HoverGlows<>();
    private CellEffects<T> cellFx;
    private final ScrollBar bar = new ScrollBar();
    private FrameStyle frame = FrameStyles.VANILLA;
    private T selected;
    private boolean fit = true;
    /**
     * Cap handed to ScrollComponent.fitted; starts as the initial height and is replaced by
     * heightGiven.
     */
    private int max;
    private final Deselectable.State deselection = new Deselectable.State();

    /**
     * List position when the row components were last placed; track compares x and y against
     * these.
     */
    private int builtX;

    private int builtY;

    public ListComponent(Box box, int rowHeight, RowRenderer<T> renderer, Consumer<T> onClick) {
        // Adapts a plain consumer by dropping the index and row-local coordinates.
        this(box, rowHeight, renderer, (item, index, mx, my) -> onClick.accept(item));
    }

    public ListComponent(Box box, int rowHeight, RowRenderer<T> renderer, RowClick<T> onClick) {
        super(box);
        this.rowHeight = Math.max(1, rowHeight);
        this.renderer = renderer;
        this.onClick = onClick;
        this.max = h;
    }

    @Override
    void heightGiven(int h) {
        this.max = h;
        fitHeight();
    }

    private void fitHeight() {
        int content = contentHeight();
        if (items.isEmpty()) {
            // An empty list still reserves room for its empty text, wrapped to w - PAD, plus PAD.
            content = Math.max(content, RowLook.emptyHeight(emptyText, w - PAD) + PAD);
        }
        // Content is never taken below one row. With rowHeight 20 and three uniform rows, content
        // is 3 * 20 + 2 * 2 = 64.
        this.h = ScrollComponent.fitted(Math.max(rowHeight, content), max, fit);
    }

    @Incubating
    public ListComponent<T> rowHeights(ToIntFunction<T> heights) {
        this.rowHeights = heights;
        // Offsets must exist before fitHeight reads contentHeight, the bar needs the new h, and
        // the components are rebuilt because every row box may have moved.
        layoutRows();
        fitHeight();
        bar.content(contentHeight(), h);
        buildWidgets();
        return this;
    }

    private void layoutRows() {
        if (rowHeights == null) {
            tops = null;
            return;
        }
        tops = new int[items.size() + 1];
        for (int i = 0; i < items.size(); i++) {
            // Each height is at least 1, so tops strictly increases, which the binary search in
            // rowIndexAt needs. Heights 10, 30, 20 give {0, 10, 40, 60}.
            tops[i + 1] = tops[i] + Math.max(1, rowHeights.applyAsInt(items.get(i)));
        }
    }

    private int contentHeight() {
        return rowsHeight() + 2 * PAD;
    }

    private int rowsHeight() {
        return tops != null ? tops[items.size()] : items.size() * rowHeight;
    }

    private int top(int index) {
        return PAD + (tops != null ? tops[index] : index * rowHeight);
    }

    private int heightOf(int index) {
        return tops != null ? tops[index + 1] - tops[index] : rowHeight;
    }

    private int rowIndexAt(int content) {
        int offset = Math.max(0, content - PAD);
        if (tops == null) return offset / rowHeight;
        // An exact hit is the row starting there; otherwise the insertion point minus one is the
        // row containing the offset. With tops {0, 10, 40, 60}, offset 25 gives -3 and then row 1;
        // offset 60 or more gives items.size(), which callers filter.
        int found = Arrays.binarySearch(tops, 0, items.size() + 1, offset);
        return found >= 0 ? found : -found - 2;
    }

    public ListComponent<T> rowWidgets(RowWidgets<T> build) {
        this.rowWidgets = build;
        buildWidgets();
        return this;
    }

    @Incubating
    public ListComponent<T> cellEffect(On on, Effect... effects) {
        // Created on demand and dropped again when the setting leaves it empty, so render skips
        // effects with a null check.
        if (cellFx == null) cellFx = new CellEffects<>();
        cellFx.set(on, effects);
        if (cellFx.empty()) cellFx = null;
        return this;
    }

    public void setItems(List<T> items) {
        this.items = new ArrayList<>(Lists.withoutNulls(items));
        // Effect state built for the previous items is discarded.
        if (cellFx != null) cellFx.clear();
        layoutRows();
        fitHeight();
        bar.content(contentHeight(), h);
        buildWidgets();
    }

    private void buildWidgets() {
        widgets.clear();
        builtX = x;
        builtY = y;
        if (rowWidgets == null) return;
        for (int i = 0; i < items.size(); i++) {
            // rowBox with no scroll gives the row's full-list position; shifting y by the current
            // offset places the components where the row is on screen.
            List<BaseComponent> row = new ArrayList<>(rowWidgets.build(items.get(i), i, rowBox(i, 0)));
            row.forEach(w -> w.y -= bar.offset());
            widgets.add(row);
        }
    }

    public List<BaseComponent> widgetsOf(int index) {
        // Positions are brought up to date before the copy is handed out; an index out of range
        // gives an empty list.
        track();
        return index >= 0 && index < widgets.size() ? List.copyOf(widgets.get(index)) : List.of();
    }

    public List<T> items() {
        return List.copyOf(items);
    }

    public double scroll() {
        return bar.offset();
    }

    public void setScroll(double scroll) {
        int before = bar.offset();
        // The bar gets the current content and height before the offset is set; the cast drops any
        // fraction, and follow moves the components by however far the offset actually changed.
        bar.content(contentHeight(), h);
        bar.offset((int) scroll);
        follow(before);
    }

    private void track() {
        int dx = x - builtX;
        int dy = y - builtY;
        // Moves every row component by the list's own displacement instead of rebuilding them.
        if (dx != 0 || dy != 0) {
            builtX = x;
            builtY = y;
            widgets.forEach(row -> row.forEach(w -> {
                w.x += dx;
                w.y += dy;
            }));
        }
    }

    private void follow(int before) {
        // A larger offset moves components up: offset 10 to 30 subtracts 20 from each y.
        int shift = bar.offset() - before;
        widgets.forEach(row -> row.forEach(w -> w.y -= shift));
    }

    public void reveal(T item) {
        int index = items.indexOf(item);
        if (index < 0) return;
        int rowTop = top(index);
        int rowBottom = rowTop + heightOf(index);
        // Scrolls only when the row is cut off, aligning its top or its bottom with the view. With
        // h 100, offset 0 and a row spanning 150 to 170, the scroll becomes 70.
        if (rowTop < bar.offset()) setScroll(rowTop);
        else if (rowBottom > bar.offset() + h) setScroll(rowBottom - h);
    }

    void revealStop(BaseComponent stop) {
        track();
        // Reveals the row of the first component that is the stop or lists it among its stops.
        for (int i = 0; i < widgets.size(); i++)
            for (BaseComponent w : widgets.get(i))
                if (w == stop || w.stops().contains(stop)) {
                    reveal(items.get(i));
                    return;
                }
    }

    private int barX() {
        return ScrollBar.wellX(frame, x, w);
    }

    private Box rowBox(int index, int scrolled) {
        // Inset PAD + 2 on both sides and narrowed by the scroll bar's room.
        return new Box("row", x + PAD + 2, y + top(index) - scrolled,
            w - 2 * (PAD + 2) - ScrollBar.room(frame), heightOf(index));
    }

    private List<BaseComponent> allWidgets() {
        track();
        List<BaseComponent> all = new ArrayList<>();
        widgets.forEach(all::addAll);
        return all;
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        Palette p = theme.palette();
        // Kept from the theme so barX and rowBox use the same frame outside render.
        frame = theme.frame();
        int before = bar.offset();
        fitHeight();
        bar.content(contentHeight(), h);
        // The height is refitted every frame; if that changes the offset, the components follow
        // it.
        follow(before);
        frame.well(d, p, x, y, w, h, false);
        if (!focused()) allWidgets().forEach(w -> w.focused(false));

        // The pointer counts only left of the bar; otherwise components get Integer.MIN_VALUE
        // coordinates and show no hover.
        boolean in = hovered && mx < barX();
        int cx = in ? mx : Integer.MIN_VALUE;
        int cy = in ? my : Integer.MIN_VALUE;
        glows.frame(Redraw.quietClock());
        CellEffects<T> fx = cellFx;
        boolean jump = false;
        if (fx != null) {
            fx.frame();
            jump = motion() == MotionStyle.NONE;
        }

        // Clips row drawing to inside the one-pixel border.
        d.scissor(x + 1, y + 1, x + w - 1, y + h - 1);
        int scroll = bar.offset();
        int first = rowIndexAt(scroll);
        for (int i = first; i < items.size(); i++) {
            int ry = y + top(i) - scroll;
            // Drawing starts at the row under the scroll offset and stops once a row's top is
            // below the view.
            if (ry > y + h) break;
            T item = items.get(i);
            boolean rowHover = in && my >= ry && my < ry + heightOf(i);
            boolean isSelected = java.util.Objects.equals(item, selected);
            float glow = glows.of(item, rowHover);
            EffectSet cellNow = null;
            dev.jalvatia.minuit.Box cell = null;
            if (fx != null && active()) {
                cell = new Box("row", x + 1, ry, w - 2 - ScrollBar.room(frame), heightOf(i));
                // One bit per On constant at its ordinal, so a hovered selected row sets both
                // bits.
                int held = (rowHover ? 1 << On.HOVER.ordinal() : 0) | (isSelected ? 1 << On.SELECTED.ordinal() : 0);
                cellNow = fx.step(item, cell, held, theme.frame(), jump, motion() == MotionStyle.BOUNCY, Redraw.quietClock());
                CellEffects.begin(d, theme, cellNow, cell);
            }
            if (isSelected || glow > 0f) {
                // Selected rows take the primary colour; others fade from transparent to the
                // raised colour by glow.
                theme.frame().row(d, p, x + PAD, ry + 1, w - 2 * PAD - ScrollBar.room(frame), heightOf(i) - 2,
                    isSelected ? p.primary() : Shapes.mix(Shapes.alpha(p.raised(), 0), p.raised(), glow));
            }
            renderer.draw(d, theme, item, rowBox(i, scroll), rowHover, isSelected);
            for (BaseComponent w : widgetsOf(i)) w.draw(d, theme, cx, cy, delta);
            if (cellNow != null) CellEffects.end(d, theme, cellNow, cell);
        }
        if (items.isEmpty()) {
            RowLook.drawEmpty(d, p, emptyText, active(), x + 1, y + 1, w - 2, h - 2);
        }
        d.endScissor();

        bar.content(contentHeight(), h);
        int barX = barX();
        // The bar spans the height minus PAD at each end, and its thumb shows hover only while the
        // pointer is over it.
        bar.draw(d, theme, barX, y + PAD, h - 2 * PAD, hovered && bar.overThumb(mx, my, barX, y + PAD, h - 2 * PAD));
    }

    public T rowAt(double mx, double my) {
        int index = indexAt(mx, my);
        return index < 0 ? null : items.get(index);
    }

    public int indexAt(double mx, double my) {
        // Returns -1 outside the list, over the bar column or below the last row; the pointer y is
        // turned into content coordinates by adding the offset.
        if (!isOver(mx, my) || mx >= barX()) return -1;
        int index = rowIndexAt((int) (my - y + bar.offset()));
        return index < 0 || index >= items.size() ? -1 : index;
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        // A tooltip from the row component under the pointer wins over the list's own.
        BaseComponent w = tipWidget(mx, my);
        return w != null ? w.tooltipAt(mx, my) : super.tooltipAt(mx, my);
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
        BaseComponent w = tipWidget(mx, my);
        return w != null ? w.tooltipBox(mx, my, room) : null;
    }

    private BaseComponent tipWidget(double mx, double my) {
        // indexAt returns -1 away from rows, and widgetsOf(-1) is empty, so the result is null
        // there.
        for (BaseComponent w : widgetsOf(indexAt(mx, my)))
            if (w.visible() && w.tooltipAt(mx, my) != null) return w;
        return null;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        if (!isOver(mx, my)) return false;
        // Scrolls by rowHeight pixels per unit of amount, so amount 1 with rowHeight 20 lowers the
        // offset by 20. It returns true whenever the pointer is over the list.
        setScroll(bar.offset() - Math.round(amount * rowHeight));
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // A left press on the bar column goes to the bar, and the components follow if the press
        // moved the offset.
        if (active() && button == 0 && isOver(mx, my) && mx >= barX()) {
            int before = bar.offset();
            bar.content(contentHeight(), h);
            boolean held = bar.press(mx, my, barX(), y + PAD, h - 2 * PAD);
            follow(before);
            return held;
        }
        int index = active() ? indexAt(mx, my) : -1;
        // A left click on the list but off any row asks for deselection and reports its result.
        if (index < 0) return active() && button == 0 && isOver(mx, my) && deselect();
        for (BaseComponent w : allWidgets())
            w.focused(focused() && w.visible() && w.active() && w.takesFocus() && w.isOver(mx, my));
        for (BaseComponent w : widgetsOf(index)) // Embedded controls own their clicks.
            if (w.visible() && w.mouseClicked(mx, my, button)) return true;
        T row = items.get(index);
        Box box = rowBox(index, bar.offset());
        selected = row;
        click(); // The list, not the row widgets: the row is what was picked.
        // Coordinates passed on are relative to the row box's top-left at the current scroll.
        onClick.clicked(row, index, (int) mx - box.x(), (int) my - box.y());
        return true;
    }

    public ListComponent<T> selected(T selected) {
        // Not checked against the items; render matches it with equals.
        this.selected = selected;
        return this;
    }

    public T selected() {
        return selected;
    }

    public ListComponent<T> fit(boolean fit) {
        this.fit = fit;
        return this;
    }

    public boolean fit() {
        return fit;
    }

    public ListComponent<T> max(int max) {
        this.max = max;
        return this;
    }

    public int max() {
        return max;
    }

    @Incubating
    public ListComponent<T> emptyText(String... lines) {
        // The array is copied so later changes by the caller do not alter the text; null gives no
        // text.
        this.emptyText = lines == null ? List.of() : Arrays.asList(lines.clone());
        fitHeight();
        return this;
    }

    @Incubating
    public ListComponent<T> deselectOnEmpty(boolean on) {
        deselection.on = on;
        return this;
    }

    @Incubating
    public ListComponent<T> onDeselect(Runnable callback) {
        deselection.onDeselect = callback;
        return this;
    }

    @Override
    @Incubating
    public boolean deselect() {
        // State gets whether something is selected and an action that clears it.
        return deselection.clear(selected != null, () -> selected = null);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        boolean any = bar.dragging();
        bar.release();
        // Every component is told of the release, since the or-assignment never stops the loop.
        for (BaseComponent w : allWidgets()) any |= w.mouseReleased(mx, my, button);
        return any;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // While the thumb is dragged, motion only scrolls.
        if (bar.dragging()) {
            int before = bar.offset();
            bar.drag(my);
            follow(before);
            return true;
        }
        for (BaseComponent w : allWidgets())
            if (w.visible() && w.mouseDragged(mx, my, button, dx, dy)) return true;
        return false;
    }

    @Override
    public List<BaseComponent> stops() {
        List<BaseComponent> stops = new ArrayList<>();
        for (BaseComponent w : allWidgets())
            if (w.visible() && w.active()) stops.addAll(w.stops());
        return stops;
    }

    @Override
    protected boolean takesFocus() {
        // Focusable only through the rows' own inputs.
        return allWidgets().stream().anyMatch(BaseComponent::takesFocus);
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        // The key goes to focused components in row order until one consumes it.
        for (BaseComponent w : allWidgets())
            if (w.focused() && w.keyPressed(key, shift)) return true;
        return false;
    }

    @Override
    public boolean charTyped(int codepoint) {
        for (BaseComponent w : allWidgets())
            if (w.focused() && w.charTyped(codepoint)) return true;
        return false;
    }

    @Override
    public void tick() {
        // Every row component ticks, hidden ones included.
        allWidgets().forEach(BaseComponent::tick);
    }

    public interface RowRenderer<T> {

        /**
         * The box is already inset and scrolled; the flags match the row's hover and selection.
         */
        void draw(Draw d, Theme theme, T item, Box box, boolean hovered, boolean selected);
    }

    public interface RowClick<T> {

        /**
         * Coordinates are relative to the row box's top-left corner.
         */
        void clicked(T item, int index, int mouseX, int mouseY);
    }

    public interface RowWidgets<T> {

        /**
         * The box is unscrolled; the list later moves the returned components by changing their x
         * and y.
         */
        List<BaseComponent> build(T item, int index, Box box);
    }
}
