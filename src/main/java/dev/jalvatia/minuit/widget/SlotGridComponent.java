package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.IntConsumer;
import java.util.function.IntUnaryOperator;

/** A grid of slots tiled over a {@code rows} by {@code cols} box of whole cells: it draws each
 * cell's item and count, and dispatches a click to the cell under the cursor by slot index,
 * together with the button. With focus it moves a cursor over the cells with the arrow keys and
 * activates the focused one. */
public class SlotGridComponent extends BaseComponent implements ItemSource, ItemDropTarget {

  public final int rows;
  public final int cols;

  private ItemView[] items;
  private long[] counts;
  private boolean[] marks;
  private boolean[] dragged;
  private Rarity[] rarities;
  private int[] rarityArgb;

  // Optional paging: when armed, the arrays hold the whole set and the view shows a rows×cols
  // window of it. Unpaged grids stay on page 0, where slot(i) is the identity.
  private int page;
  private boolean paged;
  private IntConsumer onPage;

  private BiConsumer<Integer, Integer> onClick;
  private BiConsumer<Integer, Integer> onPress;
  private BiPredicate<Integer, ItemView> onDrop;
  private boolean keys;
  private BiPredicate<Integer, Boolean> menuKey;
  private BiFunction<Integer, ItemView, List<String>> tipLines;
  private int cursor;
  private String emptyText;

  private final int pitch;
  private final int inset;
  private final boolean wells;

  public SlotGridComponent(Box grid, int rows, int cols) {
    this(grid, rows, cols, 18, 0, true);
  }

  /** A grid of rows by cols cells of {@code pitch} px inside an {@code inset} border; the box must fit exactly. */
  protected SlotGridComponent(Box grid, int rows, int cols, int pitch, int inset, boolean wells) {
    super(grid);
    // The box must match exactly: the default 18px pitch with no inset and 3 rows by 9 columns
    // needs 162 by 54.
    if (grid.w() != inset * 2 + cols * pitch || grid.h() != inset * 2 + rows * pitch) {
      throw new IllegalArgumentException(grid + " is not " + rows + " by " + cols + " cells of " + pitch);
    }
    this.pitch = pitch;
    this.inset = inset;
    this.wells = wells;
    this.rows = rows;
    this.cols = cols;
    this.items = new ItemView[rows * cols];
    this.counts = new long[rows * cols];
    this.marks = new boolean[rows * cols];
    this.dragged = new boolean[rows * cols];
    this.rarities = new Rarity[rows * cols];
    this.rarityArgb = new int[rows * cols];
  }

  /**
   * Arm paging over {@code total} slots: the grid shows {@code rows × cols} of them per
   * {@linkplain #page() page}. The slot arrays are recreated empty, the current page is kept when
   * still in range, and the {@linkplain #cursor() cursor} is reset.
   *
   * @param total the number of slots across all pages.
   * @return this grid.
   */
  @Incubating
  public SlotGridComponent paged(int total) {
    // A negative total gives an empty set of one empty page.
    int size = Math.max(0, total);
    this.items = new ItemView[size];
    this.counts = new long[size];
    this.marks = new boolean[size];
    this.dragged = new boolean[size];
    this.rarities = new Rarity[size];
    this.rarityArgb = new int[size];
    this.paged = true;
    this.page = Math.min(this.page, pages() - 1);   // pages() shrinks with size: keep the window in range
    // The cursor resets without firing onPage, even when the page was clamped.
    this.cursor = 0;
    return this;
  }

  /** The page count — at least 1, also for an empty set. */
  @Incubating
  public int pages() {
    // Ceiling division: 20 slots on a 9-cell page give (20 + 8) / 9 = 3 pages.
    return Math.max(1, (items.length + cells() - 1) / cells());
  }

  /** The current page (0 when unpaged). */
  @Incubating
  public int page() {
    return page;
  }

  /**
   * Go to a page, clamped into range; a real change clamps the cursor to the shown cells and fires
   * the {@link #onPage} handler.
   *
   * @param n the target page.
   * @return this grid.
   */
  @Incubating
  public SlotGridComponent page(int n) {
    int next = Math.max(0, Math.min(n, pages() - 1));
    if (next != page) {
      page = next;
      // The last page may show fewer cells: with 20 slots and 9 cells, page 2 shows 2, so a cursor
      // of 7 drops to 1.
      cursor = Math.max(0, Math.min(cursor, shownCells() - 1));
      if (onPage != null) onPage.accept(next);
    }
    return this;
  }

  /**
   * Called with the new page on every actual page change.
   *
   * @param page the handler of the newly shown page.
   * @return this grid.
   */
  @Incubating
  public SlotGridComponent onPage(IntConsumer page) {
    this.onPage = page;
    return this;
  }

