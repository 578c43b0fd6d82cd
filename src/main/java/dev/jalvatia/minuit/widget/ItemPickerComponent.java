package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.internal.HostState;
import dev.jalvatia.minuit.internal.Maths;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.FrameStyles;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Search + scrolling grid of item or block icons; a click selects an item and passes its id to the
 * pick callback. Items, names and tags come from an {@link ItemLookup}.
 *
 * <p>Filter tokens in the search box: plain words match item name or id; {@code @modid} matches the
 * namespace; {@code #tag} matches a tag (namespaced ids use the given tag, bare names try the vanilla and
 * common namespaces). Sorting is a clickable button that cycles registry order, name and mod; a second
 * button flips ascending and descending; the choice is remembered per picker name.
 */
public class ItemPickerComponent extends BaseComponent implements ItemSource, ItemDropTarget {

    /**
     * One slot is 18px: the 16px item icon plus a 1px inset on each side, since icons are drawn at
     * the cell origin plus one.
     */
    public static final int CELL = 18;

    private static final int FIELD = 16;
    private static final int ROW_GAP = 4;

    /** Where pickers remember their sort choice, keyed by picker name. */
    public interface SortStore {
        String get(String picker);

        void put(String picker, String sort);

        /** A store that keeps the choices in memory. */
        static SortStore memory() {
            Map<String, String> map = new ConcurrentHashMap<>();
            return new SortStore() {
                @Override
                public String get(String picker) { return map.get(picker); }

                @Override
                public void put(String picker, String sort) { map.put(picker, sort); }
            };
        }
    }

    private final String name;
    private final Words words;
    private final ItemLookup lookup;
    private final Consumer<String> onPick;
    private final TextFieldComponent field;
    private final ButtonComponent sortButton;
    private final ButtonComponent orderButton;
    private final Map<String, Comparator<ItemView>> modes = new LinkedHashMap<>();
    private final Map<String, String> modeNames = new LinkedHashMap<>();
    private String mode = "registry";
    private boolean descending;

    private boolean blocksOnly;
    private Predicate<String> keep = id -> true;
    private String selected;
    private List<String> shown;

    private final ScrollBar bar = new ScrollBar();
    private FrameStyle frame = FrameStyles.VANILLA;
    private int scroll, cursor = -1;

    /** The id currently chosen (the picker's own click or a drop), or {@code null}. */
    public String selected() { return selected; }

    public ItemPickerComponent(Box box, Words words, Consumer<String> onPick) {
        this(box, words, ItemLookup.game(), onPick);
    }

    /**
     * @param box     content box; the search field sits on top, the grid below, a sort button pair at the right
     * @param lookup  where items, names and tags come from
     * @param onPick  receives the chosen item's id
     */
    public ItemPickerComponent(Box box, Words words, ItemLookup lookup, Consumer<String> onPick) {
        super(box);
        this.name = box.name();
        this.words = words;
        this.lookup = lookup;
        this.onPick = onPick;
        // Only a starting size; place() resets the field's position and width on every render.
        this.field = new TextFieldComponent(new Box("search", x, y, w - FIELD * 2 - ROW_GAP, FIELD),
                "", text -> refilter()).placeholder(words.get("minuit.items.search"));
        // The x of 0 is filled in by place(), which pins both buttons to the right edge.
        this.sortButton = new ButtonComponent(new Box("sort", 0, y, FIELD, FIELD), "", this::nextMode);
        this.orderButton = new ButtonComponent(new Box("order", 0, y, FIELD, FIELD), "", this::flipOrder);
        // A null comparator means registry order: refilter() keeps the lookup's own order and
        // skips sorting.
        modes.put("registry", null);
        // Lower-casing in Locale.ROOT keeps the order the same whatever the default locale is.
        modes.put("name", Comparator.comparing(v -> lookup.name(v.id()).toLowerCase(Locale.ROOT)));
        // Ids without a colon sort as "minecraft".
        modes.put("mod", Comparator.comparing(v -> namespace(v.id())));
        modeNames.put("registry", words.get("minuit.items.sort.registry"));
        modeNames.put("name", words.get("minuit.items.sort.name"));
        modeNames.put("mod", words.get("minuit.items.sort.mod"));
        // A saved key this picker does not have yet is ignored here; sortBy() applies it later.
        String saved = HostState.sorts().get(name);
        if (saved != null) restore(saved);
        place();
    }

