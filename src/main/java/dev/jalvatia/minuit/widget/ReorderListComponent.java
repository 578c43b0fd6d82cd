/*
 * A scrollable list widget whose rows can be reordered by dragging a grip handle or with the
 * keyboard, with optional per-row delete buttons, icons or custom renderers, locked rows,
 * selection and a keyboard cursor. Each item is wrapped in an Entry that carries its current index
 * and slide state, and every reorder goes through rotate over the ascending indices of unlocked
 * rows, so locked rows never change position. A mouse drag runs mouseClicked (arm on the handle),
 * then mouseDragged (lift past the slop, then aim on each move), then mouseReleased (endDrag
 * commits or reverts), while render auto-scrolls through stepDrag and draws the gap, the drop
 * marker and the floating row. Until the drop, rows keeps its order and shownIndex and rowShownAt
 * map stored positions to displayed ones. slide snapshots each visible row's y before a change so
 * moved rows animate from there, and prune retires finished slides every frame.
 */
package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.KeyPress;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.internal.FitCache;
import dev.jalvatia.minuit.internal.Redraw;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

public class ReorderListComponent<T> extends BaseComponent implements ItemSource, Deselectable {
  /**
   * Width of the scroll bar column, which viewW gives up only while the content overflows the
   * view.
   */
  static final int BAR = 6;
  /**
   * Widths in pixels of the grip column at the left of each row and the delete column at the
   * right.
   */
  public static final int HANDLE = 11;
  public static final int DELETE = 11;
  private static final int ROW_H = 14;
  private static final int ICON_GAP = 2;
  private static final int MIN_TEXT = 16;
  /**
   * Vertical distance the pointer must move from armY before an armed row lifts; anything smaller
   * stays a plain click on the handle.
   */
  private static final int DRAG_SLOP = 2;
  /**
   * Longest gap, compared against lastClickAt, for two clicks on the same row to count as an
   * activation.
   */
  private static final long DOUBLE_CLICK_MS = 350L;
  /**
   * Length of every slide and settle animation; eased and isMoving both measure age against it.
   */
  private static final int SLIDE_MS = 110;
  /**
   * How long a locked row's handle shows the destructive colour after a refused move.
   */
  private static final int REFUSED_MS = 300;
  /**
   * Window after an alt key event in which moveKeyHeld treats alt as still held; each successful
   * check renews it.
   */
  private static final long ALT_LATCH_MS = 1_000L;
  /**
   * Sentinel meaning no time recorded; kept at half the minimum so now minus it stays a huge
   * positive value instead of overflowing, and every "within N ms" test fails.
   */
  private static final long NEVER = Long.MIN_VALUE / 2;

  private static final int GRIP_W = 3;
  private static final int GRIP_H = 5;
  private static final int CROSS = 5;
  /**
   * Alpha of the handle wash on hover and while held; CROSS_REST is the alpha of the delete cross
   * at rest.
   */
  private static final int WASH = 48;
  private static final int WASH_HELD = 88;
  private static final int CROSS_REST = 144;
  /**
   * Tint strength for the empty gap left by the dragged or settling row.
   */
  private static final float GAP_WASH = 0.6F;
  private static final int LOCK_W = 5;
  private static final int LOCK_H = 6;
  /**
   * Minimum contrast between the primary colour and the well for the drop marker to use primary.
   */
  private static final double MARK_CONTRAST = 2.0;

  private static final float AUTO_MIN = 40; // px/s at the edge
  private static final float AUTO_MAX = 160; // px/s at full depth
  private static final float AUTO_BOOST = 3.5F; // speed gained per second at the edge
  private static final float AUTO_BOOST_MAX = 40; // cap on that gain
  /**
   * Cap on the time one stepDrag may account for, so a long pause between frames cannot jump the
   * scroll.
   */
  private static final long MAX_STEP_MS = 100L;

  /**
   * Raw key codes compared against press.code() in keyCaptured.
   */
  private static final int RAW_ESCAPE = 256;
  private static final int RAW_DOWN = 264;
  private static final int RAW_UP = 265;
  private static final int RAW_PAGE_UP = 266;
  private static final int RAW_PAGE_DOWN = 267;
  private static final int RAW_HOME = 268;
  private static final int RAW_END = 269;
  private static final int RAW_SHIFT = 340;
  private static final int RAW_CTRL = 341;
  private static final int RAW_ALT = 342;
  private static final int RAW_SUPER = 343;
  private static final int RAW_RIGHT_SHIFT = 344;
  private static final int RAW_RIGHT_CTRL = 345;
  private static final int RAW_RIGHT_ALT = 346;
  private static final int RAW_RIGHT_SUPER = 347;

  /**
   * Draws one row's content in place of the built-in art and label; row is the content area from
   * contentX to the delete column.
   */
  @FunctionalInterface
  public interface RowRenderer<T> {
    void draw(Draw d, Theme theme, T item, Box row, boolean hovered, boolean selected);
  }

  /**
   * Called after a reorder changes the order, with the new item order, the moved item and its old
   * and new row indices counted over all rows, locked ones included.
   */
  @FunctionalInterface
  public interface OrderListener<T> {
    void changed(List<T> items, T item, int from, int to);
  }

  /**
   * Wrapper for one item: index always equals its position in rows and becomes -1 once deleted;
   * fromY is the content-space y a slide starts from, and animAt its start time, or NEVER when
   * still.
   */
  private static final class Entry<T> {
    final T item;
    int index;
    int fromY;
    long animAt = NEVER;

    Entry(T item, int index) {
      this.item = item;
      this.index = index;
    }
  }

  /**
   * Caches fitted label text per item; cleared whenever the items are replaced.
   */
  private final FitCache fits = new FitCache();
  private final Function<T, String> label;
  /**
   * The single ordered list of rows; rotate and delete keep each Entry.index equal to its
   * position.
   */
  private List<Entry<T>> rows = new ArrayList<>();

  private Function<T, Icon> icon;
  private Function<T, IconArt> iconArt;
  private RowRenderer<T> renderer;
  private Function<T, List<String>> rowTooltip;
  /**
   * A null predicate means no row is locked.
   */
  private Predicate<T> locked;
  private Predicate<T> deletable;
  /**
   * When set, decides whether the move modifier is held, replacing the alt latch in moveKeyHeld.
   */
  private BooleanSupplier altHeld;
  private List<String> deleteTooltip = List.of();
  private List<String> lockedTooltip = List.of();

  private OrderListener<T> onReorder;
  private BiConsumer<T, Integer> onDelete;
  private Consumer<T> onSelect;
  private Consumer<T> onActivate;

  private String emptyText;
  private int rowHeight = ROW_H;
  private boolean fit = true;
  /**
   * Height ceiling passed to ScrollComponent.fitted; starts at the box height and is replaced by
   * heightGiven.
   */
  private int max;
  /**
   * Set once rowHeight is given explicitly, which lets artRoom grow with the row.
   */
  private boolean rowHeightSet;
  private boolean itemTooltips = true;

  /**
   * selected is the chosen row that onSelect reports; cursor is the keyboard row, which the arrow
   * keys move and which follows any selection.
   */
  private Entry<T> selected;
  private final Deselectable.State deselection = new Deselectable.State();
  private Entry<T> cursor;
  private final ScrollBar bar = new ScrollBar();
  /**
   * Ring of reused Box objects handed to the renderer, indexed by row index modulo its length.
   */
  private Box[] rowBoxes = new Box[0];

