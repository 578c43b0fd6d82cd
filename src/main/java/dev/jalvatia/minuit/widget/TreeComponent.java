package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.internal.FitCache;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.FrameStyles;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A vertical tree that lists a forest: click an arrow to expand, double-click
 * to open, arrow keys to walk, SPACE or ENTER to open the cursored row.
 *
 * <p>You feed it roots and two closures. {@code children} answers "what sits
 * inside this", and an empty or {@code null} answer makes a leaf with no
 * arrow. {@code label} answers the words. Each row renders with the theme's
 * row face.
 *
 * <h3>Contracts</h3>
 * <ul>
 *   <li><b>Cycles are cut.</b> A node that is an open ancestor of itself is
 *   shown but never expanded again, so cyclic data never becomes an infinite
 *   unfold.</li>
 *   <li>Only the rows inside the view are drawn, however many exist.
 *   Expanding costs a rebuild.</li>
 * </ul>
 *
 * <h3>The cursor is the row, not the object</h3>
 * One object may sit in several rows, so the cursor is a row index. On a
 * rebuild it survives by walking up its own ancestor chain, captured before
 * the rows changed, until a node that is still shown is found. If none is
 * left it keeps its old index, clamped to the new rows.
 *
 * <h3>Icons, by precedence</h3>
 * {@code iconArt} wins over a vector {@code icon}, which renders through the
 * theme. With neither set no icon is drawn.
 */
public class TreeComponent<T> extends BaseComponent implements ItemSource, Deselectable {

    /**
     * How a node draws inside its row once the standard label is not what you
     * wanted. The row supplies the face and the arrow column. {@code area} is
     * the rectangle to the right of the arrow.
     */
    @FunctionalInterface
    public interface RowRenderer<T> {
        void draw(Draw d, Theme theme, T value, Box area, int depth,
                  boolean expanded, boolean hovered, boolean selected);
    }

    /** One visible line. {@code parent} is the index of the row it hangs
     * under, or {@code -1} for a root, which keyboard {@code LEFT} and the
     * cursor's path need. */
    private static final class Row<T> {
        final T node;
        final int depth;
        final int parent;
        final boolean expandable;
        final boolean expanded;

        Row(T node, int depth, int parent, boolean expandable, boolean expanded) {
            this.node = node;
            this.depth = depth;
            this.parent = parent;
            this.expandable = expandable;
            this.expanded = expanded;
        }
    }

    /** One slot of the flatten stack: the node whose children these are, the
     * row that node sits at, and how much is left to read. */
    private static final class Level<T> {
        final T node;
        final int rowIndex;
        final Iterator<T> kids;

        Level(T node, int rowIndex, Iterator<T> kids) {
            this.node = node;
            this.rowIndex = rowIndex;
            this.kids = kids;
        }
    }

    /** Width of the scroll bar. */
    static final int BAR = 6;
    /** Width the expander arrow takes, arrow and room around it. */
    private static final int ARROW = 11;
    /** Gap between the icon and the text. */
    private static final int ICON_GAP = 2;
    /** Room between the tag and the text it shares a row with. */
    private static final int TAG_GAP = 4;
    /** Two clicks on one row inside this window open it. */
    private static final long DOUBLE_CLICK_MS = 350L;
    /** How long one expand or collapse eases its band. */
    private static final int FOLD_MS = 120;

    private final FitCache fits = new FitCache();

    private final Function<T, List<T>> children;
    private final Function<T, String> label;
    private final Set<T> expanded = new HashSet<>();
    private List<T> roots = List.of();

    /** Visible rows for the current expansion state. */
    private List<Row<T>> rows = new ArrayList<>();

    private Function<T, Icon> icon;
    private Function<T, IconArt> iconArt;
    private RowRenderer<T> renderer;
    private Function<T, List<String>> rowTooltip;
    private Function<T, String> tag;
    private Predicate<T> marked;
    private Function<T, Palette.Role> iconRole;
    private Consumer<T> onSelect;
    private Consumer<T> onActivate;
    private BiConsumer<T, Boolean> onToggle;
    private String emptyText;
    private int rowHeight = 12;
    private boolean rowHeightSet;
    private boolean itemTooltips = true;
    private int indent = 9;
    private boolean guides = true;

    private T selected;
    /** Empty-space clicks clear the selection through this. */
    private final Deselectable.State deselection = new Deselectable.State();
    /** Index into {@link #rows} of the keyboard cursor, or -1. */
    private int cursor = -1;
    private final ScrollBar bar = new ScrollBar();
    /** Last drawn theme's frame, what the bar well uses. */
    private FrameStyle frame = FrameStyles.VANILLA;
    /** Row boxes kept across frames so a custom renderer meets the same box
     * for the same row next time. */
    private Box[] rowBoxes = new Box[0];
    /** The row a second click must repeat, with the moment of the first. */
    private T lastClicked;
    private long lastClickAt;
    /** Theme of the last draw, for cut-label checks between frames. */
    private Theme lastTheme;

    private final RowLook.HoverFade hover = new RowLook.HoverFade();

    /** Start row of the band currently easing, or -1. The ghost is the rows a
     * collapse is taking away. */
    private int foldStart = -1;
    private int foldCount;
    private boolean foldOpening;
    private List<Row<T>> foldGhost = List.of();
    private long foldAt;

    public TreeComponent(Box box, Collection<? extends T> roots,
                         Function<T, List<T>> children, Function<T, String> label) {
        super(box);
        this.children = Objects.requireNonNull(children, "children");
        this.label = Objects.requireNonNull(label, "label");
        setRoots(roots);
    }

