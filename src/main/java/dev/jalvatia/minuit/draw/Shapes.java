package dev.jalvatia.minuit.draw;

import dev.jalvatia.minuit.internal.Accent;
import dev.jalvatia.minuit.internal.GuiPart;
import dev.jalvatia.minuit.internal.Maths;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.widget.SeriesColors;

/**
 * Rounded shapes plus their derived colours: contrast, luminance, alpha and the
 * face-selection tint.
 *
 * <p>Drawing is line-based — each pixel row's inset follows the corner arc, so a
 * surface is one filled rectangle per row. Insets round, so a shape's top half
 * mirrors its bottom exactly.
 */
public final class Shapes {

    /** Corner radii below this take their insets from {@link #INSETS}. */
    private static final int INSET_RADII = 64;

    private Shapes() {}

    /** A filled face inside a one-pixel rounded edge. */
    public static void well(Draw d, int x, int y, int w, int h, int edge, int fill) {
        rounded(d, x, y, w, h, 2, edge);
        // With radius 2, the square fill one pixel inside stays within the edge shape, so only a
        // one-pixel rim shows.
        d.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
    }

    /** A solid rounded rectangle. Radius clamps to half the shorter side. */
    public static void rounded(Draw d, int x, int y, int w, int h, int r, int color) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // Clamping keeps the top and bottom corner rows from overlapping; for example, w 10, h 5,
        // r 4 becomes r 2. A negative radius becomes 0, giving a plain rectangle.
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        d.fill(x, y + r, x + w, y + h - r, color);
        for (int i = 0; i < r; i++) {
            int inset = cornerInset(r, i);
            d.fill(x + left(inset), y + i, x + w - right(inset), y + i + 1, color);
            d.fill(x + left(inset), y + h - 1 - i, x + w - right(inset), y + h - i, color);
        }
    }

    /**
     * A one-pixel outlined rounded rectangle. The side bars widen where the corner inset
     * steps between rows, so the outline has no gaps.
     */
    public static void ring(Draw d, int x, int y, int w, int h, int r, int color) {
        if (w <= 0 || h <= 0) {
            return;
        }
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        d.fill(x + left(rowInset(r, h, 0)), y, x + w - right(rowInset(r, h, 0)), y + 1, color);
        // the side bars, merged where the curve doesn't move them
        int from = 1;
        int a0 = 0;
        int a1 = 0;
        int b0 = 0;
        int b1 = 0;
        for (int row = 1; row < h - 1; row++) {
            int inset = rowInset(r, h, row);
            // open is the larger inset of the rows above and below. Stretching the bar to it
            // bridges a diagonal step in the arc, and the bar is never narrower than one pixel.
            int open = Math.max(rowInset(r, h, row - 1), rowInset(r, h, row + 1));
            int l = left(inset);
            int rr = right(inset);
            int l1 = l + Math.max(1, left(open) - l);
            int r0 = w - rr - Math.max(1, right(open) - rr);
            // A run of rows with identical bar extents is drawn as one fill per side, and a change
            // flushes the run before this row. The first row never flushes, so the zero starting
            // values are never drawn.
            if (row > from && (l != a0 || l1 != a1 || r0 != b0 || w - rr != b1)) {
                d.fill(x + a0, y + from, x + a1, y + row, color);
                d.fill(x + b0, y + from, x + b1, y + row, color);
                from = row;
            }
            a0 = l;
            a1 = l1;
            b0 = r0;
            b1 = w - rr;
        }
        // Flushes the last open run; with h <= 2 there are no side rows.
        if (h > 2) {
            d.fill(x + a0, y + from, x + a1, y + h - 1, color);
            d.fill(x + b0, y + from, x + b1, y + h - 1, color);
        }
        // With h == 1 the top row is the only row, so it is not drawn twice.
        if (h > 1) {
            d.fill(x + left(rowInset(r, h, h - 1)), y + h - 1, x + w - right(rowInset(r, h, h - 1)), y + h, color);
        }
    }

    /**
     * Fills the pixels between {@link #ring}'s outline and a face inset by one pixel
     * with radius {@code r - 1}.
     */
    public static void ringGap(Draw d, int x, int y, int w, int h, int r, int color) {
        // The face needs at least one pixel inside the one-pixel ring, so narrower shapes have no
        // gap to fill.
        if (w <= 2 || h <= 2) {
            return;
        }
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        int ir = Math.max(0, Math.min(r - 1, Math.min(w - 2, h - 2) / 2));
        for (int row = 1; row < h - 1; row++) {
            int inset = rowInset(r, h, row);
            int open = Math.max(rowInset(r, h, row - 1), rowInset(r, h, row + 1));
            // The face is one pixel smaller on every side, so its row index shifts by one and its
            // height by two.
            int innerInset = rowInset(ir, h - 2, row - 1);
            int l = left(inset);
            int lRing = l + Math.max(1, left(open) - l);
            int lFace = 1 + left(innerInset);
            // Fills only where the face edge lies past the ring's inner edge; elsewhere the two
            // already touch.
            if (lFace > lRing) {
                d.fill(x + lRing, y + row, x + lFace, y + row + 1, color);
            }
            int rr = right(inset);
            int rRing = rr + Math.max(1, right(open) - rr);
            int rFace = 1 + right(innerInset);
            if (rFace > rRing) {
                d.fill(x + w - rFace, y + row, x + w - rRing, y + row + 1, color);
            }
        }
    }

    /**
     * A rounded outline {@code t} pixels thick; its inner edge uses radius {@code r - t}.
     */
    public static void band(Draw d, int x, int y, int w, int h, int r, int t, int color) {
        if (w <= 0 || h <= 0 || t <= 0) {
            return;
        }
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        int iw = w - 2 * t;
        int ih = h - 2 * t;
        int ir = Math.max(0, Math.min(r - t, Math.min(iw, ih) / 2));
        for (int row = 0; row < h; row++) {
            int inset = rowInset(r, h, row);
            int inner = row - t;
            // The top and bottom t rows, or every row when the inner hole is empty, are filled
            // edge to edge.
            if (iw <= 0 || ih <= 0 || inner < 0 || inner >= ih) {
                d.fill(x + left(inset), y + row, x + w - right(inset), y + row + 1, color);
                continue;
            }
            int innerInset = rowInset(ir, ih, inner);
            // Taking the max with the outer inset keeps the span from going negative where the
            // inner curve sits inside the outer one.
            d.fill(x + left(inset), y + row, x + Math.max(left(inset), t + left(innerInset)), y + row + 1, color);
            d.fill(x + w - Math.max(right(inset), t + right(innerInset)), y + row, x + w - right(inset), y + row + 1, color);
        }
    }

    /** Corner insets from {@link #insetOf}, flattened as {@code r * (r - 1) / 2 + row}. */
    private static final int[] INSETS = new int[2016];

    static {
        for (int r = 1; r < INSET_RADII; r++) {
            for (int row = 0; row < r; row++) {
                // The table holds r entries for each radius 1..63, so its size is 63 * 64 / 2 =
                // 2016. Radius 63 starts at index 1953 and ends at 2015.
                INSETS[r * (r - 1) / 2 + row] = insetOf(r, row);
            }
        }
    }

    /** Horizontal inset for a row within a corner of radius {@code r} — cached below radius 64. */
    private static int cornerInset(int r, int row) {
        // Radii or rows outside the table fall back to computing the inset directly, so the result
        // is the same either way.
        return r < INSET_RADII && row >= 0 && row < r ? INSETS[r * (r - 1) / 2 + row] : insetOf(r, row);
    }

    private static int insetOf(int r, int row) {
        // The arc is sampled at the pixel row's centre. For r = 4, row 0 gives dy = 3.5, dx ≈ 1.94
        // and inset 2; row 3 gives dy = 0.5, dx ≈ 3.97 and inset 0.
        double dy = r - row - 0.5;
        double dx = Math.sqrt(Math.max(0, r * r - dy * dy));
        return (int) Math.round(r - dx);
    }

    /** Bevel styles: raised, pressed in, or flat. */
    public enum Relief { RAISED, PRESSED, FLAT }

    /** The bevel highlight — a raised face's top-left edge, a pressed face's bottom-right. */
    public static int bevelLight(int face) {
        // Mixes toward white at the face's own alpha, so the highlight keeps the face's
        // transparency.
        return mix(face, face & 0xFF_000000 | 0xFF_FFFF, 0.40F);
    }

    /** The bevel shade — a raised face's bottom-right edge, a pressed face's top-left. */
    public static int bevelDark(int face) {
        // Mixes toward black at the face's own alpha.
        return mix(face, face & 0xFF_000000, 0.38F);
    }

    /** Bit set of sides ({@link #SQUARE_LEFT}, {@link #SQUARE_RIGHT}) drawn with square corners. */
    public static int squareSides;

    public static final int SQUARE_LEFT = 1;
    public static final int SQUARE_RIGHT = 2;

    public static int left(int inset) {
        return (squareSides & SQUARE_LEFT) != 0 ? 0 : inset;
    }

    public static int right(int inset) {
        return (squareSides & SQUARE_RIGHT) != 0 ? 0 : inset;
    }

    public static int rowInset(int r, int h, int row) {
        // Rows in the bottom r mirror the top ones through h - 1 - row, which keeps the shape
        // symmetric. Callers clamp r to at most half of h, so the two ranges never overlap.
        if (row < r) {
            return cornerInset(r, row);
        }
        if (row >= h - r) {
            return cornerInset(r, h - 1 - row);
        }
        return 0;
    }

    /**
     * Uses the full inset on both sides, whatever squareSides holds.
     */
    private static boolean inside(int r, int w, int h, int col, int row) {
        if (row < 0 || row >= h) {
            return false;
        }
        int inset = rowInset(r, h, row);
        return col >= inset && col < w - inset;
    }

    /** A one-pixel bevel around a rounded surface: light on the top-left edges, dark on the bottom-right. */
    public static void bevel(Draw d, int x, int y, int w, int h, int r, int face, Relief relief) {
        if (relief == Relief.FLAT || w < 3 || h < 3) {
            return;
        }
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        int light = relief == Relief.PRESSED ? bevelDark(face) : bevelLight(face);
        int dark = relief == Relief.PRESSED ? bevelLight(face) : bevelDark(face);
        // the straight side walls are one fill each — only the corner rows are walked
        int midFrom = r + 1;
        int midTo = h - r - 1;
        if (midTo > midFrom) {
            if (light != 0) {
                d.fill(x, y + midFrom, x + 1, y + midTo, light);
            }
            if (dark != 0) {
                d.fill(x + w - 1, y + midFrom, x + w, y + midTo, dark);
            }
        }
        for (int row = 0; row < h; row++) {
            if (row == midFrom && midTo > midFrom) {
                // Skips the wall rows already filled; the loop's increment lands on midTo.
                row = midTo - 1;
                continue;
            }
            int inset = rowInset(r, h, row);
            int runStart = -1;
            int runColor = 0;
            // The column one past the right edge acts as a sentinel that flushes the last run.
            for (int col = inset; col <= w - inset; col++) {
                int color = 0;
                if (col < w - inset) {
                    boolean up = !inside(r, w, h, col, row - 1);
                    boolean left = col == inset;
                    boolean down = !inside(r, w, h, col, row + 1);
                    boolean right = col == w - inset - 1;
                    boolean lit = up || left;
                    boolean shaded = down || right;
                    if (lit && shaded) {
                        // pixels on both a lit and a shaded edge split along the
                        // diagonal from top-right to bottom-left
                        lit = col * (h - 1) + row * (w - 1) < (w - 1) * (h - 1);
                        shaded = !lit;
                    }
                    color = lit ? light : shaded ? dark : 0;
                }
                // A colour of 0 means no pixel: it ends the current run and starts none, so a
                // light or dark value of 0 is never drawn.
                if (color != runColor || color == 0) {
                    if (runStart >= 0) {
                        d.fill(x + runStart, y + row, x + col, y + row + 1, runColor);
                    }
                    runStart = color == 0 ? -1 : col;
                    runColor = color;
                }
            }
        }
    }

    /**
     * The glyph orientations {@link #arrow} draws.
     */
    public enum Point { UP, DOWN, LEFT, RIGHT }

    /**
     * A filled triangle with its tip at ({@code tipX}, {@code tipY}), {@code height} rows
     * deep, pointing {@code way}.
     */
    public static void arrow(Draw d, int tipX, int tipY, int height, Point way, int color) {
        for (int i = 0; i < height; i++) {
            switch (way) {
                // Row i is 2i + 1 pixels wide, so the base is 2 * height - 1 wide. A height of 0
                // or less draws nothing.
                case UP -> d.fill(tipX - i, tipY + i, tipX + i + 1, tipY + i + 1, color);
                case DOWN -> d.fill(tipX - i, tipY - i, tipX + i + 1, tipY - i + 1, color);
                case LEFT -> d.fill(tipX + i, tipY - i, tipX + i + 1, tipY + i + 1, color);
                case RIGHT -> d.fill(tipX - i, tipY - i, tipX - i + 1, tipY + i + 1, color);
            }
        }
    }

    static final int NEAR_BLACK = 0xFF141414;
    public static final int NEAR_WHITE = 0xFFF5F5F5;

    public static final int SLOT_HOVER_BACK = 0x60FFFFFF;

    public static final int SLOT_HOVER_FRONT = 0x20FFFFFF;

    /**
     * A rounded capsule over a one-pixel drop shade; a highlighted capsule gets a raised
     * bevel, otherwise it stays flat.
     */
    public static void pill(Draw d, int x, int y, int w, int h, int color, int shade,
                            boolean highlight) {
        pill(d, x, y, w, h, color, shade, highlight ? Relief.RAISED : Relief.FLAT);
    }

    /** {@link #pill} with an explicit relief. */
    public static void pill(Draw d, int x, int y, int w, int h, int color, int shade, Relief relief) {
        int r = Math.min(3, h / 2);
        // The shade goes first, one pixel lower, so the face covers it except for a one-pixel
        // strip along the bottom.
        rounded(d, x, y + 1, w, h, r, shade);
        rounded(d, x, y, w, h, r, color);
        bevel(d, x, y, w, h, r, color, relief);
    }

    /**
     * The vanilla item-tooltip background around a {@code w x h} block: the game's own
     * tooltip background and frame sprites when available, drawn over
     * {@code (x - 12, y - 12, w + 24, h + 24)}; otherwise a filled fallback with the
     * classic dark fill and a purple gradient outline.
     */
    public static void gameTooltip(Draw d, int x, int y, int w, int h) {
        // The frame is drawn only when the background sprite drew. The sprites take a 12-pixel
        // margin, while the fallback takes 4.
        if (d.guiPart(GuiPart.TOOLTIP_BACKGROUND, x - 12, y - 12, w + 24, h + 24, 1.0F)) {
            d.guiPart(GuiPart.TOOLTIP_FRAME, x - 12, y - 12, w + 24, h + 24, 1.0F);
            return;
        }
        int x0 = x - 4;
        int y0 = y - 4;
        int x1 = x + w + 4;
        int y1 = y + h + 4;
        // The top and bottom rows are one pixel shorter at each end, which leaves the corner
        // pixels empty.
        d.fill(x0 + 1, y0, x1 - 1, y0 + 1, 0xF0100010);          // top
        d.fill(x0, y0 + 1, x1, y1 - 1, 0xF0100010);              // middle rows
        d.fill(x0 + 1, y1 - 1, x1 - 1, y1, 0xF0100010);          // bottom
        int top = 0x505000FF;       // outline at the top
        int bottom = 0x5028007F;    // outline at the bottom
        d.fill(x0 + 2, y0 + 1, x1 - 2, y0 + 2, top);
        d.fill(x0 + 2, y1 - 2, x1 - 2, y1 - 1, bottom);
        // This is h + 4 rows, spanning the side columns between the top and bottom outline rows.
        int rows = y1 - y0 - 4;
        for (int i = 0; i < rows; i++) {
            // The rows == 1 case avoids dividing by zero. Otherwise t runs from 0 at the top to 1
            // at the bottom.
            int c = mix(top, bottom, rows == 1 ? 0 : (float) i / (rows - 1));
            d.fill(x0 + 1, y0 + 2 + i, x0 + 2, y0 + 3 + i, c);
            d.fill(x1 - 2, y0 + 2 + i, x1 - 1, y0 + 3 + i, c);
        }
    }

    public static int mix(int a, int b, float t) {
        int aa = a >>> 24, ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int ba = b >>> 24, br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        // Each channel is interpolated and truncated toward zero, and t is expected within 0..1.
        // For example, mix(0xFF000000, 0xFFFFFFFF, 0.5F) gives 0xFF7F7F7F.
        return (int) (aa + (ba - aa) * t) << 24 | (int) (ar + (br - ar) * t) << 16 | (int) (ag + (bg - ag) * t) << 8 | (int) (ab + (bb - ab) * t);
    }

    /** {@code color} with its alpha replaced by {@code a}, clamped to 0..255. */
    public static int alpha(int color, int a) {
        // For example, alpha(0x80123456, 300) gives 0xFF123456.
        return Maths.clamp(a, 0, 255) << 24 | (color & 0x00FFFFFF);
    }

    /**
     * Relative luminance per WCAG 2.x — the scale {@link #contrast} measures on.
     */
    public static double luminance(int rgb) {
        double sum = 0;
        double[] weight = {0.2126, 0.7152, 0.0722};
        for (int i = 0; i < 3; i++) {
            // Alpha bits are ignored. Black scores 0 and white scores 1.
            double v = ((rgb >> (16 - 8 * i)) & 0xFF) / 255.0;
            sum += weight[i] * (v <= 0.03928 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4));
        }
        return sum;
    }

    /**
     * Contrast ratio between two colours per WCAG 2.x, 1..21. Ignores alpha.
     */
    public static double contrast(int a, int b) {
        double la = luminance(a);
        double lb = luminance(b);
        // Gives 21 for black against white, (1 + 0.05) / (0 + 0.05), and 1 for equal luminance.
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    /**
     * The label colour for a control face: white on the accent, else the first of the
     * palette's raised, primary and body text that reaches 4.5:1, else near-black or
     * near-white when that reaches it, else pure black or white.
     */
    public static int textOn(Palette p, int face) {
        if (onAccent(p, face)) {
            return 0xFFFFFFFF;
        }
        if (contrast(p.raisedText(), face) >= 4.5) {
            return p.raisedText();
        }
        if (contrast(p.primaryText(), face) >= 4.5) {
            return p.primaryText();
        }
        if (contrast(p.text(), face) >= 4.5) {
            return p.text();
        }
        // Picks whichever extreme contrasts more, with black winning ties.
        boolean dark = contrast(0xFF000000, face) >= contrast(0xFFFFFFFF, face);
        int near = dark ? NEAR_BLACK : NEAR_WHITE;
        return contrast(near, face) >= 4.5 ? near : dark ? 0xFF000000 : 0xFFFFFFFF;
    }

    /**
     * {@code color} adjusted by {@link SeriesColors#reach} toward a 4.5:1 contrast
     * against the background.
     *
     * @param bg the background colour, treated as opaque
     */
    public static int readable(int color, int bg) {
        // The background is forced opaque before measuring.
        return SeriesColors.reach(color, bg | 0xFF000000, 0.0, 4.5);
    }

    /**
     * A label colour for the given face, composited over the palette surface when not
     * opaque: white on the accent, else the preferred colour when it reaches 4.5:1,
     * else {@link #textOn}'s pick.
     */
    public static int textFor(Palette p, int preferred, int face) {
        int alpha = face >>> 24;
        // A non-opaque face is composited over the palette surface first, so contrast is measured
        // against what shows. An alpha of 0 yields the surface itself.
        int shown = alpha == 0xFF ? face
                : mix(p.surface() | 0xFF000000, face | 0xFF000000, alpha / 255f);
        if (onAccent(p, shown)) {
            return 0xFFFFFFFF;
        }
        return contrast(preferred, shown) >= 4.5 ? preferred : textOn(p, shown);
    }

    /**
     * Whether the face takes white text and lies within the primary/hover channel
     * spread of the accent colour.
     */
    static boolean onAccent(Palette p, int face) {
        // A face takes white text at 3:1, or when the palette's primary text is white and
        // Accent.whiteOn accepts the face.
        boolean white = contrast(0xFFFFFFFF, face | 0xFF000000) >= 3.0
                || p.primaryText() == 0xFFFFFFFF
                && Accent.whiteOn(face);
        if (!white) {
            return false;
        }
        // The tolerance is the widest channel gap between primary and hover, plus 2. For example,
        // 0x3366CC and 0x4477DD differ by 17, so faces within 19 per channel match.
        int reach = channelGap(p.primary(), p.primaryHover()) + 2;
        return channelGap(face, p.primary()) <= reach;
    }

    private static int channelGap(int a, int b) {
        int gap = 0;
        // Only red, green and blue are compared; alpha is ignored.
        for (int shift = 0; shift <= 16; shift += 8) {
            gap = Math.max(gap, Math.abs(((a >> shift) & 0xFF) - ((b >> shift) & 0xFF)));
        }
        return gap;
    }

    /** Minimum contrast ratio between neighbouring face states. */
    static final double FACE_STEP = 1.30;

    /**
     * A segment's selection face. When the raised and hovered faces are too close, the
     * face is stepped toward the text colour until it clears both; each channel is then
     * pushed 60% further from the raised face, blended in by {@code hover}.
     */
    public static int selectedFace(Palette p, float hover) {
        int off = p.raised() | 0xFF000000;
        int lit = p.raisedHover() | 0xFF000000;
        int on = lit;
        boolean close = contrast(lit, off) < FACE_STEP;
        // The 0.05 steps toward the text colour run only when the raised and hovered faces are too
        // close. If no step clears both, on keeps the last mix tried.
        for (float t = 0.05F; close && (contrast(on, off) < FACE_STEP
                || contrast(on, lit) < FACE_STEP) && t <= 1F; t += 0.05F) {
            on = mix(off, p.text() | 0xFF000000, t);
        }
        // take the hovered face's alpha
        on = on & 0x00FFFFFF | (p.raisedHover() & 0xFF000000);
        // per channel: push 60% further away from the raised face
        int further = 0xFF000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = (off >> shift) & 0xFF;
            int b = (on >> shift) & 0xFF;
            // For example, raised 100 and selected 140 give 140 + 24 = 164. Results clamp to
            // 0..255.
            further |= Maths.clamp(b + Math.round((b - a) * 0.60F), 0, 255) << shift;
        }
        // A hover of 0 returns the stepped face with the hovered alpha, and a hover of 1 returns
        // the pushed, opaque face.
        return mix(on, further, hover);
    }

}
