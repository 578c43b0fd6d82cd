package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.MotionStyle;
import dev.jalvatia.minuit.draw.AsyncImage;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.RoundShapes;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.internal.FitCache;
import dev.jalvatia.minuit.internal.Lists;
import dev.jalvatia.minuit.internal.Maths;
import dev.jalvatia.minuit.internal.Redraw;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Grid of fixed-height cells laid out in columns, each drawn by a {@link CellRenderer}.
 * Supports hover glows, optional per-cell effects, keyboard navigation and selection.
 */
public class GridComponent<T> extends BaseComponent implements Deselectable {

    /** Draws one cell. {@code hovered} is true while the pointer is over it. */
    public interface CellRenderer<T> {
        void draw(Draw d, Theme theme, T item, Box cell, boolean hovered, boolean selected);

        /**
         * Glow-aware draw: {@code hoverTime} is the eased hover fade, 0-1. Override for
         * hover styles that want the motion; the default ignores it.
         */
        default void draw(Draw d, Theme theme, T item, Box cell, boolean hovered, float hoverTime, boolean selected) {
            draw(d, theme, item, cell, hovered, selected);
        }
    }

    /** {@link #glowing} painter: {@code glow} is the eased 0-1 fade. */
    public interface GlowingCell<T> {
        void draw(Draw d, Theme theme, T item, Box cell, float glow, boolean selected);
    }

    /**
     * Adapts a {@link GlowingCell} into a {@link CellRenderer}. When no glow value is
     * supplied, hover maps to a glow of 1 and no hover to 0.
     */
    public static <T> CellRenderer<T> glowing(GlowingCell<T> cell) {
        return new CellRenderer<>() {
            @Override public void draw(Draw d, Theme t, T item, Box box, boolean hovered, boolean selected) {
                cell.draw(d, t, item, box, hovered ? 1f : 0f, selected);
            }
            @Override public void draw(Draw d, Theme t, T item, Box box, boolean hovered, float glow, boolean selected) {
                cell.draw(d, t, item, box, glow, selected);
            }
        };
    }

    /**
     * A card with a 16:9 thumbnail near the top and a fitted label below, framed with
     * {@link FrameStyle#section} and a hover glow ring.
     */
    public static <T> CellRenderer<T> thumbnails(Function<T, AsyncImage> thumb,
                                                 Function<T, String> label) {
        return thumbnails(thumb, label, null, null);
    }

