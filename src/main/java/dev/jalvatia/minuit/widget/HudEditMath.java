package dev.jalvatia.minuit.widget;

/**
 * Pure math for the HUD editor: snap alignment against other boxes and the
 * screen, anchor naming, and where the drag label sits. No state.
 */
final class HudEditMath {
    /** Snap distance in pixels. */
    static final int SNAP = 4;
    /** Sentinel: nothing aligned on that axis. */
    static final int NONE = Integer.MIN_VALUE;

    private HudEditMath() {
    }

    /**
     * Where the drag-label line sits for a box at {@code y} with height
     * {@code h}: just below the box when it fits on a screen {@code sh} tall,
     * otherwise above it.
     */
    static int labelY(int y, int h, int sh) {
        int below = y + h + 2;
        // The line needs 9px below the box, 2px clear of it. Otherwise it sits 11px above, clamped
        // to 0. Example: y=100, h=20, sh=125 gives below=122, which does not fit, so the result is
        // 89.
        return below + 9 <= sh ? below : Math.max(0, y - 11);
    }

    /**
     * The anchor of the 3x3 screen cell that {@code (x, y)} falls in; never a
     * snap grid (see {@link #snap}).
     */
    static HudAnchor anchorAt(int x, int y, int sw, int sh) {
        // x == sw would give 3, so it is clamped to 2. A screen size of 0 or less picks column 0
        // and avoids dividing by zero.
        int column = Math.max(0, Math.min(2, sw <= 0 ? 0 : x * 3 / sw));
        int row = Math.max(0, Math.min(2, sh <= 0 ? 0 : y * 3 / sh));
        // This relies on HudAnchor declaring its nine values row by row, top-left first.
        return HudAnchor.values()[row * 3 + column];
    }

    /**
     * Snaps a box at {@code (x, y)} sized {@code w x h}: each axis aligns to
     * the nearest line of the screen edges, the screen center, or another
     * box's edges within {@link #SNAP}. Writes into {@code out} the snapped
     * x, y, then the x and y lines that aligned ({@link #NONE} for none).
     */
    static void snap(int x, int y, int w, int h, int sw, int sh, int[] boxes, int n, int[] out) {
        // The same array is reused for both axes. best[0] is only read when best[1] is set, so it
        // needs no reset.
        int[] best = {0, NONE, Integer.MAX_VALUE}; // dMove, line, |dMove|
        axis(x, w, sw, y, h, boxes, n, 0, best);
        // out holds [snapped x, snapped y, x line, y line].
        out[0] = x + (best[1] == NONE ? 0 : best[0]);
        out[2] = best[1];
        best[1] = NONE;
        best[2] = Integer.MAX_VALUE;
        axis(y, h, sh, x, w, boxes, n, 1, best);
        out[1] = y + (best[1] == NONE ? 0 : best[0]);
        out[3] = best[1];
    }

    /**
     * One axis of {@link #snap}. {@code at}/{@code size} run along the axis
     * being resolved, {@code across...} along the perpendicular axis, which is
     * what gates whether another box is "nearby" enough to align with.
     */
    private static void axis(int at, int size, int screen, int across, int acrossSize,
                             int[] boxes, int n, int k, int[] best) {
        offer(at, 2 - at, 2, best); // screen left / top edge
        offer(at + size - (screen - 2), (screen - 2) - size - at, screen - 2, best); // screen right / bottom edge
        int mid = screen / 2;
        offer(at + size / 2 - mid, mid - size / 2 - at, mid, best); // screen center line
        for (int i = 0; i < n; i++) {
            // boxes holds 4 ints per box: x0, y0, x1, y1. k picks the axis.
            int lo = boxes[4 * i + k];
            int hi = boxes[4 * i + 2 + k];
            int acrossLo = boxes[4 * i + 1 - k];
            int acrossHi = boxes[4 * i + 3 - k];
            // Only a box (close to) on this same band is placed side by side with it.
            int reach = SNAP + 2;
            // The perpendicular ranges must overlap, with 6px of slack on each side.
            if (across < acrossHi + reach && across + acrossSize > acrossLo - reach) {
                // Side-by-side snaps leave a 2px gap.
                offer(at - hi, hi + 2 - at, hi, best); // side by side, clear of its right/bottom
                offer(at + size - lo, lo - 2 - size - at, lo, best); // side by side, clear of its left/top
            }
            offer(at - lo, lo - at, lo, best); // near edge to the same near edge
            offer(at + size - hi, hi - size - at, hi, best); // far edge to the same far edge
        }
    }

    private static void offer(int distance, int move, int line, int[] best) {
        // The smallest move wins. On a tie the earlier offer is kept, so screen lines beat boxes.
        if (Math.abs(distance) <= SNAP && Math.abs(move) < best[2]) {
            best[0] = move;
            best[1] = line;
            best[2] = Math.abs(move);
        }
    }
}
