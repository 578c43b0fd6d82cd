package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.footprint.FootprintGrid;
import dev.jalvatia.minuit.footprint.FootprintRules;
import dev.jalvatia.minuit.footprint.Outcome;
import dev.jalvatia.minuit.footprint.Piece;
import dev.jalvatia.minuit.theme.Theme;

/**
 * A footprint grid, where items span several cells and keep their footprint when they move. The
 * component draws the cells, the pieces with their rarity border and icon, and runs the pick, drag
 * and drop interaction on top of the model's evaluate and commit calls. Every cell is 18 pixels.
 * It can stand alone or mirror a linked menu's slots.
 */
@Incubating
public class FootprintGridComponent extends BaseComponent implements ItemSource {

  /** The menu button id a turn of the carried item crosses as. */
  public static final int TURN = 0x7F00;

  /**
   * By default no key turns the carried item until a host installs a predicate.
   */
  private static java.util.function.IntPredicate turnKey = code -> false;

  /** Tells which key codes mean turn the carried item. */
  public static void turnKey(java.util.function.IntPredicate matches) {
    turnKey = matches;
  }

  /** True when a key code is the turn key. */
  public static boolean isTurnKey(int code) {
    return turnKey.test(code);
  }

  private static final int PITCH = 18;
  private static final int DISABLED_VEIL = 144;

  /**
   * What a click on one cell means through a linked menu. The component never touches the menu:
   * the slot click resolves on the server, and the synced contents come back here.
   */
  public interface MenuLink {
    /** The item a cell holds on the client, mirrored locally. */
    ItemView slotItem(int id);

    /** The item riding the cursor on the client, until the sync lands it. */
    ItemView carried();

    /** A click with the given button on a slot. */
    void click(int id, int button);

    /** A turn keyed on what the component holds, crossing as a button press. */
    void button(int id);
  }

  /**
   * What the component is about to do, offered to a guard: return false and the move is
   * abandoned. The move carries the carried item, the piece it came from (null when there is
   * none), the outcome being committed, and the carried turn state.
   */
  public record Move(ItemView item, Piece<ItemView> from,
      Outcome outcome, boolean turned) {}

  public final int cols;
  public final int rows;
  private FootprintRules<ItemView> rules =
      new FootprintRules<ItemView>() {
      };
  private FootprintGrid<ItemView> grid;
  private java.util.function.Function<ItemView, Rarity> rarity = item -> null;
  private java.util.function.Function<ItemView, dev.jalvatia.minuit.draw.IconArt> art =
      item -> null;
  private java.util.function.Predicate<Move> onMove;
  private java.util.function.Function<ItemView, java.util.List<String>> tips = item -> null;
  private boolean exchanges;

  private ItemView carried;
  private boolean carriedTurned;
  private int grabX;
  private int grabY;

  /** Where the carried piece came from, used by putBack and by exchanges. */
  private Piece<ItemView> origin;

  /** A menu pick is in flight; the next sync keeps the grab offset. */
  private boolean picking;
  private int pressCol = -1;
  private int pressRow = -1;
  private int curCol;
  private int curRow;
  private boolean keyed;
  /** Where the pointer last was, cell, so a turn keeps the grab on the pointer. */
  private int ptrCol = -1;
  private int ptrRow = -1;

  /** Menu mode: the first mirrored slot, -1 when free standing. */
  private int firstSlot = -1;
  private java.util.function.IntPredicate turnedAt = cell -> false;
  private java.util.function.BooleanSupplier carriedTurnedNow = () -> false;
  private MenuLink link;
  private long contentStamp;
  private boolean stamped;

  /** A grid of cols by rows over a box in cells of 18. */
  public FootprintGridComponent(Box box, int cols, int rows) {
    super(box);
    // The box must be exactly cols by rows cells, so a 3 by 2 grid needs a box of 54 by 36 pixels;
    // anything else throws before any field is set.
    if (box.w() != cols * PITCH || box.h() != rows * PITCH) {
      throw new IllegalArgumentException(box + " is not " + cols + " by " + rows + " cells of "
          + PITCH);
    }
    this.cols = cols;
    this.rows = rows;
    this.grid = new FootprintGrid<>(cols, rows, rules);
  }

