package dev.jalvatia.minuit.draw;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.internal.ImageFamily;
import dev.jalvatia.minuit.internal.ImageSource;
import dev.jalvatia.minuit.internal.RasterDraw;
import dev.jalvatia.minuit.theme.FrameStyle;

import java.util.HashMap;
import java.util.Map;

/**
 * Rounded shapes drawn as tinted nine-slices of a baked signed-distance texture when the draw
 * can scale and tint, and as plain stepped shapes otherwise.
 */
@Incubating
public final class RoundShapes {

    private static final int FILL = 0;
    private static final int RING = 1;
    private static final int SOFT = 2;

    /**
     * Ids are reused only within the image-family generation they were baked in. A new generation
     * empties the map.
     */
    private static final Map<Long, String> baked = new HashMap<>();
    private static int seen = ImageFamily.generation();

    /** Nine tiles of eight ints each, reused per call. */
    private static final int[] quanta = new int[9 * 8];

    private RoundShapes() {}

    /** A solid rounded rectangle; the radius is clamped to half the short side. */
    public static void fill(Draw d, int x, int y, int w, int h, float radius, int argb) {
        fill(d, x, y, w, h, radius, argb, argb);
    }

    /** A rounded rectangle filled down a vertical gradient. */
    public static void fill(Draw d, int x, int y, int w, int h, float radius, int argb0, int argb1) {
        if (w <= 0 || h <= 0 || (argb0 >>> 24 == 0 && argb1 >>> 24 == 0)) return;
        int s = scale(d);
        if (s == 0) {
            // Without baked textures a gradient degrades to its middle colour.
            Shapes.rounded(d, x, y, w, h, Math.round(radius), Shapes.mix(argb0, argb1, 0.5f));
            return;
        }
        int x0 = x * s, y0 = y * s, x1 = (x + w) * s, y1 = (y + h) * s;
        // Work in device pixels. For example, scale 2, radius 6 and a 10×8 rect give 12, clamped
        // to min(20, 16) / 2 = 8.
        int r = Math.min(Math.round(radius * s), Math.min(x1 - x0, y1 - y0) / 2);
        nineSlice(d, shape(d, FILL, r, r, 0), r, x0, y0, x1, y1, s, argb0, argb1);
    }

    /** A rounded rectangle's outline, about half a logical pixel thick. */
    public static void ring(Draw d, int x, int y, int w, int h, float radius, int argb) {
        ring(d, x, y, w, h, radius, argb, argb);
    }

    /** A rounded rectangle's outline drawn down a vertical gradient; too small for a band, it is filled. */
    public static void ring(Draw d, int x, int y, int w, int h, float radius, int argb0, int argb1) {
        if (w <= 0 || h <= 0) return;
        int s = scale(d);
        if (s == 0) {
            Shapes.ring(d, x, y, w, h, Math.round(radius), Shapes.mix(argb0, argb1, 0.5f));
            return;
        }
        int x0 = x * s, y0 = y * s, x1 = (x + w) * s, y1 = (y + h) * s;
        int min = Math.min(x1 - x0, y1 - y0);
        // For example, scale 1 gives 1, scale 2 gives 1 and scale 3 gives 2, since Math.round
        // rounds halves up.
        int t = Math.max(1, Math.round(s * 0.5f));
        // A band needs both edges plus at least one middle texel. Below that the 1×1 fill texture
        // covers the rect.
        if (min < 2 * t + 1) {
            nineSlice(d, shape(d, FILL, 0, 0, 0), 0, x0, y0, x1, y1, s, argb0, argb1);
            return;
        }
        int r = Math.min(Math.round(radius * s), min / 2);
        // The corner tile is at least the band width, so a square corner still holds the band.
        int c = Math.max(r, t);
        nineSlice(d, shape(d, RING, c, r, t), c, x0, y0, x1, y1, s, argb0, argb1);
    }

    /** The outline in the frame style's manner: the smooth band when it asks for it, stepped rects otherwise. */
    public static void ringFor(FrameStyle frame,
            Draw d, int x, int y, int w, int h, int r, int argb) {
        if (frame.smooth()) ring(d, x, y, w, h, r, argb);
        else Shapes.ring(d, x, y, w, h, r, argb);
    }

