package dev.jalvatia.minuit.server;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.footprint.FootprintRules;
import dev.jalvatia.minuit.internal.FootprintMenuLogic;

import java.util.BitSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * A grid surface's menu half: slot clicks, hotbar swaps and shift-clicks, handed to
 * {@link FootprintMenuLogic}.
 *
 * <p>The grid's slots must be consecutive menu slots; {@code first} is the menu slot index
 * of cell {@code 0}.
 */
@Incubating
public final class FootprintMenus {

    /** Returned by {@link #clicked} when the grid handled the click itself. */
    public static final int HANDLED = Integer.MIN_VALUE;
    public static final int TURN = 0x7f00;

    private final int first;
    private final List<Slot> cells;
    private final int[] words;
    private final ContainerData data;
    private final FootprintMenuLogic<ItemStack> logic;
    private IntFunction<Slot> hotbar = i -> null;

    public FootprintMenus(int cols, int rows, FootprintRules<ItemStack> rules, int firstSlot,
            List<Slot> cells, Supplier<ItemStack> carried, Consumer<ItemStack> setCarried) {

        // Needs exactly one slot per cell. A 9 by 3 grid needs 27 slots.
        if (cells.size() != cols * rows) {
            throw new IllegalArgumentException(cells.size() + " slots for " + cols + " by " + rows + " cells");
        }
        this.first = firstSlot;
        this.cells = cells;

        // One turned bit per cell in 16-bit words, plus a last word for the carried stack.
        this.words = new int[(cols * rows + 15) / 16 + 1];
        int[] table = words;
        data = new ContainerData() {
            public int get(int i) { return table[i]; }
            // Keeps each word within 16 bits, matching the 16 cells packed into it.
            public void set(int i, int value) { table[i] = value & 0xffff; }
            public int getCount() { return table.length; }
        };

        logic = new FootprintMenuLogic<>(cols, rows, rules, new FootprintMenuLogic.Stacks<>() {
            public ItemStack get(int cell) { return cells.get(cell).getItem(); }
            public void set(int cell, ItemStack stack) { cells.get(cell).set(stack); }
            public ItemStack carried() { return carried.get(); }
            public void carried(ItemStack stack) { setCarried.accept(stack); }
            public boolean empty(ItemStack stack) { return stack.isEmpty(); }
            public int count(ItemStack stack) { return stack.getCount(); }

            // The stack limit comes from the first cell's slot.
            public int max(ItemStack stack) { return cells.get(0).getMaxStackSize(stack); }
            // A count of zero or less gives EMPTY. Otherwise it returns a copy, leaving the
            // original stack untouched.
            public ItemStack withCount(ItemStack stack, int count) {
                if (count <= 0) return ItemStack.EMPTY;
                stack = stack.copy();
                stack.setCount(count);
                return stack;
            }
            public boolean same(ItemStack a, ItemStack b) {
                // Compares the two stacks at a count of one, so only the stack sizes may differ.
                // An empty first stack never matches.
                return !a.isEmpty() && ItemStack.matches(withCount(a, 1), withCount(b, 1));
            }

            public boolean turned(int cell) { return FootprintMenus.this.turned(cell); }
            public void turned(int cell, boolean on) { bit(cell, on); }
            public boolean carriedTurned() { return FootprintMenus.this.carriedTurned(); }
            // The last word holds the carried-stack flag, stored as exactly 0 or 1.
            public void carriedTurned(boolean on) { table[table.length - 1] = on ? 1 : 0; }
        });
    }

    /** Maps a hotbar button to its slot, for swap clicks. */
    public FootprintMenus hotbar(IntFunction<Slot> hotbar) {
        this.hotbar = hotbar;
        return this;
    }

    public FootprintMenus turning(boolean on) { logic.turning(on); return this; }
    public FootprintMenus block(int col, int row) { logic.block(col, row, true); return this; }

    /** The turned-bit words to sync to the client. */
    public ContainerData data() { return data; }

    // ── Bits ──────────────────────────────────────────────────────────────

    public boolean turned(int cell) { return (words[cell / 16] >> (cell % 16) & 1) != 0; }
    public boolean carriedTurned() { return words[words.length - 1] != 0; }
    private void bit(int cell, boolean on) {
        int m = 1 << (cell % 16);
        words[cell / 16] = on ? words[cell / 16] | m : words[cell / 16] & ~m;
    }

    /**
     * BitSet drops trailing zero words, so a grid with no turned cells yields an empty array.
     */
    public long[] turnedBits() {
        BitSet b = new BitSet();
        for (int i = 0; i < cells.size(); i++) if (turned(i)) b.set(i);
        return b.toLongArray();
    }

    /** Restores the turned bits, then settles the grid, passing what doesn't fit to {@code overflow}. */
    public void settle(long[] turnedBits, Consumer<ItemStack> overflow) {
        // Bits beyond the array's length read as false. Bits past the last cell are ignored.
        BitSet b = BitSet.valueOf(turnedBits);
        for (int i = 0; i < cells.size(); i++) bit(i, b.get(i));
        logic.settle(ItemStack.EMPTY, overflow);
    }

    // ── Clicks ────────────────────────────────────────────────────────────

    /**
     * Handles a click on a grid cell. Returns {@link #HANDLED} when the grid consumed it,
     * the anchor cell's menu slot for other click types, or {@code slot} unchanged outside
     * the grid.
     */
    public int clicked(int slot, int button, Enum<?> type) {
        // Slots outside first .. first + cells - 1 are returned unchanged for the menu to handle.
        int cell = slot - first;
        if (cell < 0 || cell >= cells.size()) return slot;
        String t = type.name();
        if ("PICKUP".equals(t)) {
            // A press of button 1 is passed to the logic as a flag.
            logic.click(cell, button == 1);
            return HANDLED;
        }
        if ("SWAP".equals(t)) {
            // A SWAP is swallowed even when no hotbar slot maps to the button.
            Slot bar = hotbar.apply(button);
            if (bar != null) {
                ItemStack had = bar.getItem();
                ItemStack now = logic.hotbarSwap(cell, had);
                // The hotbar slot is written only when the swap returns a different stack
                // instance.
                if (now != had) bar.set(now);
            }
            return HANDLED;
        }
        // Drags on the grid are swallowed.
        if ("QUICK_CRAFT".equals(t)) return HANDLED;
        // Other click types are redirected to the anchor cell's menu slot. A cell with no anchor
        // swallows the click.
        int anchor = logic.anchorOf(cell);
        return anchor < 0 ? HANDLED : first + anchor;
    }

    public boolean clickButton(int id) { return logic.clickButton(id); }

    /** Moves a shift-clicked stack into the grid. */
    public ItemStack quickMoveInto(ItemStack stack) { return logic.quickMoveInto(stack); }

    /** Whether the grid has a free place for {@code stack}. */
    public boolean fits(ItemStack stack) { return logic.grid().findFree(stack, true) >= 0; }
}
