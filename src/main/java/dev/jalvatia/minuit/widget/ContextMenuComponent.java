/*
 * Runs a cascading popup menu as a stack of Level columns, with the root at index 0 and each
 * deeper column opened from a submenu row of the column before it. Opening asks the source for
 * rows, tidies them and applies label overrides, then sizes and places the root column. Every
 * overlay paint first reacts to a pointer move, then fires any hover opening whose dwell has
 * passed, then draws each column on its own layer. Keys, typed letters and clicks act on the
 * column at index current through its cursor, and pressing an action closes the menu before its
 * callback runs. Unless owned is set, the menu must be added to its panel after every widget other
 * than menus and dialogs, or opening throws.
 */
package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Glide;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.Insets;
import dev.jalvatia.minuit.Slide;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.FrameStyles;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * A cascading context menu: a stack of popup columns where a submenu row opens its child
 * column beside it.
 */
public final class ContextMenuComponent extends BaseComponent {

  // ---- geometry ----------------------------------------------------------------------
  private static final int ROW = 14;
  /**
   * Zero means unset: iconRoom then falls back to 9, and Level gets 0 as artMax, so rows keep
   * their plain height.
   */
  private int iconSize;

  /**
   * The icon slots' square edge, in GUI pixels. Without it the slots are 9 pixels wide.
   */
  @Incubating
  public ContextMenuComponent iconSize(int size) { this.iconSize = Math.max(1, size); return this; }
  /**
   * Height of a separator row; its rule sits 2 pixels down.
   */
  private static final int SEPARATOR_H = 5;
  /**
   * Gap kept between every column and the component's own edges, used by all three placement
   * methods and by the fit limits in build.
   */
  private static final int MARGIN = 2;
  private static final int RING_ROOM = 2;
  /**
   * Horizontal padding around a row's content, the gap between check, icon and label columns, the
   * gap before a shortcut or arrow, and the narrowest column allowed.
   */
  private static final int LEFT = 4, COLUMN_GAP = 3, RIGHT = 4, SIDE_GAP = 10, MIN_WIDTH = 60;
  /**
   * A child column overlaps its parent's edge by this many pixels, on whichever side it opens.
   */
  private static final int OVERLAP = 1;

  // ---- motion ------------------------------------------------------------------------
  private static final int OPEN_MS = 110;
  /**
   * Dwell before a hovered submenu opens when no deeper column is open yet.
   */
  private static final int HOVER_OPEN_MS = 160;
  /**
   * Longer dwell used when a child column is already open, so the open child survives brief hovers
   * over other rows on the way to it.
   */
  private static final int HOVER_SWITCH_MS = 280;
  /**
   * Typed letters join one search string while each arrives within this many milliseconds of the
   * last; typingNow checks it.
   */
  private static final int TYPE_RESET_MS = 700;
  /**
   * Highlight alpha for the cursor row of a column that is not current, such as the row whose
   * submenu is open to its right.
   */
  private static final int TRAIL_ALPHA = 0x80;
  /**
   * Alpha of the separator rule drawn over the text color.
   */
  private static final int RULE_ALPHA = 0x40;

  /**
   * How far disabled ink is blended toward its background when the faint text color alone is not
   * readable.
   */
  private static final float DISABLED_FADE = 0.45F;
  /**
   * Minimum contrast of the faint text color against the row background for it to be used as
   * disabled ink as it is.
   */
  private static final double READABLE_DISABLED = 2.2;

  /** A menu entry specification. Build with the statics, then configure fluently. */
  public static final class Item {
    /**
     * SUBMENU items carry children; SEPARATOR and TITLE are never pickable.
     */
    private enum Kind { ACTION, CHECK, SUBMENU, SEPARATOR, TITLE }

    private final Kind kind;
    private final String label;
    private final Runnable onPress;
    private final Consumer<Boolean> onToggle;
    private final List<Item> children;
    private Icon icon; private IconArt iconArt;
    private String shortcut = "", folded;
    private List<String> tooltip, reason;
    private boolean enabled = true, checked, keepOpen;
    /**
     * Overwritten by the Level constructor for every row of a column, so one shared Item takes the
     * height of the column built from it last.
     */
    private int lineH = ROW;

    private Item(Kind kind, String label, Runnable onPress, Consumer<Boolean> onToggle,
        List<Item> children) {
      this.kind = kind;
      // A null label becomes empty, so override lookups, measuring and folding never meet null.
      this.label = label == null ? "" : label;
      this.onPress = onPress;
      this.onToggle = onToggle;
      this.children = children;
    }

    public static Item action(String label, Runnable onPress) {
      return new Item(Kind.ACTION, label, onPress, null, List.of());
    }

    public static Item check(String label, boolean on, Consumer<Boolean> onToggle) {
      Item item = new Item(Kind.CHECK, label, null, onToggle, List.of());
      item.checked = on;
      return item;
    }

    public static Item submenu(String label, Item... children) {
      // Goes through the list overload, which copies the rows into a new list, so later writes to
      // the passed array do not change the children.
      return submenu(label, Arrays.asList(children));
    }

    public static Item submenu(String label, List<Item> children) {
      // Only the list is copied; the Item objects stay shared with the caller, and their checked
      // and enabled state changes in place.
      return new Item(Kind.SUBMENU, label, null, null,
          children == null ? List.of() : new ArrayList<>(children));
    }

    public static Item separator() { return new Item(Kind.SEPARATOR, "", null, null, List.of()); }

    public static Item title(String label) {
      return new Item(Kind.TITLE, label, null, null, List.of());
    }

    public Item icon(Icon icon) { this.icon = icon; return this; }

    public Item icon(IconArt iconArt) { this.iconArt = iconArt; return this; }

    public Item shortcut(String shortcut) {
      this.shortcut = shortcut == null ? "" : shortcut; return this;
    }

    /**
     * Package-private; Veto.apply uses it together with reason so a disabled row keeps an
     * explanation for its tooltip.
     */
    Item enabled(boolean enabled) { this.enabled = enabled; return this; }

    Item reason(String... lines) {
      // List.of rejects null elements, so a null among the lines throws; no lines clears the
      // reason.
      this.reason = lines == null || lines.length == 0 ? null : List.of(lines); return this;
    }

    public Item tooltip(String... lines) {
      this.tooltip = lines == null || lines.length == 0 ? null : List.of(lines); return this;
    }

    public Item keepOpen() { this.keepOpen = true; return this; }

