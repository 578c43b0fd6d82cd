/*
 * Software canvas that draws one tile at a time into an ARGB int buffer. Rectangles and textures
 * are mapped through a stack of offset and scale poses, limited by a stack of scissor boxes, and
 * blended in with RasterDraw.over, while text is only recorded as Runs in pixel space. begin()
 * must start each tile; same() and copy() then compare or take the finished pixels. Decoded
 * textures live in one cache shared by all instances.
 */
package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.ItemView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToIntFunction;

public final class TileRaster extends Draw {

    public record Run(String text, float x, float y, float scale, int argb) {}

    /**
     * Cached for textures whose read failed, so they are not read again; texels() turns it back
     * into null.
     */
    private static final ImageSource.Pixels MISSING =
            new ImageSource.Pixels(0, 0, new int[0]);
    private static final Map<String, ImageSource.Pixels> TEXELS = new ConcurrentHashMap<>();
    /**
     * Starts at Integer.MIN_VALUE, so the first lookup normally clears the cache and records the
     * current generation.
     */
    private static int texelsGeneration = Integer.MIN_VALUE;

    /**
     * Shared text width function; while it is unset, width() counts 6 pixels per char.
     */
    private static volatile ToIntFunction<String> measure;

    private int w;
    private int h;
    private int[] argb = new int[0];
    private final List<Run> runs = new ArrayList<>();
    private final Deque<float[]> poses = new ArrayDeque<>();
    private final Deque<int[]> clips = new ArrayDeque<>();
    private float dx;
    private float dy;
    private float scale = 1f;

    public void begin(int w, int h) {
        // Sizes are clamped to at least 1, and a large enough buffer is reused with only its first
        // w*h entries cleared; entries beyond them keep old values that same() and copy() never
        // read.
        this.w = Math.max(1, w);
        this.h = Math.max(1, h);
        if (argb.length < this.w * this.h) argb = new int[this.w * this.h];
        else Arrays.fill(argb, 0, this.w * this.h, 0);
        runs.clear();
        poses.clear();
        clips.clear();
        dx = 0;
        dy = 0;
        scale = 1f;
    }

    public boolean same(int[] pixels) {
        int count = w * h;
        if (pixels == null || pixels.length != count) return false;
        for (int i = 0; i < count; i++) if (pixels[i] != argb[i]) return false;
        return true;
    }

    public int[] copy() {
        return Arrays.copyOf(argb, w * h);
    }

    public static void measure(ToIntFunction<String> measurer) {
        measure = measurer;
    }

    public List<Run> runs() {
        return runs;
    }

    @Override protected void pushPose(float x, float y, float factor) {
        poses.push(new float[]{dx, dy, scale});
        // Offsets are in the current scaled units: with dx 10 and scale 2, pushPose(5, 0, 0.5)
        // gives dx 20 and scale 1.
        dx += scale * x;
        dy += scale * y;
        scale *= factor;
    }

    @Override protected void popPose() {
        float[] saved = poses.poll();
        if (saved == null) return;
        dx = saved[0];
        dy = saved[1];
        scale = saved[2];
    }

    @Override protected void rect(int left, int top, int right, int bottom, int argb) {
        if ((argb >>> 24) == 0) return;
        // Corners are mapped and rounded, then limited to the clip and the buffer; right and
        // bottom are exclusive, so an empty or inverted box paints nothing.
        int x0 = Math.round(dx + left * scale);
        int y0 = Math.round(dy + top * scale);
        int x1 = Math.round(dx + right * scale);
        int y1 = Math.round(dy + bottom * scale);
        int[] clip = clips.peek();
        x0 = Math.max(x0, clip == null ? 0 : Math.max(0, clip[0]));
        y0 = Math.max(y0, clip == null ? 0 : Math.max(0, clip[1]));
        x1 = Math.min(x1, clip == null ? w : Math.min(w, clip[2]));
        y1 = Math.min(y1, clip == null ? h : Math.min(h, clip[3]));
        for (int py = y0; py < y1; py++) {
            int row = py * w;
            for (int px = x0; px < x1; px++) {
                this.argb[row + px] = RasterDraw.over(argb, this.argb[row + px]);
            }
        }
    }