    /**
     * Like {@link #thumbnails(Function, Function)}, with an optional corner badge
     * ({@code tag}) and an optional text strip over the thumbnail's lower edge
     * ({@code title}). A null or empty value skips that part.
     */
    @Incubating
    public static <T> CellRenderer<T> thumbnails(Function<T, AsyncImage> thumb,
                                                 Function<T, String> label,
                                                 Function<T, String> tag,
                                                 Function<T, String> title) {
        FitCache labels = new FitCache();
        FitCache titles = new FitCache();
        boolean rich = tag != null || title != null;
        return glowing((d, t, item, cell, glow, selected) -> {
            Palette p = t.palette();
            FrameStyle f = t.frame();
            int lift = rich && glow >= 0.5f ? 1 : 0;   // rich cards rise a pixel; plain ones stay put
            int x = cell.x(), y = cell.y() - lift, w = cell.w(), h = cell.h();
            f.section(d, p, x, y, w, h);
            if (selected && rich) {
                // selected rich cards get a double accent ring
                RoundShapes.ringFor(f, d, x - 1, y - 1, w + 2, h + 2, f.corner() + 1, p.accent());
                RoundShapes.ringFor(f, d, x - 2, y - 2, w + 4, h + 4, f.corner() + 2, p.accent());
            } else if (selected || glow > 0f) {
                // single ring: accent when selected, otherwise the well edge faded in by the glow
                RoundShapes.ringFor(f, d, x - 1, y - 1, w + 2, h + 2, f.corner() + 1,
                        selected ? p.accent() : Shapes.mix(Shapes.alpha(p.wellEdge(), 0), p.wellEdge(), glow));
            }
            // 16:9 thumbnail near the top, leaving room for the label below
            int tw = Math.min(w - 8, (h - 18) * 16 / 9);
            // The height is derived from the chosen width, so the 16:9 ratio holds whichever bound
            // won. A width of 112 gives 112*9/16 = 63 after integer division.
            int th = tw * 9 / 16;
            int tx = x + (w - tw) / 2, ty = y + 4;
            AsyncImage.draw(d, p, thumb.apply(item), tx, ty, tw, th);
            // title strip on a dimmed band along the thumbnail's bottom edge
            String t2 = title == null ? null : title.apply(item);
            // The dimmed band is 10 px tall, so a thumbnail shorter than 12 px gets no title
            // strip.
            if (t2 != null && !t2.isEmpty() && th >= 12) {
                d.fill(tx, ty + th - 10, tx + tw, ty + th, Shapes.alpha(0xFF000000, 160));
                d.text(titles.fit(d, item, t2, tw - 4).cut(), tx + 2, ty + th - 9, 0xFFFFFFFF);
            }
            // tag badge at the thumbnail's top-right on a primary plate
            String tg = tag == null ? null : tag.apply(item);
            if (tg != null && !tg.isEmpty()) {
                int tw2 = TextMeasure.width(tg) + 3;
                if (tw2 <= tw - 4) {   // a tag must never paint past the thumbnail it marks
                    f.plate(d, p, tx + tw - tw2 - 2, ty + 2, tw2, 11, p.primary(), 0);
                    d.text(tg, tx + tw - tw2, ty + 4, p.primaryText());
                }
            }
            // The label is centred across the whole cell and sits 12 px above its bottom edge,
            // under the thumbnail.
            d.centered(labels.fit(d, item, label.apply(item), w - 6).cut(), x + w / 2, y + h - 12,
                    selected ? p.text() : p.textSoft());
        });
    }

    private List<T> items = List.of();
    private List<String> emptyText = List.of();
    private final int declaredH;   // when positive, caps the height of the empty state
    private final int columns;
    private int cursor;
    private int minCell;   // 0 = fixed columns; else adaptive (see minCellWidth)
    private final int cellHeight;
    private final int gapX;
    private final int gapY;
    private final HoverGlows<T> glows = new HoverGlows<>();
    private final CellRenderer<T> renderer;
    private final Consumer<T> onClick;

    /** Per-cell effects by role; {@code null} while none are set. */
    private CellEffects<T> cellFx;

    private T selected;
    private final Deselectable.State deselection = new Deselectable.State();

    public GridComponent(final Box box, final int columns, final int cellHeight, final int gapX,
                         final int gapY, final List<T> items, final CellRenderer<T> renderer,
                         final Consumer<T> onClick) {
        super(box);
        // A zero or negative box height means no cap on the empty-state height.
        this.declaredH = Math.max(0, box.h());
        // At least one column, because the row and cell arithmetic divides by the column count.
        this.columns = Math.max(1, columns);
        this.cellHeight = cellHeight;
        this.gapX = gapX;
        this.gapY = gapY;
        this.renderer = renderer;
        this.onClick = onClick;
        setItems(items);   // sizes h to the content
    }

    public T selected() {
        return selected;
    }

    /** Replace the items, dropping nulls. */
    public void setItems(final List<T> items) {
        this.items = Lists.withoutNulls(items);
        // leftover effect phases would otherwise animate cells that no longer depict what they held
        if (cellFx != null) {
            cellFx.clear();
        }
        fitHeight();
    }

    /**
     * Sets the effects applied to cells in the given role. Several effects on one
     * {@link On} apply together; when no effects remain, the effect pass is dropped.
     */
    @Incubating
    public GridComponent<T> cellEffect(On on, Effect... effects) {
        if (cellFx == null) {
            cellFx = new CellEffects<>();
        }
        cellFx.set(on, effects);
        if (cellFx.empty()) {
            // With no effects left the field goes back to null, so the bleed and lift overrides
            // fall back to the base values and render takes the plain path.
            cellFx = null;
        }
        return this;
    }