  /**
   * Whether a grid slot index is shown on the current page.
   *
   * @param slot the absolute grid slot index.
   * @return true when {@code slot} lies in the current page window.
   */
  @Incubating
  public boolean shows(int slot) {
    // Takes an absolute slot; slot 19 of 20 is shown only on page 2 of a 9-cell grid.
    return slot >= page * cells() && slot < page * cells() + shownCells();
  }

  /** A pager bound to this grid's {@link #page()}, {@link #pages()} and {@link #page(int)}, placed in {@code box}. */
  @Incubating
  public PagerComponent pager(Box box) {
    return new PagerComponent(box, this::page, this::pages, this::page);
  }

  private int cells() { return rows * cols; }

  /** Cells drawn on the current page: the whole window for full pages, the remainder for the last. */
  private int shownCells() { return paged ? Math.min(cells(), items.length - page * cells()) : cells(); }

  /** The backing slot a window cell maps to. */
  private int slot(int cell) { return page * cells() + cell; }

  /**
   * Set the items from a list of views over the whole slot set; missing entries clear the slot.
   *
   * @param shown the views, in slot order.
   * @return this grid.
   */
  public SlotGridComponent items(List<ItemView> shown) {
    // Walks the whole slot set, so list entries past it are ignored and slots past the list are
    // cleared.
    for (int i = 0; i < items.length; i++) {
      ItemView view = i < shown.size() ? shown.get(i) : null;
      item(i, view, view == null ? 0 : view.count());
    }
    return this;
  }

  /** Show an item view and its count in slot (index). */
  public SlotGridComponent item(int index, ItemView shown, long count) {
    // Index is the absolute slot index, not the window cell; an index outside the set throws.
    items[index] = shown;
    counts[index] = count;
    return this;
  }

  public ItemView item(int index) { return items[index]; }

  public SlotGridComponent onClick(BiConsumer<Integer, Integer> indexAndButton) {
    this.onClick = indexAndButton;
    return this;
  }

  /** A press handler giving slot and button; takes precedence over {@link #onClick} for mouse presses. */
  public SlotGridComponent onPress(BiConsumer<Integer, Integer> indexAndButton) {
    this.onPress = indexAndButton;
    return this;
  }

  /**
   * Extra tooltip lines for a hovered, non-empty cell. A non-empty result shows a card with the
   * item and these lines instead of the plain name tip.
   *
   * @param indexAndItem the hovered slot's index and item; the lines, or null for the plain tip.
   * @return this grid.
   */
  @Incubating
  public SlotGridComponent tipLines(BiFunction<Integer, ItemView, List<String>> indexAndItem) {
    this.tipLines = indexAndItem;
    return this;
  }

  /**
   * Make each shown cell a drop target while the grid is active.
   *
   * @param indexAndItem whether the slot takes this item; true completes the drop there.
   * @return this grid.
   */
  public SlotGridComponent onDrop(BiPredicate<Integer, ItemView> indexAndItem) {
    this.onDrop = indexAndItem;
    return this;
  }

  /**
   * Enable keyboard use of the {@link #menuKey menu handler}.
   *
   * @param on true to accept keys.
   * @return this grid.
   */
  public SlotGridComponent keys(boolean on) {
    this.keys = on;
    return this;
  }

  /**
   * The keyboard menu handler for a loose grid: called with the slot and {@code true} for
   * shift+Enter/Space, or {@code false} when the focused cell is activated.
   *
   * @param indexAndQuick the slot handler.
   */
  @Incubating
  public void menuKey(BiPredicate<Integer, Boolean> indexAndQuick) {
    this.menuKey = indexAndQuick;
  }

  /** The keyboard menu is armed only with keys on, a handler set and the wells loose. */
  private boolean menuKeys() {
    return keys && menuKey != null && holdsMenu();
  }

  /** Flag slot (index) as held by a drag. */
  public SlotGridComponent dragged(int index, boolean on) {
    this.dragged[index] = on;
    return this;
  }

  /** Flag slot (index) as selected. */
  public SlotGridComponent marked(int index, boolean on) {
    this.marks[index] = on;
    return this;
  }

  /** Frame slot (index) by an {@linkplain Rarity item-rarity} (the {@link SlotComponent#rarity(Rarity)}
   *  contract on the grid). */
  @Incubating
  public SlotGridComponent rarity(int index, Rarity level) {
    return rarity(index, level, 0);
  }

  /** {@link #rarity(int, Rarity)} with an ARGB colour the rarity may resolve its frame colour from. */
  @Incubating
  public SlotGridComponent rarity(int index, Rarity level, int argb) {
    rarities[index] = level;
    rarityArgb[index] = argb;
    return this;
  }

