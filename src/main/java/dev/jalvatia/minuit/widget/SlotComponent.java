package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

/** A single slot: an 18-pixel cell (or a {@link #LARGE} well) that may show an {@link #item} with a
 * {@link #count}. A loose slot also lays out {@linkplain #menuWells() a menu well}, flagged when it
 * carries an {@link #empty(IconArt) empty-slot ghost}. */
public class SlotComponent extends BaseComponent implements ItemSource, ItemDropTarget {

  private ItemView item;
  private long count;
  /** An item attached to this slot for menu use. */
  private ItemView menuItem;

  /** Side of a {@linkplain #large() large} slot, in pixels. */
  public static final int LARGE = 26;
  private static final int LARGE_INSET = 5;

  private boolean marked;
  private boolean dragged;
  private IconArt empty;
  private IntConsumer onClick;
  private IntConsumer onPress;
  private Predicate<ItemView> onDrop;
  private boolean large;
  private Rarity rarity;
  private int rarityArgb;

  public SlotComponent(Box box) {
    // Only the box's position is used; the cell is always 18 by 18 until large() resizes it.
    super(box.x(), box.y(), 18, 18);
  }

  public ItemView item() { return item; }

  public SlotComponent count(long count) {
    this.count = count;
    return this;
  }

  public long count() { return count; }

  public SlotComponent marked(boolean marked) {
    this.marked = marked;
    return this;
  }

  public boolean marked() { return marked; }

  /** Render the slot highlighted as held by a drag. */
  public SlotComponent dragged(boolean dragged) {
    this.dragged = dragged;
    return this;
  }

  public boolean dragged() { return dragged; }

  /** A ghost icon drawn faintly, centred in the cell, while the slot is empty. */
  public SlotComponent empty(IconArt empty) {
    this.empty = empty;
    return this;
  }

  public IconArt empty() { return empty; }

  /**
   * Set the slot to show an item view, with the view's own count.
   *
   * @param shown the item view, or null for an empty slot.
   * @return this slot.
   */
  public SlotComponent item(ItemView shown) {
    // A null view shows as an empty slot with count 0.
    return item(shown, shown == null ? 0 : shown.count());
  }

  /** Set the slot's item view and count explicitly. */
  public SlotComponent item(ItemView shown, long amount) {
    this.item = shown;
    this.count = amount;
    return this;
  }

  /**
   * Enlarge the cell to {@link #LARGE} and render it as a well with the 16px item at its centre.
   *
   * @return this slot.
   */
  @Incubating
  public SlotComponent large() {
    this.large = true;
    // Nothing resets the size, so a slot stays large once enlarged.
    this.w = LARGE;
    this.h = LARGE;
    return this;
  }

  /**
   * Frame the slot by an {@linkplain Rarity item-rarity}: its colour and corner pips around the
   * well. Works with both {@link #large()} and the small well.
   *
   * @param level the rarity, or {@code null}.
   * @return this slot.
   */
  @Incubating
  public SlotComponent rarity(Rarity level) {
    return rarity(level, 0);
  }

  /**
   * {@link #rarity(Rarity)} with an ARGB colour the rarity may resolve its frame colour from.
   *
   * @return this slot.
   */
  @Incubating
  public SlotComponent rarity(Rarity level, int argb) {
    this.rarity = level;
    this.rarityArgb = argb;
    return this;
  }

  @Incubating
  public Rarity rarity() { return rarity; }

  /** Whether this slot renders as a {@linkplain #large() large} well. */
  boolean isLarge() { return large; }

  public SlotComponent onClick(IntConsumer button) {
    this.onClick = button;
    return this;
  }

  /** A press handler giving the button; takes precedence over {@link #onClick(IntConsumer)} for mouse presses. */
  public SlotComponent onPress(IntConsumer button) {
    this.onPress = button;
    return this;
  }

  /**
   * Make the slot a drop target while it is active.
   *
   * @param accept whether the slot takes this item; true completes the drop.
   * @return this slot.
   */
  public SlotComponent onDrop(Predicate<ItemView> accept) {
    this.onDrop = accept;
    return this;
  }

  /**
   * Loose only while empty and with no click, press or drop handler; any one of them turns off the
   * menu well.
   */
  public boolean holdsMenu() { return item == null && onClick == null && onPress == null && onDrop == null; }

  /** A loose slot is a well itself (the 18px cell, or the {@link #large()} slot's inner cell). */
  @Override
  protected List<SlotLayout.Well> menuWells() {
    if (!holdsMenu()) return List.of();
    // The large well's 1px border sits one pixel outside the item, so the 18px well starts at
    // LARGE_INSET - 1; at x = 100 the well is at 104 and the item at 105, leaving 4px on each side
    // of 26.
    Box well = large ? new Box(box().name(), x + LARGE_INSET - 1, y + LARGE_INSET - 1, 18, 18) : box();
    // The last flag is true only when an empty-slot ghost is set.
    return List.of(new SlotLayout.Well(well, 0, 0, empty != null));
  }