    /** Only blocks; drops of non-block items are rejected. */
    public ItemPickerComponent blocksOnly() {
        this.blocksOnly = true;
        // Clearing the cache makes the next shown() rebuild the list with the new rule.
        this.shown = null;
        return this;
    }

    /**
     * Narrows the entries as a predicate on the item id, {@code and}ed with the other filters and the
     * search text.
     */
    public ItemPickerComponent filter(Predicate<String> keep) {
        this.keep = keep;
        this.shown = null;
        return this;
    }

    /** The initial selection marker; clicks and drops update it afterwards. */
    public ItemPickerComponent selected(String id) { this.selected = id; return this; }

    /**
     * Adds a named sort order, or replaces an existing {@code key}, then re-applies the saved sort
     * selection for this picker.
     */
    public ItemPickerComponent sortBy(String key, String label, Comparator<ItemView> order) {
        // Putting an existing key replaces its comparator but keeps its place in the button's
        // cycle.
        modes.put(key, order);
        modeNames.put(key, label);
        // The saved choice may name the key just added, so it is applied again now.
        String saved = HostState.sorts().get(name);
        if (saved != null) restore(saved);
        shown = null;
        return this;
    }

    /** The ids actually visible after every filter: search text, the keep-predicate and blocksOnly. */
    public List<String> shown() {
        if (shown == null) refilter();
        return shown;
    }

    /** The contents of the search field. */
    public String query() { return field.text(); }

    /** Replaces the search text and refilters. */
    public void search(String query) { field.setText(query); refilter(); }

    /** The entry under a point, or {@code null} between cells. */
    @Override
    public ItemView itemAt(double mx, double my) {
        int index = indexAt(mx, my);
        // indexAt() has already checked the index against the list size.
        return index < 0 ? null : ItemView.of(shown().get(index));
    }

    /**
     * While visible and active, offers the grid as a drop target for items the filters allow;
     * dropping one selects it.
     */
    @Override
    public List<ItemDropTarget.Drop> dropTargets() {
        // Drops are checked against blocksOnly and the keep-predicate only, so an item the search
        // text hides can still be dropped.
        return visible() && active()
                ? List.of(new ItemDropTarget.Drop(gridBox(), item -> allowed(item.id())))
                : List.of();
    }

    public boolean acceptDrop(ItemView item) {
        // The same checks as dropTargets(), because a drop can also be delivered straight to this
        // method.
        if (!visible() || !active() || item == null || !allowed(item.id())) return false;
        pick(item.id());
        return true;
    }

    /** Lays the search row across the head of the box and the button pair at its right edge. */
    private void place() {
        field.x = x;
        field.y = y;
        // Two 4px gaps separate the field from the buttons. For w = 200: the field is 160 wide,
        // sort sits at x+164 and order at x+184.
        field.w = w - FIELD * 2 - ROW_GAP - ROW_GAP;
        sortButton.x = x + w - FIELD * 2 - ROW_GAP;
        orderButton.x = x + w - FIELD;
        sortButton.y = y;
        orderButton.y = y;
    }

    /** The grid region below the search row. */
    private Box gridBox() {
        // The grid starts 20px down: the 16px search row plus the 4px gap.
        return new Box("grid", x, y + FIELD + ROW_GAP, w, h - FIELD - ROW_GAP);
    }

    /** The grid's well as drawn: the columns plus padding and the scrollbar's room, capped at the grid width. */
    private Box wellBox(FrameStyle frame) {
        Box grid = gridBox();
        // The +4 is a 2px pad on each side of the cells, matching the +2 offsets in indexAt() and
        // render().
        return new Box("well", grid.x(), grid.y(), Math.min(grid.w(), columns() * CELL + 4
                + ScrollBar.room(frame)), grid.h());
    }

    /** How many cell columns fit in the grid band, at least one. */
    private int columns() { return Math.max(1, (w - 4 - 6 - 1) / CELL); }

