package dev.jalvatia.minuit.widget;

/**
 * A straight fill front sweeping a {@code w} x {@code h} area at a given angle.
 *
 * <p>Cells are measured at their centres along the front's direction of travel, from the
 * area's first corner, so {@link #length} is the full sweep and {@link #front} maps a fill
 * value onto it.
 */
final class FillFront {
    /** Below this a direction component counts as exactly zero. */
    private static final double ZERO = 1e-9;

    /** Folds near-zero components to exact zero. */
    private static double snap(double v) {
        // cos(90 degrees) is about 6e-17, not 0. Folding it makes axis-aligned angles project
        // exactly.
        return Math.abs(v) < ZERO ? 0 : v;
    }

    private final double ux, uy, start;
    final double length;

    FillFront(int w, int h, float angle) {
        double rad = Math.toRadians(angle);
        this.ux = snap(Math.cos(rad));
        this.uy = snap(-Math.sin(rad)); // screen y grows downward
        double origin = 0, xEnd = w * ux, yEnd = h * uy, corner = xEnd + yEnd;
        // Start is the smallest projection of the four corners, so every offset measured from it
        // is at least 0. At angle 90 with h 4, uy is -1, start is -4 and length is 4, and row 3's
        // centre sits at 0.5, so the bottom row fills first.
        this.start = Math.min(Math.min(origin, xEnd), Math.min(yEnd, corner));
        this.length = Math.max(Math.max(origin, xEnd), Math.max(yEnd, corner)) - start;
    }

    /** How far the front has travelled at {@code value}, in whole multiples of {@code step}. */
    int front(float value, int step) {
        // Cell centres lie strictly below length, so ceil(length) + 1 covers every cell.
        if (value >= 1) return (int) Math.ceil(length) + 1;
        if (value <= 0) return 0;
        // A step of zero or less counts as 1.
        int unit = Math.max(1, step);
        // The 1e-4 absorbs float error just under a whole step. For example, value 0.5, length 10
        // and step 2 give floor(2.5) * 2 = 4.
        return (int) Math.floor(value * length / unit + 1e-4) * unit;
    }

    /** Whether the cell's centre lies in [lo, hi) along the sweep. */
    boolean covers(int col, int row, double lo, double hi) {
        double offset = (col + 0.5) * ux + (row + 0.5) * uy - start;
        return offset >= lo && offset < hi;
    }

    /**
     * The columns of {@code row} in [from, to) covered between {@code lo} and {@code hi}, as a
     * newly allocated pair; see {@link #spanInto(int, int, int, double, double, int[])}.
     */
    int[] span(int row, int from, int to, double lo, double hi) {
        int[] out = new int[2];
        spanInto(row, from, to, lo, hi, out);
        return out;
    }

    /**
     * Writes the first covered column and one past the last covered column of {@code row} into
     * {@code out}; both are {@code from} when none is covered.
     */
    void spanInto(int row, int from, int to, double lo, double hi, int[] out) {
        // -1 marks that no column was found. Offset is linear in col, so the covered columns are
        // contiguous.
        int first = -1, last = -1;
        for (int col = from; col < to; col++) {

            if (covers(col, row, lo, hi)) {
                if (first < 0) first = col;
                last = col + 1;
            }
        }
        out[0] = first < 0 ? from : first;
        out[1] = first < 0 ? from : last;
    }

    /** How far a corner of radius {@code r} cuts into {@code row}, counted from the corner's edge row. */
    static int cornerInset(int r, int row) {
        double dy = r - row - 0.5;
        // With r 4 at row 0, dy is 3.5 and dx is sqrt(3.75) = 1.94, so the inset is 2. At row 3 dy
        // is 0.5 and the inset is 0.
        double dx = Math.sqrt(Math.max(0.0, r * r - dy * dy));
        return (int) Math.round(r - dx);
    }

    /**
     * The largest corner inset of the rows within {@code by} of {@code row} in an area of height
     * {@code h} with corners of radius {@code r}, plus {@code by}; a very large value when any of
     * those rows lies outside the area.
     */
    static int faceInset(int r, int h, int row, int by) {
        int inset = 0;
        for (int k = row - by; k <= row + by; k++) {
            // Half of MAX_VALUE leaves room to add to it without int overflow.
            if (k < 0 || k >= h) return Integer.MAX_VALUE / 2;
            // The top r rows and the bottom r rows mirror the corner inset. Rows between them have
            // none, and if h < 2r the top corner is used.
            int edge = k < r ? cornerInset(r, k) : k >= h - r ? cornerInset(r, h - 1 - k) : 0;
            inset = Math.max(inset, edge);
        }
        return inset + by;
    }
}
