/*
 * Builds a row of plain text runs and key-cap groups, either fluently or by parsing a template.
 * Each part is a String or a list of key names, kept in insertion order. width and draw walk the
 * same list, so the width reported matches the advance that draw returns.
 */
package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;

@Incubating
public final class InputLine {

    private final List<Object> parts = new ArrayList<>();

    /**
     * Example: "Press {Ctrl+S} to save" yields the text "Press ", the keys [Ctrl, S], and then the
     * text " to save". A null template gives an empty line.
     */
    public static InputLine parse(String template) {
        InputLine line = new InputLine();
        if (template == null) return line;
        StringBuilder words = new StringBuilder();
        int i = 0;
        while (i < template.length()) {
            char c = template.charAt(i);
            // A doubled brace is the escape for a literal '{' and never opens a key group.
            if (c == '{' && i + 1 < template.length() && template.charAt(i + 1) == '{') {
                words.append('{');
                i += 2;
                continue;
            }
            // A '{' with no later '}' is kept as ordinary text.
            int close = c == '{' ? template.indexOf('}', i) : -1;
            if (close < 0) {
                words.append(c);
                i++;
                continue;
            }
            // Pending text is flushed before each key group so that parts keep their template
            // order.
            if (words.length() > 0) {
                line.words(words.toString());
                words.setLength(0);
            }
            line.keys(split(template.substring(i + 1, close)));
            i = close + 1;
        }
        if (words.length() > 0) line.words(words.toString());
        return line;
    }

    private static String[] split(String combo) {
        List<String> keys = new ArrayList<>();
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < combo.length(); i++) {
            char c = combo.charAt(i);
            // A '+' that arrives while the current key is blank starts a key named "+". For
            // "Ctrl++", "Ctrl" is closed by the first '+', and the second '+' becomes the key
            // itself, giving [Ctrl, +].
            if (c == '+' && key.toString().isBlank()) {
                key.setLength(0);
                key.append('+');
            } else if (c == '+') {
                keys.add(key.toString().trim());
                key.setLength(0);
            } else {
                key.append(c);
            }
        }
        // An empty combo such as "{}" still yields one empty key, so a group always has at least
        // one entry.
        if (!key.toString().isBlank() || keys.isEmpty()) keys.add(key.toString().trim());
        return keys.toArray(new String[0]);
    }

    public InputLine words(String text) {
        // Null and empty strings are dropped, so they never change the width or the equality.
        if (text != null && !text.isEmpty()) parts.add(text);
        return this;
    }

    public InputLine keys(String... keys) {
        parts.add(List.of(keys));
        return this;
    }

    public InputLine mouse(MouseGlyph glyph) {
        // A mouse glyph is stored as a single-key group and is drawn as a key cap.
        parts.add(List.of(glyph.token()));
        return this;
    }

    public int width() {
        int total = 0;
        for (Object part : parts) {
            // Key groups are measured at the same 13-pixel height that height reports and draw
            // uses.
            total += part instanceof String s
                    ? TextMeasure.width(s)
                    : KbdComponent.keysWidth(keysOf(part), 13);
        }
        return total;
    }

    public int height() { return 13; }

    public int draw(Draw d, Theme t, int x, int y, int ink) {
        return draw(d, t.palette(), t.frame(), x, y, ink);
    }

    public int draw(Draw d, Palette p, FrameStyle frame, int x, int y, int ink) {
        final int faceH = 11;
        int left = x;
        for (Object part : parts) {
            if (part instanceof String s) {
                d.text(s, left,
                        RowLook.textY(y, faceH) + faceH % 2,
                        ink);
                left += TextMeasure.width(s);
            } else {
                left += KbdComponent.drawKeys(d, p, frame, left, y, 13, keysOf(part), true, false);
            }
        }
        // Returns the advance drawn, measured from x.
        return left - x;
    }

    @Override public boolean equals(Object o) {
        // Equality compares the parts lists, so a parsed line equals a built line with the same
        // parts.
        return o == this || o instanceof InputLine l && parts.equals(l.parts);
    }

    @Override public int hashCode() { return parts.hashCode(); }

    /**
     * Only keys and mouse add non-String parts, and each of those parts is a List of String.
     */
    @SuppressWarnings("unchecked")
    private static List<String> keysOf(Object part) { return (List<String>) part; }
}
