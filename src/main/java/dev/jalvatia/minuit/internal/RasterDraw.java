/*
 * Renders drawing calls into a row-major ARGB array of gui size times scale texels. A pose stack
 * holds the translation and the texels-per-pixel factor, and a clip stack holds scissor boxes
 * already in texel space. Rectangles and blits map their gui corners to texels, cut the result to
 * the top scissor and the buffer, and blend each texel with straight-alpha source-over. Images
 * come first from those registered through bake, then from ImageFamily. Whatever cannot be
 * reproduced raises the borrowed flag, so the caller can tell that the pixels are incomplete.
 */
package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.draw.Draw;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * A software {@link Draw} that renders into an ARGB pixel array, optionally at several texels per gui pixel.
 * Text and tooltips are not drawn.
 */
public final class RasterDraw extends Draw {
    /**
     * Texel dimensions. The row stride of the buffer is w.
     */
    private final int w, h;

    /**
     * The array given to the constructor is written directly, at index y * w + x, so it needs at
     * least w * h entries.
     */
    private final int[] argb;

    /**
     * Each pushPose saves tx, ty and k here, and popPose restores them.
     */
    private final Deque<float[]> poses = new ArrayDeque<>();
    /**
     * The top box is the active scissor, already intersected with every box below it.
     */
    private final Deque<int[]> clips = new ArrayDeque<>();

    /**
     * Images baked into this draw, by id.
     */
    private final Map<String, ImageSource.Pixels> baked = new HashMap<>();

    /**
     * Current translation in texels and scale in texels per gui pixel.
     */
    private float tx, ty, k;

    private final int scale;

    private final float ramp;

    /**
     * Once set, it stays set for the life of this draw.
     */
    private boolean borrowed;

    public RasterDraw(int w, int h) {
        this(w, h, new int[w * h]);
    }

    public RasterDraw(int w, int h, int[] argb) {
        this(w, h, 1, 1f, argb);
    }

    public RasterDraw(int w, int h, int scale, float ramp) {
        this(w, h, scale, ramp, new int[w * scale * h * scale]);
    }

    private RasterDraw(int w, int h, int scale, float ramp, int[] argb) {
        this.w = w * scale;
        this.h = h * scale;
        this.scale = scale;
        this.ramp = ramp;
        this.argb = argb;
        // With no pose pushed, one gui pixel spans scale texels.
        this.k = scale;
    }

    /**
     * The backing buffer.
     */
    public int[] pixels() {
        return argb;
    }

    /**
     * Texels per gui pixel.
     */
    public int scale() {
        return scale;
    }

    public float ramp() {
        return ramp;
    }

    /**
     * Whether something could not be drawn here: a missing image, a gui part, or a scaled pose at scale one.
     */
    public boolean borrowed() {
        return borrowed;
    }

    /**
     * Registers an image under {@code "raster/" + key}, computing it only the first time, and returns its id.
     */
    public String bake(String key, Supplier<ImageSource.Pixels> image) {
        String id = "raster/" + key;
        // The supplier runs only when the id is absent, so a second bake under the same key keeps
        // the first image.
        baked.computeIfAbsent(id, unused -> image.get());
        return id;
    }

    @Override
    public int guiScale() {
        return scale > 1 ? scale : 0;
    }

    @Override
    public boolean tints() {
        return scale > 1;
    }

    /**
     * Gui coordinates to texel coordinates under the current pose.
     */
    private int texelX(float x) {
        // For example, with tx = 0 and k = 2, x = 3.4 gives 6.8, which rounds to 7.
        return Math.round(tx + x * k);
    }

    private int texelY(float y) {
        return Math.round(ty + y * k);
    }

    @Override
    protected void rect(int x0, int y0, int x1, int y1, int argb) {
        // A zero-alpha colour leaves every destination unchanged under over, so the work is
        // skipped.
        if (argb >>> 24 == 0) return;

        // Each corner is rounded on its own, so rectangles that share a gui edge also share a
        // texel edge, with no gap or overlap.
        int[] box = clipped(texelX(x0), texelY(y0), texelX(x1), texelY(y1));
        for (int y = box[1]; y < box[3]; y++) {
            int row = y * w;
            for (int x = box[0]; x < box[2]; x++) {
                this.argb[row + x] = over(argb, this.argb[row + x]);
            }
        }
    }

    /**
     * The box cut to the current scissor and to the buffer.
     */
    private int[] clipped(int ax, int ay, int bx, int by) {
        int[] box = {ax, ay, bx, by};
        int[] clip = clips.peek();
        int cx0 = clip == null ? 0 : clip[0], cy0 = clip == null ? 0 : clip[1],
            cx1 = clip == null ? w : clip[2], cy1 = clip == null ? h : clip[3];

        // The scissor may reach past the buffer, so the box is clamped to 0..w and 0..h as well.
        // An inverted result leaves the drawing loops empty.
        box[0] = Math.max(box[0], Math.max(0, cx0));
        box[1] = Math.max(box[1], Math.max(0, cy0));
        box[2] = Math.min(box[2], Math.min(w, cx1));
        box[3] = Math.min(box[3], Math.min(h, cy1));
        return box;
    }

