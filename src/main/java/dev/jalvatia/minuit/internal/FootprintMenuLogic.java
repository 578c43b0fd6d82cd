package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.footprint.FootprintGrid;
import dev.jalvatia.minuit.footprint.FootprintRules;
import dev.jalvatia.minuit.footprint.Outcome;
import dev.jalvatia.minuit.footprint.Piece;
import dev.jalvatia.minuit.footprint.Size;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.function.Consumer;

/**
 * The transactions the N-by-M footprint menus run on, independent of any container. A click maps
 * to a cell, the logic decides what grabs, puts, merges, swaps, quick-moves - and writes the
 * result back to the container through {@link Stacks}.
 *
 * <p>Each piece lives on its anchor cell; the grid is rebuilt from the anchor cells for every
 * transaction.
 */
public final class FootprintMenuLogic<S> {

    /** A turn button: clicking it flips the carried piece instead of grabbing anything. */
    public static final int TURN = 0x7F00;

    /**
     * The container seam the logic runs on: every method is one cell or one stack. Turned bits
     * live here too - the grid reads them.
     */
    public interface Stacks<S> {
        S get(int cell);

        void set(int cell, S stack);

        S carried();

        void carried(S stack);

        boolean empty(S stack);

        int count(S stack);

        int max(S stack);

        /** same stack, count replaced. */
        S withCount(S stack, int count);

        /** Are two stacks the same thing, ignoring count? */
        boolean same(S a, S b);

        boolean turned(int cell);

        void turned(int cell, boolean on);

        boolean carriedTurned();

        void carriedTurned(boolean on);
    }

    private final int cols;
    private final int rows;
    private final FootprintRules<S> rules;
    private final Stacks<S> stacks;
    private final boolean[] blocked;

	/**
	 * Turning is allowed until turning(false) is called.
	 */
	private boolean turning = true;

	public FootprintMenuLogic(int cols, int rows, FootprintRules<S> rules, Stacks<S> stacks) {
		this.cols = cols;
		this.rows = rows;
		this.stacks = stacks;
		this.blocked = new boolean[cols * rows];

		// the given rules, except that a stack merges onto a placed one of the same kind
		// while that one is below its max
		this.rules = new FootprintRules<>() {
			public Size size(S s) {
				return rules.size(s);
			}

			public boolean accepts(S s) {
				return rules.accepts(s);
			}

			public boolean turns(S s) {
				return rules.turns(s);
			}

			public boolean stacks(S held, S placed) {
				return FootprintMenuLogic.this.stacks.same(held, placed)
						&& FootprintMenuLogic.this.stacks.count(placed) < FootprintMenuLogic.this.stacks.max(placed);
			}
		};
	}

    public int cells() {
        return cols * rows;
    }

    /**
     * Whether pieces may be turned in this menu.
     *
     * @param on whether turning is allowed
     * @return this logic, for chaining
     */
    public FootprintMenuLogic<S> turning(boolean on) {
        turning = on;
        return this;
    }

    /** Mark a cell as blocked in the grids this logic builds. */
    public FootprintMenuLogic<S> block(int col, int row, boolean on) {
        // Cells are row-major: cell = row * cols + col.
        blocked[row * cols + col] = on;
        return this;
    }

    /**
     * Rebuild the grid from the containers: all state lives on anchor cells.
     */
    public FootprintGrid<S> grid() {
        // Empty stacks are given to the grid as null so their cells count as free. Whatever the
        // rebuild cannot keep is dropped here; only settle hands it on.
        return FootprintGrid.rebuild(fresh(), cell -> {
            S stack = stacks.get(cell);
            return stacks.empty(stack) ? null : stack;
        }, turnedBits(), piece -> {});
    }

