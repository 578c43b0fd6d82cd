package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.internal.FitCache;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A scrollable multi-column table whose rows can be grouped hierarchically. It is a view over
 * {@link TableComponent}: the caller gives the root nodes, a function returns each node's direct children,
 * and the component flattens whichever branches are expanded into the same row model, scrolling,
 * selection, and column layout.
 *
 * @param <T> the node type (it needs identity semantics; a node reached twice is shown once)
 */
public class TreeTableComponent<T> extends TableComponent<T> {

    private static final int INDENT = 8;   // pixels of indentation per level
    private static final int ARROW = 9;    // width of the expand/collapse indicator
    private static final int TEXT_GAP = 1; // gap between the arrow and what follows it
    private static final int ICON_GAP = 2; // gap between an optional icon and the text

    /* Glyphs are 1-bit bitmaps drawn in the row's text ink.

       A collapsed arrow points right; an expanded arrow points down. */
    private static final String[] CLOSED = {
            "#..",
            "##.",
            "###",
            "##.",
            "#.."
    };
    /**
     * The 5x3 open glyph and the 3x5 closed glyph are each centred in the 9 px ARROW slot.
     */
    private static final String[] OPEN = {
            "#####",
            ".###.",
            "..#.."
    };

    private final FitCache fits = new FitCache();
    private final Function<T, ? extends Collection<? extends T>> children;
    private final List<T> roots = new ArrayList<>();
    /**
     * Keys compare by identity, so equal but distinct nodes open separately. Presence alone means
     * open.
     */
    private final Map<T, Boolean> expanded = new IdentityHashMap<>();  // which nodes are open
    private final Map<T, Integer> depth = new IdentityHashMap<>();     // each shown row's level
    private final Map<T, T> parent = new IdentityHashMap<>();          // each shown row's parent
    /**
     * Filled only for rows shown at the last refresh, so `hasChildren` is false for hidden nodes
     * and for changes not yet refreshed.
     */
    private final Map<T, List<T>> kids = new IdentityHashMap<>();      // each node's children, snapshotted
    private Function<T, String> label = String::valueOf;
    private Function<T, IconArt> icon;
    private BiConsumer<T, Boolean> onToggle;
    private Consumer<T> userActivate;

    // Written while drawing, read while handling input, so a click never recomputes the layout.
    private int treeLeft = Integer.MIN_VALUE;
    private int treeWidth;
    private boolean originKnown;
    /**
     * Fixed by the first drawn tree cell and not recomputed in this class.
     */
    private int rowsOrigin;

    /**
     * @param children returns a node's direct children; a node with no children gets no expand indicator
     */
    public TreeTableComponent(Box box, int rowHeight, Collection<? extends T> roots,
            Function<T, ? extends Collection<? extends T>> children) {
        super(box, rowHeight);
        this.children = Objects.requireNonNull(children, "children");
        // `onActivate` below stores its callback instead of passing it up, so this dispatcher
        // stays the table's activation handler.
        super.onActivate(item -> {
            if (userActivate != null) userActivate.accept(item);
            else toggle(item);   // a row without its own action toggles, like a click on its arrow
        });
        // `setRoots` is final, so this constructor call cannot reach a subclass override of it.
        setRoots(roots);
    }

    /**
     * Make the first column the tree column: indent by depth and draw an expand/collapse arrow for parents.
     *
     * @param label the node's text
     */
    public TreeTableComponent<T> treeColumn(String title, Function<T, String> label) {
        return treeColumn(title, label, 2f);
    }

    public TreeTableComponent<T> treeColumn(String title, Function<T, String> label, float weight) {
        return treeColumn(title, label, null, weight);
    }

    public TreeTableComponent<T> treeColumn(String title, Function<T, String> label, Function<T, IconArt> icon) {
        return treeColumn(title, label, icon, 2f);
    }