  private Entry<T> lastClicked;
  private long lastClickAt;

  /**
   * Theme from the latest render, so isCut can measure art outside rendering.
   */
  private Theme lastTheme;

  private final RowLook.HoverFade hover = new RowLook.HoverFade();

  /**
   * Time of the last alt key event seen in keyCaptured; reset to NEVER by most other keys.
   */
  private long altAt = NEVER;

  /**
   * Locked row whose move was refused, flashing until REFUSED_MS past refusedAt.
   */
  private Entry<T> refused;
  private long refusedAt;

  private Entry<T> heldDelete; // row whose × is under a held click
  private Entry<T> armed; // row with a possible drag
  private int armY; // press point, for the slop

  private Entry<T> dragged;
  private int[] slots = new int[0]; // reorderable rows' slots, in order
  /**
   * Positions in slots: fromSlot is where the dragged row was lifted, toSlot where it would land
   * now.
   */
  private int fromSlot;
  private int toSlot;
  private int grab; // press point offset inside the row
  private int dragY; // cursor's last y
  private int liftY; // where the lift started
  private int liftScroll; // scroll when lifted

  private double autoCarry; // fractional auto-scroll not yet applied

  /**
   * Clock time of the previous stepDrag, for measuring elapsed time.
   */
  private long lastStep;

  private long edgeSince = NEVER; // when the cursor reached the edge

  /**
   * Rows currently sliding, drawn separately at their animated y; settling is the dropped row
   * gliding into place, drawn above the list.
   */
  private final List<Entry<T>> moving = new ArrayList<>();
  private Entry<T> settling;

  /**
   * The initial height ceiling is the given box height, and label must not be null.
   */
  public ReorderListComponent(Box box, Collection<? extends T> items, Function<T, String> label) {
    super(box);
    this.max = box.h();
    this.label = Objects.requireNonNull(label, "label");
    setItems(items);
  }

  /**
   * Passed with max to ScrollComponent.fitted whenever the height is recomputed.
   */
  public ReorderListComponent<T> fit(boolean fit) {
    this.fit = fit;
    return this;
  }

  public boolean fit() {
    return fit;
  }

  public ReorderListComponent<T> max(int max) {
    this.max = max;
    return this;
  }

  public int max() {
    return max;
  }

  public ReorderListComponent<T> icon(Function<T, Icon> icon) {
    this.icon = icon;
    return this;
  }

  public ReorderListComponent<T> iconArt(Function<T, IconArt> iconArt) {
    this.iconArt = iconArt;
    return this;
  }

  public ReorderListComponent<T> itemTooltips(boolean itemTooltips) {
    this.itemTooltips = itemTooltips;
    return this;
  }

  public ReorderListComponent<T> renderer(RowRenderer<T> renderer) {
    this.renderer = renderer;
    return this;
  }

  public ReorderListComponent<T> rowTooltip(Function<T, List<String>> rowTooltip) {
    this.rowTooltip = rowTooltip;
    return this;
  }

  public ReorderListComponent<T> deleteTooltip(String... lines) {
    this.deleteTooltip = List.of(lines);
    return this;
  }

  public ReorderListComponent<T> lockedTooltip(String... lines) {
    this.lockedTooltip = List.of(lines);
    return this;
  }

  /** What cannot be moved. Anything not named here can be dragged anywhere. */
  public ReorderListComponent<T> locked(Predicate<T> locked) {
    this.locked = locked;
    return this;
  }

  public ReorderListComponent<T> deletable(boolean on) {
    // With true, every row that is unlocked when tested gets a delete button, since the lambda
    // asks isLocked each time; false removes all delete buttons.
    this.deletable = on ? item -> !isLocked(item) : null;
    return this;
  }

  public ReorderListComponent<T> deletable(Predicate<T> deletable) {
    this.deletable = deletable;
    return this;
  }

  public ReorderListComponent<T> altHeld(BooleanSupplier altHeld) {
    this.altHeld = altHeld;
    return this;
  }

  public ReorderListComponent<T> onReorder(OrderListener<T> onReorder) {
    this.onReorder = onReorder;
    return this;
  }

  public ReorderListComponent<T> onDelete(BiConsumer<T, Integer> onDelete) {
    this.onDelete = onDelete;
    return this;
  }

  public ReorderListComponent<T> onSelect(Consumer<T> onSelect) {
    this.onSelect = onSelect;
    return this;
  }

  public ReorderListComponent<T> onActivate(Consumer<T> onActivate) {
    this.onActivate = onActivate;
    return this;
  }

  public ReorderListComponent<T> emptyText(String emptyText) {
    this.emptyText = emptyText;
    return this;
  }

  public ReorderListComponent<T> rowHeight(int rowHeight) {
    // Kept at least 1 so the divisions by rowHeight in indexAt, firstInView, aim and keyCaptured
    // never divide by zero.
    this.rowHeight = Math.max(1, rowHeight);
    this.rowHeightSet = true;
    // The content height changes with the row height, so the scroll bar is told before anything
    // else reads its offset.
    clampScroll();
    return this;
  }

  /**
   * Deactivating releases the scroll bar and cancels any armed, held-delete or dragged row,
   * putting a dragged row back.
   */
  @Override
  public ReorderListComponent<T> active(boolean active) {
    super.active(active);
    if (!active) {
      bar.release();
      dropGestures();
    }
    return this;
  }

  @Override
  public ReorderListComponent<T> tooltip(String... lines) {
    super.tooltip(lines);
    return this;
  }

  /**
   * Replaces all rows; a null collection gives an empty list and null elements are skipped. Any
   * drag, hold or animation is dropped without firing onReorder.
   */
  public final void setItems(Collection<? extends T> items) {
    fits.clear();
    // Captured before rows is replaced, since the old Entries are discarded; selection and cursor
    // are found again by item equality.
    T keepSelected = selected == null ? null : selected.item;
    T keepCursor = cursor == null ? null : cursor.item;
    int oldCursor = cursor == null ? 0 : cursor.index;
    dragged = null;
    armed = null;
    heldDelete = null;
    settling = null;
    moving.clear();

    List<Entry<T>> fresh = new ArrayList<>();
    if (items != null)
      for (T item : items)
        if (item != null) fresh.add(new Entry<>(item, fresh.size()));
    rows = fresh;
    selected = keepSelected == null ? null : find(keepSelected);
    cursor = keepCursor == null ? null : find(keepCursor);
    // A cursor item that disappeared falls back to the same index, clamped: cursor at 7 with 5 new
    // rows lands on row 4.
    if (cursor == null && !rows.isEmpty()) cursor = rows.get(Math.min(oldCursor, rows.size() - 1));
    clampScroll();
  }

  public List<T> items() {
    // Returns a read-only snapshot; later reorders do not change it.
    List<T> out = new ArrayList<>(rows.size());
    for (Entry<T> row : rows) out.add(row.item);
    return Collections.unmodifiableList(out);
  }

  int rowCount() {
    return rows.size();
  }

  @Incubating
  public ReorderListComponent<T> deselectOnEmpty(boolean on) {
    deselection.on = on;
    return this;
  }

  @Incubating
  public ReorderListComponent<T> onDeselect(Runnable callback) {
    deselection.onDeselect = callback;
    return this;
  }

  @Override
  @Incubating
  public boolean deselect() {
    // Hands Deselectable.State whether anything is selected and an action that clears the
    // selection through select(null).
    return deselection.clear(selected != null, () -> select(null));
  }

