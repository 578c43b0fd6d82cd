package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

/**
 * Previous, numbered pages, next, and an optional page-size selector.
 *
 * <p><b>Rendering.</b> A button per page plus the two arrows. When there are more
 * pages than fit the window, the row shows the first page, the last, and
 * {@link #siblings(int)} pages on each side of the current one, split by "..."
 * markers. With {@code centered(true)} the row is centred in the room beside the
 * size selector; a row that does not fit stays left aligned. As the width shrinks,
 * the size selector is dropped first, then the siblings, then the row falls back
 * to a compact "page / count" label, then to bare arrows, and finally to nothing.</p>
 *
 * <p><b>Interaction.</b> Press a page number to view it; press "..." to step
 * {@link #jump(int)} pages; the wheel and the Left/Right/Home/End keys navigate,
 * with shift stepping by {@link #jump(int)}. All steps clamp at the ends. With a
 * size selector shown, Up/Down cycle the page size; pressing the selector opens
 * {@link #menu()} if one was created, and otherwise cycles the size.</p>
 */
public class PaginationComponent extends BaseComponent {

    // Fixed spacing between slots; centring shifts the row but never widens it.
    private static final int GAP = 3;
    private static final int SIZE_GAP = 8;
    private static final int MIN_CELL = 14;
    private static final int CELL_PAD = 4;
    private static final int LABEL_PAD = 6;
    private static final int SIZE_PAD = 5;
    private static final int FIXED_SLOTS = 5;

    private enum Kind { PREV, NEXT, PAGE, GAP_BACK, GAP_FORWARD, TEXT }

    private final PanelComponent host;
    private final IntConsumer onPage;
    private final RowLook.HoverFade gapHover = new RowLook.HoverFade();
    private final List<ButtonComponent> pool = new ArrayList<>();
    private final ButtonComponent prev;
    private final ButtonComponent next;
    private final ButtonComponent sizeButton;

    private int total;
    private int pageSize;
    private int page;

    private int siblings = 1;
    private int jump = 5;
    private boolean centered;
    private int[] sizes = new int[0];

    /** Words key for the default page-size label. */
    private static final String SIZE_KEY = "minuit.page.size";

    private IntFunction<String> sizeLabel;
    private Words words;
    private IntConsumer onPageSize;
    private ContextMenuComponent menu;

    // Layout cache, rebuilt on any state or geometry change.
    private boolean stale = true;
    private int laidW = -1;
    private int laidH = -1;
    private int laidX;
    private int laidY;
    private int count;
    private Kind[] kinds = new Kind[0];
    private int[] pages = new int[0];
    private int[] slotX = new int[0];
    private int[] slotW = new int[0];
    private String[] slotText = new String[0];
    private boolean showsSize;
    private int sizeX;
    private int sizeW;
    private int currentSlot = -1;
    private int shownSiblings;
    private boolean compact;
    private boolean arrowsOnly;

    private int[] poolPage = new int[8];

    private int heldGap = -1;
    private ButtonComponent heldButton;

    public PaginationComponent(Box box, PanelComponent host, int total, int pageSize, IntConsumer onPage) {
        super(box);
        this.host = Objects.requireNonNull(host, "host");
        this.onPage = onPage;
        this.total = Math.max(0, total);
        this.pageSize = Math.max(1, pageSize);
        // The lambdas read page when pressed, not when built.
        this.prev = new ButtonComponent(new Box("prev", 0, 0, 1, 1), "", () -> go(page - 1)).icon(Icon.PREV);
        this.next = new ButtonComponent(new Box("next", 0, 0, 1, 1), "", () -> go(page + 1)).icon(Icon.NEXT);
        this.sizeButton = new ButtonComponent(new Box("size", 0, 0, 1, 1), "", this::pressSize);
    }

    /** The selectable page sizes, in display order. */
    public PaginationComponent pageSizes(int... sizes) {
        // Copied, so later edits to the caller's array do not change the choices.
        this.sizes = sizes == null ? new int[0] : sizes.clone();
        stale = true;
        return this;
    }