    public Item checked(boolean checked) { this.checked = checked; return this; }

    public boolean isChecked() { return checked; }

    public boolean isEnabled() { return enabled; }

    public String label() { return label; }

    private String folded() {
      // Folded once and cached; label is final, so the cache cannot go stale. find compares typed
      // queries against it.
      if (folded == null) folded = TextMatch.fold(label).text;
      return folded;
    }

    private boolean pickable() {
      // The single test for what the cursor, hover, typing search and press may land on: enabled
      // actions and checks, and enabled submenus with at least one child.
      return enabled && (kind == Kind.ACTION || kind == Kind.CHECK
          || (kind == Kind.SUBMENU && !children.isEmpty()));
    }

    /** Drawn as unavailable: disabled, or a submenu with nothing in it. */
    private boolean greyed() { return !enabled || (kind == Kind.SUBMENU && children.isEmpty()); }

    private boolean hasIcon() { return icon != null || iconArt != null; }

    private IconArt art(Theme theme) {
      // Explicit art wins over an icon, which the theme resolves; no icon gives null.
      return iconArt != null ? iconArt : (icon != null ? theme.icon(icon) : null);
    }

    private int height() {
      // Separator and title heights are fixed; every other row uses the height its column
      // assigned.
      return switch (kind) {
        case SEPARATOR -> SEPARATOR_H;
        case TITLE -> ROW - 3;
        default -> lineH;
      };
    }
  }

  /** One open column: where it sits, how far it has scrolled, how tall it grew. */
  private static final class Level {
    final List<Item> items;
    /**
     * Row of the parent column that opened this one, or -1 for the root; the cursor relighting and
     * the re-hover test compare against it.
     */
    final int parentRow;
    /**
     * Top of each row within the scrollable content, before scrolling; filled once in the
     * constructor.
     */
    final int[] tops;
    final int contentH;
    final Glide glide = new Glide(Slide.DOWN, OPEN_MS);
    /**
     * Set when placement puts the column above the point or anchor, so the opening clip grows
     * upward from the bottom edge.
     */
    boolean revealsUp;
    int x, y, w, h, checkW, iconW, sideW;
    Insets inset = new Insets(0, 0, 0, 0);
    FrameStyle frame = FrameStyles.VANILLA;
    final ScrollBar bar = new ScrollBar();
    /**
     * Index of the highlighted row, or -1 when no row is highlighted.
     */
    int cursor = -1;

    /**
     * If any row has an icon and artMax is positive, every non-separator, non-title row grows to
     * artMax plus 2; artMax 16 gives rows 18 tall. Offsets then add up: an action, a separator and
     * an action at 14 pixels give tops 0, 14 and 19, and contentH 33.
     */
    Level(List<Item> items, int parentRow, Theme theme, int artMax) {
      this.items = items;
      this.parentRow = parentRow;
      tops = new int[items.size()];
      int rowH = ROW;
      for (Item item : items)
        if (item.hasIcon() && artMax > 0) rowH = Math.max(rowH, artMax + 2);
      for (Item item : items) item.lineH = rowH;
      int top = 0;
      for (int i = 0; i < tops.length; i++) {
        tops[i] = top;
        top += items.get(i).height();
      }
      contentH = top;
    }

    int viewY() { return y + inset.top(); }

    int viewH() { return Math.max(0, h - inset.top() - inset.bottom()); }

    boolean overflows() { return contentH > viewH(); }

    int rowX() { return x + inset.left(); }

    int rowW() {
      // The scrollbar's room is taken from the rows only while the content is taller than the
      // view.
      return Math.max(0,
          w - inset.left() - inset.right() - (overflows() ? ScrollBar.room(frame) : 0));
    }

    int barX() { return ScrollBar.x(frame, x + w - inset.right()); }

    /**
     * Scrolling shifts every row up by the bar's offset, so this can lie above or below the
     * visible view.
     */
    int rowY(int row) { return viewY() + tops[row] - bar.offset(); }

    boolean contains(double mx, double my) {
      return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    boolean overBar(double mx, double my) {
      // The bar's hit area is 6 pixels wide starting at barX and spans the view height.
      return overflows() && mx >= barX() && mx < barX() + 6
          && my >= viewY() && my < viewY() + viewH();
    }

    /** The row under the pointer, or -1 on chrome or past the ends. */
    int rowAt(double mx, double my) {
      if (mx < rowX() || mx >= rowX() + rowW()) return -1;
      if (my < viewY() || my >= viewY() + viewH()) return -1;
      // Converts the pointer to a content coordinate: with viewY 100, offset 20 and my 105.7,
      // inner is 25, which falls in a row spanning 19 to 33.
      int inner = (int) Math.floor(my) - viewY() + bar.offset();
      for (int i = 0; i < tops.length; i++)
        if (inner >= tops[i] && inner < tops[i] + items.get(i).height()) return i;
      return -1;
    }

    /** Keeps a row fully inside the viewport after a keyboard move. */
    void reveal(int row) {
      int top = tops[row], bottom = top + items.get(row).height();
      // Scrolling up to a row in the first two positions goes to offset 0, so a leading title or
      // separator comes back into view with it.
      if (top < bar.offset()) bar.offset(row <= 1 ? 0 : top);
      else if (bottom > bar.offset() + viewH()) bar.offset(bottom - viewH());
    }

    /** The next pickable row stepping in {@code by}, wrapping; -1 when nothing can be picked. */
    int step(int from, int by) {
      int count = items.size();
      int at = from;
      for (int i = 0; i < count; i++) {
        at = Math.floorMod(at + by, count);
        if (items.get(at).pickable()) return at;
      }
      return -1;
    }

    /**
     * Starting at -1 makes index 0 the first row tested.
     */
    int first() { return step(-1, 1); }

    /**
     * Starting at 0 and stepping back makes the last row the first tested and 0 the last.
     */
    int last() { return step(0, -1); }
  }

  // ---- configuration -----------------------------------------------------------------
  private final PanelComponent host;
  /**
   * Hit tests for right clicks that open the menu; inRegion accepts a point when any of them
   * matches.
   */
  private final List<BiPredicate<Double, Double>> regions = new ArrayList<>();
  /**
   * Supplies rows for each opening; the default offers none, so the menu opens only when emptyText
   * is set.
   */
  private ItemsAt source = (px, py) -> List.of();
  /** Per-label overrides, applied whenever rows are built. */
  private final Map<String, Veto> overrides = new HashMap<>();
  /**
   * Text of the single title row shown when the source offers nothing; null means the menu does
   * not open then.
   */
  private String emptyText;
  private int maxWidth = 220, maxHeight = Integer.MAX_VALUE;
  private Runnable onClose;
  /**
   * Passed to the overlay as its anchor when rendering.
   */
  BaseComponent opener;