    // text is not rasterized here; visible runs are recorded for a later pass
    @Override protected void string(String text, int x, int y, int argb) {
        if (text == null || text.isEmpty() || (argb >>> 24) == 0) return;
        float left = dx + x * scale;
        float top = dy + y * scale;
        float right = left + width(text) * scale;
        float bottom = top + 8 * scale;
        int[] clip = clips.peek();
        int cx0 = clip == null ? 0 : Math.max(0, clip[0]);
        int cy0 = clip == null ? 0 : Math.max(0, clip[1]);
        int cx1 = clip == null ? w : Math.min(w, clip[2]);
        int cy1 = clip == null ? h : Math.min(h, clip[3]);
        // Runs more than 1 pixel above or below the clip, starting more than 1 pixel left of it,
        // or lying wholly outside it across are dropped. One that overruns the right edge by more
        // than 1 pixel is cut to fit: left 10, scale 1, clip right 40 and width 42 keep 30 units.
        if (top < cy0 - 1 || bottom > cy1 + 1 || left >= cx1 || right <= cx0
                || left < cx0 - 1) return;
        String kept = right > cx1 + 1
                ? cut(text, (int) Math.floor((cx1 - left) / scale)) : text;
        if (!kept.isEmpty())
            runs.add(new Run(kept, left, top, scale, argb));
    }

    @Override public void tooltip(List<String> lines, int x, int y) {
    }

    @Override public int width(String text) {
        if (text == null) return 0;
        ToIntFunction<String> measurer = measure;
        return measurer != null ? measurer.applyAsInt(text) : text.length() * 6;
    }

    @Override public String cut(String text, int maxWidth) {
        // Drops one code point at a time from the end until the width fits, so surrogate pairs
        // stay whole; the result can be empty.
        if (text == null || width(text) <= maxWidth) return text;
        int end = text.length();
        while (end > 0 && width(text.substring(0, end)) > maxWidth)
            end = text.offsetByCodePoints(end, -1);
        return text.substring(0, end);
    }

    @Override public void scissor(int left, int top, int right, int bottom) {
        // The box is stored in buffer pixels and narrowed to its parent, so boxes that do not
        // overlap give an inverted box that draws nothing; limits to the buffer are applied when
        // drawing.
        int[] clip = {
                Math.round(dx + left * scale),
                Math.round(dy + top * scale),
                Math.round(dx + right * scale),
                Math.round(dy + bottom * scale)
        };
        int[] parent = clips.peek();
        if (parent != null) {
            clip[0] = Math.max(clip[0], parent[0]);
            clip[1] = Math.max(clip[1], parent[1]);
            clip[2] = Math.min(clip[2], parent[2]);
            clip[3] = Math.min(clip[3], parent[3]);
        }
        clips.push(clip);
    }

    @Override public void endScissor() {
        clips.poll();
    }

    @Override public void blit(String texture, int x, int y, int u, int v, int w,
                               int h, int texW, int texH, float alpha) {
        // The source region is the same size as the target and untinted; image() stretches the
        // whole texture, blitRegion() a sw by sh region, and blitTinted() takes its tint from the
        // RGB bits and its alpha from the top byte.
        paint(texture, x, y, w, h, u, v, w, h, texW, texH, 0xFFFFFF, alpha);
    }

    @Override public void image(String texture, int x, int y, int width, int height,
                                int texW, int texH, float alpha) {
        paint(texture, x, y, width, height, 0, 0, texW, texH, texW, texH, 0xFFFFFF,
                alpha);
    }

    @Override public void blitRegion(String texture, int x, int y, int w, int h,
                                     int u, int v, int sw, int sh, int texW, int texH,
                                     float alpha) {
        paint(texture, x, y, w, h, u, v, sw, sh, texW, texH, 0xFFFFFF, alpha);
    }

    @Override public void blitTinted(String texture, int x, int y, int w, int h, int u,
                                     int v, int sw, int sh, int texW, int texH,
                                     int argb) {
        paint(texture, x, y, w, h, u, v, sw, sh, texW, texH, argb & 0xFFFFFF,
                (argb >>> 24) / 255f);
    }