    /// The bound i18n table supplies the default size labels; without one they
    /// fall back to untranslated text.
    @Override
    void words(Words words) {
        this.words = words;
        stale = true;
    }

    private String sizeLabelFor(int n) {
        if (sizeLabel != null) return sizeLabel.apply(n);
        if (words != null) {
            String found = words.get(SIZE_KEY, n);
            // A result equal to the key counts as a missing entry and falls through.
            if (!found.equals(SIZE_KEY)) return found;
        }
        return n + " / page";
    }

    /** Overrides the per-size label. */
    public PaginationComponent sizeLabel(IntFunction<String> sizeLabel) {
        this.sizeLabel = Objects.requireNonNull(sizeLabel, "sizeLabel");
        stale = true;
        return this;
    }

    /** Fires when a different size is chosen, before onPage does. */
    public PaginationComponent onPageSize(IntConsumer onPageSize) {
        // The layout does not depend on the listener, so the cache stays valid.
        this.onPageSize = onPageSize;
        return this;
    }

    /** Page cells kept either side of the active one, floored at 0. */
    public PaginationComponent siblings(int siblings) {
        this.siblings = Math.max(0, siblings);
        stale = true;
        return this;
    }

    /** How far an ellipsis marker, or a shifted arrow key, steps the page; 0 disables the markers. */
    public PaginationComponent jump(int jump) {
        // Only presses and keys read jump, so the layout is not marked stale.
        this.jump = Math.max(0, jump);
        return this;
    }

    /** Centers the page row in the room left beside the size selector. */
    public PaginationComponent centered(boolean centered) {
        this.centered = centered;
        stale = true;
        return this;
    }

    /** The page-size menu, built on first call over the host's bounds. */
    public ContextMenuComponent menu() {
        return menu(host.bounds());
    }

    /** The page-size menu, built on first call over the given area; later calls return the same menu. */
    public ContextMenuComponent menu(Box area) {
        if (menu == null) menu = new ContextMenuComponent(area, host);
        return menu;
    }

    @Override
    public PaginationComponent tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    public int page() {
        return page;
    }

    public int pageSize() {
        return pageSize;
    }

    public int total() {
        return total;
    }

    /** The page count, never below 1; an empty list shows one page. */
    public int pageCount() {
        // Ceiling division in long so total near Integer.MAX_VALUE cannot overflow. 101 items at
        // 10 per page give 11 pages; 0 items give 1.
        return Math.max(1, (int) (((long) total + pageSize - 1L) / pageSize));
    }

    /** The index of the first item on the current page, computed in long to avoid overflow. */
    public int firstItem() {
        // Clamped to the last item so a page past the data still names a real index. Page 2 of
        // size 10 gives 20; with total 0 the result is 0.
        return (int) Math.min((long) page * pageSize, Math.max(0, total - 1));
    }

    /** Sets the page, clamped to the valid range and without notifying onPage. */
    public void setPage(int page) {
        this.page = clampPage(page);
        stale = true;
    }

    /** Updates the total and clamps the page into the shorter list, without notifying. */
    public void setTotal(int total) {
        this.total = Math.max(0, total);
        this.page = clampPage(page);
        stale = true;
    }

    /** Changes the size anchored to the first visible item, without notifying;
     * {@link #changeSize(int)} is the interactive path that fires
     * {@link #onPageSize(java.util.function.IntConsumer)}. */
    public void setPageSize(int size) {
        // The first visible item is read before the size changes. Item 20 with a new size of 25
        // lands on page 0; with size 7 on page 2.
        int first = firstItem();
        this.pageSize = Math.max(1, size);
        this.page = clampPage(first / pageSize);
        stale = true;
    }

    private int clampPage(int wanted) {
        // pageCount is at least 1, so the range is never empty and the result is at least 0.
        return Math.max(0, Math.min(pageCount() - 1, wanted));
    }