    // --- rendering ---

    public TreeComponent<T> icon(Function<T, Icon> icon) {
        this.icon = icon;
        return this;
    }

    public TreeComponent<T> iconArt(Function<T, IconArt> art) {
        this.iconArt = art;
        return this;
    }

    /** Show an item's name as the row tip when the row's art is an item. */
    public TreeComponent<T> itemTooltips(boolean on) {
        this.itemTooltips = on;
        return this;
    }

    /** Paint the content after the arrow column instead of icon and label. */
    public TreeComponent<T> renderer(RowRenderer<T> renderer) {
        this.renderer = renderer;
        return this;
    }

    public TreeComponent<T> rowTooltip(Function<T, List<String>> rowTooltip) {
        this.rowTooltip = rowTooltip;
        return this;
    }

    /** Word drawn at the row's right edge, dimmer than the label: a count, a
     * kind name, a size. Empty or {@code null} results draw nothing. */
    @Incubating
    public TreeComponent<T> tag(Function<T, String> tag) {
        this.tag = tag;
        return this;
    }

    /** A mark bar at the left of the rows the predicate accepts.
     * {@code null} turns the mark back off. */
    @Incubating
    public TreeComponent<T> marked(Predicate<T> marked) {
        this.marked = marked;
        return this;
    }

    /** Let the host tint a row's icon with a palette role per node. Ignored on
     * primary faces and for items. {@code null} result means no tint. */
    @Incubating
    public TreeComponent<T> iconRole(Function<T, Palette.Role> role) {
        this.iconRole = role;
        return this;
    }

    // --- callbacks ---

    /** Fires when a click, an arrow key or an activation selects a different
     * node. */
    public TreeComponent<T> onSelect(Consumer<T> onSelect) {
        this.onSelect = onSelect;
        return this;
    }

    /** The double-click, ENTER, SPACE: open this node. */
    public TreeComponent<T> onActivate(Consumer<T> onActivate) {
        this.onActivate = onActivate;
        return this;
    }

    /** One arrow click or arrow key changed a node's expansion. */
    public TreeComponent<T> onToggle(BiConsumer<T, Boolean> onToggle) {
        this.onToggle = onToggle;
        return this;
    }

    /** Drawn when the forest is empty. */
    public TreeComponent<T> emptyText(String text) {
        this.emptyText = text;
        return this;
    }

    /** Fixed row height in pixels. */
    public TreeComponent<T> rowHeight(int px) {
        // The floor of 1 keeps the divisions by rowHeight in indexAt and drawRange from dividing
        // by zero.
        this.rowHeight = Math.max(1, px);
        // An explicit size lets item art grow with the row. Leaving it unset
        // keeps item art at 9px.
        this.rowHeightSet = true;
        // The content height changes with the row height, so the bar's bounds are pushed again.
        clampScroll();
        return this;
    }

    /** Width of one nesting step. */
    public TreeComponent<T> indent(int px) {
        this.indent = Math.max(0, px);
        return this;
    }

    /** Faint vertical guides down each level's indent. On by default. */
    public TreeComponent<T> guides(boolean on) {
        this.guides = on;
        return this;
    }

    /** Turning the component off forgets a held bar so the thumb cannot stick
     * to the cursor across the off period. */
    @Override
    public TreeComponent<T> active(boolean active) {
        super.active(active);
        if (!active) {
            this.bar.release();
        }
        return this;
    }

    @Override
    public TreeComponent<T> tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    // --- data ---

    /** Replace the forest and rebuild, keeping the expand set and carrying the
     * cursor by path. Null roots are dropped. */
    public final void setRoots(Collection<? extends T> nodes) {
        this.fits.clear();
        List<T> clean = new ArrayList<>();
        if (nodes != null) {
            for (T node : nodes) {
                if (node != null) {
                    clean.add(node);
                }
            }
        }
        this.roots = clean;
        rebuild();
    }

    /** Ask {@code children} again for every expanded node, keeping the expand
     * set. */
    public void refresh() {
        rebuild();
    }

    public List<T> roots() {
        return Collections.unmodifiableList(roots);
    }

    // --- expansion ---

    public boolean isExpanded(T node) {
        return expanded.contains(node);
    }

    public void expand(T node) {
        // The add result doubles as the change check, so expanding an open node costs no rebuild.
        if (node != null && expanded.add(node)) {
            rebuild();
        }
    }

    public void collapse(T node) {
        if (expanded.remove(node)) {
            rebuild();
        }
    }

    public void toggle(T node) {
        if (expanded.contains(node)) {
            collapse(node);
        } else {
            expand(node);
        }
    }

    /** Open every node that has children. Each node is visited once, so
     * cyclic data ends the walk. */
    public void expandAll() {
        // seen starts with the roots, so a root that is also someone's child is not pushed twice.
        // Each distinct node has its children asked once.
        Set<T> seen = new HashSet<>(roots);
        ArrayDeque<T> stack = new ArrayDeque<>(roots);
        while (!stack.isEmpty()) {
            T node = stack.pop();
            List<T> kids = kidsOf(node);
            if (!kids.isEmpty()) {
                // Only nodes with children join the set, so leaves stay out of it.
                expanded.add(node);
            }
            for (T kid : kids) {
                if (seen.add(kid)) {
                    stack.push(kid);
                }
            }
        }
        rebuild();
    }

