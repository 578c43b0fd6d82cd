package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.Internal;
import dev.jalvatia.minuit.draw.RichText;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.widget.Span;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Collects a stack's tooltip as lines of styled spans. Runs without a color of
 * their own take the tooltip palette's roles: the first line the text role,
 * later lines the soft text role.
 */
@Internal
public final class ItemTipLines {
    /** The run color meaning "the palette role", not a color to apply. */
    public static final int NO_COLOR = -1;

    private final List<List<Span>> lines = new ArrayList<>();
    /** The line runs are appended to; opened by the first run if none exists. */
    private List<Span> line;
    /** Whether every run so far was blank - the tooltip had no text. */
    private boolean blank = true;

    public void line() {
        line = new ArrayList<>();
        lines.add(line);
    }

    /**
     * Appends {@code text} in a flat {@code rgb} color, or {@link #NO_COLOR} for
     * the palette role, with the given style flags.
     */
    public void run(String text, int rgb, boolean bold, boolean italic, boolean underline, boolean strikethrough, boolean obfuscated) {
        int style = (bold ? 1 : 0) | (italic ? 2 : 0) | (underline ? 4 : 0) | (strikethrough ? 8 : 0) | (obfuscated ? 16 : 0);
        run(text, rgb, style);
    }

    /**
     * Appends a run with packed style bits; null or empty text is skipped.
     */
    private void run(String text, int rgb, int style) {
        if (text == null || text.isEmpty()) return;
        if (line == null) {
            line();
        }
        // The role depends on how many lines exist when the run is appended, so every run after
        // the first line gets TEXT_SOFT.
        Palette.Role role = rgb != NO_COLOR ? null : lines.size() == 1 ? Palette.Role.TEXT : Palette.Role.TEXT_SOFT;
        // The mask drops the top byte, so NO_COLOR is stored as 0xFFFFFF next to its role.
        line.add(new Span(text, role, rgb & 0x00FFFFFF, style, null, null));
        // A run of only whitespace keeps the tooltip blank.
        blank &= text.trim().isEmpty();
    }

    /** The lines as appended, or {@code null} when blank. */
    public List<List<Span>> lines() {
        // This returns the list itself, so later appends show through it.
        return blank ? null : lines;
    }

    // ------------------------------------------------------------------
    // lifts
    // ------------------------------------------------------------------

    /** Opens one line per element and lets {@code visit} append its runs. */
    public static <T> List<List<Span>> of(Iterable<T> items, BiConsumer<T, ItemTipLines> visit) {
        ItemTipLines out = new ItemTipLines();
        for (T item : items) {
            // A line is opened even when visit appends nothing, and that empty line still counts
            // toward the roles.
            out.line();
            visit.accept(item, out);
        }
        // With no items, or only blank runs, the result is null.
        return out.lines();
    }

    /** Parses formatting-coded strings, one per line, into styled lines. */
    public static List<List<Span>> coded(List<String> coded) {
        ItemTipLines out = new ItemTipLines();
        for (String text : coded) {
            out.line();
            for (RichText.Run run : RichText.parse(text, false).runs()) {
                // A parsed color of 0 maps to NO_COLOR and so takes the palette role.
                out.run(run.text(), run.color() == 0 ? NO_COLOR : run.color() & 0x00FFFFFF, run.style());
            }
        }
        return out.lines();
    }
}
