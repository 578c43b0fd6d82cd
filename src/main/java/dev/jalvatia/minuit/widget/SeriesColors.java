package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.internal.ThemeFiles;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.SeriesPalette;

// Series colours for charts. A scheme may supply fixed colours and a theme
// may list its own; otherwise colours are derived from the palette roles in
// OKLAB and fitted against the plot face so that series stay apart from
// each other and from the face.
public final class SeriesColors {
    public static final int COUNT = 8;

    // Minimum OKLAB distance between two derived series colours.
    private static final double MIN_DISTANCE = 0.12;
    // Minimum OKLAB distance from the plot face for lines and for fills.
    static final double LINE_GAP = 0.15;
    static final double FILL_GAP = 0.08;
    // Plot faces lighter than this OKLAB lightness count as light.
    private static final double LIGHT_FACE = 0.60;
    // Minimum contrast ratio against a light face for lines and for fills.
    private static final double LINE_CONTRAST = 2.0;
    private static final double FILL_CONTRAST = 1.5;
    // Lightness band derived colours are clamped into.
    private static final double LIVE_LOW = 0.62, LIVE_HIGH = 0.82;
    // Minimum chroma used when turning a hue, so greys still yield distinct hues.
    private static final double TURN_CHROMA = 0.12;
    // Hue rotations, in degrees, tried after the palette roles.
    private static final int[] TURNS =
            {180, 120, -120, 60, -60, 150, -150, 90, -90, 30, -30};
    // Roles whose channel spread is below this are too grey to use directly.
    private static final int MIN_HUE_SPREAD = 40;
    // Mix amounts for the shades scheme: negative towards black, positive towards white.
    private static final float[] SHADE_STEPS =
            {0f, -0.45f, 0.45f, -0.25f, 0.25f, -0.65f, 0.65f, -0.10f};
    /**
     * These derived colours are cached per palette instance. They are recomputed only when a
     * different Palette object is passed, since the check uses != rather than equals.
     */
    private static final int[] THEME = new int[COUNT];
    private static Palette themeFor;
    private static final int[] SHADES = new int[COUNT];
    private static Palette shadesFor;

    private SeriesColors() {}

    public static int color(Palette palette, int order) {
        return color(palette, SeriesPalette.THEME, order);
    }

    public static synchronized int color(Palette palette, SeriesPalette series, int order) {
        int[] fixed = series.fixed();
        // Fixed colours cycle by order. floorMod keeps negative orders in range; for example,
        // order -1 with 8 colours gives index 7.
        if (fixed != null) return fixed[Math.floorMod(order, fixed.length)];
        if (series == SeriesPalette.SHADES) {
            if (shadesFor != palette) {
                int base = opaque(palette.accent());
                for (int i = 0; i < COUNT; i++) {
                    float f = SHADE_STEPS[i];
                    // A negative step mixes towards black by its magnitude, so -0.45 gives a 45%
                    // mix with black. A positive step mixes towards white.
                    SHADES[i] = f < 0 ? Shapes.mix(base, 0xff000000, -f) : Shapes.mix(base, 0xffffffff, f);
                }
                shadesFor = palette;
            }
            return SHADES[Math.floorMod(order, COUNT)];
        }
        int[] authored = ThemeFiles.series(palette);
        if (authored != null) {
            int c = authored[Math.floorMod(order, authored.length)];
            // Theme-listed colours are fitted on every call and not cached. Their own lightness is
            // kept as the starting point.
            return fit(opaque(c), well(palette), LINE_GAP, false);
        }
        if (themeFor != palette) {
            pick(palette, THEME, LINE_GAP);
            themeFor = palette;
        }
        return THEME[Math.floorMod(order, COUNT)];
    }

    // Colours for filled areas, derived with the smaller fill gap when the
    // theme lists no series colours of its own.
    private static final int[] FILL = new int[COUNT];
    private static Palette fillFor;

    static synchronized int fill(Palette palette, SeriesPalette series, int order) {
        // Only derived theme colours have a separate fill set. Every other case uses the line
        // colour.
        if (series == SeriesPalette.THEME && ThemeFiles.series(palette) == null) {
            if (fillFor != palette) {
                pick(palette, FILL, FILL_GAP);
                fillFor = palette;
            }
            return FILL[Math.floorMod(order, COUNT)];
        }
        return color(palette, series, order);
    }

