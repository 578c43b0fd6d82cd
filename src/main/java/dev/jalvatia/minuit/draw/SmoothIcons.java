package dev.jalvatia.minuit.draw;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.internal.ImageFamily;
import dev.jalvatia.minuit.internal.ImageSource;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Resolution-independent icons: the same geometry, rasterised at the target pixel size with a one-pixel signed-distance
 * falloff.
 *
 * <p>Each shape is a signed distance field in a 24-unit grid, baked into a small texture per icon and pixel size on
 * first use. Icons without a field fall back to their pixel-grid {@link Glyph}.
 */
@Incubating
public final class SmoothIcons {

    /**
     * An icon defined as shapes in 24-unit space, where {@code d} is the signed distance: negative inside, positive
     * out, so the rasteriser gets its one-pixel antialias by clamping to ±0.5.
     */
    private interface Sdf {
        float d(float x, float y);
    }

    /**
     * Caches each icon's art, including the pixel-grid fallback, so define runs at most once per
     * icon.
     */
    private static final Map<Icon, IconArt> ART = new EnumMap<>(Icon.class);
    /**
     * Maps a texture key of the form "icon/<name>_<px>" to the id the image source returned. It is
     * emptied whenever the image family generation moves on.
     */
    private static final Map<String, String> BAKED = new HashMap<>();
    private static int seen = ImageFamily.generation();
    /** Half-width, in 24-unit grid space, of the icon strokes; {@code raster()} sets it for the raster in hand. */
    private static float hw = 1.0F;

    private SmoothIcons() {
    }

    /**
     * The concept's smooth art, or its declared pixel-grid {@linkplain Icon#glyph() fallback} when no SDF is defined.
     *
     * @param icon the semantic icon
     * @return its scale-independent rendering
     */
    public static IconArt of(Icon icon) {
        IconArt art = ART.get(icon);
        if (art == null) {
            Sdf sdf = define(icon);
            art = sdf == null ? icon.glyph() : new Art(icon, sdf);
            ART.put(icon, art);
        }
        return art;
    }

    /** Baked per pixel size from the SDF, blitted as an exact 1:1 tinted texture. */
    private record Art(Icon icon, Sdf sdf) implements IconArt {

        @Override
        public int width() {
            return icon.glyph().width();
        }

        @Override
        public int height() {
            return icon.glyph().height();
        }

        @Override
        public void draw(Draw d, int x, int y, int color, float alpha) {
            // A scale of 0 means this Draw does not tint, which sends the draw to the glyph below.
            int s = d.tints() ? d.pixelScale() : 0;
            ImageSource src = ImageFamily.source();
            // The texture is square, sized to the glyph's longer side. For example, a 9-unit glyph
            // at pixel scale 3 bakes a 27-pixel texture.
            int side = Math.max(width(), height());
            String texture = s == 0 || src == null ? null : texture(src, this, side * s);
            if (texture == null) { // no tinting or no image source: draw the pixel-grid glyph
                icon.glyph().draw(d, x, y, color, alpha);
                return;
            }
            // A colour with a zero alpha byte counts as opaque. For example, colour alpha 0x80
            // with alpha 0.5 gives round(128 × 0.5) = 64.
            int a = Math.round((color >>> 24 == 0 ? 255 : color >>> 24) * Math.max(0f, Math.min(alpha, 1f)));
            int px = side * s;
            // Blit in the scaled space so each texel lands on one screen pixel, centred on the glyph's box.
            d.push(0f, 0f, 1f / s);
            // For a non-square glyph, (width - side) or (height - side) is negative, which shifts
            // the square texture up or left to centre it on the box.
            d.blitTinted(texture, x * s + ((width() - side) * s) / 2, y * s + ((height() - side) * s) / 2, px, px, 0, 0,
                    px, px, px, px, (a << 24) | (color & 0xFFFFFF));
            d.pop();
        }
    }

    private static String texture(ImageSource src, Art art, int px) {
        int generation = ImageFamily.generation();
        if (seen != generation) { // the image family changed: the cached texture ids are stale
            seen = generation;
            BAKED.clear();
        }
        // The pixel size is part of the key, so each size is baked and cached separately.
        String key = "icon/" + art.icon().name().toLowerCase(Locale.ROOT) + "_" + px;
        String id = BAKED.get(key);
        if (id == null) {
            id = src.bake(key, raster(art.sdf(), px));
            BAKED.put(key, id);
        }
        return id;
    }

