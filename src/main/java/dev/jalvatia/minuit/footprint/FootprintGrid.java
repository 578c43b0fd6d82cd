package dev.jalvatia.minuit.footprint;

import java.util.Arrays;
import java.util.BitSet;
import java.util.function.Consumer;
import java.util.function.IntFunction;

/**
 * A grid of sized pieces: which cells hold what, whether a piece fits at a cell, and what a drop there means.
 *
 * <p>Multi-cell pieces are anchored at their top-left cell and occupy their whole w×h block. {@link #evaluate}
 * is the one answer to what a drop at a cell would do.
 *
 * <p>{@code T} is the caller's item; every placement question that depends on the domain is answered by the
 * {@link FootprintRules} passed in. Occupancy is flat arrays, so a full rebuild is a single walk over the cells.
 *
 * @param <T> the item carried
 */
public final class FootprintGrid<T> {

    /** Owner sentinel: empty cell. */
    public static final int FREE = -1;
    /** Owner sentinel: a blocked cell that no piece may use. */
    public static final int BLOCKED = -2;

    private final int cols;
    private final int rows;
    private final FootprintRules<T> rules;
    /** cell -> anchor cell index of the piece covering it, or a sentinel. */
    private final int[] owner;
    private final Piece<T>[] pieces;
    private boolean turning = true;

    public FootprintGrid(int cols, int rows, FootprintRules<T> rules) {
        if (cols < 1 || rows < 1) {
            throw new IllegalArgumentException("grid " + cols + "x" + rows);
        }
        this.cols = cols;
        this.rows = rows;
        this.rules = rules;
        this.owner = new int[cols * rows];
        Arrays.fill(owner, FREE);
        @SuppressWarnings("unchecked")
        Piece<T>[] empty = new Piece[cols * rows];
        this.pieces = empty;
    }

    public int cols() { return cols; }
    public int rows() { return rows; }

    /** Whether pieces may be turned to find a fit. */
    public FootprintGrid<T> turning(boolean on) {
        this.turning = on;
        return this;
    }

    public boolean turning() {
        return turning;
    }

    // --- shape  -------------------------------------------------------------

    /**
     * Marks or unmarks a cell as blocked. Refuses to block a cell a piece covers.
     */
    public FootprintGrid<T> block(int col, int row, boolean dead) {
        // idx throws on an out-of-range cell. Unblocking a free or occupied cell changes nothing.
        int i = idx(col, row);
        if (dead) {
            if (owner[i] >= 0) {
                throw new IllegalStateException("cell " + col + "," + row + " holds a piece");
            }
            owner[i] = BLOCKED;
        } else if (owner[i] == BLOCKED) {
            owner[i] = FREE;
        }
        return this;
    }

    // --- queries  -----------------------------------------------------------

    public int ownerAt(int col, int row) {
        return owner[idx(col, row)];
    }

    /** The piece covering a cell, or null on a free or blocked one. */
    public Piece<T> pieceAt(int col, int row) {
        int o = ownerAt(col, row);
        return o >= 0 ? pieces[o] : null;
    }

    public Piece<T> pieceAtAnchor(int anchor) {
        // This is non-null only at the exact anchor index. A cell that a piece merely covers
        // returns null.
        return pieces[anchor];
    }

