package dev.jalvatia.minuit.footprint;

import java.util.BitSet;

/**
 * What one drop means, as answered by {@link FootprintGrid#evaluate}.
 *
 * <p>{@code other} is the anchor of the covered piece, or {@link FootprintGrid#FREE} when nothing is underneath.
 * {@code badCells} marks, relative to the dropped footprint, the cells that refuse or are occupied when the
 * drop is blocked.
 */
public record Outcome(Kind kind, int col, int row, int other, BitSet badCells) {

    /** What a drop means where it lands. */
    public enum Kind {
        /** Into empty cells. */
        PLACE,
        /** Onto a single piece the rules say it stacks with. */
        MERGE,
        /** Over a single piece it does not stack with, trading places. */
        SWAP,
        /** Refused: a blocked cell, the grid edge, a refused item or facing, or more than one piece in the way. */
        BLOCKED
    }
}
