package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.draw.Draw;

import java.util.Arrays;

/**
 * A coverage buffer stamped with geometry, tinted into a colour grid, merged into uniform-colour
 * rectangles and emitted as fills, scaled down by {@code sub} when drawn at a finer resolution.
 *
 * <p>Ink is the colour with its alpha scaled by the coverage rounded to {@code levels} steps.
 */
final class Smooth {

    /** Upper bound on buffer cells. */
    static final int MAX_CELLS = 640_000;

    /** Ladders built so far, per clamped scale. */
    private static final int[][] LADDERS = new int[9][];
    /** Ints per run: x0, y0, x1, y1, argb. */
    private static final int RUN = 5;

    private float[] cov = new float[0];
    private int[] grid = new int[0];
    /** Interleaved x0,y0,x1,y1,argb runs. */
    private int[] runs = new int[320];
    private int runCount;
    /** Run buffer for the build not currently in {@link #runs}. */
    private int[] other = new int[320];
    private int[] out = new int[0];
    private int[] prevRow = new int[0];
    private int[] curRow = new int[0];
    private int w;
    private int h;
    private int sub = 1;
    private int levels = 4;
    /** Current clip; defaults to the whole buffer. */
    private int clipL;
    private int clipT;
    private int clipR;
    private int clipB;

    /** The draw's pixel scale clamped to 1..8. */
    static int scale(Draw d) {
        return scaleOf(d.pixelScale());
    }

    static int scaleOf(int gs) {
        return Math.max(1, Math.min(8, gs));
    }

    /** The ladder of step values for a scale clamped to 1..8, built once per scale. */
    static int[] ladder(int gs) {
        // Every ladder ends with the pair 1, 2. Scale 6 gives 6,6,6,3,3,3,1,4,1,2, prime 5 gives
        // 5,6,5,3,1,4,1,2, and 1 gives 1,6,1,3,1,2. The cached array is shared by all callers.
        int s = Math.max(1, Math.min(8, gs));
        int[] hit = LADDERS[s];
        if (hit != null) {
            return hit;
        }
        int[] r = new int[16];
        int n = 0;
        if (s > 1) {
            r[n++] = s;
            r[n++] = 6;
            r[n++] = s;
            r[n++] = 3;
            // the largest proper divisor of the scale above 1, if any
            for (int k = s / 2; k > 1; k--) {
                if (s % k == 0) {
                    r[n++] = k;
                    r[n++] = 3;
                    break;
                }
            }
            r[n++] = 1;
            r[n++] = 4;
        } else {
            r[n++] = 1;
            r[n++] = 6;
            r[n++] = 1;
            r[n++] = 3;
        }
        r[n++] = 1;
        r[n++] = 2;
        int[] made = Arrays.copyOf(r, n);
        LADDERS[s] = made;
        return made;
    }

    /**
     * Sizes below zero become 0, and sub and levels at least 1. cov and grid only grow, and only
     * the first w * h cells are cleared.
     */
    void begin(int w, int h, int sub, int levels) {
        this.w = Math.max(0, w);
        this.h = Math.max(0, h);
        this.sub = Math.max(1, sub);
        this.levels = Math.max(1, levels);
        int cells = this.w * this.h;
        if (cov.length < cells) {
            cov = new float[cells];
            grid = new int[cells];
        }
        Arrays.fill(cov, 0, cells, 0f);
        Arrays.fill(grid, 0, cells, 0);
        unclip();
        runCount = 0;
    }

    int width() {
        return w;
    }

    int height() {
        return h;
    }

    int sub() {
        return sub;
    }

    int levels() {
        return levels;
    }

    void clip(int left, int top, int right, int bottom) {
        clipL = Math.max(0, left);
        clipT = Math.max(0, top);
        clipR = Math.min(w, right);
        clipB = Math.min(h, bottom);
    }

    void unclip() {
        clipL = 0;
        clipT = 0;
        clipR = w;
        clipB = h;
    }

    /** Raises a cell's coverage to {@code c} (clamped to 1) inside the clip; the strongest wins. */
    void cover(int x, int y, float c) {
        // Coverage takes the maximum, so overlapping shapes do not add up.
        if (x < clipL || y < clipT || x >= clipR || y >= clipB || c <= 0f) {
            return;
        }
        int at = y * w + x;
        if (c > cov[at]) {
            cov[at] = c > 1f ? 1f : c;
        }
    }