    /**
     * Rasterises the SDF at {@code px} as white with coverage in the alpha channel, the edge antialiased over one
     * output pixel.
     */
    private static ImageSource.Pixels raster(Sdf sdf, int px) {
        // Below about 15 pixels, strokes are widened so they stay over a pixel thick. For example,
        // at px = 12, hw = 14.88 / 12 = 1.24. At px = 16, the value 0.93 is raised to 1.
        hw = Math.max(1f, 14.88f / px);
        // Strokes widened beyond one unit would poke out of the 24-unit box, so the field is zoomed out to keep them in.
        float zoom = (24f + 2f * Math.max(0f, hw - 1f)) / 24f;
        // Grid units per output pixel. For example, px = 12 with zoom 1.02 gives 24.48 / 12 =
        // 2.04.
        float unit = 24f * zoom / px;
        int[] out = new int[px * px];
        for (int j = 0; j < px; j++) {
            for (int i = 0; i < px; i++) {
                // Maps the pixel centre into grid space about the grid centre (12, 12). At zoom 1
                // and px = 24, pixel 0 samples 0.5.
                float gx = 12f + ((i + 0.5f) * unit - 12f * zoom);
                float gy = 12f + ((j + 0.5f) * unit - 12f * zoom);
                // Dividing the distance by unit turns it into pixels. An edge point (d = 0) gets
                // coverage 0.5, and one pixel further inside or outside reaches 1 or 0.
                float a = clamp(0.5f - sdf.d(gx, gy) / unit);
                // White is stored so the blit tint alone sets the colour.
                out[j * px + i] = (Math.round(a * 255f) << 24) | 0xFFFFFF;
            }
        }
        return new ImageSource.Pixels(px, px, out);
    }