  public T selected() {
    return selected == null ? null : selected.item;
  }

  public int selectedIndex() {
    return selected == null ? -1 : selected.index;
  }

  public void select(T item) {
    // An item not in the list, by equals, clears the selection. A found item also becomes the
    // cursor and is scrolled into view, and onSelect is not called.
    selected = item == null ? null : find(item);
    if (selected != null) setCursor(selected);
  }

  public T cursor() {
    return cursor == null ? null : cursor.item;
  }

  double scroll() {
    return bar.offset();
  }

  public void setScroll(double value) {
    // The bar is given the current content and view heights before the rounded offset is applied.
    clampScroll();
    bar.offset((int) Math.round(value));
  }

  public Box rowBox(int index) {
    // Screen box of a row at the current scroll; it can lie outside the view.
    return new Box("row", viewX(), rowY(index), viewW(), rowHeight);
  }

  Box handleBox(int index) {
    return new Box("handle", handleX(), rowY(index), HANDLE, rowHeight);
  }

  Box deleteBox(int index) {
    return new Box("delete", deleteX(), rowY(index), DELETE, rowHeight);
  }

  public T rowAt(double mx, double my) {
    int i = indexAt(mx, my);
    return i < 0 ? null : rows.get(i).item;
  }

  public boolean isLocked(T item) {
    return locked != null && locked.test(item);
  }

  public boolean isDragging() {
    return dragged != null;
  }

  public T draggedItem() {
    return dragged == null ? null : dragged.item;
  }

  int dropIndex() {
    // Row index where the dragged row would land, or -1 when nothing is dragged.
    return dragged == null ? -1 : slots[toSlot];
  }

  boolean isAnimating() {
    return settling != null || !moving.isEmpty();
  }

  public void cancelDrag() {
    // Disarms a pending lift and, if a row is being dragged, puts it back.
    armed = null;
    if (dragged != null) endDrag(false);
  }

  public boolean move(int from, int to) {
    // Fails for out-of-range indices and while a drag is in progress. The move itself runs over
    // unlocked rows only.
    if (from < 0 || to < 0 || from >= rows.size() || to >= rows.size() || dragged != null)
      return false;
    int[] now = freeSlots();
    int a = Arrays.binarySearch(now, from);
    int b = Arrays.binarySearch(now, to);
    // Either endpoint being locked or both being the same makes the move fail; onReorder is not
    // called from here.
    if (a < 0 || b < 0 || a == b) return false;
    slide(() -> rotate(now, a, b));
    return true;
  }

  private Entry<T> find(T item) {
    for (Entry<T> row : rows) if (row.item.equals(item)) return row;
    return null;
  }

  /**
   * Ascending indices of unlocked rows, so binarySearch on the result works.
   */
  private int[] freeSlots() {
    int[] out = new int[rows.size()];
    int count = 0;
    for (int i = 0; i < out.length; i++) if (!isLocked(rows.get(i).item)) out[count++] = i;
    return Arrays.copyOf(out, count);
  }

  /**
   * Moves the row at s[a] to s[b] and shifts the rows at slots between them one slot back toward
   * a; positions not in s are untouched. Rows A, B (locked), C, D with s [0,2,3], a 0, b 2 become
   * C, B, D, A.
   */
  private void rotate(int[] s, int a, int b) {
    Entry<T> row = rows.get(s[a]);
    int step = a < b ? 1 : -1;
    for (int k = a; k != b; k += step) {
      Entry<T> next = rows.get(s[k + step]);
      rows.set(s[k], next);
      next.index = s[k];
    }
    rows.set(s[b], row);
    row.index = s[b];
  }

  /**
   * The view is the box inset by a one-pixel frame on each side.
   */
  private int viewX() {
    return x + 1;
  }

  private int viewY() {
    return y + 1;
  }

  private int viewH() {
    return Math.max(0, h - 2);
  }

  @Override
  void heightGiven(int h) {
    this.max = h;
    fitHeight();
  }

  private void fitHeight() {
    // At least one row tall plus the two frame pixels, even when the list is empty.
    h = ScrollComponent.fitted(Math.max(rowHeight, contentH()) + 2, max, fit);
  }

  private int contentH() {
    // Multiplies in long and caps at int max so very long lists cannot overflow.
    return (int) Math.min(Integer.MAX_VALUE, (long) rows.size() * rowHeight);
  }

  private boolean overflows() {
    return contentH() > viewH();
  }

  private int viewW() {
    return Math.max(0, w - 2 - (overflows() ? BAR : 0));
  }

  private int barX() {
    return x + w - BAR - 1;
  }

  private int trackY() {
    // The scroll bar track sits one pixel inside the view and is never shorter than 1.
    return viewY() + 1;
  }

  private int trackH() {
    return Math.max(1, viewH() - 2);
  }

  private int handleX() {
    return viewX() + 1;
  }

  private int deleteX() {
    return viewX() + viewW() - DELETE - 1;
  }

  private boolean roomForHandle() {
    // The grip column needs one pixel on each side; without that room no grip is drawn and no
    // handle press can start a drag.
    return viewW() >= HANDLE + 2;
  }

  private void clampScroll() {
    // Hands the bar the content and view heights; called before offsets are set or read for
    // clamping.
    bar.content(contentH(), viewH());
  }

  private int rowY(int index) {
    return viewY() + index * rowHeight - bar.offset();
  }

  /**
   * Returns -1 outside the view or below the last row. With rowHeight 14 and offset 20, a pointer
   * 10 px below viewY gives floor(30 / 14) = 2.
   */
  private int indexAt(double mx, double my) {
    if (mx < viewX() || mx >= viewX() + viewW() || my < viewY() || my >= viewY() + viewH())
      return -1;
    int i = (int) Math.floor((my - viewY() + bar.offset()) / rowHeight);
    return i >= 0 && i < rows.size() ? i : -1;
  }

  private boolean overHandle(double mx) {
    return roomForHandle() && mx >= handleX() && mx < handleX() + HANDLE;
  }

  private boolean hasDelete(T item) {
    // Besides the predicate, requires a view at least 38 px wide; narrower lists show no delete
    // button, and the delete key does nothing there.
    return deletable != null && viewW() >= 38 && deletable.test(item);
  }

  private boolean overDelete(Entry<T> row, double mx) {
    return mx >= deleteX() && mx < deleteX() + DELETE && hasDelete(row.item);
  }

  private boolean overBar(double mx, double my) {
    // The bar column spans the full component height, frame included.
    return overflows() && mx >= barX() && mx < x + w && my >= y && my < y + h;
  }

  private void setCursor(Entry<T> row) {
    cursor = row;
    reveal(row.index);
  }

  private void reveal(int index) {
    // Scrolls as little as possible. With rowHeight 14, viewH 42 and offset 0, index 4 has top 56
    // and bottom 70 > 42, so the offset becomes 28.
    int top = index * rowHeight;
    clampScroll();
    if (top < bar.offset()) bar.offset(top);
    else if (top + rowHeight > bar.offset() + viewH()) bar.offset(top + rowHeight - viewH());
  }