    /** A soft shadow spreading {@code blur} pixels past the rectangle; without scaling, a
     *  half-alpha fill one pixel lower. */
    public static void shadow(Draw d, int x, int y, int w, int h, float radius, float blur, int argb) {
        if (w <= 0 || h <= 0 || argb >>> 24 == 0) return;
        int s = scale(d);
        if (s == 0) {
            Shapes.rounded(d, x, y + 1, w, h, Math.round(radius),
                    Shapes.alpha(argb, (argb >>> 24) / 2));
            return;
        }
        // At least 1, so the falloff in pixels never divides by zero.
        int b = Math.max(1, Math.round(blur * s));
        int x0 = x * s, y0 = y * s, x1 = (x + w) * s, y1 = (y + h) * s;
        int r = Math.min(Math.round(radius * s), Math.min(x1 - x0, y1 - y0) / 2);
        // The texture's rounded edge lies on the texture's border, b past the rect on every side.
        int c = r + b;
        nineSlice(d, shape(d, SOFT, c, c, b), c,
                x0 - b, y0 - b, x1 + b, y1 + b, s, argb, argb);
    }

    /** A filled circle: one rounded fill at radius half the side. */
    public static void circle(Draw d, int x, int y, int side, int argb) {
        fill(d, x, y, side, side, side / 2f, argb);
    }

    /** The draw's pixel scale when baked textures can be used, else zero. */
    private static int scale(Draw d) {
        // Baked textures need tinting, and either a raster draw that bakes its own or an image
        // source.
        if (!d.tints() || (!(d instanceof RasterDraw)
                && ImageFamily.source() == null)) return 0;
        return d.pixelScale();
    }

    /**
     * Stretches the texture's corners, edges and centre texel over the rectangle. A gradient is
     * drawn as a top row, a bottom row and up to sixteen bands between, each in one colour.
     * Without a texture, a plain gradient is drawn instead.
     */
    private static void nineSlice(Draw d, String texture, int c, int x0, int y0,
            int x1, int y1, int s, int argb0, int argb1) {
        if (texture == null) {                  // no texture: a plain gradient
            // Coordinates are in device pixels, so the draw is scaled back by 1/s.
            d.push(0, 0, 1f / s);
            d.gradient(x0, y0, x1, y1, argb0, argb0, argb1, argb1);
            d.pop();
            return;
        }
        // The texture is 2c+1 square. The corner tiles read c texels, and the edges and centre
        // stretch the single middle texel.
        int n = 2 * c + 1;
        int[] xs = {x0, x0 + c, x1 - c, x1};
        int[] ys = {y0, y0 + c, y1 - c, y1};
        int[] us = {0, c, c + 1};
        int[] ws = {c, 1, c};
        d.push(0, 0, 1f / s);
        if (argb0 == argb1) {
            int q = 0;
            for (int j = 0; j < 3; j++) {
                for (int i = 0; i < 3; i++) q = quantum(xs, ys, us, ws, i, j, q);
            }
            d.blitTintedTiles(texture, quanta, q, n, n, argb0);
        } else {
            int h = y1 - y0;
            // Each outer row takes the colour at its middle. For example, h 40 and c 8 give 4/40 =
            // 0.1 for the top row and 36/40 = 0.9 for the bottom.
            row(d, texture, n, xs, ys, us, ws, 0, Shapes.mix(argb0, argb1, (ys[1] - y0) / 2f / h));
            row(d, texture, n, xs, ys, us, ws, 2, Shapes.mix(argb0, argb1, (ys[2] + y1 - 2f * y0) / 2f / h));
            // the middle rows in flat bands along the gradient
            int bh = ys[2] - ys[1];
            // About one band per 6 px, from 1 to 16. An empty middle draws none.
            int bands = Math.max(1, Math.min(16, bh / 6));
            int bfrom = ys[1];
            for (int b = 1; b <= bands && bh > 0; b++) {
                // Integer steps, so the last band ends exactly at ys[2].
                int bto = ys[1] + bh * b / bands;
                bandRow(d, texture, n, xs, us, ws, bfrom, bto,
                        Shapes.mix(argb0, argb1, (bfrom + bto - 2f * y0) / 2f / h));
                bfrom = bto;
            }
        }
        d.pop();
    }