    public void collapseAll() {
        expanded.clear();
        rebuild();
    }

    /** Open every ancestor of {@code node} and put the cursor on it. Returns
     * {@code false} when the node is not in the forest or its row could not
     * be found under the parent the search recorded. */
    public boolean reveal(T node) {
        if (node == null) {
            return false;
        }
        Map<T, T> parent = new HashMap<>();
        // Roots have no parent.
        for (T root : roots) {
            parent.putIfAbsent(root, null);
        }
        ArrayDeque<T> walk = new ArrayDeque<>(roots);
        // A node equal to a root is found at once and opens nothing.
        boolean found = parent.containsKey(node);
        while (!found && !walk.isEmpty()) {
            T current = walk.pop();
            for (T kid : kidsOf(current)) {
                if (!parent.containsKey(kid)) {
                    parent.put(kid, current);
                    walk.push(kid);
                }
                // The walk stops the moment node is met, so its recorded parent is the one it was
                // reached under.
                if (kid.equals(node)) {
                    found = true;
                    break;
                }
            }
        }
        if (!found) {
            return false;
        }
        // Each node's parent was recorded only on first meeting, and always as a node already in
        // the map. This chain therefore ends at a root's null and cannot loop.
        for (T up = parent.get(node); up != null; up = parent.get(up)) {
            expanded.add(up);
        }
        rebuild();
        // The row must match the node and hang under the recorded parent.
        for (int i = 0; i < rows.size(); i++) {
            Row<T> row = rows.get(i);
            if (row.node.equals(node)
                && Objects.equals(row.parent < 0 ? null : rows.get(row.parent).node,
                    parent.get(node))) {
                setCursor(i);
                return true;
            }
        }
        return false;
    }

    // --- selection ---

    /** Clear the selection on a click into empty space. */
    @Incubating
    public TreeComponent<T> deselectOnEmpty(boolean on) {
        deselection.on = on;
        return this;
    }

    /** Run {@code callback} after a clear that actually dropped a node. */
    @Incubating
    public TreeComponent<T> onDeselect(Runnable callback) {
        deselection.onDeselect = callback;
        return this;
    }

    /** Drop the selection through the deselection state. */
    @Override
    @Incubating
    public boolean deselect() {
        return deselection.clear(selected() != null, () -> select(null));
    }

    public T selected() {
        return selected;
    }

