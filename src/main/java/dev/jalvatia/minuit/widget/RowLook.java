package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.internal.Redraw;
import dev.jalvatia.minuit.theme.Palette;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Shared painting rules for rows: the fill a row gets from its state, the text colour that stands on
 * it, and the vertical placement of its text.
 */
final class RowLook {

    /** Height of one text line. */
    static final int FONT_H = 8;

    /** Alpha of the full hover tint. */
    private static final int HOVER_ALPHA = 40;

    /** Alpha of the unfocused selected fill, at rest and when fully hovered. */
    private static final int IDLE_SELECTION_ALPHA = 128;
    private static final int IDLE_SELECTION_HOVER_ALPHA = 160;

    /** How far inactive colours are faded towards the well. */
    private static final float DISABLED_FADE = 0.45f;

    static final int POPUP_PAD = 4;

    static final int POPUP_ROW = FONT_H + 6;

    /** Contrast ratio the soft text colour must reach against the well to be used. */
    private static final double READABLE = 4.5;

    /** Padding around empty-state text. */
    private static final int EMPTY_PAD = 3;

    /** Line height of empty-state text. */
    private static final int LINE_H = 10;

    private RowLook() {
    }

    /**
     * The fill of a row for its state. An inactive row only shows its selection.
     */
    static int face(Palette p, boolean active, boolean focused, boolean selected, boolean hovered,
                    float hoverFade) {
        if (!active) {
            // An inactive selected row always gets the full tint, with no hover fade.
            return selected ? tint(p, 1f) : 0;
        }
        if (!selected) {
            return hovered ? tint(p, hoverFade) : 0;
        }
        if (focused) {
            return hovered ? p.primaryHover() : p.primary();
        }
        float lit = hovered ? hoverFade : 0f;
        // The alpha moves from 128 to 160 as the hover fades in. With lit 0.5 it is 128 + 32 × 0.5
        // = 144.
        int alpha = Math.round(IDLE_SELECTION_ALPHA
                + (IDLE_SELECTION_HOVER_ALPHA - IDLE_SELECTION_ALPHA) * lit);
        return Shapes.alpha(p.primary(), alpha);
    }

    /** The hover wash of a row, scaled by {@code strength}. */
    static int tint(Palette p, float strength) {
        return Shapes.alpha(p.text(), Math.round(HOVER_ALPHA * strength));
    }

    /**
     * The colour a row's text is painted in on the given face.
     */
    static int ink(Palette p, int face, boolean selected, boolean active) {
        if (!active) {
            return selected
                    ? Shapes.mix(inkOn(p, p.well()), p.well() | 0xFF000000, DISABLED_FADE)
                    : Ink.readable(p, p.textFaint(), p.well() | 0xFF000000, 3.0);
        }
        if (!selected) {
            return inkOn(p, p.well());
        }
        // This is an exact colour match, so only the focused selected faces take primaryText. The
        // translucent idle selection never equals these.
        if (face == p.primary() || face == p.primaryHover()) {
            return p.primaryText();
        }
        // This judges the text against the resting idle selection, not the hovered one, so the
        // text colour stays put while the hover alpha changes.
        return inkOn(p, Shapes.alpha(p.primary(), IDLE_SELECTION_ALPHA));
    }

    /** The colour of a section heading. */
    static int headingInk(Palette p, boolean active) {
        return active
                ? Ink.readable(p, p.textFaint(), p.well() | 0xFF000000, 3.0)
                : ink(p, p.well(), false, false);
    }

    /**
     * The soft text colour where it stays readable against the well, otherwise {@code ink}.
     */
    static int softInk(Palette p, int ink) {
        return Shapes.contrast(p.textSoft(), p.well() | 0xFF000000) >= READABLE
                ? p.textSoft() : ink;
    }

    private static int inkOn(Palette p, int face) {
        // The face's own alpha, from 0 to 255, becomes the mix factor with the opaque well, so a
        // translucent face is judged by how it looks over the well. For example, alpha 0x80 gives
        // 128 / 255 ≈ 0.50.
        return Shapes.textOn(p, Shapes.mix(p.well() | 0xFF000000, face | 0xFF000000, (face >>> 24) / 255f));
    }

    /**
     * Top of a text line centred vertically in its row.
     */
    static int textY(int rowY, int rowHeight) {
        // Integer division puts an odd leftover below the text. A row of 13 gives rowY + 2.
        return rowY + (rowHeight - FONT_H) / 2;
    }

    /** Whether the row's text line is cut off by the view. */
    static boolean textCut(int rowY, int rowHeight, int viewY, int viewH) {
        int textY = textY(rowY, rowHeight);
        // A view shorter than one line never reports a cut.
        return viewH >= FONT_H && (textY < viewY || textY + FONT_H > viewY + viewH);
    }