    // True when the component is active and the clamped target differs from the current page.
    private boolean canPick(int target) {
        return active() && clampPage(target) != page;
    }

    private void go(int target) {
        int clamped = clampPage(target);
        // Clamping to the current page fires nothing.
        if (clamped == page) return;
        this.page = clamped;
        stale = true;
        layout();
        if (onPage != null) onPage.accept(page);
    }

    // The size is replaced first, so onPage sees the row that will be on the host.
    private void changeSize(int size) {
        // Choosing the size already in effect fires neither callback.
        if (size == pageSize) return;
        int before = page;
        setPageSize(size);
        layout();
        if (onPageSize != null) onPageSize.accept(size);
        // setPageSize keeps the first item in view, which can move the page; the
        // host must hear about that too.
        if (page != before && onPage != null) onPage.accept(page);
    }

    private int sizeIndex() {
        for (int i = 0; i < sizes.length; i++) {
            if (sizes[i] == pageSize) return i;
        }
        // A size the host set directly is not an entry; cycling starts over.
        return -1;
    }

    private void cycleSize(int by) {
        if (sizes.length == 0) return;
        int at = sizeIndex();
        // floorMod wraps both ways: index 0 stepping -1 among 3 sizes lands on 2. An unlisted size
        // restarts at entry 0 whichever way the step goes.
        int next = at < 0 ? 0 : Math.floorMod(at + by, sizes.length);
        changeSize(sizes[next]);
    }

    private void pressSize() {
        // Without a menu the button cycles through the sizes.
        if (menu == null) {
            cycleSize(1);
            return;
        }

        // Items are rebuilt each open: the selected check moves with the size.
        List<ContextMenuComponent.Item> items = new ArrayList<>();
        for (int size : sizes) {
            items.add(ContextMenuComponent.Item.check(
                    sizeLabelFor(size), size == pageSize, on -> changeSize(size)));
        }
        menu.items(items);
        menu.openBelow(new Box("size", sizeButton.x, sizeButton.y, sizeButton.w, sizeButton.h));

        // Moves the menu's highlight to the size in effect.
        for (int i = sizeIndex(); i > 0; i--) menu.keyPressed(InputKey.DOWN, false);
    }

    /**
     * The shown slot labels, space separated: {@code "3 / 50"} on a compact row, or a
     * page-order list such as {@code "1 ... 3 4 5 ... 10"} on a full one.
     * Prev and Next are omitted because they label themselves.
     */
    public String slotsText() {
        layout();
        StringBuilder out = new StringBuilder();
        for (int s = 0; s < count; s++) {
            if (kinds[s] == Kind.PREV || kinds[s] == Kind.NEXT) continue;
            if (out.length() > 0) out.append(' ');
            out.append(slotText[s]);
        }
        return out.toString();
    }

    /** Integration hook: a slot's live box. */
    Box slotBox(int slot) {
        layout();
        return new Box("slot" + slot, x + slotX[slot], y, slotW[slot], h);
    }

    /** Integration hook: the number of laid-out slots. */
    public int slotCount() {
        layout();
        return count;
    }

    /** The slot showing the given page, or -1; the compact label has no page slots. */
    public int slotOfPage(int target) {
        layout();
        for (int s = 0; s < count; s++) {
            if (kinds[s] == Kind.PAGE && pages[s] == target) return s;
        }
        return -1;
    }

    /** The first ellipsis slot, or -1. */
    public int ellipsisSlot() {
        layout();
        for (int s = 0; s < count; s++) {
            if (kinds[s] == Kind.GAP_BACK || kinds[s] == Kind.GAP_FORWARD) return s;
        }
        return -1;
    }

    /** The size selector's box, or null when it is hidden for lack of room. */
    Box sizeBox() {
        layout();
        return showsSize ? new Box("size", x + sizeX, y, sizeW, h) : null;
    }

    public boolean isCompact() {
        layout();
        return compact;
    }

