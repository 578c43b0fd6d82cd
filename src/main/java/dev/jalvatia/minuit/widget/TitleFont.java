package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.TextMeasure;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/// A sprite-sheet title font: a sheet of glyphs plus the metrics that lay them out on a line.
///
/// A face `namespace:name` is read from `assets/{namespace}/textures/gui/{name}.txt` (metrics)
/// and drawn from `{namespace}:textures/gui/{name}.png`. Characters the sheet lacks are drawn with
/// the UI font at the same size.
///
/// ```java
/// TitleFont font = TitleFont.builtIn();
/// int w = font.width("MINUIT", 18);
/// font.draw(d, "MINUIT", x, y, 0xFFF2B33D, 18);
/// ```
@Incubating
public final class TitleFont {

    /// The id of the built-in title font.
    public static final String BUILT_IN = "minuit:title_font";

    /**
     * Volatile so a face stored by one thread is fully visible to others. Two first calls can each
     * load a face; the last write wins.
     */
    private static volatile TitleFont builtIn;

    private final String id;
    private final String texture;
    private final int sheetW, sheetH, cellH, ascent, capHeight, lineHeight, space;
    private final boolean pixel;
    private final Map<Integer, int[]> glyphs; // codepoint -> {sheetX, sheetY, sw, adv, drawX}

    private TitleFont(final String id, final String texture, final int sheetW, final int sheetH,
                      final int cellH, final int ascent, final int capHeight, final int lineHeight,
                      final int space, final boolean pixel, final Map<Integer, int[]> glyphs) {
        this.id = id;
        this.texture = texture;
        this.sheetW = sheetW;
        this.sheetH = sheetH;
        this.cellH = cellH;
        this.ascent = ascent;
        this.capHeight = capHeight;
        this.lineHeight = lineHeight;
        this.space = space;
        this.pixel = pixel;
        this.glyphs = glyphs;
    }

    /// The built-in face, loaded on first use.
    public static TitleFont builtIn() {
        // The field is read once into a local so the null check and the return see the same face.
        TitleFont f = builtIn;
        if (f == null) {
            f = load(BUILT_IN);
            builtIn = f;
        }
        return f;
    }