    private static boolean distinct(int color, int[] picked, int count) {
        for (int i = 0; i < count; i++) {
            if (distance(color, picked[i]) < MIN_DISTANCE) return false;
        }
        return true;
    }

    private static void pick(Palette palette, int[] out, double gap) {
        int well = well(palette);
        int count = 0;
        // Palette roles with enough hue first, fitted against the plot face.
        int[] roles = {palette.primary(), palette.accent(), palette.good(),
                palette.warn(), palette.bad(), palette.accentDeep(), palette.destructive()};
        for (int i = 0; i < roles.length && count < COUNT; i++) {
            int c = opaque(roles[i]);
            // Example: (128, 128, 130) has spread 2, below 40, so it is skipped as too grey.
            if (spread(c) < MIN_HUE_SPREAD) continue;
            int fit = fit(c, well, gap, true);
            if (distinct(fit, out, count)) out[count++] = fit;
        }
        // Then hue turns around the first colour.
        int primary = count > 0 ? out[0] : opaque(palette.accent());
        for (int i = 0; i < TURNS.length && count < COUNT; i++) {
            int c = fit(turn(primary, TURNS[i]), well, gap, true);
            if (distinct(c, out, count)) out[count++] = c;
        }
        // Then a hue sweep at the top and bottom of the lightness band.
        for (double lightness : new double[] {LIVE_HIGH, LIVE_LOW}) {
            // 15-degree steps give 24 hues per lightness.
            for (int t = 0; t < 360 && count < COUNT; t += 15) {
                double[] lab = oklab(turn(primary, t));
                int c = fit(fromOklab(lightness, lab[1], lab[2]), well, gap, true);
                if (distinct(c, out, count)) out[count++] = c;
            }
        }
        // Still short: repeat the colours found so far.
        for (int i = 0; count < COUNT; i++, count++) out[count] = out[i % Math.max(1, count)];
    }

    // A caller-chosen colour made readable on the plot face. On a dark face
    // it is fitted by distance only; on a light face it must also reach a
    // contrast ratio.
    static int custom(Palette palette, int color, boolean fill) {
        int well = well(palette);
        double gap = fill ? FILL_GAP : LINE_GAP;
        // Faces at or below lightness 0.60 count as dark.
        if (oklab(well)[0] <= LIGHT_FACE) return fit(opaque(color), well, gap, false);
        return reach(color, well, gap, fill ? FILL_CONTRAST : LINE_CONTRAST);
    }

    // The nearest lightness step from `color` that is at least `gap` away
    // from `ground` and reaches contrast `bias` against it.
    public static int reach(int color, int ground, double gap, double bias) {
        // Memoised in a small direct-mapped cache; a colliding entry is replaced.
        int k = (color * 31 + ground) * 31 + Double.hashCode(gap) * 7
              + Double.hashCode(bias) & (REACHED.length - 1);
        Reached cached = REACHED[k];
        // All four inputs are compared, so a slot collision recomputes instead of returning
        // another input's result.
        if (cached != null && cached.color == color && cached.back == ground
                && cached.gap == gap && cached.ratio == bias) {
            return cached.result;
        }
        int result = reachNow(color, ground, gap, bias);
        REACHED[k] = new Reached(color, ground, gap, bias, result);
        return result;
    }

    private record Reached(int color, int back, double gap, double ratio, int result) {}

    /**
     * The length must stay a power of two, because the index is a hash masked with length - 1.
     */
    private static final Reached[] REACHED = new Reached[256];

    private static int reachNow(int color, int ground, double gap, double bias) {
        color = opaque(color);
        double[] o = oklab(color);
        // Walk lightness away from the ground: darker on a light face, lighter on a dark one.
        double step = oklab(ground)[0] > 0.6 ? -0.01 : 0.01;
        // The walk starts at the colour's own lightness, so a colour that already passes comes
        // back unchanged.
        for (double L = o[0]; step < 0 ? L > 0.05 : L < 0.99; L += step) {
            // The first step uses the original colour exactly, to avoid round-trip rounding
            // through OKLAB.
            int c = L == o[0] ? color : fromOklab(L, o[1], o[2]);
            if (distance(c, ground) >= gap && Shapes.contrast(c, ground) >= bias) return c;
        }
        // Nothing passed: take the end of the walk.
        return fromOklab(step < 0 ? 0.05 : 0.99, o[1], o[2]);
    }