    private void paint(String texture, int x, int y, int w, int h, int u, int v, int sw,
                       int sh, int texW, int texH, int tint, float alpha) {
        ImageSource.Pixels pixels = texels(texture);
        if (pixels == null || texW <= 0 || texH <= 0) return;
        // map texture coordinates onto the actual image size
        double hh = (double) pixels.w() / texW;
        double hv = (double) pixels.h() / texH;
        paint(pixels, x, y, w, h, u * hh, v * hv, sw * hh, sh * hv, tint, alpha);
    }

    private void paint(ImageSource.Pixels pixels, int x, int y, int w, int h, double u,
                       double v, double sw, double sh, int tint, float alpha) {
        float opacity = faded(alpha);
        // An image of width 0 is skipped, since there is nothing to sample.
        if (opacity <= 0 || w <= 0 || h <= 0 || pixels.w() == 0) return;
        int x0 = Math.round(dx + x * scale);
        int y0 = Math.round(dy + y * scale);
        int x1 = Math.round(dx + (x + w) * scale);
        int y1 = Math.round(dy + (y + h) * scale);
        int[] clip = clips.peek();
        int cx0 = Math.max(0, clip == null ? 0 : clip[0]);
        int cy0 = Math.max(0, clip == null ? 0 : clip[1]);
        int cx1 = Math.min(this.w, clip == null ? this.w : clip[2]);
        int cy1 = Math.min(this.h, clip == null ? this.h : clip[3]);
        int dw = Math.max(1, x1 - x0);
        int dh = Math.max(1, y1 - y0);
        for (int py = Math.max(y0, cy0); py < Math.min(y1, cy1); py++) {
            // Nearest-neighbour sampling at each target pixel's center, clamped to the image; with
            // 8 source columns drawn into 16 pixels, pixel 3 reads 3.5 times 0.5, that is 1.75, so
            // column 1.
            int sy = (int) Math.min(pixels.h() - 1,
                    Math.max(0, Math.floor(v + (py - y0 + 0.5) * sh / dh)));
            for (int px = Math.max(x0, cx0); px < Math.min(x1, cx1); px++) {
                int sx = (int) Math.min(pixels.w() - 1,
                        Math.max(0, Math.floor(u + (px - x0 + 0.5) * sw / dw)));
                int texel = pixels.argb()[sy * pixels.w() + sx];
                // Texel alpha is scaled by the faded opacity, and fully transparent results are
                // skipped before tinting and blending.
                int a = Math.round((texel >>> 24) * opacity);
                if (a == 0) continue;
                texel = (a << 24) | multiply(texel, tint);
                argb[py * this.w + px] = RasterDraw.over(texel, argb[py * this.w + px]);
            }
        }
    }

    private static int multiply(int texel, int tint) {
        // A white tint returns the color untouched; otherwise each channel is multiplied and
        // divided by 255 rounding down, e.g. 200 and 128 give 100. Alpha is dropped for the caller
        // to add.
        if ((tint & 0xFFFFFF) == 0xFFFFFF) return texel & 0xFFFFFF;
        return ((texel >> 16 & 0xFF) * (tint >> 16 & 0xFF) / 255) << 16
                | ((texel >> 8 & 0xFF) * (tint >> 8 & 0xFF) / 255) << 8
                | ((texel & 0xFF) * (tint & 0xFF) / 255);
    }

    @Override public void item(ItemView view, int x, int y) {
        item(view.id(), x, y);
    }

    @Override public void item(String id, int x, int y) {
        // Item icons are fetched at 16 pixels and drawn whole into a 16 by 16 box at full opacity.
        ImageSource.Pixels icon = ItemIcon.of(this, id, 16);
        if (icon != null)
            paint(icon, x, y, 16, 16, 0, 0, icon.w(), icon.h(), 0xFFFFFF, 1f);
    }

    @Override public ImageSource.Pixels texels(String texture) {
        ImageSource source = ImageFamily.source();
        if (source == null || texture == null) return null;
        int generation = ImageFamily.generation();
        // The cache is cleared whole, both on a new generation and once it holds more than 256
        // textures.
        if (generation != texelsGeneration || TEXELS.size() > 256) {
            TEXELS.clear();
            texelsGeneration = generation;
        }
        ImageSource.Pixels pixels = TEXELS.get(texture);
        if (pixels == null) {
            pixels = source.read(texture);
            TEXELS.put(texture, pixels == null ? MISSING : pixels);
        }
        return pixels == MISSING ? null : pixels;
    }
}