    // Per-cell effects can reach past the grid's bounds, so their reach joins the grid's own allowance.
    @Override
    int bleedTop() { return cellFx == null ? super.bleedTop() : Math.max(super.bleedTop(), cellFx.bleedTop()); }

    @Override
    int bleedBottom() { return cellFx == null ? super.bleedBottom() : Math.max(super.bleedBottom(), cellFx.bleedBottom()); }

    @Override
    int bleedLeft() { return cellFx == null ? super.bleedLeft() : Math.max(super.bleedLeft(), cellFx.bleed().left()); }

    @Override
    int bleedRight() { return cellFx == null ? super.bleedRight() : Math.max(super.bleedRight(), cellFx.bleed().right()); }

    // Outward effects keep the bleed area shown.
    @Override
    boolean bleedShowing() {
        return super.bleedShowing() || cellFx != null && cellFx.outward;
    }

    // While cells can lift, the bleed range follows the lifted extent of the grid.
    @Override
    int bleedFromY() { return cellFx != null && cellFx.maxLift > 0 ? cellFx.liftedTop : super.bleedFromY(); }

    @Override
    int bleedToY() { return cellFx != null && cellFx.maxLift > 0 ? cellFx.liftedBottom : super.bleedToY(); }

    @Override
    int liftNow() { return cellFx == null ? super.liftNow() : Math.max(super.liftNow(), cellFx.maxLift); }

    /**
     * Make the column count adaptive: fit as many cells of at least {@code minPx} as the
     * current width allows, capped at the declared columns. Resolved from the width at
     * render, so a resize recomputes it.
     */
    @Incubating
    public GridComponent<T> minCellWidth(final int minPx) {
        this.minCell = Math.max(0, minPx);
        fitHeight();
        return this;
    }

    /** The column count in effect at the current laid-out width. */
    @Incubating
    public int columns() {
        if (minCell <= 0) {
            return columns;
        }
        // A row of n cells holds only n-1 gaps, so one gap is added to the width before dividing.
        // For example, w=300, gapX=10 and minPx=90 give 310/100 = 3 columns.
        return Math.max(1, Math.min(columns, (w + gapX) / (minCell + gapX)));
    }

    @Override
    void widthGiven(final int width) {
        this.w = width;   // fitHeight divides by the column count, which reads w
        fitHeight();
    }

    /**
     * Sizes the height to the rows laid out; an empty grid takes the empty-text height,
     * capped by a positive declared height.
     */
    private void fitHeight() {
        final int columns = columns();
        // Ceiling division: 7 items in 3 columns need 3 rows.
        final int rows = (items.size() + columns - 1) / columns;
        // The last row has no gap below it. With zero rows the result would be -gapY, so it is
        // clamped to 0.
        this.h = Math.max(0, rows * (cellHeight + gapY) - gapY);
        if (items.isEmpty()) {
            final int empty = RowLook.emptyHeight(emptyText, w);
            this.h = declaredH > 0 ? Math.min(empty, declaredH) : empty;
        }
    }

    public List<T> items() {
        return items;
    }

    /** Mark the externally selected item (highlight). */
    public GridComponent<T> selected(final T item) {
        this.selected = item;
        return this;
    }

    /**
     * Bounds of the cell at {@code index}: x/w from {@link Box#columns}, y stepped by
     * row height plus gap.
     */
    public Box cell(final int index) {
        final int columns = columns();
        // The row box spans the full grid width and is then split by Box.columns, so x and w come
        // from the same column split in every row.
        final Box row = new Box("cell", this.x, this.y + (index / columns) * (this.cellHeight + this.gapY),
                this.w, this.cellHeight);
        return row.columns(columns, this.gapX)[index % columns];
    }

