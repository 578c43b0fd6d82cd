package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.ItemView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.ToIntFunction;

/**
 * The stack held on the cursor and the click rules that move stacks between it and a
 * table of slots: a click picks a stack up, sets it down, merges it into the slot or
 * swaps the two; shift-clicks fill configured target slots, merges first and empty slots
 * after; the number keys trade with the hotbar and the drop key throws. Pressing with a
 * stack in hand starts a drag: a drag over one slot acts as a click, a drag over several
 * spreads the held stack across them. A double-click gathers stacks of the held item.
 *
 * <p>Slots bound to grid and slot components are repainted after every change; while a
 * spread is in progress they show the counts it would leave, and the carried stack shows
 * what would stay in the hand.
 */
@Incubating
public final class StackHand {
  /** An item id and a count of at least one. */
  public record Stack(String id, int count) {
    public Stack {
      // Every Stack holds an id and at least one item. A slot with nothing in it is null, never a
      // zero-count stack.
      if (id == null || count < 1) throw new IllegalArgumentException(id + " x" + count);
    }
    /** This id at another count; zero or below is the stack falling out of the slot. */
    Stack withCount(int amount) { return amount < 1 ? null : new Stack(id, amount); }
  }

  private final Stack[] slots;
  /** Maximum stack size per item id. */
  private final ToIntFunction<String> maxOf;
  private final List<Runnable> views = new ArrayList<>();

  private interface Locator { int slotAt(double mx, double my); }
  private final List<Locator> places = new ArrayList<>();

  /** Per slot, the slots a shift-click moves its stack into. */
  private final int[][] targets;
  private int[] menuOrder;
  private int hotbarFirst = -1;
  private Stack carried;
  /** Whether a press is waiting for its release. */
  private boolean pressed;
  private boolean skipRelease;
  private boolean doubleClick;
  private int lastSlot = -1, lastButton = -1;
  private long lastTime;
  private int[] hotbarKeys = {49, 50, 51, 52, 53, 54, 55, 56, 57};
  private int dropKey = 81;
  private boolean dragging;
  private int dragButton;
  private final Set<Integer> dragSlots = new LinkedHashSet<>();

  /** A table of {@code size} slots where every item stacks to 64. */
  public StackHand(int size) { this(size, id -> 64); }

  /**
   * A table of {@code size} slots refusing placement past {@code maxOf(id)}. Until a
   * container layout is set, double-click gathers in plain slot order.
   */
  public StackHand(int size, ToIntFunction<String> maxOf) {
    slots = new Stack[size];
    // A slot without targets stays null, and quickMove refuses it.
    targets = new int[size][];
    this.maxOf = maxOf;
  }

  /**
   * One call for the ordinary container menu: container slots shift-click into the
   * player inventory from its last slot back, inventory slots into the container, the
   * hotbar starts at {@code inventoryFirst}, and double-click gathers from the container
   * first and the inventory after.
   */
  @Incubating
  public StackHand containerOver(int containerFirst, int containerSize, int inventoryFirst) {
    int[] container = range(containerFirst, containerSize);
    // Main rows first (inventoryFirst + 9 .. + 35), then the hotbar (inventoryFirst .. + 8). With
    // inventoryFirst 27 that is 36..62, then 27..35.
    int[] inventory = new int[36];
    for (int i = 0; i < 27; i++) inventory[i] = inventoryFirst + 9 + i;
    for (int i = 0; i < 9; i++) inventory[27 + i] = inventoryFirst + i;
    // Reversed, so a shift-click out of the container tries the last hotbar slot first.
    int[] back = new int[36];
    for (int i = 0; i < 36; i++) back[i] = inventory[35 - i];
    moves(containerFirst, containerFirst + containerSize - 1, back);
    moves(inventoryFirst, inventoryFirst + 35, container);
    menuOrder = new int[containerSize + 36];
    System.arraycopy(container, 0, menuOrder, 0, containerSize);
    System.arraycopy(inventory, 0, menuOrder, containerSize, 36);
    return hotbar(inventoryFirst);
  }