    /** The current scroll row. */
    int scrolledRows() { return scroll; }

    /** Feeds the row counts and the current scroll into the bar. */
    private void syncBar() {
        // This is never below visibleRows, because maxScroll() is 0 while everything fits.
        bar.content(maxScroll() + visibleRows(), visibleRows());
        bar.offset(scroll);
    }

    /** The scrollbar column for the given frame style. */
    private int barX(FrameStyle frame) {
        Box grid = gridBox();
        return ScrollBar.wellX(frame, grid.x(), grid.w());
    }

    /**
     * Example: h = 120 gives (120 - 20 - 4) / 18 = 5 rows.
     */
    private int visibleRows() { return Math.max(1, (h - FIELD - ROW_GAP - 4) / CELL); }

    private int maxScroll() {
        // Ceiling division. 25 items in 10 columns make 3 rows, so with 5 visible rows maxScroll
        // is 0.
        int rows = (shown().size() + columns() - 1) / columns();
        return Math.max(0, rows - visibleRows());
    }

    /** Maps a point to an index in {@link #shown()}, or {@code -1} outside the filled cells. */
    private int indexAt(double mx, double my) {
        Box grid = gridBox();
        double lx = mx - grid.x() - 2;
        double ly = my - grid.y() - 2;
        // The width test leaves out the padding and the scrollbar column to the right of the last
        // cell column.
        if (!visible() || lx < 0 || ly < 0 || lx >= columns() * CELL || ly >= grid.h() - 4) return -1;
        // scroll counts whole rows. At scroll 2 with 10 columns, the top-left cell is index 20.
        int index = ((int) ly / CELL + scroll) * columns() + (int) lx / CELL;
        // Empty cells in a partly filled last row give -1.
        return index < shown().size() ? index : -1;
    }

    /** Whether the active filters and the keep-predicate let this id show at all. */
    private boolean allowed(String id) {
        // The search text is left out on purpose; drops use this check.
        return (!blocksOnly || lookup.blocks().contains(id)) && keep.test(id);
    }

    private void refilter() {
        List<String> source = blocksOnly ? lookup.blocks() : lookup.items();
        // Trimming avoids a leading empty token, and an empty query gives [""]. matches() skips
        // empty tokens, so it lets everything through.
        String[] words = field.text().toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<String> out = new ArrayList<>();
        for (String id : source) {
            if (keep.test(id) && matches(id, words)) out.add(id);
        }
        Comparator<ItemView> order = modes.get(mode);
        // List.sort is stable, so items that compare equal stay in registry order.
        if (order != null) out.sort((a, b) -> order.compare(ItemView.of(a), ItemView.of(b)));
        // Reversing after the sort means descending with "registry" gives the reverse registry
        // order.
        if (descending) Collections.reverse(out);
        shown = out;
        // The list may have shrunk. Scroll is clamped, and the grid cursor moves to the last item,
        // or to -1 when the list is empty.
        scroll = Math.min(scroll, maxScroll());
        if (cursor >= out.size()) cursor = out.isEmpty() ? -1 : out.size() - 1;
    }

    private boolean matches(String id, String[] words) {
        // The display name is looked up lazily, at most once per id, and only if a plain word is
        // present.
        String name = null;
        for (String word : words) {
            // Every non-empty token must match, so tokens combine as AND.
            if (word.isEmpty()) continue;
            if (word.charAt(0) == '@') {
                // The namespace is matched by substring: "@min" matches "minecraft", and a bare
                // "@" matches everything.
                if (!namespace(id).contains(word.substring(1))) return false;
            } else if (word.charAt(0) == '#') {
                String tag = word.substring(1);
                boolean in = tag.indexOf(':') >= 0
                        ? lookup.tagged(id, tag)
                        : lookup.tagged(id, "minecraft:" + tag) || lookup.tagged(id, "c:" + tag);
                if (!in) return false;
            } else {
                if (name == null) name = lookup.name(id).toLowerCase(Locale.ROOT);
                // Tokens are lower-case, but the id is compared as it is.
                if (!name.contains(word) && !id.contains(word)) return false;
            }
        }
        return true;
    }

    private static String namespace(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? "minecraft" : id.substring(0, colon);
    }

