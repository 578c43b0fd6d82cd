package dev.jalvatia.minuit.footprint;

/**
 * A piece anchored at {@code (col, row)} in a given facing.
 *
 * @param item the item it stands for
 * @param col  anchor column
 * @param row  anchor row
 * @param size the footprint un-turned (as the rules returned it)
 * @param turned whether the piece lies sideways
 * @param <T> the item carried
 */
public record Piece<T>(T item, int col, int row, Size size, boolean turned) {

    /** Current cell width, honouring the turn. */
    public int w() {
        // Width and height swap when turned. A 3 x 2 size turned is 2 wide and 3 tall.
        return turned ? size.h() : size.w();
    }

    /** Current cell height, honouring the turn. */
    public int h() {
        return turned ? size.w() : size.h();
    }
}
