package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.draw.AsyncImage;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.Picture;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.SpriteIcon;
import dev.jalvatia.minuit.internal.NineSlice;
import dev.jalvatia.minuit.internal.PartTable;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

/**
 * The shared rendering of a {@link Picture}: fitting, placement, slicing, tinting and the
 * not-ready and failed states.
 */
public final class PictureLook {

    /** Source-to-draw ratio from which a smoothed texture is drawn with several offset taps. */
    private static final float SMOOTH_FROM = 1.5F;

    /** The ratio from which smoothing takes three taps per axis instead of two. */
    private static final float NINE_FROM = 2.5F;

    /** Alpha of the veil over a disabled picture. */
    private static final int DISABLED_VEIL = 0x90;

    /** Height of a cell's label band. */
    private static final int LABEL_H = 11;

    private PictureLook() {
    }

    /**
     * A framing over a picture: a uniform zoom and a focal point, the focal point in fractions
     * of the drawn size.
     */
    static final class View {
        float zoom = 1F;
        float cx = .5F;
        float cy = .5F;

        View set(float zoom, float cx, float cy) {
            this.zoom = zoom;
            this.cx = cx;
            this.cy = cy;
            return this;
        }
    }

    /**
     * The x and y scale a picture is drawn at inside {@code bw x bh} bounds, or {@code null}
     * when a size is unknown. The natural size of an image is 1, that of icon art the GUI
     * scale {@code gs}. Sliced pictures that do not tile always stretch.
     */
    static float[] fitScale(Picture pic, int bw, int bh, int gs) {
        // An unknown or empty size, of the source or of the bounds, yields null, and callers then
        // draw nothing.
        int sw = pic.sourceWidth(), sh = pic.sourceHeight();
        if (sw <= 0 || sh <= 0 || bw <= 0 || bh <= 0) return null;
        float natural = pic.kind() == Picture.Kind.IMAGE ? 1F : gs;
        float contain = Math.min((float)bw / sw, (float)bh / sh);
        float cover = Math.max((float)bw / sw, (float)bh / sh);
        boolean art = pic.art() != null;
        Picture.Fit fit = pic.sliced() && pic.fit() != Picture.Fit.TILE ? Picture.Fit.STRETCH : pic.fit();
        return switch (fit) {
            case COVER -> new float[]{cover, cover};
            // Art keeps its aspect even when stretched or tiled. Only texture sources scale each
            // axis separately.
            case STRETCH -> art
                    ? new float[]{contain, contain}
                    : new float[]{(float)bw / sw, (float)bh / sh};
            case TILE -> art ? new float[]{contain, contain} : new float[]{(float)bw / sw, (float)bh / sh};
            case SCALE_DOWN -> new float[]{Math.min(contain, natural), Math.min(contain, natural)};
            case NATURAL -> new float[]{natural, natural};
            case INTEGER -> {
                // Whole multiples up, whole divisors down, so a source pixel stays whole.
                float s = contain >= 1 ? (float)Math.floor(contain) : 1F / (float)Math.ceil(1 / contain);
                // For example, a contain of 2.7 draws at 2, and one of 0.4 draws at 1/3.
                yield new float[]{s, s};
            }
            // CONTAIN and any other fit scale uniformly to lie wholly inside the bounds.
            default -> new float[]{contain, contain};
        };
    }