  private int shownIndex(Entry<T> row) {
    // While a drag runs, unlocked rows between fromSlot and toSlot appear shifted one slot toward
    // fromSlot and the dragged row appears at slots[toSlot]. With slots [0,1,3,4], fromSlot 0 and
    // toSlot 2, the dragged row shows at 3, row 1 at 0, row 3 at 1, and locked row 2 and row 4
    // stay put.
    if (dragged == null) return row.index;
    if (row == dragged) return slots[toSlot];
    int k = Arrays.binarySearch(slots, row.index);
    if (k < 0) return row.index;
    if (fromSlot < k && k <= toSlot) return slots[k - 1];
    if (toSlot <= k && k < fromSlot) return slots[k + 1];
    return row.index;
  }

  private Entry<T> rowShownAt(int index) {
    // Inverse of shownIndex: which Entry appears at a displayed position. In the same example,
    // position 3 shows the dragged row and position 0 shows row 1.
    if (dragged == null) return rows.get(index);
    int k = Arrays.binarySearch(slots, index);
    if (k < 0) return rows.get(index);
    if (k == toSlot) return dragged;
    if (fromSlot <= k && k < toSlot) return rows.get(slots[k + 1]);
    if (toSlot < k && k <= fromSlot) return rows.get(slots[k - 1]);
    return rows.get(index);
  }

  private int firstInView() {
    // The two extra rows cover rows cut off at the top and bottom edges.
    return Math.max(0, bar.offset() / rowHeight);
  }

  private int endOfView() {
    return Math.min(rows.size(), firstInView() + viewH() / rowHeight + 2);
  }

  private static float eased(long age) {
    // Ease-out cubic: age 0 gives 0, age SLIDE_MS gives 1, and age 55 gives t = 0.5 and 1 - 0.125
    // = 0.875. Negative ages count as 0.
    float t = 1 - Math.max(0, age) / (float) SLIDE_MS;
    return 1 - t * t * t;
  }

  private boolean isMoving(Entry<T> row, long now) {
    return row.animAt != NEVER && now - row.animAt < SLIDE_MS;
  }

  private int visualY(Entry<T> row, long now) {
    // Returns a content-space y; callers add viewY and subtract the scroll offset to get screen y.
    int target = shownIndex(row) * rowHeight;
    if (!isMoving(row, now)) return target;
    return row.fromY + Math.round((target - row.fromY) * eased(now - row.animAt));
  }

  private void slide(Runnable change) {
    // With reduced motion the change is applied at once and every running animation stops.
    if (reducedMotion()) {
      change.run();
      stopSliding();
      return;
    }
    long now = clock().getAsLong();
    // Records where each visible row and each already-sliding row is drawn now, runs the change,
    // then starts a slide from that spot for every row whose displayed position moved. Starting
    // from the current animated y lets a row redirected mid-slide continue smoothly.
    Map<Entry<T>, Integer> before = new LinkedHashMap<>();
    for (int i = firstInView(); i < endOfView(); i++) {
      Entry<T> row = rowShownAt(i);
      before.put(row, visualY(row, now));
    }
    // Sliding rows can be outside the visible range but still need their current y recorded.
    for (Entry<T> row : moving) before.put(row, visualY(row, now));
    change.run();
    for (var seen : before.entrySet()) {
      Entry<T> row = seen.getKey();
      // The dragged and settling rows are drawn floating, and deleted rows (index -1) are not
      // drawn at all, so none of them slides.
      if (row == dragged || row == settling || row.index < 0) continue;
      int was = seen.getValue();
      if (was == shownIndex(row) * rowHeight) continue;
      row.fromY = was;
      row.animAt = now;
      if (!moving.contains(row)) moving.add(row);
    }
  }

  private void stopSliding() {
    for (Entry<T> row : moving) row.animAt = NEVER;
    moving.clear();
    settling = null;
  }

  /**
   * Called every frame: retires rows whose slide has ended or that were deleted, and ends the
   * settle once its glide finishes.
   */
  private void prune(long now) {
    if (reducedMotion()) {
      stopSliding();
      return;
    }
    for (int i = moving.size() - 1; i >= 0; i--) {
      Entry<T> row = moving.get(i);
      if (!isMoving(row, now) || row.index < 0) {
        row.animAt = NEVER;
        moving.remove(i);
      }
    }
    if (settling != null && !isMoving(settling, now)) {
      settling.animAt = NEVER;
      settling = null;
    }
  }

  private void lift(Entry<T> row, int atY) {
    // armed is cleared even when the lift is refused, so mouseDragged does not retry it. A locked
    // row, or fewer than two unlocked rows, leaves nothing to reorder.
    armed = null;
    int[] free = freeSlots();
    int k = Arrays.binarySearch(free, row.index);
    if (k < 0 || free.length < 2) return;
    // A new lift ends the previous drop's glide at once.
    if (settling != null) {
      settling.animAt = NEVER;
      settling = null;
    }
    slots = free;
    fromSlot = k;
    toSlot = k;
    // grab is the press point's offset inside the row, so the floating row keeps the same spot
    // under the pointer.
    grab = armY - rowY(row.index);
    dragged = row;
    dragY = atY;
    liftY = armY;
    // Saved so a cancelled drag can restore the scroll position from before the lift.
    liftScroll = bar.offset();
    autoCarry = 0;
    lastStep = clock().getAsLong();
    edgeSince = NEVER;
    row.animAt = NEVER;
    moving.remove(row);
    click();
    aim();
  }

  private int floatTop() {
    // Screen y of the floating row: pointer y minus grab, clamped so the whole row stays inside
    // the view. With viewY 10, viewH 70 and rowHeight 14, the top stays in [10, 66].
    int low = viewY();
    int high = Math.max(low, viewY() + viewH() - rowHeight);
    return Math.max(low, Math.min(high, dragY - grab));
  }

  private void aim() {
    // Converts the floating top to content y and takes the row its midpoint falls in, clamped to
    // the list. With rowHeight 14, offset 0 and content top 20, (20 + 7) / 14 gives index 1.
    int top = floatTop() - viewY() + bar.offset();
    int index = Math.max(0, Math.min(rows.size() - 1, Math.floorDiv(top + rowHeight / 2, rowHeight)));
    int slot = nearestSlot(index);
    // Only a changed target slides the other rows.
    if (slot != toSlot) slide(() -> toSlot = slot);
  }

  private int nearestSlot(int index) {
    // A locked index maps to the nearest unlocked slot. On a tie the current target is kept if it
    // is the later slot, otherwise the earlier one wins. With slots [0,1,3] and index 2 both are 1
    // away, so the target stays 2 if toSlot is 2 and becomes 1 otherwise.
    int k = Arrays.binarySearch(slots, index);
    if (k >= 0) return k;
    int after = -k - 1;
    int before = after - 1;
    if (before < 0) return after;
    if (after >= slots.length) return before;
    int toBefore = index - slots[before];
    int toAfter = slots[after] - index;
    if (toBefore == toAfter && toSlot == after) return after;
    return toBefore <= toAfter ? before : after;
  }

