// Stand-in for the game (client GUI): the text font, measuring every character at a fixed width.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Every character is {@link #CHAR_WIDTH} pixels wide (one more when bold), every line
 * {@link #lineHeight} high.
 */
public class Font {
    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        // Every code point counts, section-sign formatting codes included; the game's font skips
        // those codes and measures each glyph at its own width.
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        int[] w = {0};
        text.visit((style, run) -> {
            w[0] += width(run, style);
            return Optional.empty();
        }, Style.EMPTY);
        return w[0];
    }

    public int width(FormattedCharSequence text) {
        int[] w = {0};
        text.accept((index, style, codepoint) -> {
            w[0] += charWidth(style);
            return true;
        });
        return w[0];
    }

    private static int width(String run, Style style) {
        return run.codePointCount(0, run.length()) * charWidth(style);
    }

    private static int charWidth(Style style) {
        return CHAR_WIDTH + (style.isBold() ? 1 : 0);
    }

    /** The longest start of the text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int fit = Math.max(0, maxWidth / CHAR_WIDTH);
        int count = text.codePointCount(0, text.length());
        return fit >= count ? text : text.substring(0, text.offsetByCodePoints(0, fit));
    }

    /** Wraps the text at spaces (or mid-word when a word alone is too wide) into lines of at most maxWidth. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        // Flatten into styled code points, then break greedily.
        List<Style> styles = new ArrayList<>();
        List<Integer> points = new ArrayList<>();
        text.visit((style, run) -> {
            run.codePoints().forEach(cp -> {
                styles.add(style);
                points.add(cp);
            });
            return Optional.empty();
        }, Style.EMPTY);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        while (start < points.size()) {
            int width = 0;
            int end = start;
            int lastSpace = -1;
            while (end < points.size()) {
                int cp = points.get(end);
                if (cp == '\n') break;
                int w = charWidth(styles.get(end));
                if (width + w > maxWidth && end > start) break;
                if (cp == ' ') lastSpace = end;
                width += w;
                end++;
            }
            boolean newline = end < points.size() && points.get(end) == '\n';
            if (!newline && end < points.size() && lastSpace > start) end = lastSpace;
            lines.add(line(styles.subList(start, end), points.subList(start, end)));
            start = end;
            // A line break or the space the line broke at is not carried to the next line.
            if (start < points.size() && (points.get(start) == '\n' || points.get(start) == ' ')) start++;
        }
        if (lines.isEmpty()) lines.add(sink -> true);
        return lines;
    }

    private static FormattedCharSequence line(List<Style> styles, List<Integer> points) {
        List<Style> s = List.copyOf(styles);
        List<Integer> p = List.copyOf(points);
        return sink -> {
            for (int i = 0; i < p.size(); i++) {
                if (!sink.accept(i, s.get(i), p.get(i))) return false;
            }
            return true;
        };
    }

    /** How text drawn in the world sorts against the world. */
    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }
}