    /**
     * The rect {@code {x, y, w, h}} a picture lands on, or {@code null} when there is no size
     * yet to fit. Without a view, an axis that overflows the bounds follows the picture's
     * focal point.
     *
     * <p>With a {@code view}, its zoom scales the fit, and a rect larger than the bounds is
     * placed on the view's focal point, clamped to keep the bounds covered.
     */
    public static int[] place(Picture pic, int bx, int by, int bw, int bh, int gs, View view) {
        float[] s = fitScale(pic, bw, bh, gs);
        if (s == null) return null;
        float zoom = view == null ? 1F : view.zoom;
        // Rounding never yields an empty rect; a tiny scale still draws one pixel per axis.
        int dw = Math.max(1, Math.round(pic.sourceWidth() * s[0] * zoom));
        int dh = Math.max(1, Math.round(pic.sourceHeight() * s[1] * zoom));
        int dx, dy;
        if (view != null) {
            // Clamping between bx+bw-dw and bx keeps the bounds covered. With bw 100, dw 200 and
            // cx 0.9, the raw left edge bx-130 is held at bx-100.
            dx = dw <= bw
                    ? bx + Math.round((bw - dw) / 2F)
                    : clamp(Math.round(bx + bw / 2F - view.cx * dw), bx + bw - dw, bx);
            dy = dh <= bh
                    ? by + Math.round((bh - dh) / 2F)
                    : clamp(Math.round(by + bh / 2F - view.cy * dh), by + bh - dh, by);
        } else {
            // An axis that fits centres; one that overflows follows the focal point.
            dx = bx + Math.round((bw - dw) * (dw > bw ? pic.focusX() : 0.5F));
            dy = by + Math.round((bh - dh) * (dh > bh ? pic.focusY() : 0.5F));
        }
        return new int[]{dx, dy, dw, dh};
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Paint a picture into {@code (x,y,w,h)}. An image that is not ready yet draws its
     * placeholder, with a warning mark once it failed. On a disabled host an icon takes the
     * disabled ink, and everything else is veiled.
     */
    public static void paint(Draw d, Theme t, Picture pic, int x, int y, int w, int h, View view, boolean live,
                             float alpha) {
        if (pic == null || w <= 0 || h <= 0) return;
        Palette p = t.palette();
        if (pic.state() != AsyncImage.State.READY) {
            AsyncImage.draw(d, p, pic.image(), x, y, w, h);
            if (pic.state() == AsyncImage.State.FAILED) failed(d, t, pic, x, y, w, h);
            // Not-ready and failed states are veiled too on a disabled host.
            if (!live) veil(d, p, x, y, w, h);
            return;
        }
        // Only icons switch ink with the host state. Other kinds keep text ink, which untinted art
        // uses.
        int ink = pic.kind() == Picture.Kind.ICON
                ? (live ? p.text() : p.disabledText())
                : p.text();
        // Letterbox 1 stands for the palette's well colour.
        int band = pic.letterbox() == 1 ? p.well() : pic.letterbox();
        // A face of -1 is opaque white, so a texture with tint 2 draws untinted here.
        content(d, pic, x, y, w, h, view, band, ink, -1, alpha);
        // Icons are muted through their ink; everything else gets the veil.
        if (!live && pic.kind() != Picture.Kind.ICON) veil(d, p, x, y, w, h);
    }

    /**
     * Paint a picture bare into {@code (x,y,w,h)}: no palette and no veil. An image that is not
     * ready is a faint fill of {@code color}, and art without its own tint draws in
     * {@code color}.
     */
    public static void paintBare(Draw d, Picture pic, int x, int y, int w, int h, int color, float alpha) {
        if (w <= 0 || h <= 0) return;
        if (pic.state() != AsyncImage.State.READY) {
            // Failed and loading look the same here, with no warning mark.
            d.fill(x, y, x + w, y + h, Shapes.alpha(color, 0x30));
            return;
        }
        // Letterbox 1 becomes 0, whose zero alpha draws no band.
        int band = pic.letterbox() == 1 ? 0 : pic.letterbox();
        content(d, pic, x, y, w, h, null, band, color, color, alpha);
    }

    /**
     * The content draw of a loaded picture: the letterbox band where the picture leaves the
     * rect uncovered, then the texture or art, clipped to the rect when it overflows.
     */
    private static void content(Draw d, Picture pic, int x, int y, int w, int h,
                                View view, int band, int ink, int face, float alpha) {
        // Placement works in pixel-scale units, the bounds times the scale, so the picture lands
        // on whole pixels of that grid. A scale below 1 counts as 1.
        int gs = Math.max(1, d.pixelScale());
        int[] r = place(pic, x * gs, y * gs, w * gs, h * gs, gs, view);
        if (r == null) return;
        // The band only shows where the picture does not cover the rect.
        boolean covers = r[0] <= x * gs && r[1] <= y * gs
                && r[0] + r[2] >= (x + w) * gs && r[1] + r[3] >= (y + h) * gs;
        // A band with zero alpha is skipped.
        if (!covers && (band >>> 24) != 0) d.fill(x, y, x + w, y + h, band);
        boolean cut = r[0] < x * gs || r[1] < y * gs
                || r[0] + r[2] > (x + w) * gs || r[1] + r[3] > (y + h) * gs;
        // The scissor is set only when the picture spills past the rect, and it must stay paired
        // with the endScissor at the end.
        if (cut) d.scissor(x, y, x + w, y + h);
        String texture = pic.textureId();
        // A tint without alpha counts as opaque.
        int tint = pic.tint() == 2 ? face : pic.tint();
        if ((tint >>> 24) == 0) tint |= 0xFF000000;
        if (texture != null) {
            float ta = (tint >>> 24) / 255F * alpha;
            if (pic.sliced() || pic.fit() == Picture.Fit.TILE) {
                // Sliced and tiled sources fill their rect; everything else is a single blit.
                d.push(r[0] / (float)gs, r[1] / (float)gs, 1F);
                textureFill(d, pic, texture, 0, 0, Math.max(1, Math.round(r[2] / (float)gs)),
                        Math.max(1, Math.round(r[3] / (float)gs)), (Math.round(ta * 255) << 24) | (tint & 0xFFFFFF));
                d.pop();
            } else {
                // Smoothing runs only at full opacity, because the stacked taps average correctly
                // only over an opaque first pass.
                texture(d, pic, texture, r, gs, pic.smooth() && ta >= 1, tint & 0xFFFFFF, ta);
            }
        } else if (pic.art() != null) {
            // The art scale is drawn width over source width. Dividing by gs below maps it back
            // out of pixel-scale units.
            float s = r[2] / (float)Math.max(1, pic.sourceWidth());
            boolean plain = pic.tint() == -1;
            if (pic.art() instanceof SpriteIcon si && !plain) {
                // Sprite art draws its atlas region tinted, in screen pixels.
                d.push(0, 0, 1F / gs);
                d.spriteTinted(si.atlas(), si.sprite(), r[0], r[1], r[2], r[3], scaleAlpha(tint, alpha));
                d.pop();
            } else {
                d.push(r[0] / (float)gs, r[1] / (float)gs, s / gs);
                pic.art().draw(d, 0, 0,
                        plain || pic.tint() == 2 ? ink : tint, alpha);
                d.pop();
            }
        }
        if (cut) d.endScissor();
    }

    /**
     * Draw a texture source into a screen rect {@code r} at GUI scale {@code gs}.
     *
     * <p>{@code rgb} is the tint without alpha, {@code mul} the alpha. A smoothed downscale
     * draws n x n taps of the same span, each offset by a fraction of a source step and
     * blended at {@code mul / pass}.
     */
    private static void texture(Draw d, Picture pic, String texture, int[] r, int gs, boolean smooth, int rgb,
                                float mul) {
        int sw = pic.sourceWidth(), sh = pic.sourceHeight();
        int u0 = pic.regionU(), v0 = pic.regionV();
        int rw = sw, rh = sh, fw = pic.fileW(), fh = pic.fileH();
        // k is source pixels per drawn pixel on the denser axis; 300 source pixels across 100
        // drawn gives 3.
        float kx = sw / (float)r[2], ky = sh / (float)r[3], k = Math.min(kx, ky);
        d.push(0, 0, 1F / gs);
        if (smooth && k >= SMOOTH_FROM) {
            // In that example, a k of 3 takes three taps per axis, at offsets 0, 1 and 2 source
            // pixels.
            int n = k >= NINE_FROM ? 3 : 2;
            // lastX is the largest offset, 2 in the example, so every tap spans 298 of the 300
            // source pixels and stays inside the region.
            int lastX = Math.round((n - 1) * kx / n), lastY = Math.round((n - 1) * ky / n);
            // Every tap samples the span the last offset still fits in.
            int lw = rw - lastX, lh = rh - lastY, pass = 0;
            for (int j = 0; j < n; j++) for (int i = 0; i < n; i++) {
                int u = Math.round(i * kx / n), v = Math.round(j * ky / n);
                // Tap p is drawn at mul/p over the earlier taps, which leaves their running mean:
                // 1, then 1/2, then 1/3, and so on.
                blit(d, texture, r[0], r[1], r[2], r[3], u0 + u, v0 + v,
                        lw, lh, fw, fh, rgb, mul / ++pass);
            }
        } else {
            blit(d, texture, r[0], r[1], r[2], r[3], u0, v0, rw, rh, fw, fh, rgb, mul);
        }
        d.pop();
    }

    private static void blit(Draw d, String texture, int x, int y, int w, int h, int u, int v,
                             int rw, int rh, int fw, int fh, int rgb, float alpha) {
        // Pure white skips the tinted path. For the tinted path, the packed alpha is the given
        // alpha times 255.
        if (rgb == 0xFFFFFF) d.blitRegion(texture, x, y, w, h, u, v, rw, rh, fw, fh, alpha);
        else d.blitTinted(texture, x, y, w, h, u, v, rw, rh, fw, fh, (Math.round(alpha * 255) << 24) | rgb);
    }

    /** A colour with its alpha scaled by {@code f}, clamped to 0..1. */
    private static int scaleAlpha(int argb, float f) {
        return (Math.round((argb >>> 24) * Math.max(0, Math.min(1, f))) << 24) | (argb & 0xFFFFFF);
    }

    /** Per-byte multiply of two packed colours, rounded so full and zero survive exactly. */
    private static int multiply(int a, int b) {
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            // Adding 127 rounds to nearest: 255*255 stays 255, 0 stays 0, and 128*255 gives 128.
            int m = ((a >>> shift & 0xFF) * (b >>> shift & 0xFF) + 127) / 255;
            out |= m << shift;
        }
        return out;
    }