    private void ensure(int size) {
        if (kinds.length >= size) return;
        kinds = new Kind[size];
        pages = new int[size];
        slotX = new int[size];
        slotW = new int[size];
        slotText = new String[size];
    }

    private int widestSize() {
        int widest = 0;
        for (int size : sizes) widest = Math.max(widest, TextMeasure.width(sizeLabelFor(size)));
        return widest + SIZE_PAD * 2;
    }

    private static int slotsFor(int pagesTotal, int sib) {
        // FIXED_SLOTS counts first, last, current and the two markers, so one sibling each side
        // gives 7 slots; fewer pages than that show every page.
        return Math.min(pagesTotal, FIXED_SLOTS + 2 * sib);
    }

    private int rowWidth(int slots, int cell, int arrow) {
        // Slots plus the two arrows are separated by slots + 1 gaps. With 7 slots, cell 14 and
        // arrow 20 the row is 40 + 98 + 24 = 162.
        return 2 * arrow + slots * cell + (slots + 1) * GAP;
    }

    private void layout() {
        // Any state change sets stale, and moving or resizing the box is caught by the stored
        // geometry; otherwise the cached slots are reused.
        if (!stale && w == laidW && h == laidH && x == laidX && y == laidY) return;
        stale = false;
        laidW = w;
        laidH = h;
        laidX = x;
        laidY = y;

        int n = pageCount();
        // Every cell is sized for the page count's digits, the longest label, so all page cells
        // share one width.
        int cell = Math.max(MIN_CELL, TextMeasure.width(Integer.toString(n)) + CELL_PAD * 2);
        // Square up to 20 px, never narrower than the minimum cell.
        int arrow = Math.max(MIN_CELL, Math.min(h, 20));
        int sizeRoom = sizes.length > 0 ? widestSize() + SIZE_GAP : 0;
        String text = (page + 1) + " / " + n;
        int textW = TextMeasure.width(text) + LABEL_PAD * 2;

        // Capacity for the widest row: page slots for the configured siblings plus the two arrows.
        // shownSiblings never exceeds siblings, so pushSlot never writes past the arrays.
        ensure(FIXED_SLOTS + 2 * Math.max(siblings, 0) + 2);

        // The size selector is shown only when the widest row fits alongside it;
        // if it cannot, the selector is the thing to drop, not the pages. Then the
        // siblings fall back to zero.
        showsSize = false;
        compact = false;
        arrowsOnly = false;
        shownSiblings = siblings;
        boolean placed = false;
        // Tries with the size selector first (only when sizes exist), then without it, so pages
        // are kept before the selector.
        for (int withSize = sizes.length > 0 ? 1 : 0; withSize >= 0 && !placed; withSize--) {
            int room = w - withSize * sizeRoom;
            // Tries the configured siblings, then 0, then stops via -1; counts in between are
            // never tried. With siblings already 0 the loop runs once.
            for (int sib = siblings; sib >= 0 && !placed; sib = sib == 0 ? -1 : 0) {
                if (rowWidth(slotsFor(n, sib), cell, arrow) <= room) {
                    showsSize = withSize == 1;
                    shownSiblings = sib;
                    placed = true;
                }
            }
        }
        // No page row fits: fall back to a compact "page / count" label, or to bare arrows.
        if (!placed) {
            // The compact label needs both arrows, the text and two gaps; failing that only the
            // arrows are tried.
            compact = 2 * arrow + textW + GAP * 2 <= w;
            arrowsOnly = !compact;
        }

        count = 0;
        currentSlot = -1;

        // Not even the arrows fit: show nothing rather than overlap.
        if (arrowsOnly && 2 * arrow + GAP > w) return;

        pushSlot(Kind.PREV, 0, arrow, "");

        if (compact) {
            // The compact label takes the focus outline in place of a page cell.
            currentSlot = count;
            pushSlot(Kind.TEXT, page, textW, text);
        } else if (!arrowsOnly) {
            pushPages(n, cell);
        }

        pushSlot(Kind.NEXT, 0, arrow, "");

        // Centering uses the room before the size selector, so the selector never pulls
        // the row sideways; an overflowing row left aligns and clips rather than drifting off.
        int room = showsSize ? w - sizeRoom : w;
        // Starts at -GAP so the trailing gap is not counted. Slots of 20, 40 and 20 use 80 + 2 * 3
        // = 86.
        int used = -GAP;
        for (int s = 0; s < count; s++) used += slotW[s] + GAP;

        // Room 200 and used 86 start the row at 57; a wider row clamps to 0 and overflows to the
        // right.
        int at = centered ? Math.max(0, (room - used) / 2) : 0;
        for (int s = 0; s < count; s++) {
            slotX[s] = at;
            at += slotW[s] + GAP;
        }

        if (showsSize) {
            sizeW = widestSize();
            // The selector is pinned to the right edge, outside the room the row is centred in.
            sizeX = w - sizeW;
        }

        syncButtons();
    }

