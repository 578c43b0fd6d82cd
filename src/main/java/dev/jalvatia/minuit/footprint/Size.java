package dev.jalvatia.minuit.footprint;

/**
 * Width and height of a piece, measured in grid cells and capped at 8x8.
 *
 * @param w width in cells, {@code 1..8}
 * @param h height in cells, {@code 1..8}
 */
public record Size(int w, int h) {

    public static final int MAX = 8;

    /** The plain one-cell piece. */
    public static final Size ONE = new Size(1, 1);

    public Size {
        if (w < 1 || w > MAX || h < 1 || h > MAX) {
            throw new IllegalArgumentException("size " + w + "x" + h + " outside 1.." + MAX);
        }
    }

    /** Its footprint with the two axes swapped. */
    public Size turned() {
        // Both sides share the same 1..MAX bound, so a turned size is always valid.
        return new Size(h, w);
    }

    /**
     * Where a grab point lands once the piece has turned.
     *
     * @param gx grab column within the piece (0-origin, left to right, before it turns)
     * @param gy grab row (0-origin, top to bottom, before it turns)
     * @return {@code {x, y}} of the same point in the turned piece, {@code (h-1-gy, gx)}
     */
    public int[] turnGrab(int gx, int gy) {
        // This is a quarter turn. For w 3 and h 2, the grab point (2, 0) lands at (1, 2) in the 2
        // x 3 piece.
        return new int[] {h - 1 - gy, gx};
    }
}