    /**
     * Make the first column the tree column. After the arrow and indent, the optional icon is drawn before
     * the node's text. Parent rows and leaves use the same arrow slot, so labels remain aligned at each
     * depth.
     */
    public TreeTableComponent<T> treeColumn(String title, Function<T, String> label, Function<T, IconArt> icon,
            float weight) {
        this.label = Objects.requireNonNull(label, "label");
        this.icon = icon;
        super.column(title, c -> c.weight(weight).renderer(this::drawTreeCell)
                .icon(icon == null ? null : icon::apply));
        return this;
    }

    /* ---- the column set ------------------------------------------------------------------------------------

    A tree table keeps its rows in display order: a sortable column would reorder rows away from the
    hierarchy. To reorder, change the source order and call {@link #refresh()}. */

    @Override
    public TreeTableComponent<T> column(String title, Consumer<Column<T>> setup) {
        super.column(title, setup);
        // Every column in the set is checked, and any sortable one throws.
        for (Column<T> c : columns()) {
            if (c.sortable()) {
                throw new IllegalArgumentException("a tree table cannot sort its rows: column " + c.title());
            }
        }
        return this;
    }

    @Override
    public TreeTableComponent<T> textColumn(String title, Function<? super T, String> getter) {
        super.textColumn(title, getter);
        return this;
    }

    @Override
    public TreeTableComponent<T> headerHeight(int height) {
        super.headerHeight(height);
        return this;
    }

    @Override public TreeTableComponent<T> emptyText(String text) {
        super.emptyText(text);
        return this;
    }

    @Override @Incubating public TreeTableComponent<T> deselectOnEmpty(boolean on) {
        super.deselectOnEmpty(on);
        return this;
    }

    @Override @Incubating public TreeTableComponent<T> onDeselect(Runnable callback) {
        super.onDeselect(callback);
        return this;
    }

    @Override public TreeTableComponent<T> onSelect(Consumer<T> callback) {
        super.onSelect(callback);
        return this;
    }

    /**
     * Intercept activation, which on a tree means the default expand/collapse. Use
     * {@link #onToggle(BiConsumer)} to react to toggles without losing the default.
     */
    @Override public TreeTableComponent<T> onActivate(Consumer<T> callback) {
        this.userActivate = callback;
        return this;
    }

    @Override public TreeTableComponent<T> active(boolean active) {
        super.active(active);
        return this;
    }

    /** Called after a node toggles, with the node and whether it is expanded now. */
    public TreeTableComponent<T> onToggle(BiConsumer<T, Boolean> onToggle) {
        this.onToggle = onToggle;
        return this;
    }

    /* ---- hierarchy ------------------------------------------------------------------------------------------ */

    /** Replace the top-level nodes, then rebuild the visible rows. */
    public final void setRoots(Collection<? extends T> newRoots) {
        // Cached fits are keyed by node, so they are dropped along with the old roots.
        fits.clear();
        roots.clear();
        if (newRoots != null) {
            for (T root : newRoots) {
                // Null roots are skipped.
                if (root != null) roots.add(root);
            }
        }
        refresh();
    }

    /**
     * Re-query the children and rebuild the visible rows. Call this instead of {@link #setItems} when the
     * hierarchy itself has changed.
     */
    public void refresh() {
        T was = selected();
        // Remember each shown row's parent, so a selection that gets hidden can move to its nearest
        // ancestor that is still shown.
        Map<T, T> oldParent = new IdentityHashMap<>(parent);

        // `expanded` is kept, so open branches stay open across a refresh while rows and depths
        // are rebuilt.
        depth.clear();
        parent.clear();
        kids.clear();

        List<T> flat = new ArrayList<>();
        for (T root : roots) place(root, null, 0, flat);
        setItems(flat);

        // When no ancestor survives, for example because the root was removed, no new selection is
        // made here.
        if (was != null && !depth.containsKey(was)) {
            // The selected row is hidden: land on the nearest surviving ancestor, climbing past hidden ones.
            T up = oldParent.get(was);
            while (up != null && !depth.containsKey(up)) up = oldParent.get(up);
            // Selecting c in a > b > c and collapsing a hides b and c, so the selection climbs to
            // a.
            if (up != null) select(up);
        }
    }