  /** Where a shift-click off these slots goes: merges first, fresh slots first-fit after. */
  public StackHand moves(int first, int last, int... into) {
    // Every slot in the range shares the one array.
    for (int i = first; i <= last; i++) targets[i] = into;
    return this;
  }

  /** The first of the nine slots the number keys swap with. */
  public StackHand hotbar(int first) { hotbarFirst = first; return this; }

  private static int[] range(int first, int n) {
    int[] out = new int[n];
    for (int i = 0; i < n; i++) out[i] = first + i;
    return out;
  }

  public int size() { return slots.length; }
  public Stack get(int slot) { return slots[slot]; }
  /**
   * Only set repaints; carried(Stack) does not.
   */
  public StackHand set(int slot, Stack stack) { slots[slot] = stack; refresh(); return this; }
  public Stack carried() { return carried; }
  public StackHand carried(Stack stack) { carried = stack; return this; }

  /** Button 0 grabs or places a whole stack, 1 takes half or places one; other buttons
   *  are ignored. True when anything moved. */
  public boolean click(int slot, int button) {
    if (button != 0 && button != 1) return false;
    var in = slots[slot];
    var hand = carried;
    if (in == null && hand == null) return false;
    if (hand == null) {
      // A right click takes the larger half: 5 leaves 2 in the slot and 3 in the hand. A single
      // item empties the slot.
      int take = button == 0 ? in.count() : (in.count() + 1) / 2;
      carried = in.withCount(take);
      slots[slot] = in.withCount(in.count() - take);
    } else if (in == null) {
      int put = button == 0 ? Math.min(hand.count(), maxOf.applyAsInt(hand.id())) : 1;
      slots[slot] = hand.withCount(put);
      carried = hand.withCount(hand.count() - put);
    } else if (in.id().equals(hand.id())) {
      int room = maxOf.applyAsInt(in.id()) - in.count();
      // Room is clamped at 0 for a slot already above the cap. A refused merge returns without
      // repainting.
      int put = Math.min(button == 0 ? hand.count() : 1, Math.max(room, 0));
      if (put == 0) return false;
      slots[slot] = in.withCount(in.count() + put);
      carried = hand.withCount(hand.count() - put);
    } else {
      // Different ids trade places whole.
      slots[slot] = hand;
      carried = in;
    }
    refresh();
    return true;
  }

  /** Shift-click: fill this slot's targets in order — merges up to the cap, then empty
   *  slots — refusing the click whole when nothing would move. */
  public boolean quickMove(int slot) {
    var in = slots[slot];
    int[] into = targets[slot];
    if (in == null || into == null) return false;
    int max = maxOf.applyAsInt(in.id()), left = in.count();
    for (int t : into) {
      var there = slots[t];
      // First pass merges only; t != slot keeps the stack from merging into itself.
      if (left > 0 && t != slot && there != null && there.id().equals(in.id()) && there.count() < max) {
        int put = Math.min(left, max - there.count());
        slots[t] = there.withCount(there.count() + put);
        left -= put;
      }
    }
    for (int t : into) {
      // The whole remainder goes into the first empty target.
      if (left > 0 && t != slot && slots[t] == null) { slots[t] = in.withCount(left); left = 0; }
    }
    // Nothing moved, so the slot is left as it was.
    if (left == in.count()) return false;
    slots[slot] = in.withCount(left);
    refresh();
    return true;
  }

  /** The number row: trade hot bar slot {@code key} with {@code slot}, empties included. */
  public boolean swap(int slot, int key) {
    // Refused while holding a stack or before a hotbar is set; key must be 0..8.
    if (carried != null || hotbarFirst < 0 || key < 0 || key > 8) return false;
    int bar = hotbarFirst + key;
    if (bar == slot || (slots[slot] == null && slots[bar] == null)) return false;
    var in = slots[slot];
    slots[slot] = slots[bar];
    slots[bar] = in;
    refresh();
    return true;
  }