  @Override
  protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
    if (!large) {
      cell(d, theme, x, y, item, count, empty, hovered || dragged, marked, rarity, rarityArgb, active());
      return;
    }
    boolean lit = hovered || dragged;
    theme.frame().well(d, theme.palette(), x, y, LARGE, LARGE, false);
    rarityFrame(d, theme, x, y, LARGE, LARGE, rarity, rarityArgb, active());
    if (marked) Shapes.ring(d, x, y, LARGE, LARGE, 0, theme.palette().accent());
    items(d, theme, x, y, LARGE_INSET, item, count, empty, lit);
  }

  static void largeCell(Draw d, Theme theme, int x, int y, ItemView item, long count, boolean lit) {
    theme.frame().well(d, theme.palette(), x, y, LARGE, LARGE, false);
    items(d, theme, x, y, LARGE_INSET, item, count, null, lit);
  }

  /**
   * One plain slot cell, shared by {@link SlotComponent} and {@link SlotGridComponent}.
   *
   * @param empty the ghost shown while the cell is empty, or null.
   * @param lit   hover/drag highlight.
   */
  static void cell(Draw d, Theme theme, int x, int y, ItemView item, long count, IconArt empty,
      boolean lit, boolean marked) {
    theme.frame().slot(d, theme.palette(), x, y, lit, marked);
    items(d, theme, x, y, 1, item, count, empty, lit);
  }

  /**
   * A {@link #cell} framed by an {@linkplain Rarity item-rarity}. A null rarity, or one that
   * resolves to no colour, falls back to the plain cell.
   */
  static void cell(Draw d, Theme theme, int x, int y, ItemView item, long count, IconArt empty,
      boolean lit, boolean marked, Rarity rarity, int rarityArgb, boolean active) {
    // A colour of 0 counts as no colour, so such a rarity draws exactly like the plain cell.
    if (rarity == null || rarity.color(theme.palette(), rarityArgb) == 0) {
      cell(d, theme, x, y, item, count, empty, lit, marked);
      return;
    }
    // The plain slot is drawn unmarked here because the marked ring must come after the rarity
    // frame.
    theme.frame().slot(d, theme.palette(), x, y, lit, false);
    rarityFrame(d, theme, x, y, 18, 18, rarity, rarityArgb, active);
    // The marked ring is drawn over the rarity frame.
    if (marked) Shapes.ring(d, x, y, 18, 18, 0, theme.palette().accent());
    items(d, theme, x, y, 1, item, count, empty, lit);
  }

  /** Frame the cell's well with {@code rarity}'s colour and pips; a no-op for a null rarity or no colour. */
  static void rarityFrame(Draw d, Theme theme, int x, int y, int w, int h, Rarity rarity,
      int rarityArgb, boolean active) {
    if (rarity == null) return;
    int color = rarity.color(theme.palette(), rarityArgb);
    if (color == 0) return;
    // color >>> 24 reads the alpha unsigned; 0xFF halves to 0x7F while RGB stays unchanged.
    if (!active) color = Shapes.alpha(color, (color >>> 24) / 2); // fade the frame, keep the tone
    theme.frame().rarity(d, theme.palette(), x, y, w, h, rarity.pips(), color);
  }

  /** Draw {@code icon} faintly in the centre of a 16px cell — the empty slot's hint. */
  static void ghost(Draw d, Theme theme, IconArt icon, int ix, int iy) {
    // Centres by integer halves: a 10px icon lands 3px in from each edge.
    icon.draw(d, ix + (16 - icon.width()) / 2, iy + (16 - icon.height()) / 2, theme.palette().text(), 0.4f);
  }

  /** Draw {@code item} (with its stack count) at ({@code x+off}, {@code y+off}), highlighted
   *  when {@code lit}; the {@code empty} ghost, if any, when there is no item. */
  static void items(Draw d, Theme theme, int x, int y, int off, ItemView item, long count,
      IconArt empty, boolean lit) {
    int ix = x + off;
    int iy = y + off;
    if (item == null) {
      if (empty != null) ghost(d, theme, empty, ix, iy);
      if (lit) d.fill(ix, iy, ix + 16, iy + 16, 0x20FFFFFF);
      return;
    }
    d.item(item, ix, iy);
    // Counts of 1 or less, zero and negatives included, show no label.
    String label = count > 1 ? shortCount(count) : null;
    // Counts go on a layer above the item; on a light slot face a fitting count gets an outlined label.
    if (label != null) { d.push(0, 0, 1f); d.nextLayer(); }
    boolean light = label != null && lightFace(theme.palette());
    if (light && d.width(label) <= 16) {
      d.itemDecorations(item, ix, iy, "");   // decorations without the count
      // Right-aligned one pixel past the cell: a 12px label starts at ix + 5.
      countText(d, theme.palette(), label, ix + 17 - d.width(label), iy + 9);
    } else if (label != null && d.width(label) > 16) {
      // A label wider than the cell is drawn at half scale, right-aligned.
      d.itemDecorations(item, ix, iy, "");
      // At half scale a 24px label takes 12px, so it starts at ix + 4 and ends at the cell's right
      // edge.
      d.push(ix + 16 - d.width(label) * 0.5f, iy + 12, 0.5f);
      d.text(label, 1, 1, 0xFF3F3F3F);
      d.text(label, 0, 0, 0xFFFFFFFF);
      d.pop();
    } else {
      d.itemDecorations(item, ix, iy, label);
    }
    // The highlight is filled after the item and its decorations so it tints them too.
    if (lit) d.fill(ix, iy, ix + 16, iy + 16, 0x20FFFFFF);
    if (label != null) d.pop();
  }

  /** Whether the palette's slot face is light enough that counts need an outline. */
  private static boolean lightFace(Palette p) {
    return Shapes.luminance(p.slotFace()) > 0.5;
  }

  /** A count label: outlined in near-black on a light slot face, otherwise with a drop shadow; then the white number. */
  static void countText(Draw d, Palette p, String label, int x, int y) {
    if (lightFace(p)) {
      int ink = 0xFF202020;
      d.text(label, x - 1, y, ink);
      d.text(label, x + 1, y, ink);
      d.text(label, x, y - 1, ink);
      d.text(label, x, y + 1, ink);
    } else {
      d.text(label, x + 1, y + 1, 0xFF3F3F3F);  // drop shadow
    }
    d.text(label, x, y, 0xFFFFFFFF);
  }

  /** The hover name tip for {@code item}, or null when there is no item. */
  static List<String> nameTip(ItemView item) {
    return item == null ? null : ItemArt.nameTip(item);
  }

  /** A stack count in compact form — exact under 1000, otherwise scaled to k/M/G/T/P/E, with one
   *  decimal below 10 when it is not zero: 1234 → 1.2k, 12345 → 12k. */
  public static String shortCount(long n) {
    // Values under 1000, negatives included, print exactly.
    if (n < 1000) return Long.toString(n);
    String units = "kMGTPE";
    int unit = 0;
    long scale = 1000;
    // The unit stops at E, the last letter, however large n is; a quotient of exactly 1000 moves
    // up a unit, so 1_000_000 gives 1M, not 1000k.
    while (unit < units.length() - 1 && n / scale >= 1000) { scale *= 1000; unit++; }
    long whole = n / scale;
    // The first decimal is truncated, not rounded: 1250 gives 1.2k and 1050 gives 1k.
    long tenth = n % scale * 10 / scale;
    return whole < 10 && tenth > 0 ? whole + "." + tenth + units.charAt(unit) : whole + "" + units.charAt(unit);
  }

  @Override
  public List<String> tooltipAt(double mx, double my) {
    if (!isOver(mx, my)) return null;
    // A set tip card wins over the item's name tip.
    if (tipCard != null) return super.tooltipAt(mx, my);
    List<String> name = nameTip(item);
    return name != null ? name : super.tooltipAt(mx, my);
  }

  @Override
  public ItemView itemAt(double mx, double my) {
    return isOver(mx, my) ? item : null;
  }

  @Override
  public List<Drop> dropTargets() {
    return onDrop != null && active() ? List.of(new Drop(box(), onDrop)) : List.of();
  }

  @Override
  public boolean mouseClicked(double mx, double my, int button) {
    if ((onClick == null && onPress == null) || !active() || !isOver(mx, my)) return false;
    (onPress != null ? onPress : onClick).accept(button);
    return true;
  }

  /**
   * Only onClick makes the slot keyboard-reachable; a slot with just onPress is mouse-only.
   */
  @Override
  protected boolean navigable() { return onClick != null; }

  @Override
  protected boolean activate() {
    // Keyboard activation reports button 0.
    if (onClick != null && active()) { onClick.accept(0); return true; }
    return false;
  }

  @Override
  protected int focusCorner() { return 0; }

  /** A marked slot shows as selected. */
  @Override
  protected boolean effectSelected() { return marked; }

  public ItemView menuItem() { return menuItem; }

  public SlotComponent menuItem(ItemView menuItem) {
    this.menuItem = menuItem;
    return this;
  }
}
