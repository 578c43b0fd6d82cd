/*
 * Converts between packed ARGB ints and hue, saturation and value floats in both directions. argb
 * builds a colour from HSV by splitting the hue circle into six sectors. hsv reverses it and
 * ignores alpha. channel clamps each float channel and turns it into a byte.
 */
package dev.jalvatia.minuit.internal;

/** Conversions between ARGB and hue, saturation and value, as the colour picker works in them. */
public final class ColorMath {
    private ColorMath() {
    }

    /**
     * The colour at {@code hueDeg} degrees (360 wraps to 0), saturation and value in 0..1, with
     * {@code alpha} 0..255 as its top byte.
     */
    public static int argb(float hueDeg, float s, float v, int alpha) {
        // The double modulo maps any hue, negatives included, into 0..360 before dividing by
        // sixty: -30 becomes 330, so h = 5.5.
        float h = ((hueDeg % 360f) + 360f) % 360f / 60f;
        // Keeps the sector index at most 5, so the switch's default arm always covers the last
        // sector.
        int sector = Math.min(5, (int) h);
        float f = h - sector;
        float p = v * (1 - s);
        float q = v * (1 - s * f);
        float t = v * (1 - s * (1 - f));
        float r, g, b;
        switch (sector) {
            case 0 -> { r = v; g = t; b = p; }
            case 1 -> { r = q; g = v; b = p; }
            case 2 -> { r = p; g = v; b = t; }
            case 3 -> { r = p; g = q; b = v; }
            case 4 -> { r = t; g = p; b = v; }
            default -> { r = v; g = p; b = q; }
        }
        // Alpha is masked to its low byte, and each channel is clamped and rounded to 0..255. For
        // example, hue 120 with s 1 and v 1 gives sector 2 and f 0, so r = p = 0, g = v = 1 and b
        // = t = 0, which packs to 0xFF00FF00 at alpha 255.
        return (alpha & 0xFF) << 24 | channel(r) << 16 | channel(g) << 8 | channel(b);
    }

    /** {@code argb}'s {hue in degrees 0..360 (exclusive), saturation 0..1, value 0..1}; alpha is ignored. */
    public static float[] hsv(int argb) {
        float r = (argb >> 16 & 0xFF) / 255f;
        float g = (argb >> 8 & 0xFF) / 255f;
        float b = (argb & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float delta = max - min;
        float hue = 0;
        if (delta > 0) {
            // Java's % keeps the sign, so a red maximum with blue above green gives a negative hue
            // here, which the later step lifts by 360.
            if (max == r) hue = 60f * (((g - b) / delta) % 6f);
            else if (max == g) hue = 60f * ((b - r) / delta + 2f);
            else hue = 60f * ((r - g) / delta + 4f);
            if (hue < 0) hue += 360f;
        }
        // Black (max 0) gets saturation 0 rather than a division by zero, and greys (delta 0) keep
        // hue 0.
        return new float[]{hue, max == 0 ? 0 : delta / max, max};
    }

    private static int channel(float c) {
        return Math.round(Maths.clamp(c, 0f, 1f) * 255f);
    }
}
