/*
 * An immutable value that holds paragraph layout settings: alignment, line and paragraph spacing,
 * first and hanging indents, a minimum last-line word count, a line limit and a long-word flag.
 * Every with method copies all eight fields into a new instance through the one private
 * constructor, which normalises each value. Because of that, a style built in any order of with
 * calls equals, and hashes the same as, any other style with the same settings.
 */
package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;

public final class TextStyle {

    /** Paragraph alignment. */
    @Incubating
    public enum Align {
        LEFT, CENTER, RIGHT, JUSTIFY
    }

    /** Left-aligned, no extra spacing or indents, no line limit, long words broken. */
    public static final TextStyle DEFAULT = new TextStyle(Align.LEFT, 0, 0, 0, 0, 2, 0, true);

    private final Align align;
    private final int lineSpacing;
    private final int paragraphSpacing;
    private final int firstIndent;
    private final int hangingIndent;
    private final int minLastWords;
    private final int maxLines;
    private final boolean breakLongWords;

    private TextStyle(Align align, int lineSpacing, int paragraphSpacing, int firstIndent,
                      int hangingIndent, int minLastWords, int maxLines, boolean breakLongWords) {
        // Each path to a TextStyle runs through this constructor, so a null align is always stored
        // as LEFT. Because of this, hashCode can call align.hashCode() without a null check.
        this.align = align == null ? Align.LEFT : align;
        // Negative ints clamp to zero here and in the next five lines. For example,
        // withLineSpacing(-3) stores 0 and gives a style equal to one built with
        // withLineSpacing(0).
        this.lineSpacing = Math.max(0, lineSpacing);
        this.paragraphSpacing = Math.max(0, paragraphSpacing);
        this.firstIndent = Math.max(0, firstIndent);
        this.hangingIndent = Math.max(0, hangingIndent);
        this.minLastWords = Math.max(0, minLastWords);
        this.maxLines = Math.max(0, maxLines);
        this.breakLongWords = breakLongWords;
    }

    @Incubating public Align align() { return align; }
    @Incubating public int lineSpacing() { return lineSpacing; }
    @Incubating public int paragraphSpacing() { return paragraphSpacing; }
    @Incubating public int firstIndent() { return firstIndent; }
    @Incubating public int hangingIndent() { return hangingIndent; }
    @Incubating public int minLastWords() { return minLastWords; }
    @Incubating public int maxLines() { return maxLines; }
    @Incubating public boolean breakLongWords() { return breakLongWords; }

    /**
     * Passing the current align back through the constructor keeps every other field unchanged.
     * DEFAULT.withAlign(null) therefore equals DEFAULT, since null becomes LEFT.
     */
    @Incubating public TextStyle withAlign(Align align) {
        return new TextStyle(align, lineSpacing, paragraphSpacing, firstIndent, hangingIndent,
                minLastWords, maxLines, breakLongWords);
    }
    @Incubating public TextStyle withLineSpacing(int px) {
        return new TextStyle(align, px, paragraphSpacing, firstIndent, hangingIndent,
                minLastWords, maxLines, breakLongWords);
    }
    @Incubating public TextStyle withParagraphSpacing(int px) {
        return new TextStyle(align, lineSpacing, px, firstIndent, hangingIndent,
                minLastWords, maxLines, breakLongWords);
    }
    @Incubating public TextStyle withFirstIndent(int px) {
        return new TextStyle(align, lineSpacing, paragraphSpacing, px, hangingIndent,
                minLastWords, maxLines, breakLongWords);
    }
    @Incubating public TextStyle withHangingIndent(int px) {
        return new TextStyle(align, lineSpacing, paragraphSpacing, firstIndent, px,
                minLastWords, maxLines, breakLongWords);
    }
    @Incubating public TextStyle withMinLastWords(int words) {
        return new TextStyle(align, lineSpacing, paragraphSpacing, firstIndent, hangingIndent,
                words, maxLines, breakLongWords);
    }
    @Incubating public TextStyle withMaxLines(int lines) {
        return new TextStyle(align, lineSpacing, paragraphSpacing, firstIndent, hangingIndent,
                minLastWords, lines, breakLongWords);
    }
    @Incubating public TextStyle withBreakLongWords(boolean on) {
        return new TextStyle(align, lineSpacing, paragraphSpacing, firstIndent, hangingIndent,
                minLastWords, maxLines, on);
    }

    @Override
    public boolean equals(Object o) {
        // The align enum constants can be compared with == safely. Every other field is a
        // primitive, so this test compares all eight settings by value.
        return o instanceof TextStyle s
                && s.align == align && s.lineSpacing == lineSpacing && s.paragraphSpacing == paragraphSpacing
                && s.firstIndent == firstIndent && s.hangingIndent == hangingIndent
                && s.minLastWords == minLastWords && s.maxLines == maxLines
                && s.breakLongWords == breakLongWords;
    }

    @Override
    public int hashCode() {
        // The fields fold in the same order equals checks them, using the usual multiply-by-31
        // scheme, so equal styles always give equal hashes.
        int h = align.hashCode();
        h = 31 * h + lineSpacing;
        h = 31 * h + paragraphSpacing;
        h = 31 * h + firstIndent;
        h = 31 * h + hangingIndent;
        h = 31 * h + minLastWords;
        h = 31 * h + maxLines;
        // The boolean adds 1 or 0 as the last term.
        return 31 * h + (breakLongWords ? 1 : 0);
    }

    @Override
    public String toString() {
        // The indents print as first/hanging. The long-word part appears only when breakLongWords
        // is false.
        return "TextStyle[" + align + ", line +" + lineSpacing + ", paragraph +" + paragraphSpacing
                + ", indent " + firstIndent + "/" + hangingIndent
                + ", last words " + minLastWords + ", max lines " + maxLines
                + (breakLongWords ? "" : ", long words cut") + "]";
    }
}