  /** The sizing, merging and turning rules; replaces the model with an empty one. */
  public FootprintGridComponent rules(FootprintRules<ItemView> rules) {
    this.rules = rules;
    this.grid = new FootprintGrid<>(cols, rows, rules);
    return this;
  }

  /** The rarity an item carries, the border to light under the icon. */
  public FootprintGridComponent rarity(java.util.function.Function<ItemView, Rarity> rarity) {
    this.rarity = rarity;
    return this;
  }

  /** An item's own icon, drawn in place of the stack's item. */
  public FootprintGridComponent art(
      java.util.function.Function<ItemView, dev.jalvatia.minuit.draw.IconArt> art) {
    this.art = art;
    return this;
  }

  /** The guard every drop passes through; return false to abandon the move. */
  public FootprintGridComponent onMove(java.util.function.Predicate<Move> onMove) {
    this.onMove = onMove;
    return this;
  }

  /** The lines a hovered piece names itself with, in place of its item name. */
  public FootprintGridComponent tips(
      java.util.function.Function<ItemView, java.util.List<String>> tips) {
    this.tips = tips;
    return this;
  }

  /** Allows a carried piece to exchange places with the piece it would displace. */
  public FootprintGridComponent exchanges(boolean on) {
    this.exchanges = on;
    return this;
  }

  /** Whether pieces may be turned. */
  public FootprintGridComponent turning(boolean on) {
    grid.turning(on);
    return this;
  }

  /**
   * Mirrors a menu's slots from firstSlot on, with the turn flag of each cell and of the carried
   * item. The view is rebuilt from the menu as the menu changes.
   */
  public FootprintGridComponent menu(int firstSlot, java.util.function.IntPredicate turned,
      java.util.function.BooleanSupplier carriedTurned) {
    this.firstSlot = firstSlot;
    this.turnedAt = turned;
    this.carriedTurnedNow = carriedTurned;
    return this;
  }

  /** Whether the grid mirrors a slot range. */
  public boolean holdsMenu() {
    return firstSlot >= 0;
  }

  /** Links a game menu's slots, crossed by clicks and read back by syncs. */
  public void link(MenuLink link) {
    this.link = link;
  }

  /**
   * Rebuilds the view from the linked menu's slots and turn flags when any of them changed,
   * keeping blocked cells, then syncs the carried item. It stamps the contents, so it is cheap
   * to call every frame.
   */
  public void syncMenu() {
    if (link == null || !holdsMenu()) {
      return;
    }
    // Only each slot's stack identity, its count and the cell's turn flag go into the stamp, so a
    // change inside the same stack object with the same count and turn leaves the view as it was.
    // The long arithmetic wraps silently on overflow.
    long stamp = 1;
    for (int i = 0; i < cols * rows; i++) {
      ItemView v = link.slotItem(firstSlot + i);
      int h = v == null ? 0
          : 31 * System.identityHashCode(v.stack()) + v.count();
      stamp = stamp * 1000003L + h * 2L + (turnedAt.test(i) ? 1 : 0);
    }
    // The stamped flag forces a rebuild on the first call, even if the first stamp happens to
    // equal the field's initial zero.
    if (stamp != contentStamp || !stamped) {
      contentStamp = stamp;
      stamped = true;
      rebuildFromMenu();
    }
    syncCarried();
  }

  private void rebuildFromMenu() {
    // The fresh model keeps the current turning setting, and blocked cells are copied over from
    // the old model because the menu slots carry no blocked state.
    var g = new FootprintGrid<ItemView>(cols, rows, rules).turning(grid.turning());
    for (int i = 0; i < cols * rows; i++) {
      // -2 marks a blocked cell
      if (grid.ownerAt(i % cols, i / cols) == -2) {
        g.block(i % cols, i / cols, true);
      }
    }
    var turned = new java.util.BitSet();
    for (int i = 0; i < cols * rows; i++) {
      if (turnedAt.test(i)) {
        turned.set(i);
      }
    }
    grid = dev.jalvatia.minuit.footprint.FootprintGrid.rebuild(g,
        slot -> link.slotItem(firstSlot + slot), turned.toLongArray(), i -> {
        });
  }