  // ---- runtime -----------------------------------------------------------------------
  private final List<Level> levels = new ArrayList<>();
  private BaseComponent focusBefore;
  private boolean open;
  /**
   * When set, checkPlace skips the panel-order check.
   */
  boolean owned;
  /**
   * When set, the menu never takes the host's focus and remembers no focus to restore.
   */
  boolean ownerKeys;
  private BooleanSupplier holder;
  /**
   * Index of the column that keyboard moves, typing and Enter act on.
   */
  private int current;
  /**
   * True after a keyboard move; only then is the focus ring drawn, and any pointer move clears it.
   */
  private boolean keyed;
  private int lastMx, lastMy;
  /**
   * False right after opening, so the first paint only records the pointer and does not treat its
   * position as a move.
   */
  private boolean pointerKnown;
  /**
   * A hover opening waiting for its dwell: the column, the submenu row or -1 to only close deeper
   * columns, and when it was scheduled.
   */
  private int pendingLevel = -1, pendingRow = -1;
  private long pendingAt;
  private int pendingWait;
  /**
   * Column whose scrollbar is being dragged; hover handling pauses while it is set.
   */
  private Level dragged;
  /**
   * Search string built by charTyped, folded before matching.
   */
  private String typed = "";
  private long typedAt;

  public ContextMenuComponent(Box area, PanelComponent host) {
    super(area);
    this.host = Objects.requireNonNull(host, "host");
  }

  public ContextMenuComponent items(Item... items) { return items(Arrays.asList(items)); }

  public ContextMenuComponent items(List<Item> items) {
    // The copy is taken once and returned to every opening, so the same Item objects, with their
    // toggled checks, come back each time.
    List<Item> copy = items == null ? List.of() : new ArrayList<>(items);
    source = (px, py) -> copy;
    return this;
  }

  /**
   * Disables or enables every row with the given label, in the open columns now and whenever
   * rows are built later; the tip explains a disabled row.
   */
  public ContextMenuComponent disabled(String id, boolean disabled, String... tip) {
    Objects.requireNonNull(id, "id");
    Veto veto = new Veto(disabled, tip);
    overrides.put(id, veto);
    // Open columns take the change at once; columns built later get it from tidy.
    for (Level l : levels)
      for (Item item : l.items)
        if (item.label.equals(id)) veto.apply(item);
    return this;
  }

  public ContextMenuComponent itemsAt(ItemsAt source) {
    this.source = Objects.requireNonNull(source, "source");
    return this;
  }

  /** Makes a right click inside the region open the menu. */
  public ContextMenuComponent on(Box region) {
    Objects.requireNonNull(region, "region");
    regions.add(region::contains);
    return this;
  }

  public ContextMenuComponent on(BaseComponent widget) {
    Objects.requireNonNull(widget, "widget");
    // A hidden widget never opens the menu, even though its rectangle still exists.
    regions.add((mx, my) -> widget.visible() && widget.isOver(mx, my));
    return this;
  }

  /** Shows a single title row instead of not opening when there is nothing to offer. */
  public ContextMenuComponent emptyText(String emptyText) {
    this.emptyText = emptyText;
    return this;
  }

  public ContextMenuComponent maxSize(int width, int height) {
    maxWidth = Math.max(1, width);
    maxHeight = Math.max(1, height);
    return this;
  }

  public ContextMenuComponent onClose(Runnable onClose) {
    this.onClose = onClose;
    return this;
  }

  @Override
  public ContextMenuComponent tooltip(String... lines) { super.tooltip(lines); return this; }

  // ---- open / close ------------------------------------------------------------------

  /** Opens the menu at the given pixels; false and no open when there is nothing to show. */
  public boolean open(int px, int py) {
    // begin has already closed any earlier menu, so a false return leaves nothing open.
    Level level = begin(px, py);
    if (level == null) return false;
    place(level, px, py);
    return true;
  }

  /** Opens under an anchor: left edge aligned to it, top just below, cursor on the first row. */
  public boolean openBelow(Box anchor) {
    // The source is asked for rows at the anchor's bottom-left corner.
    Level level = begin(anchor.x(), anchor.bottom());
    if (level == null) return false;
    placeBelow(level, anchor);
    // Starts in keyboard mode so the ring is visible on the first pickable row straight away.
    keyed = true;
    moveCursor(level, level.first());
    return true;
  }

  private Level begin(int px, int py) {
    // Throws before anything changes when the panel order is wrong.
    checkPlace();
    // A menu that is already open is replaced without running onClose.
    closeSilently();
    if (!visible() || !active()) return null;
    List<Item> items = tidy(source.at(px, py));
    if (items.isEmpty()) {
      if (emptyText == null) return null;
      // A title row is never pickable, so the cursor finds nothing to land on.
      items = List.of(Item.title(emptyText));
    }
    host.closeOverlay();
    BaseComponent before = host.focus();
    // Remembered so closing can hand focus back; nothing is stored when the menu already had focus
    // or never takes it.
    focusBefore = (before != this && !ownerKeys) ? before : null;
    open = true;
    current = 0;
    keyed = false; // hover leads until the keyboard takes over
    pointerKnown = false;
    typed = "";
    Level level = build(items, -1);
    levels.add(level);
    if (!ownerKeys) host.focus(this);
    return level;
  }

  public void close() {
    // Only this path runs onClose; reopening and replacement close silently.
    if (!open) return;
    closeSilently();
    if (onClose != null) onClose.run();
  }

  private void closeSilently() {
    if (!open) return;
    open = false;
    levels.clear();
    dragged = null;
    clearPending();
    // Focus is handed back only if the menu still holds it, so focus moved elsewhere while open
    // stays where it is.
    if (host.focus() == this) host.focus(focusBefore);
    focusBefore = null;
  }

  public boolean isOpen() { return open; }

  /** Open columns, root included. */
  public int depth() { return levels.size(); }

  /** The column's painted rectangle. */
  Box levelBox(int level) {
    Level l = levels.get(level);
    return new Box("level" + level, l.x, l.y, l.w, l.h);
  }

