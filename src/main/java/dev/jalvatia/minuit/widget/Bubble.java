package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.internal.Maths;
import dev.jalvatia.minuit.theme.BubbleStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * Speech bubble logic and drawing: its lifetime, how it wraps and clips text, its fade, how big its box is, and how
 * it is painted through the {@link Draw} facade.
 *
 * <p>The {@link BubbleStyle#CLASSIC} balloon is sliced from the {@code bubble.png} atlas ({@value #TEXTURE}, 64x64),
 * with a tail tile hanging below the body. {@link BubbleStyle#THOUGHT} is a rounded cloud with bumps along its top
 * and bottom edges and a small tail drawn in place, without the atlas.
 */
public final class Bubble {

    /** Max visual width of the text block (px). */
    public static final int MAX_LINE_WIDTH = 150;

    /** Max lines shown; overflow is ellipsized. */
    public static final int MAX_LINES = 3;

    public static final int PAD_X = 5;
    public static final int PAD_Y = 4;
    public static final int LINE = 10;
    /** Margin kept from the screen edges. */
    public static final int RIM = 2;

    /** Room left between the box's bottom edge and the anchor for the tail. */
    public static final int TAIL = 3;

    public static final String NO_WORDS = "...";

    /** The atlas, 64x64; the source offsets below depend on it. */
    private static final String TEXTURE = "minuit:textures/gui/bubble.png";
    private static final int ATLAS = 64;

    private static final int BODY_W = 47;
    private static final int BODY_H = 41;
    /** Columns and rows of the atlas that are copied whole rather than tiled. */
    private static final int CAP_LEFT = 6;
    private static final int CAP_RIGHT = 9;
    private static final int ROWS_TOP = 3;
    private static final int ROWS_MID = 2;
    private static final int ROWS_BOTTOM = 4;

    /** Largest piece of the tiled rows and of the tiled middle column copied per blit. */
    private static final int COPIES = 16;
    private static final int MID_COPIES = 32;

    /** The tail's column in the atlas. */
    private static final int TAIL_U = 48;

    private static final int TEXT = 0xFF1E2434;

    /** The thought cloud's fill. */
    private static final int CLOUD = 0xFFFFFFFF;

    /** Spacing of the thought cloud's bumps. */
    private static final int BUMP_STEP = 8;
    /** Appearance/departure ramps, in ticks. */
    private static final int FADE_IN_TICKS = 4;
    private static final int FADE_OUT_TICKS = 10;

    private Bubble() {}

    /**
     * How long a bubble lives: reading time at about 15 characters/second, never less than the audio plus a short
     * margin, clamped to {@code 30..300} ticks.
     */
    public static int lifeTicks(int chars, int audioTicks) {
        // Integer maths, about 15 characters a second on top of a 20-tick base. For example, 45
        // characters give 20 + 900 / 15 = 80 ticks.
        int reading = 20 + chars * 20 / 15;
        // Audio of 100 ticks needs 110, which beats 80 of reading. Either way the result stays
        // within 30..300.
        return Maths.clamp(Math.max(audioTicks + 10, reading), 30, 300);
    }

    /** Normalize whitespace and cut to {@code max} characters, backing up to a word edge when it lands mid-word. */
    public static String clip(String text, int max) {
        String flat = text.strip().replaceAll("\\s+", " ");
        if (flat.length() <= max) {
            return flat;
        }
        // Leaves room for the ellipsis. For example, max 20 gives end 17.
        int end = max - NO_WORDS.length();
        // This is -1 when there is no space at or before end, so the test below keeps the hard
        // cut.
        int space = flat.lastIndexOf(' ', end);
        // Backs up only if the space is past half the room, so a long first word does not leave a
        // stub. With end 17, a space at 12 cuts there; a space at 5 is ignored.
        if (space > end / 2) {
            end = space;
        }
        return flat.substring(0, end).stripTrailing() + NO_WORDS;
    }

    /** Opacity at {@code age} of a bubble that lives {@code life} ticks: fast in, a held moment, slow out. */
    public static float alpha(float age, int life) {
        // Reaches 1 after 4 ticks. At age 2 it is 0.5.
        float in = age / FADE_IN_TICKS;
        // Falls to 0 over the last 10 ticks. With life 100 at age 95 it is 0.5. The lower of the
        // two ramps wins.
        float out = (life - age) / FADE_OUT_TICKS;
        return Maths.clamp(Math.min(in, out), 0f, 1f);
    }

    /** Wrap {@code text} to at most {@code maxLines} lines of at most {@code maxWidth} px, ellipsizing any overflow. */
    public static List<String> wrap(Draw d, String text, int maxWidth, int maxLines) {
        String flat = text.strip().replaceAll("\\s+", " ");
        if (flat.isEmpty()) {
            // Blank text becomes the ellipsis alone, which words() draws as three dots.
            return List.of(NO_WORDS);
        }
        List<String> lines = greedy(d, flat, maxWidth);
        if (lines.size() > maxLines) {
            List<String> kept = new ArrayList<>(lines.subList(0, maxLines));
            // Overflow marks the last kept line with the ellipsis. If that no longer fits, the
            // line is ellipsized together with the start of the first dropped line.
            String last = kept.get(maxLines - 1);
            String marked = last + NO_WORDS;
            kept.set(maxLines - 1, d.width(marked) <= maxWidth ? marked : d.ellipsize(last + " " + lines.get(maxLines), maxWidth));
            return kept;
        }

        // Find the narrowest width that still fits the same number of lines (binary search) and re-wrap at it, so the
        // lines come out evenly balanced.
        int low = 1;
        // The greedy wrap at maxWidth already gives lines.size() lines, so high always satisfies
        // the test. The search keeps greedy(high) at or under that count.
        int high = maxWidth;
        while (low < high) {
            int mid = (low + high) / 2;
            if (greedy(d, flat, mid).size() <= lines.size()) {
                high = mid;
            } else {
                low = mid + 1;
            }
        }
        return greedy(d, flat, high);
    }

    /**
     * Packs words left to right. A word wider than maxWidth is split into pieces of at most
     * maxWidth, and its remainder starts the next line.
     */
    private static List<String> greedy(Draw d, String flat, int maxWidth) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : flat.split(" ")) {
            String joined = line.isEmpty() ? word : line + " " + word;
            if (d.width(joined) <= maxWidth) {
                line.setLength(0);
                line.append(joined);
            } else {
                if (!line.isEmpty()) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                while (d.width(word) > maxWidth) {
                    String head = d.cut(word, maxWidth);
                    // If cut gives nothing, one character is forced so the loop always advances,
                    // even when a single glyph is wider than maxWidth.
                    if (head.isEmpty()) {
                        head = word.substring(0, 1);
                    }
                    lines.add(head);
                    word = word.substring(head.length());
                }
                line.append(word);
            }
        }
        if (!line.isEmpty()) {
            lines.add(line.toString());
        }
        return lines;
    }

    /**
     * The bubble's box for {@code lines}: centred near {@code anchorX} and sitting {@value #TAIL} px above
     * {@code anchorY}, kept {@value #RIM} px inside the {@code screenW x screenH} area.
     */
    public static Box box(Draw d, List<String> lines, int anchorX, int anchorY, int screenW, int screenH) {
        int textW = 0;
        for (String line : lines) {
            textW = Math.max(textW, d.width(line));
        }
        int w = textW + PAD_X * 2;
        // For two lines, 20 - 2 + 8 + 2 = 28 px high. A 60 px text block gives w = 70.
        int h = lines.size() * LINE - 2 + PAD_Y * 2 + RIM;

        // The upper bound is floored at RIM, so a box wider than the area pins to the left rim
        // rather than giving clamp an inverted range.
        int x = Maths.clamp(anchorX - w / 2, RIM, Math.max(RIM, screenW - w - RIM));
        // Leave room for the tail below the box when clamping to the bottom edge.
        int y = Maths.clamp(anchorY - TAIL - h, RIM, Math.max(RIM, screenH - h - TAIL - RIM));
        return new Box("bubble", x, y, w, h);
    }

    /**
     * Draw the bubble at {@code box} with its text centred and its tail aimed at {@code anchorX}, all at
     * {@code alpha}: sliced from the atlas for {@link BubbleStyle#CLASSIC}, or a drawn cloud for
     * {@link BubbleStyle#THOUGHT}.
     */
    public static void draw(Draw d, BubbleStyle style, List<String> lines, Box box, int anchorX, float alpha) {
        draw(d, style, lines, box, anchorX, alpha, true);
    }

    /** As above; the tail is drawn only when {@code tail} is {@code true}. */
    public static void draw(Draw d, BubbleStyle style, List<String> lines, Box box, int anchorX, float alpha, boolean tail) {
        float a = Maths.clamp(alpha, 0f, 1f);
        // Alpha at or below 8/255 draws nothing.
        if (a * 255f <= 8f) {
            return;
        }
        int x = box.x();
        int y = box.y();
        // These floors keep the box at least as large as the fixed caps: 6 + 9 columns and 3 + 2 +
        // 4 rows. That keeps the tiled widths and heights positive.
        int w = Math.max(box.w(), 16);
        int h = Math.max(box.h(), 11);

        if (style == BubbleStyle.THOUGHT) {
            cloud(d, x, y, w, h, anchorX, a, tail);
            words(d, lines, x, y, w, a);
            return;
        }

        // Five rows by three columns of the atlas: the caps are copied whole, the strips between them are tiled.
        int extra = h - ROWS_TOP - ROWS_MID - ROWS_BOTTOM;
        // Source rows are 0, 3, 19, 21 and 37. The bottom slice ends at 37 + 4 = 41, which is
        // BODY_H.
        int[] rowSrc = {0, ROWS_TOP, ROWS_TOP + COPIES, ROWS_TOP + COPIES + ROWS_MID, ROWS_TOP + COPIES + ROWS_MID + COPIES};
        // The fourth strip has height 0 and is never drawn. The rows sum to 3 + extra + 2 + 0 + 4
        // = h.
        int[] rowH = {ROWS_TOP, extra, ROWS_MID, 0, ROWS_BOTTOM};
        int[] rowMax = {ROWS_TOP, COPIES, ROWS_MID, COPIES, ROWS_BOTTOM};
        // Source columns are 0, 6 and 38. The right cap ends at 38 + 9 = 47, which is BODY_W.
        int[] colSrc = {0, CAP_LEFT, CAP_LEFT + MID_COPIES};
        int[] colW = {CAP_LEFT, w - CAP_LEFT - CAP_RIGHT, CAP_RIGHT};
        int[] colMax = {CAP_LEFT, MID_COPIES, CAP_RIGHT};

        int dy = y;
        for (int r = 0; r < rowH.length; r++) {
            int dx = x;
            for (int c = 0; c < colW.length; c++) {
                tile(d, dx, dy, colW[c], rowH[r], colSrc[c], rowSrc[r], colMax[c], rowMax[r], a);
                dx += colW[c];
            }
            dy += rowH[r];
        }

        // The tail hangs from the bottom edge, kept clear of the corners.
        int tipX = Maths.clamp(anchorX, x + PAD_X, x + w - CAP_RIGHT + 1);
        if (tail) {
            // A 4x4 tile from column 48, starting one row up so it overlaps the bottom edge.
            d.blit(TEXTURE, tipX - 1, y + h - 1, TAIL_U, 0, 4, 4, ATLAS, ATLAS, a);
        }

        words(d, lines, x, y, w, a);
    }

    /** The text block, centred; a bubble holding only {@link #NO_WORDS} shows three dots instead. */
    private static void words(Draw d, List<String> lines, int x, int y, int w, float a) {
        int color = Shapes.alpha(TEXT, Math.round(255f * a));
        if (lines.size() == 1 && lines.get(0).equals(NO_WORDS)) {
            // Three 2 px dots on a 3 px step span 8 px, hence w - 8.
            int dotX = x + (w - 8) / 2;
            int dotY = y + PAD_Y + ROWS_BOTTOM - 1;
            for (int i = 0; i < 3; i++) {
                d.fill(dotX + 3 * i, dotY, dotX + 3 * i + 2, dotY + 2, color);
            }
            return;
        }
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // Each line is centred on its own width.
            d.text(line, x + (w - d.width(line)) / 2, y + PAD_Y + i * LINE, color);
        }
    }

    /**
     * The thought balloon: a rounded body outlined in the text colour, with bumps along the top and bottom edges,
     * plus a small tail aimed at {@code anchorX} when {@code trail} is set.
     */
    private static void cloud(Draw d, int x, int y, int w, int h, int anchorX, float a, boolean trail) {
        int ink = Shapes.alpha(TEXT, Math.round(255f * a));
        int body = Shapes.alpha(CLOUD, Math.round(255f * a));
        Shapes.rounded(d, x, y, w, h, 3, ink);
        // Inset by one pixel, so the outline shows as a 1 px border.
        Shapes.rounded(d, x + 1, y + 1, w - 2, h - 2, 2, body);

        // Same tip range as the atlas bubble, so both styles aim their tails alike.
        int tipX = Maths.clamp(anchorX, x + PAD_X, x + w - CAP_RIGHT + 1);

        // Evenly spaced bumps, centred along the edge.
        int bumps = Math.max(1, (w - BUMP_STEP) / BUMP_STEP);
        int first = x + (w - (bumps - 1) * BUMP_STEP) / 2;

        for (int i = 0; i < bumps; i++) {
            int cx = first + i * BUMP_STEP;
            bump(d, cx, y, -1, ink, body);
            // A bump spans about cx ± 3. Bottom bumps that would touch the tail's columns, tipX -
            // 1 .. tipX + 5, are skipped.
            if (!trail || cx + CAP_LEFT / 2 < tipX - 1 || cx - CAP_LEFT / 2 > tipX + 5) {
                // No bottom bump where the tail hangs.
                bump(d, cx, y + h - 1, 1, ink, body);
            }
        }

        if (!trail) {
            return;
        }

        // The tail: an outlined blob under the body, then a smaller one down and to the left.
        int ty = y + h;
        d.fill(tipX + 1, ty, tipX + 4, ty + 1, ink);
        d.fill(tipX, ty + 1, tipX + 5, ty + 3, ink);
        d.fill(tipX + 1, ty + 1, tipX + 4, ty + 3, body);
        d.fill(tipX + 1, ty + 3, tipX + 4, ty + 4, ink);
        d.fill(tipX - 2, ty + 4, tipX - 1, ty + 5, ink);
        d.fill(tipX - 3, ty + 5, tipX, ty + 6, ink);
        d.fill(tipX - 2, ty + 5, tipX - 1, ty + 6, body);
        d.fill(tipX - 2, ty + 6, tipX - 1, ty + 7, ink);
    }

    /**
     * One edge bump centred on {@code cx}: an outline reaching two pixels past {@code edgeY} in the direction of
     * {@code outward}, filled with the body colour.
     */
    private static void bump(Draw d, int cx, int edgeY, int outward, int ink, int body) {
        // outward is -1 for the top edge and +1 for the bottom edge.
        int outer = edgeY + 2 * outward;
        int inner = edgeY + outward;
        d.fill(cx - 1, outer, cx + 2, outer + 1, ink);
        d.fill(cx - 2, inner, cx - 1, inner + 1, ink);
        d.fill(cx + 2, inner, cx + 3, inner + 1, ink);
        d.fill(cx - 1, inner, cx + 2, inner + 1, body);
        // Repaints the edge row with the body colour, opening the outline under the bump.
        d.fill(cx - 1, edgeY, cx + 2, edgeY + 1, body);
    }

    /**
     * One region tiled from the atlas at natural scale, in pieces of at most {@code maxW} x {@code maxH}.
     */
    private static void tile(Draw d, int x, int y, int w, int h, int u, int v, int maxW, int maxH, float alpha) {
        // A zero width or height draws nothing. Pieces never exceed the source strip, so the last
        // one may be partial.
        for (int oy = 0; oy < h; oy += maxH) {
            for (int ox = 0; ox < w; ox += maxW) {
                d.blit(TEXTURE, x + ox, y + oy, u, v, Math.min(maxW, w - ox), Math.min(maxH, h - oy), ATLAS, ATLAS, alpha);
            }
        }
    }
}