    /** Rebuild and write back. Whatever the rebuild cannot keep is handed to {@code overflow}. */
    public void settle(S empty, Consumer<S> overflow) {
        List<S> out = new ArrayList<>();
        // snapshot: rebuild reads cells itself
        List<S> old = new ArrayList<>();
        for (int i = 0; i < cells(); i++) old.add(stacks.get(i));

		FootprintGrid<S> g = FootprintGrid.rebuild(fresh(),
				c -> stacks.empty(old.get(c)) ? null : old.get(c), turnedBits(), out::add);

        for (int i = 0; i < cells(); i++) {
            Piece<S> piece = g.pieceAtAnchor(i);
            S want = piece == null ? empty : piece.item();
            // Compares references, so only cells whose stack object changed are written.
            if (old.get(i) != want) {
                stacks.set(i, want);
            }
            // turn bits live on anchor cells: a moved piece keeps its own
            stacks.turned(i, piece != null && piece.turned());
        }

        // Overflow is handed on only after every cell has been written back.
        out.forEach(overflow);
    }

	/**
	 * The anchor of the piece covering a cell, or {@code -1} when there is none.
	 */
	public int anchorOf(int cell) {
		int owner = grid().ownerAt(cell % cols, cell / cols);
		// Folds the blocked marker -2 and any other negative owner into -1.
		return Math.max(owner, -1);
	}

    /**
     * Handle a click on a cell. With an empty cursor, left picks up the whole piece and right
     * picks up half (rounded up). With a carried stack, left gives all of it and right gives one,
     * placing, merging or swapping as the grid decides.
     *
     * @return whether the click did anything
     */
    public boolean click(int cell, boolean right) {
        FootprintGrid<S> g = grid();
		S carried = stacks.carried();
		int col = cell % cols;
		int row = cell / cols;

		if (stacks.empty(carried)) {
			// pick up from the piece covering the cell
			int anchor = g.ownerAt(col, row);
			if (anchor < 0) {
				return false;
			}
			Piece<S> piece = g.pieceAtAnchor(anchor);
			int count = stacks.count(piece.item());
			// For example right-clicking a 5-stack takes 3 and leaves 2; a 1-stack is taken whole.
			int take = right ? (count + 1) / 2 : count; // half, rounded up
			stacks.carried(stacks.withCount(piece.item(), take));
			stacks.carriedTurned(piece.turned());
			if (take == count) {
				// The whole stack was taken, so the anchor goes to count 0 and loses its turn bit;
				// the freed cell keeps no old turn.
				stacks.set(anchor, stacks.withCount(piece.item(), 0));
				stacks.turned(anchor, false);
			} else {
				stacks.set(anchor, stacks.withCount(piece.item(), count - take));
			}
			return true;
		}

        // the carried piece is evaluated in its current turn
        boolean turned = stacks.carriedTurned();
        Outcome outcome = g.evaluate(carried, turned, col, row);
		int held = stacks.count(carried);
		int give = right ? 1 : held;

        switch (outcome.kind()) {
            case PLACE -> {
                // A placed piece anchors on the clicked cell and takes the cursor's turn.
                stacks.set(cell, stacks.withCount(carried, give));
				stacks.turned(cell, turned);
				carry(carried, held - give, turned);
				return true;
			}
			case MERGE -> {
				// only what fits under the target's max moves; the rest stays on the cursor
				S target = g.pieceAtAnchor(outcome.other()).item();
				int have = stacks.count(target);
				// For example give 10 onto 60 of max 64 adds 4, and 6 stay on the cursor.
				int add = Math.min(give, stacks.max(target) - have);
				stacks.set(outcome.other(), stacks.withCount(target, have + add));
				carry(carried, held - add, turned);
				return true;
			}
			case SWAP -> {
				// the swapped-away piece goes to the cursor with its turn
				Piece<S> other = g.pieceAtAnchor(outcome.other());
				// A swap moves the whole carried stack, even on a right click.
				stacks.set(outcome.other(), stacks.withCount(other.item(), 0));
				stacks.turned(outcome.other(), false);
				stacks.set(cell, carried);
				stacks.turned(cell, turned);
				stacks.carried(other.item());
				stacks.carriedTurned(other.turned());
				return true;
			}
			default -> {
				return false;
			}
		}
	}

    private void carry(S stack, int left, boolean turned) {
        // The count never goes below 0, and the turn is kept only while something is still
        // carried.
        stacks.carried(stacks.withCount(stack, Math.max(left, 0)));
		stacks.carriedTurned(left > 0 && turned);
	}