    /// Loads the face `namespace:name` from the classpath; throws if the id is malformed or the
    /// metrics are missing or unreadable.
    public static TitleFont load(final String id) {
        Objects.requireNonNull(id, "id");
        final int colon = id.indexOf(':');
        // The colon can be neither first nor last: "minuit:" and ":x" are rejected. "a:b:c" gives
        // namespace "a" and name "b:c".
        if (colon <= 0 || colon == id.length() - 1) {
            throw new IllegalArgumentException("title font id is not namespace:name: " + id);
        }
        final String ns = id.substring(0, colon);
        final String name = id.substring(colon + 1);
        // The leading slash makes the lookup absolute from the classpath root. The texture id
        // below uses namespace:path form instead.
        final String metrics = "/assets/" + ns + "/textures/gui/" + name + ".txt";
        final List<String> lines = new ArrayList<>();
        try (InputStream in = TitleFont.class.getResourceAsStream(metrics)) {
            // Thrown inside the try, this is not an IOException, so it passes the catch unchanged.
            if (in == null) throw new IllegalArgumentException("no title font metrics at " + metrics);
            final BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line = r.readLine(); line != null; line = r.readLine()) lines.add(line);
        } catch (final IOException e) {
            throw new IllegalArgumentException("cannot read " + metrics, e);
        }
        return parse(id, ns + ":textures/gui/" + name + ".png", lines);
    }

    /// Parses the plain-text metrics format: one `key values...` per line, `#` starts a comment.
    static TitleFont parse(final String id, final String texture, final List<String> lines) {
        int sheetW = 0, sheetH = 0, cellH = 0, ascent = 0, capHeight = 0, lineHeight = 0, space = 0;
        boolean pixel = false;
        final Map<Integer, int[]> glyphs = new HashMap<>();
        for (final String raw : lines) {
            final String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // A line with too few fields fails on an array index. That error is caught below and
            // rethrown with the line text.
            final String[] p = line.split("\\s+");
            try {
                switch (p[0]) {
                    case "sheet" -> { sheetW = Integer.parseInt(p[1]); sheetH = Integer.parseInt(p[2]); }
                    // A cell line needs at least two values; only the second is kept as cellH.
                    case "cell" -> cellH = Integer.parseInt(p[2]);
                    case "ascent" -> ascent = Integer.parseInt(p[1]);
                    case "capHeight" -> capHeight = Integer.parseInt(p[1]);
                    case "lineHeight" -> lineHeight = Integer.parseInt(p[1]);
                    case "space" -> space = Integer.parseInt(p[1]);
                    // This never throws. Any value other than "true" (in any case) reads as false.
                    case "pixel" -> pixel = Boolean.parseBoolean(p[1]);
                    // The codepoint is in hex, followed by sheetX, sheetY, sw, adv and drawX.
                    // Example: "g 41 0 0 9 10 1" puts 'A' at sheet (0,0), 9 wide, advancing 10 and
                    // drawn 1 to the right of the pen. A repeated codepoint keeps its last line.
                    case "g" -> glyphs.put(Integer.parseInt(p[1], 16), new int[] {
                        Integer.parseInt(p[2]), Integer.parseInt(p[3]), Integer.parseInt(p[4]),
                        Integer.parseInt(p[5]), Integer.parseInt(p[6])
                    });
                    default -> { /* unknown keys are ignored */ }
                }
            } catch (final RuntimeException e) {
                throw new IllegalArgumentException(id + ": bad metrics line \"" + line + "\"", e);
            }
        }
        // Ascent, lineHeight and space may be absent and then stay 0.
        if (sheetW <= 0 || sheetH <= 0 || cellH <= 0 || capHeight <= 0) {
            throw new IllegalArgumentException(id + ": metrics lack sheet, cell or capHeight");
        }
        return new TitleFont(id, texture, sheetW, sheetH, cellH, ascent, capHeight,
            lineHeight > 0 ? lineHeight : capHeight + 3, space, pixel, Map.copyOf(glyphs));
    }

    /// The id this face loaded under.
    public String id() {
        return id;
    }

    /// The texture this face draws with.
    public String texture() {
        return texture;
    }

    /// The natural cap height the metrics are measured against.
    public int capHeight() {
        return capHeight;
    }

    /// The natural line height.
    public int lineHeight() {
        return lineHeight;
    }

    /// Whether the face is pixel art.
    public boolean pixel() {
        return pixel;
    }

    /// Whether the sheet has a glyph for `codepoint`.
    public boolean has(final int codepoint) {
        return glyphs.containsKey(codepoint);
    }

    /// The scale that brings the face to `size` cap height.
    public float scale(final int size) {
        // pixel art scales by whole multiples only, at least 1; other faces scale continuously
        if (pixel) return Math.max(1, size / capHeight);
        // Pixel faces use integer division: capHeight 12 with size 18 gives 1, and size 24 gives
        // 2. Other faces give 18/12 = 1.5. A size of 0 becomes 1 on both paths.
        return Math.max(1, size) / (float) capHeight;
    }

    /// The advance of `text` at natural size.
    public int width(final String text) {
        return width(text, capHeight);
    }

    /// The advance of `text` at `size` cap height.
    public int width(final String text, final int size) {
        final float s = scale(size);
        float w = 0f;
        for (int i = 0; i < text.length();) {
            final int cp = text.codePointAt(i);
            final int n = Character.charCount(cp);
            // Scaled advances are summed unrounded and rounded once at the end. This matches how
            // draw() moves its pen, so width and draw agree.
            w += advance(cp, text.substring(i, i + n)) * s;
            i += n;
        }
        return Math.round(w);
    }

    /// One glyph's advance in natural units: from the metrics for glyphs on the sheet, otherwise
    /// the space width or the UI font's width.
    private int advance(final int cp, final String s) {
        final int[] g = glyphs.get(cp);
        if (g != null) return g[3];
        // A space glyph on the sheet takes precedence over the space metric.
        return cp == ' ' ? space : TextMeasure.width(s);
    }

    /// Draws `text` at natural size; returns the advance.
    public int draw(final Draw d, final String text, final int x, final int y, final int argb) {
        return draw(d, text, x, y, argb, capHeight);
    }

    /// Draws `text` at `size` cap height with its left edge at `x` and cap top at `y`, tinted by
    /// `argb`; returns the advance.
    public int draw(final Draw d, final String text, final int x, final int y, final int argb, final int size) {
        final float s = scale(size);
        final int ink = d.faded(argb);
        // the cell starts (ascent - capHeight) above the cap top
        final int top = y - Math.round((ascent - capHeight) * s);
        final int cellH = Math.round(this.cellH * s);
        // sheet glyphs are collected and drawn in one call at the end
        int[] boxes = new int[8 * text.length()];
        int count = 0;
        float pen = x;
        for (int i = 0; i < text.length();) {
            final int cp = text.codePointAt(i);
            final int n = Character.charCount(cp);
            final String ch = text.substring(i, i + n);
            i += n;
            final int[] g = glyphs.get(cp);
            if (g == null) {
                if (cp == ' ') {
                    pen += space * s;
                } else {
                    // not on the sheet: the UI font draws it at the same pen and scale
                    d.push(pen, y + (capHeight - 7) * s, s);
                    d.text(ch, 0, 0, argb);
                    d.pop();
                    pen += TextMeasure.width(ch) * s;
                }
                continue;
            }
            // Glyphs with zero sheet width only advance the pen and add no box.
            if (g[2] > 0) {
                final int at = 8 * count++;
                boxes[at] = Math.round(pen + g[4] * s);
                boxes[at + 1] = top;
                boxes[at + 2] = Math.round(g[2] * s);
                boxes[at + 3] = cellH;
                boxes[at + 4] = g[0];
                boxes[at + 5] = g[1];
                boxes[at + 6] = g[2];
                boxes[at + 7] = this.cellH;
            }
            pen += g[3] * s;
        }
        // A fully transparent ink skips the blit, but the advance is still returned.
        if (count > 0 && (ink >>> 24 & 0xFF) > 0) {
            d.blitTintedTiles(texture, boxes, count, sheetW, sheetH, ink);
        }
        return Math.round(pen - x);
    }

}