  // Scroll while the cursor holds near an edge. Called from render while dragging.
  private void stepDrag() {
    long now = clock().getAsLong();
    // Elapsed time is clamped to [0, MAX_STEP_MS], which also absorbs a clock that steps
    // backwards.
    long elapsed = Math.max(0, Math.min(MAX_STEP_MS, now - lastStep));
    lastStep = now;

    int vy = viewY();
    int vh = viewH();
    // Edge band height: one row but at least 8 px, and no more than a third of the view. With
    // rowHeight 14 and viewH 90 that is min(14, 30) = 14.
    int zone = Math.min(Math.max(rowHeight, 8), Math.max(1, vh / 3));
    // Scrolling only happens in the direction the pointer has moved since the lift, so a row
    // lifted near an edge does not scroll straight away.
    boolean up = dragY < vy + zone && dragY < liftY;
    boolean down = dragY >= vy + vh - zone && dragY > liftY;
    if (!up && !down || !overflows()) {
      edgeSince = NEVER;
      return;
    }
    // The boost grows from the moment the pointer first enters the band and starts over once it
    // leaves.
    if (edgeSince == NEVER) edgeSince = now;

    // How deep in: 0 at the zone's outer edge, 1 at the list's edge.
    int depthIn = up ? vy + zone - dragY : dragY - (vy + vh - zone) + 1;
    float depth = Math.min(1, depthIn / (float) zone);
    // Grows by AUTO_BOOST per second of holding, capped at AUTO_BOOST_MAX; after 2 s it is 1 + 7 =
    // 8. At depth 0.5 and no boost the speed is (40 + 60) * 1 = 100 px/s.
    float boost = Math.min(AUTO_BOOST_MAX, 1 + AUTO_BOOST * (now - edgeSince) / 1_000F);
    float speed = (AUTO_MIN + (AUTO_MAX - AUTO_MIN) * depth) * boost;
    int before = bar.offset();
    // Fractional pixels carry over between frames: 100 px/s over 16 ms adds 1.6, so it scrolls 1
    // px and keeps 0.6. The int cast truncates toward zero, so upward carries work the same way.
    autoCarry += (up ? -1 : 1) * speed * elapsed / 1_000F;
    int step = (int) autoCarry;
    autoCarry -= step;
    clampScroll();
    bar.offset(before + step);
    // Re-aims only when the offset really moved, which it does not at either end of the list.
    if (bar.offset() != before) aim();
  }

  // Drops the dragged row, committing its new slot or putting it back, and lets it glide into place.
  private void endDrag(boolean commit) {
    Entry<T> row = dragged;

    // View-relative top of the floating row, taken before any scroll change; the scroll offset is
    // added after reveal so the glide starts where the row was last drawn.
    int glideFrom = floatTop() - viewY();
    boolean changed = commit && toSlot != fromSlot;
    int from = row.index;
    if (commit) {
      if (changed) {
        List<T> before = items();
        rotate(slots, fromSlot, toSlot);
        // Orders are compared by item equality, so a move between equal items reports no change.
        changed = !before.equals(items());
      }
      dragged = null;
    } else {
      // A cancel slides the displaced rows back and restores the scroll from the moment of lift.
      slide(() -> toSlot = fromSlot);
      dragged = null;
      clampScroll();
      bar.offset(liftScroll);
    }
    // In both cases the row's final place is brought into view before its glide starts.
    reveal(row.index);
    if (!reducedMotion()) {
      row.fromY = glideFrom + bar.offset();
      row.animAt = clock().getAsLong();
      settling = row;
    }
    if (changed) {
      click();
      // from and to are row indices over the whole list.
      if (onReorder != null) onReorder.changed(items(), row.item, from, row.index);
    }
  }

  /**
   * Clears armed and held-delete presses and reverts any drag, without firing onReorder.
   */
  private void dropGestures() {
    armed = null;
    heldDelete = null;
    if (dragged != null) endDrag(false);
  }

  @Override
  protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
    lastTheme = theme;
    fitHeight();
    Palette p = theme.palette();
    if (!active()) dropGestures();

    long now = Redraw.quietClock();
    prune(now);
    if (!moving.isEmpty() || settling != null) Redraw.ask();

    theme.frame().well(d, p, x, y, w, h, focused() && active());
    if (rows.isEmpty()) {
      hover.step(-1);
      RowLook.drawEmpty(d, p, emptyText, active(), viewX(), viewY(), viewW(), viewH());
      return;
    }

    // Auto-scroll runs once per frame while dragging, since no mouse event arrives while the
    // pointer rests at an edge.
    if (dragged != null) stepDrag();
    // There is no hover while the scroll bar is dragged, a row is armed or a drag is running.
    int hoverIndex =
        active() && hovered && !bar.dragging() && dragged == null && armed == null
            ? indexAt(mx, my)
            : -1;
    // While a delete button is held, only that row may show hover, so sliding the pointer away
    // shows that releasing will not delete.
    if (heldDelete != null && hoverIndex != heldDelete.index) hoverIndex = -1;
    hover.step(hoverIndex);

    int vx = viewX();
    int vy = viewY();
    int vw = viewW();
    int vh = viewH();
    d.scissor(vx, vy, vx + vw, vy + vh);
    drawRows(d, theme, mx, hoverIndex, now);
    d.endScissor();

    if (overflows() && RowLook.barFits(w, h, BAR)) {
      bar.draw(
          d,
          theme,
          barX(),
          trackY(),
          trackH(),
          active() && hovered && dragged == null && overBar(mx, my));
      if (!active()) RowLook.dimBar(d, p, barX(), trackY(), BAR, trackH());
    }