    /**
     * A hotbar-swap click: the piece covering the cell goes to the hotbar and the hotbar stack
     * takes its place, if it fits there.
     *
     * @return the hotbar stack's new content, or the original stack when the swap was refused
     */
    public S hotbarSwap(int cell, S hotbar) {
        FootprintGrid<S> g = grid();
        int anchor = g.ownerAt(cell % cols, cell / cols);
        // -2 marks a blocked cell; -1 is a free one.
        if (anchor == -2) {
            return hotbar; // blocked cell
        }
        // Removed from this local grid only, so the evaluate below sees the piece's cells as free.
        // The containers change only through the set below.
        Piece<S> piece = anchor >= 0 ? g.remove(anchor) : null;
        boolean empty = stacks.empty(hotbar);
        if (piece == null && empty) {
            return hotbar;
        }
        // an empty free cell gets the hotbar stack alone; a piece is pulled out first, its cell
        // is then free again
        int at = piece == null ? cell : anchor;
        boolean turned = false;
        if (!empty) {
            // the hotbar stack takes the pulled piece's turn when it can turn
            turned = piece != null && piece.turned() && turning && rules.turns(hotbar);
            // Only a plain placement is accepted; a merge or swap outcome refuses the swap and
            // nothing is written.
            if (g.evaluate(hotbar, turned, at % cols, at / cols).kind() != Outcome.Kind.PLACE) {
                return hotbar;
            }
        }
        // With an empty hotbar stack the anchor is emptied with a count-0 copy of the piece.
        stacks.set(at, empty ? stacks.withCount(piece.item(), 0) : hotbar);
		stacks.turned(at, turned);
		return piece == null ? stacks.withCount(hotbar, 0) : piece.item();
	}

    /**
     * Shift-click quick-move: merge into matching stacks first, then place what is left on the
     * first free spot the grid finds.
     *
     * @return what remains in the stack when nothing more can move
     */
    public S quickMoveInto(S stack) {
        FootprintGrid<S> g = grid();
        int left = stacks.count(stack);

		// Merges in anchor order, counting from the grid built at the start.
		for (int i = 0; i < cells() && left > 0; i++) {
			Piece<S> piece = g.pieceAtAnchor(i);
			if (piece == null || !rules.stacks(stack, piece.item())) {
				continue;
			}
			int have = stacks.count(piece.item());
			int add = Math.min(left, stacks.max(piece.item()) - have);
			stacks.set(i, stacks.withCount(piece.item(), have + add));
			left -= add;
		}
		if (left > 0) {
			// At most one spot and one max per call: 100 with max 64 and no merges places 64 and
			// returns 36.
			Piece<S> spot = g.findSpot(stack, true);
			if (spot != null) {
				int put = Math.min(left, stacks.max(stack));
				int at = spot.row() * cols + spot.col();
				stacks.set(at, stacks.withCount(stack, put));
				stacks.turned(at, spot.turned());
				left -= put;
			}
		}
		return stacks.withCount(stack, left);
	}

    /**
     * A menu button: only the turn button does anything.
     *
     * @return whether it turned anything
     */
    public boolean clickButton(int id) {
        if (id != TURN) {
            return false;
        }
        S carried = stacks.carried();
        // Flips only when something is carried, turning is allowed here, and the rules let that
        // stack turn.
        if (stacks.empty(carried) || !turning || !rules.turns(carried)) {
            return false;
        }
        stacks.carriedTurned(!stacks.carriedTurned());
        return true;
    }

	private FootprintGrid<S> fresh() {
		// A new grid per transaction, with this logic's blocked cells copied in.
		FootprintGrid<S> g = new FootprintGrid<>(cols, rows, rules).turning(turning);
		for (int i = 0; i < blocked.length; i++) {
			if (blocked[i]) {
				g.block(i % cols, i / cols, true);
			}
		}
		return g;
	}

	private long[] turnedBits() {
		BitSet bits = new BitSet(cells());
		for (int i = 0; i < cells(); i++) {
			if (stacks.turned(i)) {
				bits.set(i);
			}
		}
		// toLongArray drops trailing zero words, so with no turned cell the array is empty.
		return bits.toLongArray();
	}
}