    // Appends a slot; its position is assigned afterwards by layout.
    private void pushSlot(Kind kind, int target, int width, String text) {
        kinds[count] = kind;
        pages[count] = target;
        slotW[count] = width;
        slotText[count] = text;
        count++;
    }

    private void pushPage(int target, int cell) {
        // Records which slot holds the current page for the focus outline.
        if (target == page) currentSlot = count;
        pushSlot(Kind.PAGE, target, cell, Integer.toString(target + 1));
    }

    private void pushPages(int n, int cell) {
        int sib = shownSiblings;
        int slots = FIXED_SLOTS + 2 * sib;
        if (n <= slots) {
            for (int i = 0; i < n; i++) pushPage(i, cell);
            return;
        }
        // Past the all-pages case a row always holds 5 + 2*sib slots. Near the start it shows the
        // first 3 + 2*sib pages, a forward marker and the last page. Near the end it mirrors that.
        // In between it shows first, marker, the current page with sib pages each side, marker,
        // last. With n = 20 and sib = 1, page index 2 gives "1 2 3 4 5 ... 20" and page index 9
        // gives "1 ... 9 10 11 ... 20".
        int edgeRun = 3 + 2 * sib;
        if (page < 3 + sib) {
            for (int i = 0; i < edgeRun; i++) pushPage(i, cell);
            pushSlot(Kind.GAP_FORWARD, 0, cell, "...");
            pushPage(n - 1, cell);
        } else if (page >= n - 3 - sib) {
            pushPage(0, cell);
            pushSlot(Kind.GAP_BACK, 0, cell, "...");
            for (int i = n - edgeRun; i < n; i++) pushPage(i, cell);
        } else {
            pushPage(0, cell);
            pushSlot(Kind.GAP_BACK, 0, cell, "...");
            for (int i = page - sib; i <= page + sib; i++) pushPage(i, cell);
            pushSlot(Kind.GAP_FORWARD, 0, cell, "...");
            pushPage(n - 1, cell);
        }
    }

    // Pool buttons press through poolPage, so they follow whatever page their slot
    // now names without being rebuilt.
    private void syncButtons() {
        int used = 0;
        for (int s = 0; s < count; s++) {
            ButtonComponent b = switch (kinds[s]) {
                case PREV -> prev;
                case NEXT -> next;
                case PAGE -> {
                    // A slot beyond the pool's size gets a new button.
                    if (used == pool.size()) {
                        int index = used;
                        // Pool buttons are created on demand and never removed. The index is
                        // captured per button, so each always reads its own poolPage entry.
                        pool.add(new ButtonComponent(new Box("page", 0, 0, 1, 1), "", () -> pressPool(index)));
                    }
                    ButtonComponent cell = pool.get(used++);
                    cell.label(slotText[s]);
                    // Non-current pages take the arrows' role so they look the same.
                    cell.role(pages[s] == page ? ButtonComponent.Role.PRIMARY : prev.role());
                    poolPages(used - 1, pages[s]);
                    yield cell;
                }
                default -> null;
            };
            if (b == null) continue;
            b.x = x + slotX[s];
            b.y = y;
            b.w = slotW[s];
            b.h = h;
        }
        if (showsSize) {
            sizeButton.label(sizeLabelFor(pageSize));
            sizeButton.x = x + sizeX;
            sizeButton.y = y;
            sizeButton.w = sizeW;
            sizeButton.h = h;
        }
    }