    // The nearest lightness step from `color` that reaches contrast `ratio`
    // against `back`, keeping as much chroma as the gamut allows.
    public static int lift(int color, int back, double ratio) {
        int k = (color * 31 + back) * 31 + Double.hashCode(ratio) & (LIFTED.length - 1);
        Reached cached = LIFTED[k];
        if (cached != null && cached.color == color && cached.back == back && cached.ratio == ratio) {
            return cached.result;
        }
        // The cache key uses the colours as passed; alpha is forced only for the computation.
        int result = liftNow(opaque(color), opaque(back), ratio);
        // LIFTED entries have no gap, so 0.0 fills that field.
        LIFTED[k] = new Reached(color, back, 0.0, ratio, result);
        return result;
    }

    private static final Reached[] LIFTED = new Reached[256];

    private static int liftNow(int color, int back, double ratio) {
        if (Shapes.contrast(color, back) >= ratio) return color;
        double[] o = oklab(color);
        double step = oklab(back)[0] > 0.6 ? -0.005 : 0.005;
        double end = step < 0 ? 0.05 : 0.99;
        // The walk starts one step away, because the unchanged colour was already tested above.
        for (double L = o[0] + step; step < 0 ? L > end : L < end; L += step) {
            int c = widest(L, o[1], o[2]);
            if (Shapes.contrast(c, back) >= ratio) return c;
        }
        return widest(end, o[1], o[2]);
    }

    // `color` moved to OKLAB lightness `lightness`, keeping its hue and as
    // much of its chroma as fits in gamut.
    public static int atLightness(int color, double lightness) {
        double[] o = oklab(opaque(color));
        return widest(lightness, o[1], o[2]);
    }

    // The most saturated in-gamut colour at lightness `L` along the hue of
    // (a, b), found by bisecting the chroma scale.
    private static int widest(double L, double a, double b) {
        double[] lin = toLinear(L, a, b);
        if (!inGamut(lin)) {
            double lo = 0, hi = 1;
            // 24 halvings narrow the chroma scale to within 2^-24. `lo` always holds the last
            // in-gamut scale.
            for (int i = 0; i < 24; i++) {
                double mid = (lo + hi) / 2;
                if (inGamut(toLinear(L, a * mid, b * mid))) lo = mid; else hi = mid;
            }
            lin = toLinear(L, a * lo, b * lo);
        }
        return 0xff000000 | encode(lin[0]) << 16 | encode(lin[1]) << 8 | encode(lin[2]);
    }

    // Steps lightness away from the plot face (alternating sides, first away
    // from it) until the colour is `gap` away; with `floorLightness` the start
    // is clamped into the live lightness band.
    private static int fit(int color, int well, double gap, boolean floorLightness) {
        double[] base = oklab(color);
        double l = floorLightness ? Math.max(LIVE_LOW, Math.min(LIVE_HIGH, base[0])) : base[0];
        // A colour at least as light as the face tries lighter first; a darker one tries darker
        // first.
        boolean rise = l >= oklab(well)[0];
        for (int i = 0; i <= 60; i++) {
            for (int dir = 0; dir < 2; dir++) {
                // Each distance i is tried on both sides, up to ±0.60 in lightness. Example: l =
                // 0.70 rising tries 0.71, 0.69, 0.72, 0.68 and so on. Values outside 0.2 to 0.97
                // are skipped.
                double v = l + (rise == (dir == 0) ? i : -i) * 0.01;
                if (v < 0.2 || v > 0.97) continue;
                // Without the lightness clamp, the input colour itself is returned if it is
                // already far enough away.
                int c = i == 0 && !floorLightness ? color : fromOklab(v, base[1], base[2]);
                if (distance(c, well) >= gap) return c;
            }
        }
        // If no step reaches the gap, the clamped start lightness is returned anyway.
        return fromOklab(l, base[1], base[2]);
    }