    /**
     * Draws an empty-state message centred in the given band.
     */
    static void drawEmpty(Draw d, Palette p, String text, boolean active,
                          int left, int top, int width, int height) {
        drawEmpty(d, p, text == null ? List.of() : List.of(text), active, left, top, width, height);
    }

    /**
     * Draws an empty-state message as its paragraphs, each wrapped on its own, centred in the given
     * band. When not every line fits, the last shown line is ellipsized.
     */
    static void drawEmpty(Draw d, Palette p, List<String> paragraphs, boolean active,
                          int left, int top, int width, int height) {
        if (height <= 0) {
            return;
        }
        // The room is at least 1, so wrapping is never asked for zero or negative width.
        int room = Math.max(1, width - EMPTY_PAD * 2);
        List<String> lines = new ArrayList<>();
        for (String text : paragraphs) {
            if (text == null || text.isEmpty()) {
                continue;
            }
            lines.addAll(d.wrapAll(text, room));
        }
        if (lines.isEmpty()) {
            return;
        }
        // At least one line is shown even in a band shorter than LINE_H. A height of 35 shows up
        // to 3 lines.
        int count = Math.min(Math.max(1, height / LINE_H), lines.size());
        // For example, height 35 with 3 lines gives top + (35 - 30) / 2 + 1 = top + 3.
        int lineY = top + Math.max(0, (height - count * LINE_H) / 2) + 1;
        int ink = ink(p, p.well(), false, active);
        int color = active ? softInk(p, ink) : ink;
        int middle = left + width / 2;
        d.scissor(left, top, left + width, top + height);
        for (int i = 0; i < count; i++) {
            // The ellipsis goes on the last shown line only when lines are left out. The "..." is
            // added first so it shows even when that line would fit.
            String line = (i == count - 1 && count < lines.size())
                    ? d.ellipsize(lines.get(i) + "...", room, wholeOf(paragraphs))
                    : lines.get(i);
            d.text(line, middle - d.width(line) / 2, lineY + i * LINE_H, color);
        }
        d.endScissor();
    }

    /** The non-empty paragraphs joined into one text. */
    private static String wholeOf(List<String> paragraphs) {
        return paragraphs.stream()
                .filter(t -> t != null && !t.isEmpty())
                .collect(Collectors.joining(" "));
    }

    /**
     * The height {@link #drawEmpty} needs to show every wrapped line of the paragraphs, or 0 when there
     * is nothing to show.
     */
    static int emptyHeight(List<String> paragraphs, int width) {
        int room = Math.max(1, width - EMPTY_PAD * 2);
        int lines = 0;
        for (String text : paragraphs) {
            if (text != null && !text.isEmpty()) {
                lines += TextMeasure.wrapAll(text, room).size();
            }
        }
        // This uses the same room, line height and padding as drawEmpty. Two lines give 2 × 10 + 6
        // = 26.
        return lines == 0 ? 0 : lines * LINE_H + EMPTY_PAD * 2;
    }

    /** Whether a bar of {@code barW} fits inside a box of the given size. */
    static boolean barFits(int boxW, int boxH, int barW) {
        // The bar needs one pixel of box on either side of it.
        return boxW >= barW + 2 && boxH >= 4;
    }

    /**
     * Dims a bar with a translucent wash of the well colour.
     */
    static void dimBar(Draw d, Palette p, int barX, int barY, int barW, int barH) {
        d.fill(barX, barY, barX + barW, barY + barH,
                Shapes.alpha(p.well(), Math.round(255 * DISABLED_FADE)));
    }

    /**
     * Fades the hover tint in over time for the row under the cursor, measured by the time between
     * frames so the fade does not depend on the frame rate.
     */
    static final class HoverFade {
        private static final float RISE_MS = 90f;

        private int row = -1;
        private float fade;
        private long lastFrame = -1;

        /** Advances the fade one frame toward the row under the cursor ({@code -1} for none). */
        void step(int rowNow) {
            long now = Redraw.quietClock();
            // The first frame counts as no time, and a clock that steps back counts as zero.
            long elapsed = lastFrame < 0 ? 0 : Math.max(0, now - lastFrame);
            lastFrame = now;
            // Moving to another row restarts the fade from nothing.
            if (rowNow != row) {
                row = rowNow;
                fade = 0f;
            }
            // With reduced motion the hover appears at full strength at once.
            fade = BaseComponent.reducedMotion() ? 1f
                    : Math.min(1f, fade + elapsed / RISE_MS);
            // Another frame is asked for until the fade is full, so it keeps rising without input.
            // At about 16 ms a frame this takes about 6 frames.
            if (fade < 1f) {
                Redraw.ask();
            }
        }

        int row() {
            return row;
        }

        float fade() {
            return fade;
        }
    }
}