    private void nextMode() {
        List<String> keys = new ArrayList<>(modes.keySet());
        // The cycle follows insertion order: registry, name, mod, then any keys added by sortBy(),
        // wrapping back to the first.
        mode = keys.get((keys.indexOf(mode) + 1) % keys.size());
        sorted();
    }

    private void flipOrder() {
        descending = !descending;
        sorted();
    }

    /** Saves the sort, rewinds the scroll and refilters — the two buttons share the end of a change. */
    private void sorted() {
        // Stored as "mode:up" or "mode:down". restore() splits at the last colon, so keys that
        // contain a colon still round-trip.
        HostState.sorts().put(name, mode + (descending ? ":down" : ":up"));
        scroll = 0;
        refilter();
    }

    /** Applies a saved "mode" or "mode:down" selection; unknown keys are ignored. */
    private void restore(String saved) {
        int colon = saved.lastIndexOf(':');
        String key = colon < 0 ? saved : saved.substring(0, colon);
        if (modes.containsKey(key)) {
            mode = key;
            // A value with no ":down" suffix restores as ascending.
            descending = saved.endsWith(":down");
        }
    }

    private void pick(String id) {
        click();
        // The selection is set before the callback runs, so onPick can already read the new
        // selected().
        selected = id;
        onPick.accept(id);
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        Palette p = theme.palette();
        // Layout is redone on every frame, so changes to the box's position or size are picked up.
        place();
        // Losing focus also drops the keyboard cursor, so the grid does not keep a highlight.
        if (!focused()) {
            field.focused(false);
            cursor = -1;
        }
        String modeName = modeNames.get(mode);
        // The button shows the first letter of the mode's label, or "?" when the label is empty.
        sortButton.label(modeName.isEmpty() ? "?" : modeName.substring(0, 1).toUpperCase(Locale.ROOT));
        sortButton.tooltip(words.get("minuit.items.sort", modeName));
        orderButton.label(descending ? "-" : "+");
        orderButton.tooltip(words.get(descending ? "minuit.items.order.down" : "minuit.items.order.up"));
        field.draw(d, theme, mx, my, delta);
        sortButton.draw(d, theme, mx, my, delta);
        orderButton.draw(d, theme, mx, my, delta);

        Box grid = wellBox(theme.frame());
        theme.frame().well(d, p, grid.x(), grid.y(), grid.w(), grid.h(), focused() && cursor >= 0);
        List<String> items = shown();
        if (items.isEmpty()) {
            d.centered(words.get("minuit.items.none"),
                    grid.x() + grid.w() / 2, grid.y() + (grid.h() - 8) / 2, p.textFaint());
            return;
        }
        int over = hovered ? indexAt(mx, my) : -1;
        int cols = columns();
        int first = scroll, count = items.size();
        d.scissor(grid.x() + 1, grid.y() + 1, grid.x() + grid.w() - 1, grid.y() + grid.h() - 1);
        // The extra row (<=) draws the partly visible row below the last whole one; the scissor
        // clips it.
        for (int row = 0; row <= visibleRows(); row++) {
            for (int col = 0; col < cols; col++) {
                int index = (row + first) * cols + col;
                // Once the index runs past the end, this row and every later row stop at once.
                if (index >= count) break;
                String id = items.get(index);
                int cx = grid.x() + 2 + col * CELL, cy = grid.y() + 2 + row * CELL;
                boolean lit = index == over || (focused() && index == cursor);
                theme.frame().slot(d, p, cx, cy, lit, id.equals(selected));
                d.item(ItemView.of(id), cx + 1, cy + 1);
            }
        }
        d.endScissor();
        // The frame is kept because mouseClicked() has no theme, yet needs the same scrollbar
        // position.
        frame = theme.frame();
        syncBar();
        int barX = barX(frame);
        boolean lit = bar.dragging() || active() && bar.overThumb(mx, my, barX, grid.y() + 2, grid.h() - 4);
        bar.draw(d, theme, barX, grid.y() + 2, grid.h() - 4, lit);
    }