    private void place(T node, T above, int level, List<T> flat) {
        // `depth` also serves as this pass's visited set.
        if (!depth.containsKey(node)) {
            depth.put(node, level);
            if (above != null) parent.put(node, above);
        } else {
            return;                       // a shared node appears once; cycles cannot grow the table
        }
        flat.add(node);

        // Children are asked for every shown node, even collapsed ones, so the arrow knows whether
        // to appear.
        Collection<? extends T> asked = children.apply(node);
        List<T> list = new ArrayList<>();
        if (asked != null) {
            for (T child : asked) {
                if (child != null) list.add(child);
            }
        }
        kids.put(node, list);

        // Only open nodes recurse, so recursion depth follows the deepest open chain.
        if (!expanded.containsKey(node)) return;
        for (T child : list) place(child, node, level + 1, flat);
    }

    /** Whether {@code node} is expanded. Defaults to false - the root level is all that is open. */
    public boolean isExpanded(T node) {
        return expanded.containsKey(node);
    }

    /** Expand a node, showing its children. A no-op if it already shows them. */
    public void expand(T node) {
        // `put` returns null only for a newly opened node, and only then is there a rebuild. A
        // null node is ignored.
        if (node != null && expanded.put(node, Boolean.TRUE) == null) refresh();
    }

    /** Collapse a node, hiding its descendants. */
    public void collapse(T node) {
        // Rebuilds only if the node was open.
        if (expanded.remove(node) != null) refresh();
    }

    /** Expand every branch. An iterative walk, so a deep or cyclic answer cannot exhaust the stack. */
    public void expandAll() {
        List<T> open = new ArrayList<>(roots);
        Map<T, Boolean> seen = new IdentityHashMap<>();
        while (!open.isEmpty()) {
            T node = open.remove(open.size() - 1);
            // `seen` stops cycles and shared nodes from being walked twice. Leaves get marked too,
            // so `isExpanded` is true for them afterwards.
            if (seen.put(node, Boolean.TRUE) != null) continue;
            expanded.put(node, Boolean.TRUE);
            Collection<? extends T> asked = children.apply(node);
            if (asked == null) continue;
            for (T child : asked) {
                if (child != null) open.add(child);
            }
        }
        refresh();
    }

    /** Collapse every branch, back to the root level. */
    public void collapseAll() {
        expanded.clear();
        refresh();
    }

    /** A visible row's depth: {@code -1} when it is not visible. */
    public int depthOf(T node) {
        Integer d = depth.get(node);
        return d == null ? -1 : d;
    }

    /** Whether {@code node} has children to expand. */
    public boolean hasChildren(T node) {
        List<T> snapshot = kids.get(node);
        return snapshot != null && !snapshot.isEmpty();
    }

    /** The arrow's clickable box for a visible row: empty for an out-of-range row or before the first draw. */
    Box arrowBox(int index) {
        // MIN_VALUE marks that no tree cell has been drawn yet.
        if (treeLeft == Integer.MIN_VALUE || index < 0 || index >= view().size()) return new Box("arrow", 0, 0, 0, 0);
        int d = depthOf(view().get(index));
        // With origin 20, row height 12, index 3 and scroll 10, the row top is 20 + 36 - 10 = 46.
        int top = rowsOrigin + index * rowHeight() - (int) scroll();
        // At depth 2 the arrow starts 16 px right of `treeLeft` and is 9 px wide.
        return new Box("arrow", treeLeft + d * INDENT, top, ARROW, rowHeight());
    }

    /* ---- presentation and input ----------------------------------------------------------------------------- */

    private void toggleByPlayer(T node) {
        // Click feedback plays only for toggles made by mouse or key, not for `onActivate`.
        click();
        toggle(node);
    }

    private void toggle(T node) {
        // Leaves never toggle and never fire `onToggle`.
        if (!hasChildren(node)) return;
        boolean open = !isExpanded(node);
        if (open) expand(node);
        else collapse(node);
        // Fires after the refresh, so the callback sees the updated rows.
        if (onToggle != null) onToggle.accept(node, open);
    }