    /** Set the selection and move the cursor to the first row showing
     * {@code node}, if there is one. */
    public void select(T node) {
        // The selection is set even when no row shows the node. No onSelect fires from here.
        selected = node;
        if (node == null) {
            return;
        }
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).node.equals(node)) {
                setCursor(i);
                return;
            }
        }
    }

    /** The node under the keyboard cursor right now. */
    public T cursor() {
        return cursor < 0 ? null : rows.get(cursor).node;
    }

    int rowCount() {
        return rows.size();
    }

    double scroll() {
        return bar.offset();
    }

    /** Set the scroll offset in pixels. */
    public void setScroll(double px) {
        // The bar gets the current content and view heights before the new offset arrives.
        clampScroll();
        bar.offset((int) Math.round(px));
    }

    /** Ink for a row's text on its face, so a renderer can match the label. */
    public int cellInk(Theme t, boolean isSelected, boolean isHovered) {
        var p = t.palette();
        return RowLook.ink(p, RowLook.face(p, active(), focused(), isSelected, isHovered,
            hover.fade()), isSelected, active());
    }

    // --- the frame ---

    /** The node of the row under {@code (mx, my)}, or {@code null}. */
    public T rowAt(double mx, double my) {
        int i = indexAt(mx, my);
        return i < 0 ? null : rows.get(i).node;
    }

    /** Children of {@code node} with the null guards applied: a null or empty
     * answer is a leaf, and a null hidden among real children is dropped
     * rather than drawn as a blank row. */
    private List<T> kidsOf(T node) {
        // The closure's own list is returned, uncopied, when it holds no null. Only a list
        // containing a null is copied before filtering.
        List<T> kids = children.apply(node);
        if (kids == null || kids.isEmpty()) {
            return List.of();
        }
        for (T kid : kids) {
            if (kid == null) {
                List<T> clean = new ArrayList<>(kids);
                clean.removeIf(Objects::isNull);
                return clean;
            }
        }
        return kids;
    }

    /** Re-derive {@link #rows} from the roots and the expand set, carrying the
     * cursor by its path. */
    private void rebuild() {
        // A folded-away branch can hide the cursor row, so keep its ancestor
        // chain before the flatten drops it from the rows.
        List<T> path = new ArrayList<>();
        int old = cursor;
        // The chain is read through the old rows' parent indices, so it must be taken before
        // flatten replaces them. path.get(0) is the cursor node itself, then each ancestor up to
        // its root. A cursor of -1 leaves the path empty.
        for (int i = cursor; i >= 0; i = rows.get(i).parent) {
            path.add(rows.get(i).node);
        }
        this.rows = flatten();
        // Any easing band refers to the old rows, so it is dropped here. fold() starts a new band
        // only after this rebuild returns.
        this.foldStart = -1;
        resolveCursor(old, path);
        clampScroll();
    }

    /** Depth-first walk of the roots that descends only through expanded
     * nodes. A node that is already open on the current path is drawn as a
     * leaf and never expanded, which keeps cyclic data from becoming an
     * infinite unfold. */
    private List<Row<T>> flatten() {
        List<Row<T>> out = new ArrayList<>();
        // The nodes open on the stack right now.
        Set<T> path = new HashSet<>();
        ArrayDeque<Level<T>> stack = new ArrayDeque<>();
        stack.push(new Level<>(null, -1, roots.iterator()));
        while (!stack.isEmpty()) {
            Level<T> level = stack.peek();
            if (!level.kids.hasNext()) {
                stack.pop();
                // Only the sentinel level has a null node, since null roots and null children are
                // dropped before they get here.
                if (level.node != null) {
                    path.remove(level.node);
                }
                continue;
            }
            T node = level.kids.next();
            // A repeat goes on screen as a leaf and its children are not asked.
            boolean loop = path.contains(node);
            // Children are asked for every row drawn, open or not, because an empty answer is what
            // decides whether the row gets an arrow.
            List<T> kids = loop ? List.of() : kidsOf(node);
            // A node in the expand set with no children shows closed and pushes no level.
            boolean open = !kids.isEmpty() && expanded.contains(node);
            int index = out.size();
            // The sentinel level for the roots sits at the bottom of the stack, so stack.size() -
            // 1 gives roots depth 0 and parent index -1.
            out.add(new Row<>(node, stack.size() - 1, level.rowIndex,
                !kids.isEmpty(), open));
            if (open) {
                // Only a node that actually opens joins the path.
                path.add(node);
                stack.push(new Level<>(node, index, kids.iterator()));
            }
        }
        return out;
    }

    /** Carry the cursor across the new rows. Keep the old index if it still
     * shows the cursor node; else take the first row of the nearest node on
     * the path from the cursor up to its root; else the old index, clamped
     * to the rows. */
    private void resolveCursor(int old, List<T> path) {
        if (rows.isEmpty()) {
            cursor = -1;
            return;
        }
        // An empty path means there was no cursor, so the first row takes it.
        if (path.isEmpty()) {
            cursor = 0;
            return;
        }
        if (old < rows.size() && rows.get(old).node.equals(path.get(0))) {
            cursor = old;
            return;
        }
        Map<T, Integer> visible = new HashMap<>();
        // Walking backward lets an earlier row overwrite a later one, so each node maps to its
        // first row. For rows A, B, A the map holds A at 0.
        for (int i = rows.size() - 1; i >= 0; i--) {
            visible.put(rows.get(i).node, i);
        }
        // The path runs from the cursor node outward, so the nearest surviving ancestor wins.
        // After collapsing the cursor's grandparent, the grandparent's row takes the cursor.
        for (T node : path) {
            Integer at = visible.get(node);
            if (at != null) {
                cursor = at;
                return;
            }
        }
        // A non-empty path means the old cursor was at least 0, so this never yields -1 while rows
        // exist.
        cursor = Math.min(old, rows.size() - 1);
    }

    // --- scrolling ---

    /** The view rectangle, inset one pixel from the well's edge. */
    private int viewX() {
        return x + 1;
    }

    private int viewY() {
        return y + 1;
    }

    private int viewH() {
        return Math.max(0, h - 2);
    }

    private int contentH() {
        // The product is taken in long and clamped, so a huge row count cannot wrap to a negative
        // height.
        return (int) Math.min(Integer.MAX_VALUE, (long) rows.size() * rowHeight);
    }

    private boolean overflows() {
        return contentH() > viewH();
    }

    /** Row width: the bar well shares the right edge only while it shows. */
    private int viewW() {
        // overflows() depends only on heights, not on this width, so reserving the well here
        // cannot feed back into itself.
        return Math.max(0, w - 2
            - (overflows() ? ScrollBar.wellRoom(frame) : 0));
    }

    private int barX() {
        return ScrollBar.wellX(frame, x, w);
    }

    private int trackY() {
        return viewY() + 1;
    }

    private int trackH() {
        return Math.max(1, viewH() - 2);
    }

    /** Push the content and view heights to the bar, which clamps its offset. */
    private void clampScroll() {
        bar.content(contentH(), viewH());
    }

    private int rowY(int index) {
        return viewY() + index * rowHeight - bar.offset();
    }

    /** Indent for this depth, capped at half the view width. */
    private int indentOf(int depth) {
        // Depth 12 with indent 9 wants 108px, but in a 100px view it stops at 50, so deep rows
        // keep room for their text.
        return (int) Math.min((long) depth * indent, Math.max(0, viewW() / 2));
    }

    private int arrowX(int depth) {
        return viewX() + 1 + indentOf(depth);
    }

    /** Row under {@code (mx, my)}, or -1 below the last row or outside the
     * view, so dead space under a short tree never selects a phantom row. */
    private int indexAt(double mx, double my) {
        if (mx < viewX() || mx >= viewX() + viewW()
            || my < viewY() || my >= viewY() + viewH()) {
            return -1;
        }
        // 30px below the view's top with a 10px offset and 12px rows is row (30 + 10) / 12 = 3.
        int i = (int) Math.floor((my - viewY() + bar.offset()) / rowHeight);
        return i >= 0 && i < rows.size() ? i : -1;
    }

    /** True when {@code mx} is inside an expandable row's arrow column. */
    private boolean overArrow(Row<T> row, double mx) {
        int ax = arrowX(row.depth);
        return row.expandable && mx >= ax && mx < ax + ARROW;
    }

    private boolean overBar(double mx, double my) {
        return overflows()
            && mx >= barX() && mx < x + w
            && my >= y && my < y + h;
    }

    /** Move the cursor to {@code i} and bring its row into view. */
    private void setCursor(int i) {
        cursor = i;
        int top = i * rowHeight;
        // The content height is pushed first so the offset read and set below use current bounds.
        // With 12px rows, a 60px view and cursor 9, top is 108 and the offset becomes 108 + 12 -
        // 60 = 60.
        clampScroll();
        if (top < bar.offset()) {
            bar.offset(top);
        } else if (top + rowHeight > bar.offset() + viewH()) {
            bar.offset(top + rowHeight - viewH());
        }
    }

    /** Expand or collapse {@code index}'s row: the toggle, the ease, the click
     * sound and the callback. */
    private void fold(int index, boolean on) {
        Row<T> row = rows.get(index);
        if (on == row.expanded || !row.expandable) {
            return;
        }
        // rebuild assigns a new list rather than changing this one, so the removed rows stay
        // readable for the ghost.
        List<Row<T>> before = rows;
        if (on) {
            expanded.add(row.node);
        } else {
            expanded.remove(row.node);
        }
        rebuild();
        // startFold compares the new rows against before, so it must follow rebuild, which also
        // clears any earlier band.
        startFold(index, before, on);
        click();
        if (onToggle != null) {
            onToggle.accept(row.node, on);
        }
    }

    /** Band and ghost for the ease: the rows the size delta inserts below
     * {@code index}, or the ones it takes away. A delta past two view heights
     * animates nothing. */
    private void startFold(int index, List<Row<T>> before, boolean opening) {
        // The size delta is the number of rows the toggled branch adds or removes. Those rows sit
        // right after index, which is why the ghost can be one contiguous slice of the old rows.
        int count = Math.abs(rows.size() - before.size());
        // The product is taken in long so a huge branch cannot wrap into a small number and start
        // an ease. With a 100px view, anything over 200px snaps at once.
        if (reducedMotion() || count == 0
            || (long) count * rowHeight > (long) viewH() * 2) {
            return;
        }
        foldStart = index + 1;
        foldCount = count;
        foldOpening = opening;
        foldGhost = opening ? List.of()
            : new ArrayList<>(before.subList(index + 1, index + 1 + count));
        foldAt = clock().getAsLong();
    }

    /** Visible band height of the rows below a fold start, in pixels, or -1
     * when no expand or collapse is easing. An opening band starts at zero
     * and grows to the full insertion; a closing one starts full and
     * shrinks. */
    private int foldExtent() {
        if (foldStart < 0) {
            return -1;
        }
        long et = clock().getAsLong() - foldAt;
        // A band start past the rows' end ends the ease rather than drawing from a missing row.
        if (reducedMotion() || et >= FOLD_MS || foldStart > rows.size()) {
            foldStart = -1;
            foldGhost = List.of();
            return -1;
        }
        // t runs from 1 down to 0 over FOLD_MS, and shown = 1 - t cubed, which moves fast at first
        // and then slows. At 60 ms of 120, t is 0.5 and shown is 0.875, so three 12px rows show
        // round(36 * 0.875) = 32px while opening, or 5px while closing. A clock that went backward
        // counts as zero elapsed rather than pushing t above 1.
        float t = 1f - Math.max(0, (float) et) / FOLD_MS;
        float shown = 1f - t * t * t;
        if (!foldOpening) {
            shown = 1f - shown;
        }
        return Math.round(foldCount * rowHeight * shown);
    }

    // --- rendering ---

    @Override
    protected void render(Draw d, Theme theme, int mouseX, int mouseY, boolean hovered) {
        this.lastTheme = theme;
        this.frame = theme.frame();
        final Palette p = theme.palette();
        theme.frame().well(d, p, x, y, w, h, focused() && active());

        if (rows.isEmpty()) {
            // Nothing to hover, and the fade must not keep aiming at an old
            // row through a refresh that emptied the forest.
            hover.step(-1);
            RowLook.drawEmpty(d, p, emptyText, active(), viewX(), viewY(), viewW(), viewH());
            return;
        }

        final int vx = viewX();
        final int vy = viewY();
        final int vw = viewW();
        final int vh = viewH();
        int rawHover = -1;
        boolean overArrow = false;
        // No row is hovered while a fold is easing.
        final int fe = foldExtent();
        // While a fold eases, nothing is hovered, so rawHover stays -1.
        if (active() && hovered && !bar.dragging() && fe < 0) {
            rawHover = indexAt(mouseX, mouseY);
            overArrow = rawHover >= 0 && overArrow(rows.get(rawHover), mouseX);
        }
        // The fade is stepped every frame, with -1 when nothing qualifies, so it can run out.
        hover.step(rawHover);

        d.scissor(vx, vy, vx + vw, vy + vh);
        if (fe < 0) {
            drawRange(d, theme, 0, rows.size(), 0, rawHover, overArrow);
        } else {
            drawFolding(d, theme, fe);
        }
        d.endScissor();

        if (overflows() && RowLook.barFits(w, h, BAR)) {
            bar.draw(d, theme, barX(), trackY(), trackH(),
                active() && hovered && overBar(mouseX, mouseY));
            if (!active()) {
                RowLook.dimBar(d, p, barX(), trackY(), BAR,
                    trackH());
            }
        }
    }

    /** The easing frame: the rows above the band as they are, then, clipped
     * below the band's top, either the opened rows sliding in or the ghost
     * of the closed rows sliding away above the rows that follow. */
    private void drawFolding(Draw d, Theme theme, int fe) {
        final int vx = viewX();
        final int vw = viewW();
        final int baseY = rowY(foldStart);
        drawRange(d, theme, 0, foldStart, 0, -1, false);
        // The inner clip starts at the band's top, so sliding rows never paint over the rows above
        // it.
        final int clipTop = Math.max(viewY(), baseY);
        final int clipBottom = viewY() + viewH();
        if (clipTop >= clipBottom) {
            return;
        }
        d.scissor(vx, clipTop, vx + vw, clipBottom);
        final int full = foldCount * rowHeight;
        if (foldOpening) {
            // Opening: the rows from foldStart on are drawn shifted by fe - full, which goes from
            // -full to 0, so the new rows slide down into place with the rest following.
            drawRange(d, theme, foldStart, rows.size(), fe - full, -1, false);
        } else {
            for (int i = 0; i < foldGhost.size(); i++) {
                // Closing: the ghost is lifted by full - fe, while the rows now following
                // foldStart sit fe pixels lower and rise as fe falls to 0. With full 36 and fe 9,
                // the ghost is 27px up and the following rows 9px down.
                int ry = baseY + i * rowHeight + fe - full;
                if (ry + rowHeight > clipTop && ry < clipBottom) {
                    drawRow(d, theme, foldGhost.get(i), foldStart + i, ry, false, false);
                }
            }
            drawRange(d, theme, foldStart, rows.size(), fe, -1, false);
        }
        d.endScissor();
    }

    /** Draw rows {@code [from, to)} at their live positions plus a shift,
     * skipping rows entirely outside the view. */
    private void drawRange(Draw d, Theme theme, int from, int to, int shift,
                           int rawHover, boolean overArrow) {
        // This is the index of the row at the view's top once the shift is applied: (offset -
        // shift) / rowHeight. Integer division truncates toward zero, so one row of margin above
        // and two below cover partial rows and negative quotients.
        final int top = (viewY() - shift - rowY(0)) / rowHeight;
        int first = Math.max(from, top - 1);
        int last = Math.min(to, top + viewH() / rowHeight + 2);
        for (int i = first; i < last; i++) {
            int ry = rowY(i) + shift;
            if (ry + rowHeight <= viewY() || ry >= viewY() + viewH()) {
                continue;
            }
            drawRow(d, theme, rows.get(i), i, ry, i == rawHover, i == rawHover && overArrow);
        }
    }

    private void drawRow(Draw d, Theme theme, Row<T> row, int i, int ry,
                         boolean hovered, boolean overArrow) {
        Palette p = theme.palette();
        int vx = viewX();
        int vw = viewW();
        boolean isSelected = selected != null && selected.equals(row.node);
        int face = RowLook.face(p, active(), focused(), isSelected, hovered, hover.fade());
        // A face with zero alpha paints no plate.
        theme.frame().row(d, p, vx, ry, vw, rowHeight,
            face >>> 24 != 0 ? face : 0);
        int ink =
            RowLook.ink(p, face, isSelected, active());
        // Rows that are neither selected nor hovered draw their icon, arrow
        // and tag in a softer ink.
        int leafInk =
            active() && !isSelected && !hovered ? RowLook.softInk(p, ink) : ink;
        int ax = arrowX(row.depth);

        // Branch guides: a faint stem down the middle of each ancestor
        // level's arrow column.
        if (guides && indent > 0) {
            int guide = Shapes.alpha(ink, 64);
            // wall equals this row's capped indent. Only when the cap bites can a level's offset
            // reach it, and the stems stop there instead of running into the row's own arrow
            // column.
            int wall = ax - vx - 1;
            for (int level = 0; level < row.depth; level++) {
                int off = level * indent;
                if (off >= wall) {
                    break;
                }
                // ARROW / 2 puts the stem at pixel 5 of the 11px arrow column, under that level's
                // chevron.
                int gx = vx + 1 + off + ARROW / 2;
                d.fill(gx, ry, gx + 1, ry + rowHeight, guide);
            }
        }

        // Outside a fold, a row whose text would be cut by the view's edge
        // draws only its face and guides.
        if (foldStart < 0 && RowLook.textCut(ry, rowHeight, viewY(), viewH())) {
            return;
        }

        // Whether the row sits on a primary face.
        boolean sel = face == p.primary() || face == p.primaryHover();

        // Mark: a short bar just inside the left edge for expandable rows and
        // in the arrow column for leaves, in the row ink on primary faces and
        // the mark ink elsewhere.
        if (marked != null && marked.test(row.node)) {
            int mx = row.expandable ? vx + 1 : ax + ARROW / 2 - 1;
            int inset = Math.max(1, rowHeight / 6);
            d.fill(mx, ry + inset, mx + 2, ry + rowHeight - inset,
                sel ? ink : p.markInk());
        }

        // The expander arrow: the down chevron while open, the forward one
        // while closed, lifted to the full ink while the pointer is on it.
        if (row.expandable) {
            IconArt chevron =
                theme.mark(row.expanded ? Icon.CARET : Icon.NEXT);
            int cc = overArrow ? ink : leafInk;
            chevron.draw(d, ax + (ARROW - chevron.width()) / 2,
                ry + (rowHeight - chevron.height()) / 2, cc, 1f);
        }

        int tx = ax + ARROW;
        int right = vx + vw;
        if (renderer != null) {
            renderer.draw(d, theme, row.node,
                rowBox(i, tx, ry, Math.max(0, right - tx)), row.depth, row.expanded, hovered, isSelected);
            return;
        }
        IconArt art = artOf(theme, row.node);
        if (art != null) {
            // The host's role tints the icon, except on primary faces and
            // for live items.
            Palette.Role r = iconRole != null && !sel && !ItemArt.isItem(art) ? iconRole.apply(row.node) : null;
            tx += drawArt(d, theme.palette(), art, tx, ry, r == null ? leafInk : p.get(r));
        }
        tx += ICON_GAP;
        int textRight = right;

        // The tag takes up to half the room at the right edge; the label
        // fits into what is left.
        String tagText = tag == null ? null : tag.apply(row.node);
        if (tagText != null && !tagText.isEmpty()) {
            // The tag gets at most half the room after the art: 100px of room leaves a 49px cap.
            // The label then loses the tag's width plus TAG_GAP.
            int budget = Math.max(0, right - tx - 2);
            String kept = d.ellipsize(tagText, budget / 2);
            int tw = d.width(kept);
            d.text(kept, right - 2 - tw, RowLook.textY(ry, rowHeight), leafInk);
            textRight -= tw + TAG_GAP;
        }
        // Fitted labels are cached per node. setRoots empties the cache; refresh and expansion
        // changes keep it.
        d.text(fits.fit(d, row.node, textOf(row.node), Math.max(0, textRight - tx - 2)).cut(),
            tx, RowLook.textY(ry, rowHeight), ink);
    }

    /** Reusable box for this rendered row index, replaced when its geometry
     * changes. */
    private Box rowBox(int i, int x, int y, int width) {
        // One slot per row that fits in the view plus 8 spare, so rows drawn in one frame land in
        // distinct slots. A 120px view of 12px rows gives 18 slots.
        int minimum = viewH() / Math.max(1, rowHeight) + 8;
        if (rowBoxes.length < minimum) {
            rowBoxes = new Box[minimum];
        }
        int slot = i % rowBoxes.length;
        Box area = rowBoxes[slot];
        // A box is reused only while its geometry matches exactly. Any move, even a one-pixel
        // scroll, makes a new one.
        if (area == null || area.x() != x || area.y() != y || area.w() != width || area.h() != rowHeight) {
            area = new Box("row", x, y, width, rowHeight);
            rowBoxes[slot] = area;
        }
        return area;
    }

    /** Draw one row's art left of the text and return its width. Items draw
     * square and centered, with their decorations when drawn at full size;
     * other art draws through {@code ItemArt.inRow}. */
    private int drawArt(Draw d, Palette p, IconArt art, int tx, int ry, int ink) {
        if (!ItemArt.isItem(art)) {
            ItemArt.inRow(d, p, art, tx, ry, rowHeight, artRoom(), ink, active());
            return artWidth(art);
        }
        int size = artWidth(art);
        int iy = ry + (rowHeight - size) / 2;
        ItemArt.fit(d, p, art, tx, iy, size, ink, active());
        // Decorations only when the item is drawn at its full height or larger. Shrunk items skip
        // them.
        if (size >= art.height()) {
            ItemArt.decorations(d, (ItemView) art, tx, iy);
        }
        return size;
    }

    /** The width a row's art takes: the twin of {@link #drawArt}. */
    private int artWidth(IconArt art) {
        if (!ItemArt.isItem(art)) {
            return ItemArt.rowWidth(art, artRoom());
        }
        return Math.min(art.height(), artRoom());
    }

    /** Room a row gives its art: 9px, or the row height less two when the
     * row height was set, never under 9. */
    private int artRoom() {
        // rowHeight(16) gives 14px art, while rowHeight(8) still gives 9px.
        return rowHeightSet ? Math.max(9, rowHeight - 2) : 9;
    }

    /** The item drawn as the art of the row under the pointer, or
     * {@code null}. */
    @Override
    public ItemView itemAt(double mx, double my) {
        if (!visible() || iconArt == null) {
            return null;
        }
        int i = indexAt(mx, my);
        // Only iconArt is consulted. Rows whose art came from icon never report an item.
        return i >= 0 && iconArt.apply(rows.get(i).node) instanceof ItemView item ? item : null;
    }

    private IconArt artOf(Theme theme, T node) {
        if (iconArt != null) {
            IconArt art = iconArt.apply(node);
            if (art != null) {
                return art;
            }
        }
        if (icon != null) {
            Icon named = icon.apply(node);
            if (named != null) {
                return theme.icon(named);
            }
        }
        return null;
    }

    private String textOf(T node) {
        String text = label.apply(node);
        return text == null ? "" : text;
    }

    @Override
    protected Box focusBox() {
        if (cursorInView()) {
            // The ring sits 3px in from the sides and 2px in from the row's top and bottom.
            return new Box("row", viewX() + 3, rowY(cursor) + 2, Math.max(0, viewW() - 6), Math.max(0, rowHeight - 4));
        }
        return super.focusBox();
    }

    @Override
    protected int focusCorner() {
        // The ring around the cursor row is square.
        return cursorInView() ? 0 : super.focusCorner();
    }

    private boolean cursorInView() {
        if (cursor < 0) {
            return false;
        }
        int ry = rowY(cursor);
        // Only a row fully inside the view gets the ring. A cursor partly scrolled out falls back
        // to the component's own box.
        return ry >= viewY() && ry + rowHeight <= viewY() + viewH();
    }

    /** Per-row tip wins, else the component tip, else an item's name, else
     * the full label when it was cut off. */
    @Override
    public List<String> tooltipAt(double mx, double my) {
        if (visible() && active()) {
            int i = indexAt(mx, my);
            if (i >= 0) {
                T node = rows.get(i).node;
                if (rowTooltip != null) {
                    List<String> custom = rowTooltip.apply(node);
                    if (custom != null && !custom.isEmpty()) {
                        return custom;
                    }
                }
                List<String> mine = super.tooltipAt(mx, my);
                if (mine != null && !mine.isEmpty()) {
                    return mine;
                }
                // Item names are offered only while the default drawing is in use. A custom
                // renderer's content is not looked at.
                if (itemTooltips && renderer == null && iconArt != null && iconArt.apply(node) instanceof ItemView item) {
                    return ItemArt.nameTip(item);
                }
                if (renderer == null && isCut(rows.get(i))) {
                    return List.of(textOf(node));
                }
                return mine;
            }
        }
        return super.tooltipAt(mx, my);
    }

    /** True when the label is wider than the room the row leaves it. Before
     * the first draw the art is not counted. The tag is not counted. */
    private boolean isCut(Row<T> row) {
        // This mirrors drawRow's text start. Because the tag is left out, a label squeezed only by
        // the tag gets no tip.
        int tx = arrowX(row.depth) + ARROW;
        if (lastTheme != null) {
            IconArt art = artOf(lastTheme, row.node);
            if (art != null) {
                tx += artWidth(art);
            }
        }
        tx += ICON_GAP;
        return TextMeasure.width(textOf(row.node)) > viewX() + viewW() - tx - 2;
    }

    // --- input ---

    /** The gates the click, key and activation handlers share. */
    private boolean accepts() {
        return visible() && active() && settled();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!accepts() || button != 0 || !isOver(mx, my)) {
            return false;
        }
        if (overBar(mx, my)) {
            bar.press(mx, my, barX(), trackY(), trackH());
            return true;
        }
        int i = indexAt(mx, my);
        if (i < 0) {
            // Empty space: clear the selection.
            deselect();
            return true;
        }
        Row<T> row = rows.get(i);
        if (overArrow(row, mx)) {
            // An arrow click is never half of a double click.
            lastClicked = null;
            fold(i, !row.expanded);
            return true;
        }
        long now = clock().getAsLong();
        // Pairing is by node, not row index, and is decided before this click replaces
        // lastClicked. The two clicks may be at most 350 ms apart.
        boolean pair = lastClicked != null && lastClicked.equals(row.node) && now - lastClickAt <= DOUBLE_CLICK_MS;
        click();
        setCursor(i);
        // On a double click onSelect runs before onActivate.
        choose(row.node);
        if (pair) {
            lastClicked = null;
            fire();
        } else {
            lastClicked = row.node;
            lastClickAt = now;
        }
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        return bar.drag(my);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // The bar is always let go. Only a release that ended a drag is reported as handled.
        boolean was = bar.dragging();
        bar.release();
        return was;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        // Unlike clicks and keys, the wheel does not require active(), so an inactive tree still
        // scrolls.
        if (!visible() || !settled() || !isOver(mx, my) || !overflows()) {
            return false;
        }
        // The bar's bounds are pushed again before the wheel step, in case the rows changed since
        // the last push.
        clampScroll();
        bar.wheel(amount, rowHeight);
        return true;
    }

    /** Select {@code node}, firing {@code onSelect} on an actual change. */
    private void choose(T node) {
        // node is never null at the call sites. A null selection counts as a change.
        boolean changed = !node.equals(selected);
        selected = node;
        if (changed && onSelect != null) {
            onSelect.accept(node);
        }
    }

    private void fire() {
        if (onActivate != null && cursor >= 0) {
            onActivate.accept(rows.get(cursor).node);
        }
    }

    /** Arrow key: move the cursor and the selection together, one action. */
    private void moveTo(int i) {
        // Keys past either end clamp to the first or last row and still reselect it, so onSelect
        // fires if the selection had moved elsewhere.
        int target = Math.max(0, Math.min(rows.size() - 1, i));
        setCursor(target);
        choose(rows.get(target).node);
    }

    // --- keyboard: arrows move, SPACE or ENTER open, LEFT or RIGHT fold ---

    @Override
    protected boolean takesFocus() {
        return active();
    }

    @Override
    protected boolean navigable() {
        return visible() && active() && settled() && !rows.isEmpty();
    }

    @Override
    protected boolean activate() {
        // A cursor of -1 means there is no row to open.
        if (!accepts() || cursor < 0) {
            return false;
        }
        click();
        // SPACE and ENTER select the cursored row and open it.
        choose(rows.get(cursor).node);
        fire();
        return true;
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        if (!accepts() || rows.isEmpty()) {
            return false;
        }
        // With no cursor, keys act as if it were on row 0.
        int at = Math.max(0, cursor);
        Row<T> row = rows.get(at);
        switch (key) {
            case UP -> moveTo(at - 1);
            case DOWN -> moveTo(at + 1);
            case HOME -> moveTo(0);
            case END -> moveTo(rows.size() - 1);
            case RIGHT -> {
                if (row.expanded) {
                    // An open row's first child is always the very next row.
                    moveTo(at + 1);
                } else if (row.expandable) {
                    fold(at, true);
                }
            }
            case LEFT -> {
                if (row.expanded) {
                    fold(at, false);
                } else if (row.parent >= 0) {
                    // A closed row moves up to the row it hangs under. A closed root does nothing.
                    moveTo(row.parent);
                }
            }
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
