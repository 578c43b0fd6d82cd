package dev.jalvatia.minuit.theme;

import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;

import java.util.Arrays;
import java.util.List;

/**
 * Folds a shape's layered fills into fewer rectangles. The first time a shape is seen its key is only
 * noted and it draws as usual; the next time its fills are recorded, merged per layer into larger
 * rectangles and the plan is cached, so later draws replay the plan. A plan is kept only if it is
 * shorter than the recorded fills and rebuilds exactly the same layer stacks; otherwise the original
 * fills are used.
 */
public final class FillFold {
    /** Most layers a shape may use. */
    static final int MAX_LAYERS = 15;
    /** Largest size or extra value that still fits a plan key. */
    private static final int LIMIT = 4095;

    /**
     * A shape that draws itself onto a {@link Draw}, filling with layer indices in place of colours.
     */
    interface Geometry {
        /** Draw the shape at width {@code w}, height {@code h} and extra value {@code r} onto {@code d}. */
        void draw(Draw d, int w, int h, int r);
    }

    private static final int SLOTS = 1024;
    private static final long[] KEYS = new long[SLOTS];
    private static final int[][] PLANS = new int[SLOTS][];
    private static int used;
    private static int plansBuilt;

    /**
     * Each thread gets its own scratch array, so callers on different threads don't overwrite each
     * other's colours. The memo itself is guarded by the class lock.
     */
    private static final ThreadLocal<int[]> COLORS = ThreadLocal.withInitial(() -> new int[MAX_LAYERS]);

    private FillFold() {
    }

    /** The per-thread layer-colour scratch a caller packs into before {@link #draw}. */
    static int[] colors() {
        return COLORS.get();
    }

    /**
     * Draw {@code geom} at ({@code x},{@code y}) with size {@code w} x {@code h} and extra value
     * {@code r}. {@code colors} holds the colour of each of the first {@code layers} layers; layers that
     * are not fully opaque are marked in the plan key. Sizes outside the key's range draw unfolded.
     */
    static void draw(Draw d, int kind, Geometry geom, int x, int y, int w, int h, int r, int[] colors,
            int layers) {
        if (w < 0 || h < 0 || w > LIMIT || h > LIMIT || r < 0 || r > LIMIT) {
            geom.draw(new Mapped(d, x, y, colors), w, h, r);
            return;
        }
        int mask = 0;
        // A layer whose alpha byte is below 0xFF is see-through. For example, colours 0xFF000000
        // and 0x80FFFFFF over two layers give mask 0b10.
        for (int i = 0; i < layers; i++) if (colors[i] >>> 24 != 0xFF) mask |= 1 << i;
        // Bit 63 keeps every key non-zero, since zero marks an empty memo slot. Width, height and
        // extra value take 12 bits each, which is why LIMIT is 4095, and the see-through mask sits
        // in the low 15 bits.
        long key = (1L << 63) | ((long) Shapes.squareSides << 58) | ((long) kind << 52) | ((long) w << 40)
                | ((long) h << 28) | ((long) r << 16) | mask;
        int[] plan = plan(key, geom, w, h, r, mask);
        if (plan == null) {
            geom.draw(new Mapped(d, x, y, colors), w, h, r);
            return;
        }
        // Each plan entry is five ints: x0, y0, x1, y1 relative to the origin, then a layer index
        // into colors. The recorded fills have the same form.
        for (int i = 0; i < plan.length; i += 5) {
            d.fill(x + plan[i], y + plan[i + 1], x + plan[i + 2], y + plan[i + 3], colors[plan[i + 4]]);
        }
    }

    private static synchronized int[] plan(long key, Geometry geom, int w, int h, int r, int mask) {
        // Linear probing, so SLOTS must stay a power of two for this wrap. Since used never
        // exceeds SLOTS / 2, an empty slot is always found.
        for (int slot = slot(key); ; slot = (slot + 1) & (SLOTS - 1)) {
            if (KEYS[slot] == key) {
                // On the second sighting the plan is built under the lock. It is never null after
                // this, since fold returns either a plan or the fills themselves.
                if (PLANS[slot] == null) PLANS[slot] = build(geom, w, h, r, mask);
                return PLANS[slot];
            }
            if (KEYS[slot] != 0) continue;
            if (used >= SLOTS / 2) {
                // Half full: start the memo over so probing stays short.
                Arrays.fill(KEYS, 0);
                Arrays.fill(PLANS, null);
                used = 0;
                // The reset emptied every slot, so the home slot is now free.
                slot = slot(key);
            }
            // On the first sighting only the key is noted and the caller draws unfolded, so a
            // shape seen once never pays for recording.
            KEYS[slot] = key;
            used++;
            return null;
        }
    }