    /**
     * Fill any rect with a picture: a texture source by slice, tile or stretch, icon art scaled
     * to fit. The picture's tint multiplies into {@code argb}.
     */
    public static void fill(Draw d, Picture pic, int x, int y, int w, int h, int argb) {
        if (pic == null || w <= 0 || h <= 0) return;
        // A tint of 2 leaves argb as it is. Otherwise each channel, alpha included, is multiplied.
        int tint = pic.tint() == 2 ? argb : multiply(pic.tint(), argb);
        String texture = pic.textureId();
        if (texture != null) {
            textureFill(d, pic, texture, x, y, w, h, tint);
            return;
        }
        IconArt art = pic.art();
        if (art == null) return;
        if (art instanceof SpriteIcon si && pic.tint() != -1) {
            d.spriteTinted(si.atlas(), si.sprite(), x, y, w, h, tint);
        } else {
            // Art keeps its aspect: the smaller ratio fits both sides, anchored at the top left.
            float s = Math.min(w / (float)Math.max(1, art.width()), h / (float)Math.max(1, art.height()));
            d.push(x, y, s);
            art.draw(d, 0, 0, tint, 1F);
            d.pop();
        }
    }

    /**
     * A texture source across a rect: a single blit, or nine-sliced, either tiled at its source
     * size or stretched.
     */
    private static void textureFill(Draw d, Picture pic, String texture, int x, int y, int w, int h, int argb) {
        int rw = pic.sourceWidth(), rh = pic.sourceHeight();
        if (rw <= 0 || rh <= 0) return;
        boolean tile = pic.fit() == Picture.Fit.TILE;
        // Plain sources stretch over the whole rect in one blit, and the slice insets are not
        // used.
        if (!pic.sliced() && !tile) {
            blit(d, texture, x, y, w, h, pic.regionU(), pic.regionV(), rw, rh, pic.fileW(), pic.fileH(),
                    argb & 0xFFFFFF, (argb >>> 24) / 255F);
            return;
        }
        PartTable.Region r = new PartTable.Region(texture,
                pic.regionU(), pic.regionV(), rw, rh, pic.fileW(), pic.fileH(),
                pic.sliceLeft(), pic.sliceTop(), pic.sliceRight(), pic.sliceBottom());
        // A Draw that does not tint receives only the alpha, and the colour of argb is dropped.
        boolean tints = d.tints();
        float alpha = (argb >>> 24) / 255F;
        if (tile) {
            if (tints) NineSlice.tile(d, r, x, y, w, h, argb);
            else NineSlice.tile(d, r, x, y, w, h, alpha);
        } else {
            if (tints) NineSlice.stretch(d, r, x, y, w, h, argb);
            else NineSlice.stretch(d, r, x, y, w, h, alpha);
        }
    }