    float coverage(int x, int y) {
        return x < 0 || y < 0 || x >= w || y >= h ? 0f : cov[y * w + x];
    }

    /**
     * Covers a capsule of radius {@code r} around the segment a-b with a one-pixel soft edge; a
     * disc is a zero-length one.
     */
    void capsule(double ax, double ay, double bx, double by, double r) {
        // The box is padded by r + 1 to take in the soft edge and clamped to the clip, so the
        // direct cov writes below stay inside it.
        int x0 = Math.max(clipL, (int) Math.floor(Math.min(ax, bx) - r - 1));
        int x1 = Math.min(clipR - 1, (int) Math.ceil(Math.max(ax, bx) + r + 1));
        int y0 = Math.max(clipT, (int) Math.floor(Math.min(ay, by) - r - 1));
        int y1 = Math.min(clipB - 1, (int) Math.ceil(Math.max(ay, by) + r + 1));
        double dx = bx - ax;
        double dy = by - ay;
        double len2 = dx * dx + dy * dy;
        for (int y = y0; y <= y1; y++) {
            double py = y + 0.5 - ay;
            int at = y * w;
            for (int x = x0; x <= x1; x++) {
                double px = x + 0.5 - ax;
                // t projects the pixel centre onto the segment and is clamped to its ends. A
                // zero-length segment pins t to 0, which makes a disc around a.
                double t = len2 <= 0 ? 0 : (px * dx + py * dy) / len2;
                t = t < 0 ? 0 : t > 1 ? 1 : t;
                double ex = px - dx * t;
                double ey = py - dy * t;
                // This gives full coverage within r - 0.5 of the segment and none beyond r + 0.5,
                // a one-pixel ramp. Example with r = 2: distance 1.5 gives 1, 2 gives 0.5, 2.5
                // gives 0.
                double c = r + 0.5 - Math.sqrt(ex * ex + ey * ey);
                if (c > 0) {
                    float f = c >= 1 ? 1f : (float) c;
                    if (f > cov[at + x]) {
                        cov[at + x] = f;
                    }
                }
            }
        }
    }

    void disc(double cx, double cy, double r) {
        capsule(cx, cy, cx, cy, r);
    }

    /** A filled vertical span in column {@code x} with partial-pixel ends, scaled by {@code strength}. */
    void column(int x, double top, double bottom, float strength) {
        if (x < clipL || x >= clipR || bottom <= top) {
            return;
        }
        // Example: top 2.25 and bottom 4.5 cover rows 2, 3 and 4 with shares 0.75, 1 and 0.5.
        int y0 = Math.max(clipT, (int) Math.floor(top));
        int y1 = Math.min(clipB - 1, (int) Math.ceil(bottom) - 1);
        for (int y = y0; y <= y1; y++) {
            double share = Math.min(bottom, y + 1.0) - Math.max(top, y);
            if (share > 0) {
                cover(x, y, (float) Math.min(1.0, share) * strength);
            }
        }
    }

    /** Rounds coverage to the nearest of {@code levels} steps, clamped to 0..1. */
    float quantize(float c) {
        if (c <= 0f) {
            return 0f;
        }
        if (c >= 1f) {
            return 1f;
        }
        // Example with 4 levels: 0.3 rounds to 0.25 and 0.4 to 0.5.
        return (float) Math.round(c * levels) / levels;
    }

    /** The colour with its alpha scaled by the quantized coverage; 0 when that comes out transparent. */
    int tint(int color, float c) {
        float q = quantize(c);
        if (q <= 0f) {
            return 0;
        }
        // Example: alpha 200 at q 0.5 gives 100. A zero alpha returns 0, which later steps treat
        // as empty.
        int a = Math.round((color >>> 24) * q);
        return a <= 0 ? 0 : (a << 24) | (color & 0xFFFFFF);
    }

    /** Writes one cell of the colour grid directly. */
    void set(int x, int y, int argb) {
        grid[y * w + x] = argb;
    }