  /** The drop key: drop one, or the whole stack when {@code all}; false when nothing dropped. */
  public boolean throwFrom(int slot, boolean all) {
    var in = slots[slot];
    if (carried != null || in == null) return false;
    slots[slot] = all ? null : in.withCount(in.count() - 1);
    refresh();
    return true;
  }

  /** Double-click: gather stacks of the held id into the hand in menu order, short
   *  stacks first and full ones after, up to the cap. False when nothing moved. */
  public boolean pickAll(int slot) {
    var hand = carried;
    // Gathers only when the clicked slot is empty.
    if (hand == null || slots[slot] != null) return false;
    int max = maxOf.applyAsInt(hand.id()), have = hand.count();
    int[] order = menuOrder != null ? menuOrder : range(0, slots.length);
    // Short stacks are taken before full ones. With a cap of 64, a hand of 10 and stacks of 64
    // then 30, pass 0 takes 30 (hand 40) and pass 1 takes 24 from the full stack.
    for (int pass = 0; pass < 2; pass++) {
      for (int i : order) {
        var s = slots[i];
        if (have >= max || s == null || !s.id().equals(hand.id())) continue;
        if (pass == 0 && s.count() == max) continue;
        int take = Math.min(max - have, s.count());
        slots[i] = s.withCount(s.count() - take);
        have += take;
      }
    }
    if (have == hand.count()) return false;
    carried = hand.withCount(have);
    refresh();
    return true;
  }

  /**
   * A button going down over {@code slot}. Two presses of one button on one slot within
   * 250 ms arm a double-click. With an empty hand the press clicks (or shift-moves) at
   * once; with a stack in hand it starts a drag. {@code shift} is read by the caller.
   */
  public void press(int slot, int button, boolean shift, long now) {
    if (button != 0 && button != 1) return;
    // Only the same slot and the same button within 250 ms of the last press counts.
    doubleClick = slot == lastSlot && now - lastTime < 250 && button == lastButton;
    skipRelease = false;
    pressed = true;
    // A press during a drag neither clicks nor restarts it; its button is checked at release.
    if (!dragging) {
      if (carried == null) {
        if (shift) quickMove(slot); else click(slot, button);
        // The press already acted, so the matching release must not act again.
        skipRelease = true;
      } else {
        dragging = true;
        dragButton = button;
        dragSlots.clear();
      }
    }
    lastSlot = slot;
    lastTime = now;
    lastButton = button;
  }

  /** The cursor passing over {@code slot} mid-drag: count it once, while the hand can
   *  still feed it. A repeat, a missing slot or a slot of another item adds nothing. */
  public void drag(int slot) {
    var hand = carried;
    // Each counted slot needs at least one item, so a hand of 3 covers at most 3 slots.
    if (!dragging || slot < 0 || hand == null || hand.count() <= dragSlots.size()) return;
    var there = slots[slot];
    // add is false for a repeat, so a repeat does not repaint.
    if ((there == null || there.id().equals(hand.id())) && dragSlots.add(slot)) refresh();
  }

  /** A button coming up. A double-click gathers and ends the gesture; releasing a
   *  different button than the drag's cancels the drag; a drag over one slot clicks it
   *  and over several spreads; otherwise a held stack is clicked into {@code slot}. */
  public void release(int slot, int button, boolean shift) {
    if (!pressed) return;
    if (doubleClick && slot >= 0 && button == 0) {
      pickAll(slot);
      // a finished double-click does not arm the next one
      doubleClick = false;
      // Clearing lastSlot stops a third press from pairing with the second.
      lastSlot = -1;
      endGesture();
      return;
    }
    // The gesture stays pressed, and skipRelease makes the drag button's own release just end it.
    if (dragging && dragButton != button) {
      dragging = false;
      dragSlots.clear();
      skipRelease = true;
      refresh();
      return;
    }
    if (skipRelease) {
      // the press already acted
      endGesture();
      return;
    }
    // A drag that touched one slot acts as a click with the drag's button.
    if (dragging && dragSlots.size() == 1) {
      click(dragSlots.iterator().next(), dragButton);
    } else if (dragging && !dragSlots.isEmpty()) {
      spread(dragButton);
    } else if (carried != null && slot >= 0) {
      if (shift) quickMove(slot); else click(slot, button);
    }
    // Clearing lastTime keeps the next press from arming a double-click.
    if (carried == null) lastTime = 0; // the hand emptied: the next press starts clean
    endGesture();
  }

