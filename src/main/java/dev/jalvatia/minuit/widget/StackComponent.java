package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.Insets;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A row or column of children that lays itself out. Vertical is a plain stack with a gap
 * between its children and a height that follows its content. Horizontal gives children
 * added with zero width an even share of the width left over by the others; with a height
 * from its box it hands that height to its children, otherwise it is as tall as its tallest
 * child.
 *
 * <p>The cross axis follows {@link StackComponent.Align Align}: under
 * {@link StackComponent.Align#STRETCH STRETCH} every child gets the full inner size, otherwise
 * children keep the size they were added with (capped by the inner size) and sit at the chosen
 * edge. {@link #padding(Insets) Padding} insets the children from the stack's edges.
 */
public class StackComponent extends BaseComponent {

  /** How children are placed on the cross axis. */
  @Incubating
  public enum Align {
    START, CENTER, END,
    /** Stretch to the full cross — every child gets the stack's whole inner width. */
    STRETCH;
  }

  private final List<BaseComponent> children = new ArrayList<>();
  /**
   * Identity maps keep children apart even when they compare equal.
   */
  private final Set<BaseComponent> fill = Collections.newSetFromMap(new IdentityHashMap<>());
  /**
   * Width and height as given at add time. Layout overwrites child.w and child.h, so these are the
   * only record of a child's own size.
   */
  private final Map<BaseComponent, Integer> own = new IdentityHashMap<>();
  private final Map<BaseComponent, Integer> ownH = new IdentityHashMap<>();
  private final int boxH;
  private int gap = 4;
  private boolean vertical = true;
  private Insets padding = Insets.NONE;
  private Align align = Align.STRETCH;
  private Words words;

  public StackComponent(Box box) {
    super(box);
    // Read once from the box. A positive value makes horizontal mode pass a fixed height down;
    // zero or negative makes the height follow the content.
    this.boxH = Math.max(0, box.h());
  }

  @Incubating
  public StackComponent vertical(boolean vertical) { this.vertical = vertical; layout(); return this; }

  public StackComponent gap(int gap) { this.gap = Math.max(0, gap); layout(); return this; }

  /** Equal inset on every side, in content pixels. */
  @Incubating
  public StackComponent padding(int all) { return padding(all, all); }

  /**
   * One inset per axis: {@code horizontal} each side, {@code vertical} top and bottom.
   * Negative values count as zero.
   */
  @Incubating
  public StackComponent padding(int horizontal, int vertical) {
    return padding(new Insets(vertical, horizontal, horizontal, vertical));
  }

  /** Each side its own inset; {@code null} means none and negative values count as zero. */
  @Incubating
  public StackComponent padding(Insets padding) {
    var p = padding == null ? Insets.NONE : padding;
    this.padding = new Insets(Math.max(0, p.top()), Math.max(0, p.left()),
      Math.max(0, p.right()), Math.max(0, p.bottom()));
    layout();
    return this;
  }

  /** The active insets; {@link Insets#NONE} when unset. */
  @Incubating
  public Insets padding() { return padding; }

  /** Cross-axis placement of children; {@link Align#STRETCH STRETCH} is the default. */
  @Incubating
  public StackComponent align(Align align) { this.align = align == null ? Align.STRETCH : align; layout(); return this; }

  /** The active cross-axis placement. */
  @Incubating
  public Align align() { return align; }

  /** Adds {@code child} at the end; in horizontal mode a child added with zero width shares the leftover width. */
  public <W extends BaseComponent> W add(W child) {
    if (words != null) child.words(words);
    children.add(child);
    own.put(child, child.w);
    ownH.put(child, child.h);
    // Fill membership is decided once, at add time.
    if (child.w == 0) fill.add(child);
    layout();
    return child;
  }

  /** A copy of the children in order. */
  public List<BaseComponent> children() { return List.copyOf(children); }

  @Override
  void words(Words words) {
    this.words = words;
    children.forEach(c -> c.words(words));
  }

  private void layout() {
    if (!vertical) { layoutAcross(); return; }
    var pad = padding;
    int inner = Math.max(0, w - pad.left() - pad.right());
    int start = y + pad.top();
    int top = start;
    for (var child : children) {
      if (!child.visible()) continue;
      int own = this.own.get(child);
      // A child added with zero width stretches under every alignment.
      child.w = align == Align.STRETCH || own == 0 ? inner : Math.min(own, inner);
      child.x = x + pad.left() + offset(inner, child.w);
      child.y = top;
      top += child.h + gap;
    }
    // Drops the gap after the last visible child. Two children of height 10 with gap 4 leave top
    // at start + 28, giving content 24.
    int content = Math.max(0, top - start - (top > start ? gap : 0));
    h = content + pad.top() + pad.bottom();
  }

  /** Offset of an item of {@code size} within {@code room}, per {@link #align}; zero for START and STRETCH. */
  private int offset(int room, int size) {
    return switch (align) {
      case CENTER -> (room - size) / 2;
      case END -> room - size;
      default -> 0;
    };
  }

  private void layoutAcross() {
    int shown = 0, fixed = 0, fills = 0, tallest = 0;
    for (var child : children) {
      if (!child.visible()) continue;
      shown++;
      tallest = Math.max(tallest, child.h);
      // Fixed children get their own width back on every pass, undoing a stretch from vertical
      // mode.
      if (fill.contains(child)) fills++; else { child.w = this.own.get(child); fixed += child.w; }
    }
    var pad = padding;
    // With w 100, fixed 30, three shown and gap 4, leftover is 100 - 30 - 8 = 62. Negative room
    // clamps to 0.
    int leftover = Math.max(0, w - pad.left() - pad.right() - fixed - gap * Math.max(0, shown - 1));
    int share = fills == 0 ? 0 : leftover / fills, extra = fills == 0 ? 0 : leftover % fills;
    int inner = boxH > 0 ? Math.max(0, boxH - pad.top() - pad.bottom()) : tallest;
    int left = x + pad.left();
    for (var child : children) {
      if (!child.visible()) continue;
      child.x = left;
      // Only fill children consume extra, so the first leftover % fills of them get one extra
      // pixel. For example, 63 over two fills gives 32 and 31.
      if (fill.contains(child)) child.w = share + (extra-- > 0 ? 1 : 0);
      if (boxH > 0) { int own = ownH.get(child); child.heightGiven(align == Align.STRETCH || own == 0 ? inner : Math.min(own, inner)); }
      child.y = y + pad.top() + (align == Align.STRETCH ? 0 : offset(inner, child.h));
      left += child.w + gap;
    }
    // The height is the box height when one was given; otherwise it is the tallest child plus
    // vertical padding.
    h = boxH > 0 ? boxH : tallest + pad.top() + pad.bottom();
  }

  @Override
  protected void render(Draw g, Theme theme, int mx, int my, boolean hover) {
    // Layout runs on every frame, so changes in child visibility or size since add take effect.
    layout();
    // An unfocused stack clears every child's focus, so key and char input reach none of them.
    if (!focused()) children.forEach(c -> c.focused(false));
    for (var child : children) child.draw(g, theme, mx, my, delta);
  }

  @Override
  public List<String> tooltipAt(double mx, double my) {
    var child = tipChild(mx, my);
    return child != null ? child.tooltipAt(mx, my) : tooltipLines();
  }

  @Override
  public Box tooltipAvoids(double mx, double my) { return tipBox(mx, my, false); }

  @Override
  public Box tooltipRoom(double mx, double my) { return tipBox(mx, my, true); }

  /** Both box queries ask the same child that answers the tooltip text. */
  private Box tipBox(double mx, double my, boolean room) {
    var child = tipChild(mx, my);
    return child != null ? child.tooltipBox(mx, my, room) : null;
  }

  /** The topmost visible child carrying a tip here — the same topmost the text came from. */
  private BaseComponent tipChild(double mx, double my) {
    // Searched last to first, so a later child wins where children overlap.
    for (int i = children.size() - 1; i >= 0; i--) {
      var child = children.get(i);
      if (child.visible() && child.tooltipAt(mx, my) != null) return child;
    }
    return null;
  }

  @Override
  public boolean mouseClicked(double mx, double my, int button) {
    if (!visible() || !isOver(mx, my)) return false;
    for (var child : children) {
      // A child takes focus only if the stack itself is focused.
      child.focused(focused() && child.visible() && child.active()
        && child.takesFocus() && child.isOver(mx, my));
    }
    // Iterates a copy, so a click handler may add children without disturbing the loop.
    for (var child : List.copyOf(children)) {
      if (child.visible() && child.mouseClicked(mx, my, button)) return true;
    }
    return false;
  }

  @Override
  public boolean mouseReleased(double mx, double my, int button) {
    boolean any = false;
    // Every child hears the release, hidden ones included, and the loop does not stop at the first
    // taker.
    for (var child : children) any |= child.mouseReleased(mx, my, button);
    return any;
  }

  @Override
  public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
    for (var child : children) {
      if (child.visible() && child.mouseDragged(mx, my, button, dx, dy)) return true;
    }
    return false;
  }

  @Override
  public boolean mouseScrolled(double mx, double my, double amount) {
    for (var child : children) {
      if (child.visible() && child.mouseScrolled(mx, my, amount)) return true;
    }
    return false;
  }

  @Override
  public List<BaseComponent> stops() {
    List<BaseComponent> stops = new ArrayList<>();
    for (var child : PanelComponent.readingOrder(children)) {
      if (child.visible() && child.active()) stops.addAll(child.stops());
    }
    return stops;
  }

  @Override
  protected boolean takesFocus() { return children.stream().anyMatch(BaseComponent::takesFocus); }

  @Override
  public boolean keyPressed(InputKey key, boolean extend) {
    for (var child : children) if (child.focused() && child.keyPressed(key, extend)) return true;
    return false;
  }

  @Override
  public boolean charTyped(int codepoint) {
    for (var child : children) if (child.focused() && child.charTyped(codepoint)) return true;
    return false;
  }

  @Override
  public void tick() { for (var child : List.copyOf(children)) child.tick(); }

  @Override
  protected void panelClosed() { for (var child : List.copyOf(children)) child.panelClosed(); }
}
