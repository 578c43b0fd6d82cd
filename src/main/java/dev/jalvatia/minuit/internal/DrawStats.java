package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.draw.Draw;

/**
 * Counts fills, gradients, texts and raster work per frame, averages them
 * over roughly one second, and draws the averages as a line in the corner.
 * Enabled by the {@code minuit.perf} system property.
 *
 * <p>Counters live for the length of one frame. begin zeroes them, end adds
 * them up and folds them in. Frame time is measured from one frame's start
 * to the next; draw time from begin to end.
 */
public final class DrawStats {

    /**
     * Read once at class load, so setting the property later has no effect.
     */
    public static final boolean ENABLED = Boolean.getBoolean("minuit.perf");

    private static final long WINDOW = 1_000_000_000L;

    public static Draw target;
    public static int fills, gradients, texts;
    public static int rasterHits;
    public static int rasterBaked;
    public static int rectsSaved;

    private static long windowStart, lastFrame;
    private static int frames;
    private static long frameNanos, drawNanos;
    private static long sumFills, sumGradients, sumTexts, sumHits, sumSaved;
    private static int sumBaked;
    private static String line = "minuit perf: measuring";

    private DrawStats() {}

    /**
     * Must pair with end on the same frame. The counters are shared statics that begin zeroes, so
     * a missing or nested begin mixes frames.
     */
    public static long begin(Draw d) {
        target = d;
        fills = gradients = texts = 0;
        rasterHits = rasterBaked = rectsSaved = 0;
        return System.nanoTime();
    }

    public static void end(Draw d, long began) {
        long now = System.nanoTime();
        target = null;
        drawNanos += now - began;
        // The first frame has no previous start and adds no frame time. In the first window the
        // frame-time sum therefore covers one interval fewer than frames counts.
        if (lastFrame != 0) frameNanos += began - lastFrame;
        lastFrame = began;
        frames++;
        sumFills += fills;
        sumGradients += gradients;
        sumTexts += texts;
        sumHits += rasterHits;
        sumSaved += rectsSaved;
        sumBaked += rasterBaked;

        if (windowStart == 0) windowStart = now;
        if (now - windowStart >= WINDOW && frames > 1) {
            // Rounds to hundredths of a millisecond: 16,666,667 ns per frame gives 1666.67, which
            // rounds to 1667 and becomes 16.67 ms. Counts are truncated integer averages, but
            // baked is the window total.
            line = (Math.round(frameNanos / 10_000.0 / frames) / 100.0) + " ms/frame  "
                    + "draw " + Math.round(drawNanos / 1_000.0 / frames) + " us  "
                    + "fills " + sumFills / frames + "  grad " + sumGradients / frames + "  "
                    + "text " + sumTexts / frames + "  "
                    + "raster " + (sumHits / frames) + " (-" + (sumSaved / frames) + " rects, "
                    + sumBaked + " baked)";
            windowStart = now;
            frames = 0;
            frameNanos = drawNanos = 0;
            sumFills = sumGradients = sumTexts = sumHits = sumSaved = 0;
            sumBaked = 0;
        }

        d.fill(1, 1, 3 + d.width(line), 11, 0xC0000000);
        d.text(line, 2, 2, 0xFFFFFF);
    }
}
