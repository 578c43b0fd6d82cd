package dev.jalvatia.minuit.widget;

/**
 * Whole-pixel arithmetic for curves and lines drawn out of axis-aligned fills.
 *
 * <p>A cell is ink when its centre sits inside the radius about the centre.
 */
public final class PixelArt {

    private PixelArt() {
    }

    /**
     * The half-span of row {@code k} of a circle of radius {@code r}: how many cell centres of
     * that row lie inside the radius. Cell centres sit at half-integers by default, or at
     * integers when {@code odd}.
     */
    public static int span(double r, int k) {
        return span(r, k, false);
    }

    public static int span(double r, int k, boolean odd) {
        // For example, with r 5, row 3 has 4 centres inside but row 4 has only 2, so span(5, 3) is
        // 3.
        int s = centresIn(r, k, odd);
        // A span of k+1 that the next row out cannot back up is trimmed to k.
        return s == k + 1 && centresIn(r, k + 1, odd) < k ? k : s;
    }

    private static int centresIn(double r, int k, boolean odd) {
        // When odd is set, centres fall on integers; otherwise they fall on half-integers.
        double base = odd ? 0 : 0.5;
        double h = k + base;
        double room = r * r - h * h;
        // No cell centre reaches the radius; the square root below would be NaN.
        if (room < 0) return 0;
        // The 1e-9 lets a centre lying exactly on the radius count. For r 5, row 0 gives 5.
        return Math.max(0, (int) Math.floor(Math.sqrt(room) - base + 1e-9) + 1);
    }

    /**
     * The half-span of row {@code k} of a ring {@code t} pixels thick: the outer span less
     * {@code t}, and no wider than the row {@code t} further out.
     */
    public static int span(double r, int k, int t) {
        return span(r, k, t, false);
    }

    public static int span(double r, int k, int t, boolean odd) {
        if (t <= 0) return span(r, k, odd);
        // The inner edge takes the narrower of the two, and the result never goes below 0.
        return Math.max(0, Math.min(span(r, k, odd) - t, span(r, k + t, odd)));
    }

    /**
     * Whether the cell offset ({@code dx},{@code dy}) lies on the ray at {@code turn}, a fraction
     * of a full turn clockwise from up, within half a pixel across.
     */
    static boolean onRay(double turn, double dx, double dy) {
        double angle = 2 * Math.PI * turn;
        double sx = Math.sin(angle);
        // Screen y grows downward, so turn 0 points up and 0.25 points right.
        double sy = -Math.cos(angle);
        // Offsets behind the ray's origin are rejected.
        if (sx * dx + sy * dy < 0) return false;
        // The perpendicular distance divided by the larger direction component is the offset along
        // the minor axis, so the test allows one cell per row or column.
        return Math.abs(sx * dy - sy * dx) / Math.max(Math.abs(sx), Math.abs(sy)) <= 0.5 + 1e-9;
    }

    /**
     * The first row a line's column covers, from its own height, its neighbours' heights and an
     * optional extreme; NaN stands for a missing value.
     */
    static int lineTop(double left, double middle, double right, double high) {
        int top = (int) Math.round(middle);
        top = Math.min(top, edgeTop(left, middle));
        top = Math.min(top, edgeTop(right, middle));
        // high == high is false only for NaN.
        if (high == high) top = Math.min(top, (int) Math.round(high));
        return top;
    }

    /** The mirror: one past the last row the column covers. */
    static int lineBottom(double left, double middle, double right, double low) {
        int bottom = (int) Math.round(middle);
        bottom = Math.max(bottom, edgeBottom(left, middle));
        bottom = Math.max(bottom, edgeBottom(right, middle));
        if (low == low) bottom = Math.max(bottom, (int) Math.round(low));
        return bottom + 1;
    }

    private static int edgeTop(double ey, double baseY) {
        // A neighbour above the middle pulls the top to the row just below it; middle 10 with left
        // 6.3 gives top 7. Otherwise MAX_VALUE leaves the top alone.
        return ey == ey && ey < baseY ? (int) Math.floor(ey) + 1 : Integer.MAX_VALUE;
    }

    private static int edgeBottom(double ey, double baseY) {
        return ey == ey && ey > baseY ? (int) Math.floor(ey) : Integer.MIN_VALUE;
    }

    /**
     * The distance of {@code index} from the middle of a row of {@code side} cells. With an even
     * side both middle cells are at distance 0.
     */
    public static int fromMiddle(int index, int side) {
        int half = side / 2;
        if ((side & 1) != 0) return Math.abs(index - half);
        // With side 4, indices 1 and 2 give 0, and indices 0 and 3 give 1.
        return index < half ? half - 1 - index : index - half;
    }
}