  @Incubating
  public Rarity rarity(int index) { return rarities[index]; }

  /** Text drawn by {@link RowLook} over the grid while it is not {@link #holdsMenu() loose} and
   *  holds no items. */
  @Incubating
  public SlotGridComponent emptyText(String text) {
    this.emptyText = text;
    return this;
  }

  private boolean hasItems() {
    for (ItemView view : items) if (view != null) return true;
    return false;
  }

  /** A grid without handlers or items is loose: its cells serve as menu wells. */
  public boolean holdsMenu() {
    if (onClick != null || onPress != null || onDrop != null) return false;
    // Items on any page, shown or not, keep the grid from being loose.
    for (ItemView view : items) if (view != null) return false;
    return true;
  }

  /** The shown cell under {@code mx, my}, or -1 outside the grid, in the inset, or past the shown cells. */
  public int cellAt(double mx, double my) {
    if (!isOver(mx, my)) return -1;
    double lx = mx - x - inset;
    double ly = my - y - inset;
    if (lx < 0 || ly < 0 || lx >= cols * pitch || ly >= rows * pitch) return -1;
    // Rows and columns are taken from local coordinates: with pitch 18, lx = 40 and ly = 20 give
    // row 1, column 2.
    int cell = (int) (ly / pitch) * cols + (int) (lx / pitch);
    // Returns a window cell; a cell on a short last page past the shown ones reads as outside.
    return cell < shownCells() ? cell : -1;
  }

  /** X of a cell's item: one pixel into a well, or centred in the cell on a well-less grid. */
  public int itemX(int index) { return cellBox(index).x() + (wells ? 1 : (pitch - 16) / 2); }

  /** Y of a cell's item: one pixel into a well, or centred in the cell on a well-less grid. */
  public int itemY(int index) { return cellBox(index).y() + (wells ? 1 : (pitch - 16) / 2); }

  /** The box a cell occupies. */
  public Box cellBox(int index) {
    // Positions come from the window cell index, so the same box serves every page.
    return new Box("slot" + index, x + inset + (index % cols) * pitch, y + inset + (index / cols) * pitch, pitch, pitch);
  }

  /** A loose grid lays out a well per shown cell; otherwise none. */
  @Override
  protected List<SlotLayout.Well> menuWells() {
    if (!holdsMenu()) return List.of();
    List<SlotLayout.Well> out = new ArrayList<>(shownCells());
    for (int i = 0; i < shownCells(); i++) {
      out.add(new SlotLayout.Well(cellBox(i), 0, 0));
    }
    return out;
  }

