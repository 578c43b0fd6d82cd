package dev.jalvatia.minuit.internal.port;

import dev.jalvatia.minuit.draw.RichText;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.widget.Span;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds lines of spans, starting a new line at every {@code '\n'}.
 */
public final class StyledLines {

    private final List<List<Span>> lines = new ArrayList<>();
    private List<Span> line;

    /**
     * There is always one open line, so lines() never returns an empty list.
     */
    public StyledLines() {
        line = new ArrayList<>();
        lines.add(line);
    }

    /** Appends text in {@code rgb}, or in the palette's text colour when {@code rgb} is negative. */
    public StyledLines add(String text, int rgb, int style) {
        // Limit -1 keeps trailing empty parts: "a\n" gives two parts and leaves a new empty line
        // open, while "" gives one empty part and no new line.
        String[] parts = text.split("\n", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                line = new ArrayList<>();
                lines.add(line);
            }
            // Empty parts add no span, so a line can stay empty until lines() fills it.
            if (!parts[i].isEmpty()) {
                line.add(rgb < 0
                        ? new Span(parts[i], Palette.Role.TEXT, 0, style, null, null)
                        : new Span(parts[i], null, rgb & 0xFFFFFF, style, null, null));
            }
        }
        return this;
    }

    /** The lines built so far; an empty line holds one empty span. */
    public List<List<Span>> lines() {
        List<List<Span>> out = new ArrayList<>(lines.size());
        for (List<Span> l : lines) {
            // copyOf snapshots each line, so later add calls do not show through the returned
            // lists.
            out.add(l.isEmpty() ? List.of(Span.of("", Palette.Role.TEXT)) : List.copyOf(l));
        }
        return out;
    }

    /** Formatted text as lines, parsed per {@link RichText}. */
    public static List<List<Span>> ofCodes(String formatted) {
        // Escape '&', '[' and '\' so the parser takes them literally.
        StringBuilder escaped = new StringBuilder(formatted.length());
        for (int i = 0; i < formatted.length(); i++) {
            char c = formatted.charAt(i);
            // A backslash is prefixed to each of these characters, so "a&b" becomes "a\&b".
            if (c == '&' || c == '[' || c == '\\') escaped.append('\\');
            escaped.append(c);
        }
        StyledLines out = new StyledLines();
        for (RichText.Run run : RichText.parse(escaped.toString(), false).runs()) {
            // A run without a colour takes the palette's text colour.
            out.add(run.text(), run.color() == 0 ? -1 : run.color() & 0xFFFFFF,
                    run.style());
        }
        return out.lines();
    }

}
