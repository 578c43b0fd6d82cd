package dev.jalvatia.minuit.draw;

import dev.jalvatia.minuit.widget.PixelArt;

import java.util.Arrays;

/**
 * Cuts an arc of a ring into one-pixel-high fill rects, read off a cached grid that holds each
 * pixel's bearing in tenths of a degree.
 */
final class RingArt {
    /** Tenths of a degree in a full turn, which the ring's angle is rounded to. */
    private static final int TURN = 3600;
    /** How many bearing grids are kept between builds, one per radius and thickness. */
    private static final int KEEP = 64;
    /** The largest radius whose grid is kept; past it the grid is rebuilt into scratch each time. */
    private static final int KEEP_MAX_RADIUS = 256;
    /** The largest radius drawn at all. */
    private static final int MAX_RADIUS = 2048;

    /**
     * Parallel slots for kept grids, matched on radius and clamped thickness. A slot's stamp is
     * the clock at its last use, and the lowest stamp is replaced. Empty slots keep stamp zero, so
     * they fill before any used slot is evicted.
     */
    private static final int[] radii = new int[KEEP];
    private static final int[] thick = new int[KEEP];
    private static final int[][] grids = new int[KEEP][];
    private static final long[] stamps = new long[KEEP];
    private static long clock;
    /** Five ints per rect (left, top, right, bottom, colour); doubled when a build outgrows it. */
    private static int[] rects = new int[4 * 5 * 64];
    /** One grow-only grid for radii past {@link #KEEP_MAX_RADIUS}, which is never kept. */
    private static int[] scratch = new int[0];

    private RingArt() {}

    /** The shared buffer {@link #build} writes into, read in place so no caller pays a copy. */
    static int[] rects() {
        // build replaces this array when it grows, so read it again after each build rather than
        // holding an earlier reference.
        return rects;
    }

    /** Builds the arc and fills its rects onto {@code d}. */
    static void draw(Draw d, int cx, int cy, int radius,
            int thickness, double startDeg, double sweepDeg, int on, int off, int argb) {
        int n = build(cx, cy, radius, thickness, startDeg, sweepDeg, on, off, argb);
        if (n > 0) {
            d.fills(rects, n);
        }
    }

    /**
     * Writes one ring arc as fill rects into the shared buffer. When both {@code on} and
     * {@code off} are positive the arc is dashed, with lengths measured along the ring's middle.
     *
     * @return the rects written, which the caller hands to {@code Draw.fills}, or zero.
     */
    static int build(int cx, int cy, int radius, int thickness, double startDeg, double sweepDeg,
            int on, int off, int argb) {
        if (radius <= 0 || radius > MAX_RADIUS || thickness <= 0
                || sweepDeg == 0.0 || Double.isNaN(sweepDeg) || Double.isNaN(startDeg)) {
            return 0;
        }
        // A fully transparent colour draws nothing. So do gaps with no dashes between them.
        if (argb >>> 24 == 0 || (off > 0 && on <= 0)) {
            return 0;
        }
        // Clamping keeps the hole from going past the centre. Any thickness from the radius upward
        // shares one grid.
        int t = Math.min(thickness, radius);
        int[] grid = grid(radius, t);
        int side = 2 * radius;
        // Angles in tenths of a degree, the grid's unit.
        int from = (int) Math.round(startDeg * 10);
        // The sweep is capped at one turn either way. For example, start 10 and sweep -90 give
        // from 100 and span -900, which becomes from -800 and span 900. After floorMod, from is
        // 2800: the arc covers bearings 280° through 10°.
        int span = (int) Math.round(Math.max(-360.0, Math.min(360.0, sweepDeg)) * 10);
        if (span < 0) {                         // a negative sweep runs back from the start
            from += span;
            span = -span;
        }
        boolean whole = span >= TURN;
        from = Math.floorMod(from, TURN);
        boolean dashed = on > 0 && off > 0;
        double period = on + off;
        // For example, radius 100 and thickness 10 put the middle at 95. That is 2π·95 ≈ 596.9 px
        // per turn, about 0.166 px per tenth.
        double perTenth = Math.PI * 2 * (radius - t / 2.0) / TURN;   // pixels of the middle per tenth
        int x0 = cx - radius;
        int y0 = cy - radius;
        int n = 0;
        for (int y = 0; y < side; y++) {
            int open = -1;
            // The extra step past the right edge closes a run that reaches it.
            for (int x = 0; x <= side; x++) {
                boolean live = false;
                if (x < side) {
                    int a = grid[y * side + x];
                    if (a >= 0) {
                        int along = Math.floorMod(a - from, TURN);
                        // The end bearing is included. Dashes are counted from the arc's start, so
                        // the first dash begins there.
                        live = (whole || along <= span)
                                && (!dashed || (along * perTenth) % period < on);
                    }
                }
                if (live) {
                    if (open < 0) open = x;
                } else if (open >= 0) {
                    // Grow before writing, doubling so the copy cost stays amortised.
                    if ((n + 1) * 5 > rects.length) rects = Arrays.copyOf(rects, rects.length * 2);
                    int k = n++ * 5;
                    rects[k] = x0 + open;
                    rects[k + 1] = y0 + y;
                    // Right and bottom are exclusive, so each rect is exactly one pixel row high.
                    rects[k + 2] = x0 + x;
                    rects[k + 3] = y0 + y + 1;
                    rects[k + 4] = argb;
                    open = -1;
                }
            }
        }
        return n;
    }