    // Rotate the hue in OKLAB around the achromatic axis.
    private static int turn(int color, int degrees) {
        double[] o = oklab(color);
        // Near-grey colours get a minimum chroma so the rotation yields distinct hues.
        double chroma = Math.max(TURN_CHROMA, Math.hypot(o[1], o[2]));
        double angle = Math.atan2(o[2], o[1]) + Math.toRadians(degrees);
        return fromOklab(o[0], chroma * Math.cos(angle), chroma * Math.sin(angle));
    }

    private static int opaque(int color) {
        // Only the alpha byte is forced to ff; the colour bits are kept.
        return 0xff000000 | color;
    }

    // The plot face series are drawn on.
    private static int well(Palette palette) {
        return DataLook.plotFace(palette);
    }

    public static double distance(int a, int b) {
        double[] x = oklab(a), y = oklab(b);
        return Math.sqrt((x[0] - y[0]) * (x[0] - y[0]) + (x[1] - y[1]) * (x[1] - y[1])
                + (x[2] - y[2]) * (x[2] - y[2]));
    }

    public static double[] oklab(int color) {
        // Alpha is ignored; only the RGB bytes enter the conversion.
        double r = linear(color >> 16 & 0xff), g = linear(color >> 8 & 0xff), b = linear(color & 0xff);
        double l = Math.cbrt(0.4122214708 * r + 0.5363325363 * g + 0.0514459929 * b);
        double m = Math.cbrt(0.2119034982 * r + 0.6806995451 * g + 0.1073969566 * b);
        double s = Math.cbrt(0.0883024619 * r + 0.2817188376 * g + 0.6299787005 * b);
        return new double[] {
                0.2104542553 * l + 0.7936177850 * m - 0.0040720468 * s,
                1.9779984951 * l - 2.4285922050 * m + 0.4505937099 * s,
                0.0259040371 * l + 0.7827717662 * m - 0.8086757660 * s
        };
    }

    private static int fromOklab(double l, double a, double b) {
        // Out-of-gamut colours lose chroma step by step until they fit.
        double scale = 1, ll = l;
        double[] lin = toLinear(ll, a, b);
        // 40 steps of 0.93 reduce chroma to about 5.5% at most. encode clamps whatever still lies
        // outside the gamut.
        for (int i = 0; i < 40 && !inGamut(lin); i++) {
            scale *= 0.93;
            lin = toLinear(ll, a * scale, b * scale);
        }
        return 0xff000000 | encode(lin[0]) << 16 | encode(lin[1]) << 8 | encode(lin[2]);
    }

    private static double[] toLinear(double l, double a, double b) {
        double l_ = l + 0.3963377774 * a + 0.2158037573 * b;
        double m_ = l - 0.1055613458 * a - 0.0638541728 * b;
        double s_ = l - 0.0894841775 * a - 1.2914855480 * b;
        l_ = Math.pow(l_, 3.0);
        m_ = Math.pow(m_, 3.0);
        s_ = Math.pow(s_, 3.0);
        return new double[] {
                4.0767416621 * l_ - 3.3077115913 * m_ + 0.2309699292 * s_,
                -1.2684380046 * l_ + 2.6097574011 * m_ - 0.3413193965 * s_,
                -0.0041960863 * l_ - 0.7034186147 * m_ + 1.7076147010 * s_
        };
    }

    private static boolean inGamut(double[] lin) {
        // The small tolerance lets rounding error at the gamut edge count as inside.
        for (double c : lin) if (c < -0.0001 || c > 1.0001) return false;
        return true;
    }

    private static int encode(double linear) {
        // The value is clamped to 0..1 before the sRGB curve, so out-of-range values map to 0 or
        // 255.
        double v = Math.max(0, Math.min(1, linear));
        v = v <= 0.0031308 ? v * 12.92 : 1.055 * Math.pow(v, 1 / 2.4) - 0.055;
        return (int) Math.round(v * 255);
    }

    private static double linear(int channel) {
        double v = channel / 255.0;
        return v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }

    private static int spread(int color) {
        int r = color >> 16 & 0xff, g = color >> 8 & 0xff, b = color & 0xff;
        // Example: (200, 80, 40) has spread 200 - 40 = 160.
        return Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
    }
}