  /** The row's rectangle on screen, scrolled-out rows included. */
  Box rowBox(int level, int row) {
    Level l = levels.get(level);
    return new Box("row" + row, l.rowX(), l.rowY(row), l.rowW(), l.items.get(row).height());
  }

  public String currentLabel() {
    if (!open) return null;
    Level l = levels.get(current);
    // Null both when closed and when the current column has no cursor.
    return l.cursor < 0 ? null : l.items.get(l.cursor).label;
  }

  int scroll(int level) { return levels.get(level).bar.offset(); }

  private void checkPlace() {
    // Widgets after the menu in the panel list must be menus or dialogs: a panel listing button,
    // menu, dialog passes, while menu, button throws.
    if (owned) return;
    List<BaseComponent> widgets = host.widgets();
    int at = widgets.indexOf(this);
    if (at < 0) throw new IllegalStateException("Add the menu to the panel before opening it");
    for (int i = at + 1; i < widgets.size(); i++) {
      BaseComponent later = widgets.get(i);
      if (!(later instanceof ContextMenuComponent) && !(later instanceof DialogComponent))
        throw new IllegalStateException(
            "A context menu must come after every other widget of its panel");
    }
  }

  // ---- items and layout --------------------------------------------------------------

  private static final class Veto {
    final boolean disabled;
    final String[] tip;

    Veto(boolean disabled, String[] tip) { this.disabled = disabled; this.tip = tip; }

    /**
     * Enabling also clears the reason, so a re-enabled row stops showing the old explanation.
     */
    void apply(Item item) { item.enabled(!disabled).reason(disabled ? tip : null); }
  }

  /**
   * Drops nulls and stray separators and re-applies the overrides over a row set, the source's
   * or a parent's children.
   */
  private List<Item> tidy(List<Item> items) {
    // Skips nulls and collapses separator runs, then trims any at the end: separator, A, null,
    // separator, separator, B, separator becomes A, separator, B.
    List<Item> out = new ArrayList<>();
    if (items == null) return out;
    for (Item item : items) {
      if (item == null) continue;
      if (item.kind == Item.Kind.SEPARATOR && (out.isEmpty()
          || out.get(out.size() - 1).kind == Item.Kind.SEPARATOR)) continue;
      // Separators and titles are left untouched, even when their label matches an override.
      Veto veto = overrides.get(item.label);
      if (veto != null && item.kind != Item.Kind.SEPARATOR && item.kind != Item.Kind.TITLE)
        veto.apply(item);
      out.add(item);
    }
    while (!out.isEmpty() && out.get(out.size() - 1).kind == Item.Kind.SEPARATOR)
      out.remove(out.size() - 1);
    return out;
  }

  /** The icon slots' square edge: the configured size, or 9 when none is set. */
  private int iconRoom() { return iconSize > 0 ? iconSize : 9; }

  private Level build(List<Item> items, int parentRow) {
    Theme theme = host.theme();
    // Passing iconSize as artMax means rows grow for icons only when a size was configured.
    Level l = new Level(items, parentRow, theme, iconSize);
    l.frame = theme.frame();
    l.inset = PopupList.inset(l.frame);
    int labelW = 0, plainW = 0;
    for (Item item : items) {
      // The check column is as wide as the widest check mark, and any CHECK row reserves it for
      // every row so labels line up.
      if (item.kind == Item.Kind.CHECK)
        l.checkW = Math.max(l.checkW,
            theme.mark(Icon.CHECK, markSize(), item.height()).width());
      if (item.hasIcon())
        l.iconW = Math.max(l.iconW, ItemArt.rowWidth(item.art(theme), iconRoom()));
      // The side column holds either submenu arrows or shortcut text; titles never claim it.
      if (item.kind == Item.Kind.SUBMENU)
        l.sideW = Math.max(l.sideW,
            theme.mark(Icon.NEXT, markSize(), item.height()).width());
      else if (!item.shortcut.isEmpty() && item.kind != Item.Kind.TITLE)
        l.sideW = Math.max(l.sideW, TextMeasure.width(item.shortcut));
      // Titles span the whole body, so they are measured apart from the label column.
      if (item.kind == Item.Kind.TITLE) plainW = Math.max(plainW, TextMeasure.width(item.label));
      else labelW = Math.max(labelW, TextMeasure.width(item.label));
    }
    // A column is never wider or taller than the component minus both margins, nor past maxSize;
    // at least 1 in each case.
    int fitW = Math.max(1, Math.min(maxWidth, w - MARGIN * 2));
    int fitH = Math.max(1, Math.min(maxHeight, h - MARGIN * 2));
    int across = l.inset.left() + l.inset.right(), down = l.inset.top() + l.inset.bottom();
    // Content taller than the fit height is capped here and scrolled; the bar learns the full and
    // visible heights next.
    l.h = Math.min(fitH, l.contentH + down);
    l.bar.content(l.contentH, l.viewH());
    int bar = l.contentH + down > fitH ? ScrollBar.room(l.frame) : 0;
    // With check 7, icon 9, label 50 and side 20: columns give 22, the body is 22 + 50 + 10 + 20 =
    // 102, plus 8 of padding is 110; insets and any bar are added, then the sum is held between 60
    // and the fit width.
    int body = Math.max(columns(l) + labelW + (l.sideW > 0 ? SIDE_GAP + l.sideW : 0), plainW)
        + LEFT + RIGHT;
    l.w = Math.min(fitW, Math.max(MIN_WIDTH, body + across + bar));
    return l;
  }

  private static int columns(Level l) {
    return (l.checkW > 0 ? l.checkW + COLUMN_GAP : 0)
        + (l.iconW > 0 ? l.iconW + COLUMN_GAP : 0);
  }

  /**
   * A column that runs past the right edge flips to the left of the point when it fits, otherwise
   * it is pushed back against the right edge: right 300, px 280, width 80 gives 200. Vertically
   * the same flip sets revealsUp.
   */
  private void place(Level l, int px, int py) {
    int left = x + MARGIN, top = y + MARGIN;
    int right = x + w - MARGIN, bottom = y + h - MARGIN;
    int at = px;
    if (at + l.w > right) at = (px - l.w >= left) ? px - l.w : right - l.w;
    int down = py;
    if (down + l.h > bottom) {
      if (py - l.h >= top) { down = py - l.h; l.revealsUp = true; }
      else down = bottom - l.h;
    }
    l.x = Math.max(left, at);
    l.y = Math.max(top, down);
    start(l);
  }

