package dev.jalvatia.minuit.draw;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.widget.TextLayout;
import dev.jalvatia.minuit.widget.TextStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Formatted text: a string parsed once into runs, each with a colour, style bits and an optional
 * web link. Marks are {@code §}/&amp; codes, markdown links {@code [label](url)} and bare web URLs;
 * a backslash escapes a mark character.
 */
public final class RichText {
    /** Bit flags a run can carry. */
    public static final int BOLD = 1;
    public static final int ITALIC = 2;
    public static final int UNDERLINE = 4;
    public static final int STRIKE = 8;
    public static final int OBFUSCATED = 1 << 4;

    /** The sixteen §-digit colours, carried opaque. */
    private static final int[] COLORS = new int[]{
            0xFF000000, 0xFF0000AA, 0xFF00AA00, 0xFF00AAAA, 0xFFAA0000, 0xFFAA00AA, 0xFFFFAA00, 0xFFAAAAAA,
            0xFF555555, 0xFF5555FF, 0xFF55FF55, 0xFF55FFFF, 0xFFFF5555, 0xFFFF55FF, 0xFFFFFF55, 0xFFFFFFFF
    };

    private static final char SECTION = '\u00A7';

    /** One run: its text at one style, and the web link it opens (null = no link). */
    public record Run(String text, int color, int style, String link) {
    }

    private final List<Run> runs;

    private RichText(List<Run> runs) {
        // List.copyOf makes the runs unmodifiable and rejects null runs.
        this.runs = List.copyOf(runs);
    }

    /** Wrap an already-resolved run list so it lays out like any other rich text. */
    public static RichText ofRuns(List<Run> runs) {
        return new RichText(runs);
    }

    public static RichText parse(String text) {
        return parse(text, true);
    }