    /** Tints every covered cell and blends it source-over onto the grid, clearing coverage as it goes. */
    void stamp(int color) {
        // Clearing coverage here lets the next shape start from zero. Unlike paint, this blends
        // onto the grid and leaves the runs alone.
        int cells = w * h;
        for (int i = 0; i < cells; i++) {
            float c = cov[i];
            if (c <= 0f) {
                continue;
            }
            cov[i] = 0f;
            int src = tint(color, c);
            if (src != 0) {
                grid[i] = over(src, grid[i]);
            }
        }
    }

    /**
     * Draws a shadow of the grid's alpha, offset by {@code shift} to the lower right and tinted in
     * {@code color}, underneath the existing cells.
     */
    void shadowUnder(int shift, int color) {
        // The read cell (y - shift, x - shift) never comes after the written one, so walking
        // backwards reads each source before this pass overwrites it.
        for (int y = h - 1; y >= shift; y--) {
            for (int x = w - 1; x >= shift; x--) {
                int a = grid[(y - shift) * w + (x - shift)] >>> 24;
                if (a == 0) {
                    continue;
                }
                // The shadow's alpha follows the cell's alpha and is quantized by tint like any
                // coverage.
                int under = tint(color, a / 255f);
                if (under != 0) {
                    int i = y * w + x;
                    // The existing cell is the source and the shadow the destination, so the
                    // shadow shows only where the cell is not opaque.
                    grid[i] = over(grid[i], under);
                }
            }
        }
    }

    /** Source-over blend of two non-premultiplied ARGB colours. */
    private static int over(int src, int dst) {
        float sa = (src >>> 24) / 255f;
        float da = (dst >>> 24) / 255f;
        float oa = sa + da * (1 - sa);
        if (oa <= 0f) {
            return 0;
        }
        int out = 0;
        for (int sh = 0; sh < 24; sh += 8) {
            float ch = ((src >> sh) & 0xFF) * sa + ((dst >> sh) & 0xFF) * da * (1 - sa);
            out |= Math.min(255, Math.round(ch / oa)) << sh;
        }
        return (Math.round(oa * 255f) << 24) | out;
    }

    /** Replaces the grid with the tinted coverage, then merges it into runs. */
    void paint(int color) {
        // This replaces whatever stamp built and leaves the coverage in place.
        int cells = w * h;
        for (int i = 0; i < cells; i++) {
            float c = cov[i];
            grid[i] = c > 0f ? tint(color, c) : 0;
        }
        merge();
    }

    /**
     * Merges the grid into uniform-colour rectangles, once by rows and once by columns, and keeps
     * whichever gives fewer runs; ties go to rows.
     */
    void merge() {
        // build always writes into other. The first swap parks the row runs in runs before the
        // column build, and the second swap brings the column runs back if they win.
        int byRows = build(false);
        int[] swap = runs;
        runs = other;
        other = swap;
        int byCols = build(true);
        if (byCols < byRows) {
            swap = runs;
            runs = other;
            other = swap;
            runCount = byCols;
        } else {
            runCount = byRows;
        }
    }

    /**
     * Builds runs into {@link #other} one line at a time (rows, or columns as swapped lines): a span
     * extends a run of the previous line when its start, end and colour match. Returns the run count.
     */
    private int build(boolean byColumn) {
        int lines = byColumn ? w : h;
        int along = byColumn ? h : w;
        if (prevRow.length < along + 1) {
            prevRow = new int[along + 1];
            curRow = new int[along + 1];
        }
        int count = 0;
        int prevCount = 0;
        int[] prev = prevRow;
        int[] cur = curRow;
        int[] out = other;
        for (int line = 0; line < lines; line++) {
            int curCount = 0;
            int walk = 0;
            int i = 0;
            while (i < along) {
                int ink = byColumn ? grid[i * w + line] : grid[line * w + i];
                // A zero cell is empty and never becomes a run.
                if (ink == 0) {
                    i++;
                    continue;
                }
                int from = i;
                while (++i < along && (byColumn ? grid[i * w + line] : grid[line * w + i]) == ink) {
                    // extend
                }
                int same = -1;
                // skip previous-line runs that start before this span
                while (walk < prevCount && out[prev[walk] * RUN] < from) {
                    walk++;
                }
                if (walk < prevCount) {
                    int at = prev[walk] * RUN;
                    // A run is extended only on exact start, end and colour, so every run stays a
                    // rectangle.
                    if (out[at] == from && out[at + 2] == i && out[at + 4] == ink) {
                        same = prev[walk];
                    }
                }
                if (same >= 0) {
                    out[same * RUN + 3] = line + 1;
                    cur[curCount++] = same;
                } else {
                    if ((count + 1) * RUN > out.length) {
                        out = Arrays.copyOf(out, out.length * 2);
                    }
                    int at = count * RUN;
                    out[at] = from;
                    out[at + 1] = line;
                    out[at + 2] = i;
                    out[at + 3] = line + 1;
                    out[at + 4] = ink;
                    cur[curCount++] = count++;
                }
            }
            int[] swapped = prev;
            prev = cur;
            cur = swapped;
            prevCount = curCount;
        }
        prevRow = prev;
        curRow = cur;
        // Column builds swapped x and y. Swapping again turns lanes back into x0, y0, x1, y1.
        if (byColumn) {
            // lane coordinates back to x/y: swap axes on every run
            for (int k = 0, at = 0; k < count; k++, at += RUN) {
                int a0 = out[at];
                int a1 = out[at + 2];
                out[at] = out[at + 1];
                out[at + 2] = out[at + 3];
                out[at + 1] = a0;
                out[at + 3] = a1;
            }
        }
        other = out;
        return count;
    }

