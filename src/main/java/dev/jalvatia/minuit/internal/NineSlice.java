package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.draw.Draw;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sizes a {@link PartTable.Region} to any rectangle by cutting it into nine
 * cells: {@link Draw#blitRegion} addresses a sub-rectangle of the texture, so
 * each cell is its own blit.
 *
 * <p>{@link #stretch}: the corners keep their pixel sizes, the edges stretch
 * in one direction and the centre in both. {@link #tile} and {@link #draw}:
 * the corners keep their pixel sizes, and edges and centre are filled by
 * repeating their source slice.
 */
public final class NineSlice {

    private NineSlice() {}

    /** One blittable sub-rectangle of a sized region: placement plus the slice it paints. */
    public record Piece(int x, int y, int w, int h, int u, int v, int uw, int vh) {}

    /**
     * Nine-slices any {@link PartTable.Art}: a {@link PartTable.Region} is drawn
     * directly, a {@link PartTable.Framed} draws its frame around its own tiled
     * fill. Sprites are not handled here and return {@code false}.
     */
    public static boolean draw(Draw d, PartTable.Art art, int x, int y, int w, int h, float alpha) {
        // A Region is sliced as it stands and a Framed swaps its frame's centre for the fill.
        // Anything else, a Sprite included, falls through to false.
        if (art instanceof PartTable.Region r) {
            draw(d, r, x, y, w, h, alpha);
            return true;
        }
        if (art instanceof PartTable.Framed f) {
            // The fill's u and v are read against the frame's texture, because the whole list is
            // blitted with f.frame(). Fill and frame must therefore share one texture file.
            blit(d, f.frame(), pieces(f, x, y, w, h), alpha);
            return true;
        }
        return false;
    }

    /**
     * The pieces of a framed panel: border and corners by
     * {@link #pieces(PartTable.Region, int, int, int, int)}, the centre tiled from the
     * {@link PartTable.Framed#fill()} slice at its own size.
     */
    public static List<Piece> pieces(PartTable.Framed f, int x, int y, int w, int h) {
        PartTable.Region r = f.frame();
        // Each border is capped at half the span, so opposite borders never overlap. A 10-wide
        // target with 20-pixel sides gets 5 and 5 and no centre column. These caps must match
        // those in pieces(Region), or the centre test below misses.
        int left = Math.min(r.left(), w / 2);
        int right = Math.min(r.right(), w / 2);
        int top = Math.min(r.top(), h / 2);
        int bottom = Math.min(r.bottom(), h / 2);
        List<Piece> out = new ArrayList<>();
        // Only centre-cell pieces have an origin inside the inner rectangle. Edge and corner
        // pieces start on or outside its bounds.
        for (Piece p : pieces(r, x, y, w, h)) {
            /* Drop the frame's own centre; the fill takes its place. */
            boolean centre =
                    p.x() >= x + left
                            && p.x() < x + w - right
                            && p.y() >= y + top
                            && p.y() < y + h - bottom;
            if (!centre) {
                out.add(p);
            }
        }
        PartTable.Region fill = f.fill();
        // When the borders take the whole span, the inner width or height is zero and repeat adds
        // nothing.
        repeat(out, x + left, y + top, w - left - right, h - top - bottom, fill.u(), fill.v(), fill.w(), fill.h());
        return out;
    }

    /* When the renderer tints, the pieces go through the tinted path in white at the given opacity. */
    private static void blit(Draw d, PartTable.Region r, List<Piece> pieces, float alpha) {
        // white returns an int, so this call picks the tinted overload with the opacity folded
        // into the colour.
        if (d.tints()) {
            blit(d, r, pieces, white(alpha));
            return;
        }
        for (Piece p : pieces) {
            d.blitRegion(r.texture(), p.x(), p.y(), p.w(), p.h(), p.u(), p.v(), p.uw(), p.vh(), r.texW(), r.texH(),
                    alpha);
        }
    }

    private static void blit(Draw d, PartTable.Region r, List<Piece> pieces, int argb) {
        // Each piece takes eight ints in the order x, y, w, h, u, v, uw, vh. blitTintedTiles is
        // given the piece count, not the array length.
        int[] boxes = new int[pieces.size() * 8];
        int at = 0;
        for (Piece p : pieces) {
            boxes[at++] = p.x();
            boxes[at++] = p.y();
            boxes[at++] = p.w();
            boxes[at++] = p.h();
            boxes[at++] = p.u();
            boxes[at++] = p.v();
            boxes[at++] = p.uw();
            boxes[at++] = p.vh();
        }
        d.blitTintedTiles(r.texture(), boxes, pieces.size(), r.texW(), r.texH(), argb);
    }

    /**
     * The pieces for a rectangle, without drawing them.
     *
     * <p>Each cell repeats its source slice instead of stretching it. Lengths that
     * don't split evenly spread the leftover pixels across the copies instead of
     * piling them onto one end.
     */
    public static List<Piece> pieces(PartTable.Region r, int x, int y, int w, int h) {
        int left = Math.min(r.left(), w / 2);
        int right = Math.min(r.right(), w / 2);
        int top = Math.min(r.top(), h / 2);
        int bottom = Math.min(r.bottom(), h / 2);
        // Four boundaries per axis give three cells. Target and source use the same clamped border
        // widths, so corners copy 1:1. For example, w=200 with left=right=20 gives 0, 20, 180,
        // 200.
        int[] tx = {x, x + left, x + w - right, x + w};
        int[] ty = {y, y + top, y + h - bottom, y + h};
        int[] su = {r.u(), r.u() + left, r.u() + r.w() - right, r.u() + r.w()};
        int[] sv = {r.v(), r.v() + top, r.v() + r.h() - bottom, r.v() + r.h()};
        List<Piece> out = new ArrayList<>();
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // repeat drops cells with zero width or height, such as a side whose border is 0.
                repeat(out, tx[col], ty[row], tx[col + 1] - tx[col], ty[row + 1] - ty[row], su[col], sv[row],
                        su[col + 1] - su[col], sv[row + 1] - sv[row]);
            }
        }
        return out;
    }

    /** Fills the span with copies of its slice, each cropped around the slice's centre to fit. */
    private static void repeat(List<Piece> out, int x, int y, int w, int h, int u, int v, int uw, int vh) {
        // Empty spans must return before parts(), which divides by zero when length is 0.
        if (w <= 0 || h <= 0 || uw <= 0 || vh <= 0) {
            return;
        }
        int px = x;
        for (int pw : parts(w, uw)) {
            int py = y;
            for (int ph : parts(h, vh)) {
                // The offset centres the part within its slice, so a 6-wide part from an 8-wide
                // slice starts 1 pixel in. Source size equals target size, so copies are never
                // scaled.
                out.add(new Piece(px, py, pw, ph, u + (uw - pw) / 2, v + (vh - ph) / 2, pw, ph));
                py += ph;
            }
            px += pw;
        }
    }

    /**
     * Splits a span into the fewest copies of a source length that cover it,
     * spreading the remainder evenly across them.
     */
    static int[] parts(int length, int source) {
        // n = ceil(length / source), so no part exceeds source and every crop stays inside the
        // slice. For example, length 10 with source 4 gives n=3, quotient 3, mod 1, and parts 3,
        // 3, 4. The carry grows by mod each step and spills once per n, so exactly mod parts gain
        // a pixel and the parts sum to length.
        int n = (length + source - 1) / source;
        int[] out = new int[n];
        int quotient = length / n;
        int mod = length % n;
        int carry = 0;
        for (int i = 0; i < n; i++) {
            out[i] = quotient;
            carry += mod;
            if (carry >= n) {
                carry -= n;
                out[i]++;
            }
        }
        return out;
    }

    /**
     * Returns boundary i (0 to 3) of a span cut by a low and a high border; any i of 3 or more
     * gives the far end. stretch and tile call it for both the target span and the source span.
     */
    static int cut(int i, int start, int low, int high, int length) {
        return switch (i) {
            case 0 -> start;
            case 1 -> start + low;
            case 2 -> start + length - high;
            default -> start + length;
        };
    }

    /**
     * Edges and centre are tiled through pieces(), and blit makes the tinting check.
     */
    public static void draw(Draw d, PartTable.Region r, int x, int y, int w, int h, float alpha) {
        blit(d, r, pieces(r, x, y, w, h), alpha);
    }

    /** {@link #draw} tinted with the given ARGB colour, in one batched draw. */
    public static void draw(Draw d, PartTable.Region r, int x, int y, int w, int h, int argb) {
        blit(d, r, pieces(r, x, y, w, h), argb);
    }

    /** {@link #tile} at the given opacity; a tinting renderer gets white at that opacity. */
    public static void tile(Draw d, PartTable.Region r, int x, int y, int w, int h, float alpha) {
        if (d.tints()) {
            tile(d, r, x, y, w, h, white(alpha));
            return;
        }
        tile(d, r, x, y, w, h, alpha, 0, false);
    }

    /** {@link #tile} tinted with the given ARGB colour. */
    public static void tile(Draw d, PartTable.Region r, int x, int y, int w, int h, int argb) {
        tile(d, r, x, y, w, h, 0, argb, true);
    }

    /** {@link #stretch} at the given opacity; a tinting renderer gets white at that opacity. */
    public static void stretch(Draw d, PartTable.Region r, int x, int y, int w, int h, float alpha) {
        if (d.tints()) {
            stretch(d, r, x, y, w, h, white(alpha));
            return;
        }
        stretch(d, r, x, y, w, h, alpha, 0, false);
    }

    /** {@link #stretch} tinted with the given ARGB colour. */
    public static void stretch(Draw d, PartTable.Region r, int x, int y, int w, int h, int argb) {
        stretch(d, r, x, y, w, h, 0, argb, true);
    }

    /** White ARGB at the given opacity, clamped to 0..1. */
    public static int white(float alpha) {
        // << binds tighter than |, so the rounded opacity lands in the alpha byte. An alpha of 0.5
        // rounds to 128, giving 0x80FFFFFF.
        return Math.round(Math.max(0, Math.min(1, alpha)) * 255) << 24 | 0xFFFFFF;
    }

    private static void stretch(
            Draw d,
            PartTable.Region r,
            int x,
            int y,
            int w,
            int h,
            float alpha,
            int argb,
            boolean tinted) {
        // The source cells use the same clamped borders, so corners keep their size while edge and
        // centre slices scale from uw x vh to tw x th.
        int left = Math.min(r.left(), w / 2);
        int right = Math.min(r.right(), w / 2);
        int top = Math.min(r.top(), h / 2);
        int bottom = Math.min(r.bottom(), h / 2);
        for (int row = 0; row < 3; row++) {
            int ty = cut(row, y, top, bottom, h);
            int th = cut(row + 1, y, top, bottom, h) - ty;
            int sv = cut(row, r.v(), top, bottom, r.h());
            int vh = cut(row + 1, r.v(), top, bottom, r.h()) - sv;
            for (int col = 0; col < 3; col++) {
                int tx = cut(col, x, left, right, w);
                int tw = cut(col + 1, x, left, right, w) - tx;
                int su = cut(col, r.u(), left, right, r.w());
                int uw = cut(col + 1, r.u(), left, right, r.w()) - su;
                // Cells left empty by a zero border or by the clamp are skipped.
                if (tw > 0 && th > 0 && uw > 0 && vh > 0) {
                    region(d, r, tx, ty, tw, th, su, sv, uw, vh, alpha, argb, tinted);
                }
            }
        }
    }

    private static void region(
            Draw d,
            PartTable.Region r,
            int x,
            int y,
            int w,
            int h,
            int u,
            int v,
            int uw,
            int vh,
            float alpha,
            int argb,
            boolean tinted) {
        if (tinted) {
            d.blitTinted(r.texture(), x, y, w, h, u, v, uw, vh, r.texW(), r.texH(), argb);
        } else {
            d.blitRegion(r.texture(), x, y, w, h, u, v, uw, vh, r.texW(), r.texH(), alpha);
        }
    }

    /* Per-thread scratch for tinted tiles, reused between calls rather than reallocated. */
    private static final ThreadLocal<Tiles> TILES = ThreadLocal.withInitial(Tiles::new);

    private static final class Tiles {
        /**
         * 512 ints hold 64 boxes. The array doubles when the next box would not fit, and the grown
         * array is kept for later calls on the same thread.
         */
        int[] boxes = new int[512];
        int count;

        void add(int x, int y, int w, int h, int u, int v) {
            int at = count * 8;
            if (at + 8 > boxes.length) {
                boxes = Arrays.copyOf(boxes, boxes.length * 2);
            }
            boxes[at] = x;
            boxes[at + 1] = y;
            boxes[at + 2] = w;
            boxes[at + 3] = h;
            boxes[at + 4] = u;
            boxes[at + 5] = v;
            // Source size repeats the target size because tiles are cropped, never scaled.
            boxes[at + 6] = w;
            boxes[at + 7] = h;
            count++;
        }
    }

    private static void tile(
            Draw d,
            PartTable.Region r,
            int x,
            int y,
            int w,
            int h,
            float alpha,
            int argb,
            boolean tinted) {
        int left = Math.min(r.left(), w / 2);
        int right = Math.min(r.right(), w / 2);
        int top = Math.min(r.top(), h / 2);
        int bottom = Math.min(r.bottom(), h / 2);
        // Only the tinted path collects boxes. The count is reset because the scratch still holds
        // the previous call's boxes.
        Tiles tiles = null;
        if (tinted) {
            tiles = TILES.get();
            tiles.count = 0;
        }
        for (int row = 0; row < 3; row++) {
            int ty = cut(row, y, top, bottom, h);
            int th = cut(row + 1, y, top, bottom, h) - ty;
            int sv = cut(row, r.v(), top, bottom, r.h());
            int vh = cut(row + 1, r.v(), top, bottom, r.h()) - sv;
            for (int col = 0; col < 3; col++) {
                int tx = cut(col, x, left, right, w);
                int tw = cut(col + 1, x, left, right, w) - tx;
                int su = cut(col, r.u(), left, right, r.w());
                int uw = cut(col + 1, r.u(), left, right, r.w()) - su;
                repeat(d, r, tx, ty, tw, th, su, sv, uw, vh, alpha, tiles);
            }
        }
        // Nothing is blitted when every cell was empty. The array may be longer than count boxes.
        if (tiles != null && tiles.count > 0) {
            d.blitTintedTiles(r.texture(), tiles.boxes, tiles.count, r.texW(), r.texH(), argb);
        }
    }

    /** Repeats a slice to fill its span; collects into {@code tiles} when given, else blits directly. */
    private static void repeat(
            Draw d,
            PartTable.Region r,
            int x,
            int y,
            int w,
            int h,
            int u,
            int v,
            int uw,
            int vh,
            float alpha,
            Tiles tiles) {
        // This uses the same guard and even split as parts(), computed inline, so tinted tiles go
        // straight into the scratch without building Piece objects.
        if (w <= 0 || h <= 0 || uw <= 0 || vh <= 0) {
            return;
        }
        int nx = (w + uw - 1) / uw;
        int ny = (h + vh - 1) / vh;
        int px = x;
        int cx = 0;
        for (int i = 0; i < nx; i++) {
            int pw = w / nx;
            /* Spread the remainder rather than piling it at an end. */
            cx += w % nx;
            if (cx >= nx) {
                cx -= nx;
                pw++;
            }
            int py = y;
            int cy = 0;
            for (int j = 0; j < ny; j++) {
                int ph = h / ny;
                cy += h % ny;
                if (cy >= ny) {
                    cy -= ny;
                    ph++;
                }
                /* Crop each copy around the centre of its source slice. */
                if (tiles != null) {
                    tiles.add(px, py, pw, ph, u + (uw - pw) / 2, v + (vh - ph) / 2);
                } else {
                    // Untinted copies are blitted one at a time.
                    region(d, r, px, py, pw, ph, u + (uw - pw) / 2, v + (vh - ph) / 2, pw, ph, alpha, 0, false);
                }
                py += ph;
            }
            px += pw;
        }
    }
}