  /**
   * Opens below the anchor with a margin, or flips above it when there is no room below; the left
   * edge follows the anchor but is pulled back inside the component.
   */
  private void placeBelow(Level l, Box anchor) {
    int top = y + MARGIN, bottom = y + h - MARGIN;
    int down = anchor.bottom() + MARGIN;
    if (down + l.h > bottom) {
      if (anchor.y() - MARGIN - l.h >= top) { down = anchor.y() - MARGIN - l.h; l.revealsUp = true; }
      else down = bottom - l.h;
    }
    l.x = Math.max(x + MARGIN, Math.min(anchor.x(), x + w - MARGIN - l.w));
    l.y = Math.max(top, down);
    start(l);
  }

  private void placeChild(Level parent, Level child, int row) {
    int left = x + MARGIN, top = y + MARGIN;
    int right = x + w - MARGIN, bottom = y + h - MARGIN;
    // onLeft puts the child's right edge one pixel inside the parent's left edge; onRight puts its
    // left edge one pixel inside the parent's right.
    int onRight = parent.x + parent.w - OVERLAP, onLeft = parent.x - child.w + OVERLAP;
    int at;
    if (onRight + child.w <= right) at = onRight;
    else if (onLeft >= left) at = onLeft;
    else at = (right - onRight >= onLeft + child.w - left) ? right - child.w : left;
    child.x = Math.max(left, Math.min(at, right - child.w));
    // Lines the child's first row up with the row that opened it, then keeps the column inside the
    // top and bottom margins.
    int aligned = parent.rowY(row) - child.inset.top();
    child.y = Math.max(top, Math.min(aligned, bottom - child.h));
    start(child);
  }

  private static void start(Level l) {
    // With reduced motion the column appears fully at once; otherwise its opening glide restarts.
    if (reducedMotion()) l.glide.snap(true);
    else l.glide.replay();
  }

  // ---- pointer handling --------------------------------------------------------------

  private void clearPending() { pendingLevel = -1; pendingRow = -1; }

  private void schedule(int level, int row, int wait) {
    // Scheduling the same target again keeps the first start time, so hovering every frame does
    // not reset the dwell.
    if (pendingLevel == level && pendingRow == row) return;
    pendingLevel = level;
    pendingRow = row;
    pendingWait = wait;
    pendingAt = clock().getAsLong();
  }

  private void runPending() {
    if (pendingLevel < 0 || clock().getAsLong() - pendingAt < pendingWait) return;
    // The target column may have been closed since scheduling, in which case nothing happens.
    if (pendingLevel >= levels.size()) return;
    int level = pendingLevel, row = pendingRow;
    clearPending();
    // Closes everything right of the target column first; a row of -1 means close only.
    truncate(level + 1);
    if (row >= 0) openChild(level, row);
  }

  private void truncate(int count) {
    while (levels.size() > count) {
      Level gone = levels.remove(levels.size() - 1);
      // Dropping the dragged column ends its drag, and current is pulled back onto a column that
      // still exists.
      if (dragged == gone) dragged = null;
    }
    current = Math.min(current, levels.size() - 1);
  }

  private Level openChild(int level, int row) {
    Level parent = levels.get(level);
    // Children go through tidy each time a column opens, so overrides set since are applied.
    Level child = build(tidy(parent.items.get(row).children), row);
    placeChild(parent, child, row);
    levels.add(child);
    return child;
  }

  private void moveCursor(Level l, int row) {
    l.cursor = row;
    if (row >= 0) l.reveal(row);
  }

  private int levelAt(double mx, double my) {
    // Searched from the deepest column, since children overlap and are drawn over their parents.
    for (int i = levels.size() - 1; i >= 0; i--)
      if (levels.get(i).contains(mx, my)) return i;
    return -1;
  }

  /** Every ancestor keeps the row that opened the column to its right. */
  private void relightParents(int below) {
    for (int i = 0; i < below && i + 1 < levels.size(); i++)
      levels.get(i).cursor = levels.get(i + 1).parentRow;
  }

  /**
   * A pointer move makes that column current; the ancestors up the spine stay open, so crossing
   * a gap cannot throw a reachable submenu away. Dwell on a submenu row schedules its opening;
   * dwell on another row closes the open child after a grace.
   */
  private void pointer(int mx, int my) {
    keyed = false;
    int at = levelAt(mx, my);
    // Off every column: each ancestor relights the row leading to its open child, the deepest
    // column loses its cursor and becomes current, and deeper columns stay open.
    if (at < 0) {
      clearPending();
      relightParents(levels.size()); // every ancestor points at its open child again
      levels.get(levels.size() - 1).cursor = -1;
      current = levels.size() - 1;
      return;
    }
    Level l = levels.get(at);
    int row = l.rowAt(mx, my);
    boolean hasChild = at + 1 < levels.size();
    relightParents(at);
    current = at;
    // Back on the row whose child is open keeps that child, drops anything beyond it, and clears
    // the child's own cursor.
    if (hasChild && row == levels.get(at + 1).parentRow) {
      truncate(at + 2); // back on the open child's row: only deeper columns go
      levels.get(at + 1).cursor = -1;
      l.cursor = row;
      clearPending();
      return;
    }
    if (row >= 0 && l.items.get(row).pickable()) {
      l.cursor = row;
      // A submenu row waits for its dwell before opening; another pickable row while a child is
      // open schedules -1, which closes the child after the longer wait.
      if (l.items.get(row).kind == Item.Kind.SUBMENU)
        schedule(at, row, hasChild ? HOVER_SWITCH_MS : HOVER_OPEN_MS);
      else if (hasChild) schedule(at, -1, HOVER_SWITCH_MS);
      else clearPending();
      return;
    }
    // Separators, disabled rows and chrome keep the open child.
    if (hasChild) {
      l.cursor = levels.get(at + 1).parentRow;
      clearPending();
    } else {
      l.cursor = -1;
      clearPending();
    }
  }