  @Override
  protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
    // The hovered cell is a window cell, while drag state and marks are read by backing slot.
    int over = hovered ? cellAt(mx, my) : -1;
    renderUnder(d, theme);
    for (int i = 0; i < shownCells(); i++) {
      Box cell = cellBox(i);
      int s = slot(i);
      if (wells) {
        // Grid cells show no empty-slot ghost.
        SlotComponent.cell(d, theme, cell.x(), cell.y(), items[s], counts[s], null,
            i == over || dragged[s], marks[s], rarities[s], rarityArgb[s], active());
      } else {
        SlotComponent.rarityFrame(d, theme, cell.x(), cell.y(), pitch, pitch, rarities[s], rarityArgb[s], active());
        SlotComponent.items(d, theme, cell.x(), cell.y(), (pitch - 16) / 2,
            items[s], counts[s], null, i == over || dragged[s]);
      }
    }
    // Since an empty grid is loose unless it has a handler, the text shows only with a handler set
    // and no items on any page.
    if (emptyText != null && !emptyText.isEmpty() && !holdsMenu() && !hasItems()) {
      RowLook.drawEmpty(d, theme.palette(), emptyText, active(), x, y, w, h);
    }
    renderOver(d, theme);
  }

  /** Hook drawn before the slots. */
  protected void renderUnder(Draw d, Theme theme) {}

  /** Hook drawn over the slots. */
  protected void renderOver(Draw d, Theme theme) {}

  @Override
  public List<String> tooltipAt(double mx, double my) {
    int cell = cellAt(mx, my);
    if (cell < 0) return null;
    // Tip handlers get the absolute slot index.
    int index = slot(cell);
    ItemView item = items[index];
    List<String> extra = item != null && tipLines != null ? tipLines.apply(index, item) : null;
    if (extra != null && !extra.isEmpty()) {
      Tip.Builder card = Tip.card().item(item);
      // Null lines become blank lines rather than being dropped.
      for (String line : extra) card.line(line == null ? "" : line);
      return TipLines.of(card.build());
    }
    List<String> name = SlotComponent.nameTip(item);
    return name != null ? name : super.tooltipAt(mx, my);
  }

  @Override
  public ItemView itemAt(double mx, double my) {
    int cell = cellAt(mx, my);
    return cell < 0 ? null : items[slot(cell)];
  }

  @Override
  public List<Drop> dropTargets() {
    if (onDrop == null || !active()) return List.of();
    List<Drop> out = new ArrayList<>(shownCells());
    for (int i = 0; i < shownCells(); i++) {
      // Each drop captures its own slot index, so a drop reports the slot shown at the time
      // dropTargets was built.
      int index = slot(i);
      out.add(new Drop(cellBox(i), item -> onDrop.test(index, item)));
    }
    return out;
  }

  @Override
  public boolean mouseClicked(double mx, double my, int button) {
    int cell = cellAt(mx, my);
    if ((onClick == null && onPress == null) || !active() || cell < 0) return false;
    // A click also moves the keyboard cursor to the clicked cell.
    cursor = cell;
    (onPress != null ? onPress : onClick).accept(slot(cell), button);
    return true;
  }

  @Override
  protected boolean navigable() { return onClick != null || menuKeys(); }

  /**
   * Entering backwards starts on the last shown cell, not the last cell of the grid.
   */
  @Override
  protected void enter(boolean forward) { cursor = forward ? 0 : Math.max(0, shownCells() - 1); }

  /** Enter at the edge cell nearest the centre of the box focus came from, on the cross axis. */
  @Override
  protected void enterFrom(InputKey key, Box from) {
    int cx = from.x() + from.w() / 2;
    int cy = from.y() + from.h() / 2;
    int r;
    int c;
    if (key == InputKey.DOWN || key == InputKey.UP) {
      r = key == InputKey.DOWN ? 0 : rows - 1;
      c = nearest(cols, i -> cellBox(i).x() + cellBox(i).w() / 2, cx);
    } else {
      c = key == InputKey.RIGHT ? 0 : cols - 1;
      // Rows are measured by the first cell of each row.
      r = nearest(rows, i -> cellBox(i * cols).y() + cellBox(i * cols).h() / 2, cy);
    }
    // A cell past the end of a short last page clamps to the last shown cell, for example row 2
    // column 5 with 20 slots on page 2.
    cursor = Math.max(0, Math.min(r * cols + c, shownCells() - 1));
  }

  private static int nearest(int count, IntUnaryOperator pos, int target) {
    int best = 0;
    for (int i = 1; i < count; i++) {
      // Ties keep the lower index because the comparison is strict.
      if (Math.abs(pos.applyAsInt(i) - target) < Math.abs(pos.applyAsInt(best) - target)) best = i;
    }
    return best;
  }

  /**
   * Move the cursor with the arrow keys; the grid edges and the end of the shown cells stop it
   * instead of wrapping.
   */
  @Override
  public boolean keyPressed(InputKey key, boolean shift) {
    // The cursor is a window cell.
    int r = cursor / cols;
    int c = cursor % cols;
    switch (key) {
      case LEFT: c = c - 1; break;
      case RIGHT: c = c + 1; break;
      case UP: r = r - 1; break;
      case DOWN: r = r + 1; break;
      case ENTER, SPACE:
        // Shift+Enter/Space sends the quick menu action; plain keys are left to activate().
        if (shift && menuKeys() && active() && cursor < shownCells()) { menuKey.test(slot(cursor), true); return true; }
        return false;
      default: return false;
    }
    // Moves past an edge or past the last shown cell leave the cursor where it was.
    if (r >= 0 && r < rows && c >= 0 && c < cols && r * cols + c < shownCells()) {
      cursor = r * cols + c;
      return true;
    }
    return false;
  }

  @Override
  protected boolean activate() {
    // Guards an empty page, where the cursor can be 0 with no shown cells.
    if (cursor >= shownCells()) return false;
    // The menu handler takes precedence over onClick, and its result is returned as is.
    if (menuKeys() && active()) return menuKey.test(slot(cursor), false);
    if (onClick != null && active()) { onClick.accept(slot(cursor), 0); return true; }
    return false;
  }

  /** Scroll pages on paged grids, one page per scroll step either way. */
  @Override
  public boolean mouseScrolled(double mx, double my, double amount) {
    if (!paged || !visible() || !active() || pages() <= 1 || !isOver(mx, my)) return false;
    int before = page;
    // A positive amount goes back a page; page() clamps, so scrolling at the first or last page
    // reports false.
    page(page + (amount > 0 ? -1 : 1));
    return page != before;
  }

  /** The focused cell within the current page. */
  public int cursor() { return cursor; }

  /** The focused cell's box. */
  @Override
  protected Box focusBox() { return cellBox(cursor); }

  @Override
  protected int focusCorner() { return 0; }
}