    private static int[] build(Geometry geom, int w, int h, int r, int mask) {
        Recorder rec = new Recorder();
        geom.draw(rec, w, h, r);
        // This is counted under plan's lock, which plansBuilt() also takes.
        plansBuilt++;
        return fold(rec.fills(), mask);
    }

    /** Number of plans built so far. */
    static synchronized int plansBuilt() {
        return plansBuilt;
    }

    private static int slot(long key) {
        // Multiplicative hash: the top 10 bits of the product give a slot in 0..1023.
        return (int) (key * 0x9E3779B97F4A7C15L >>> 54) & (SLOTS - 1);
    }

    /**
     * Merge {@code fills} (x0, y0, x1, y1, layer per fill) into fewer rectangles per layer, where
     * {@code mask} marks the see-through layers. Returns the original fills if the result is not
     * shorter or does not rebuild the same stacks.
     */
    static int[] fold(int[] fills, int mask) {
        if (fills.length == 0) return fills;
        int[] xs = edges(fills, 0), ys = edges(fills, 1);
        long[][] fine;
        try {
            // A fill off the grid, a layer outside 0..14, or a cell more than 16 deep makes fold
            // keep the recorded fills.
            fine = stacks(fills, xs, ys, mask);
        } catch (IllegalStateException deep) {
            return fills;
        }
        // Adjacent columns or rows with equal stacks collapse into one coarse cell.
        int[] cx = distinct(fine, xs.length - 1, true), cy = distinct(fine, ys.length - 1, false);
        int cw = cx.length, ch = cy.length;
        long[][] cell = new long[ch][cw];
        int[][] area = new int[ch][cw];
        for (int j = 0; j < ch; j++) {
            int y1 = j + 1 < ch ? ys[cy[j + 1]] : ys[ys.length - 1];
            for (int i = 0; i < cw; i++) {
                int x1 = i + 1 < cw ? xs[cx[i + 1]] : xs[xs.length - 1];
                cell[j][i] = fine[cy[j]][cx[i]]; // merged columns and rows share their stacks
                // This is the pixel area of the coarse cell, used to score rectangles. For
                // example, x 2..6 by y 0..3 gives 12.
                area[j][i] = (x1 - xs[cx[i]]) * (y1 - ys[cy[j]]);
            }
        }
        int top = 0;
        for (int f = 4; f < fills.length; f += 5) top = Math.max(top, fills[f]);
        int[] out = new int[fills.length];
        int n = 0;
        boolean[][] req = new boolean[ch][cw], allow = new boolean[ch][cw], done = new boolean[ch][cw];
        // Layers are emitted bottom-up, which is the order both the replay and the verifying
        // stacks paint them in.
        for (int layer = 0; layer <= top; layer++) {
            boolean seeThrough = (mask >> layer & 1) != 0;
            boolean any = false;
            for (int j = 0; j < ch; j++) for (int i = 0; i < cw; i++) {
                long s = cell[j][i];
                // The lowest nibble is the bottom of the stack. It holds the last opaque layer, or
                // the first see-through one on an empty cell, and is -1 when the cell is empty.
                int base = (int) (s & 0xF) - 1;
                req[j][i] = holds(s, layer);
                // A layer may also spill into cells that a later opaque layer paints over.
                allow[j][i] = req[j][i] || base > layer && (mask >> base & 1) == 0;
                done[j][i] = false;
                any |= req[j][i];
            }
            while (any) {
                // The seed is the first unfinished required cell in row order. It is always open,
                // so each pass marks at least the seed done and the loop ends.
                int i0 = -1, j0 = -1;
                outer:
                for (int j = 0; j < ch; j++) for (int i = 0; i < cw; i++) {
                    if (req[j][i] && !done[j][i]) {
                        i0 = i;
                        j0 = j;
                        break outer;
                    }
                }
                if (i0 < 0) break;
                // Grow a rectangle through allowed cells only, scoring by area newly painted. A
                // see-through layer never grows over a cell it already painted; an opaque one may.
                long best = -1;
                int ba = i0, bb = i0, bt = j0, bu = j0;
                // Every run a..b through the seed row is tried, then stretched up and down by
                // whole open rows. Ties keep the first rectangle found.
                for (int a = i0; a >= 0 && open(req, allow, done, seeThrough, a, j0); a--)
                    for (int b = i0; b < cw && open(req, allow, done, seeThrough, b, j0); b++) {
                        int t = j0;
                        while (t > 0 && openRow(req, allow, done, seeThrough, t - 1, a, b)) t--;
                        int u = j0;
                        while (u < ch - 1 && openRow(req, allow, done, seeThrough, u + 1, a, b)) u++;
                        long gain = 0;
                        for (int j = t; j <= u; j++) for (int i = a; i <= b; i++)
                            if (req[j][i] && !done[j][i]) gain += area[j][i];
                        if (gain > best) {
                            best = gain;
                            ba = a;
                            bb = b;
                            bt = t;
                            bu = u;
                        }
                    }
                // Only required cells count as painted, so spill cells stay free for later
                // rectangles.
                for (int j = bt; j <= bu; j++) for (int i = ba; i <= bb; i++) if (req[j][i]) done[j][i] = true;
                // A plan that cannot fit in the fills' length could never be kept, so fold gives
                // up early.
                if (n + 5 > out.length) return fills;
                out[n++] = xs[cx[ba]];
                out[n++] = ys[cy[bt]];
                out[n++] = bb + 1 < cw ? xs[cx[bb + 1]] : xs[xs.length - 1];
                out[n++] = bu + 1 < ch ? ys[cy[bu + 1]] : ys[ys.length - 1];
                out[n++] = layer;
            }
        }
        int[] plan = Arrays.copyOf(out, n);
        // Keep the plan only if it is shorter and rebuilds the same stacks.
        try {
            // Plan edges are all taken from xs and ys, so the plan is compared on the same fine
            // grid as the recorded fills.
            return n < fills.length && Arrays.deepEquals(fine, stacks(plan, xs, ys, mask)) ? plan : fills;
        } catch (IllegalStateException deep) {
            return fills;
        }
    }