    /** The two buttons' captions; an item cell shows the item's tip with its name. */
    @Override
    public java.util.List<String> tooltipAt(double mx, double my) {
        if (sortButton.isOver(mx, my)) return sortButton.tooltipLines();
        if (orderButton.isOver(mx, my)) return orderButton.tooltipLines();
        int index = indexAt(mx, my);
        // Outside the cells the base tooltip applies; an item with a blank name gets no tooltip.
        if (index < 0) return super.tooltipAt(mx, my);
        String id = shown().get(index);
        String name = lookup.name(id);
        return name == null || name.isBlank() ? null : TipLines.item(ItemView.of(id), name);
    }

    @Override
    protected boolean takesFocus() { return true; }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!active() || !isOver(mx, my)) return false;
        // The buttons lie inside the picker's box, so they get the click before the field and the
        // grid.
        if (sortButton.mouseClicked(mx, my, button) || orderButton.mouseClicked(mx, my, button)) return true;
        if (field.isOver(mx, my)) {
            cursor = -1;
            field.focused(true);
            return field.mouseClicked(mx, my, button);
        }
        Box grid = gridBox();
        // The list may have changed since the last render, so the bar is refreshed before it is
        // hit-tested.
        syncBar();
        if (button == 0 && bar.press(mx, my, barX(frame), grid.y() + 2, grid.h() - 4)) {
            scroll = bar.offset();
            return true;
        }
        int index = indexAt(mx, my);
        if (index >= 0 && button == 0) {
            cursor = index;
            field.focused(false);
            pick(shown().get(index));
        }
        // Any click inside the box is consumed, including clicks on padding and empty cells.
        return true;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // An ongoing scrollbar drag ends on any button's release.
        if (bar.dragging()) {
            bar.release();
            return true;
        }
        sortButton.mouseReleased(mx, my, button);
        orderButton.mouseReleased(mx, my, button);
        return field.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (bar.drag(my)) {
            scroll = bar.offset();
            return true;
        }
        return field.focused() && field.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        // Each notch moves three rows whatever its size; a positive amount scrolls toward the top.
        int next = Maths.clamp(scroll - (int) Math.signum(amount) * 3, 0, maxScroll());
        boolean moved = next != scroll;
        scroll = next;
        // The wheel is consumed over the picker even when already at an end.
        return moved || isOver(mx, my);
    }

    @Override
    protected void enter(boolean forward) {
        // Focus always enters at the search field, from either direction.
        cursor = -1;
        field.focused(true);
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        List<String> items = shown();
        int cols = columns();
        if (cursor < 0) {
            field.focused(focused());
            // Down from the field moves into the grid at the first item.
            if (key == InputKey.DOWN && !items.isEmpty()) {
                moveCursor(0);
                return true;
            }
            // Escape and Tab are never given to the field; they return false so they can move on
            // elsewhere.
            return key != InputKey.ESCAPE && key != InputKey.TAB && field.keyPressed(key, shift);
        }
        switch (key) {
            case LEFT -> moveCursor(Math.max(0, cursor - 1));
            // Left and right step through the flat list, wrapping across rows and stopping at both
            // ends.
            case RIGHT -> moveCursor(Math.min(items.size() - 1, cursor + 1));
            // Down from a row above a short last row lands on the last item.
            case DOWN -> moveCursor(Math.min(items.size() - 1, cursor + cols));
            case UP -> {
                // Up from the first row hands focus back to the search field.
                if (cursor < cols) {
                    cursor = -1;
                    field.focused(true);
                } else {
                    moveCursor(cursor - cols);
                }
            }
            case ENTER, SPACE -> pick(items.get(cursor));
            default -> {
                return false;
            }
        }
        return true;
    }

    private void moveCursor(int index) {
        cursor = index;
        field.focused(false);
        int row = index / columns();
        // Scrolls just enough to keep the cursor's row in view. With 5 visible rows and scroll 0,
        // row 6 gives scroll 2.
        if (row < scroll) scroll = row;
        else if (row >= scroll + visibleRows()) scroll = row - visibleRows() + 1;
    }

    @Override
    public boolean charTyped(int codepoint) {
        // Typing always goes to the search field and takes the cursor out of the grid.
        cursor = -1;
        field.focused(true);
        return field.charTyped(codepoint);
    }
}