  /** A pick: actions and checks close the menu unless kept open; submenus open their column. */
  private void press(int level, int row, boolean byKey) {
    Level l = levels.get(level);
    Item item = l.items.get(row);
    if (!item.pickable()) return;
    clearPending();
    click();
    if (item.kind == Item.Kind.SUBMENU) {
      // Pressing a submenu whose column is already open keeps that column and closes only what
      // lies beyond it.
      boolean already = level + 1 < levels.size() && levels.get(level + 1).parentRow == row;
      truncate(already ? level + 2 : level + 1);
      Level child = already ? levels.get(level + 1) : openChild(level, row);
      l.cursor = row;
      // Only a keyboard press moves current into the child and puts its cursor on the first
      // pickable row.
      if (byKey) {
        current = level + 1;
        moveCursor(child, child.first());
      }
      return;
    }
    // The check flips before the menu closes, and the menu closes before any callback runs, so a
    // callback sees the new state and can open the menu again without being closed.
    if (item.kind == Item.Kind.CHECK) item.checked = !item.checked;
    if (!item.keepOpen) close();
    if (item.kind == Item.Kind.CHECK) {
      if (item.onToggle != null) item.onToggle.accept(item.checked);
    } else if (item.onPress != null) {
      item.onPress.run();
    }
  }

  // ---- widget contract ---------------------------------------------------------------

  @Override
  protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
    // sync closes the menu when it stopped being visible, active or held, and rendering then
    // stops.
    if (!sync()) return;
    // Focus is taken back on every frame while the menu owns the keys.
    if (!ownerKeys && host.focus() != this) host.focus(this);
    // The overlay stays up only while isOpen holds, and closing the overlay goes through close, so
    // onClose runs.
    d.overlay(this, mx, my, (o, px, py) -> paintMenu(o, t, px, py))
        .anchor(opener)
        .openWhile(this::isOpen)
        .onClose(this::close);
  }

  private void paintMenu(Draw d, Theme t, int mx, int my) {
    if (!open) return;
    // Hover reacts only to real pointer movement, and not while a scrollbar is dragged, so a
    // keyboard cursor survives a still pointer.
    if (pointerKnown && (mx != lastMx || my != lastMy) && dragged == null) {
      pointer(mx, my);
    }
    lastMx = mx;
    lastMy = my;
    pointerKnown = true;
    // Hover openings are fired from painting, so a scheduled submenu opens on the first frame
    // after its dwell.
    runPending();
    for (int i = 0; i < levels.size(); i++) {
      // Each column gets its own layer, so deeper columns paint over their parents.
      d.nextLayer();
      drawLevel(d, t, levels.get(i), i);
    }
  }

  private void drawLevel(Draw d, Theme t, Level l, int index) {
    Palette p = t.palette();
    FrameStyle frame = t.frame();
    boolean moving = !reducedMotion() && l.glide.moving();
    int clipTop = l.y, clipBottom = l.y + l.h;
    if (moving) {
      // While gliding, only part of the height shows: h 100 at progress 0.3 shows 30 pixels,
      // growing from the bottom when the column opened upward.
      int shown = Math.max(1, Math.round(l.h * Math.max(0F, Math.min(1F, l.glide.progress()))));
      clipTop = l.revealsUp ? clipBottom - shown : clipTop;
      clipBottom = clipTop + shown;
      d.scissor(l.x - MARGIN, clipTop, l.x + l.w + MARGIN, clipBottom);
    }
    frame.popup(d, p, l.x, l.y, l.w, l.h);
    if (moving) d.endScissor();

    // Rows are clipped to both the view and the glide clip.
    int viewTop = Math.max(l.viewY(), clipTop);
    int viewBottom = Math.min(l.viewY() + l.viewH(), clipBottom);
    if (viewBottom > viewTop && l.rowW() > 0) {
      d.scissor(l.rowX(), viewTop, l.rowX() + l.rowW(), viewBottom);
      for (int i = 0; i < l.items.size(); i++) {
        int ry = l.rowY(i);
        // Only rows that overlap the view are drawn.
        if (ry + l.items.get(i).height() > l.viewY() && ry < l.viewY() + l.viewH())
          drawRow(d, t, l, i, ry, index);
      }
      d.endScissor();
      // The keyboard ring is hidden while the column glides and only shows after a keyboard
      // move.
      if (!moving && keyed && index == current) drawRing(d, frame, p, l);
    }

    if (!moving) {
      // The bar is lit while dragged or while the last pointer position is over it.
      boolean lit = dragged == l || (pointerKnown && l.overBar(lastMx, lastMy));
      l.bar.draw(d, t, l.barX(), l.viewY(), l.viewH(), lit);
    }
  }

  private static void drawRing(Draw d, FrameStyle frame, Palette p, Level l) {
    if (l.cursor < 0 || !l.items.get(l.cursor).pickable()) return;
    int ry = l.rowY(l.cursor);
    int rh = l.items.get(l.cursor).height();
    // The ring is drawn only around a row that lies wholly inside the view.
    if (ry < l.viewY() || ry + rh > l.viewY() + l.viewH()) return;
    frame.ringAround(d, p, l.rowX(), ry, l.rowW(), rh, 1, p.text());
  }