    /**
     * The item whose cell contains point ({@code mx},{@code my}), or {@code null}. With a
     * non-negative row gap only the rows around the point are examined.
     */
    public T itemAt(final double mx, final double my) {
        if (!isOver(mx, my)) {
            return null;
        }
        final int pitch = this.cellHeight + this.gapY;
        int from = 0;
        int to = this.items.size();
        if (this.gapY >= 0 && pitch > 0) {
            // Only the rows around the pointer's row are scanned. The long product keeps the upper
            // bound from overflowing int on very large rows.
            final int row = (int) Math.floor((my - this.y) / pitch);
            from = Math.max(0, (row - 1) * columns());
            to = (int) Math.min(to, (long) (row + 2) * columns());
        }
        for (int i = from; i < to; i++) {
            if (cell(i).contains(mx, my)) {
                return this.items.get(i);
            }
        }
        return null;
    }

    @Override
    protected void render(final Draw d, final Theme t, final int mx, final int my, final boolean hovered) {
        // Adaptive columns read the width granted at this frame.
        if (minCell > 0) {
            fitHeight();
        }
        // The hovered cell is found by the same test clicks use; an inactive grid shows no hover.
        final T over = active() && hovered ? itemAt(mx, my) : null;
        // Hover glows advance on the quiet clock.
        glows.frame(Redraw.quietClock());
        if (items.isEmpty()) {
            // The empty state is drawn instead of cells, and the loops below find nothing to draw.
            RowLook.drawEmpty(d, t.palette(), emptyText, active(), x, y, w, h);
        }
        if (cellFx != null) {
            renderWithEffects(d, t, over, cellFx);
            return;
        }
        for (int i = 0, n = items.size(); i < n; i++) {
            final T item = items.get(i);
            // Items never hold null after setItems, so calling equals on the item is safe. A null
            // hover simply never matches.
            final boolean on = item.equals(over);
            renderer.draw(d, t, item, cell(i), on, glows.of(item, on), item.equals(selected));
        }
    }

    /**
     * Renders cells with their effects. Cells that lift or reach outward are drawn in a
     * second pass so they paint over their neighbours.
     */
    private void renderWithEffects(final Draw d, final Theme t, final T over, final CellEffects<T> fx) {
        fx.frame();
        // NONE makes effects jump straight to their end state. BOUNCY picks the springier motion.
        final boolean jump = motion() == MotionStyle.NONE;
        final boolean bouncy = motion() == MotionStyle.BOUNCY;
        final long now = Redraw.quietClock();
        // The keyboard cursor takes the FOCUS role only while keyboard navigation is on.
        final int cursorAt = keyboardOn() ? cursor : -1;
        boolean lifted = false;
        for (int i = 0, n = items.size(); i < n; i++) {
            final T item = items.get(i);
            final boolean on = item.equals(over);
            final boolean chosen = item.equals(selected);
            final Box cell = cell(i);
            // Each role is one bit, indexed by its On ordinal, so a cell can hold hover, selection
            // and focus at the same time.
            final int held = (on ? 1 << On.HOVER.ordinal() : 0)
                    | (chosen ? 1 << On.SELECTED.ordinal() : 0)
                    | (i == cursorAt ? 1 << On.FOCUS.ordinal() : 0);
            // An inactive grid steps no effects, so its cells are drawn plain in the first pass.
            final EffectSet s = active() ? fx.step(item, cell, held, t.frame(), jump, bouncy, now) : null;
            final float glow = glows.of(item, on);
            // Lifting or outward cells are skipped here and drawn after every other cell, so they
            // paint over their neighbours.
            if (s != null && (s.lift > 0 || s.outward() > 0)) {
                lifted = true;
            } else {
                CellEffects.begin(d, t, s, cell);
                renderer.draw(d, t, item, cell, on, glow, chosen);
                CellEffects.end(d, t, s, cell);
            }
        }
        if (!lifted) {
            return;
        }
        // Second pass: lifted or outward cells, in item order.
        for (int i = 0, n = items.size(); i < n; i++) {
            final T item = items.get(i);
            // This reads the effect state produced by step in the first pass instead of stepping
            // it again.
            final EffectSet s = fx.of(item);
            if (s != null && (s.lift != 0 || s.outward() != 0)) {
                final Box cell = cell(i);
                CellEffects.begin(d, t, s, cell);
                renderer.draw(d, t, item, cell, item.equals(over), glows.peek(item), item.equals(selected));
                CellEffects.end(d, t, s, cell);
            }
        }
    }