    private static boolean open(boolean[][] req, boolean[][] allow, boolean[][] done, boolean seeThrough,
            int i, int j) {
        // A see-through layer may not recoat a required cell it already covered, because a second
        // coat would add another nibble to that cell's stack.
        return allow[j][i] && (!seeThrough || !req[j][i] || !done[j][i]);
    }

    private static boolean openRow(boolean[][] req, boolean[][] allow, boolean[][] done, boolean seeThrough,
            int j, int a, int b) {
        for (int i = a; i <= b; i++) if (!open(req, allow, done, seeThrough, i, j)) return false;
        return true;
    }

    private static boolean holds(long stack, int layer) {
        // Nibbles hold layer + 1 so that a zero nibble ends the stack.
        for (long s = stack; s != 0; s >>>= 4) if ((s & 0xF) == layer + 1) return true;
        return false;
    }

    private static int[] edges(int[] fills, int axis) {
        // Both edges of every fill on one axis are collected, sorted and deduplicated. For
        // example, fills (0,0,4,2) and (2,0,6,2) give xs 0,2,4,6 and ys 0,2.
        int[] v = new int[fills.length / 5 * 2];
        int k = 0;
        for (int f = 0; f < fills.length; f += 5) {
            v[k++] = fills[f + axis];
            v[k++] = fills[f + axis + 2];
        }
        Arrays.sort(v);
        int n = 0;
        for (int i = 0; i < v.length; i++) if (n == 0 || v[i] != v[n - 1]) v[n++] = v[i];
        return Arrays.copyOf(v, n);
    }