    /**
     * Source-over compositing in straight alpha.
     */
    static int over(int src, int dst) {
        // For example, white at alpha 128 over opaque black gives oa = 128 + 255 * 127 / 255 =
        // 255, and each channel becomes 255 * 128 / 255 = 128, an opaque grey.
        int sa = src >>> 24;
        if (sa == 255) {
            return src;
        }
        int da = dst >>> 24;
        int oa = sa + da * (255 - sa) / 255;

        // Both inputs are fully transparent, which also avoids dividing by zero.
        if (oa == 0) return 0;
        int out = oa << 24;
        // The shifts 0, 8 and 16 cover blue, green and red. Alpha was already set above.
        for (int shift = 0; shift <= 16; shift += 8) {
            int sc = src >> shift & 255, dc = dst >> shift & 255;
            int c = (sc * sa + dc * da * (255 - sa) / 255) / oa;
            out |= Math.min(255, c) << shift;
        }
        return out;
    }

    @Override
    protected void string(String text, int x, int y, int argb) {
    }

    @Override
    public int width(String text) {
        // a fixed six pixels per character
        return text == null ? 0 : text.length() * 6;
    }

    @Override
    public String cut(String text, int maxWidth) {
        return text;
    }

    @Override
    public void blit(String texture, int x, int y, int u, int v, int w, int h, int texW, int texH,
                     float alpha) {
        blitTinted(texture, x, y, w, h, u, v, w, h, texW, texH, white(alpha));
    }

    @Override
    public void blitRegion(String texture, int x, int y, int w, int h, int u, int v, int regionW,
                           int regionH, int texW, int texH, float alpha) {
        blitTinted(texture, x, y, w, h, u, v, regionW, regionH, texW, texH, white(alpha));
    }

    /**
     * The alpha as a white tint.
     */
    private static int white(float alpha) {
        // Alpha is clamped to 0..1, so 0.5 becomes round(127.5) = 128, giving 0x80ffffff.
        return Math.round(Math.max(0, Math.min(1, alpha)) * 255) << 24 | 0xffffff;
    }

    @Override
    public void blitTinted(String texture, int x, int y, int w, int h, int u, int v, int regionW, int regionH,
                           int texW, int texH, int argb) {
        ImageSource.Pixels image = baked.get(texture);
        if (image == null) {
            image = ImageFamily.pixels(texture);
        }
        if (image == null) {
            borrowed = true;
            return;
        }

        // image pixels per texture unit, for images stored larger than their nominal size
        int sx = Math.max(1, image.w() / Math.max(1, texW)), sy = Math.max(1, image.h() / Math.max(1, texH));

        // The width is the difference of the rounded ends, matching how rect maps its corners.
        int ax = texelX(x), ay = texelY(y), bw = texelX(x + w) - ax, bh = texelY(y + h) - ay;
        if (bw <= 0 || bh <= 0 || argb >>> 24 == 0) {
            return;
        }

        int[] box = clipped(ax, ay, ax + bw, ay + bh);
        int ta = argb >>> 24;
        // nearest-neighbour sampling at texel centres
        for (int py = box[1]; py < box[3]; py++) {
            // Example: regionH = 16 and bh = 32 at scale two. Texel row 5 samples (5 + 0.5) * 16 /
            // 32 = 2.75, which truncates to row 2 from v.
            int sv = (v + (int) ((py - ay + 0.5f) * regionH / bh)) * sy;
            int row = py * this.w;
            for (int px = box[0]; px < box[2]; px++) {
                int su = (u + (int) ((px - ax + 0.5f) * regionW / bw)) * sx;
                int c = image.argb()[sv * image.w() + su];

                // The texel's alpha and colour channels are each multiplied by the tint's, so a
                // white tint only changes opacity.
                int a = (c >>> 24) * ta / 255;
                if (a == 0) continue;
                int out = a << 24;
                for (int s = 0; s <= 16; s += 8) {
                    out |= (c >> s & 255) * (argb >> s & 255) / 255 << s;
                }

                this.argb[row + px] = over(out, this.argb[row + px]);
            }
        }
    }

    @Override
    public boolean guiPart(GuiPart part, int x, int y, int w, int h, float alpha) {
        borrowed = true;
        return false;
    }

    @Override
    protected void pushPose(float x, float y, float scale) {
        poses.push(new float[]{tx, ty, k});
        // At one texel per pixel, scaling cannot be shown and is ignored. Offsets are rounded, so
        // drawing stays on the texel grid.
        if (this.scale == 1) {
            // at one texel per pixel only whole-pixel translations are supported
            if (scale != 1) {
                borrowed = true;
            }
            tx += Math.round(x);
            ty += Math.round(y);
            return;
        }
        // Offsets are converted with the current factor before it changes. With k = 2, push(3, 0,
        // 1.5) adds 6 to tx and makes k = 3.
        tx += x * k;
        ty += y * k;
        k *= scale;
    }

    @Override
    protected void popPose() {
        // An unmatched pop finds an empty stack and leaves the pose as it is.
        float[] at = poses.poll();
        if (at != null) {
            tx = at[0];
            ty = at[1];
            k = at[2];
        }
    }

    @Override
    public void scissor(int x0, int y0, int x1, int y1) {
        // The corners are mapped under the pose at push time, so later pose changes do not move
        // the scissor.
        int[] box = {texelX(x0), texelY(y0), texelX(x1), texelY(y1)};
        int[] under = clips.peek();
        // A nested scissor never widens its parent. If the two are disjoint, the box is empty and
        // nothing draws.
        if (under != null) {
            box[0] = Math.max(box[0], under[0]);
            box[1] = Math.max(box[1], under[1]);
            box[2] = Math.min(box[2], under[2]);
            box[3] = Math.min(box[3], under[3]);
        }
        clips.push(box);
    }

    @Override
    public void endScissor() {
        clips.poll();
    }

    @Override
    public void tooltip(List<String> lines, int x, int y) {
    }
}