    private static Sdf define(Icon icon) {
        // Coordinates are in the 24-unit grid with y growing downward.
        return switch (icon) {
            // transport
            case PLAY -> round(fill(8, 6, 18.5f, 12, 8, 18), 1.2f);
            case PAUSE -> union(box(6, 5, 4.5f, 14, 1.3f), box(13.5f, 5, 4.5f, 14, 1.3f));
            case STOP -> box(6, 6, 12, 12, 2.5f);
            case SKIP_START -> union(round(fill(18, 6.5f, 10, 12, 18, 17.5f), 1f), box(5.5f, 5.5f, 2.8f, 13, 1.2f));
            case SKIP_END -> union(round(fill(6, 6.5f, 14, 12, 6, 17.5f), 1f), box(15.7f, 5.5f, 2.8f, 13, 1.2f));
            case REWIND -> union(round(fill(12, 7, 4.5f, 12, 12, 17), 0.8f), round(fill(20, 7, 12.5f, 12, 20, 17), 0.8f));
            case FAST_FORWARD -> union(round(fill(12, 7, 19.5f, 12, 12, 17), 0.8f),
                    round(fill(4, 7, 11.5f, 12, 4, 17), 0.8f));
            // actions
            case TRASH -> union(seg(3.5f, 6.5f, 20.5f, 6.5f),
                    // handle, body and two slats
                    open(9, 6.5f, 9, 3.8f, 15, 3.8f, 15, 6.5f),
                    open(5.5f, 6.5f, 6.6f, 20.2f, 17.4f, 20.2f, 18.5f, 6.5f),
                    seg(10, 10.5f, 10, 16), seg(14, 10.5f, 14, 16));
            case EYE -> union(ellipse(12, 12, 10, 6.5f), ring(12, 12, 3));
            case PLUS -> union(seg(12, 5, 12, 19), seg(5, 12, 19, 12));
            case SETTINGS -> gear();
            case FOLDER -> closed(3, 19, 21, 19, 21, 8.5f, 12, 8.5f, 10, 5.5f, 3, 5.5f);
            // sound
            case SPEAKER -> union(speaker(), arc(12.5f, 12, 4.5f, -50, 50), arc(12.5f, 12, 8.5f, -50, 50));
            case MUTE -> union(speaker(), seg(16, 9.5f, 21, 14.5f), seg(21, 9.5f, 16, 14.5f));
            // actions, continued
            case DOWNLOAD -> union(seg(12, 3.5f, 12, 15), open(7.5f, 10.5f, 12, 15, 16.5f, 10.5f),
                    open(4, 14, 4, 20, 20, 20, 20, 14));
            case SHARE -> union(seg(12, 15, 12, 3.5f), open(7.5f, 8, 12, 3.5f, 16.5f, 8),
                    open(4, 14, 4, 20, 20, 20, 20, 14));
            case CHECK -> open(5, 12.5f, 10, 17.5f, 19.5f, 7);
            case CLOSE -> union(seg(6, 6, 18, 18), seg(18, 6, 6, 18));
            // navigation
            case PREV -> open(15, 5, 8, 12, 15, 19);
            case NEXT -> open(9, 5, 16, 12, 9, 19);
            case CARET -> open(5, 9, 12, 16, 19, 9);
            case SEARCH -> union(ring(10.5f, 10.5f, 6.5f), seg(15.5f, 15.5f, 20.5f, 20.5f));
            case SORT -> // two stems, each with an open arrowhead: one pointing down, one up
                    union(
                            seg(7, 4, 7, 20), open(3.5f, 16.5f, 7, 20, 10.5f, 16.5f),
                            seg(17, 20, 17, 4), open(13.5f, 7.5f, 17, 4, 20.5f, 7.5f));
            // The arc runs 140° to 400°, a 260° sweep that leaves a gap at the bottom. Its ends
            // sit about where the two sides start, at radius 7.5 from (12, 10).
            case PIN -> // pushpin: head ring and arc, the sides meeting at the point (12, 21.5)
                    union(
                            ring(12, 10, 2.8f), arc(12, 10, 7.5f, 140, 400),
                            seg(6.25f, 14.8f, 12, 21.5f), seg(17.75f, 14.8f, 12, 21.5f));
            case TARGET -> // crosshair: a ring, a centre dot and four axial ticks
                    union(
                            ring(12, 12, 7.5f), disc(12, 12, 1.8f),
                            seg(12, 1.5f, 12, 5.5f), seg(12, 18.5f, 12, 22.5f),
                            seg(1.5f, 12, 5.5f, 12), seg(18.5f, 12, 22.5f, 12));
            case BOLT -> closed(13, 2.5f, 4, 13.5f, 12, 13.5f, 11, 21.5f, 20, 10.5f, 12, 10.5f);
            case DOT -> disc(12, 12, 4);
            // direction
            case ARROW_UP -> union(seg(12, 19, 12, 5), open(6, 11, 12, 5, 18, 11));
            case ARROW_DOWN -> union(seg(12, 5, 12, 19), open(6, 13, 12, 19, 18, 13));
            // ARROW_LEFT and BACK share one shape.
            case ARROW_LEFT, BACK -> union(seg(19, 12, 5, 12), open(11, 6, 5, 12, 11, 18));
            case ARROW_RIGHT -> union(seg(5, 12, 19, 12), open(13, 6, 19, 12, 13, 18));
            // media
            case FILM -> // a film frame: outline, two sprocket columns and their holes
                    union(
                            strokeBox(3.5f, 3.5f, 17, 17, 2.5f), seg(8, 3.5f, 8, 20.5f),
                            seg(16, 3.5f, 16, 20.5f), seg(3.5f, 12, 20.5f, 12),
                            seg(3.5f, 7.75f, 8, 7.75f), seg(3.5f, 16.25f, 8, 16.25f),
                            seg(16, 7.75f, 20.5f, 7.75f), seg(16, 16.25f, 20.5f, 16.25f));
            case SAVE -> // a floppy: body, the shutter, the label
                    union(
                            strokeBox(3.5f, 3.5f, 17, 17, 2.5f),
                            open(7.5f, 3.5f, 7.5f, 8.5f, 15, 8.5f, 15, 3.5f),
                            strokeBox(7, 13, 10, 7.5f, 1));
            case PENCIL -> // the pencil outline and the band across it
                    union(
                            closed(15.5f, 4, 20, 8.5f, 8.5f, 20, 4, 20, 4, 15.5f),
                            seg(13, 6.5f, 17.5f, 11));
            // no SDF defined: the pixel-grid glyph is used
            default -> null;
        };
    }