    // poolPage remembers which page each pool button names until the next layout.
    private void poolPages(int index, int target) {
        if (index >= poolPage.length) {
            // Indices arrive one at a time from 0, so a single doubling always makes room.
            int[] grown = new int[poolPage.length * 2];
            System.arraycopy(poolPage, 0, grown, 0, poolPage.length);
            poolPage = grown;
        }
        poolPage[index] = target;
    }

    private void pressPool(int index) {
        go(poolPage[index]);
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        layout();
        Palette p = t.palette();
        // Inks are picked against the solid surface colour behind the strip.
        int under = NavLook.solid(p.surface());

        // Only an ellipsis under the pointer gets the hover fade, and only when
        // jumping is enabled.
        int gapOver = -1;
        if (active() && hovered && jump > 0) {
            int at = slotAt(mx, my);
            if (at >= 0 && (kinds[at] == Kind.GAP_BACK || kinds[at] == Kind.GAP_FORWARD)) gapOver = at;
        }
        gapHover.step(gapOver);

        int used = 0;
        for (int s = 0; s < count; s++) {
            switch (kinds[s]) {
                case PREV -> drawButton(d, t, prev, mx, my, page > 0);
                // Next is enabled only before the last page, Prev only after the first.
                case NEXT -> drawButton(d, t, next, mx, my, page < pageCount() - 1);
                case PAGE -> drawButton(d, t, pool.get(used++), mx, my, true);
                // The compact label is numbers only, so it is not translated.
                case TEXT -> d.centered(slotText[s], x + slotX[s] + slotW[s] / 2,
                        RowLook.textY(y, h), active() ? Ink.on(p, under) : NavLook.disabled(p, under));
                default -> drawGap(d, t.frame(), p, s, under, s == gapOver);
            }
        }
        if (showsSize) drawButton(d, t, sizeButton, mx, my, true);
    }

    private void drawButton(Draw d, Theme t, ButtonComponent b, int mx, int my, boolean enabled) {
        b.active(active() && enabled);
        b.draw(d, t, mx, my, delta);
    }

    private void drawGap(Draw d, FrameStyle frame, Palette p, int s, int under, boolean over) {
        int gx = x + slotX[s], gw = slotW[s];
        int base = Ink.on(p, under);
        // A held marker gets a full wash; a hovered one fades in.
        if (over) {
            // A held marker gets a fixed alpha of 80. A hovered one ramps up to 40 with the fade.
            int alpha = heldGap == s ? NavLook.WASH_HELD : Math.round(NavLook.WASH_HOVER * gapHover.fade());
            // An alpha that rounds to 0 washes the row with 0.
            frame.row(d, p, gx, y, gw, h, alpha > 0 ? Shapes.alpha(base, alpha) : 0);
        }
        int ink = !active() ? NavLook.disabled(p, under) : over ? base : Ink.soft(p, under);
        int textW = d.width(slotText[s]) - 1;
        d.text(slotText[s], gx + (gw - textW) / 2, RowLook.textY(y, h), ink);
    }

    /** The slot under the pointer, or -1. */
    private int slotAt(double mx, double my) {
        // Only the row's height counts; slots span the full height.
        if (my < y || my >= y + h) return -1;
        for (int s = 0; s < count; s++) {
            if (mx >= x + slotX[s] && mx < x + slotX[s] + slotW[s]) return s;
        }
        return -1;
    }