  private void drawRow(Draw d, Theme t, Level l, int row, int ry, int index) {
    Palette p = t.palette();
    Item item = l.items.get(row);
    int rx = l.rowX();
    int rw = l.rowW();
    if (item.kind == Item.Kind.SEPARATOR) {
      // One-pixel rule, inset 4 pixels on each side, 2 pixels below the row's top.
      d.fill(rx + 4, ry + 2, rx + rw - 4, ry + 2 + 1, Shapes.alpha(p.text(), RULE_ALPHA));
      return;
    }
    // A label is either whole or absent.
    boolean cut = RowLook.textCut(ry, item.height(), l.viewY(), l.viewH());
    int textY = RowLook.textY(ry, item.height());
    if (item.kind == Item.Kind.TITLE) {
      if (!cut) d.textFit(item.label, rx + LEFT, ry + item.height() - 8 - 2, Math.max(0, rw - 4 - RIGHT),
          Ink.soft(p, surfaceOf(p)));
      return;
    }
    boolean lit = row == l.cursor && item.pickable();
    // A trail is the cursor row of a column that is not current, drawn with the half-alpha
    // highlight.
    boolean trail = lit && index != current;
    int under = surfaceOf(p);
    if (lit) {
      int face = trail ? Shapes.alpha(p.primary(), TRAIL_ALPHA) : p.primary();
      t.frame().row(d, p, rx, ry, rw, item.height(), face);
      // Blends the highlight over the surface by the face's alpha byte, so a trail at 0x80 is
      // about half tinted and the ink is chosen against the color actually shown.
      under = Shapes.mix(under, p.primary() | 0xFF000000, (face >>> 24) / 255F);
    }
    int ink;
    int soft;
    if (item.greyed()) {
      ink = disabledInk(p, under);
      soft = ink;
    } else if (lit && !trail) {
      ink = soft = p.primaryText();
    } else if (lit) {
      ink = soft = Ink.on(p, under); // trail: ink readable over the half-tinted highlight
    } else {
      ink = Ink.on(p, under);
      soft = Ink.soft(p, under);
    }
    // A row whose text would be cut keeps its highlight but draws no mark, icon or text.
    if (cut) return; // the highlight stays; the row's ink is skipped whole
    int cx = rx + LEFT;
    // The check and icon columns are skipped over for every row when present, even rows without a
    // mark or icon, so labels align.
    if (l.checkW > 0) {
      if (item.kind == Item.Kind.CHECK && item.checked) {
        IconArt mark = t.mark(Icon.CHECK, markSize(), item.height());
        mark.draw(d, cx + (l.checkW - mark.width()) / 2, ry + (item.height() - mark.height()) / 2,
            ink, 1F);
      }
      cx += l.checkW + COLUMN_GAP;
    }
    if (l.iconW > 0) {
      IconArt art = item.art(t);
      if (art != null) {
        // Icon art is held to the configured size and to 2 pixels less than the row height.
        int room = Math.min(iconRoom(), item.height() - 2);
        int artW = ItemArt.rowWidth(art, room);
        ItemArt.inRow(d, p, art, cx + (l.iconW - artW) / 2, ry, item.height(), room,
            soft, !item.greyed());
      }
      cx += l.iconW + COLUMN_GAP;
    }
    int right = rx + rw - RIGHT;
    int labelRoom = right - cx;
    if (item.kind == Item.Kind.SUBMENU) {
      IconArt arrow = t.mark(Icon.NEXT, markSize(), item.height());
      arrow.draw(d, right - arrow.width(), ry + (item.height() - arrow.height()) / 2, soft, 1F);
      labelRoom -= arrow.width() + COLUMN_GAP;
    } else if (!item.shortcut.isEmpty()) {
      // A shortcut takes at most half of the label's room: with 80 pixels free and a 50-pixel
      // shortcut it gets 40.
      int side = Math.min(TextMeasure.width(item.shortcut), Math.max(0, labelRoom / 2));
      if (side > 0) {
        d.textFitRight(item.shortcut, right, textY, side, soft);
        labelRoom -= side + COLUMN_GAP;
      }
    }
    if (labelRoom > 0) d.textFit(item.label, cx, textY, labelRoom, ink);
  }

  private static int surfaceOf(Palette p) { return p.surface() | 0xFF000000; }

  private static int disabledInk(Palette p, int under) {
    // The faint text color is used as it is when its contrast reaches 2.2; otherwise normal ink is
    // blended 45 percent toward the background.
    return Shapes.contrast(p.textFaint(), under) >= READABLE_DISABLED
        ? p.textFaint()
        : Shapes.mix(Ink.on(p, under), under, DISABLED_FADE);
  }

  @Override
  protected boolean drawFocus(Draw d, Theme t) { return true; } // the menu draws its own keyboard ring

  @Override
  public void tick() { sync(); }

  /** Ties liveness to a condition beyond visible()/active(). */
  void holdWhile(BooleanSupplier holder) { this.holder = holder; }

  private boolean sync() {
    // Any of the three conditions failing closes the menu through close, so onClose runs.
    if (open && (!visible() || !active() || (holder != null && !holder.getAsBoolean()))) close();
    return open;
  }

  // ---- tooltips ----------------------------------------------------------------------

  @Override
  public List<String> tooltipAt(double mx, double my) {
    // A closed menu answers null; an open one answers an empty list where a row has no tip.
    if (!sync()) return null; // closed: defer to the general rules
    int at = levelAt(mx, my);
    if (at < 0) return List.of(); // the menu answers for its own rectangle
    Level l = levels.get(at);
    int row = l.rowAt(mx, my);
    if (row < 0) return List.of();
    Item item = l.items.get(row);
    // A disabled row shows its reason in place of its normal tooltip.
    List<String> lines = (!item.enabled && item.reason != null) ? item.reason : item.tooltip;
    if (lines != null) return lines;
    // Without any tip, a row whose label cannot be painted whole shows the full label.
    return isCut(l, item) ? List.of(item.label) : List.of();
  }

  /** Whether a row's label could not be painted whole, measured with the layout's own edges. */
  private boolean isCut(Level l, Item item) {
    int width = TextMeasure.width(item.label);
    if (item.kind == Item.Kind.TITLE)
      return width > l.rowW() - LEFT - RIGHT;
    if (item.kind == Item.Kind.SEPARATOR) return false;
    // Repeats drawRow's width arithmetic, with sideW standing in for the arrow width.
    int room = l.rowW() - LEFT - RIGHT - columns(l);
    if (item.kind == Item.Kind.SUBMENU)
      room -= l.sideW + COLUMN_GAP;
    else if (!item.shortcut.isEmpty())
      room -= Math.min(TextMeasure.width(item.shortcut), Math.max(0, room / 2)) + COLUMN_GAP;
    return width > room;
  }

  // ---- input -------------------------------------------------------------------------

  private boolean inRegion(double mx, double my) {
    for (BiPredicate<Double, Double> region : regions)
      if (region.test(mx, my)) return true;
    return false;
  }

  @Override
  public boolean isOver(double mx, double my) { return open && levelAt(mx, my) >= 0; }

  @Override
  protected boolean takesFocus() { return open; }

  @Override
  protected boolean navigable() { return open; }

  @Override
  public List<BaseComponent> stops() { return open ? List.of(this) : List.of(); }

  /**
   * pressCurrent always answers true, so an open menu always consumes activation.
   */
  @Override
  protected boolean activate() { return sync() && pressCurrent(); }

  private boolean pressCurrent() {
    Level l = levels.get(current);
    if (l.cursor >= 0) press(current, l.cursor, true);
    return true;
  }