    // ---- grid ----

    private static int[] grid(int radius, int t) {
        // The scratch grid is shared, so a large grid is only good until the next large build.
        if (radius > KEEP_MAX_RADIUS) {        // large grids are not kept
            int cells = 4 * radius * radius;
            if (scratch.length < cells) scratch = new int[cells];
            return raster(radius, t, scratch);
        }
        int oldest = 0;
        for (int i = 0; i < KEEP; i++) {
            if (grids[i] != null && radii[i] == radius && thick[i] == t) {
                stamps[i] = ++clock;
                return grids[i];
            }
            if (stamps[i] < stamps[oldest]) oldest = i;
        }
        // A grid holds 2r × 2r cells.
        int[] g = raster(radius, t, new int[4 * radius * radius]);
        radii[oldest] = radius;
        thick[oldest] = t;
        grids[oldest] = g;
        stamps[oldest] = ++clock;
        return g;
    }

    /** Each pixel's bearing in tenths of a degree clockwise from the top, or {@code -1} outside the band. */
    private static int[] raster(int radius, int t, int[] g) {
        int side = 2 * radius;
        for (int y = 0; y < side; y++) {
            int yy = PixelArt.fromMiddle(y, side);
            int rim = PixelArt.span(radius, yy);
            int hole = PixelArt.span(radius, yy, t);
            double dy = (y + 0.5) - radius;
            for (int x = 0; x < side; x++) {
                int xx = PixelArt.fromMiddle(x, side);
                int a = -1;
                // Only pixels inside the rim span and outside the hole span get a bearing.
                if (xx < rim && xx >= hole) {
                    double dx = (x + 0.5) - radius;
                    // q is the angle from the vertical axis, in 0..900. dx and dy are never zero
                    // because pixel centres sit on half-integers.
                    int q = (int) Math.round(Math.toDegrees(Math.atan2(Math.abs(dx), Math.abs(dy))) * 10);
                    // Screen y grows downward, so dy < 0 is the top half. Top-right gives q,
                    // top-left 3600 - q, bottom-right 1800 - q and bottom-left 1800 + q, which
                    // runs clockwise from the top.
                    a = dy < 0 ? (dx > 0 ? q : TURN - q) : (dx > 0 ? 1800 - q : 1800 + q);
                    // Folds 3600, from a top-left q that rounds to 0, back to 0.
                    a %= TURN;
                }
                g[y * side + x] = a;
            }
        }
        return g;
    }
}