    /** The speaker body and cone, shared by SPEAKER and MUTE. */
    private static Sdf speaker() {
        return closed(3.5f, 9.5f, 7.5f, 9.5f, 12.5f, 5, 12.5f, 19, 7.5f, 14.5f, 3.5f, 14.5f);
    }

    /**
     * A gear: hub ring, outer ring and eight radial teeth, each a segment thickened a little beyond the stroke
     * half-width.
     */
    private static Sdf gear() {
        // Ten slots: two rings and eight teeth.
        Sdf[] parts = new Sdf[10];
        parts[0] = ring(12, 12, 3);
        parts[1] = ring(12, 12, 6.5f);
        for (int i = 0; i < 8; i++) {
            // The teeth sit at 22.5° plus multiples of 45°, halfway between the axes.
            double a = Math.toRadians(45 * i + 22.5);
            float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
            Sdf tooth = seg(12 + 7.2f * cos, 12 + 7.2f * sin, 12 + 9.6f * cos, 12 + 9.6f * sin);
            // hw is read when the field is evaluated, not when it is built, so one cached field
            // follows each raster's stroke width. The tooth's half-width is 1.35 × hw.
            parts[2 + i] = (x, y) -> tooth.d(x, y) - hw * 0.35f;
        }
        return union(parts);
    }

    private static Sdf union(Sdf... parts) {
        return (x, y) -> {
            // With no parts this stays at Float.MAX_VALUE, which rasterises as fully transparent.
            float d = Float.MAX_VALUE;
            for (Sdf p : parts) {
                d = Math.min(d, p.d(x, y));
            }
            return d;
        };
    }

    /** Rounds a shape's corners with a uniform radius, in grid units. */
    private static Sdf round(Sdf shape, float radius) {
        return (x, y) -> shape.d(x, y) - radius;
    }

    /** Exact distance from (x, y) to a single segment by clamped projection. */
    private static float segSdf(float x, float y, float ax, float ay, float bx, float by) {
        float px = x - ax, py = y - ay;
        float ex = bx - ax, ey = by - ay;
        // The floor stops a division by zero for a zero-length segment. t then becomes 0 and the
        // distance is to the point itself.
        float t = clamp((px * ex + py * ey) / Math.max(1e-6f, ex * ex + ey * ey));
        float dx = px - ex * t, dy = py - ey * t;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /** One stroke of half-width {@link #hw} along a segment. */
    private static Sdf seg(float ax, float ay, float bx, float by) {
        return (x, y) -> segSdf(x, y, ax, ay, bx, by) - hw;
    }

    /** A polyline (flat x/y pairs) stroked at {@link #hw}. */
    private static Sdf open(float... p) {
        return (x, y) -> {
            float d = Float.MAX_VALUE;
            // A trailing odd value is ignored. Fewer than two points leave d at Float.MAX_VALUE,
            // so nothing is drawn.
            for (int i = 0; i + 3 < p.length; i += 2) {
                d = Math.min(d, segSdf(x, y, p[i], p[i + 1], p[i + 2], p[i + 3]));
            }
            return d - hw;
        };
    }

    /** A closed polyline (flat x/y pairs): {@link #open} plus the wrap segment from last back to first. */
    private static Sdf closed(float... p) {
        return (x, y) -> {
            float d = Float.MAX_VALUE;
            // A single point closes onto itself as a zero-length segment and strokes as a dot. An
            // empty array draws nothing.
            int n = p.length / 2;
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                d = Math.min(d, segSdf(x, y, p[2 * i], p[2 * i + 1], p[2 * j], p[2 * j + 1]));
            }
            return d - hw;
        };
    }