    /**
     * Parse marks into runs. A {@code §} or &amp; code sets one of sixteen colours (which also clears the
     * style), adds bold/italic/underline/strikethrough/obfuscated via {@code l o n m k}, or resets both
     * with {@code r}. A markdown link {@code [label](url)} with a web URL becomes the label linked to
     * the URL; anything else reads literally.
     *
     * <p>When {@code shortUrls} is true (the default), bare {@code https://} / {@code http://} URLs
     * in the text collapse into a labelled link: {@link Run} text is replaced by a short label
     * ({@code host/…} when the path runs longer) while the full URL rides in the run's link for the
     * click. Pass {@code false} to keep bare URLs literal.
     *
     * <p>A backslash escapes the next mark character so it renders literally: {@code \[},
     * {@code \&amp;}, {@code \§}, and {@code \\}.
     */
    @Incubating
    public static RichText parse(String text, boolean shortUrls) {
        Builder out = new Builder();
        // Colour 0 is both the starting colour and what r restores. It differs from every COLORS
        // entry, because those are all opaque.
        int color = 0;
        int style = 0;
        for (int i = 0; i < text.length(); ) {
            char c = text.charAt(i);
            // Escapes are tested before marks, so \§ and \& never start a code. Only &, §, [ and \
            // can be escaped; any other backslash stays literal.
            if (c == '\\' && i + 1 < text.length() && ESCAPED.indexOf(text.charAt(i + 1)) >= 0) {
                out.add(text.charAt(i + 1), color, style, null);
                i += 2;
                continue;
            }
            // A § or & at the very end of the text, or followed by an unknown code, is kept as a
            // literal character.
            if ((c == SECTION || c == '&') && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(i + 1));
                int hex = "0123456789abcdef".indexOf(code);
                int flag = switch (code) {
                    case 'l' -> BOLD;
                    case 'o' -> ITALIC;
                    case 'n' -> UNDERLINE;
                    case 'm' -> STRIKE;
                    case 'k' -> OBFUSCATED;
                    default -> 0;
                };
                if (hex >= 0) {
                    color = COLORS[hex];
                    style = 0; // a colour resets, like the Minecraft renderer
                    i += 2;
                    continue;
                }
                if (flag != 0 || code == 'r') {
                    // A style code adds its bit and keeps the colour, while r clears both.
                    style = flag == 0 ? 0 : style | flag;
                    color = flag == 0 ? 0 : color;
                    i += 2;
                    continue;
                }
            }
            if (c == '[') {
                // The first "](" after the bracket is used, wherever it is. If the label is empty,
                // holds a '[', or the target isn't a web URL without spaces, the '[' is kept
                // literally and parsing moves on one character.
                int close = text.indexOf("](", i + 1); // markdown link [label](url), web URLs only
                int end = close < 0 ? -1 : text.indexOf(')', close + 2);
                if (end > 0) {
                    String label = text.substring(i + 1, close);
                    String url = text.substring(close + 2, end);
                    if (!label.isEmpty() && label.indexOf('[') < 0 && isWeb(url)) {
                        // Label characters are added raw, so § or & codes inside a link label show
                        // literally.
                        for (int k = 0; k < label.length(); k++) {
                            out.add(label.charAt(k), color, style, url);
                        }
                        i = end + 1;
                        continue;
                    }
                }
            }
            // bare https/http token, cut at whitespace or §, trailing punctuation dropped
            boolean escapedLink = i >= 2 && text.charAt(i - 1) == '(' && text.charAt(i - 2) == ']';
            int urlEnd = shortUrls && !escapedLink ? urlEnd(text, i) : -1;
            if (urlEnd > 0) {
                String url = text.substring(i, urlEnd);
                // collapse, don't duplicate: the label IS the link's text (display-only ellipsis)
                String label = shortLabel(url);
                for (int k = 0; k < label.length(); k++) {
                    out.add(label.charAt(k), color, style, url);
                }
                i = urlEnd;
                continue;
            }
            out.add(c, color, style, null);
            i++;
        }
        return new RichText(out.runs());
    }

    private static boolean isWeb(String url) {
        return (url.startsWith("https://") || url.startsWith("http://")) && url.indexOf(' ') < 0;
    }

    /**
     * Where a bare {@code https://}/{@code http://} token starting at {@code i} ends, or -1 when there is none. The token runs to whitespace or a §-code, and no sentence punctuation or unmatched closing paren or bracket sticks to its end.
     */
    public static int urlEnd(String text, int i) {
        int body = text.startsWith("https://", i) ? i + 8
                : text.startsWith("http://", i) ? i + 7 : -1;
        // A scheme directly after a letter or digit doesn't start a URL.
        if (body < 0 || (i > 0 && Character.isLetterOrDigit(text.charAt(i - 1)))) {
            return -1;
        }
        int end = body;
        // The token stops at whitespace or §, but not at &.
        while (end < text.length() && !Character.isWhitespace(text.charAt(end)) && text.charAt(end) != SECTION) {
            end++;
        }
        while (end > body) {
            char last = text.charAt(end - 1);
            if (".,;:!?".indexOf(last) >= 0) {
                end--;
            } else if (last == ')' && unopened(text, body, end, '(', ')')) {
                end--; // "(see https://x)" leaves the paren it found; "f(x)" keeps its own
            } else if (last == ']' && unopened(text, body, end, '[', ']')) {
                end--; // an unmatched close bracket belongs to the surrounding text
            } else {
                break;
            }
        }
        // A bare scheme with nothing after it isn't a URL.
        return end > body ? end : -1;
    }

    private static boolean unopened(String text, int from, int to, char open, char close) {
        int depth = 0;
        for (int k = from; k < to; k++) {
            char c = text.charAt(k);
            depth += c == open ? 1 : c == close ? -1 : 0;
        }
        // Only the text after the scheme is counted, so brackets before the URL are never
        // considered.
        return depth < 0; // more closes than opens here: one of them orphans the end
    }

    /** The short display label for a URL: host plus, when the path runs longer, an ellipsis--the full URL stays the click target. */
    public static String shortLabel(String url) {
        int body = url.indexOf("://") + 3;
        int hostEnd = body;
        while (hostEnd < url.length() && "/?#".indexOf(url.charAt(hostEnd)) < 0) {
            hostEnd++;
        }
        String host = url.substring(body, hostEnd);
        if (host.startsWith("www.")) {
            host = host.substring(4);
        }
        String rest = url.substring(hostEnd);
        return rest.isEmpty() || rest.equals("/") ? host : host + "/\u2026";
    }

    public List<Run> runs() {
        return runs;
    }

    public String plain() {
        StringBuilder out = new StringBuilder();
        for (Run run : runs) {
            out.append(run.text());
        }
        return out.toString();
    }

    /** The painted width: the sum of each run's width at its own style. */
    public int width(Draw d) {
        int w = 0;
        for (Run run : runs) {
            w += d.styledWidth(run.text(), run.style());
        }
        return w;
    }

    /**
     * Wrap under {@code maxWidth} through {@link TextLayout#lay}, one rich text per laid-out line.
     */
    public List<RichText> wrap(Draw d, int maxWidth) {
        // Each laid-out line goes back through a Builder, so neighbouring pieces with the same
        // colour, style and link merge into one run.
        List<TextLayout.Line> laid = TextLayout.lay(d, this, maxWidth, 10, TextStyle.DEFAULT).lines();
        List<RichText> lines = new ArrayList<>(laid.size());
        for (TextLayout.Line line : laid) {
            Builder out = new Builder();
            for (TextLayout.Placed p : line.runs()) {
                Run run = p.run();
                for (int i = 0; i < run.text().length(); i++) {
                    out.add(run.text().charAt(i), run.color(), run.style(), run.link());
                }
            }
            lines.add(new RichText(out.runs()));
        }
        return lines;
    }

    private static final String ESCAPED = "&\u00A7[\\";

    private static final class Builder {
        private final List<Run> runs = new ArrayList<>();
        private final StringBuilder text = new StringBuilder();
        private int color;
        private int style;
        private String link;

        void add(char c, int color, int style, String link) {
            // A new run starts only when colour, style or link changes. While the buffer is empty,
            // the first character simply takes on the new attributes.
            if (!text.isEmpty() && (color != this.color || style != this.style || !Objects.equals(link, this.link))) {
                flush();
            }
            this.color = color;
            this.style = style;
            this.link = link;
            text.append(c);
        }

        private void flush() {
            if (!text.isEmpty()) {
                runs.add(new Run(text.toString(), color, style, link));
                text.setLength(0);
            }
        }

        List<Run> runs() {
            // Any text still pending is flushed first, so the last run isn't lost.
            flush();
            return runs;
        }
    }
}
