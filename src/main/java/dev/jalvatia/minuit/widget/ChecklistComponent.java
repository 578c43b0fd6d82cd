package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * A tick list: rows that can be worked in any order, each marked open, done or failed.
 * <p>
 * A row reads {@code [box] [label] .. [counter]}, with a muted {@code hint} line under the current row
 * when it has one. The box is a {@link FrameStyle#checkbox checkbox}, ticked when the row is
 * {@link State#DONE} and crossed when it is {@link State#FAILED}.
 * <p>
 * Call {@link #progress} to show a count in the right column; unless the row's state was set by hand,
 * the row becomes {@link State#DONE} once the count reaches its target.
 * <p>
 * The <em>current</em> row is the first row still {@link State#OPEN}, unless the screen pins it with
 * {@link #current(int)}. It is drawn on a plate at full strength.
 * <p>
 * With an {@link #onClick(IntConsumer) onClick} handler, rows that are not {@link #disabled disabled}
 * light up under the pointer and keyboard cursor and can be clicked.
 */
@Incubating
public class ChecklistComponent extends BaseComponent {
  /** The default row height. */
  public static final int ROW_H = 12;

  /** The height of the muted hint line under the current row. */
  public static final int HINT_H = 9;

  /** Passed to {@link #current(int)}: derive the current row instead of pinning it. */
  public static final int AUTO = -2;

  private static final int GAP = 1;
  private static final int BOX_TEXT = 4;
  private static final int PAD = 2;
  private static final int COUNTER_GAP = 4;

  /**
   * Where a row stands. The box reads {@code OPEN} empty, {@code DONE} ticked and {@code FAILED} crossed,
   * the cross drawn in {@link Palette#bad()}.
   */
  @Incubating
  public enum State {
    OPEN, DONE, FAILED
  }

  private static final class Entry {
    String label;
    State state = State.OPEN;
    /** Pinned by {@link #state}; spared the counter's inference in {@link #progress}. */
    boolean stateSet;
    /** Formatted by {@link #progress}; empty when the row shows no counter. */
    String counter = "";
    /** The muted line shown under the row while it is current; empty for none. */
    String hint = "";
    List<String> tip = List.of();
    boolean off;
    List<String> reason = List.of();

    Entry(String label) {
      this.label = label == null ? "" : label;
    }
  }

  private final List<Entry> entries = new ArrayList<>();
  private int current = AUTO;
  private int rowHeight = ROW_H;
  private IntConsumer onClick;
  private int cursor = -1;

  /** A list with one row per label; {@code h} is set to fit the rows. */
  @Incubating
  public ChecklistComponent(Box box, List<String> labels) {
    super(box);
    setLabels(labels);
  }

  /** Replaces all rows with fresh ones for the given labels. */
  @Incubating
  public final ChecklistComponent setLabels(List<String> labels) {
    entries.clear();
    if (labels != null) {
      for (String label : labels)
        entries.add(new Entry(label));
    }
    // Keeps the cursor inside the shrunken list; an empty list leaves it at -1, and -1 stays -1.
    cursor = Math.min(cursor, entries.size() - 1);
    layout();
    return this;
  }

  /** Adds a row at the end and returns its index. */
  @Incubating
  public int add(String label) {
    entries.add(new Entry(label));
    layout();
    return entries.size() - 1;
  }

  /** Rows present; indices run {@code 0..size()-1}. */
  @Incubating
  public int size() {
    return entries.size();
  }

  /** The label, or empty for an index outside the list. */
  @Incubating
  public String label(int row) {
    return valid(row) ? entries.get(row).label : "";
  }

  /**
   * Marks a row's state by hand. Pins the state: {@link #progress} will not re-derive a hand-marked row.
   * Passing {@code null} un-marks it, setting it {@link State#OPEN} and handing it back to {@link #progress}.
   */
  @Incubating
  public ChecklistComponent state(int row, State state) {
    if (valid(row)) {
      Entry e = entries.get(row);
      e.state = state == null ? State.OPEN : state;
      e.stateSet = state != null;
    }
    return this;
  }

  /** The row's state; {@link State#OPEN} for an index outside the list. */
  @Incubating
  public State state(int row) {
    return valid(row) ? entries.get(row).state : State.OPEN;
  }

  /**
   * Reports work done: renders {@code have/need} in the right column and, while the row's state was
   * never set by hand, derives it — {@code DONE} at {@code have >= need}, {@code OPEN} below that. A
   * row marked with {@link #state(int, State)} keeps its state and reports only numbers. The shown count
   * is clamped to {@code [0, need]}.
   *
   * <p>A negative {@code need} means <em>no target</em>: the column is cleared and the state is left as it is.
   */
  @Incubating
  public ChecklistComponent progress(int row, long have, long need) {
    if (!valid(row))
      return this;
    Entry e = entries.get(row);
    if (need < 0) {
      e.counter = "";
      return this;
    }
    // Only the shown count is clamped: have 7 of need 5 shows 5/5 and have -3 shows 0/5. The state
    // below tests the raw values, so need 0 is DONE at once.
    long shown = Math.max(0, Math.min(have, need));
    e.counter = SlotComponent.shortCount(shown) + "/" + SlotComponent.shortCount(need);
    if (!e.stateSet)
      e.state = have >= need ? State.DONE : State.OPEN;
    return this;
  }

  /** The counter as {@link #progress(int, long, long)} left it — with the separator, already formatted — or empty for none. */
  @Incubating
  public String counter(int row) {
    return valid(row) ? entries.get(row).counter : "";
  }

  /**
   * The muted line under the row, shown only while the row is current. Empty or {@code null} shows no line.
   */
  @Incubating
  public ChecklistComponent hint(int row, String hint) {
    if (valid(row)) {
      entries.get(row).hint = hint == null ? "" : hint;
      layout();
    }
    return this;
  }

  /** One row's tooltip lines; with none, the row falls back to its clipped text or the component's tooltip. */
  @Incubating
  public ChecklistComponent tooltip(int row, String... lines) {
    if (valid(row))
      entries.get(row).tip = lines == null ? List.of() : List.of(lines);
    return this;
  }

  /**
   * Pins the current row: {@link #AUTO} re-derives it (the first open row, or none once all are closed);
   * a valid index pins that row; anything else leaves no row current.
   */
  @Incubating
  public ChecklistComponent current(int row) {
    // AUTO is -2 so it never collides with -1, which means no current row.
    current = row == AUTO || valid(row) ? row : -1;
    layout();
    return this;
  }

  /**
   * The current row: the one pinned by {@link #current(int)}, else the first {@link State#OPEN} row, else
   * {@code -1}. A failed row is never derived as current.
   */
  @Incubating
  public int current() {
    if (current != AUTO)
      return current;
    for (int i = 0; i < entries.size(); i++) {
      if (entries.get(i).state == State.OPEN)
        return i;
    }
    return -1;
  }

  /** The row height, floored at {@code 10}. */
  @Incubating
  public ChecklistComponent rowHeight(int rowHeight) {
    // The floor keeps a row from being shorter than 10 pixels.
    this.rowHeight = Math.max(10, rowHeight);
    layout();
    return this;
  }

  /** Turns the rows into a list: a click — mouse, {@code Enter}, {@code Space} — hands the row's index here. */
  @Incubating
  public ChecklistComponent onClick(IntConsumer onClick) {
    this.onClick = onClick;
    return this;
  }

  /**
   * Switches one row off, painting it faint and unclickable, with {@code reason} as its tooltip.
   * {@code disabled(row, false)} switches it back on.
   */
  @Incubating
  public ChecklistComponent disabled(int row, boolean on, String... reason) {
    if (valid(row)) {
      Entry e = entries.get(row);
      e.off = on;
      e.reason = on && reason != null ? List.of(reason) : List.of();
    }
    return this;
  }

  @Override
  public ChecklistComponent active(boolean active) {
    super.active(active);
    return this;
  }

  @Override
  public ChecklistComponent tooltip(String... lines) {
    super.tooltip(lines);
    return this;
  }

  /** The keyboard cursor, or {@code -1}; moving it does not fire {@code onClick}. */
  @Incubating
  public int cursor() {
    return cursor;
  }

  private boolean valid(int row) {
    return row >= 0 && row < entries.size();
  }

  private boolean showsHint(int row) {
    // This depends on current(), which follows row states, so a progress or state change can move
    // the hint line to another row.
    return row == current() && !entries.get(row).hint.isEmpty();
  }

  // The current row grows by a hint line when it has a hint to show.
  private int blockHeight(int row) {
    return rowHeight + (showsHint(row) ? HINT_H : 0);
  }

  // Rows stack GAP apart, each hint line inside its own row's block.
  int rowY(int row) {
    // Example: with rowHeight 12 and row 0 current with a hint, row 1 starts at y + 12 + 9 + 1 = y
    // + 22.
    int top = y;
    for (int i = 0; i < row; i++)
      top += blockHeight(i) + GAP;
    return top;
  }

  int rowAt(double my) {
    int top = y;
    for (int i = 0; i < entries.size(); i++) {
      int bottom = top + blockHeight(i);
      // A pointer in the GAP between two blocks matches no row and gives -1.
      if (my >= top && my < bottom)
        return i;
      top = bottom + GAP;
    }
    return -1;
  }

  // Fits h to the rows; runs after every change that can alter it.
  private void layout() {
    int total = 0;
    for (int i = 0; i < entries.size(); i++)
      total += blockHeight(i) + (i > 0 ? GAP : 0);
    h = total;
  }

  private boolean clickable(int row) {
    return onClick != null && active() && valid(row) && !entries.get(row).off;
  }

  @Override
  protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
    // Re-fit on every frame, because state() and progress() can change the current row, and with
    // it which block is taller, without calling layout().
    layout();
    Palette p = theme.palette();
    FrameStyle frame = theme.frame();
    int now = current();
    // The hovered row is found only when the pointer is inside the component.
    int hoverRow = hovered && isOver(mx, my) ? rowAt(my) : -1;
    int side = FrameStyle.checkboxSide(rowHeight);
    for (int i = 0; i < entries.size(); i++) {
      Entry e = entries.get(i);
      int ry = rowY(i);
      int bh = blockHeight(i);
      boolean isCurrent = i == now;
      // The keyboard cursor lights its row only while keyboard focus is shown.
      boolean lit = clickable(i) && (i == hoverRow || keyboardOn() && i == cursor);
      boolean live = active() && !e.off;
      // The current row sits on a plate covering its whole block, hint line included.
      int ink, faint;
      if (isCurrent) {
        frame.plate(d, p, x, ry, w, bh, p.well(), live ? p.markInk() : p.wellEdge());
        ink = RowLook.ink(p, 0, false, live);
        faint = RowLook.softInk(p, ink);
      } else {
        if (lit)
          // Hover and keyboard focus get the same highlight; the current row shows its plate instead.
          frame.row(d, p, x, ry, w, rowHeight, RowLook.tint(p, 1f));
        ink = live ? p.text() : p.textFaint();
        faint = p.textFaint();
      }
      boolean done = e.state == State.DONE;
      // The box is centred in the row height, not the block, so a hint line does not move it.
      int bx = x + PAD, by = ry + (rowHeight - side) / 2;
      if (done) {
        frame.checkbox(d, p, bx, by, side, CheckboxComponent.State.ON, false, live);
      } else {
        frame.checkbox(d, p, bx, by, side, CheckboxComponent.State.OFF, lit, live);
        if (e.state == State.FAILED) {
          IconArt cross = theme.mark(Icon.CLOSE);
          cross.draw(d, bx + (side - cross.width()) / 2, by + (side - cross.height()) / 2,
              live ? p.bad() : faint, 1f);
        }
      }
      // Done and failed labels use the faint ink.
      int textInk = done || e.state == State.FAILED ? faint : ink;
      // right is the last usable pixel column; the label's room is right - tx.
      int tx = bx + side + BOX_TEXT, right = x + w - PAD - 1, textY = RowLook.textY(ry, rowHeight);
      if (!e.counter.isEmpty()) {
        int cw = d.width(e.counter);
        // The counter is right-aligned; the label is ellipsized to the room left of it.
        d.text(e.counter, right - cw + 1, textY, done ? faint : ink);
        right -= cw + COUNTER_GAP;
      }
      d.text(d.ellipsize(e.label, Math.max(0, right - tx)), tx, textY, textInk);
      if (showsHint(i)) {
        // The hint line, muted, below the label and spanning the full text width.
        d.text(d.ellipsize(e.hint, Math.max(0, x + w - PAD - tx)), tx, ry + rowHeight - 1, faint);
      }
    }
  }

  /**
   * A disabled row's reason first, then the row's own tooltip, then its clipped label and hint, then the
   * component's tooltip.
   */
  @Override
  public List<String> tooltipAt(double mx, double my) {
    if (!visible() || !isOver(mx, my))
      return null;
    int row = rowAt(my);
    if (!valid(row))
      return super.tooltipAt(mx, my);
    Entry e = entries.get(row);
    if (e.off && !e.reason.isEmpty())
      return e.reason;
    if (!e.tip.isEmpty())
      return e.tip;
    // Clipped label and hint get a line each. The hint test mirrors render's showsHint/ellipsize pair:
    // a hint counts as shown only when it is drawn and fits.
    List<String> lines = new ArrayList<>();
    int side = FrameStyle.checkboxSide(rowHeight);
    // This mirrors render's right - tx: (x + w - PAD - 1) - (x + PAD + side + BOX_TEXT).
    int room = w - 2 * PAD - 1 - side - BOX_TEXT;
    if (!e.counter.isEmpty())
      room -= TextMeasure.width(e.counter) + COUNTER_GAP;
    boolean hintShown = showsHint(row) && TextMeasure.width(e.hint) <= w - 2 * PAD - side - BOX_TEXT;
    // When the label fits and any hint is drawn in full, the component's tooltip applies.
    if (TextMeasure.width(e.label) <= room && (e.hint.isEmpty() || hintShown))
      return super.tooltipAt(mx, my);
    lines.add(e.label);
    if (!e.hint.isEmpty() && !hintShown)
      lines.add(e.hint);
    return lines;
  }

  /** Left-click a row: fires {@code onClick} with its index and a click sound — an off or empty row stays silent. */
  @Override
  public boolean mouseClicked(double mx, double my, int button) {
    if (!visible() || button != 0 || !isOver(mx, my))
      return false;
    int row = rowAt(my);
    if (!clickable(row))
      return false;
    // The clicked row becomes the cursor, so keyboard moves continue from it.
    cursor = row;
    BaseComponent.click();
    onClick.accept(row);
    return true;
  }

  @Override
  protected boolean navigable() {
    return onClick != null && active();
  }

  @Override
  protected void enter(boolean forward) {
    // A cursor that is still clickable is kept. Otherwise focus entering forward starts at the
    // first clickable row and entering backward starts at the last.
    if (!clickable(cursor))
      cursor = step(forward ? -1 : entries.size(), forward ? 1 : -1);
  }

  /**
   * The search begins one step past from. If it finds nothing, it stays on from when that is a
   * valid index, else -1, so a move held at an edge returns the cursor unchanged.
   */
  int step(int from, int dir) {
    for (int i = from + dir; i >= 0 && i < entries.size(); i += dir) {
      if (clickable(i))
        return i;
    }
    return valid(from) ? from : -1;
  }

  @Override
  protected boolean activate() {
    if (!clickable(cursor))
      return false;
    BaseComponent.click();
    onClick.accept(cursor);
    return true;
  }

  /**
   * {@code UP}/{@code DOWN} skip off rows, {@code HOME}/{@code END} find the ends, {@code Enter}/{@code Space}
   * fire {@code onClick} with the cursor row — or return false, a move held at an edge consuming nothing.
   * {@code shift} is ignored.
   */
  @Override
  public boolean keyPressed(InputKey key, boolean shift) {
    // Without a handler, while inactive, or with no rows, no key is consumed.
    if (onClick == null || !active() || entries.isEmpty())
      return false;
    switch (key) {
      case UP -> {
        int next = step(cursor, -1);
        if (next == cursor)
          return false;
        cursor = next;
      }
      case DOWN -> {
        int next = step(cursor, 1);
        if (next == cursor)
          return false;
        cursor = next;
      }
      // With no clickable row, HOME and END leave the cursor at -1.
      case HOME -> cursor = step(-1, 1);
      case END -> cursor = step(entries.size(), -1);
      case ENTER, SPACE -> {
        return activate();
      }
      default -> {
        return false;
      }
    }
    return true;
  }

  /** The cursor's row block, or the whole component when there is no cursor. */
  @Override
  protected Box focusBox() {
    if (valid(cursor))
      return new Box("row", x, rowY(cursor), w, blockHeight(cursor));
    return super.focusBox();
  }
}