    /**
     * Whether a footprint of this size lies inside the grid at {@code (col, row)} on free cells only.
     *
     * @param ignoreAnchor a piece being moved, so it doesn't block itself
     */
    public boolean fits(Size size, int col, int row, int ignoreAnchor) {
        // Check the bounds first so the loop below stays inside the owner array. Pass FREE as
        // ignoreAnchor to ignore nothing.
        if (col < 0 || row < 0 || col + size.w() > cols || row + size.h() > rows) {
            return false;
        }
        for (int y = row; y < row + size.h(); y++) {
            for (int x = col; x < col + size.w(); x++) {
                int o = owner[y * cols + x];
                if (o != FREE && o != ignoreAnchor) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * What dropping {@code item} at {@code (col, row)} in the given facing would mean. A drop is refused when the
     * rules refuse the item or the facing, when a cell lies off the grid or is blocked, or when more than one piece
     * is in the way; the refusing cells are reported in {@link Outcome#badCells()}.
     */
    public Outcome evaluate(T item, boolean turned, int col, int row) {
        Size whole = rules.size(item);
        Size size = turned ? whole.turned() : whole;
        BitSet cells = new BitSet();
        // A turn is refused if either the grid or the rules forbid it. Cells are still scanned so
        // the reply can report every bad cell.
        boolean refused = !rules.accepts(item) || (turned && (!turning || !rules.turns(item)));
        int other = FREE;
        boolean several = false;
        for (int dy = 0; dy < size.h(); dy++) {
            for (int dx = 0; dx < size.w(); dx++) {
                int x = col + dx;
                int y = row + dy;
                // Bits are row-major over the footprint as dropped. In a 3 x 2 footprint, dx 2 and
                // dy 1 is bit 5.
                int bit = dy * size.w() + dx;
                if (x < 0 || y < 0 || x >= cols || y >= rows) {
                    cells.set(bit);
                    refused = true;   // off the grid
                    continue;
                }
                int o = owner[y * cols + x];
                if (o == BLOCKED) {
                    cells.set(bit);
                    refused = true;   // blocked cell
                } else if (o >= 0) {
                    cells.set(bit);
                    // Two cells owned by different anchors mean more than one piece lies under the
                    // drop.
                    if (other != FREE && o != other) {
                        several = true;
                    }
                    other = o;
                }
            }
        }
        // Bad cells are reported only when the drop is blocked. Every other kind carries an empty
        // set.
        if (refused || several) {
            return new Outcome(Outcome.Kind.BLOCKED, col, row, FREE, cells);
        }
        if (other == FREE) {
            return new Outcome(Outcome.Kind.PLACE, col, row, FREE, new BitSet());
        }
        Outcome.Kind kind = rules.stacks(item, pieces[other].item())
                ? Outcome.Kind.MERGE
                : Outcome.Kind.SWAP;
        return new Outcome(kind, col, row, other, new BitSet());
    }

    /**
     * Finds the first free fit, scanning rows top to bottom and each row left to right, in the piece's own
     * facing, else turned when allowed. A piece the rules refuse never gets a spot.
     *
     * @return the piece and its position, null when nothing fits
     */
    public Piece<T> findSpot(T item, boolean allowTurn) {
        if (!rules.accepts(item)) {
            return null;
        }
        Size base = rules.size(item);
        Piece<T> p = scan(item, base, false);
        // The unturned facing always wins when both fit. A turn also needs allowTurn, the grid's
        // own switch and the rules.
        if (p == null && allowTurn && turning && rules.turns(item)) {
            p = scan(item, base, true);
        }
        return p;
    }

    /** Anchor cell index of the first free fit, or {@code -1} if nothing fits. */
    public int findFree(T item, boolean allowTurn) {
        Piece<T> p = findSpot(item, allowTurn);
        // FREE is -1, which is the value documented for no fit.
        return p == null ? FREE : p.row() * cols + p.col();
    }

    // Scans for a free fit in one facing.
    private Piece<T> scan(T item, Size base, boolean turn) {
        Size s = turn ? base.turned() : base;
        // The loop bounds keep the footprint inside the grid, so fits never fails on its edge
        // check here.
        for (int y = 0; y + s.h() <= rows; y++) {
            for (int x = 0; x + s.w() <= cols; x++) {
                if (fits(s, x, y, FREE)) {
                    return new Piece<>(item, x, y, base, turn);
                }
            }
        }
        return null;
    }

    // --- mutation -----------------------------------------------------------

    /**
     * Anchors {@code item} at {@code (col, row)}. Throws unless {@link #evaluate} says the drop is a plain
     * placement.
     */
    public void place(T item, int col, int row, boolean turned) {
        // A drop onto any piece, even a stackable one, counts as not PLACE and throws here.
        Outcome r = evaluate(item, turned, col, row);
        if (r.kind() != Outcome.Kind.PLACE) {
            throw new IllegalArgumentException("no room at " + col + "," + row + ": " + r.kind());
        }
        // The Piece keeps the unturned size and the turn flag. Its w() and h() give the footprint
        // actually marked.
        Piece<T> p = new Piece<>(item, col, row, rules.size(item), turned);
        int a = row * cols + col;
        pieces[a] = p;
        for (int y = row; y < row + p.h(); y++) {
            for (int x = col; x < col + p.w(); x++) {
                owner[y * cols + x] = a;
            }
        }
    }

    /** Takes the piece anchored at {@code anchor}, freeing every cell it held. */
    public Piece<T> remove(int anchor) {
        // The argument must be the anchor index. An out-of-range anchor throws, and a covered
        // non-anchor cell returns null.
        Piece<T> p = pieces[anchor];
        if (p == null) {
            return null;
        }
        pieces[anchor] = null;
        for (int y = p.row(); y < p.row() + p.h(); y++) {
            for (int x = p.col(); x < p.col() + p.w(); x++) {
                owner[y * cols + x] = FREE;
            }
        }
        return p;
    }

    // --- packed state  ------------------------------------------------------

    /** Which anchors hold a turned piece, one bit per cell. */
    public long[] turnedBits() {
        BitSet b = new BitSet(owner.length);
        for (int i = 0; i < pieces.length; i++) {
            if (pieces[i] != null && pieces[i].turned()) {
                b.set(i);
            }
        }
        // BitSet drops trailing zero words, so a grid with nothing turned yields an empty array.
        // valueOf reads that back as all clear.
        return b.toLongArray();
    }

    /**
     * Rebuilds a grid from anchor positions and turn bits, taking every size from the rules. An item that no
     * longer fits at its anchor goes to the first free spot; one that fits nowhere is handed to {@code overflow}.
     * {@code itemAtCell} returns the item anchored at a flat cell index, or null.
     */
    public static <T> FootprintGrid<T> rebuild(int cols, int rows, FootprintRules<T> rules,
                                                IntFunction<T> itemAtCell, long[] turnedBits,
                                                Consumer<T> overflow) {
        return rebuild(new FootprintGrid<>(cols, rows, rules), itemAtCell, turnedBits, overflow);
    }

    /** Variant that places the items into an existing, possibly pre-blocked grid. */
    public static <T> FootprintGrid<T> rebuild(FootprintGrid<T> grid, IntFunction<T> itemAtCell,
                                                long[] turnedBits, Consumer<T> overflow) {
        BitSet turned = BitSet.valueOf(turnedBits);
        // Cells are walked in index order, so earlier anchors claim space first. An item moved by
        // the fallback can take the spot of a later anchor, which is then pushed on as well.
        for (int i = 0; i < grid.cols * grid.rows; i++) {
            T item = itemAtCell.apply(i);
            if (item == null) {
                continue;
            }
            int col = i % grid.cols;
            int row = i / grid.cols;
            boolean turn = turned.get(i);
            if (grid.evaluate(item, turn, col, row).kind() == Outcome.Kind.PLACE) {
                grid.place(item, col, row, turn);
            } else {
                // The fallback may turn the item when the grid and rules allow it. An item the
                // rules refuse always ends in overflow.
                Piece<T> spot = grid.findSpot(item, true);
                if (spot != null) {
                    grid.place(item, spot.col(), spot.row(), spot.turned());
                } else {
                    overflow.accept(item);
                }
            }
        }
        return grid;
    }

    private int idx(int col, int row) {
        if (col < 0 || row < 0 || col >= cols || row >= rows) {
            throw new IndexOutOfBoundsException(col + "," + row);
        }
        return row * cols + col;
    }
}
