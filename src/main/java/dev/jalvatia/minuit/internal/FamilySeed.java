package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.Insets;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Paints every vocabulary element through a family's own {@link FrameStyle}
 * onto transparent pixels, crops each to its content, locates its stretch
 * regions, and returns one sprite per element.
 *
 * Elements are painted with {@link #M} pixels of gutter on every side;
 * content that reaches the outer edge of the gutter is rejected.
 *
 * The canvas is pluggable; {@link #RASTER} is the software default.
 */
public final class FamilySeed {

    private FamilySeed() {}

    /** Gutter around every painted element. */
    private static final int M = 6;
    /** Most middle bands kept in a stretched sprite. */
    private static final int MIDDLE = 16;
    /** Probe size for stretchable elements; content is cropped out. */
    private static final int BOX = 40;

    /** Draws one element. */
    public interface Painter {
        /**
         * x and y are the box origin, which is M for seeded parts; w and h are the box size.
         */
        void paint(FrameStyle style, Draw d, Palette palette, int x, int y, int w, int h);
    }

    /**
     * One element: its name, its painter, and whether it is painted at a
     * fixed size {@code w} by {@code h}.
     */
    public record Part(String name, Painter painter, boolean fixed, int w, int h) {}

    /** Paints into a w by h surface and returns its ARGB pixels. */
    public interface Canvas {
        int[] paint(int w, int h, Consumer<Draw> painter);
    }

    /** The offline canvas: paints with RasterDraw. */
    public static final Canvas RASTER = (w, h, painter) -> {
        RasterDraw d = new RasterDraw(w, h);
        painter.accept(d);
        return d.pixels();
    };

    /**
     * A cropped sprite with its slice insets, and how far the painting
     * reaches past its box.
     */
    public record Cut(ImageSource.Pixels sprite, Insets inset, Insets outset) {}

    /** The elements the seed paints, in a fixed order. */
    public static List<Part> parts(Palette p) {
        List<Part> out = new ArrayList<>();
        out.add(new Part("panel", FrameStyle::panel, false, 0, 0));
        out.add(new Part("header", FrameStyle::header, false, 0, 0));
        out.add(new Part("section", FrameStyle::section, false, 0, 0));
        out.add(new Part("well", (s, d, pp, x, y, w, h) -> s.well(d, pp, x, y, w, h, false), false, 0, 0));
        out.add(new Part("well_focused", (s, d, pp, x, y, w, h) -> s.well(d, pp, x, y, w, h, true), false, 0, 0));
        out.add(new Part("field", (s, d, pp, x, y, w, h) -> s.field(d, pp, x, y, w, h, false), false, 0, 0));
        out.add(new Part("field_focused", (s, d, pp, x, y, w, h) -> s.field(d, pp, x, y, w, h, true), false, 0, 0));
        out.add(new Part("popup", FrameStyle::popup, false, 0, 0));
        // Buttons: every face raised, and the common faces pressed.
        Map<String, Integer> faces = new LinkedHashMap<>();
        faces.put("raised", p.raised());
        faces.put("raised_hover", p.raisedHover());
        faces.put("primary", p.primary());
        faces.put("primary_hover", p.primaryHover());
        faces.put("destructive", p.destructive());
        faces.put("destructive_hover", p.destructiveHover());
        faces.put("disabled", p.disabled());
        faces.forEach((name, face) -> out.add(new Part("button." + name,
                (s, d, pp, x, y, w, h) -> s.raised(d, pp, x, y, w, h, face, Shapes.Relief.RAISED), false, 0, 0)));
        for (String role : new String[] { "raised", "raised_hover", "primary", "primary_hover" }) {
            int c = faces.get(role);
            out.add(new Part("button_pressed." + role,
                    (s, d, pp, x, y, w, h) -> s.raised(d, pp, x, y, w, h, c, Shapes.Relief.PRESSED),
                    false, 0, 0));
        }
        // Slider tracks, by accent.
        Map<String, Integer> tracks = new LinkedHashMap<>();
        tracks.put("track", p.track());
        tracks.put("accent", p.accent());
        tracks.put("disabled", p.disabled());
        tracks.forEach((name, color) -> out.add(new Part("track." + name,
                (s, d, pp, x, y, w, h) -> s.track(d, pp, x, y, w, h, color), false, 0, 0)));
        // Every fixed box.
        out.add(new Part("knob", (s, d, pp, x, y, w, h) -> s.knob(d, pp, x, y, false), true, 7, 8));
        out.add(new Part("knob_lit", (s, d, pp, x, y, w, h) -> s.knob(d, pp, x, y, true), true, 7, 8));
        out.add(new Part("slot", (s, d, pp, x, y, w, h) -> s.slot(d, pp, x, y, false, false), true, 18, 18));
        return out;
    }

    /** Generates a whole seed: every element painted, cropped, and split. */
    public static Map<String, Cut> seed(FrameStyle code, Palette p, Canvas canvas) {
        Map<String, Cut> out = new LinkedHashMap<>();
        // Keys keep the order of parts because both maps are linked. A duplicate name would
        // replace the earlier cut.
        for (Part part : parts(p)) out.put(part.name(), cut(code, p, part, canvas));
        return out;
    }

    /** Paints, crops, and splits one element. */
    public static Cut cut(FrameStyle code, Palette p, Part part, Canvas canvas) {
        int bw = part.fixed() ? part.w() : BOX;
        int bh = part.fixed() ? part.h() : BOX;
        return cut(part.name(), canvas,
                d -> part.painter().paint(code, d, p, M, M, bw, bh),
                bw, bh, part.fixed());
    }

    /**
     * Paints one already-bound probe, crops it to its content, and splits
     * it: the per-element core of {@link #cut(FrameStyle, Palette, Part,
     * Canvas)}, usable by callers that paint their own probe.
     */
    public static Cut cut(String name, Canvas canvas, Consumer<Draw> painter, int bw, int bh, boolean fixed) {
        // The canvas is the box plus M of gutter on each side, so a 40 box paints a 52 by 52
        // canvas.
        int cw = bw + 2 * M, ch = bh + 2 * M;
        int[] px = canvas.paint(cw, ch, painter);

        // Starting the bounds at the box means the crop always covers the whole box, even where
        // the painter left it transparent. Every overdraw inset is therefore zero or more.
        int x0 = M, y0 = M, x1 = M + bw, y1 = M + bh;
        for (int y = 0; y < ch; y++) for (int x = 0; x < cw; x++) {
            // Any nonzero alpha counts as content; fully transparent pixels of any colour are
            // ignored.
            if ((px[y * cw + x] >>> 24) - 0 != 0) {
                x0 = Math.min(x0, x); y0 = Math.min(y0, y);
                x1 = Math.max(x1, x + 1); y1 = Math.max(y1, y + 1);
            }
        }
        // Content must not reach the outer edge of the gutter.
        if (x0 == 0 || y0 == 0 || x1 == cw || y1 == ch)
            throw new IllegalStateException(name + " draws past the export margin");
        int rw = x1 - x0, rh = y1 - y0;
        int[] region = new int[rw * rh];
        for (int y = 0; y < rh; y++)
            System.arraycopy(px, (y0 + y) * cw + x0, region, y * rw, rw);
        // Overdraw is how far content spilled into the gutter. A painting reaching 2 pixels left
        // of the box gives a left overdraw of 2. At most M - 1 can be measured, since reaching the
        // outer edge throws above.
        Insets overdraw = new Insets(M - y0, M - x0, x1 - (M + bw), y1 - (M + bh));
        // Fixed elements are not stretched. The whole cropped region is the sprite, with no slice
        // insets.
        if (fixed) return new Cut(new ImageSource.Pixels(rw, rh, region), Insets.NONE, overdraw);

        // From the centre of the box, extend outward over rows and columns
        // identical to the centre ones; that run is the stretch region.
        int ax = overdraw.left() + bw / 2;
        int ay = overdraw.top() + bh / 2;
        int t = ay, b = ay;   // last row of each horizontal arm
        while (t > 0 && sameRow(region, rw, t - 1, ay)) t--;
        while (b < rh - 1 && sameRow(region, rw, b + 1, ay)) b++;
        int l = ax, r = ax;   // last column of each vertical arm
        while (l > 0 && sameCol(region, rw, rh, l - 1, ax)) l--;
        while (r < rw - 1 && sameCol(region, rw, rh, r + 1, ax)) r++;
        // These are the edges outside the identical run: rows above and below it, and columns left
        // and right of it. They become the slice insets.
        int our = t, odr = rh - 1 - b, ol = l, odc = rw - 1 - r;

        // Every column in the run is identical, so repeating its first one loses nothing. The run
        // is cut to at most MIDDLE copies: a 40 wide panel with 4-pixel borders keeps 4 + 16 + 4 =
        // 24 columns.
        int[] xs = keep(rw, ol, Math.min(MIDDLE, r - l + 1), odc);
        int[] ys = keep(rh, our, Math.min(MIDDLE, b - t + 1), odr);
        int[] sprite = new int[xs.length * ys.length];
        for (int y = 0; y < ys.length; y++)
            for (int x = 0; x < xs.length; x++) sprite[y * xs.length + x] = region[ys[y] * rw + xs[x]];

        return new Cut(new ImageSource.Pixels(xs.length, ys.length, sprite),
                new Insets(our, ol, odc, odr), overdraw);
    }

    /** Converts an image to greyscale by luma, keeping its alpha. */
    public static ImageSource.Pixels grey(ImageSource.Pixels image) {
        int[] argb = new int[image.argb().length];
        for (int i = 0; i < argb.length; i++) {
            int c = image.argb()[i];
            // Uses the Rec. 601 luma weights and keeps the alpha byte. Pure red 0xFFFF0000 gives
            // luma 76 and becomes 0xFF4C4C4C.
            int luma = Math.round(0.299f * ((c >> 16) & 0xFF) + 0.587f * ((c >> 8) & 0xFF) + 0.114f * (c & 0xFF));
            argb[i] = (c & 0xFF000000) | (luma << 16) | (luma << 8) | luma;
        }
        return new ImageSource.Pixels(image.w(), image.h(), argb);
    }

    /**
     * The index plan along one axis: the first {@code a} indices, {@code mid}
     * copies of the first middle index, and the last {@code b} indices.
     */
    private static int[] keep(int axis, int a, int mid, int b) {
        // The tail maps to the last b indices of the axis, so a + b must not exceed the axis. The
        // stretch search always meets this, since its run holds at least one index.
        int[] index = new int[a + mid + b];
        for (int i = 0; i < a; i++) index[i] = i;
        for (int i = 0; i < mid; i++) index[a + i] = a;
        for (int i = 0; i < b; i++) index[a + mid + i] = axis - b + i;
        return index;
    }

    private static boolean sameRow(int[] px, int w, int r1, int r2) {
        for (int x = 0; x < w; x++) if (px[r1 * w + x] != px[r2 * w + x]) return false;
        return true;
    }

    private static boolean sameCol(int[] px, int w, int h, int c1, int c2) {
        for (int y = 0; y < h; y++) if (px[y * w + c1] != px[y * w + c2]) return false;
        return true;
    }
}