    /** The three middle tiles between {@code from} and {@code to}, in one colour. */
    private static void bandRow(Draw d, String texture, int n, int[] xs, int[] us, int[] ws,
            int from, int to, int argb) {
        int[] ys = {from, from, to, to};
        int q = 0;
        for (int i = 0; i < 3; i++) q = quantum(xs, ys, us, ws, i, 1, q);
        if (q > 0) d.blitTintedTiles(texture, quanta, q, n, n, argb);
    }

    private static void row(Draw d, String texture, int n, int[] xs, int[] ys, int[] us, int[] ws,
            int j, int argb) {
        int q = 0;
        for (int i = 0; i < 3; i++) q = quantum(xs, ys, us, ws, i, j, q);
        d.blitTintedTiles(texture, quanta, q, n, n, argb);
    }

    private static int quantum(int[] xs, int[] ys, int[] us, int[] ws, int i, int j, int q) {
        int dw = xs[i + 1] - xs[i];
        int dh = ys[j + 1] - ys[j];
        // Empty tiles are skipped, such as when c is 0 or opposite corners meet, so q counts only
        // the tiles written.
        if (dw <= 0 || dh <= 0) return q;
        int k = q * 8;
        quanta[k] = xs[i];
        quanta[k + 1] = ys[j];
        quanta[k + 2] = dw;
        quanta[k + 3] = dh;
        quanta[k + 4] = us[i];
        quanta[k + 5] = us[j];
        quanta[k + 6] = ws[i];
        quanta[k + 7] = ws[j];
        return ++q;
    }

    private static String shape(Draw d, int kind, int c, int r, int param) {
        if (d instanceof RasterDraw raster) {
            // raster draws bake at their own ramp
            float ramp = raster.ramp();
            // The ramp is part of the key, since a different ramp bakes different alpha.
            return raster.bake("round/" + kind + '_' + c + '_' + r + '_' + param + '_' + ramp,
                    () -> pixels(kind, c, r, param, ramp));
        }
        int generation = ImageFamily.generation();
        if (seen != generation) { seen = generation; baked.clear(); }
        // Kind, c, r and param each take a 16-bit field.
        long key = ((long) kind << 48) | ((long) c << 32) | ((long) r << 16) | param;
        String id = baked.get(key);
        if (id != null) return id;
        ImageSource src = ImageFamily.source();
        // A null id makes nineSlice draw a plain gradient.
        if (src == null) return null;
        id = src.bake("round/" + kind + '_' + c + '_' + r + '_' + param, pixels(kind, c, r, param, 1f));
        baked.put(key, id);
        return id;
    }

    /** The baked alpha texture, {@code 2c+1} square: a filled, ringed or soft-edged rounded square of radius {@code r}. */
    static ImageSource.Pixels pixels(
            int kind, int c, int r, int param, float ramp) {
        int n = 2 * c + 1;
        int[] px = new int[n * n];
        float h = n / 2f;
        // The signed distance to a square of half-side h with corners rounded by r is negative
        // inside and grows one per pixel outward.
        float in = h - r;
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                float qx = Math.abs(x + 0.5f - h) - in;
                float qy = Math.abs(y + 0.5f - h) - in;
                float ox = Math.max(qx, 0);
                float oy = Math.max(qy, 0);
                float sd = (float) Math.sqrt(ox * ox + oy * oy)
                        + Math.min(Math.max(qx, qy), 0) - r;
                float a;
                if (kind == FILL) {
                    // Alpha is 0.5 on the edge and fades over one ramp width. With ramp 1, sd =
                    // -0.5 gives 1 and sd = 0.5 gives 0.
                    a = clamp(0.5f - sd / ramp);
                } else if (kind == RING) {
                    // The edge minus the same edge moved param inward leaves a band param wide
                    // just inside the outline.
                    a = clamp(0.5f - sd / ramp) - clamp(0.5f - (sd + param) / ramp);
                } else {                        // smoothstep, a shadow's falloff
                    // Full alpha 2·param inside the edge, eased to zero at the edge.
                    float t = clamp(-sd / (2f * param));
                    a = t * t * (3 - 2 * t);
                }
                // White with only alpha varying, so the tint alone sets the colour.
                px[y * n + x] = (Math.round(clamp(a) * 255f) << 24) | 0xFFFFFF;
            }
        }
        return new ImageSource.Pixels(n, n, px);
    }

    private static float clamp(float v) {
        return v < 0 ? 0 : Math.min(v, 1);
    }
}