    /** The failed source: a {@link Icon#WARN} mark, with the alt text under it when there is room. */
    private static void failed(Draw d, Theme t, Picture pic, int x, int y, int w, int h) {
        Palette p = t.palette();
        IconArt icon = t.mark(Icon.WARN);
        int ink = Ink.soft(p, p.well());
        // The alt line needs 16 rows beyond the mark and 40 columns. When shown, it adds 12 rows
        // to the centred block.
        boolean words = !pic.alt().isEmpty() && h >= icon.height() + 16 && w >= 40;
        int block = icon.height() + (words ? 12 : 0);
        // If there is no room for the mark plus 2 pixels on each side, nothing is drawn.
        if (w < icon.width() + 4 || h < icon.height() + 4) return;
        int top = y + (h - block) / 2;
        icon.draw(d, x + (w - icon.width()) / 2, top, ink, 1F);
        if (words) {
            String line = d.ellipsize(pic.alt(), w - 8);
            d.text(line, x + (w - d.width(line) + 1) / 2, top + icon.height() + 4, ink);
        }
    }

    /** The disable scrim: the opaque surface colour over the picture. */
    private static void veil(Draw d, Palette p, int x, int y, int w, int h) {
        // The surface is forced opaque first, so DISABLED_VEIL alone sets the strength.
        d.fill(x, y, x + w, y + h, Shapes.alpha(p.surface() | 0xFF000000, DISABLED_VEIL));
    }