  @Override
  public boolean mouseClicked(double mx, double my, int button) {
    // Closed, only button 1 inside a region is consumed, and only when the menu actually opens
    // there.
    if (!sync()) {
      // A press outside a right-click region must reach the elements beneath untouched.
      return button == 1 && visible() && active() && inRegion(mx, my) && open((int) mx, (int) my);
    }
    int at = levelAt(mx, my);
    // A click off every column closes the menu; a right click inside a region then opens it afresh
    // at the new point.
    if (at < 0) {
      click();
      close();
      if (button == 1 && inRegion(mx, my)) open((int) mx, (int) my);
      return true;
    }
    // Other buttons inside the menu are consumed and do nothing.
    if (button != 0) return true;
    Level l = levels.get(at);
    // A press on the scrollbar may start a drag, which mouseDragged then feeds.
    if (l.overBar(mx, my)) {
      l.bar.press(mx, my, l.barX(), l.viewY(), l.viewH());
      if (l.bar.dragging()) dragged = l;
      return true;
    }
    int row = l.rowAt(mx, my);
    if (row >= 0) {
      keyed = false;
      current = at;
      press(at, row, false);
    }
    return true;
  }

  @Override
  public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
    if (dragged != null) {
      dragged.bar.drag(my);
      return true;
    }
    return open;
  }

  @Override
  public boolean mouseReleased(double mx, double my, int button) {
    // Releasing ends any drag; the event is consumed when a drag ended or the menu is open.
    boolean was = dragged != null;
    if (was) dragged.bar.release();
    dragged = null;
    return was || open;
  }

  @Override
  public boolean mouseScrolled(double mx, double my, double amount) {
    if (!sync()) return false;
    int at = levelAt(mx, my);
    // Only a column that overflows scrolls; its deeper columns close first, since their rows would
    // no longer line up.
    if (at >= 0 && levels.get(at).overflows()) {
      Level l = levels.get(at);
      truncate(at + 1); // scrolling closes the deeper columns
      clearPending();
      l.bar.wheel(amount, ROW);
      // The rows moved under a still pointer, so hover is re-evaluated at the same position.
      pointer((int) mx, (int) my);
    }
    return true; // a menu is modal: the wheel scrolls it, never the panel beneath
  }

  @Override
  public boolean keyPressed(InputKey key, boolean shift) {
    if (!sync()) return false;
    // Any key cancels a hover opening that is still waiting.
    clearPending();
    Level l = levels.get(current);
    switch (key) {
      case UP, DOWN, HOME, END -> {
        truncate(current + 1); // moves forget deeper branches
        keyed = true;
        typed = "";
        int i = switch (key) {
          // With no cursor, Up starts from the last pickable row and Down from the first.
          case UP -> l.cursor < 0 ? l.last() : l.step(l.cursor, -1);
          case DOWN -> l.cursor < 0 ? l.first() : l.step(l.cursor, 1);
          case HOME -> l.first();
          default -> l.last();
        };
        moveCursor(l, i);
      }
      case RIGHT -> enterSubmenu(l);
      case LEFT -> {
        keyed = true;
        if (current > 0) {
          // Leaving a child column closes it and makes its parent current; at the root, Left only
          // closes open children.
          truncate(current); // forget the column we are stepping back out of
          current = levels.size() - 1;
          click();
        } else if (levels.size() > 1) truncate(1);
      }
      case ESCAPE -> {
        click();
        // Escape closes the deepest column first and closes the whole menu only from the root.
        if (levels.size() > 1) {
          keyed = true;
          truncate(levels.size() - 1);
          current = levels.size() - 1;
        }
        else close();
      }
      case TAB -> close();
      case ENTER -> {
        keyed = true;
        pressCurrent();
      }
      case SPACE -> {
        // Space while a search is running is handled as a letter by charTyped and does not press.
        if (!typingNow()) {
          keyed = true;
          pressCurrent();
        }
      }
      default -> { }
    }
    return true;
  }

  private void enterSubmenu(Level l) {
    keyed = true;
    if (l.cursor < 0 || l.items.get(l.cursor).kind != Item.Kind.SUBMENU
        || !l.items.get(l.cursor).pickable()) return;
    // When the cursor's submenu is already open, Right steps into it and drops only what lies
    // beyond it; otherwise a keyboard press opens it.
    if (current + 1 < levels.size() && levels.get(current + 1).parentRow == l.cursor) {
      truncate(current + 2); // forget the old column's subtree before stepping in
      current++;
      Level child = levels.get(current);
      moveCursor(child, child.first());
    } else {
      press(current, l.cursor, true);
    }
  }

  private boolean typingNow() { return !typed.isEmpty() && clock().getAsLong() - typedAt <= TYPE_RESET_MS; }

  @Override
  public boolean charTyped(int codePoint) {
    if (!sync()) return false;
    // Space with no search running is left to keyPressed, which presses the row.
    if (codePoint == ' ' && !typingNow()) return true;
    if (Character.isISOControl(codePoint)) return true;
    if (!typingNow()) typed = "";
    typed += new String(Character.toChars(codePoint));
    typedAt = clock().getAsLong();
    clearPending();
    truncate(current + 1); // a search closes the deeper columns
    Level l = levels.get(current);
    String query = TextMatch.fold(typed).text;
    int found = -1;
    // A longer query is matched from the cursor itself, so the current row stays put while it
    // still matches.
    if (query.codePointCount(0, query.length()) > 1) found = find(l, query, Math.max(0, l.cursor));
    // Repeating one letter cycles: typing s, s tries the prefix ss first and, failing that, the
    // next row after the cursor starting with s.
    if (found < 0 && sameLetter(query))
      found = find(l, query.substring(0, query.offsetByCodePoints(0, 1)), l.cursor + 1);
    if (found >= 0) {
      keyed = true;
      moveCursor(l, found);
    }
    return true;
  }

  private static boolean sameLetter(String query) {
    if (query.isEmpty()) return false;
    int first = query.codePointAt(0);
    return query.codePoints().allMatch(c -> c == first);
  }

  /** First pickable match from {@code from}, wrapping; separators and disabled rows are skipped. */
  private static int find(Level l, String prefix, int from) {
    int count = l.items.size();
    for (int i = 0; i < count; i++) {
      // Scans from the start row and wraps once round the column.
      int at = Math.floorMod(from + i, count);
      Item item = l.items.get(at);
      if (item.pickable() && item.folded().startsWith(prefix)) return at;
    }
    return -1;
  }

  /** Supplies the rows for a menu opened at the given point. */
  @FunctionalInterface
  public interface ItemsAt {
    /**
     * Called on each opening with the pixel point; the result is tidied, and null or an empty list
     * offers nothing.
     */
    List<Item> at(int px, int py);
  }
}
