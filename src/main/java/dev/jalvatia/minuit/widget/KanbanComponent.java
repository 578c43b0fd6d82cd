package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.KeyPress;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.draw.Picture;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.internal.Redraw;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.FrameStyles;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A board of columns, each a vertical stack of cards.
 *
 * <h3>Editing in place</h3>
 * Cards are picked up and <strong>moved</strong> in place:
 * <ul>
 *   <li><strong>Mouse</strong> — press a card and drag. The card follows the cursor while a
 *       <strong>gap</strong> opens among the cards where it would land. Dragging near a column’s
 *       top or bottom edge scrolls that column, near the board’s sides scrolls the board, faster
 *       the longer the card stays there. Releasing commits; <strong>escape</strong> cancels.
 *       A double-click hands the card to {@code onActivate}.</li>
 *   <li><strong>Keyboard</strong> — arrow keys, home and end walk a cell cursor; with ctrl held
 *       they carry the cursored card instead. <strong>Enter/space</strong> hands the card to
 *       {@code onActivate}; <strong>escape</strong> drops the cursor.</li>
 * </ul>
 *
 * <h3>Bounds</h3>
 * A per-column {@link #limit(int, int) card limit} (shown in the column header as
 * {@code n/limit}, and drawn in {@link Palette#bad()} once over), a {@link #canDrop(DropRule) drop
 * rule}, and {@link #minColumnWidth}. Drags and keyboard moves are refused where they break these.
 *
 * <h3>Moves</h3>
 * {@link #onMove(MoveListener) onMove} fires after the board moved the item itself, so the caller
 * can persist it or {@link #setItems(int, Collection) setItems} to undo it.
 *
 * @param <T> the item type
 */
public class KanbanComponent<T> extends BaseComponent {

    /** The column scrollbar strip width. */
    static final int BAR = 6;

    /** The column header strip height. */
    private static final int HEADER = 13;

    /** The horizontal gap between columns. */
    private static final int COLUMN_GAP = 4;

    /** The narrowest a column gets before the board scrolls horizontally. */
    private static final int MIN_COLUMN = 64;

    /** Inset of the card stack from the column plate’s inside. */
    private static final int SIDE = 2;

    /** The vertical gap between cards. */
    private static final int CARD_GAP = 2;

    /** The default card height (title only). */
    private static final int CARD_H = 16;

    /** The card height with a subtitle. */
    private static final int CARD_H_TWO = 26;

    /** Card text padding from the card edges. */
    private static final int CARD_PAD = 4;

    /** Line spacing between a card’s title and subtitle. */
    private static final int LINE_H = 10;

    /** The board’s horizontal scrollbar strip height. */
    private static final int H_BAR = 5;

    /** Between the horizontal strip and the board. */
    private static final int H_BAR_GAP = 2;

    /** The smallest board scrollbar thumb. */
    private static final int MIN_THUMB = 8;

    /** Motion under this much is a press on the card, not a drag of it. */
    private static final int DRAG_SLOP = 2;

    /** How long a card takes to glide to a reflowed position. */
    private static final int SLIDE_MS = 110;

    /** How long a column flashes its refusal after a denied move. */
    private static final int REFUSED_MS = 500;

    /** The double-click window. */
    private static final long DOUBLE_CLICK_MS = 350L;

    /** The never-clicked sentinel, far enough in the past that no render time reads it as recent. */
    private static final long NEVER = Long.MIN_VALUE / 2;

    /** The drop slot’s wash alpha. */
    private static final int GAP_FACE = 0x30;

    /** The floor auto-scroll speed at the very edge (px per second). */
    private static final float AUTO_MIN = 50f;

    /** The auto-scroll speed at full edge depth, before the parking boost (px per second). */
    private static final float AUTO_MAX = 180f;

    /** The extra speed multiple gained per second parked at an edge (then clamped). */
    private static final float AUTO_BOOST = 2.5f;

    /** The cap on the parked auto-scroll speed multiple. */
    private static final float AUTO_BOOST_MAX = 20f;

    /** Board edge zones that start horizontal auto-scroll while dragging. */
    private static final int SIDE_ZONE = 14;

    /** Caps a frame stall so the scroll never jumps. */
    private static final long MAX_STEP_MS = 100L;

    /** The raw escape key code. */
    private static final int RAW_ESCAPE = 256;

    /** The most cached card texts before the cache is dropped. */
    private static final int CACHE_MAX = 512;

    /**
     * Decides cross-column drops. A drag asks it once per other column at lift, and each keyboard
     * carry into another column asks it again.
     */
    @FunctionalInterface
    public interface DropRule<T> {
        /** Whether {@code item}, leaving column {@code fromColumn}, may land in column
         *  {@code toColumn}. Same-column reorders never consult the rule; full columns are
         *  refused by the column’s own limit regardless of what this says. */
        boolean allows(T item, int fromColumn, int toColumn);
    }

    /**
     * Receives moves after the board has applied them. toIndex is the index the item ended up at.
     */
    @FunctionalInterface
    public interface MoveListener<T> {
        /** A move <em>already committed</em> — the board repositioned the item itself; the
         *  caller may persist it or {@link #setItems(int, Collection)} back. */
        void moved(T item, int fromColumn, int fromIndex, int toColumn, int toIndex);
    }

    /** One column: its items in display order, its card limit, its own scrollbar. */
    private static final class Column<T> {
        String title = "";
        final List<T> items = new ArrayList<>();
        int limit;
        final ScrollBar bar = new ScrollBar();
        /**
         * Fractional auto-scroll pixels not yet applied to the bar.
         */
        double carry;
        // The in-flight gap: display indices blend from → to over SLIDE_MS (Integer.MAX_VALUE =
        // no gap in this column).
        int gapFrom = Integer.MAX_VALUE, gapTo = Integer.MAX_VALUE;
        /**
         * NEVER means no slide runs, so the gap sits at gapTo.
         */
        long gapAt = NEVER;
        String fitTitle = "", count = "";
        boolean headerDirty = true;
        int headerFont;
        boolean refusing;
    }

    /** One card’s text ready to paint: the title ellipsized to the column, the subtitle too. */
    private static final class Words {
        String title = "", subtitle = "";
        boolean cut; // the title needed ellipsis, so hover offers the full text
        String wholeTitle = "";
        int width, font;
        IconArt iconArt;
        dev.jalvatia.minuit.draw.Picture icon;
        dev.jalvatia.minuit.draw.Picture coverFrom, coverShown;
    }

    private final Function<T, String> label;
    private final List<Column<T>> columns = new ArrayList<>();
    private FrameStyle frame = FrameStyles.VANILLA;
    /**
     * Keyed by identity, so equal but distinct items keep separate text entries.
     */
    private final Map<T, Words> words = new IdentityHashMap<>();
    private final RowLook.HoverFade hover = new RowLook.HoverFade();

    private Function<T, String> subtitle;
    private ListComponent.RowRenderer<T> renderer;
    private DropRule<T> canDrop;
    private MoveListener<T> onMove;
    private Consumer<T> onActivate;
    private Consumer<T> onSelect;
    private String emptyText;
    private int minColumn = MIN_COLUMN;
    private int cardH; // 0 = derived from subtitle, icon and cover
    private Function<T, IconArt> iconArt;
    private Function<T, dev.jalvatia.minuit.draw.Picture> cover;
    private int coverH;
    private ItemView tipItem;       // the card icon the mouse rests on, this frame
    /**
     * Starts far off the board so no icon counts as hovered before the first frame.
     */
    private int lastMx = -100000, lastMy = -100000;

    // Layout.
    private int boardScroll; // positive view offset, clamped to [0, boardMaxScroll()]
    /**
     * Fractional board scroll. boardScroll is its truncation.
     */
    private double boardScrollExact;
    private int columnW;
    private int laidW = -1; // the last laid-out width — the input-time layout trigger

    // Interaction.
    private T selected;
    private int cursorCol = -1, cursorRow = -1;
    private T lastClicked;
    private long lastClickAt = NEVER; // a far-past epoch, never recent relative to the clock
    private int hoverCol = -1, hoverRow = -1;
    private int refusedCol = -1;
    private long refusedAt = NEVER;

    // The press-and-drag gesture: armed on press, lifted past the slop, committed on release.
    private T armed;
    private int armCol, armRow, armX, armY;
    private T dragged;
    private int fromCol, fromRow;
    private int dropCol = -1, dropRow = -1; // -1 = no gap: the drop is refused
    private int grabX, grabY;                     // where the press landed on the card
    private int dragX, dragY;                     // the reported cursor
    private int liftY;                            // where the lift happened — travel from here auto-scrolls
    private long lastStep;                        // the previous auto-scroll step’s clock stamp
    private long edgeSince = NEVER; // when the cursor first parked at an edge (NEVER = off-edge)
    private Palette inksFor;
    private boolean inksActive;    // the enable the cached inks were made for
    private int restInk, softInk, idleSelectedInk, slotInk;
    private int barCol = -1;
    /**
     * Index 0 holds the floating card's box. Resting cards use 1 and up.
     */
    private Box[] cardBoxes = new Box[1];
    private boolean boardBar;   // the horizontal strip is being dragged
    private int boardBarGrab;      // grab offset within the thumb

    public KanbanComponent(Box box, Function<T, String> label) {
        super(box);
        this.label = Objects.requireNonNull(label, "label");
    }

    // ── Assembly ───────────────────────────────────────────────────────────────

    /** Adds a column — left to right in call order — with its initial items. */
    public KanbanComponent<T> column(String title, Collection<? extends T> items) {
        Column<T> c = new Column<>();
        c.title = title == null ? "" : title;
        // Null items are skipped, so a column's list never holds null.
        if (items != null) for (T item : items) if (item != null) c.items.add(item);
        columns.add(c);
        laidW = -1;
        return this;
    }

    /** Sets a column’s card limit — shown as {@code n/limit} in its header, refusing drops past
     *  it, and turning its header count {@link Palette#bad()} while the column holds more.
     *  {@code 0} is unlimited. */
    public KanbanComponent<T> limit(int column, int limit) {
        Column<T> c = columns.get(column);
        // Negative limits become 0, which means unlimited.
        c.limit = Math.max(0, limit);
        c.headerDirty = true;
        return this;
    }

    /** Gives every card a subtitle line, which makes cards taller. A {@code null} answer leaves
     *  that card’s subtitle blank. */
    public KanbanComponent<T> subtitle(Function<T, String> subtitle) {
        this.subtitle = subtitle;
        // Cached texts include the subtitle, so they are invalid under a new source.
        words.clear(); // a new source may answer differently for the same item
        return this;
    }

    /** Paints a small {@link IconArt} at every card’s left. When the art is an {@link ItemView}
     *  (or a picture of an item), hovering the icon shows the item’s name tooltip. */
    public KanbanComponent<T> icon(Function<T, IconArt> iconArt) {
        this.iconArt = iconArt;
        words.clear(); // the ellipsis budget and the pictures are per-source
        return this;
    }

    /** Gives every card a cover picture of the given height above its text. A {@code null}
     *  answer leaves that card without one. */
    public KanbanComponent<T> cover(Function<T, dev.jalvatia.minuit.draw.Picture> cover, int height) {
        this.cover = cover;
        // Without a cover source the height is forced to 0, so no cover room is reserved.
        this.coverH = cover == null ? 0 : Math.max(0, height);
        return this;
    }

    /** Replaces the default title/subtitle card content; the card plates stay. */
    public KanbanComponent<T> renderer(ListComponent.RowRenderer<T> renderer) {
        this.renderer = renderer;
        return this;
    }

    public KanbanComponent<T> canDrop(DropRule<T> canDrop) {
        this.canDrop = canDrop;
        return this;
    }

    public KanbanComponent<T> onMove(MoveListener<T> onMove) {
        this.onMove = onMove;
        return this;
    }

    /** Fired for a double-click on a card, or enter/space on the cursored card. */
    public KanbanComponent<T> onActivate(Consumer<T> onActivate) {
        this.onActivate = onActivate;
        return this;
    }

    public KanbanComponent<T> onSelect(Consumer<T> onSelect) {
        this.onSelect = onSelect;
        return this;
    }

    /** Text drawn into any column left empty. */
    public KanbanComponent<T> emptyText(String emptyText) {
        this.emptyText = emptyText;
        return this;
    }

    /** The narrowest a column gets before the board scrolls horizontally (never below 20). */
    public KanbanComponent<T> minColumnWidth(int width) {
        // Widths under 20 become 20.
        this.minColumn = Math.max(20, width);
        laidW = -1;
        return this;
    }

    /** Pins the card height; {@code 0} derives it from the subtitle, icon and cover. */
    public KanbanComponent<T> cardHeight(int height) {
        this.cardH = Math.max(0, height);
        clampAll();
        return this;
    }

    @Override
    public KanbanComponent<T> active(boolean active) {
        super.active(active);
        // Disabling drops any gesture in hand, leaving cards where they were.
        if (!active) dropGestures();
        return this;
    }

    @Override
    public KanbanComponent<T> tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    // ── Live state ─────────────────────────────────────────────────────────────

    /** Replaces a column’s items, cancelling any gesture. The cursor keeps its row index,
     *  clamped to the new content. */
    public void setItems(int column, Collection<? extends T> items) {
        dropGestures();
        Column<T> c = columns.get(column);
        c.items.clear();
        if (items != null) for (T item : items) if (item != null) c.items.add(item);
        // The whole cache is cleared, not just this column's items.
        words.clear(); // surviving items re-ellipsize when next seen
        c.headerDirty = true;
        clampAll();
        clampCursor();
    }

    /** Moves an item programmatically, without consulting limits or the drop rule and without
     *  firing {@code onMove}. Returns {@code false} mid-drag, for positions out of range, or for
     *  a move onto itself. */
    public boolean move(int column, int row, int toColumn, int toRow) {
        if (dragged != null) return false;
        // Out-of-range or self moves return false before anything changes, so a false result never
        // leaves the board half-moved.
        if (column < 0 || column >= columns.size() || toColumn < 0 || toColumn >= columns.size()) return false;
        Column<T> from = columns.get(column), to = columns.get(toColumn);
        if (row < 0 || row >= from.items.size()) return false;
        // A same-column move reinserts after removal, so the last valid row is size-1. Another
        // column may also take the index after its last card.
        int most = column == toColumn ? from.items.size() - 1 : to.items.size();
        if (toRow < 0 || toRow > most) return false;
        if (column == toColumn && row == toRow) return false;
        T item = removeAt(from, row);
        to.items.add(toRow, item);
        to.headerDirty = true;
        clampAll();
        clampCursor();
        return true;
    }

    private T removeAt(Column<T> c, int row) {
        c.headerDirty = true;
        return c.items.remove(row);
    }

    public int columnCount() {
        return columns.size();
    }

    public List<T> items(int column) {
        return List.copyOf(columns.get(column).items);
    }

    public T selected() {
        return selected;
    }

    /** Selects an item without firing {@code onSelect}. */
    public void select(T item) {
        selected = item;
    }

    public boolean isDragging() {
        return dragged != null;
    }

    /** The card being dragged, or {@code null}. */
    public T draggedItem() {
        return dragged;
    }

    /** Where the dragged card would land (a column index, or -1 when the drop is refused). */
    int dropColumn() {
        return dragged == null ? -1 : dropCol;
    }

    int dropRow() {
        return dragged == null ? -1 : dropRow;
    }

    /** The keyboard cursor’s column, or -1 when no card is cursored. */
    public int cursorColumn() {
        return cursorCol;
    }

    /** The keyboard cursor’s row, or -1 when no card is cursored. */
    public int cursorRow() {
        return cursorRow;
    }

    double columnScroll(int column) {
        return barOf(column).offset();
    }

    public void setColumnScroll(int column, double scroll) {
        // The scroll is rounded to whole pixels, and the bar clamps it to the range set by the
        // current content.
        barOf(column).offset((int) Math.round(scroll));
    }

    int boardScroll() {
        return boardScroll;
    }

    int boardMaxScroll() {
        layout();
        // Reads 0 when the board fits.
        return Math.max(0, boardW() - w);
    }

    /** A column’s box (scroll aware; the header belongs to it). */
    Box columnBox(int column) {
        layout();
        return new Box("column", colX(column), y, columnW, colH());
    }

    /** A card’s box: the rectangle its slot occupies at the current scroll. */
    Box cardBox(int column, int row) {
        layout();
        return new Box("card", viewX(column), cardTop(column, row), viewW(column), cardH());
    }

    /** A card slot’s top at the current column scroll. */
    private int cardTop(int column, int row) {
        return viewY() + row * step() - barOf(column).offset();
    }

    /** Cancels any pending or live drag; the card stays where it was. */
    public void cancelDrag() {
        armed = null;
        // The card goes back to its original slot, with no refusal flash.
        if (dragged != null) endDrag(false);
    }

    // ── Geometry ───────────────────────────────────────────────────────────────

    /** Splits the width into equal columns no narrower than the minimum; a board wider than
     *  {@link #w} scrolls horizontally. */
    private void layout() {
        // A columnW of 0 forces the first pass. After that the layout is redone only when the
        // width changes or a setter resets laidW.
        if (laidW == w && columnW > 0) return;
        laidW = w;
        int n = Math.max(1, columns.size());
        // Equal shares of the width less the gaps, never below the minimum. At w 300 with 3
        // columns this gives (300-8)/3 = 97. At w 150 the share is 47, so columns stay at 64 and
        // the 200 px board scrolls.
        columnW = Math.max(minColumn, (w - (n - 1) * COLUMN_GAP) / n);
        for (int i = 0; i < columns.size(); i++) columns.get(i).headerDirty = true;
        clampAll();
    }

    private int boardW() {
        return columns.size() * columnW + Math.max(0, columns.size() - 1) * COLUMN_GAP;
    }

    private boolean boardOverflows() {
        return boardW() > w;
    }

    private int colX(int column) {
        return x + column * (columnW + COLUMN_GAP) - boardScroll;
    }

    private int colH() {
        // The board's scrollbar strip and its gap are taken off the column height only while the
        // board overflows.
        return Math.max(0, h - (boardOverflows() ? H_BAR + H_BAR_GAP : 0));
    }

    private int cardH() {
        if (cardH > 0) return cardH;
        // A pinned height wins. Otherwise a subtitle gives the tall card, an icon alone the icon
        // height, and the cover's room is added on top.
        return (subtitle == null ? iconArt != null ? ICON_CARD_H : CARD_H : CARD_H_TWO) + coverRoom();
    }

    /** The vertical a cover needs above the text row (cover + its divider line). */
    private int coverRoom() {
        return coverH > 0 ? coverH + 1 : 0;
    }

    /** The card’s icon art, or null when this card wears none (or no icon source is set). */
    private IconArt iconOf(T item) {
        return iconArt == null || item == null ? null : iconArt.apply(item);
    }

    /** The horizontal room an icon takes at a card’s left (art plus its gap). */
    private int iconRoom(T item) {
        IconArt art = iconOf(item);
        // Icons are capped at 16 px wide.
        return art == null ? 0 : Math.min(16, art.width()) + ICON_GAP;
    }

    /** Card height when cards carry an icon. */
    private static final int ICON_CARD_H = 18;

    /** Icon-to-text gap. */
    private static final int ICON_GAP = 3;

    private int step() {
        return cardH() + CARD_GAP;
    }

    /** The card viewport top (below the column header). */
    private int viewY() {
        return y + HEADER;
    }

    private int viewH() {
        return Math.max(0, colH() - HEADER - CARD_GAP);
    }

    /** The column scrollbar’s left edge, inside the column’s right edge. */
    private int barX(int column) {
        return ScrollBar.x(frame, colX(column) + columnW - CARD_PAD / 2);
    }

    /** The card viewport left edge (scroll-aware). */
    private int viewX(int column) {
        return colX(column) + SIDE;
    }

    /** The card viewport width (scroll-aware), less the scrollbar’s room when the column
     *  overflows. */
    private int viewW(int column) {
        // The column's scrollbar room is taken off only while the column overflows.
        return Math.max(0, columnW - SIDE * 2 - (columnOverflows(column) ? ScrollBar.room(frame) : 0));
    }

    /** A column’s shown card count (the dragged card’s own column shows one fewer). */
    private int shownCount(int column) {
        int n = columns.get(column).items.size();
        return dragged != null && column == fromCol ? n - 1 : n;
    }

    /** The item a shown index points at (skipping the dragged card). */
    private T shownItem(int column, int shown) {
        // Shown indices at or past the lifted card's row map one further into the list, because
        // the dragged card is not shown in its own column.
        int at = dragged != null && column == fromCol && shown >= fromRow ? shown + 1 : shown;
        return columns.get(column).items.get(at);
    }

    /** A column’s content extent (one card taller while a foreign dragged card aims at it). */
    private int contentH(int column) {
        int shown = columns.get(column).items.size();
        // A foreign card aimed at this column adds one slot so the column can scroll to reveal the
        // gap at its end. The home column keeps its full count, since the lifted card's slot
        // stands in for the gap.
        if (dragged != null && column != fromCol && column == dropCol) shown++;
        return shown * step() - (shown > 0 ? CARD_GAP : 0);
    }

    private boolean columnOverflows(int column) {
        return contentH(column) > viewH();
    }

    /** The column’s bar with its current content and view heights pushed. */
    private ScrollBar barOf(int column) {
        ScrollBar bar = columns.get(column).bar;
        bar.content(contentH(column), viewH());
        return bar;
    }

    /** Clamps every scroll after anything that changes content, sizes or viewports. */
    private void clampAll() {
        for (int i = 0; i < columns.size(); i++) barOf(i);
        // boardScrollExact is clamped to [0, boardW-w], and boardScroll truncates it to whole
        // pixels.
        boardScrollExact = Math.max(0, Math.min(Math.max(0, boardW() - w), boardScrollExact));
        boardScroll = (int) boardScrollExact;
    }

    /** Keeps the cursor inside the columns after their content changed. */
    private void clampCursor() {
        if (cursorCol < 0) return;
        if (cursorCol >= columns.size()) {
            cursorCol = -1;
            cursorRow = -1;
            return;
        }
        // If the column was emptied this sets the row to -1 and keeps the column.
        cursorRow = Math.min(cursorRow, columns.get(cursorCol).items.size() - 1);
    }

    // ── Hit tests ──────────────────────────────────────────────────────────────

    /** The column under {@code mx} (gaps between columns belong to neither side), or -1. */
    private int columnAt(double mx) {
        for (int i = 0; i < columns.size(); i++) {
            int left = colX(i);
            if (mx >= left && mx < left + columnW) return i;
        }
        return -1;
    }

    /** The nearest column by horizontal distance. */
    private int nearestColumn(int mx) {
        int best = -1, bestGap = Integer.MAX_VALUE;
        for (int i = 0; i < columns.size(); i++) {
            int left = colX(i);
            // Inside a column the distance is 0. The strict comparison below hands ties to the
            // left column.
            int gap = mx < left ? left - mx : mx >= left + columnW ? mx - (left + columnW - 1) : 0;
            if (gap < bestGap) {
                bestGap = gap;
                best = i;
            }
        }
        return best;
    }

    /** The row under {@code my} in {@code column} (gaps between cards belong to neither card),
     *  or -1. */
    private int rowAt(int column, double mx, double my) {
        int vx = viewX(column);
        if (mx < vx || mx >= vx + viewW(column)) return -1;
        if (my < viewY() || my >= viewY() + viewH()) return -1;
        // A row counts only if the point is inside the card, not the gap below it. With step 18
        // and cardH 16, inside 35 is row 1 at offset 17, which is in the gap and gives -1.
        int inside = (int) Math.floor(my) - viewY() + barOf(column).offset();
        int row = inside / step();
        return row < columns.get(column).items.size() && inside % step() < cardH() ? row : -1;
    }

    private boolean overHeader(double my) {
        return my >= y && my < y + HEADER;
    }

    private boolean overColumnBar(int column, double mx, double my) {
        if (!columnOverflows(column)) return false;
        int barX = barX(column);
        return mx >= barX && mx < colX(column) + columnW
                && my >= viewY() && my < viewY() + viewH();
    }

    private boolean overBoardBar(double mx, double my) {
        return boardOverflows() && my >= y + h - H_BAR && my < y + h && mx >= x && mx < x + w;
    }

    /**
     * The thumb is sized by the visible fraction of the board, at least MIN_THUMB and at most w: w
     * 150 and board 200 give 22500/200 = 112.
     */
    private int boardThumbW() {
        return Math.min(w, Math.max(MIN_THUMB, w * w / Math.max(1, boardW())));
    }

    private int boardThumbX() {
        int most = Math.max(1, boardW() - w);
        // most is at least 1 so the division is safe. Scroll 25 of 50 puts a 112-wide thumb at
        // (150 - 112) × 25/50 = 19.
        return x + (w - boardThumbW()) * boardScroll / most;
    }

    // ── The gap animation: display indices blend between two integer endpoints ─────────

    private static float eased(long age) {
        // Cubic ease-out from 0 to 1: age 55 of 110 ms gives t = 0.5 and returns 1 - 0.125 =
        // 0.875.
        float t = 1f - Math.max(0f, Math.min(1f, age / (float) SLIDE_MS));
        return 1f - t * t * t;
    }

    /** A card’s fractional push at this instant: how far toward the {@code gapTo} endpoint the
     *  slide of this column has travelled. */
    private float pushOf(Column<T> c, int shown) {
        float before = shown >= c.gapFrom ? 1f : 0f;
        float after = shown >= c.gapTo ? 1f : 0f;
        if (before == after || reducedMotion() || c.gapAt == NEVER) return after;
        long age = BaseComponent.clock().getAsLong() - c.gapAt;
        // before and after are 0 or 1 for whether this card sits at or past each gap endpoint.
        // With gapFrom 3 and gapTo 1, shown card 2 slides from 0 to 1 over SLIDE_MS, while card 5
        // stays at 1.
        return age >= SLIDE_MS ? after : before + (after - before) * eased(age);
    }

    private void setGap(int column, int slot) {
        Column<T> c = columns.get(column);
        if (c.gapTo == slot) return;
        c.gapFrom = c.gapTo;
        c.gapTo = slot;
        // NEVER here makes pushOf jump straight to the new endpoint under reduced motion.
        c.gapAt = reducedMotion() ? NEVER : BaseComponent.clock().getAsLong();
    }

    private void resetGaps() {
        for (int i = 0; i < columns.size(); i++) {
            Column<T> c = columns.get(i);
            c.gapFrom = Integer.MAX_VALUE;
            c.gapTo = Integer.MAX_VALUE;
            c.gapAt = NEVER;
        }
    }

    /** A column refuses arrivals past its limit; the drop rule decides the rest. */
    private boolean accepts(T item, int from, int to) {
        // The limit applies only to arrivals from another column. A reorder within a column never
        // checks it.
        if (from != to) {
            Column<T> target = columns.get(to);
            if (target.limit > 0 && target.items.size() >= target.limit) return false;
        }
        return from == to || canDrop == null || canDrop.allows(item, from, to);
    }

    // ── The pointer gesture ────────────────────────────────────────────────────

    /** Promotes an armed press to a drag; the grab offset keeps the card’s pressed point under
     *  the cursor. */
    private void lift() {
        T item = armed;
        armed = null;
        dragged = item;
        fromCol = armCol;
        fromRow = armRow;
        Box card = cardBox(armCol, armRow);
        grabX = armX - card.x();
        grabY = armY - card.y();
        liftY = armY;
        lastStep = BaseComponent.clock().getAsLong();
        edgeSince = NEVER;
        resetGaps();
        Column<T> own = columns.get(fromCol);
        // Cards after the lifted one start already pushed down one step. Shown indices skip the
        // dragged card, so without this they would jump up a slot at the moment of lift.
        own.gapFrom = fromRow;
        own.gapTo = fromRow;
        dropCol = fromCol;
        dropRow = fromRow;
        // Refusal is computed once per lift.
        for (int i = 0; i < columns.size(); i++) columns.get(i).refusing = i != fromCol && !accepts(item, fromCol, i);
        click();
        aim();
    }

    private int floatTop() {
        int lo = viewY();
        // The floating card is kept between the header and the column bottom.
        int hi = Math.max(lo, y + colH() - cardH());
        return Math.max(lo, Math.min(hi, dragY - grabY));
    }

    private int floatLeft() {
        int cw = columnW - SIDE * 2;
        // The floating card is kept inside the board horizontally.
        int hi = Math.max(x, x + w - cw);
        return Math.max(x, Math.min(hi, dragX - grabX));
    }

    /** Resolves the drop target from the floating card’s top edge, rounding to the nearest slot,
     *  and moves the gap there. */
    private void aim() {
        int col = nearestColumn(dragX);
        if (col < 0) return;
        // A refusing column yields dropCol -1, which endDrag treats as a refused drop.
        int nextCol = columns.get(col).refusing ? -1 : col;
        int nextRow = -1;
        if (nextCol >= 0) {
            int top = floatTop() - viewY() + barOf(nextCol).offset();
            // Rounds the floating card's top to the nearest slot: step 18 and top 25 give
            // floorDiv(34, 18) = 1. floorDiv keeps a top above the viewport rounding down before
            // the clamp to 0, and the clamp's upper end, shownCount, is the slot after the last
            // card.
            nextRow = Math.max(0, Math.min(shownCount(nextCol), Math.floorDiv(top + step() / 2, step())));
        }
        if (nextCol != dropCol) {
            // The column the card leaves closes its gap with the same slide animation.
            if (dropCol >= 0) setGap(dropCol, Integer.MAX_VALUE); // the old column closes up
            dropCol = nextCol;
        }
        dropRow = nextRow;
        if (nextCol >= 0) {
            Column<T> c = columns.get(nextCol);
            // A column the gap newly enters starts its gap past the last shown card. The following
            // setGap then slides cards open from their closed places instead of snapping.
            if (c.gapTo == Integer.MAX_VALUE) {
                c.gapFrom = shownCount(nextCol);
                c.gapTo = c.gapFrom;
            }
            setGap(nextCol, nextRow);
        }
        clampAll();
    }

    /** One auto-scroll step while dragging: near a column’s top or bottom edge that column
     *  scrolls, near the board’s sides the board scrolls; staying there speeds it up to a cap. */
    private void stepDrag() {
        long now = BaseComponent.clock().getAsLong();
        // dt is clamped to [0, 100] ms, so a stalled frame or a clock running backwards cannot
        // jump the scroll.
        long dt = Math.max(0, Math.min(MAX_STEP_MS, now - lastStep));
        lastStep = now;
        boolean moved = false, any = false;
        int vy = viewY(), vh = viewH();
        // The edge band is a card high but never over a third of the viewport, and at least 1 px
        // so the divisions below are safe.
        int edge = Math.max(1, Math.min(cardH(), vh / 3));
        // Only once the card has travelled off its pickup spot in that direction.
        boolean up = dragY < vy + edge && dragY < liftY;
        boolean dn = dragY >= vy + vh - edge && dragY > liftY;
        int col = nearestColumn(dragX);
        if (col >= 0 && (up || dn) && barOf(col).max() > 0) {
            any = true;
            Column<T> c = columns.get(col);
            // The +1 makes the band's first pixel count as depth 1 at the bottom, matching the
            // top. frac = pen/edge is 1 at the viewport edge.
            int pen = up ? vy + edge - dragY : dragY - (vy + vh - edge) + 1; // how far into the band
            int before = c.bar.offset();
            // carry keeps the fractional pixels between frames: 50 px/s over 16 ms is 0.8 px, so
            // two frames scroll 1 px and keep 0.6. The int cast truncates toward zero, so upward
            // carries work the same way.
            c.carry += (up ? -1 : 1) * speed(pen / (float) edge, now) * dt / 1000f;
            int whole = (int) c.carry;
            c.carry -= whole;
            c.bar.offset(before + whole);
            // Counts as moved only if the bar's own clamp let the offset change.
            moved = c.bar.offset() != before;
        }
        if (boardOverflows()) {
            boolean left = dragX < x + SIDE_ZONE, right = dragX >= x + w - SIDE_ZONE;
            if (left || right) {
                any = true;
                int pen = left ? x + SIDE_ZONE - dragX : dragX - (x + w - SIDE_ZONE) + 1;
                double before = boardScrollExact;
                boardScrollExact += (left ? -1 : 1) * speed(pen / (float) SIDE_ZONE, now) * dt / 1000f;
                // The upper bound is positive here because the board overflows.
                boardScrollExact = Math.max(0, Math.min(boardW() - w, boardScrollExact));
                boardScroll = (int) boardScrollExact;
                moved |= boardScrollExact != before;
            }
        }
        // Parking starts the clock, leaving the edge clears it, so every fresh approach ramps up
        // again from AUTO_MIN.
        edgeSince = !any ? NEVER : edgeSince == NEVER ? now : edgeSince;
        // Re-aim after a real scroll so the gap follows the content under the card.
        if (moved) aim();
    }

    /** Auto-scroll speed (px/s) at the given edge penetration: ramps to {@code AUTO_MAX} with
     *  depth, then multiplies with the time held at the edge, capped. */
    private float speed(float frac, long now) {
        // The parking multiple grows 2.5 per second held at an edge, from 1 up to 20, which it
        // reaches after 7.6 s. At half depth and 2 s parked: (50 + 130 × 0.5) × 6 = 690 px/s.
        float ramp = edgeSince == NEVER ? 1f : Math.min(AUTO_BOOST_MAX, 1f + AUTO_BOOST * (now - edgeSince) / 1000f);
        return (AUTO_MIN + (AUTO_MAX - AUTO_MIN) * Math.min(1f, frac)) * ramp;
    }

    private void endDrag(boolean commit) {
        T item = dragged;
        int toCol = dropCol, toRow = dropRow;
        dragged = null;
        resetGaps();
        for (int i = 0; i < columns.size(); i++) columns.get(i).refusing = false;
        if (!commit) {
            clampAll();
            return;
        }
        if (toCol < 0) {
            // Refused: the card stays home and the column under the cursor flashes.
            refusedCol = nearestColumn(dragX);
            refusedAt = BaseComponent.clock().getAsLong();
            clampAll();
            return;
        }
        commitMove(item, fromCol, fromRow, toCol, toRow);
    }

    private void commitMove(T item, int col, int row, int toCol, int toRow) {
        // Setting a card down where it was picked up counts as no move: no click and no onMove.
        if (col == toCol && row == toRow) { // picked up and set down in place
            clampAll();
            return;
        }
        Column<T> from = columns.get(col), to = columns.get(toCol);
        // Once the dragged card is removed, the list indices match the shown indices the gap was
        // aimed with. That makes toRow valid for same-column moves too.
        removeAt(from, row);
        // Clamped so an index from a stale aim cannot overflow the list.
        int at = Math.max(0, Math.min(to.items.size(), toRow));
        to.items.add(at, item);
        to.headerDirty = true;
        cursorCol = toCol;
        cursorRow = at;
        clampAll();
        reveal(toCol, at);
        click();
        // The listener gets the clamped index the item actually landed at.
        if (onMove != null) onMove.moved(item, col, row, toCol, at);
    }

    private void releaseColumnBar() {
        if (barCol >= 0 && barCol < columns.size()) columns.get(barCol).bar.release();
        barCol = -1;
    }

    /** Drops every in-flight gesture (pickup, column bar, board bar). */
    private void dropGestures() {
        armed = null;
        // The column bar is released before its index is cleared.
        releaseColumnBar();
        boardBar = false;
        if (dragged != null) endDrag(false);
    }

    /** Scrolls the least amount needed to show a card. */
    private void reveal(int col, int row) {
        ScrollBar bar = barOf(col);
        int top = row * step();
        // Scrolls only as far as needed: up to the card's top, or down so its bottom meets the
        // viewport's bottom.
        if (top < bar.offset()) bar.offset(top);
        else if (top + cardH() > bar.offset() + viewH()) bar.offset(top + cardH() - viewH());
        int left = col * (columnW + COLUMN_GAP);
        // The same least-scroll rule applies to the board, followed by the same clamp as clampAll.
        if (left < boardScrollExact) boardScrollExact = left;
        else if (left + columnW > boardScrollExact + w) boardScrollExact = left + columnW - w;
        boardScrollExact = Math.max(0, Math.min(Math.max(0, boardW() - w), boardScrollExact));
        boardScroll = (int) boardScrollExact;
    }

    // ── Paint ──────────────────────────────────────────────────────────────────

    private Words wordsOf(T item, int width) {
        Words known = words.get(item);
        // Entries are reused only for the same card width and font generation, since both change
        // the ellipsis.
        if (known != null && known.width == width && known.font == TextMeasure.fontGeneration()) return known;
        // The whole cache is dropped rather than evicted piecemeal once it reaches CACHE_MAX
        // entries.
        if (words.size() >= CACHE_MAX) words.clear();
        known = new Words();
        known.width = width;
        known.font = TextMeasure.fontGeneration();
        Draw measure = TextMeasure.draw();
        String whole = label.apply(item);
        known.wholeTitle = whole == null ? "" : whole;
        int room = Math.max(0, width - CARD_PAD * 2 - iconRoom(item)); // a card icon takes its edge
        known.title = measure.ellipsize(known.wholeTitle, room);
        String second = subtitle == null ? null : subtitle.apply(item);
        known.subtitle = second == null ? "" : measure.ellipsize(second, room);
        // cut drives the full-title tooltip in tooltipAt.
        known.cut = !known.title.equals(known.wholeTitle);
        words.put(item, known);
        return known;
    }

    private void refreshHeader(Column<T> c) {
        c.headerDirty = false;
        c.headerFont = TextMeasure.fontGeneration();
        // With a limit the count reads like "3/5"; without one, just "3".
        c.count = c.limit > 0 ? c.items.size() + "/" + c.limit : Integer.toString(c.items.size());
        // The title gets the column width less padding, the count's width and a 2 px gap before
        // the count.
        int room = Math.max(0, columnW - CARD_PAD * 2 - TextMeasure.width(c.count) - 2);
        c.fitTitle = TextMeasure.draw().ellipsize(c.title, room);
    }

    private void refreshInks(Palette p) {
        // The enable is part of the key: a grey-out changes the inks.
        if (inksFor == p && inksActive == active()) return;
        inksFor = p;
        inksActive = active();
        restInk = RowLook.ink(p, 0, false, active());
        softInk = active() ? RowLook.softInk(p, restInk) : restInk;
        idleSelectedInk = RowLook.ink(p, Shapes.alpha(p.primary(), 0x80), true, active());

        int opaque = DataLook.opaque(p.primary());
        // The primary colour is used for the slot only if it reaches a contrast of 2.0 against the
        // well. Otherwise the resting ink is used.
        slotInk = Shapes.contrast(opaque, DataLook.opaque(p.well())) >= 2.0
                ? opaque : DataLook.opaque(RowLook.ink(p, 0, false, true));
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        layout();
        Palette p = t.palette();
        frame = t.frame();
        refreshInks(p);
        // A disabled board drops any gesture while painting, even before the next tick.
        if (!active()) dropGestures();
        if (dragged != null) stepDrag();

        hoverCol = -1;
        hoverRow = -1;
        // Hover is tracked only when no press, drag or bar gesture is in hand.
        if (active() && hovered && settled() && dragged == null && armed == null
                && barCol < 0 && !boardBar) {
            int col = columnAt(mx);
            if (col >= 0) {
                int row = rowAt(col, mx, my);
                if (row >= 0) {
                    hoverCol = col;
                    hoverRow = row;
                }
            }
        }
        // The hover key is unique while rows stay below 100000: column 2, row 5 gives 200005. -1
        // means nothing is hovered.
        hover.step(hoverCol < 0 ? -1 : hoverCol * 100_000 + hoverRow);

        // The icon tooltip target is found again each frame.
        lastMx = mx;
        lastMy = my;
        tipItem = null;
        // tipItem is cleared before this return, so an empty or zero-size board never keeps an old
        // icon tooltip.
        if (w <= 0 || h <= 0 || columns.isEmpty()) return;
        d.scissor(x, y, x + w, y + h);
        for (int i = 0; i < columns.size(); i++) {
            int left = colX(i);
            // Columns wholly outside the board are not painted.
            if (left + columnW <= x || left >= x + w) continue;
            drawColumn(d, t, i, mx, my, hovered);
        }
        if (boardOverflows()) drawBoardBar(d, p, hovered && overBoardBar(mx, my));
        d.endScissor();

        // Drawn after the board's clip ends. drawFloating sets its own clip on a later layer.
        if (dragged != null) drawFloating(d, t);
    }

    private void drawColumn(Draw d, Theme t, int column, int mx, int my, boolean hovered) {
        Palette p = t.palette();
        Column<T> c = columns.get(column);
        if (c.headerDirty || c.headerFont != TextMeasure.fontGeneration()) refreshHeader(c);

        int left = colX(column);
        int colH = colH();
        // One flat plate per column.
        PictureLook.flat(d, t, left, y, columnW, colH, true);
        int ink = restInk;
        int soft = softInk;

        long age = Redraw.quietClock() - refusedAt;
        // Asking for redraws keeps frames coming until the flash runs out.
        if (age < REFUSED_MS) Redraw.ask(); // keep painting while the refusal flashes
        // The count flashes for a recent refusal in this column, and stays in the bad ink while
        // the column holds more than its limit.
        boolean flash = active() && ((age < REFUSED_MS && refusedCol == column)
                || (c.limit > 0 && c.items.size() > c.limit));
        if (colH >= HEADER) {
            d.text(c.fitTitle, left + CARD_PAD, y + 3, ink);
            int cw = d.width(c.count);
            d.text(c.count, left + columnW - SIDE * 2 - cw, y + 3,
                    flash ? Ink.readable(p, p.bad(), DataLook.back(p), 3.0) : soft);
        }

        int vh = viewH(), vw = viewW(column), vx = viewX(column), vy = viewY();
        if (vh > 0 && vw > 0) {
            // The card clip is narrowed to the board, so columns that are partly scrolled off stay
            // inside it.
            d.scissor(Math.max(x, vx), vy, Math.min(x + w, vx + vw), vy + vh);
            drawCards(d, t, column, vx, vy, vw, vh, ink, soft);
            d.endScissor();
        }
        if (columnOverflows(column) && RowLook.barFits(columnW, vh, BAR)) {
            int barX = barX(column);
            barOf(column).draw(d, t, barX, vy, vh,
                    active() && hovered && dragged == null && overColumnBar(column, mx, my));
            if (!active()) RowLook.dimBar(d, p, barX, vy, BAR, vh);
        }

        // Drawn on a later layer so the wash covers the column's cards and bar.
        if (c.refusing && dragged != null) { // a refusing column is visibly out of play
            d.nextLayer();
            d.fill(left + 1, y + 1, left + columnW - 1, y + colH - 1, Shapes.alpha(DataLook.opaque(p.well()), 0x90));
        }
    }

    private void drawCards(Draw d, Theme t, int column, int vx, int vy, int vw, int vh,
                           int ink, int soft) {
        Palette p = t.palette();
        Column<T> c = columns.get(column);
        int count = shownCount(column);
        int scroll = barOf(column).offset();
        int step = step();

        // An empty column that is the drop target still goes on to draw the slot.
        if (count == 0 && (dragged == null || column != dropCol)) {
            // An empty column that is not the drop target shows the empty text, if any.
            if (emptyText != null) {
                RowLook.drawEmpty(d, p, emptyText, active(), vx, vy, vw, vh);
            }
            return;
        }

        // The slot sits at the unpushed position of dropRow. Cards at or past it are pushed one
        // step down below it.
        if (dragged != null && column == dropCol) drawSlot(d, t, vx, vy + dropRow * step - scroll, vw);

        // One extra card above and two below are drawn, because pushed cards sit up to one step
        // below their own slot.
        int first = Math.max(0, scroll / step - 1);
        int last = Math.min(count, (scroll + vh) / step + 2);
        for (int k = first; k < last; k++) {
            // The push adds 0 to 1 step to a card's resting top while the gap slides.
            int cy = vy + k * step + Math.round(step * pushOf(c, k)) - scroll;
            if (cy + cardH() <= vy || cy >= vy + vh) continue;
            T item = shownItem(column, k);
            boolean isHovered = dragged == null && column == hoverCol && k == hoverRow;
            // Slot 0 is kept for the floating card, so resting cards start at 1. Each column gets
            // a band of vh/step+4 slots, and k wraps inside that band. At most vh/step+4
            // consecutive rows are drawn, so no two visible cards in a column share a box. For
            // example, vh 100 and step 18 give a band of 9, so column 1, row 11 uses slot 1+9+2 =
            // 12.
            int slot = 1 + column * ((vh / step) + 4) + k % ((vh / step) + 4); // a reused renderer box slot
            drawCard(d, t, item, slot, vx, cy, vw, isHovered, vy, vh, ink, soft);
        }
    }

    /** The drop slot: a faint wash of the slot ink, outlined in it. */
    private void drawSlot(Draw d, Theme t, int vx, int top, int vw) {
        t.frame().plate(d, t.palette(), vx, top, vw, cardH(), Shapes.alpha(slotInk, GAP_FACE), slotInk);
    }

    /** A resting card: a faint plate, the selection/hover face with its edge, then the card
     *  contents — an optional cover, an optional icon, the title and an optional subtitle. */
    private void drawCard(Draw d, Theme t, T item, int slot, int cx, int cy, int cw, boolean isHovered,
                          int vy, int vh, int ink, int soft) {
        Palette p = t.palette();
        boolean isSelected = item == selected;
        int face = RowLook.face(p, active(), focused(), isSelected, isHovered, hover.fade());
        int plain = DataLook.opaque(ink);
        FrameStyle frame = t.frame();
        // Rest plate, then the face with its edge.
        frame.plate(d, p, cx, cy, cw, cardH(), (plain & 0x00FFFFFF) | 0x18000000, 0);
        // A face with zero alpha draws only the edge, no fill.
        frame.plate(d, p, cx, cy, cw, cardH(), face >>> 24 != 0 ? face : 0,
                (plain & 0x00FFFFFF) | 0x48000000);

        // The selected card uses the primary text ink only while focused.
        int cardInk = !isSelected ? ink
                : !active() ? RowLook.ink(p, face, true, false)
                : focused() ? p.primaryText() : idleSelectedInk;

        if (renderer != null) {
            renderer.draw(d, t, item, rendererBox(slot, cx, cy, cw), isHovered, isSelected);
            return;
        }

        Words words = wordsOf(item, cw);
        int ty = cy;
        int tH = cardH() - coverRoom();

        if (coverH > 0) {
            dev.jalvatia.minuit.draw.Picture pic = cover.apply(item);
            if (pic != null) {
                dev.jalvatia.minuit.draw.Picture shown = coverOf(words, pic);
                // The cover is clipped to its strip and to the column viewport.
                d.scissor(cx, Math.max(cy, vy),
                        cx + cw, Math.min(cy + coverH + 1, vy + vh));
                shown.draw(d, t, cx + 1, cy + 1, cw - 2, coverH, active());
                // Re-round the card corners over the cover and redraw its edge.
                if (slot != 0 && PictureLook.canRound(t) && (p.well() >>> 24) == 255) {
                    PictureLook.corners(d, cx, cy, cw, cardH(), frame.plateCorner(cw, cardH()), p.well());
                    frame.plate(d, p, cx, cy, cw, cardH(), 0, (plain & 0x00FFFFFF) | 0x48000000);
                }
                d.endScissor();
            }
            ty += coverRoom();
        }

        // The card icon at the left; an item icon under the mouse becomes the tooltip target.
        int tx = cx + CARD_PAD;
        IconArt art = iconOf(item);
        if (art != null) {
            int side = Math.min(16, Math.max(0, tH - 2));
            int ix = cx + CARD_PAD - 1, iy = ty + (tH - side) / 2;
            // The icon is drawn only if it is at least 8 px and lies wholly inside the viewport. A
            // partly scrolled icon is skipped rather than clipped.
            if (side >= 8 && iy >= vy && iy + side <= vy + vh) {
                iconOf(words, art).draw(d, t, ix, iy, side, side, active());
                ItemView tipped = art instanceof ItemView iv ? iv
                        : art instanceof dev.jalvatia.minuit.draw.Picture pic ? pic.item() : null;
                if (tipped != null && isHovered && lastMx >= ix && lastMx < ix + side
                        && lastMy >= iy && lastMy < iy + side) tipItem = tipped;
            }
            // Matches the room iconRoom reserved, less the one pixel the icon is shifted left.
            tx += Math.min(16, art.width()) + ICON_GAP - 1; // the icon sits one pixel left of the padding
        }

        // The subtitle line only fits when the text area is at least 22 px high. Pinned short
        // cards drop it.
        boolean two = subtitle != null && tH >= 22;
        int ly = two ? ty + 3 : RowLook.textY(ty, tH);
        // Text is drawn only when its 8 px line is wholly inside the viewport.
        if (ly >= vy && ly + 8 <= vy + vh) d.text(words.title, tx, ly, cardInk);
        if (two && ly + LINE_H >= vy && ly + LINE_H + 8 <= vy + vh) {
            d.text(words.subtitle, tx, ly + LINE_H,
                    !isSelected && active() ? soft : cardInk); // the second line rests softer
        }
    }

    private Box rendererBox(int slot, int cx, int cy, int cw) {
        // Grows with 16 spare slots to avoid regrowing on every new row.
        if (slot >= cardBoxes.length) cardBoxes = Arrays.copyOf(cardBoxes, slot + 16);
        Box out = cardBoxes[slot];
        // A slot's box is reused until the card's geometry changes, so the renderer sees a new Box
        // only when something moved.
        if (out == null || out.x() != cx || out.y() != cy || out.w() != cw || out.h() != cardH()) {
            out = new Box("card", cx, cy, cw, cardH());
            cardBoxes[slot] = out;
        }
        return out;
    }

    private static dev.jalvatia.minuit.draw.Picture iconOf(Words words, IconArt art) {
        // The Picture is rebuilt only when the card answers with a different art object.
        if (words.iconArt != art) {
            words.iconArt = art;
            words.icon = dev.jalvatia.minuit.draw.Picture.of(art);
        }
        return words.icon;
    }

    private static dev.jalvatia.minuit.draw.Picture coverOf(Words words,
                                                      dev.jalvatia.minuit.draw.Picture pic) {
        // The cover is worked out once per distinct picture object.
        if (words.coverFrom != pic) {
            words.coverFrom = pic;
            // A picture without art that would CONTAIN is shown as COVER so it fills the strip;
            // the result is cached per card.
            words.coverShown = pic.art() == null
                    && pic.fit() == dev.jalvatia.minuit.draw.Picture.Fit.CONTAIN
                    ? pic.fit(dev.jalvatia.minuit.draw.Picture.Fit.COVER) : pic;
        }
        return words.coverShown;
    }

    /** The board scrollbar’s strip ({@link #H_BAR}-high, flush at the board’s bottom edge). */
    private void drawBoardBar(Draw d, Palette p, boolean hovered) {
        int top = y + h - H_BAR;
        d.fill(x, top, x + w, top + H_BAR, (DataLook.opaque(p.well()) & 0x00FFFFFF) | 0xA0000000);
        int ink = DataLook.opaque(restInk);
        int thumbX = boardThumbX();
        d.fill(thumbX, top + 1, thumbX + boardThumbW(), top + H_BAR - 1,
                Shapes.alpha(ink, hovered || boardBar ? 0xC0 : 0x80));
    }

    /** The dragged card at the cursor, on its own layer with a drop shadow, a surface plate and a
     *  primary edge. Renderers draw their own content. */
    private void drawFloating(Draw d, Theme t) {
        Palette p = t.palette();
        FrameStyle frame = t.frame();
        int fx = floatLeft(), fy = floatTop();
        int cw = columnW - SIDE * 2;
        d.nextLayer();
        d.scissor(x, y, x + w, y + h);
        frame.dropShadow(d, p, fx, fy, cw, cardH(), 2);
        frame.plate(d, p, fx, fy, cw, cardH(), DataLook.opaque(p.surface()), 0);
        frame.raised(d, p, fx, fy, cw, cardH(), p.primary(), Shapes.Relief.FLAT);
        if (renderer != null) renderer.draw(d, t, dragged, rendererBox(0, fx, fy, cw), false, true);
        else {
            Words words = wordsOf(dragged, viewW(fromCol));
            int ty = fy + coverRoom();
            int tH = cardH() - coverRoom();
            dev.jalvatia.minuit.draw.Picture pic = coverH > 0 ? cover.apply(dragged) : null;
            if (pic != null) coverOf(words, pic).draw(d, t, fx + 1, fy + 1, cw - 2, coverH);
            int tx = fx + CARD_PAD;
            IconArt art = iconOf(dragged);
            if (art != null && tH >= LINE_H) {
                int side = Math.min(16, tH - 2);
                iconOf(words, art).draw(d, t, tx - 1, ty + (tH - side) / 2, side, side);
                tx += Math.min(16, art.width()) + ICON_GAP - 1;
            }
            boolean two = subtitle != null && tH >= 22;
            int ly = two ? ty + 3 : RowLook.textY(ty, tH);
            d.text(words.title, tx, ly, p.primaryText());
            if (two) d.text(words.subtitle, tx, ly + LINE_H, p.primaryText());
        }
        d.endScissor();
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        if (!visible()) return null;
        // No tooltip shows while a card is armed or dragged.
        if (dragged != null || armed != null) return List.of();
        if (tipItem != null) // the icon shows its item's name unless the board has its own tooltip
            return tooltipLines() == null ? ItemArt.nameTip(tipItem) : List.of();
        if (active()) {
            layout();
            int col = columnAt(mx);
            if (col >= 0 && isOver(mx, my)) {
                int row = rowAt(col, mx, my);
                if (row >= 0) {
                    // Only a card that has been painted has cached words, so only those offer the
                    // full-title tooltip.
                    Words known = words.get(columns.get(col).items.get(row));
                    if (known != null && known.cut) return List.of(known.wholeTitle);
                }
            }
        }
        return super.tooltipAt(mx, my);
    }

    // ── Input ──────────────────────────────────────────────────────────────────

    /** Whether the board accepts a fresh gesture: visible, active and settled. */
    private boolean accepts() {
        return visible() && active() && settled();
    }

    @Override
    public void tick() {
        super.tick();
        // A gesture in flight cannot outlive the board being hidden or disabled.
        if (!visible() || !active()) dropGestures();
    }

    @Override
    protected boolean takesFocus() {
        return visible() && active();
    }

    @Override
    protected boolean navigable() {
        if (!accepts()) return false;
        // Keyboard focus skips a board with no cards anywhere.
        for (int i = 0; i < columns.size(); i++) if (!columns.get(i).items.isEmpty()) return true;
        return false;
    }

    /** Whether the cursored card lies wholly inside the visible board. */
    private boolean cursorInView() {
        if (cursorCol < 0 || cursorRow < 0 || cursorCol >= columns.size()
                || cursorRow >= columns.get(cursorCol).items.size()) return false;
        int top = cardTop(cursorCol, cursorRow);
        int left = viewX(cursorCol);
        // The cursored card must lie wholly inside the board and its column viewport to carry the
        // focus ring.
        return top >= viewY() && top + cardH() <= viewY() + viewH()
                && left >= x && left + viewW(cursorCol) <= x + w;
    }

    @Override
    protected Box focusBox() {
        layout();
        if (!cursorInView()) return super.focusBox();
        Box card = cardBox(cursorCol, cursorRow);
        // The focus ring sits 2 px inside the card.
        return new Box("card", card.x() + 2, card.y() + 2, Math.max(0, card.w() - 4), Math.max(0, card.h() - 4));
    }

    @Override
    protected int focusCorner() {
        // Off-view has no card box: the focus rides the board edge instead.
        return cursorInView() ? 0 : super.focusCorner();
    }

    @Override
    protected boolean drawFocus(Draw d, Theme t) {
        // While a card is dragged, the focus is reported as drawn without drawing it.
        return dragged != null || super.drawFocus(d, t);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!accepts() || button != 0 || !isOver(mx, my)) return false;
        layout();
        if (dragged != null || armed != null) return true; // a gesture is already in hand

        if (overBoardBar(mx, my)) {
            int thumbX = boardThumbX();
            // A press on the thumb keeps its grab point. A press elsewhere on the strip centres
            // the thumb under the cursor.
            boardBarGrab = mx >= thumbX && mx < thumbX + boardThumbW()
                    ? (int) mx - thumbX : boardThumbW() / 2;
            boardBar = true;
            dragBoardBar(mx);
            return true;
        }

        int col = columnAt(mx);
        // A press in a gap between columns is still consumed by the board.
        if (col < 0) return true;
        if (overColumnBar(col, mx, my)) {
            barOf(col).press(mx, my, barX(col), viewY(), viewH());
            barCol = col;
            return true;
        }
        int row = rowAt(col, mx, my);
        if (row < 0) return true; // a dead press inside the board (header, gap, empty space)
        T item = columns.get(col).items.get(row);
        click();
        cursorCol = col;
        cursorRow = row;
        reveal(col, row);
        choose(item);
        // The press only arms here. A drag begins in mouseDragged past the slop, and a release
        // without one counts as a click.
        armed = item;
        armCol = col;
        armRow = row;
        armX = (int) mx;
        armY = (int) my;
        return true;
    }

    private void choose(T item) {
        // Selection compares by identity. onSelect fires only when a different item is chosen.
        boolean changed = item != selected;
        selected = item;
        if (changed && onSelect != null) onSelect.accept(item);
    }

    private void dragBoardBar(double mx) {
        int room = w - boardThumbW();
        if (room > 0) {
            // The inverse of boardThumbX: the thumb's left edge over its travel room, scaled to
            // the board's scroll range.
            boardScrollExact = (mx - boardBarGrab - x) / room * (boardW() - w);
            boardScrollExact = Math.max(0, Math.min(boardW() - w, boardScrollExact));
            boardScroll = (int) boardScrollExact;
        }
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (barCol >= 0) {
            barOf(barCol).drag(my);
            return true;
        }
        if (boardBar) {
            dragBoardBar(mx);
            return true;
        }
        // The drag starts only once the cursor travels DRAG_SLOP px on either axis. Smaller motion
        // stays a press.
        if (armed != null && accepts() && (Math.abs((int) my - armY) >= DRAG_SLOP
                || Math.abs((int) mx - armX) >= DRAG_SLOP)) {
            dragX = (int) mx;
            dragY = (int) my;
            lift();
        }
        if (dragged != null) {
            dragX = (int) mx;
            dragY = (int) my;
            aim();
            return true;
        }
        // Motion inside the slop is still claimed while a press is armed.
        return armed != null;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Other buttons are consumed only while a card is in hand, so they cannot reach widgets
        // below a drag.
        if (button != 0) return dragged != null;
        boolean was = barCol >= 0 || boardBar || armed != null || dragged != null;
        releaseColumnBar();
        boardBar = false;
        if (dragged != null) {
            // A board hidden or disabled mid-drag drops the card back instead of committing.
            endDrag(visible() && active());
            return true;
        }
        if (armed != null) {
            T item = armed;
            armed = null;
            long now = BaseComponent.clock().getAsLong();
            // The second click must land on the same card within DOUBLE_CLICK_MS.
            boolean pair = lastClicked == item && now - lastClickAt <= DOUBLE_CLICK_MS;
            // Clearing lastClicked after a pair keeps a third quick click from starting another
            // activation.
            lastClicked = pair ? null : item; // a third click needs a fresh pair
            lastClickAt = now;
            if (pair && onActivate != null) onActivate.accept(item);
        }
        return was;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        if (!visible() || !settled() || !isOver(mx, my)) return dragged != null;
        layout();
        int col = columnAt(mx);
        // The wheel scrolls a column only if the cursor is over one that can scroll. Headers, the
        // board strip and non-scrolling columns scroll the board instead.
        if (col >= 0 && !overHeader(my) && !overBoardBar(mx, my) && barOf(col).max() > 0) {
            columns.get(col).bar.wheel(amount, step());
            if (dragged != null) aim(); // the gap follows the geometry under the held card
            return true;
        }
        if (boardOverflows()) { // a header, a column that does not scroll, or the board bar
            boardScrollExact = Math.max(0,
                    Math.min(boardW() - w, boardScrollExact - amount * (columnW + COLUMN_GAP) / 2.0));
            boardScroll = (int) boardScrollExact;
            if (dragged != null) aim();
            return true;
        }
        return dragged != null;
    }

    // ── Keyboard ───────────────────────────────────────────────────────────────

    private void moveCursor(int col, int row) {
        Column<T> c = columns.get(col);
        // A move into an empty column leaves the cursor where it was.
        if (c.items.isEmpty()) return;
        cursorCol = col;
        // The row is clamped to the target column, so moving sideways from a deeper row lands on
        // its last card.
        cursorRow = Math.max(0, Math.min(c.items.size() - 1, row));
        reveal(cursorCol, cursorRow);
        choose(c.items.get(cursorRow)); // the selection follows the cursor
    }

    private int nextFilled(int from, int dir) {
        // Empty columns are skipped, so left and right land only on columns that hold cards. -1
        // means none lies that way.
        for (int i = from + dir; i >= 0 && i < columns.size(); i += dir) {
            if (!columns.get(i).items.isEmpty()) return i;
        }
        return -1;
    }

    private void startCursor() {
        for (int i = 0; i < columns.size(); i++) {
            if (!columns.get(i).items.isEmpty()) {
                moveCursor(i, 0);
                return;
            }
        }
    }

    /** Carries the cursored card to {@code toRow} in {@code toCol} <em>through the guards</em>
     *  (a full column or refusing rule flashes the refusal instead). */
    private void keyMove(int toCol, int toRow) {
        // Carrying past the first or last column does nothing.
        if (toCol < 0 || toCol >= columns.size()) return;
        Column<T> from = columns.get(cursorCol);
        T item = from.items.get(cursorRow);
        // A refused carry flashes the target column and leaves the card and cursor unchanged.
        if (!accepts(item, cursorCol, toCol)) {
            refusedCol = toCol;
            refusedAt = BaseComponent.clock().getAsLong();
            return;
        }
        // A same-column target may be the last index only, because the card leaves the list first.
        // Another column may take it after its last card. Out-of-range rows clamp rather than
        // refuse.
        int most = toCol == cursorCol ? from.items.size() - 1 : columns.get(toCol).items.size();
        commitMove(item, cursorCol, cursorRow, toCol, Math.max(0, Math.min(most, toRow)));
    }

    @Override
    protected boolean activate() {
        if (!accepts() || cursorCol < 0 || cursorRow < 0 || cursorRow >= columns.get(cursorCol).items.size()) {
            return false;
        }
        click();
        T item = columns.get(cursorCol).items.get(cursorRow);
        choose(item);
        if (onActivate != null) onActivate.accept(item);
        return true;
    }

    @Override
    protected boolean capturesKeys() {
        return dragged != null || armed != null;
    }

    @Override
    public boolean keyCaptured(KeyPress press) {
        // Escape cancels a pending or live drag while the board holds key capture.
        if (press.kind() != KeyPress.Kind.KEY || press.code() != RAW_ESCAPE) return false;
        if (dragged == null && armed == null) return false;
        cancelDrag();
        return true;
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        // Keys are swallowed while a gesture is in hand, so arrows cannot move the cursor under a
        // held card.
        if (dragged != null || armed != null) { // a gesture in hand swallows keys; escape cancels it
            if (key == InputKey.ESCAPE) cancelDrag();
            return true;
        }
        if (!accepts() || columns.isEmpty()) return false;
        layout();

        if (key == InputKey.ENTER || key == InputKey.SPACE) return activate();
        // Escape drops the cursor; with no cursor it is left to the screen.
        if (key == InputKey.ESCAPE) {
            if (cursorCol < 0) return false;
            cursorCol = -1;
            cursorRow = -1;
            return true;
        }

        boolean arrow = key == InputKey.UP || key == InputKey.DOWN
                || key == InputKey.LEFT || key == InputKey.RIGHT
                || key == InputKey.HOME || key == InputKey.END;
        if (!arrow) return false; // other keys are not the board's

        // The first arrow press with no cursor only places it on the first card of the first
        // filled column. It reports handled only if one exists.
        if (cursorCol < 0 || cursorRow < 0) {
            startCursor();
            return cursorCol >= 0;
        }
        // Ctrl carries the card only when held keys are known. Without them, arrows just walk the
        // cursor.
        boolean carry = BaseComponent.heldKeys() != null && BaseComponent.heldKeys().ctrl(); // ctrl moves the card
        int size = columns.get(cursorCol).items.size();
        if (carry) {
            switch (key) {
                case UP -> keyMove(cursorCol, cursorRow - 1);
                case DOWN -> keyMove(cursorCol, cursorRow + 1);
                case LEFT -> keyMove(cursorCol - 1, cursorRow);
                case RIGHT -> keyMove(cursorCol + 1, cursorRow);
                case HOME -> keyMove(cursorCol, 0);
                // Here default is END, the only arrow key left.
                default -> keyMove(cursorCol, size - 1);
            }
            return true;
        }
        switch (key) {
            case UP -> moveCursor(cursorCol, cursorRow - 1);
            case DOWN -> moveCursor(cursorCol, cursorRow + 1);
            case LEFT -> {
                int col = nextFilled(cursorCol, -1);
                if (col >= 0) moveCursor(col, cursorRow);
            }
            case RIGHT -> {
                int col = nextFilled(cursorCol, 1);
                if (col >= 0) moveCursor(col, cursorRow);
            }
            case HOME -> moveCursor(cursorCol, 0);
            default -> moveCursor(cursorCol, size - 1);
        }
        return true;
    }
}
