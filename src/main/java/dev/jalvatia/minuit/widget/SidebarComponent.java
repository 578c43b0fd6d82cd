package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Glide;
import dev.jalvatia.minuit.Incubating;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * A collapsible navigation sidebar of grouped {@link Item}s — icon + label +
 * badge, with optional {@link Item#children(Item...) children} trees
 * (chevron-led rows, depth guide lines; a collapsed branch holding the
 * selection is lit). The {@link #collapsed(boolean) collapsed} rail shows
 * icons only (or an item's first letter), with group rules instead of
 * titles and each badge drawn as a small coloured dot. On the rail a branch
 * opens the {@link #menu(Box) fly-out menu} when one was built, otherwise it
 * unfolds the rail; a leaf is selected. A footer toggle reads
 * {@code Collapse} / {@code Expand}.
 *
 * <p>Width animates between the full width ({@link #openWidth(int)}) and the
 * rail width ({@link #railWidth(int)}).
 *
 * <p>Navigation: Up/Down move item-to-item skipping titles, rules and
 * disabled items, scrolling as they go; Home/End jump to the ends (End lands
 * on the footer toggle when shown); Right expands or steps into a branch;
 * Left collapses or returns to the parent; Enter/Space or a click presses.
 * A {@link ScrollBar} scrolls a long list.
 */
public class SidebarComponent extends BaseComponent {

    /** Row height (raw). */
    private static final int ROW = 14;
    /** Item icon size (raw): {@code 0} uses the default size; positive
     * sizes item icons and grows item rows to
     * {@code max(}{@link #ROW ROW}{@code , size + 2)}. */
    private int iconSize;

    @Incubating
    public SidebarComponent iconSize(int size) {
        iconSize = Math.max(1, size);
        layout();
        return this;
    }
    /** Group-title row height (raw). */
    private static final int TITLE_H = 13;
    /** Extra height above the title of a later group (raw). */
    private static final int TITLE_GAP = 5;
    /** Group-rule row height (raw). */
    private static final int RULE_H = 5;
    /** Inset of the rows from the widget edge (raw). */
    private static final int INSET = 2;
    /** Scrollbar width (raw). */
    private static final int BAR = 6;
    /** Padding at the right end of a row (raw). */
    private static final int RIGHT = 3;
    /** Inter-element gap (raw). */
    private static final int GAP = 3;
    /** Indent per depth level (raw). */
    private static final int NEST = 10;
    /** Alpha of the depth guide lines. */
    private static final int GUIDE_ALPHA = 48;
    /** Alpha of group rules and the footer line. */
    private static final int RULE_ALPHA = 64;
    /** Fold tween length (ms). */
    private static final int FOLD_MS = 130;
    /** Size of a badge dot on the rail (raw). */
    private static final int DOT = 3;
    /** Alpha of a disabled item's badge. */
    private static final int OFF_BADGE_ALPHA = 32;

    /** Badge tone — maps to a palette role. */
    public enum Tone { PRIMARY, GOOD, WARN, BAD }

    /** One rail item. Plain data with chainable setters. */
    public static final class Item {
        private final String label;
        private Icon icon;                       // abstract kind — resolves per theme
        private dev.jalvatia.minuit.draw.IconArt iconArt;
        private String badge = "";
        private Tone tone = Tone.PRIMARY;
        private java.util.List<Item> children = java.util.List.of();
        private boolean expanded;
        private boolean enabled = true;
        /** Disable reason shown as the hover tooltip; {@code null} when
         * enabled. Also passed to the collapsed-rail fly-out. */
        private java.util.List<String> reason;
        /** A parent that is also selected when pressed. Leaves always
         * select. */
        private boolean selectable;
        /** Override hover tooltip ({@code null} → the default). */
        private java.util.List<String> tooltip;
        private Runnable onClick;

        /**
         * A null label becomes empty, so label comparisons and text measuring always see a string.
         */
        private Item(String label) { this.label = label == null ? "" : label; }
        public static Item of(String label) { return new Item(label); }
        public Item icon(Icon icon) { this.icon = icon; return this; }
        /** A pre-built glyph — takes precedence over an abstract
         * {@link #icon(Icon)} kind. */
        public Item icon(dev.jalvatia.minuit.draw.IconArt art) { this.iconArt = art; return this; }
        /** Badge text at the row's right end (a dot on the rail). */
        public Item badge(String badge) { this.badge = badge == null ? "" : badge; return this; }
        /** Badge with an explicit tone. */
        public Item badge(String badge, Tone tone) {
            // A null tone falls back to primary, and a null badge becomes empty.
            this.tone = tone == null ? Tone.PRIMARY : tone;
            return badge(badge);
        }
        /** Sub-items — parents render a chevron and expand under
         * themselves. */
        public Item children(Item... children) { this.children = new ArrayList<>(Arrays.asList(children)); return this; }
        /** Initial expansion (parents only). */
        public Item expanded(boolean expanded) { this.expanded = expanded; return this; }
        /** Makes a parent selectable: pressing it toggles its expansion and
         * also selects it. Ignored on leaves — a leaf always selects. */
        public Item selectable(boolean selectable) { this.selectable = selectable; return this; }
        /** Overrides the hover tooltip. */
        public Item tooltip(String... lines) {
            // A null or empty list clears the override, leaving the default tooltip.
            this.tooltip = (lines == null || lines.length == 0) ? null : List.of(lines);
            return this;
        }
        public Item onClick(Runnable onClick) { this.onClick = onClick; return this; }
        public String label() { return label; }
        public boolean isExpanded() { return expanded; }
        private boolean hasChildren() { return !children.isEmpty(); }
        private boolean holds(Item target) {
            for (Item child : children)
                if (child == target || child.holds(target)) return true;
            return false;
        }
        /**
         * A pre-built glyph wins; otherwise the abstract kind is resolved by the theme, and null
         * means no icon.
         */
        private dev.jalvatia.minuit.draw.IconArt art(Theme t) {
            return iconArt != null ? iconArt : (icon != null ? t.icon(icon) : null);
        }
    }

    /** A titled item group; an empty title shows a thin rule instead of a
     * header (nothing for the first group). Plain data. */
    public static final class Group {
        private final String title;
        private final List<Item> items;

        private Group(String title, List<Item> items) {
            this.title = title == null ? "" : title;
            this.items = items;
        }

        public static Group of(String title, Item... items) {
            return new Group(title, new ArrayList<>(Arrays.asList(items)));
        }
        public static Group of(String title, List<Item> items) {
            // A null list gives an empty group, which layout skips entirely.
            return new Group(title, items == null ? new ArrayList<>() : new ArrayList<>(items));
        }
    }

    private enum Kind { TITLE, RULE, ITEM }

    /**
     * A flattened display row. parent is the row index of the parent row, or -1 at top level.
     */
    private static final class Row {
        Kind kind;
        String text;
        Item item;
        int depth;
        int parent = -1;
        int top;
        int height;
        /** Ancestor holding the selected item while this row's branch is
         * collapsed. */
        boolean inner;
        /** Cached fit text keyed by its pixel budget. */
        int cutFor = -1;
        String cut;
    }

    private final PanelComponent host;
    /** Full (expanded) width (raw), offered via {@link #openWidth(int)}. */
    private int fullW;

    /** Fold tween between the open width and the rail. */
    private final Glide fold = new Glide(Slide.LEFT, FOLD_MS);
    /** Hover-tint fade. */
    private final RowLook.HoverFade hover = new RowLook.HoverFade();

    private final List<Group> groups = new ArrayList<>();
    private final List<Row> rows = new ArrayList<>();

    private ContextMenuComponent menu;
    /** Rail column width (raw) (default 20). */
    private int railW = 20;
    private boolean foldable = true;
    private boolean collapsed;
    /** Bumped whenever {@link #groups} is replaced. */
    private int groupsVersion;
    /** The {@link #groupsVersion} the fly-out menu's items were built from;
     * the menu holds only while it matches. */
    private int menuVersion;
    private String toggleLabel, expandLabel;
    private String emptyText;
    private Words words;
    private Consumer<Item> onSelect;
    private Consumer<Boolean> onCollapse;
    private boolean stale = true;
    /** The rail state the rows were last laid out for. */
    private boolean laidRail;
    /** Any item row carries an icon (computed at layout). */
    private boolean anyIcon;
    /** Item row height at layout time. */
    private int itemRowH = ROW;
    /** Total content height at layout. */
    private int contentH;
    private Item selected;
    private Item cursorItem;
    private boolean cursorOnToggle;
    private int cursor = -1;              // row index of cursorItem, re-derived at layout
    /** Disable requests keyed by item label, re-applied to every matching
     * item after each group replacement. */
    private final Map<String, Object[]> disabledIds = new HashMap<>();

    private final ScrollBar bar = new ScrollBar();

    public SidebarComponent(Box box, PanelComponent host) {
        super(box);
        this.host = Objects.requireNonNull(host, "host");
        // The full width starts as the box width until openWidth changes it.
        this.fullW = box.w();
        // Starts fully open without a tween, matching the default uncollapsed state.
        fold.snap(true);
    }

    // --- content & configuration -------------------------------------

    public SidebarComponent groups(Group... groups) {
        return groups(Arrays.asList(groups));
    }

    /** Replaces every group (an empty title suppresses that header; a
     * title-less group reduces to a divider). */
    // Bumps the version so a fly-out built from the old groups stops holding.
    public final SidebarComponent groups(List<Group> list) {
        // Bumped before the groups change, so a fly-out built from the old items stops holding.
        groupsVersion++;
        groups.clear();
        if (list != null)
            for (Group g : list) if (g != null) groups.add(g);
        // Re-apply every disable request by label to the new items.
        for (var e : disabledIds.entrySet()) applyDisabled(e.getKey(), e.getValue());
        // Old items may be gone. Clearing the cursor item lets the next layout reset the cursor
        // index to -1.
        cursorItem = null;
        stale = true;
        return this;
    }


    /** Disables (or re-enables) every item whose {@code label} equals
     * {@code id}: a disabled row draws without hover or selection tint,
     * ignores presses and is skipped by the keyboard. The request is
     * recorded against the label and re-applied after each {@link #groups}
     * call.
     *
     * <p>{@code reason} is shown as the disabled row's hover tooltip,
     * including in the collapsed-rail fly-out menu. Pass none (or null) for
     * no reason.
     */
    public SidebarComponent disabled(String id, boolean disabled, String... reason) {
        Objects.requireNonNull(id, "id");
        // The state holds the Boolean flag and the reason array (possibly null) exactly as passed.
        var state = new Object[]{disabled, reason};
        // One request per label; a later call replaces it. A re-enable is recorded too, so it also
        // survives later groups() calls.
        disabledIds.put(id, state);
        applyDisabled(id, state);
        return this;
    }

    private void applyDisabled(String id, Object[] state) {
        for (Group g : groups)
            for (Item root : g.items) applyDisabled(root, id, state);
        stale = true;
    }

    private static void applyDisabled(Item item, String id, Object[] state) {
        // Matching is by label at every depth, so every item sharing the label is affected.
        if (item.label.equals(id)) {
            item.enabled = !(boolean) state[0];
            // No reason while enabled.
            String[] r = (String[]) state[1];
            // The reason is kept only while disabled and non-empty; re-enabling clears it.
            item.reason = (!item.enabled && r != null && r.length != 0)
                    ? List.of(r) : null;
        }
        for (Item child : item.children) applyDisabled(child, id, state);
    }

    public SidebarComponent onSelect(Consumer<Item> onSelect) { this.onSelect = onSelect; return this; }

    /** Called when the user folds or unfolds the rail (the footer toggle,
     * or a branch pressed on the rail when no fly-out menu was built);
     * never from {@link #setCollapsed(boolean) setCollapsed}. */
    public SidebarComponent onCollapse(Consumer<Boolean> onCollapse) {
        this.onCollapse = onCollapse;
        return this;
    }

    /** Collapsed column width (raw). Default {@code 20}; clamped into
     * {@code [12, full width]}. Chainable. */
    public SidebarComponent railWidth(int px) {
        // Example with full width 100: 8 becomes 12 and 150 becomes 100. A full width below 12
        // still yields 12.
        railW = Math.max(12, Math.min(fullW, px));
        stale = true;
        return this;
    }

    public SidebarComponent foldable(boolean foldable) { this.foldable = foldable; stale = true; return this; }

    public SidebarComponent toggleLabels(String collapse, String expand) {
        toggleLabel = collapse == null ? "" : collapse;
        expandLabel = expand == null ? "" : expand;
        return this;
    }

    /** Placeholder shown when every group is empty. Per-instance override
     * of the {@code minuit.empty} key; default {@code "Nothing here"}. */
    public SidebarComponent emptyText(String text) {
        emptyText = text == null ? "" : text;
        return this;
    }

    /** Initial/programmatic collapsed state. Snap-set, no report. */
    public SidebarComponent collapsed(boolean collapsed) {
        // Snaps the fold and the width at once, without reporting.
        this.collapsed = collapsed;
        fold.snap(!collapsed);
        stale = true;
        applyWidth();
        return this;
    }

    /** The rail's fly-out menu: built on first call over {@code area} and
     * cached. It holds only while the sidebar is visible, active and
     * collapsed and its items came from the current groups. */
    public ContextMenuComponent menu(Box area) {
        // The menu is built once. Later calls ignore area and return the cached menu. It holds
        // only while this sidebar is visible, active and collapsed and the groups are unchanged
        // since its items were set.
        if (menu == null) {
            menu = new ContextMenuComponent(area, host);
            menu.holdWhile(() -> visible() && active() && collapsed
                    && menuVersion == groupsVersion);
        }
        return menu;
    }

    /** The fly-out menu over the host's bounds. */
    public ContextMenuComponent menu() {
        return menu(host.bounds());
    }

    /** Narrows the return type for chaining. */
    @Override
    public SidebarComponent tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    public Item selected() { return selected; }

    public void select(Item item) {
        // Sets the selection without calling onSelect or the item's onClick, and does not check
        // enablement. An item outside the groups opens nothing.
        selected = item;
        // Open the path down so a deep selection is never hidden.
        if (item != null)
            for (Group g : groups)
                for (Item root : g.items) openPathTo(root, item);
        stale = true;
    }

    /**
     * Returns true when target is from itself or lies beneath it. Every ancestor on that path is
     * marked expanded on the way back; the target's own expansion is left alone.
     */
    private static boolean openPathTo(Item from, Item target) {
        if (from == target) return true;
        for (Item child : from.children)
            if (openPathTo(child, target)) {
                from.expanded = true;
                return true;
            }
        return false;
    }

    public boolean isCollapsed() { return collapsed; }

    /** The rail's current width (raw). */
    public int currentWidth() { applyWidth(); return w; }

    public void setCollapsed(boolean collapsed) {
        // An unchanged state returns early, so a running fold is not restarted.
        if (collapsed == this.collapsed) return;
        this.collapsed = collapsed;
        // Reduced motion snaps instead of animating.
        if (reducedMotion()) fold.snap(!collapsed);
        else if (collapsed) fold.hide(); else fold.show();
        applyWidth();
        stale = true;
    }

    public void toggle() {
        setCollapsed(!collapsed);
        // The callback receives the new state after the fold has started.
        if (onCollapse != null) onCollapse.accept(collapsed);
    }

    @Override void words(Words words) { this.words = words; }

    private String collapseText() { return text(toggleLabel, words, "minuit.sidebar.collapse", "Collapse"); }
    private String expandText() { return text(expandLabel, words, "minuit.sidebar.expand", "Expand"); }

    // --- layout queries -------------------------------------------------

    int rowCount() { layout(); return rows.size(); }

    /** The item row label (or, for {@link Kind#TITLE}/{@link Kind#RULE}
     * rows, the group title / an empty string respectively). */
    public String rowText(int row) { layout(); return rows.get(row).text; }

    /** The row's current box, scroll offset included. */
    public Box rowBox(int row) {
        layout();
        Row r = rows.get(row);
        // The box includes the current scroll offset and may lie outside the visible view.
        return new Box("row" + row, rowX(), rowY(r), rowW(), r.height);
    }

    /** The row index holding {@code item} regardless of depth, or {@code -1}
     * when it isn't laid out. */
    int rowOf(Item item) {
        layout();
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).item == item) return i;
        return -1;
    }

    /** The footer fold toggle's box, or {@code null} when not shown
     * (foldable off / too short). */
    Box toggleBox() {
        layout();
        return showsToggle() ? new Box("toggle", rowX(), toggleY(), rowW(), ROW) : null;
    }

    /** Text of the current cursor stop (item label, or the toggle's
     * verb). */
    String cursorText() {
        layout();
        if (cursorOnToggle) return collapsed ? expandText() : collapseText();
        return (cursor >= 0 && cursor < rows.size()) ? rows.get(cursor).text : null;
    }

    int scrollOffset() { return bar.offset(); }

    // --- widget-shape geometry ----------------------------------------

    /** Mid-tween. */
    private boolean moving() { return !reducedMotion() && fold.moving(); }

    /** Settled collapsed geometry. */
    private boolean rail() { return collapsed && !moving(); }

    /**
     * The full (expanded) width the content needs (raw): the widest group
     * title or item row (icon column or inset + label + padding + badge),
     * plus the scrollbar gutter when the rows overflow.
     */
    int wholeWidth() {
        layout();
        // Only top-level items are checked for icons here. Any one of them moves every label to
        // the rail column edge.
        boolean withIcons = false;
        for (Group g : groups)
            for (Item it : g.items) withIcons |= it != null && (it.icon != null || it.iconArt != null);
        int labelGap = withIcons ? railSpan() : INSET + 2;
        int need = 0;
        for (Group g : groups) {
            if (g.items.isEmpty()) continue;
            if (g.title != null && !g.title.isEmpty())
                need = Math.max(need, TextMeasure.width(g.title) + 4 + 4);
            for (Item it : g.items) {
                if (it == null) continue;
                // Example with rail 20, label 40 wide and no badge: 20 + 40 + 3 + 2 = 65. A badge
                // adds its width plus 3.
                int row = labelGap + TextMeasure.width(it.label) + RIGHT + INSET;
                if (!it.badge.isEmpty()) row += NavLook.badgeWidth(it.badge) + RIGHT;
                need = Math.max(need, row);
            }
        }
        return need + (overflows() ? BAR + 1 : 0);
    }

    /** Sets the full (expanded) width and re-lays the rows. */
    void openWidth(int width) {
        this.fullW = width;
        applyWidth();
        stale = true;
    }

    /** The current width (raw): the rail width plus the shown fraction of
     * the rest. */
    private void applyWidth() {
        float p;
        // Fold progress is clamped into [0, 1]. Example: rail 20, full 120, progress 0.5 gives w =
        // 20 + round(100 * 0.5) = 70.
        if (moving()) p = Math.max(0f, Math.min(1f, fold.progress()));
        else p = collapsed ? 0f : 1f;
        int rail = railSpan();
        w = rail + Math.round((fullW - rail) * p);
    }

    // --- the row store ------------------------------------------------

    /**
     * Rebuilds the rows when they are stale or the rail state changed since
     * the last layout.
     */
    private void layout() {
        boolean railNow = rail();
        // Rows are rebuilt when marked stale and also when the settled rail state flips. rail()
        // stays false during the whole tween, so the rows keep their open layout until a fold-in
        // finishes.
        if (!stale && railNow == laidRail) return;
        stale = false;
        laidRail = railNow;
        rows.clear();
        anyIcon = false;
        // Example: icon size 16 gives max(14, 18) = 18; icon size 8 keeps 14.
        itemRowH = iconSize > 0 ? Math.max(ROW, iconSize + 2) : ROW;
        boolean first = true;
        for (Group g : groups) {
            if (g.items.isEmpty()) continue;
            // On the rail every group boundary is a rule. The first laid-out group never gets one,
            // and empty groups are skipped before they count as first.
            if (railNow || g.title.isEmpty()) {
                if (!first) addLine(Kind.RULE, "", RULE_H);
            } else addLine(Kind.TITLE, g.title, first ? TITLE_H : TITLE_H + TITLE_GAP);
            first = false;
            for (Item it : g.items) addItem(it, 0, -1, railNow);
        }
        // Absolute tops.
        int acc = 0;
        // Tops are content offsets from the view top before scrolling. Example: title 13, then two
        // 14-high items at 13 and 27, content 41.
        for (Row r : rows) { r.top = acc; acc += r.height; }
        contentH = acc;
        // Re-derive the cursor index from the cursor item; if the item is
        // no longer laid out, the cursor is cleared.
        cursor = -1;
        // Re-derives the cursor from the cursor item, because row indices shift whenever branches
        // open or close. If the same Item instance sits in more than one row, the last row wins.
        // An item that is no longer laid out drops the cursor.
        for (int i = 0; i < rows.size(); i++)
            if (cursorItem != null && rows.get(i).item == cursorItem) cursor = i;
        if (cursor < 0 && cursorItem != null) cursorItem = null;
        // contentH may have changed, so the scroll offset is re-clamped to the new range.
        clampScroll();
    }

    private void addLine(Kind kind, String text, int height) {
        Row r = new Row();
        r.kind = kind; r.text = text; r.height = height;
        rows.add(r);
    }

    private void addItem(Item item, int depth, int parent, boolean railNow) {
        if (item == null) return;
        Row r = new Row();
        r.kind = Kind.ITEM;
        r.text = item.label;
        r.item = item;
        r.depth = depth;
        r.parent = parent;
        r.height = itemRowH;
        // Branches never open on the rail; `expanded` stays intact.
        boolean open = item.expanded && !railNow;
        // A closed branch holding the selection is lit.
        r.inner = selected != null && !open && item.holds(selected);
        rows.add(r);
        anyIcon |= item.icon != null || item.iconArt != null;
        int self = rows.size() - 1;
        if (open)
            for (Item child : item.children) addItem(child, depth + 1, self, false);
    }

    // --- metrics --------------------------------------------------------

    /** Rail column width (raw); {@link #railWidth(int)}. */
    private int railSpan() {
        return railW;
    }
    /**
     * The footer toggle shows only when the widget is at least 33 tall.
     */
    private boolean showsToggle() { return foldable && h >= 33; }
    /**
     * The toggle row plus its one-pixel hairline.
     */
    private int footer() { return showsToggle() ? ROW + 1 : 0; }
    private int viewY() { return y + INSET; }
    /**
     * Example: h 100 with the 15-high footer gives 100 - 4 - 15 = 81.
     */
    private int viewH() { return Math.max(0, h - INSET * 2 - footer()); }
    private int toggleY() { return y + h - INSET - ROW; }
    private boolean overflows() { return contentH > viewH(); }
    private boolean showsBar() { return overflows() && !rail() && !moving() && RowLook.barFits(w, h, BAR + GAP + 2); }
    private int rowX() { return x + INSET; }
    /** Row width: the full width while the fold moves, less the scrollbar
     * gutter when the bar shows. */
    private int rowW() { int aw = moving() ? fullW : w; return Math.max(0, aw - INSET * 2 - (showsBar() ? BAR + 1 : 0)); }
    private int rowY(Row r) { return viewY() + r.top - bar.offset(); }
    private int barX() { return x + w - INSET - BAR; }
    private void clampScroll() { bar.content(contentH, viewH()); }

    // --- hit testing ------------------------------------------------------

    private int rowAt(double mx, double my) {
        if (mx < rowX() || mx >= rowX() + rowW() || my < viewY() || my >= viewY() + viewH()) return -1;
        // The pointer is floored and mapped into content coordinates by adding the scroll offset.
        int content = (int) Math.floor(my) - viewY() + bar.offset();
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            if (content >= r.top && content < r.top + r.height)
                return r.kind == Kind.ITEM ? i : -1;      // titles/rules aren't targets
        }
        return -1;
    }

    private boolean overToggle(double mx, double my) {
        return showsToggle() && mx >= rowX() && mx < rowX() + rowW()
                && my >= toggleY() && my < toggleY() + ROW;
    }
    private boolean overBar(double mx, double my) {
        return showsBar() && mx >= barX() && mx < barX() + BAR
                && my >= viewY() && my < viewY() + viewH();
    }

    /**
     * Scrolls only as far as needed: up to the row's top, or to its title when it is the first
     * item of a titled group, or down until its bottom edge is in view.
     */
    private void reveal(int row) {
        Row r = rows.get(row);
        int top = r.top;
        // Reveal the group title along with its first item.
        if (row > 0 && rows.get(row - 1).kind == Kind.TITLE) top = rows.get(row - 1).top;
        // The scroll range is refreshed before an offset is set.
        clampScroll();
        if (top < bar.offset()) bar.offset(top);
        else if (r.top + r.height > bar.offset() + viewH())
            bar.offset(r.top + r.height - viewH());
    }

    // --- render ------------------------------------------------------------

    @Override
    public void tick() {
        applyWidth();
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        // Width is updated first because the fold state decides rail(), which the layout depends
        // on.
        applyWidth();
        layout();
        Palette p = t.palette();
        FrameStyle f = t.frame();
        boolean focus = focused() && active();
        f.well(d, p, x, y, w, h, focus);

        // Hover is off mid-tween and while the scrollbar is dragged.
        boolean pointer = active() && hovered && !moving() && !bar.dragging();
        int hot = pointer ? rowAt(mx, my) : -1;
        boolean hotToggle = pointer && overToggle(mx, my);
        // Disabled rows take no hover.
        if (hot >= 0 && !rows.get(hot).item.enabled) hot = -1;
        // The toggle has its own fade key.
        hover.step(hotToggle ? Integer.MAX_VALUE : hot);

        int right = x + w;
        int viewTop = viewY();
        int viewBottom = viewTop + viewH();
        if (rows.isEmpty()) {
            // No rows: show the placeholder (not on the rail).
            if (!rail())
                RowLook.drawEmpty(d, p, text(emptyText, words, "minuit.empty", "Nothing here"),
                        active(), x + 1, y + 1, Math.max(0, w - 2),
                        Math.max(0, viewH() + 2));
        } else if (viewBottom > viewTop) {
            d.scissor(x + 1, viewTop, right - 1, viewBottom);
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            int ry = rowY(r);
            // Rows wholly outside the view are culled; partly visible rows are drawn and clipped.
            if (ry + r.height <= viewTop || ry >= viewBottom) continue;
            drawRow(d, t, p, r, ry, i == hot, focus);
        }
            d.endScissor();
        }

        // Footer: hairline + toggle row.
        if (showsToggle()) {
            d.fill(x + INSET, toggleY() - 1, right - INSET, toggleY(),
                    Shapes.alpha(p.text(), RULE_ALPHA));
            d.scissor(x + 1, y, right - 1, y + h);
            drawToggle(d, t, p, hotToggle);
            d.endScissor();
        }
        if (showsBar()) {
            clampScroll();
            bar.draw(d, t, barX(), viewTop, viewH(), overBar(mx, my));
            if (!active()) RowLook.dimBar(d, p, barX(), viewTop, BAR, viewH());
        }
    }

    private void drawRow(Draw d, Theme t, Palette p, Row row, int ry, boolean hot, boolean focus) {
        int rx = rowX(), rw = rowW();
        if (row.kind == Kind.RULE) {
            d.fill(rx + 1, ry + RULE_H / 2, rx + rw - 1, ry + RULE_H / 2 + 1,
                    Shapes.alpha(p.text(), RULE_ALPHA));
            return;
        }
        // Rows cut by the view edge draw no text.
        boolean run = RowLook.textCut(ry, row.height, viewY(), viewH());

        if (row.kind == Kind.TITLE) {
            if (run) return;
            int ink = RowLook.headingInk(p, active());
            int budget = Math.max(0, rw - INSET * 2);
            if (row.cutFor != budget) { row.cutFor = budget; row.cut = TextMeasure.draw().ellipsize(row.text, budget); }
            d.text(row.cut, rx + INSET, ry + row.height - 8 - 1, ink);
            return;
        }

        Item item = row.item;
        boolean selectable = active() && item.enabled;
        boolean active = item == selected, inner = row.inner;
        // RowLook.face drops the hover/selection tint of disabled rows.
        int face = RowLook.face(p, selectable, focus && active, active || inner, hot, hover.fade());
        // A face with zero alpha means no tint, so no row plate is drawn.
        if (face >>> 24 != 0) t.frame().row(d, p, rx, ry, rw, row.height, face);
        int text = RowLook.ink(p, face, active || inner, selectable);
        // The face is painted before this return, so a row cut by the view edge still shows its
        // tint.
        if (run) return;
        if (rail()) drawRailCell(d, t, p, row, ry, text, face);
        else drawOpenRow(d, t, p, row, ry, text, face, active || inner);
    }

    private int iconCenter() { return x + railSpan() / 2; }

    /** Collapsed cell: the item's icon, or its first letter, centred in the
     * rail; a badge shows as a dot at the glyph's trailing edge. */
    private void drawRailCell(Draw d, Theme t, Palette p, Row row, int ry, int ink, int face) {
        Item item = row.item;
        dev.jalvatia.minuit.draw.IconArt art = item.art(t);
        int cx = iconCenter();
        int glyphW = 0;
        if (art != null)
            glyphW = drawArt(d, p, item, art, cx, -1, ry, row.height, ink);
        else if (!item.label.isEmpty()) {
            // Takes the first code point, so a surrogate pair is not split. Rows are rebuilt on
            // every rail change, so this cache never holds ellipsized text.
            if (row.cut == null) row.cut = item.label.substring(0, item.label.offsetByCodePoints(0, 1));
            d.text(row.cut, cx - (d.width(row.cut) - 1) / 2, RowLook.textY(ry, row.height), ink);
        }
        if (!item.badge.isEmpty()) {
            int dot = DOT;
            // Clamped so the dot stays inside the row.
            int bx = Math.min(cx + (art == null ? dot : glyphW / 2), rowX() + rowW() - RIGHT - 1);
            d.fill(bx, ry + 1, bx + dot, ry + 1 + dot, badgeFace(p, item, face));
        }
    }

    /** Expanded item row: depth guide lines, icon (centred in the rail for
     * top-level items, after the indent for nested ones), label, and at the
     * right the branch chevron and the badge. The label ellipsizes to the
     * space they leave. */
    private void drawOpenRow(Draw d, Theme t, Palette p, Row row, int ry, int ink, int face, boolean inner) {
        Item item = row.item;
        int rx = rowX(), rw = rowW();
        int right = rx + rw - RIGHT;
        int rowH = row.height;
        int my = RowLook.textY(ry, rowH);

        int labelX = anyIcon ? x + railSpan() : rx + INSET;
        if (row.depth > 0) {
            // Nesting example without icons at depth 2: the guide sits at rx + 2 + 10 and the
            // label starts 6 px right of it.
            labelX += (row.depth - 1) * NEST;
            int lineX = (anyIcon ? iconCenter() : rx + INSET) + (row.depth - 1) * NEST;
            if (!anyIcon) labelX = lineX + 5 + 1;
            // Tinted rows draw no guide line.
            if (face >>> 24 == 0)
                d.fill(lineX, ry, lineX + 1, ry + rowH, Shapes.alpha(p.text(), GUIDE_ALPHA));
        }

        dev.jalvatia.minuit.draw.IconArt art = item.art(t);
        if (art != null) {
            // Top-level icons centre in the rail column like the collapsed cells; nested icons
            // start at the indent and push the label right.
            int drawn = row.depth == 0
                    ? drawArt(d, p, item, art, iconCenter(), -1, ry, rowH, ink)
                    : drawArt(d, p, item, art, -1, labelX, ry, rowH, ink);
            if (row.depth > 0) labelX += drawn + GAP;
        }

        // Trailing block, built right-to-left: chevron, then badge.
        if (item.hasChildren()) {
            // The caret shows when expanded and the next-arrow when closed.
            IconArt caret = t.mark(item.expanded ? Icon.CARET : Icon.NEXT, markSize(), rowH);
            caret.draw(d, right - caret.width(), ry + (rowH - caret.height()) / 2, ink, 1f);
            right -= caret.width() + GAP;
        }


        // The badge is dropped when it would leave no room for the label.
        if (!item.badge.isEmpty()) {
            int bw = NavLook.badgeWidth(item.badge);
            // The badge is drawn only if the label start still fits left of it.
            if (right - bw - GAP - labelX >= 0) {
                int badgeY = ry + (rowH - NavLook.badgeHeight()) / 2;
                int badgeFaceH = badgeFace(p, item, face);
                t.frame().plate(d, p, right - bw, badgeY, bw, NavLook.badgeHeight(), badgeFaceH, 0);
                d.text(item.badge, right - bw + 2, badgeY + 1, badgeInk(p, item, badgeFaceH));
                right -= bw + GAP;
            }
        }

        // Ellipsize to the space left (cached by budget).
        int room = right - labelX;
        // The label draws only when positive room is left. The ellipsized text is cached per room
        // and rebuilt when the room changes.
        if (room > 0) {
            if (row.cutFor != room) {
                row.cutFor = room;
                row.cut = TextMeasure.draw().ellipsize(item.label, room);
            }
            d.text(row.cut, labelX, my, ink);
        }
    }

    /** Draws an item icon centred on {@code center} (when non-negative) or
     * starting at {@code left}; returns its width. */
    private int drawArt(Draw d, Palette p, Item item, IconArt art, int center, int left, int ry, int rh, int ink) {
        // Explicit icon sizes are capped at row height - 2; the default is row height - 2 when
        // centred and 9 when indented. Example: a 14-high row gives 12.
        int room = iconSize > 0 ? Math.min(iconSize, rh - 2) : center >= 0 ? rh - 2 : 9;
        int width = ItemArt.rowWidth(art, room);
        int ax = center >= 0 ? center - width / 2 : left;
        ItemArt.inRow(d, p, art, ax, ry, rh, room, ink, active() && item.enabled);
        return width;
    }

    /** Badge plate face: the tone's hue made readable against the row
     * face; a disabled item's is a faint text-coloured plate. */
    private int badgeFace(Palette p, Item item, int rowFaceArgb) {
        // Inactive widget or disabled item: a faint text-coloured plate instead of the tone hue.
        if (!active() || !item.enabled) return Shapes.alpha(p.text(), OFF_BADGE_ALPHA);
        int hue;
        switch (item.tone) {
            case GOOD -> hue = p.good();
            case WARN -> hue = p.warn();
            case BAD -> hue = p.bad();
            default -> hue = p.primary();
        }
        // The tone hue is adjusted for a 3.0 contrast against the row face as seen.
        return Ink.readable(p, hue, Ink.seen(p, rowFaceArgb), 3.0);
    }

    /** The badge text ink, paired to its face; disabled items use the calm
     * well ink. */
    private int badgeInk(Palette p, Item item, int badgeFaceH) {
        if (!active() || !item.enabled)
            return RowLook.ink(p, p.well(), false, false);
        // A primary badge whose plate came out as primaryText takes the primary colour as its ink.
        if (badgeFaceH == p.primaryText() && item.tone == Tone.PRIMARY)
            return p.primary();
        return Ink.on(p, badgeFaceH);
    }

    /** Footer toggle: arrow centred in the rail like the icons, plus the
     * verb when open (the whole row is the touch target). */
    private void drawToggle(Draw d, Theme t, Palette p, boolean hot) {
        int rx = rowX(), rw = rowW(), ry = toggleY();
        int ink = RowLook.ink(p, p.well(), false, active());
        if (hot) t.frame().row(d, p, rx, ry, rw, ROW, RowLook.tint(p, hover.fade()));
        // Softer ink at rest.
        if (active() && !hot) ink = RowLook.softInk(p, ink);

        // The arrow points toward the action: next when collapsed (unfold), previous when open.
        IconArt glyph = t.mark(collapsed ? Icon.NEXT : Icon.PREV);
        glyph.draw(d, iconCenter() - glyph.width() / 2, ry + (ROW - glyph.height()) / 2, ink, 1f);
        // The verb is drawn whenever the rail is not settled, fitted to the space right of the
        // rail column.
        if (!rail()) {
            String verb = collapsed ? expandText() : collapseText();
            int vx = x + railSpan();
            d.textFit(verb, vx, RowLook.textY(ry, ROW), Math.max(0, rx + rw - RIGHT - vx), ink);
        }
    }

    // --- focus + tooltip ----------------------------------------------------

    @Override
    protected dev.jalvatia.minuit.Box focusBox() {
        layout();
        // The focus ring is inset 2 px into the toggle or cursor row.
        if (cursorOnToggle && showsToggle())
            return new dev.jalvatia.minuit.Box("toggle", rowX() + 2, toggleY() + 2, Math.max(0, rowW() - 4), ROW - 4);
        if (cursorVisible()) {
            Row r = rows.get(cursor);
            return new dev.jalvatia.minuit.Box("row", rowX() + 2, rowY(r) + 2, Math.max(0, rowW() - 4), r.height - 4);
        }
        return super.focusBox();
    }

    @Override
    protected int focusCorner() {
        // Square corners on a row fit.
        return (cursorOnToggle && showsToggle()) || cursorVisible() ? 0 : super.focusCorner();
    }

    private boolean cursorVisible() {
        // The cursor counts as visible only when its row lies wholly inside the view.
        if (cursor < 0 || cursor >= rows.size()) return false;
        int ry = rowY(rows.get(cursor));
        return ry >= viewY() && ry + rows.get(cursor).height <= viewY() + viewH();
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        layout();
        if (overToggle(mx, my))
            return rail() ? List.of(expandText()) : tooltipLines();
        int hothovered = rowAt(mx, my);
        if (hothovered < 0) return tooltipLines();
        // Priority: the disable reason on a disabled item, else the item's
        // own tooltip; on the rail the label (with its badge); open rows
        // show the label only when it was cut.
        Row row = rows.get(hothovered);
        Item h = row.item;
        // A disabled item's reason wins over its own tooltip; an enabled item never shows its
        // reason.
        var own = !h.enabled && h.reason != null ? h.reason : h.tooltip;
        if (own != null) return own;
        if (rail())
            return h.badge.isEmpty() ? List.of(h.label)
                    : List.of(h.label + " (" + h.badge + ")");
        // Open rows repeat the label only when the drawn text was shortened; a row not yet drawn
        // has no cut text.
        return (row.cut == null || row.cut.equals(h.label))
                ? tooltipLines() : List.of(h.label);
    }

    // --- input --------------------------------------------------------------

    private boolean accepts() { return visible() && active(); }

    private void pick(Item item) {
        // onSelect runs before the item's own onClick. Enablement is checked by the callers, not
        // here.
        selected = item;
        // Selection changes the lit ancestors.
        stale = true;
        if (onSelect != null) onSelect.accept(item);
        if (item.onClick != null) item.onClick.run();
    }

    private void press(int hot, boolean keyboard) {
        Row row = rows.get(hot);
        Item item = row.item;
        // A disabled item ignores the press entirely, including the click sound.
        if (!item.enabled) return;                           // inert: no click sound either
        BaseComponent.click();
        // A press parks the cursor there.
        cursorItem = item;
        cursor = hot;
        cursorOnToggle = false;
        if (!item.hasChildren()) { pick(item); return; }
        if (rail()) { pressOnRail(item, row, keyboard); return; }
        item.expanded = !item.expanded;
        stale = true;
        // A selectable parent toggles its expansion and is also picked; any other branch only
        // toggles.
        if (item.selectable) pick(item);
    }

    /** A branch pressed on the rail: opens the fly-out menu with its
     * children, or, with no menu built, expands it and unfolds the rail. */
    private void pressOnRail(Item item, Row row, boolean keyboard) {
        // With no fly-out built, the branch is opened and the rail unfolds. cursorItem is set so
        // the cursor follows the item into the relaid rows. setCollapsed never reports, so
        // onCollapse is called here.
        if (menu == null) {
            item.expanded = true;
            cursorItem = item;
            setCollapsed(false);
            if (onCollapse != null) onCollapse.accept(false);
            return;
        }
        java.util.List<ContextMenuComponent.Item> flyout = new java.util.ArrayList<>();
        flyout.add(ContextMenuComponent.Item.title(item.label));
        // A selectable parent is its own entry beside its children.
        if (item.selectable)
            flyout.add(ContextMenuComponent.Item.action(item.label, () -> pick(item)));
        for (Item child : item.children) flyout.add(flyoutItem(child));
        menu.items(flyout);
        // Records the groups version the fly-out was built from; the menu's holdWhile drops it
        // once groups() bumps the version.
        menuVersion = groupsVersion;
        // The fly-out opens one pixel right of the sidebar's current edge, level with the row's
        // scrolled top.
        int mx = x + w + 1, my = rowY(row);
        // A keyboard press has no pointer position: open beside the row.
        if (keyboard)
            menu.openBelow(new Box("rail", mx, my - 3, 1, 1));
        else
            menu.open(mx, my);
    }

    private ContextMenuComponent.Item flyoutItem(Item item) {
        ContextMenuComponent.Item out;
        if (item.hasChildren()) {
            java.util.List<ContextMenuComponent.Item> subs = new java.util.ArrayList<>();
            for (Item child : item.children) subs.add(flyoutItem(child));
            out = ContextMenuComponent.Item.submenu(item.label, subs);
        } else {
            out = ContextMenuComponent.Item.action(item.label, () -> pick(item));
            if (!item.badge.isEmpty()) out.shortcut(item.badge);
        }
        // Carry the tooltip, the disable reason, icons and enablement.
        if (item.tooltip != null) out.tooltip(item.tooltip.toArray(new String[0]));
        if (item.reason != null) out.reason(item.reason.toArray(new String[0]));
        return out.icon(item.icon).icon(item.iconArt).enabled(item.enabled);
    }

    @Override
    public boolean isOver(double mx, double my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    protected boolean takesFocus() {
        return accepts();
    }

    @Override
    protected boolean navigable() {
        layout();
        // Keyboard navigation needs at least one enabled item or the footer toggle.
        return accepts() && settled() && (firstStop() >= 0 || showsToggle());
    }

    @Override
    protected void enter(boolean forward) {
        layout();
        // An existing cursor or toggle stop is kept on re-entry.
        if (cursor < 0 && !cursorOnToggle) {
            // Entry lands on the selected row when laid out, else the first
            // stop going forward or the last going back.
            int active = selected == null ? -1 : rowOf(selected);
            moveTo(active >= 0 ? active : forward ? firstStop() : lastStop());
        }
    }

    @Override
    protected boolean activate() {
        layout();
        if (!accepts()) return false;
        if (cursorOnToggle) {
            BaseComponent.click();
            toggle();
            return true;
        }
        // Activation with no cursor first moves to the first stop, and fails when there is none.
        if (cursor < 0) moveTo(firstStop());
        if (cursor < 0) return false;
        press(cursor, true);
        return true;
    }

    /** An enabled item row (titles/rules aren't stops). */
    private boolean stop(int row) {
        Row r = rows.get(row);
        return r.kind == Kind.ITEM && r.item.enabled;
    }

    private int firstStop() { return stepFrom(-1, 1); }
    private int lastStop() { return stepFrom(rows.size(), -1); }

    /**
     * The start row itself is excluded, so -1 and rows.size() serve as before-first and after-last
     * starts.
     */
    private int stepFrom(int row, int dir) {
        for (int i = row + dir; i >= 0 && i < rows.size(); i += dir)
            if (stop(i)) return i;
        return -1;
    }

    private void moveTo(int row) {
        if (row < 0) return;
        cursor = row;
        cursorItem = rows.get(row).item;
        cursorOnToggle = false;
        reveal(row);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        layout();
        if (!accepts() || button != 0 || !isOver(mx, my)) return false;
        if (overBar(mx, my)) {
            clampScroll();
            bar.press(mx, my, barX(), viewY(), viewH());
            return true;
        }
        if (overToggle(mx, my)) {
            BaseComponent.click();
            toggle();
            return true;
        }
        int hot = rowAt(mx, my);
        if (hot >= 0) press(hot, false);
        // Any left click inside the widget is consumed, even one on a title, rule or empty space.
        return true;                                         // stray rail clicks swallow
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // Dragging is handed to the scrollbar for any button; it reports whether it used the drag.
        return bar.drag(my);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        boolean was = bar.dragging();
        bar.release();
        return was;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        // Swallow only when the rows can scroll.
        if (!accepts() || !isOver(mx, my) || !overflows()) return false;
        clampScroll();
        // One wheel notch is scaled by the base row height.
        bar.wheel(amount, ROW);
        return true;
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        layout();
        if (!accepts()) return false;
        switch (key) {
            case UP -> {
                // Up from the toggle returns to the last enabled item.
                if (cursorOnToggle) moveTo(lastStop());
                else {
                    int to = cursor < 0 ? lastStop() : stepFrom(cursor, -1);
                    if (to >= 0) moveTo(to);
                }
                return true;
            }
            case DOWN -> {
                // The toggle is the last stop; Down from it is consumed without moving.
                if (cursorOnToggle) return true;             // bottom of the rail
                int to = cursor < 0 ? firstStop() : stepFrom(cursor, 1);
                if (to >= 0) moveTo(to);
                else if (showsToggle()) { cursor = -1; cursorItem = null; cursorOnToggle = true; }
                return true;
            }
            case HOME -> {
                moveTo(firstStop());
                return true;
            }
            case END -> {
                // The footer toggle is the rail's last stop.
                if (showsToggle()) { cursor = -1; cursorItem = null; cursorOnToggle = true; }
                else moveTo(lastStop());
                return true;
            }
            case RIGHT -> {
                keyRight();
                return true;
            }
            case LEFT -> {
                keyLeft();
                return true;
            }
            case ENTER, SPACE -> {
                return activate();
            }
            default -> {
                return false;
            }
        }
    }

    /** Right on an enabled branch: on the rail presses it; otherwise
     * expands it, or steps to its first child when already expanded. */
    private void keyRight() {
        if (cursor < 0) return;
        Item item = rows.get(cursor).item;
        if (item.hasChildren() && item.enabled) {
            if (rail()) press(cursor, true);
            else if (item.expanded) {
                int child = stepFrom(cursor, 1);
                // The next enabled row counts only if it is a direct child of the cursor row. A
                // disabled first child is skipped by stepFrom, so the step can land on a later
                // child.
                if (child >= 0 && rows.get(child).parent == cursor) moveTo(child);
            } else { BaseComponent.click(); item.expanded = true; stale = true; }
            return;
        }
    }
    /** Left: collapses an expanded branch, else moves to the parent row.
     * Does nothing on the rail. */
    private void keyLeft() {
        // Left is ignored on the rail because branches there are never laid out open.
        if (cursor < 0 || rail()) return;
        Row row = rows.get(cursor);
        if (row.item.hasChildren() && row.item.expanded) {
            BaseComponent.click();
            row.item.expanded = false;
            stale = true;
        } else if (row.parent >= 0) moveTo(row.parent);
        return;
    }

}
