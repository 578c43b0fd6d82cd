package dev.jalvatia.minuit.draw;

import dev.jalvatia.minuit.Incubating;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * Resample an image's bytes. Shrinking uses the separable {@link #resize} box filter, which averages
 * every source pixel a destination pixel covers instead of dropping pixels as nearest-neighbour does.
 */
@Incubating
public final class PictureBytes {
    private PictureBytes() {}

    /** The file shrunk to fit within the window, in PNG bytes; the bytes unchanged when the file is already inside it, {@code null} when it won't decode. */
    public static byte[] shrink(byte[] png, int maxW, int maxH) {
        BufferedImage src = read(png);
        if (src == null) {
            return null;
        }
        int sw = src.getWidth();
        int sh = src.getHeight();
        // The scale is capped at 1, so this never enlarges, and each window side counts as at
        // least 1. For example, 400x200 into 100x100 gives s = min(0.25, 0.5) = 0.25, which makes
        // 100x50.
        double s = Math.min(1.0, Math.min((double) Math.max(1, maxW) / sw, (double) Math.max(1, maxH) / sh));
        if (s >= 1.0) {
            // This is the same array the caller passed in, not a copy.
            return png; // already fits: keep the original bytes
        }
        // Rounding can't reach 0, so a very thin image still keeps one pixel per side.
        int dw = Math.max(1, (int) Math.round(sw * s));
        int dh = Math.max(1, (int) Math.round(sh * s));
        return write(resize(src, dw, dh));
    }

    /** The file's {@code [width, height]}, or {@code null} when it won't decode. */
    public static int[] size(byte[] png) {
        BufferedImage img = read(png);
        return img == null ? null : new int[]{img.getWidth(), img.getHeight()};
    }

    private static BufferedImage read(byte[] png) {
        if (png == null || png.length == 0) {
            return null;
        }
        try {
            // ImageIO.read gives null for a format it can't read, and shrink and size pass that
            // null on.
            return ImageIO.read(new ByteArrayInputStream(png));
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] write(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A separable box filter: each block takes the area-weighted mean of the source pixels under it, in premultiplied alpha so transparency never averages the hidden colour behind it in. */
    static BufferedImage resize(BufferedImage src, int dw, int dh) {
        int sw = src.getWidth();
        int sh = src.getHeight();
        int[] in = src.getRGB(0, 0, sw, sh, null, 0, sw);
        // Filter the columns first ([a, r, g, b] premultiplied floats per kept column), then the rows.
        float[] wide = new float[dw * sh * 4];
        for (int y = 0; y < sh; y++) {
            for (int x = 0; x < dw; x++) {
                accumulate(in, y * sw, 1, sw, dw, x, wide, (y * dw + x) * 4);
            }
        }
        int[] out = new int[dw * dh];
        float[] col = new float[sh * 4];
        float[] acc = new float[4];
        for (int x = 0; x < dw; x++) {
            for (int y = 0; y < sh; y++) {
                // Each column is gathered into one contiguous buffer so average() can walk it with
                // a plain index.
                System.arraycopy(wide, (y * dw + x) * 4, col, y * 4, 4);
            }
            for (int y = 0; y < dh; y++) {
                average(col, sh, dh, y, acc);
                out[y * dw + x] = pack(acc);
            }
        }
        BufferedImage img = new BufferedImage(dw, dh, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, dw, dh, out, 0, dw);
        return img;
    }

    /** One destination block, accumulated along one axis with the fractional overlap of every source pixel it covers. */
    private static void accumulate(int[] in, int start, int step, int sn, int dn, int d, float[] to, int at) {
        // Destination pixel d covers source span [d*sn/dn, (d+1)*sn/dn). For example, with sn 10
        // and dn 4, d 1 covers 2.5 to 5.0: pixel 2 weighs 0.5, pixels 3 and 4 weigh 1 each, and
        // the total is 2.5.
        double lo = (double) d * sn / dn;
        double hi = (double) (d + 1) * sn / dn;
        float sa = 0;
        float sr = 0;
        float sg = 0;
        float sb = 0;
        float total = 0;
        // The upper bound is capped at sn in case floating-point rounding pushes ceil(hi) one past
        // the last pixel.
        for (int i = (int) Math.floor(lo); i < Math.min(sn, (int) Math.ceil(hi)); i++) {
            float wgt = (float) (Math.min(hi, i + 1) - Math.max(lo, i));
            int c = in[start + i * step];
            // Colour is weighted by alpha, so a transparent pixel adds nothing, whatever colour it
            // holds.
            float alpha = ((c >>> 24) / 255f);
            sa += alpha * wgt;
            sr += ((c >> 16) & 0xFF) * alpha * wgt;
            sg += ((c >> 8) & 0xFF) * alpha * wgt;
            sb += (c & 0xFF) * alpha * wgt;
            total += wgt;
        }
        // Dividing by the summed weight turns the sums into a mean, even when the edge weights are
        // fractional.
        to[at] = sa / total;
        to[at + 1] = sr / total;
        to[at + 2] = sg / total;
        to[at + 3] = sb / total;
    }

    /** The final pass: each block takes the overlap-weighted mean of the columns under it. */
    private static void average(float[] col, int sn, int dn, int d, float[] acc) {
        double lo = (double) d * sn / dn;
        double hi = (double) (d + 1) * sn / dn;
        acc[0] = acc[1] = acc[2] = acc[3] = 0;
        float total = 0;
        for (int i = (int) Math.floor(lo); i < Math.min(sn, (int) Math.ceil(hi)); i++) {
            float wgt = (float) (Math.min(hi, i + 1) - Math.max(lo, i));
            for (int c = 0; c < 4; c++) {
                acc[c] += col[i * 4 + c] * wgt;
            }
            total += wgt;
        }
        for (int c = 0; c < 4; c++) {
            acc[c] /= total;
        }
    }

    private static int pack(float[] acc) {
        float alpha = acc[0];
        int a8 = Math.round(alpha * 255f);
        // When alpha rounds to 0, the pixel is written as 0, which avoids dividing the colour by a
        // near-zero alpha.
        if (a8 == 0) {
            return 0; // fully transparent
        }
        // This undoes the premultiplication. The min(255) absorbs rounding that would push a
        // channel past 8 bits.
        int r = Math.min(255, Math.round(acc[1] / alpha));
        int g = Math.min(255, Math.round(acc[2] / alpha));
        int b = Math.min(255, Math.round(acc[3] / alpha));
        return (a8 << 24) | (r << 16) | (g << 8) | b;
    }
}