    if (dragged != null) drawMarker(d, theme);
    // The floating row is drawn after the rows and the bar on a later layer, so it covers them.
    if (dragged != null || settling != null) {
      d.scissor(vx, vy, vx + vw, vy + vh);
      if (dragged != null) drawFloating(d, theme, dragged, floatTop());
      else drawFloating(d, theme, settling, vy + visualY(settling, now) - bar.offset());
      d.endScissor();
    }
  }

  /**
   * The first pass draws each displayed position, painting a tinted gap for the dragged or
   * settling row and leaving sliding rows out. The second pass draws sliding rows at their
   * animated y, with no hover.
   */
  private void drawRows(Draw d, Theme theme, int mx, int hoverIndex, long now) {
    Palette p = theme.palette();
    int vx = viewX();
    int vy = viewY();
    int vw = viewW();
    int vh = viewH();
    int top = bar.offset();
    for (int i = firstInView(); i < endOfView(); i++) {
      Entry<T> row = rowShownAt(i);
      int ry = vy + i * rowHeight - top;
      // Skips rows entirely above or below the view.
      if (ry + rowHeight <= vy || ry >= vy + vh) continue;
      if (row == dragged || row == settling)
        theme.frame().row(d, p, vx, ry, vw, rowHeight, RowLook.tint(p, GAP_WASH));
      else if (!isMoving(row, now)) drawRow(d, theme, row, ry, row.index == hoverIndex, mx);
    }
    for (Entry<T> row : moving) {
      if (row == dragged || row == settling) continue;
      int ry = vy + visualY(row, now) - top;
      if (ry + rowHeight <= vy || ry >= vy + vh) continue;
      drawRow(d, theme, row, ry, false, mx);
    }
  }

  private void drawRow(Draw d, Theme theme, Entry<T> row, int ry, boolean isHovered, int mx) {
    Palette p = theme.palette();
    int vx = viewX();
    int vw = viewW();
    boolean isSelected = row == selected;
    int face = RowLook.face(p, active(), focused(), isSelected, isHovered, hover.fade());
    // A face with zero alpha is passed as 0.
    theme.frame().row(d, p, vx, ry, vw, rowHeight, face >>> 24 != 0 ? face : 0);
    if (RowLook.textCut(ry, rowHeight, viewY(), viewH())) return;

    int ink = RowLook.ink(p, face, isSelected, active());
    // Rows that are neither selected nor hovered draw their handle and art in a softer ink.
    int faint = active() && !isSelected && !isHovered ? RowLook.softInk(p, ink) : ink;
    boolean heldHere = armed == row;
    drawHandle(d, p, row, ry, ink, faint, isHovered && overHandle(mx), heldHere);
    boolean del = hasDelete(row.item);
    if (del)
      drawDelete(
          d, p, ry, ink, isSelected, isHovered && overDelete(row, mx), heldDelete == row);
    drawContent(d, theme, row, ry, ink, faint, isHovered, isSelected, del);
  }

  private void drawContent(
      Draw d,
      Theme theme,
      Entry<T> row,
      int ry,
      int ink,
      int faint,
      boolean isHovered,
      boolean isSelected,
      boolean del) {
    int cx = contentX();
    // Content stops 12 px short of the right edge when the row has a delete button, which covers
    // its 11 px column plus a pixel.
    int right = viewX() + viewW() - (del ? 12 : 0);
    if (renderer != null) {
      renderer.draw(
          d,
          theme,
          row.item,
          rendererBox(row.index, cx, ry, Math.max(0, right - cx)),
          isHovered,
          isSelected);
      return;
    }
    IconArt art = artOf(theme, row.item);
    // The art's drawn width plus ICON_GAP moves the label start to the right.
    if (art != null) cx += drawArt(d, theme.palette(), art, cx, ry, faint) + ICON_GAP;
    d.text(
        fits.fit(d, row.item, textOf(row.item), Math.max(0, right - cx - 2))
            .cut(),
        cx,
        RowLook.textY(ry, rowHeight),
        ink);
  }

  private int contentX() {
    // Content starts after the grip column and its 2 px when the grip is shown, else 1 px into the
    // view.
    return viewX() + 1 + (roomForHandle() ? HANDLE + 2 : 0);
  }

  private void drawHandle(
      Draw d, Palette p, Entry<T> row, int ry, int ink, int faint, boolean over, boolean held) {
    if (!roomForHandle()) return;
    int hx = handleX();
    boolean isLocked = isLocked(row.item);

    if (isLocked) {
      boolean refusing = refused == row && clock().getAsLong() - refusedAt < REFUSED_MS;
      if (refusing) d.fill(hx, ry + 1, hx + HANDLE, ry + rowHeight - 1, p.destructive());
      padlock(
          d,
          hx + (HANDLE - LOCK_W) / 2,
          ry + (rowHeight - LOCK_H) / 2,
          refusing ? p.destructiveText() : faint);
      return;
    }
    if (active() && (over || held))
      d.fill(
          hx, ry + 1, hx + HANDLE, ry + rowHeight - 1, Shapes.alpha(ink, held ? WASH_HELD : WASH));
    grip(d, hx + (HANDLE - GRIP_W) / 2, ry + (rowHeight - GRIP_H) / 2, active() && (over || held) ? ink : faint);
  }

  private static void padlock(Draw d, int lx, int ly, int color) {
    // Paints the padlock as pixel rectangles within a LOCK_W by LOCK_H box.
    d.fill(lx + 1, ly, lx + LOCK_W - 1, ly + 1, color);
    d.fill(lx + 1, ly + 1, lx + 2, ly + 2, color);
    d.fill(lx + LOCK_W - 2, ly + 1, lx + LOCK_W - 1, ly + 2, color);
    d.fill(lx, ly + 2, lx + LOCK_W, ly + LOCK_H - 2, color);
    d.fill(lx, ly + LOCK_H - 2, lx + 2, ly + LOCK_H - 1, color);
    d.fill(lx + LOCK_W - 2, ly + LOCK_H - 2, lx + LOCK_W, ly + LOCK_H - 1, color);
    d.fill(lx, ly + LOCK_H - 1, lx + LOCK_W, ly + LOCK_H, color);
  }

  private static void grip(Draw d, int gx, int gy, int color) {
    for (int line = 0; line < GRIP_H; line += 2) {
      d.fill(gx, gy + line, gx + 1, gy + line + 1, color);
      d.fill(gx + GRIP_W - 1, gy + line, gx + GRIP_W, gy + line + 1, color);
    }
  }

  private void drawDelete(
      Draw d, Palette p, int ry, int ink, boolean isSelected, boolean over, boolean held) {
    int dx = deleteX();
    int color = active() && !isSelected ? Shapes.alpha(ink, CROSS_REST) : ink;
    if (active() && (over || held)) {
      d.fill(dx, ry + 1, dx + DELETE, ry + rowHeight - 1, held ? p.destructiveHover() : p.destructive());
      color = p.destructiveText();
    }
    int left = dx + (DELETE - CROSS) / 2;
    int top = ry + (rowHeight - CROSS) / 2;
    for (int i = 0; i < CROSS; i++) {
      d.fill(left + i, top + i, left + i + 1, top + i + 1, color);
      // The second diagonal skips the centre so that shared pixel is filled only once and a
      // translucent colour does not darken there.
      if (i != CROSS / 2) d.fill(left + CROSS - 1 - i, top + i, left + CROSS - i, top + i + 1, color);
    }
  }

  private Box rendererBox(int index, int bx, int by, int bw) {
    // Reuses one Box per ring slot so an unchanged row gives the renderer the same instance on
    // every frame. The ring holds the visible row count plus 8 and grows when the view gets
    // taller; with 11 slots, index 13 uses slot 2.
    int room = viewH() / Math.max(1, rowHeight) + 8;
    if (rowBoxes.length < room) rowBoxes = new Box[room];
    int slot = index % rowBoxes.length;
    Box box = rowBoxes[slot];
    if (box == null
        || box.x() != bx
        || box.y() != by
        || box.w() != bw
        || box.h() != rowHeight) {
      box = new Box("row", bx, by, bw, rowHeight);
      rowBoxes[slot] = box;
    }
    return box;
  }

  // Opaque surface underneath, so the seam can't show.
  private void drawFloating(Draw d, Theme theme, Entry<T> row, int fy) {
    // The floating row's fill is forced opaque.
    Palette p = theme.palette();
    FrameStyle frame = theme.frame();
    int vx = viewX();
    int vw = viewW();
    d.nextLayer();
    frame.dropShadow(d, p, vx, fy, vw, rowHeight, 2);
    frame.plate(d, p, vx, fy, vw, rowHeight, p.surface() | 0xFF000000, 0);
    // The floating row uses the primary colour when active, otherwise a full tint with matching
    // ink.
    int face = active() ? p.primary() : RowLook.tint(p, 1);
    frame.raised(d, p, vx, fy, vw, rowHeight, face, Shapes.Relief.FLAT);
    int ink = active() ? p.primaryText() : RowLook.ink(p, face, true, false);
    if (roomForHandle()) grip(d, handleX() + (HANDLE - GRIP_W) / 2, fy + (rowHeight - GRIP_H) / 2, ink);
    boolean del = hasDelete(row.item);
    drawContent(d, theme, row, fy, ink, ink, false, true, del);
  }

  // Outline at the drop slot, in primary unless that is too faint against the well.
  private void drawMarker(Draw d, Theme theme) {
    Palette p = theme.palette();
    int vx = viewX();
    int vy = viewY();
    int vw = viewW();
    // Screen y of the row position the dragged row would take.
    int top = vy + slots[toSlot] * rowHeight - bar.offset();
    // Alphas are forced opaque so the contrast is measured between solid colours.
    int solid = p.primary() | 0xFF000000;
    int color =
        Shapes.contrast(solid, p.well() | 0xFF000000) >= MARK_CONTRAST
            ? solid
            : p.text() | 0xFF000000;
    d.nextLayer();
    d.scissor(vx, vy, vx + vw, vy + viewH());
    theme.frame().plate(d, p, vx, top, vw, rowHeight, 0, color);
    d.endScissor();
  }

  private int drawArt(Draw d, Palette p, IconArt art, int ax, int ry, int color) {
    // Returns the width the art took. Non-item art is laid out by ItemArt; item art is drawn
    // square at min(height, artRoom), centred vertically, with decorations only at full size.
    if (!ItemArt.isItem(art)) {
      ItemArt.inRow(d, p, art, ax, ry, rowHeight, artRoom(), color, active());
      return ItemArt.rowWidth(art, artRoom());
    }
    int room = artWidth(art);
    int top = ry + (rowHeight - room) / 2;
    ItemArt.fit(d, p, art, ax, top, room, color, active());
    if (room >= art.height()) ItemArt.decorations(d, (ItemView) art, ax, top);
    return room;
  }

  // Items are capped at the art room; other art takes its row width.
  private int artWidth(IconArt art) {
    // Keeps drawArt and isCut using the same art width.
    return ItemArt.isItem(art) ? Math.min(art.height(), artRoom()) : ItemArt.rowWidth(art, artRoom());
  }

  private int artRoom() {
    // 9 px unless the row height was set explicitly, then the row height minus 2 but never less
    // than 9.
    return rowHeightSet ? Math.max(9, rowHeight - 2) : 9;
  }

  @Override
  public ItemView itemAt(double mx, double my) {
    if (!visible() || iconArt == null || dragged != null) return null;
    int i = indexAt(mx, my);
    return i < 0 || i >= rows.size()
        ? null
        : iconArt.apply(rows.get(i).item) instanceof ItemView view ? view : null;
  }

  private IconArt artOf(Theme theme, T item) {
    // iconArt wins when it returns art; otherwise a named Icon is resolved through the theme.
    if (iconArt != null) {
      IconArt art = iconArt.apply(item);
      if (art != null) return art;
    }
    if (icon != null) {
      Icon named = icon.apply(item);
      if (named != null) return theme.icon(named);
    }
    return null;
  }

  private String textOf(T item) {
    String text = label.apply(item);
    return text == null ? "" : text;
  }

  /**
   * Same face and ink computation as drawRow, for code that draws a row's cells itself.
   */
  public int cellInk(Theme theme, boolean isSelected, boolean isHovered) {
    Palette p = theme.palette();
    return RowLook.ink(
        p,
        RowLook.face(p, active(), focused(), isSelected, isHovered, hover.fade()),
        isSelected,
        active());
  }

  private boolean cursorInView() {
    // True only when the cursor row is entirely inside the view.
    if (cursor == null) return false;
    int ry = rowY(cursor.index);
    return ry >= viewY() && ry + rowHeight <= viewY() + viewH();
  }

  @Override
  protected Box focusBox() {
    if (cursorInView())
      return new Box(
          "row",
          viewX() + 3,
          rowY(cursor.index) + 3,
          Math.max(0, viewW() - 6),
          Math.max(0, rowHeight - 6));
    return super.focusBox();
  }

  @Override
  protected int focusCorner() {
    return cursorInView() ? 0 : super.focusCorner();
  }

  @Override
  protected boolean drawFocus(Draw d, Theme theme) {
    // During a drag it returns true without calling super.drawFocus.
    return dragged != null || super.drawFocus(d, theme);
  }

  @Override
  public List<String> tooltipAt(double mx, double my) {
    if (dragged != null || armed != null) return List.of();
    if (visible() && active()) {
      int i = indexAt(mx, my);
      if (i >= 0) return rowTip(rows.get(i), mx, my);
    }
    return super.tooltipAt(mx, my);
  }

  private List<String> rowTip(Entry<T> row, double mx, double my) {
    // Priority: delete button, locked handle, the rowTooltip function, the component tooltip, the
    // item name for ItemView art, then the full label when it is cut short.
    if (overDelete(row, mx) && !deleteTooltip.isEmpty()) return deleteTooltip;
    if (overHandle(mx) && isLocked(row.item) && !lockedTooltip.isEmpty()) return lockedTooltip;
    if (rowTooltip != null) {
      List<String> lines = rowTooltip.apply(row.item);
      if (lines != null && !lines.isEmpty()) return lines;
    }
    List<String> base = super.tooltipAt(mx, my);
    if (base != null && !base.isEmpty()) return base;
    if (itemTooltips && renderer == null && iconArt != null && iconArt.apply(row.item) instanceof ItemView view)
      return ItemArt.nameTip(view);
    if (renderer == null && isCut(row)) return List.of(textOf(row.item));
    return base;
  }

  private boolean isCut(Entry<T> row) {
    // Repeats drawContent's width calculation to decide whether the label was cut; before the
    // first render lastTheme is null and art width is ignored.
    int cx = contentX();
    if (lastTheme != null) {
      IconArt art = artOf(lastTheme, row.item);
      if (art != null) cx += artWidth(art) + ICON_GAP;
    }
    int right = viewX() + viewW() - (hasDelete(row.item) ? 12 : 0);
    return TextMeasure.width(textOf(row.item)) > right - cx - 2;
  }

  private boolean accepts() {
    // Mouse and key input need the widget visible, active and settled().
    return visible() && active() && settled();
  }

  @Override
  public void tick() {
    super.tick();
    // Becoming hidden or inactive between frames cancels held gestures the same way render does.
    if (!visible() || !active()) dropGestures();
  }

  @Override
  public boolean mouseClicked(double mx, double my, int button) {
    if (!accepts()
        || button != 0
        || !isOver(mx, my)) return false;
    if (dragged != null || armed != null) return true;
    if (overBar(mx, my)) {
      bar.press(mx, my, barX(), trackY(), trackH());
      return true;
    }
    int i = indexAt(mx, my);
    if (i < 0) {
      deselect();
      return true;
    }
    Entry<T> row = rows.get(i);
    if (overDelete(row, mx)) {
      // The delete happens on release, not here; clearing lastClicked stops the next click from
      // counting as a double-click.
      heldDelete = row;
      lastClicked = null;
      return true;
    }
    click();
    setCursor(row);
    choose(row);
    // A press on a locked handle starts the refusal flash but still counts toward a double-click.
    if (overHandle(mx) && isLocked(row.item)) {
      refused = row;
      refusedAt = clock().getAsLong();
    } else if (overHandle(mx)) {
      armed = row;
      armY = (int) my;
      // A handle press never counts toward a double-click.
      lastClicked = null;
      return true;
    }
    long now = clock().getAsLong();
    // Two presses on the same row 300 ms apart activate it; 400 ms apart the second becomes a new
    // first click.
    boolean twice = lastClicked == row && now - lastClickAt <= DOUBLE_CLICK_MS;
    if (twice) {
      lastClicked = null;
      fire();
    } else {
      lastClicked = row;
      lastClickAt = now;
    }
    return true;
  }

  @Override
  public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
    // A bar drag takes precedence over row gestures.
    if (bar.drag(my)) return true;
    if (armed != null && accepts() && Math.abs((int) my - armY) >= DRAG_SLOP) lift(armed, (int) my);
    if (dragged != null) {
      dragY = (int) my;
      aim();
      return true;
    }
    // An armed row or held delete keeps claiming drags even before any lift.
    return armed != null || heldDelete != null;
  }

  @Override
  public boolean mouseReleased(double mx, double my, int button) {
    // Non-left releases end nothing and report only whether a drag is running.
    if (button != 0) return dragged != null;
    boolean was = bar.dragging() || armed != null || heldDelete != null || dragged != null;
    bar.release();
    armed = null;
    if (dragged != null) {
      // A drag is committed only if the widget is still visible and active; otherwise it is put
      // back.
      if (visible() && active()) endDrag(true);
      else endDrag(false);
    }
    Entry<T> held = heldDelete;
    heldDelete = null;
    // Deletes only when released over the same row's delete button, with input accepted.
    if (held != null && accepts() && indexAt(mx, my) == held.index && overDelete(held, mx)) delete(held);
    // True when any gesture was held, so the release is consumed.
    return was;
  }

  @Override
  public boolean mouseScrolled(double mx, double my, double amount) {
    // During a drag the wheel is consumed even when it cannot scroll. Each notch is handed one row
    // height, and scrolling during a drag re-aims the drop slot.
    if (!visible() || !settled() || !isOver(mx, my) || !overflows()) return dragged != null;
    clampScroll();
    bar.wheel(amount, 1 * rowHeight);
    if (dragged != null) aim();
    return true;
  }

  private void choose(Entry<T> row) {
    // onSelect fires only on a real change; null is passed when the last row is deleted.
    boolean changed = row != selected;
    selected = row;
    if (changed && onSelect != null) onSelect.accept(row == null ? null : row.item);
  }

  private void fire() {
    if (onActivate != null && cursor != null) onActivate.accept(cursor.item);
  }

  private void moveTo(int index) {
    // Clamps the index to the list, then moves cursor and selection there.
    Entry<T> row = rows.get(Math.max(0, Math.min(rows.size() - 1, index)));
    setCursor(row);
    choose(row);
  }

  private void delete(Entry<T> row) {
    // Rows below slide up into the gap. The removed Entry gets index -1 so slide and prune skip
    // it, and cursor and selection move to the row now at the same index, or the new last row.
    // onDelete receives the item and its former index.
    int at = row.index;
    boolean wasSelected = row == selected;
    // Cleared first so the removed row is not drawn as a settling row.
    if (settling == row) settling = null;
    slide(
        () -> {
          rows.remove(at);
          for (int i = at; i < rows.size(); i++) rows.get(i).index = i;
          row.index = -1;
          clampScroll();
        });
    // Deleting index 2 of 3 leaves two rows, so near becomes row min(2, 1) = 1.
    Entry<T> near = rows.isEmpty() ? null : rows.get(Math.min(at, rows.size() - 1));
    if (cursor == row) {
      cursor = near;
      if (near != null) reveal(near.index);
    }
    click();
    if (wasSelected) choose(near);
    if (onDelete != null) onDelete.accept(row.item, at);
  }

  // Moves the cursor row among the unlocked rows, one step or to an end.
  private void moveCursorRow(int step, boolean toEnd) {
    // Moving a locked cursor row only flashes its padlock.
    if (isLocked(cursor.item)) {
      refused = cursor;
      refusedAt = clock().getAsLong();
      return;
    }
    int[] free = freeSlots();
    int a = Arrays.binarySearch(free, cursor.index);
    // toEnd targets the first or last unlocked slot; otherwise the next one in step's direction.
    // With free [0,2,3] and the cursor at 3, step -1 gives a 2 and b 1, so the row moves to index
    // 2, past no locked rows.
    int b = toEnd ? step < 0 ? 0 : free.length - 1 : a + step;
    if (b < 0 || b >= free.length || b == a) return;

    Entry<T> row = cursor;
    int from = row.index;
    List<T> before = items();
    slide(() -> rotate(free, a, b));
    reveal(row.index);
    // Nothing is reported when the order is unchanged by item equality.
    if (before.equals(items())) return;
    click();
    if (onReorder != null) onReorder.changed(items(), row.item, from, row.index);
  }

  private boolean moveKeyHeld() {
    // Ctrl always counts. Otherwise the altHeld supplier decides if one is set; failing that, an
    // alt key event within ALT_LATCH_MS counts, and each hit renews the latch, so repeated arrows
    // keep moving while alt stays down.
    if (heldKeys().ctrl()) return true;
    if (altHeld != null) return altHeld.getAsBoolean();
    long now = clock().getAsLong();
    if (now - altAt < ALT_LATCH_MS) {
      altAt = now;
      return true;
    }
    return false;
  }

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
    if (!accepts() || cursor == null) return false;
    click();
    choose(cursor);
    fire();
    return true;
  }

  @Override
  protected boolean capturesKeys() {
    return active();
  }

  @Override
  public boolean keyCaptured(KeyPress press) {
    if (press.kind() != KeyPress.Kind.KEY) {
      altAt = NEVER;
      return false;
    }
    int code = press.code();
    switch (code) {
      case RAW_ESCAPE:
        altAt = NEVER;
        // Escape is left unhandled when there is nothing to cancel.
        if (dragged == null && armed == null) return false;
        cancelDrag();
        return true;
      // Arrows, home, end and the other modifiers pass through without resetting altAt, so the alt
      // latch survives them.
      case RAW_DOWN, RAW_UP, RAW_HOME, RAW_END, RAW_SHIFT, RAW_CTRL, RAW_SUPER, RAW_RIGHT_SHIFT, RAW_RIGHT_CTRL, RAW_RIGHT_SUPER:
        return false;
      case RAW_ALT, RAW_RIGHT_ALT:
        altAt = clock().getAsLong();
        return false;
      case RAW_PAGE_UP, RAW_PAGE_DOWN:
        if (!accepts() || rows.isEmpty() || dragged != null || armed != null || cursor == null)
          return dragged != null;
        // Pages by the visible row count minus one, at least 1; viewH 70 with rowHeight 14 gives
        // 4.
        int page = Math.max(1, viewH() / rowHeight - 1);
        moveTo(cursor.index + (code == RAW_PAGE_UP ? -page : page));
        return true;
      default:
        altAt = NEVER;
        return false;
    }
  }

  @Override
  public boolean keyPressed(InputKey key, boolean shift) {
    // During a drag or armed hold every key is consumed, and escape cancels.
    if (dragged != null || armed != null) {
      if (key == InputKey.ESCAPE) cancelDrag();
      return true;
    }
    if (!accepts() || rows.isEmpty()) return false;
    // The cursor defaults to the first row before any key acts.
    Entry<T> at = cursor == null ? rows.get(0) : cursor;
    cursor = at;
    switch (key) {
      case UP, DOWN:
        int step = key == InputKey.UP ? -1 : 1;
        // With the move modifier held, arrows and home/end reorder the cursor row; otherwise they
        // move cursor and selection.
        if (moveKeyHeld()) moveCursorRow(step, false);
        else moveTo(at.index + step);
        return true;
      case HOME, END:
        int side = key == InputKey.HOME ? -1 : 1;
        if (moveKeyHeld()) moveCursorRow(side, true);
        else moveTo(side < 0 ? 0 : rows.size() - 1);
        return true;
      case DELETE:
        // The key is left unhandled for rows without a delete button.
        if (!hasDelete(at.item)) return false;
        delete(at);
        return true;
      case ENTER, SPACE:
        return activate();
      default:
        return false;
    }
  }
}