  private void syncCarried() {
    ItemView was = carried;
    carried = link.carried();
    carriedTurned = carried != null && carriedTurnedNow.getAsBoolean();
    // The grab offset is reset when nothing is carried, or when an item reaches the cursor without
    // this component's own pick. In that second case the server put it there, so there is no
    // grabbed cell to keep.
    if (carried == null || (was == null && !picking)) {
      grabX = 0;
      grabY = 0;
    }
    // Picking only protects the offset for the one sync that follows the click.
    picking = false;
    if (carried != null) {
      dev.jalvatia.minuit.footprint.Size s = placedSize();
      // This clamps the grab into the new item's footprint. A grab of (2, 1) on a 2 by 1 piece
      // becomes (1, 0).
      grabX = Math.min(grabX, s.w() - 1);
      grabY = Math.min(grabY, s.h() - 1);
    }
  }

  private boolean menuPress(int col, int row, int button) {
    ptrCol = col;
    ptrRow = row;
    if (carried == null) {
      var p = grid.pieceAt(col, row);
      if (p == null) {
        return false;
      }
      grabX = col - p.col();
      grabY = row - p.row();
      picking = true;
      // Slot ids run row by row from firstSlot. With 4 columns and firstSlot 10, cell (1, 2) is
      // slot 19.
      link.click(firstSlot + row * cols + col, button);
      return true;
    }
    int[] a = anchor(col, row);
    if (grid.evaluate(carried, carriedTurned, a[0], a[1]).kind()
        == dev.jalvatia.minuit.footprint.Outcome.Kind.BLOCKED) {
      return true; // the click still belongs to the screen; nothing crosses
    }
    // While carrying, the click goes to the footprint's anchor slot, not to the cell under the
    // pointer.
    link.click(firstSlot + a[1] * cols + a[0], button);
    return true;
  }

  @Override
  protected java.util.List<dev.jalvatia.minuit.widget.SlotLayout.Well> menuWells() {
    if (!holdsMenu()) {
      return java.util.List.of();
    }
    var out = new java.util.ArrayList<dev.jalvatia.minuit.widget.SlotLayout.Well>();
    for (int i = 0; i < cols * rows; i++) {
      var cell = new Box("cell" + i, x + (i % cols) * PITCH,
          y + (i / cols) * PITCH, PITCH, PITCH);
      out.add(new dev.jalvatia.minuit.widget.SlotLayout.Well(cell, 0, 0, true, true));
    }
    return out;
  }

  /** The underlying grid model. */
  public FootprintGrid<ItemView> model() {
    return grid;
  }

  /** Seats a piece, for a host packing the grid. */
  public FootprintGridComponent place(ItemView item, int col, int row, boolean turned) {
    grid.place(item, col, row, turned);
    return this;
  }

  /** True while the cursor carries a piece. */
  public boolean carrying() {
    return carried != null;
  }

  /** Lifts the piece under a cell; false with an empty cell or while carrying. */
  public boolean pick(int col, int row) {
    var p = carried != null ? null : grid.pieceAt(col, row);
    if (p == null) {
      return false;
    }
    // Pieces are removed by their anchor index, row times cols plus col, not by the clicked cell.
    origin = grid.remove(p.row() * cols + p.col());
    carried = p.item();
    // the piece keeps its orientation through the carry
    carriedTurned = p.turned();
    grabX = col - p.col();
    grabY = row - p.row();
    ptrCol = col;
    ptrRow = row;
    return true;
  }

  /** Turns the carried piece about where the pointer sits. */
  public boolean turnCarried() {
    if (carried == null || !grid.turning() || !rules.turns(carried)) {
      return false;
    }
    // keep the grab on the pointer through the turn, not on the absolute cell
    var grab = placedSize().turnGrab(grabX, grabY);
    carriedTurned = !carriedTurned;
    var s = placedSize();
    grabX = ptrCol < 0 ? grab[0] : grabInside(ptrCol, grab[0], s.w(), cols);
    grabY = ptrRow < 0 ? grab[1] : grabInside(ptrRow, grab[1], s.h(), rows);
    // in a linked menu the turn crosses as the screen's button press
    if (link != null) {
      link.button(TURN);
    }
    return true;
  }