    /**
     * Paint the area outside rounded corners of {@code radius} in {@code outside}, row by row
     * in all four corners. The radius is capped at half the shorter side.
     */
    public static void corners(Draw d, int x, int y, int w, int h, int radius, int outside) {
        // A negative radius counts as 0.
        int r = Math.max(0, Math.min(radius, Math.min(w, h) / 2));
        for (int i = 0; i < r; i++) {
            // dy is the distance from the arc centre to the row centre. With r 4, row 0 gives dy
            // 3.5 and inset 2, and row 3 gives dy 0.5 and inset 0.
            double dy = r - i - 0.5;
            int inset = (int) Math.round(r - Math.sqrt(Math.max(0.0, r * r - dy * dy)));
            // Rows with zero inset draw nothing, so the straight edges stay untouched.
            if (inset > 0) {
                d.fill(x, y + i, x + inset, y + i + 1, outside);
                d.fill(x + w - inset, y + i, x + w, y + i + 1, outside);
                d.fill(x, y + h - 1 - i, x + inset, y + h - i, outside);
                d.fill(x + w - inset, y + h - 1 - i, x + w, y + h - i, outside);
            }
        }
    }

    /** Whether corners can be cleared: the frame rounds and the surface is opaque. */
    static boolean canRound(Theme t) {
        // Both a rounding frame and a fully opaque surface are required; cell clears corners in
        // the surface colour.
        return t.frame().corner() > 0 && t.palette().surface() >>> 24 == 255;
    }

    /**
     * Paint the frame of a picture-like plate: clear its corners to {@code outside} when that is
     * opaque, then draw the plate with the well edge.
     */
    static void frame(Draw d, Theme t, int x, int y, int w, int h, int outside) {
        // A translucent outside would blend over the plate rather than replace it, so only an
        // opaque one is painted.
        if (canRound(t) && (outside >>> 24) == 0xFF) {
            corners(d, x, y, w, h, t.frame().plateCorner(w, h), outside);
        }
        t.frame().plate(d, t.palette(), x, y, w, h, 0, t.palette().wellEdge());
    }

    /**
     * Paint a flat well plate, with a faint well edge only when {@code hairline} asks for one
     * and the surface is opaque.
     */
    static void flat(Draw d, Theme t, int x, int y, int w, int h, boolean hairline) {
        Palette p = t.palette();
        boolean edged = hairline && p.surface() >>> 24 == 255;
        t.frame().plate(d, p, x, y, w, h, p.well(),
                edged ? Shapes.alpha(p.wellEdge(), 80) : 0);
    }

    /**
     * Paint one picture-like grid cell: the thumbnail, an optional label band along the bottom,
     * and an edge in primary when selected, otherwise the well edge lerped toward accent by
     * {@code glow}.
     */
    public static void cell(Draw d, Theme t, Picture pic, String label, Box cell, float glow, boolean selected) {
        Palette p = t.palette();
        int x = cell.x(), y = cell.y(), w = cell.w(), h = cell.h();
        if (pic != null) {
            // A contained image crops to the cell instead.
            Picture shown = pic.kind() == Picture.Kind.IMAGE && pic.fit() == Picture.Fit.CONTAIN
                    ? pic.fit(Picture.Fit.COVER) : pic;
            if (shown.art() != null) {
                // Art sits inset on a flat well.
                flat(d, t, x, y, w, h, false);
                // Art is inset 2 on every side. A label removes a further LABEL_H - 2 rows, since
                // the bottom inset already gives 2, so the art ends where the label band starts.
                paint(d, t, shown, x + 2, y + 2, w - 4, h - 4 - (label.isEmpty() ? 0 : LABEL_H - 2), (View)null, true,
                        1F);
            } else {
                paint(d, t, shown, x, y, w, h, (View)null, true, 1F);
            }
        }
        // The label needs at least 17 rows and 16 columns. The label must not be null.
        if (!label.isEmpty() && h >= 17 && w >= 16) {
            d.nextLayer();
            d.fill(x, y + h - LABEL_H, x + w, y + h, Shapes.alpha(p.shadow(), 0xB0));
            String line = d.ellipsize(label, w - 6);
            d.text(line, x + (w - d.width(line) + 1) / 2, y + h - LABEL_H + 2, -1);
        }
        // glow is clamped to 0..1 before mixing.
        int edge = selected ? p.primary() : Shapes.mix(p.wellEdge(), p.accent(), Math.max(0F, Math.min(1F, glow)));
        // Corners are cleared after the thumbnail and label so both get rounded, and the edge is
        // then drawn over them.
        if (canRound(t)) corners(d, x, y, w, h, t.frame().plateCorner(w, h), p.surface());
        t.frame().plateEdge(d, p, x, y, w, h, selected ? 2 : 1, edge);
    }
}