  /** Ends the gesture, repainting when a spread preview was showing. */
  private void endGesture() {
    // Read before the fields below are cleared.
    boolean shown = dragging && dragSlots.size() > 1;
    pressed = false;
    skipRelease = false;
    dragging = false;
    dragSlots.clear();
    if (shown) refresh();
  }

  /** A drag across more than one slot with a stack in hand. */
  private boolean spreading() { return dragging && dragSlots.size() > 1 && carried != null; }

  /** The count slot {@code t} would hold after the spread: button 0 shares the hand
   *  evenly, button 1 places one, never past the item's cap. */
  private int placed(int t, int button) {
    var hand = carried;
    // Left click splits evenly, rounding down: 10 over 3 slots gives 3 each, and 1 stays in hand.
    // A slot holding 62 with a cap of 64 ends at 64.
    int each = button == 0 ? hand.count() / dragSlots.size() : 1;
    var there = slots[t];
    return Math.min(each + (there == null ? 0 : there.count()), maxOf.applyAsInt(hand.id()));
  }

  /** What would stay in the hand after the spread in progress; {@code null} when all of it
   *  would be placed. */
  private Stack carriedShown() {
    if (!spreading()) return carried;
    int left = carried.count();
    for (int t : dragSlots) {
      int to = placed(t, dragButton);
      var there = slots[t];
      // Only the amount actually added leaves the hand.
      left -= to - (there == null ? 0 : there.count());
    }
    // Leftover 0 gives null.
    return carried.withCount(left);
  }

  /** The stack shown in a slot, with the count a spread in progress would leave. */
  private Stack shown(int slot) {
    return spreading() && dragSlots.contains(slot) ? carried.withCount(placed(slot, dragButton)) : slots[slot];
  }

  /** Hand each touched slot its share and keep the remainder. */
  private void spread(int button) {
    var hand = carried;
    int left = hand.count();
    int[] now = new int[slots.length];
    for (int t : dragSlots) now[t] = placed(t, button);
    for (int t : dragSlots) {
      var there = slots[t];
      int had = there == null ? 0 : there.count();
      if (now[t] > 0) {
        slots[t] = hand.withCount(now[t]);
        left -= now[t] - had;
      }
    }
    // Null when the whole hand was placed.
    carried = hand.withCount(left);
    refresh();
  }

  /** The slot under the cursor across every bound place, or -1. */
  public int slotAt(double mx, double my) {
    // Places are tried in bind order, and the first hit wins.
    for (var place : places) {
      int slot = place.slotAt(mx, my);
      if (slot >= 0) return slot;
    }
    return -1;
  }

  /** A drag event from the host: the slot under the cursor joins the drag. */
  public void mouseDragged(double mx, double my) { drag(slotAt(mx, my)); }

  /** The matching release — the held shift read here and passed to {@code release}. */
  public void mouseReleased(double mx, double my, int button) {
    release(slotAt(mx, my), button, BaseComponent.heldKeys().shift());
  }

  /** Re-points the nine hotbar keys and the drop key; the defaults are the codes of
   *  '1' to '9' and 'Q'. */
  public StackHand keys(int[] hotbar, int drop) {
    // Exactly nine codes are required; the array is cloned.
    if (hotbar.length != 9) throw new IllegalArgumentException("nine hotbar keys, got " + hotbar.length);
    hotbarKeys = hotbar.clone();
    dropKey = drop;
    return this;
  }