  /** A turned grab, unless the size clamped the anchor over the pointer. */
  static int grabInside(int at, int grab, int size, int cells) {
    // Example: with the pointer at column 5, grab 0, width 3 and 6 columns, the anchor clamps to 3
    // and the grab becomes 2. If the pointer falls outside the clamped span, the turned grab is
    // kept.
    int anchor = Math.max(0, Math.min(at - grab, cells - size));
    return anchor <= at && at < anchor + size ? at - anchor : grab;
  }

  // the evaluate / commit split, end to end

  /** The outcome of dropping the carried piece at a cell; null with nothing carried. */
  public dev.jalvatia.minuit.footprint.Outcome preview(int col, int row) {
    if (carried == null) {
      return null;
    }
    int[] a = anchor(col, row);
    return grid.evaluate(carried, carriedTurned, a[0], a[1]);
  }

  /**
   * Drops the carried piece; false when the landing is blocked or refused. Place seats it, merge
   * stacks it into the touched piece, swap seats it and resumes carrying the displaced piece.
   */
  public boolean drop(int col, int row) {
    var o = preview(col, row);
    if (o == null || o.kind() == dev.jalvatia.minuit.footprint.Outcome.Kind.BLOCKED) {
      return false;
    }
    // With exchanges on, a swap sends the displaced piece back to the origin. Without it, the
    // displaced piece becomes the new carry.
    boolean exchange = exchanges && o.kind() == dev.jalvatia.minuit.footprint.Outcome.Kind.SWAP;
    // The exchange is tested before the guard runs, so onMove never sees an exchange that would
    // then be refused.
    if (exchange && !exchangeFits(o)) {
      return false; // the displaced piece cannot take the old place with its own turn state
    }
    if (onMove != null && !onMove.test(new Move(carried, origin, o, carriedTurned))) {
      return false;
    }
    if (exchange) {
      // The order matters: the displaced piece comes out, then the carried piece takes its spot,
      // then the displaced piece takes the origin. Origin is read before clearCarry wipes it.
      var displaced = grid.remove(o.other());
      grid.place(carried, o.col(), o.row(), carriedTurned);
      grid.place(displaced.item(), origin.col(), origin.row(), displaced.turned());
      clearCarry();
      return true;
    }
    switch (o.kind()) {
      case PLACE -> {
        grid.place(carried, o.col(), o.row(), carriedTurned);
        clearCarry();
      }
      case MERGE -> {
        var t = grid.remove(o.other());
        // The merged piece keeps the target's id, stack, anchor and turn. Only the count grows.
        var merged = new ItemView(t.item().id(), t.item().count() + carried.count(),
            t.item().stack());
        grid.place(merged, t.col(), t.row(), t.turned());
        clearCarry();
      }
      default -> {
        var t = grid.remove(o.other());
        grid.place(carried, o.col(), o.row(), carriedTurned);
        carried = t.item();
        carriedTurned = t.turned();
        // keep the grab on the pointer's cell of the displaced piece
        grabX = Math.max(0, Math.min(col - t.col(), t.w() - 1));
        grabY = Math.max(0, Math.min(row - t.row(), t.h() - 1));
        // Without an origin, a later putBack falls back to findSpot, and exchanges are refused.
        origin = null;
      }
    }
    return true;
  }

  /** Whether the piece you would displace can take the carried piece's old place, with its turn. */
  private boolean exchangeFits(dev.jalvatia.minuit.footprint.Outcome o) {
    if (origin == null) {
      return false;
    }
    // This is a trial run on the live grid. The carried piece is removed by its new anchor and the
    // displaced piece is restored at its own anchor and turn, so the grid is left as it was found.
    var t = grid.remove(o.other());
    grid.place(carried, o.col(), o.row(), carriedTurned);
    boolean fits = grid.evaluate(t.item(), t.turned(), origin.col(), origin.row()).kind()
        == dev.jalvatia.minuit.footprint.Outcome.Kind.PLACE;
    grid.remove(o.row() * cols + o.col());
    grid.place(t.item(), t.col(), t.row(), t.turned());
    return fits;
  }