    /** Per fine cell, the visible layers bottom-up as 4-bit nibbles holding layer + 1. */
    private static long[][] stacks(int[] fills, int[] xs, int[] ys, int mask) {
        // Fine cells lie between consecutive edges. A fill whose far edge is not past its near
        // edge covers none of them.
        long[][] s = new long[ys.length - 1][xs.length - 1];
        for (int f = 0; f < fills.length; f += 5) {
            int layer = fills[f + 4];
            int i0 = Arrays.binarySearch(xs, fills[f]), i1 = Arrays.binarySearch(xs, fills[f + 2]);
            int j0 = Arrays.binarySearch(ys, fills[f + 1]), j1 = Arrays.binarySearch(ys, fills[f + 3]);
            if (layer < 0 || layer >= MAX_LAYERS || i0 < 0 || i1 < 0 || j0 < 0 || j1 < 0)
                throw new IllegalStateException("fill off the grid");
            boolean seeThrough = (mask >> layer & 1) != 0;
            for (int j = j0; j < j1; j++) for (int i = i0; i < i1; i++) {
                if (!seeThrough) {
                    s[j][i] = layer + 1; // an opaque fill hides everything below it
                } else {
                    int depth = 0;
                    while (depth < 16 && (s[j][i] >>> 4 * depth & 0xF) != 0) depth++;
                    if (depth == 16) throw new IllegalStateException("stack too deep");
                    s[j][i] |= (long) (layer + 1) << 4 * depth;
                }
            }
        }
        return s;
    }

    /** Indices of the columns (or rows) whose stacks differ from the previous one. */
    private static int[] distinct(long[][] s, int count, boolean columns) {
        int[] keep = new int[count];
        int n = 0;
        for (int k = 0; k < count; k++) {
            boolean same = k > 0;
            if (same) {
                if (columns) {
                    for (long[] row : s) if (row[k] != row[k - 1]) {
                        same = false;
                        break;
                    }
                } else same = Arrays.equals(s[k], s[k - 1]);
            }
            if (!same) keep[n++] = k;
        }
        return Arrays.copyOf(keep, n);
    }

    /** Records a shape's fills; the colour slot holds the layer index. */
    private static final class Recorder extends Draw {
        private int[] fills = new int[80];
        private int size;

        @Override
        protected void rect(int x0, int y0, int x1, int y1, int argb) {
            // The buffer doubles when full; its 80 ints start with room for 16 fills.
            if (size + 5 > fills.length) fills = Arrays.copyOf(fills, fills.length * 2);
            fills[size++] = x0;
            fills[size++] = y0;
            fills[size++] = x1;
            fills[size++] = y1;
            // The colour argument carries the layer index, since a Geometry fills with layer
            // indices.
            fills[size++] = argb;
        }

        @Override
        protected void string(String text, int x, int y, int argb) {
        }

        @Override
        public int width(String text) {
            return 0;
        }

        @Override
        public String cut(String text, int maxWidth) {
            return text;
        }

        @Override
        public void blit(String texture, int x, int y, int u, int v, int w, int h, int texW, int texH,
                float alpha) {
        }

        @Override
        protected void pushPose(float x, float y, float scale) {
        }

        @Override
        protected void popPose() {
        }

        @Override
        public void scissor(int x0, int y0, int x1, int y1) {
        }

        @Override
        public void endScissor() {
        }

        @Override
        public void tooltip(List<String> lines, int x, int y) {
        }

        int[] fills() {
            return Arrays.copyOf(fills, size);
        }
    }

    /** Forwards fills to the live Draw, offset by the shape origin and coloured by layer. */
    private static final class Mapped extends Draw {
        private final Draw out;
        private final int x, y;
        private final int[] colors;

        Mapped(Draw out, int x, int y, int[] colors) {
            this.out = out;
            this.x = x;
            this.y = y;
            this.colors = colors;
        }

        @Override
        protected void rect(int x0, int y0, int x1, int y1, int argb) {
            // Here argb is a layer index into the caller's colours. Only fills are forwarded;
            // text, textures, poses, scissors and tooltips are dropped.
            out.fill(x + x0, y + y0, x + x1, y + y1, colors[argb]);
        }

        @Override
        protected void string(String text, int x, int y, int argb) {
        }

        @Override
        public int width(String text) {
            return 0;
        }

        @Override
        public String cut(String text, int maxWidth) {
            return text;
        }

        @Override
        public void blit(String texture, int x, int y, int u, int v, int w, int h, int texW, int texH,
                float alpha) {
        }

        @Override
        protected void pushPose(float x, float y, float scale) {
        }

        @Override
        protected void popPose() {
        }

        @Override
        public void scissor(int x0, int y0, int x1, int y1) {
        }

        @Override
        public void endScissor() {
        }

        @Override
        public void tooltip(List<String> lines, int x, int y) {
        }
    }
}