  /** The hotbar keys and the drop key, over the slot under the cursor; true when the key
   *  is one of them and a slot is under the cursor. */
  public boolean keyPressed(double mx, double my, int keyCode) {
    int slot = slotAt(mx, my);
    if (slot < 0) return false;
    for (int i = 0; i < hotbarKeys.length; i++) {
      if (hotbarKeys[i] == keyCode) {
        swap(slot, i);
        // The key counts as handled even when the swap is refused.
        return true;
      }
    }
    if (keyCode == dropKey) {
      // Ctrl throws the whole stack; otherwise one item.
      throwFrom(slot, BaseComponent.heldKeys().ctrl());
      return true;
    }
    return false;
  }

  /** A bound slot's press, with shift and the time read here. */
  private void pressed(int slot, int button) {
    press(slot, button, BaseComponent.heldKeys().shift(), BaseComponent.clock().getAsLong());
  }

  /** A stack as the slot draws it; {@code null} for an empty slot. */
  private static ItemView view(Stack stack) {
    return stack == null ? null : ItemView.of(stack.id(), stack.count());
  }

  public ItemView view(int slot) { return view(slots[slot]); }

  /**
   * Wire a grid band: its {@code rows * cols} cells are {@code first, first+1, …}.
   * Binding also seeds the cells with the current table.
   */
  public StackHand bind(SlotGridComponent grid, int first) {
    int cells = grid.rows * grid.cols;
    grid.onClick((cell, button) -> click(first + cell, button));
    grid.onPress((cell, button) -> pressed(first + cell, button));
    places.add((mx, my) -> {
      // A hidden or inactive grid reports no slot.
      int cell = grid.visible() && grid.active() ? grid.cellAt(mx, my) : -1;
      return cell < 0 ? -1 : first + cell;
    });
    views.add(() -> {
      for (int i = 0; i < cells; i++) {
        var v = view(shown(first + i));
        grid.item(i, v, v == null ? 0 : v.count());
        grid.dragged(i, spreading() && dragSlots.contains(first + i));
      }
    });
    refresh();
    return this;
  }

  public StackHand bind(SlotComponent well, int slot) {
    well.onClick(button -> click(slot, button));
    well.onPress(button -> pressed(slot, button));
    places.add((mx, my) -> well.visible() && well.active() && well.isOver(mx, my) ? slot : -1);
    views.add(() -> {
      well.item(view(shown(slot)));
      well.dragged(spreading() && dragSlots.contains(slot));
    });
    refresh();
    return this;
  }

  /**
   * Wire a whole inventory block: the hot bar takes {@code first .. first+8} and the 27
   * slots above take the rest.
   */
  public StackHand bind(PlayerInventoryComponent inventory, int first) {
    // Hotbar is first .. first + 8; the rows are first + 9 .. first + 35.
    bind(inventory.hotbar, first);
    return bind(inventory.rows, first + 9);
  }

  /** Draws the carried stack at the cursor, as it would be after a spread in progress. */
  public void drawCarried(Draw d, int mx, int my) {
    var hand = carriedShown();
    if (hand == null && spreading()) {
      // the whole hand would be placed: keep showing the item, with a count of zero
      var whole = view(carried);
      // Drawn 8 pixels up and left of the cursor, the same as a normal carried stack.
      d.item(whole, mx - 8, my - 8);
      d.nextLayer(); // decorations draw above the item
      d.itemDecorations(whole, mx - 8, my - 8, "0");
      return;
    }
    var v = view(hand);
    if (v == null) return;
    d.item(v, mx - 8, my - 8);
    d.nextLayer(); // decorations draw above the item
    d.itemDecorations(v, mx - 8, my - 8);
  }

  private void refresh() { for (var view : views) view.run(); }
}