  /**
   * Returns the carried piece to its origin, or to any free spot for its footprint; Escape in the
   * component's own keyboard handling. False when no spot holds it.
   */
  public boolean putBack() {
    if (carried == null) {
      return false;
    }
    var o = origin;
    // The piece returns to its origin in the origin's turn state, whatever turn it has been given
    // during the carry.
    if (o != null
        && grid.evaluate(carried, o.turned(), o.col(), o.row()).kind()
            == dev.jalvatia.minuit.footprint.Outcome.Kind.PLACE) {
      grid.place(carried, o.col(), o.row(), o.turned());
    } else {
      var spot = grid.findSpot(carried, true);
      if (spot == null) {
        return false;
      }
      grid.place(carried, spot.col(), spot.row(), spot.turned());
    }
    clearCarry();
    return true;
  }

  private void clearCarry() {
    carried = null;
    origin = null;
    carriedTurned = false;
  }

  private dev.jalvatia.minuit.footprint.Size placedSize() {
    var s = rules.size(carried);
    return carriedTurned ? s.turned() : s;
  }

  /** The anchor cell of the carried piece when the grabbed cell sits at the given cell. */
  private int[] anchor(int col, int row) {
    // The anchor can fall left of or above the grid near an edge. The grab (1, 0) at cell (3, 2)
    // gives anchor (2, 2).
    return new int[] {col - grabX, row - grabY};
  }

  /** The cell under the cursor, or -1 outside the grid. */
  public int cellAt(double mx, double my) {
    if (!isOver(mx, my)) {
      return -1;
    }
    int c = (int) ((mx - x) / PITCH);
    int r = (int) ((my - y) / PITCH);
    // The bounds are checked again after the isOver test, since the pixel division alone does not
    // confine the result to the grid.
    return c < 0 || r < 0 || c >= cols || r >= rows ? -1 : r * cols + c;
  }

  private Box pieceBox(dev.jalvatia.minuit.footprint.Piece<ItemView> p) {
    return new Box("piece", x + p.col() * PITCH, y + p.row() * PITCH, p.w() * PITCH,
        p.h() * PITCH);
  }