    @Override
    protected Box focusBox() {
        layout();
        // Focus outlines the current page's slot, or the compact label.
        if (currentSlot >= 0 && currentSlot < count) {
            return new Box("page", x + slotX[currentSlot], y, slotW[currentSlot], h);
        }
        return super.focusBox();
    }

    /**
     * The same tooltip everywhere on the strip, whatever slot is under the pointer.
     */
    @Override
    public List<String> tooltipAt(double mx, double my) {
        return tooltipLines();
    }

    private ButtonComponent buttonAt(double mx, double my) {
        layout();
        if (showsSize && sizeButton.isOver(mx, my)) return sizeButton;
        int s = slotAt(mx, my);
        if (s < 0) return null;
        // Pool buttons are handed out in slot order, one per page slot.
        int used = 0;
        // Pool buttons are assigned to PAGE slots in slot order, so counting earlier PAGE slots
        // gives this slot's pool index, as in syncButtons.
        for (int i = 0; i < s; i++) {
            if (kinds[i] == Kind.PAGE) used++;
        }
        return switch (kinds[s]) {
            case PREV -> prev;
            case NEXT -> next;
            case PAGE -> pool.get(used);
            default -> null;
        };
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        layout();
        // Only the primary button presses slots.
        if (!active() || !visible() || button != 0) return false;
        ButtonComponent b = buttonAt(mx, my);
        if (b != null) {
            // A disabled button still consumes the press.
            if (!b.active()) return true;
            heldButton = b;
            b.mouseClicked(mx, my, button);
            return true;
        }
        int s = slotAt(mx, my);
        // An ellipsis jumps on release over the same marker.
        if (s >= 0 && jump > 0 && (kinds[s] == Kind.GAP_BACK || kinds[s] == Kind.GAP_FORWARD)) {
            heldGap = s;
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // The pressed button gets the release wherever the pointer ends up, and the release is
        // consumed.
        if (heldButton != null) {
            ButtonComponent b = heldButton;
            heldButton = null;
            b.mouseReleased(mx, my, button);
            return true;
        }
        if (heldGap >= 0) {
            int s = heldGap;
            heldGap = -1;
            // Releasing off the marker cancels the jump.
            if (s >= count || slotAt(mx, my) != s) return true;
            BaseComponent.click();
            // A marker may step past either end; go clamps. Page 2 stepping back 5 lands on page
            // 0.
            go(page + (kinds[s] == Kind.GAP_BACK ? -jump : jump));
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        if (!active() || !visible() || amount == 0 || !isOver(mx, my)) return false;
        // Scrolling up goes to the previous page.
        int target = page + (amount > 0 ? -1 : 1);
        if (canPick(target)) {
            BaseComponent.sound().tap();
            go(target);
        }
        return true;
    }

    /**
     * Focusable whenever shown and active, even when navigable would refuse.
     */
    @Override
    protected boolean takesFocus() {
        return visible() && active();
    }

    @Override
    protected boolean navigable() {
        layout();
        // Navigable only when there is something to change: another page, or a selector with at
        // least two sizes.
        return visible() && active() && settled() && count > 0
                && (pageCount() > 1 || (showsSize && sizes.length > 1));
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        layout();
        if (!active() || !visible() || count == 0) return false;
        // Shift steps by jump only when jump is positive; otherwise every step is 1.
        int step = shift && jump > 0 ? jump : 1;
        switch (key) {
            case LEFT -> keyGo(page - step);
            case RIGHT -> keyGo(page + step);
            case HOME -> keyGo(0);
            case END -> keyGo(pageCount() - 1);
            case UP, DOWN -> {
                // Without a visible selector Up and Down are not consumed.
                if (!showsSize) return false;
                BaseComponent.click();
                cycleSize(key == InputKey.DOWN ? 1 : -1);
            }
            default -> { return false; }
        }
        return true;
    }

    // A no-op step stays silent, while an actual page change plays a tap.
    private void keyGo(int target) {
        if (canPick(target)) {
            BaseComponent.sound().tap();
            go(target);
        }
    }
}