    /**
     * A filled polygon over flat {@code (x, y)} pairs: the distance to its nearest edge, negative inside, the sign
     * flipped at each edge crossing.
     */
    private static Sdf fill(float... p) {
        return (x, y) -> {
            int n = p.length / 2;
            float dx0 = x - p[0], dy0 = y - p[1];
            // Squared distances are compared throughout, and the square root is taken once at the
            // end.
            float d = dx0 * dx0 + dy0 * dy0;
            float s = 1f;
            for (int i = 0, j = n - 1; i < n; j = i++) {
                float vix = p[2 * i], viy = p[2 * i + 1];
                float ex = p[2 * j] - vix, ey = p[2 * j + 1] - viy;
                float wx = x - vix, wy = y - viy;
                float t = clamp((wx * ex + wy * ey) / Math.max(1e-6f, ex * ex + ey * ey));
                float bx = wx - ex * t, by = wy - ey * t;
                d = Math.min(d, bx * bx + by * by);
                // This is an even-odd crossing test on a horizontal ray. Each edge straddling y,
                // with the point on the matching side, flips the sign, so an odd count means
                // inside and a negative result.
                boolean c1 = y >= viy, c2 = y < p[2 * j + 1], c3 = ex * wy > ey * wx;
                if ((c1 && c2 && c3) || (!c1 && !c2 && !c3)) {
                    s = -s;
                }
            }
            return s * (float) Math.sqrt(d);
        };
    }

    private static Sdf disc(float cx, float cy, float r) {
        return (x, y) -> (float) Math.hypot(x - cx, y - cy) - r;
    }

    /** A circle of radius {@code r} about (cx, cy), stroked at {@link #hw}. */
    private static Sdf ring(float cx, float cy, float r) {
        return (x, y) -> Math.abs((float) Math.hypot(x - cx, y - cy) - r) - hw;
    }

    /** An ellipse outline about (cx, cy), stroked at {@link #hw}. */
    private static Sdf ellipse(float cx, float cy, float rx, float ry) {
        // Approximate distance: the normalised radius minus one, scaled by the smaller semi-axis.
        float k = Math.min(rx, ry);
        return (x, y) -> Math.abs((((float) Math.hypot((x - cx) / rx, (y - cy) / ry)) - 1f) * k) - hw;
    }

    /** A circular arc from {@code a0} to {@code a1} degrees (y growing downward), stroked at {@link #hw}. */
    private static Sdf arc(float cx, float cy, float r, float a0, float a1) {
        float ax = cx + r * (float) Math.cos(Math.toRadians(a0)), ay = cy + r * (float) Math.sin(Math.toRadians(a0));
        float bx = cx + r * (float) Math.cos(Math.toRadians(a1)), by = cy + r * (float) Math.sin(Math.toRadians(a1));
        float sweep = a1 - a0;
        return (x, y) -> {
            float dx = x - cx, dy = y - cy;
            float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
            // Java's % can be negative, so 360 is added and taken modulo again to land in [0,
            // 360). This is why an a1 above 360 works.
            float rel = ((angle - a0) % 360f + 360f) % 360f;
            // Outside the sweep, the nearest point is one of the two arc ends.
            float d = rel <= sweep ? Math.abs((float) Math.hypot(dx, dy) - r)
                    : Math.min((float) Math.hypot(x - ax, y - ay), (float) Math.hypot(x - bx, y - by));
            return d - hw;
        };
    }

    /** Signed distance to an axis-aligned rounded box with top-left corner (bx, by). */
    private static float boxDistance(float x, float y, float bx, float by, float w, float h, float r) {
        float hx = w / 2f, hy = h / 2f;
        // q is the distance beyond the inner box shrunk by r on each side. For example, box(6, 6,
        // 12, 12, 2.5) is centred on (12, 12) with an inner half-size of 3.5.
        float qx = Math.abs(x - (bx + hx)) - (hx - r), qy = Math.abs(y - (by + hy)) - (hy - r);
        float ox = Math.max(qx, 0f), oy = Math.max(qy, 0f);
        // Outside, this is the corner distance. Inside, it is the negative distance to the nearer
        // edge, and r is then taken off.
        return (float) Math.sqrt(ox * ox + oy * oy) + Math.min(Math.max(qx, qy), 0f) - r;
    }

    /** A rounded box as an outline of half-width {@link #hw}. */
    private static Sdf strokeBox(float bx, float by, float w, float h, float r) {
        // The absolute value strokes both sides of the outline, so the stroke straddles the box
        // edge.
        return (x, y) -> Math.abs(boxDistance(x, y, bx, by, w, h, r)) - hw;
    }

    /** A filled, rounded rectangle. */
    private static Sdf box(float bx, float by, float w, float h, float r) {
        return (x, y) -> boxDistance(x, y, bx, by, w, h, r);
    }

    private static float clamp(float v) {
        return v < 0f ? 0f : Math.min(v, 1f);
    }
}