  @Override
  protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
    var frame = theme.frame();
    var pal = theme.palette();
    int over = hovered && active() ? cellAt(mx, my) : -1;
    boolean carrying = carried != null;
    // the hovered piece is lit while nothing is carried
    var lit = carrying || over < 0 ? null : grid.pieceAt(over % cols, over / cols);
    // the wells: every free (-1) and blocked (-2) cell
    for (int r = 0; r < rows; r++) {
      for (int c = 0; c < cols; c++) {
        int o = grid.ownerAt(c, r);
        if (o == -1 || o == -2) {
          int cx = x + c * PITCH;
          int cy = y + r * PITCH;
          frame.slot(d, pal, cx, cy, false, false);
          if (o == -2) {
            // blocked, a dark veil over the well
            d.fill(cx + 1, cy + 1, cx + PITCH - 1, cy + PITCH - 1, 0xA0000000);
          }
        }
      }
    }
    // pieces are drawn once each, from their anchors
    for (int i = 0; i < cols * rows; i++) {
      var p = grid.pieceAtAnchor(i);
      if (p != null) {
        drawPiece(d, theme, p.item(), pieceBox(p), p == lit);
      }
    }
    // the carry footprint and the landing outcome; the mouse wins the cursor, and the keyboard
    // cursor is used only with the pointer outside
    int pc = -1;
    int pr = -1;
    if (carrying) {
      if (over >= 0) {
        pc = over % cols;
        pr = over / cols;
        // Render records the pointer cell, so a scroll or key turn pivots about where the pointer
        // was last drawn.
        ptrCol = pc;
        ptrRow = pr;
      } else if (keyed && keyboardOn()) {
        pc = curCol;
        pr = curRow;
        ptrCol = pc;
        ptrRow = pr;
      }
    }
    if (pc >= 0) {
      int[] a = anchor(pc, pr);
      var o = grid.evaluate(carried, carriedTurned, a[0], a[1]);
      var s = placedSize();
      var state = switch (o.kind()) {
        case BLOCKED -> FootprintState.BLOCKED;
        case SWAP -> FootprintState.SWAP;
        default -> FootprintState.FITS;
      };
      frame.footprint(d, pal, x + a[0] * PITCH, y + a[1] * PITCH, s.w() * PITCH,
          s.h() * PITCH, PITCH, state, o.badCells());
      if (o.other() >= 0) {
        var t = grid.pieceAtAnchor(o.other());
        var b = pieceBox(t);
        frame.footprintRing(d, pal, b.x(), b.y(), b.w(), b.h());
      }
    }
    // The disabled veil covers the pieces and the footprint but not the carried icon, which is
    // drawn after it.
    if (!active()) {
      d.fill(x, y, x + cols * PITCH, y + rows * PITCH,
          Shapes.alpha(pal.surface() | 0xFF000000, DISABLED_VEIL));
    }
    // the carried piece, drawn at the cursor last of all, one layer above the grid
    if (carrying && hovered) {
      var s = placedSize();
      int w = s.w() * PITCH;
      int h = s.h() * PITCH;
      d.push(0, 0, 1);
      d.nextLayer();
      // This centres the grabbed cell on the cursor. With grab (1, 0) and mx 100, the icon's left
      // edge is at 73.
      drawIcon(d, carried, mx - grabX * PITCH - PITCH / 2,
          my - grabY * PITCH - PITCH / 2, w, h);
      d.pop();
    }
  }

  /** One piece under its border, the selection ring lit and the count over the icon. */
  private void drawPiece(Draw d, Theme theme, ItemView item, Box b, boolean lit) {
    theme.frame().slotSpan(d, theme.palette(), b.x(), b.y(), b.w(), b.h(), lit, false);
    SlotComponent.rarityFrame(d, theme, b.x(), b.y(), b.w(), b.h(), rarity.apply(item), 0,
        active());
    drawIcon(d, item, b.x(), b.y(), b.w(), b.h());
    if (item.count() > 1) {
      // the over-icon layer, restored on the way out
      String label = SlotComponent.shortCount(item.count());
      d.push(0, 0, 1);
      d.nextLayer();
      SlotComponent.countText(d, theme.palette(), label,
          b.x() + b.w() - 1 - d.width(label), b.y() + b.h() - 9);
      d.pop();
    }
    // The decorations sit on a 16 pixel item centred at the span's foot.
    d.itemDecorations(item, b.x() + (b.w() - 16) / 2, b.y() + b.h() - 17, "");
  }

  /** The item's own icon centred in the span, or the stack's item at the largest whole scale up to 3. */
  private void drawIcon(Draw d, ItemView item, int x, int y, int w, int h) {
    var own = art.apply(item);
    if (own != null) {
      own.draw(d, x + (w - own.width()) / 2, y + (h - own.height()) / 2, -1, 1);
      return;
    }
    // The scale is (min(w, h) − 2) / 16, kept between 1 and 3. A 36 by 54 piece draws at 2 (32
    // pixels, 2 in from the left); a 72 by 72 piece is capped at 3.
    int k = Math.max(1, Math.min(3, (Math.min(w, h) - 2) / 16));
    int ix = x + (w - 16 * k) / 2;
    int iy = y + (h - 16 * k) / 2;
    if (k == 1) {
      d.item(item, ix, iy);
    } else {
      d.push(ix, iy, k);
      d.item(item, 0, 0);
      d.pop();
    }
  }

  @Override
  public java.util.List<String> tooltipAt(double mx, double my) {
    if (carried != null) {
      return null; // the carried piece occludes what the cursor rides over
    }
    var item = itemAt(mx, my);
    if (item == null) {
      return super.tooltipAt(mx, my);
    }
    var own = tips.apply(item);
    return own != null ? own : SlotComponent.nameTip(item);
  }

  @Override
  public ItemView itemAt(double mx, double my) {
    int cell = cellAt(mx, my);
    var p = cell < 0 ? null : grid.pieceAt(cell % cols, cell / cols);
    return p == null ? null : p.item();
  }

  // interaction: a click picks and drops; a release on another cell than the press drops there

  @Override
  public boolean mouseClicked(double mx, double my, int button) {
    int cell = cellAt(mx, my);
    if (!active() || cell < 0) {
      return false;
    }
    // A click hands the cursor back to the mouse. The press cell is kept so a release on it is
    // ignored.
    keyed = false;
    curCol = cell % cols;
    curRow = cell / cols;
    pressCol = curCol;
    pressRow = curRow;
    if (link != null) {
      return menuPress(curCol, curRow, button);
    }
    if (carried != null) {
      drop(curCol, curRow);
      return true;
    }
    return pick(curCol, curRow);
  }

  @Override
  public boolean mouseReleased(double mx, double my, int button) {
    int cell = cellAt(mx, my);
    if (carried == null || !active() || cell < 0) {
      return false;
    }
    int c = cell % cols;
    int r = cell / cols;
    if (c == pressCol && r == pressRow) {
      return false; // a release on the pressed cell was handled by the press
    }
    // Clearing the press column means a later release on the old press cell is no longer ignored.
    // A menu drop always crosses as button 0.
    pressCol = -1;
    return link != null ? menuPress(c, r, 0) : drop(c, r);
  }

  @Override
  public boolean mouseScrolled(double mx, double my, double amount) {
    // Any scroll amount turns the piece once; the direction is not used.
    return carried != null && active() && isOver(mx, my) && turnCarried();
  }

  // keyboard: arrows move the cursor, activating picks up and drops

  @Override
  protected boolean navigable() {
    return true;
  }

  @Override
  protected void enter(boolean forward) {
    keyed = true;
    curCol = forward ? 0 : cols - 1;
    curRow = forward ? 0 : rows - 1;
  }

  @Override
  protected void enterFrom(dev.jalvatia.minuit.InputKey key, Box from) {
    keyed = true;
    // The centre of the box focus came from is mapped to a cell, then clamped into the grid on the
    // axis that is kept.
    int cx = (from.x() + from.w() / 2 - x) / PITCH;
    int cy = (from.y() + from.h() / 2 - y) / PITCH;
    if (key == dev.jalvatia.minuit.InputKey.DOWN || key == dev.jalvatia.minuit.InputKey.UP) {
      curRow = key == dev.jalvatia.minuit.InputKey.DOWN ? 0 : rows - 1;
      curCol = Math.max(0, Math.min(cx, cols - 1));
    } else {
      curCol = key == dev.jalvatia.minuit.InputKey.RIGHT ? 0 : cols - 1;
      curRow = Math.max(0, Math.min(cy, rows - 1));
    }
  }

  @Override
  public boolean keyPressed(dev.jalvatia.minuit.InputKey key, boolean shift) {
    int c = curCol;
    int r = curRow;
    var p = carried == null ? grid.pieceAt(c, r) : null;
    switch (key) {
      // When nothing is carried, the arrows step off the whole piece. RIGHT from a piece at column
      // 2 that is 3 wide lands on column 5.
      case LEFT -> c = (p == null ? c : p.col()) - 1;
      case RIGHT -> c = p == null ? c + 1 : p.col() + p.w();
      case UP -> r = (p == null ? r : p.row()) - 1;
      case DOWN -> r = p == null ? r + 1 : p.row() + p.h();
      case ESCAPE -> { // the linked menu owns its own escape
        // With a linked menu, Escape is left unhandled so the menu can use it.
        return link == null && putBack();
      }
      default -> {
        return false;
      }
    }
    // A move that would leave the grid is refused, and the cursor stays where it was.
    if (c < 0 || r < 0 || c >= cols || r >= rows) {
      return false;
    }
    curCol = c;
    curRow = r;
    keyed = true;
    return true;
  }

  @Override
  protected boolean activate() {
    if (!active()) {
      return false;
    }
    if (link != null) {
      return menuPress(curCol, curRow, 0);
    }
    return carried != null ? drop(curCol, curRow) : pick(curCol, curRow);
  }

  @Override
  protected Box focusBox() {
    // While nothing is carried, focus rings the whole piece under the cursor rather than its
    // single cell.
    var p = carried == null ? grid.pieceAt(curCol, curRow) : null;
    if (p != null) {
      return pieceBox(p);
    }
    return new Box("cell", x + curCol * PITCH, y + curRow * PITCH, PITCH, PITCH);
  }

  @Override
  protected int focusCorner() {
    return 0;
  }
}