    /** The number of live runs in {@link #runs}; run i is [i*5, i*5+5). */
    int rects() {
        return runCount;
    }

    /** A copy of the live runs. */
    int[] copyRuns() {
        // The copy outlives the next merge, which reuses runs.
        return Arrays.copyOf(runs, runCount * 5);
    }

    /** Drops the runs without touching the buffers. */
    void clear() {
        runCount = 0;
    }

    /** Draws the live runs as fills at (x, y). */
    void emit(Draw d, int x, int y) {
        emit(d, x, y, 255);
    }

    void emit(Draw d, int x, int y, int alpha) {
        if (runCount == 0) {
            return;
        }
        // For sub above 1, runs stay in buffer units under a 1/sub scale pushed at (x, y).
        // Example: sub 4 turns an 8-wide run into 2 units.
        boolean scaled = sub > 1;
        if (scaled) {
            d.push(x, y, 1f / sub);
        }
        int ox = scaled ? 0 : x;
        int oy = scaled ? 0 : y;
        int[] r = runs;
        if (out.length < runCount * 5) {
            out = new int[r.length];
        }
        int[] o = out;
        for (int i = 0, at = 0; i < runCount; i++, at += 5) {
            int c = r[at + 4];
            if (alpha < 255) {
                // Example: run alpha 200 at alpha 128 gives 100, truncated.
                c = ((c >>> 24) * alpha / 255) << 24 | (c & 0xFFFFFF);
            }
            o[at] = ox + r[at];
            o[at + 1] = oy + r[at + 1];
            o[at + 2] = ox + r[at + 2];
            o[at + 3] = oy + r[at + 3];
            o[at + 4] = c;
        }
        d.fills(o, runCount);
        if (scaled) {
            d.pop();
        }
    }

    /** Draws a given run list the same way as {@link #emit}, one fill per run. */
    static void emitRuns(Draw d, int[] r, int count, int x, int y, int sub, int alpha) {
        boolean scaled = sub > 1;
        if (scaled) {
            d.push(x, y, 1f / sub);
        }
        int ox = scaled ? 0 : x;
        int oy = scaled ? 0 : y;
        for (int i = 0, at = 0; i < count; i++, at += 5) {
            int c = r[at + 4];
            if (alpha < 255) {
                c = ((c >>> 24) * alpha / 255) << 24 | (c & 0xFFFFFF);
            }
            d.fill(ox + r[at], oy + r[at + 1], ox + r[at + 2], oy + r[at + 3], c);
        }
        if (scaled) {
            d.pop();
        }
    }

    /** Linear blend of two ARGB colours at t in 0..1. */
    static int lerp(int a, int b, float t) {
        // t outside 0..1 returns an end colour, and each channel rounds separately.
        if (t <= 0f) {
            return a;
        }
        if (t >= 1f) {
            return b;
        }
        int aa = a >>> 24;
        int ba = b >>> 24;
        int oa = Math.round(aa + (ba - aa) * t);
        int or = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int og = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int ob = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (oa << 24) | (or << 16) | (og << 8) | ob;
    }
}