    private void drawTreeCell(Draw d, Theme theme, T item, Box cell, boolean hovered, boolean selected) {
        treeLeft = cell.x();
        treeWidth = cell.w();
        if (!originKnown) {
            // The first drawn tree cell fixes the row grid's vertical origin, used by arrowBox.
            originKnown = true;
            // This undoes row position and scroll: cell.y 46, index 3, height 12 and scroll 10
            // give an origin of 20.
            rowsOrigin = cell.y() - view().indexOf(item) * rowHeight() + (int) scroll();
        }
        int ink = cellInk(theme, selected, hovered);
        int level = depthOf(item);
        int left = cell.x() + level * INDENT;

        if (hasChildren(item)) {
            boolean open = isExpanded(item);
            String[] art = open ? OPEN : CLOSED;
            int artW = art[0].length();
            DataLook.art(d, art, left + (ARROW - artW) / 2, cell.y() + (cell.h() - art.length) / 2, ink);
        }

        // Leaves keep the arrow slot too, so labels line up at each depth.
        int textX = left + ARROW + TEXT_GAP;
        IconArt art = icon == null ? null : icon.apply(item);
        if (art != null) textX += drawArt(d, theme.palette(), art, textX, cell.y(), ink) + ICON_GAP;

        // Leaves a 2 px right margin and never asks for a negative width.
        d.text(fits.fit(d, item, textOf(item), Math.max(0, cell.right() - textX - 2)).cut(),
                textX, RowLook.textY(cell.y(), cell.h()), ink);
    }

    private String textOf(T item) {
        String text = label.apply(item);
        return text == null ? "" : text;
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        T item = visible() && active() ? rowAt(mx, my) : null;
        // Before the first draw there is no tree geometry to test against.
        if (item == null || treeLeft == Integer.MIN_VALUE) return super.tooltipAt(mx, my);
        if (mx < treeLeft || mx >= treeLeft + treeWidth) return super.tooltipAt(mx, my);

        IconArt art = icon == null ? null : icon.apply(item);
        if (art instanceof ItemView) return super.tooltipAt(mx, my);

        // Repeats the text position of `drawTreeCell`, so the overflow test matches what was
        // drawn.
        int textX = treeLeft + depthOf(item) * INDENT + ARROW + TEXT_GAP + (art == null ? 0 : artWidth(art) + ICON_GAP);
        // The full label is shown only when it is wider than the room it was cut to.
        return TextMeasure.width(textOf(item)) > treeLeft + treeWidth - textX - 2 ? List.of(textOf(item)) : super.tooltipAt(mx, my);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only a parent's arrow toggles. Any other click falls through to row selection.
        if (active() && visible() && button == 0 && isOver(mx, my) && treeLeft != Integer.MIN_VALUE) {
            T item = rowAt(mx, my);
            if (item != null && hasChildren(item)) {
                int arrowX = treeLeft + depthOf(item) * INDENT;
                if (mx >= arrowX && mx < arrowX + ARROW) {
                    toggleByPlayer(item);
                    return true;
                }
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    /**
     * Right opens and steps into a branch, left closes it and climbs to the parent - the arrow keys
     * mirror the arrow clicks.
     */
    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        T at = selected();
        if (active() && at != null) {
            if (key == InputKey.RIGHT) {
                if (hasChildren(at)) {
                    // A row that is already open steps to its first child. `hasChildren`
                    // guarantees that child exists. RIGHT is consumed even on a leaf.
                    if (!isExpanded(at)) toggleByPlayer(at);
                    else selectByPlayer(kids.get(at).get(0));
                }
                return true;
            }
            if (key == InputKey.LEFT) {
                // LEFT closes an open parent and otherwise climbs to the parent row. On a root it
                // is still consumed.
                if (isExpanded(at) && hasChildren(at)) toggleByPlayer(at);
                else if (parent.get(at) != null) selectByPlayer(parent.get(at));
                return true;
            }
        }
        return super.keyPressed(key, shift);
    }
}
