package dev.jalvatia.minuit.theme;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A backdrop painted behind screens: none, a flat fill, patterns ({@code dots}, {@code grid},
 * {@code blueprint}, {@code stripes}, {@code checker}) in the theme's own colours, the tiled
 * {@code dirt} and {@code stone} textures, {@code stars} and a {@code vignette}, plus any loaded
 * from packs.
 *
 * @param id      stable identifier
 * @param nameKey translation key for the background's name
 * @param order   sort order in {@link #all()}'s list
 * @param painter draws the background
 */
@Incubating
public record ScreenBackground(String id, String nameKey, int order, Painter painter) {

    /** The id of the background that draws nothing. */
    public static final String NONE = "none";

    /** Paints the backdrop behind the screen, in screen pixels. */
    public void paint(Draw d, Palette p, int width, int height) {
        painter.paint(d, p, width, height);
    }

    /**
     * Texture names already warned about; concurrent so each one is logged once even if painted
     * from several threads.
     */
    private static final Set<String> MISSING = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final List<ScreenBackground> BUILT_IN = List.of(
            builtIn(NONE, 0, (d, p, w, h) -> { }),
            builtIn("plain", 10, (d, p, w, h) -> d.fill(0, 0, w, h, base(p))),
            builtIn("dots", 20, ScreenBackground::dots),
            builtIn("grid", 30, ScreenBackground::grid),
            builtIn("blueprint", 40, ScreenBackground::blueprint),
            builtIn("stripes", 50, ScreenBackground::stripes),
            builtIn("checker", 60, ScreenBackground::checker),
            builtIn("dirt", 70, tile("minecraft:textures/block/dirt.png", 16, 2, 0.75f)),
            builtIn("stone", 80, tile("minecraft:textures/block/stone.png", 16, 2, 0.75f)),
            builtIn("stars", 90, ScreenBackground::stars),
            builtIn("vignette", 100, ScreenBackground::vignette));

    /// Backgrounds loaded from packs; see {@link #load}.
    private static volatile List<ScreenBackground> packs = List.of();

    private static ScreenBackground builtIn(String id, int order, Painter painter) {
        return new ScreenBackground(id, "minuit.background." + id, order, painter);
    }

    /** All backgrounds, built-in and from packs, sorted by order then id. A pack background replaces
     *  a built-in of the same id, except {@link #NONE}. */
    public static List<ScreenBackground> all() {
        // A fresh list, so callers may change it without touching the built-ins.
        List<ScreenBackground> out = new ArrayList<>(BUILT_IN);
        for (ScreenBackground pack : packs) {
            // A later entry with the same id replaces an earlier one, pack or built-in; NONE can
            // neither be replaced nor added by a pack.
            out.removeIf(b -> b.id.equals(pack.id) && !b.id.equals(NONE));
            if (!pack.id.equals(NONE)) out.add(pack);
        }
        out.sort(Comparator.<ScreenBackground>comparingInt(ScreenBackground::order).thenComparing(ScreenBackground::id));
        return out;
    }

    /** The background for {@code id}, case-insensitively; the first of {@link #all()} when it is unknown. */
    public static ScreenBackground byId(String id) {
        // null means NONE; the ROOT locale keeps the lowercasing from changing with the user's
        // language.
        String key = id == null ? NONE : id.toLowerCase(Locale.ROOT);
        List<ScreenBackground> list = all();
        for (ScreenBackground b : list) if (b.id.equals(key)) return b;
        // The list is never empty because NONE is always kept; at order 0 it comes first unless a
        // pack sorts lower.
        return list.get(0);
    }

    /** Replaces the backgrounds loaded from packs. */
    public static void load(List<ScreenBackground> fromPacks) { packs = java.util.List.copyOf(fromPacks); }

    /** A texture tiled from {@code texture}, each {@code size}-px tile drawn {@code scale}-times
     *  enlarged, under a {@code tint}-amount wash of the theme's background hue ({@code 0} leaves the
     *  texture untouched, {@code 1} is the flat fill). */
    public static Painter tile(String texture, int size, int scale, float tint) {
        return (d, p, w, h) -> {
            // Scales below 1 count as 1: a 16 px tile at scale 2 covers 32 px.
            int step = size * Math.max(1, scale);
            for (int y = 0; y < h; y += step) {
                for (int x = 0; x < w; x += step) {
                    // Edge tiles are drawn whole and may run past the area.
                    d.blitRegion(texture, x, y, step, step, 0, 0, size, size, size, size, 1f);
                }
            }
            // The wash is the backdrop colour with its alpha set to the tint, clamped to fully
            // opaque.
            if (tint > 0) d.fill(0, 0, w, h, alpha(base(p), Math.min(1f, tint)));
        };
    }

    /** A picture behind everything: a {@code width}x{@code height} texture scaled to cover the screen
     *  (it may be cropped, never stretched) and centred, never tinted. A missing texture draws
     *  nothing and is warned about once. */
    @Incubating
    public static Painter image(String texture, int width, int height) {
        // Kept at least 1 so coverScale never divides by zero.
        int tw = Math.max(1, width), th = Math.max(1, height);
        return (d, p, w, h) -> {
            if (!d.hasTexture(texture)) {
                if (MISSING.add(texture)) System.getLogger("minuit").log(System.Logger.Level.WARNING,
                        "Screen background image " + texture + " is missing; drawing no background");
                return;
            }
            int gs = Math.max(1, d.guiScale());
            // Coverage is worked out in device pixels so the whole-number rounding applies there;
            // a 1920x1080 image on a 960x540 screen at GUI scale 2 gets 1, hence 0.5 here.
            float s = coverScale(tw, th, w * gs, h * gs) / gs;
            // Centred: offsets go negative when the scaled image overhangs an edge.
            d.push((w - tw * s) / 2f, (h - th * s) / 2f, s);
            d.blit(texture, 0, 0, 0, 0, tw, th, tw, th, 1f);
            d.pop();
        };
    }

    /** The scale at which {@code width}x{@code height} covers {@code screenW}x{@code screenH} (the image
     *  may be cropped, never letterboxed), rounded up to a whole number when above 1.0. Below 1.0 it is
     *  returned unchanged. */
    public static float coverScale(int width, int height, int screenW, int screenH) {
        float k = Math.max((float) screenW / width, (float) screenH / height);
        // The small tolerance keeps float error such as 2.00001 from rounding up to 3; a true 2.5
        // becomes 3.
        return k > 1f ? (float) Math.ceil(k - 1e-4f) : k;
    }

    /**
     * A backdrop of 0 counts as unset and falls back to the well colour; the result is forced
     * opaque.
     */
    static int base(Palette p) { return (p.backdrop() != 0 ? p.backdrop() : p.well()) | 0xFF000000; }

    /**
     * Replaces the colour's alpha with a in 0..1 mapped to 0..255.
     */
    private static int alpha(int colour, float a) { return (Math.round(a * 255f) << 24) | (colour & 0xFFFFFF); }

    /// A one-pixel dot every 16 px.
    private static void dots(Draw d, Palette p, int w, int h) {
        d.fill(0, 0, w, h, base(p));
        int ink = alpha(p.textFaint(), .35f);
        // Dots sit at the middle of each 16 px cell, starting at 8.
        for (int y = 8; y < h; y += 16) for (int x = 8; x < w; x += 16) d.fill(x, y, x + 1, y + 1, ink);
    }

    private static void grid(Draw d, Palette p, int w, int h) {
        d.fill(0, 0, w, h, base(p));
        int ink = alpha(p.wellEdge(), .45f);
        lines(d, w, h, 8, ink);
    }

    private static void blueprint(Draw d, Palette p, int w, int h) {
        d.fill(0, 0, w, h, p.accentDeep() | 0xFF000000);
        int fine = 0x1FFFFFFF, bold = 0x40FFFFFF;
        lines(d, w, h, 8, fine);
        lines(d, w, h, 32, bold);
    }

    private static void lines(Draw d, int w, int h, int step, int ink) {
        // Lines fall on the last pixel of each cell: with step 8, at 7, 15, 23 and so on.
        for (int x = step - 1; x < w; x += step) d.fill(x, 0, x + 1, h, ink);
        for (int y = step - 1; y < h; y += step) d.fill(0, y, w, y + 1, ink);
    }

    private static void stripes(Draw d, Palette p, int w, int h) {
        d.fill(0, 0, w, h, base(p));
        int ink = alpha(p.wellEdge(), .4f);
        for (int y = 0; y < h; y += 2) {
            // Each 2 px band moves 2 px right of the one above, giving diagonal stripes 6 px wide
            // every 16 px; starting at -16 lets the stripe entering from the left be clipped at 0.
            int shift = (y % 16);
            for (int x = -16 + shift; x < w; x += 16) d.fill(Math.max(0, x), y, Math.min(w, x + 6), Math.min(h, y + 2), ink);
        }
    }

    private static void checker(Draw d, Palette p, int w, int h) {
        d.fill(0, 0, w, h, base(p));
        int ink = alpha(p.wellEdge(), .35f);
        for (int y = 0; y < h; y += 8) {
            // Odd rows of 8 px squares start 8 px in, giving the checker.
            for (int x = (y / 8 % 2) * 8; x < w; x += 16) d.fill(x, y, Math.min(w, x + 8), Math.min(h, y + 8), ink);
        }
    }

    /// Hash-placed stars per 16 px cell, not per call: stable across frames, never strobing.
    private static void stars(Draw d, Palette p, int w, int h) {
        d.fill(0, 0, w, h, base(p));
        int faint = alpha(p.textFaint(), .6f), bright = alpha(p.textSoft(), .8f);
        for (int cy = 0; cy < h; cy += 16) {
            for (int cx = 0; cx < w; cx += 16) {
                // Seeded only by the cell's position, so the same cell gets the same star every
                // frame; integer overflow just wraps.
                int hash = cx * 73856093 ^ cy * 19349663;
                hash ^= hash >>> 13;
                hash *= 0x5BD1E995;
                hash ^= hash >>> 15;
                // Masking with 11 gives offsets 0-3 or 8-11, so with the 2 px margin a star and
                // its cross arms stay inside the cell.
                int sx = cx + 2 + ((hash >>> 4) & 11), sy = cy + 2 + ((hash >>> 8) & 11);
                // About a quarter of the cells get a faint dot; one in 64 gets a bright cross,
                // never both, since 7 is not below 4.
                if ((hash & 15) < 4) {
                    d.fill(sx, sy, sx + 1, sy + 1, faint);
                } else if ((hash & 63) == 7) {
                    d.fill(sx - 1, sy, sx + 2, sy + 1, bright);
                    d.fill(sx, sy - 1, sx + 1, sy + 2, bright);
                }
            }
        }
    }

    /// Shadow fading in from every edge over the background fill; the corners darken from both
    /// directions.
    private static void vignette(Draw d, Palette p, int w, int h) {
        d.fill(0, 0, w, h, base(p));
        int shade = p.shadow(), clear = shade & 0x00FFFFFF;
        // Bands are a sixth of each side, at least one pixel.
        int bx = Math.max(1, w / 6), by = Math.max(1, h / 6);
        d.gradient(0, 0, w, by, shade, shade, clear, clear);
        d.gradient(0, h - by, w, h, clear, clear, shade, shade);
        d.gradient(0, 0, bx, h, shade, clear, shade, clear);
        d.gradient(w - bx, 0, w, h, clear, shade, clear, shade);
    }

    /** Paints a background over a {@code width}x{@code height} area. */
    @FunctionalInterface
    public interface Painter {
        void paint(Draw d, Palette p, int width, int height);
    }
}