    @Override
    public boolean mouseClicked(final double mx, final double my, final int button) {
        final T item = active() && button == 0 ? itemAt(mx, my) : null;
        if (item == null) {
            // A left click on empty space inside the grid may clear the selection.
            return active() && button == 0 && isOver(mx, my) && deselect();
        }
        // Keyboard and mouse share one cursor.
        cursor = items.indexOf(item);
        this.selected = item;
        click();
        this.onClick.accept(item);
        return true;
    }

    /** Lines shown while the grid has no items. */
    @Incubating
    public GridComponent<T> emptyText(String... lines) {
        // The array is copied so that later writes to the caller's array do not change the shown
        // lines.
        this.emptyText = lines == null ? List.of() : Arrays.asList(lines.clone());
        fitHeight();
        return this;
    }

    /** Let a click into empty space in the grid clear the selection. */
    @Incubating
    public GridComponent<T> deselectOnEmpty(final boolean on) {
        this.deselection.on = on;
        return this;
    }

    /** Runs when a click clears the selection. */
    @Incubating
    public GridComponent<T> onDeselect(final Runnable callback) {
        this.deselection.onDeselect = callback;
        return this;
    }

    /** Clear the held selection through the deselection state; returns its result. */
    @Override
    @Incubating
    public boolean deselect() {
        // The clear callback is only meaningful while something is selected. deselection decides
        // whether the clear happens and reports the result.
        return deselection.clear(selected != null, () -> selected = null);
    }

    @Override protected boolean navigable() { return !items.isEmpty(); }

    /**
     * Entering the grid starts on the selected cell when there is one, else on the
     * first cell going forward or the last going backward.
     */
    @Override protected void enter(boolean forward) {
        final int s = selected == null ? -1 : items.indexOf(selected);
        // On an empty grid a backward entry would give -1. navigable() keeps empty grids from
        // being entered.
        cursor = s >= 0 ? s : (forward ? 0 : items.size() - 1);
    }

    /**
     * Arrows step the cursor by whole cells; a move that would leave the grid is
     * rejected and not handled.
     */
    @Override public boolean keyPressed(final InputKey key, final boolean shift) {
        // The cursor may be out of range after setItems shrinks the list, so it is clamped before
        // stepping. max(0, ...) keeps the range valid when the grid is empty.
        final int at = Maths.clamp(cursor, 0, Math.max(0, items.size() - 1));
        final int target = switch (key) {
            // Left and right stop at the row's edge and never wrap to the neighbouring row.
            case LEFT -> at % columns() == 0 ? -1 : at - 1;
            case RIGHT -> at % columns() == columns() - 1 ? -1 : at + 1;
            // Up and down move by one full row. A target past the partial last row falls outside
            // the list and is rejected below.
            case UP -> at - columns();
            case DOWN -> at + columns();
            default -> -1;
        };
        if (target < 0 || target >= items.size()) {
            return false;                 // at the edge: handled means "the move happened"
        }
        cursor = target;
        return true;
    }

    @Override protected boolean activate() {
        if (items.isEmpty()) {
            return false;
        }
        // The cursor is clamped in case the items changed since it was last set.
        this.selected = items.get(Maths.clamp(cursor, 0, items.size() - 1));
        click();
        this.onClick.accept(this.selected);
        return true;
    }

    @Override protected Box focusBox() {
        // An empty grid has no cell to focus, so the whole grid box is used.
        return items.isEmpty() ? box() : cell(Maths.clamp(cursor, 0, items.size() - 1));
    }
}
