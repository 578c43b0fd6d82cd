package dev.jalvatia.minuit.draw;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.internal.Maths;

import java.util.Arrays;

/// A small icon described as rows of text, one character per canvas pixel.
///
/// `X` cells draw in the full color, `h` cells at half alpha, and `1` to `3`
/// in the color shaded toward black by that level; other characters stay empty.
/// [#width] and [#height] are the column and row counts.
///
/// @param rows the glyph's rows of text; all the same length
public record Glyph(String... rows) implements IconArt {
    /// The flight-path glyph.
    @Incubating
    public static final Glyph FLIGHT_PATH = IconGlyphs16.FLIGHT_PATH;

    /// The retro variant of the flight-path glyph.
    @Incubating
    public static final Glyph FLIGHT_PATH_RETRO = IconGlyphs16.FLIGHT_PATH_RETRO;

    @Override
    public int width() {
        // Width comes from the first row, so a glyph needs at least one row.
        return rows[0].length();
    }

    @Override
    public int height() {
        return rows.length;
    }

    @Override
    public void draw(Draw d, int x, int y, int color, float alpha) {
        // A colour with alpha 0 counts as opaque, so plain 0xRRGGBB works. 0x80FF0000 at alpha .5
        // gives a = 64.
        var a = Math.round((color >>> 24 == 0 ? 255 : color >>> 24) * Maths.clamp(alpha, 0, 1));
        var tinted = a << 24 | color & 0x00FFFFFF;
        // X cells, then the half-alpha halo, then the three shaded levels, all in one fills call.
        var n = fillRuns(RUNS.get(), 0, x, y, 'X', tinted);
        n = fillRuns(RUNS.get(), n, x, y, 'h', (a / 2) << 24 | color & 0x00FFFFFF);
        for (var level = 1; level <= 3; level++) {
            n = fillRuns(RUNS.get(), n, x, y, (char) ('0' + level), a << 24 | shade(color, level));
        }
        d.fills(RUNS.get(), n);
    }

    /**
     * 320 ints hold 64 runs of five. The array doubles when full and stays grown for the thread.
     */
    private static final ThreadLocal<int[]> RUNS = ThreadLocal.withInitial(() -> new int[320]);

    /// The color at `level`: its channels scaled toward black by a quarter per level.
    static int shade(int color, int level) {
        // Level 1 keeps 3/4 and level 3 keeps 1/4: a channel of 200 becomes 150 or 50. The result
        // has no alpha byte; the caller ORs one in.
        var keep = 4 - level;
        var r = (color >> 16 & 0xFF) * keep / 4;
        var g = (color >> 8 & 0xFF) * keep / 4;
        var b = (color & 0xFF) * keep / 4;
        return r << 16 | g << 8 | b;
    }

    /// This glyph turned a quarter-turn clockwise per step, cell for cell: a width-by-height
    /// grid comes back height-by-width.
    @Incubating
    public Glyph turned(int quarters) {
        var g = this;
        // floorMod makes negative counts turn the other way: -1 acts as 3.
        for (var q = Math.floorMod(quarters, 4); q > 0; q--) {
            var w = g.width();
            var h = g.height();
            var out = new String[w];
            for (var col = 0; col < w; col++) {
                var line = new StringBuilder(h);
                // Each new row is an old column read bottom-up, which gives a clockwise turn. A
                // 3-wide, 2-tall glyph comes back 2 wide and 3 tall.
                for (var row = h - 1; row >= 0; row--) {
                    line.append(g.rows[row].charAt(col));
                }
                out[col] = line.toString();
            }
            g = new Glyph(out);
        }
        return g;
    }

    /// Appends the runs of one char across this glyph at (x, y), grown as needed.
    private int fillRuns(int[] runs, int n, int x, int y, char mark, int tinted) {
        for (var row = 0; row < rows.length; row++) {
            var line = rows[row];
            var start = -1;
            // The loop runs one past the end so a run that reaches the row's end is closed.
            for (var col = 0; col <= line.length(); col++) {
                var on = col < line.length() && line.charAt(col) == mark;
                if (on && start < 0) {
                    start = col;
                } else if (!on && start >= 0) {
                    if ((n + 1) * 5 > runs.length) {
                        runs = Arrays.copyOf(runs, runs.length * 2);
                        RUNS.set(runs);
                    }
                    // Each run is x0, y0, x1, y1 (ends exclusive), then the colour.
                    var at = n * 5;
                    runs[at] = x + start;
                    runs[at + 1] = y + row;
                    runs[at + 2] = x + col;
                    runs[at + 3] = y + row + 1;
                    runs[at + 4] = tinted;
                    n++;
                    start = -1;
                }
            }
        }
        return n;
    }
}
