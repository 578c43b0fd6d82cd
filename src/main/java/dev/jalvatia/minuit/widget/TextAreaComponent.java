package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.KeyPress;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.internal.Texts;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.FrameStyles;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntPredicate;

/**
 * A multi-line text field edited in place. The content word wraps to the
 * field's width; the text itself keeps its real newline characters, and
 * wrapping never writes anything back.
 *
 * <p>The selection extends with shift and is made with a double click - the
 * word - or a triple click - the line; copy, cut and paste use the shared
 * clipboard; undo and redo step through the edits. A character the filter
 * rejects, or past the length cap, does not arrive.</p>
 */
public class TextAreaComponent extends BaseComponent {
    /**
     * The distance between a line and the next, in pixels.
     */
    public static final int LINE_HEIGHT = 10;
    /**
     * The default length cap.
     */
    public static final int DEFAULT_MAX_LENGTH = (int) Short.MAX_VALUE;

    /**
     * The inset from the field's edges to the text, in pixels.
     */
    private static final int PAD_X = 4;
    private static final int PAD_Y = 4;
    /**
     * The clearance kept between the text and the scroll bar.
     */
    private static final int GUTTER = 6;

    /**
     * The longest gap, in milliseconds, between two clicks that count as one
     * click in several.
     */
    private static final int DOUBLE_CLICK_MS = 400;

    /**
     * How far a second click may wander and still be the same click.
     */
    private static final int CLICK_SLOP = 2;

    /**
     * The number of states kept on the undo stack.
     */
    private static final int UNDO_LIMIT = 64;

    /**
     * The width of the fill drawn over a selected line break, in pixels.
     */
    private static final int NEWLINE_MARK = 3;

    /**
     * The section sign, which is never let into the text.
     */
    private static final int SECTION_SIGN = 167;

    /**
     * The key codes of 'z' and 'y', for undo and redo with ctrl held.
     */
    private static final int RAW_Z = 90;
    private static final int RAW_Y = 89;

    /**
     * How an edit relates to the one before it - decides whether consecutive
     * edits fold into one undo step.
     */
    private enum EditKind {NONE, TYPING, ERASING, OTHER}

    /**
     * What a held mouse button has grabbed.
     */
    private enum Drag {NONE, CHARS, WORDS, LINES, BAR}

    /**
     * A state the undo stack remembers: the text and the ends of the
     * selection.
     */
    private record Snapshot(String text, int cursor, int anchor) {
    }

    private String text = "";
    private final Consumer<String> onChange;
    private String placeholder = "";
    /**
     * The placeholder's wrapped lines, rebuilt only when the width, the font
     * or the placeholder changes.
     */
    private String hintText;
    private int hintRoom;
    private int hintFont = -1;
    private List<String> hintLines = List.of();
    private int maxLength = DEFAULT_MAX_LENGTH;
    private IntPredicate filter = c -> true;

    private int cursor;
    private int anchor;
    /**
     * Whether the caret rides the end of a wrapped line rather than the start
     * of the line below - the two share an index at a wrap seam, so the index
     * alone cannot say which line was meant.
     */
    private boolean atLineEnd;
    /**
     * The x a vertical run aims for: set by the first up or down, reset by
     * any other move.
     */
    private int goalX = -1;

    private final ScrollBar bar = new ScrollBar();
    private FrameStyle frame = FrameStyles.VANILLA;
    private long caretSince;

    /**
     * The wrapped lines: each spans [starts[i], ends[i]) in the text. Rebuilt
     * when the text, width or font changes.
     */
    private int[] starts = new int[8];
    private int[] ends = new int[8];
    private int lineCount;
    private boolean dirty = true;
    private int layoutWidth = -1;
    private Object layoutFont;

    private final ArrayDeque<Snapshot> undo = new ArrayDeque<>();
    private final ArrayDeque<Snapshot> redo = new ArrayDeque<>();
    private EditKind lastEdit = EditKind.NONE;

    private Drag drag = Drag.NONE;
    private int dragLastY;
    private int dragLastX;
    /**
     * The word a double click selected, so a drag extends the selection by
     * whole words.
     */
    private int wordStart;
    private int wordEnd;

    /**
     * Far enough in the past that the first click never counts as a repeat, yet now minus it
     * cannot overflow the way Long.MIN_VALUE would.
     */
    private long lastClickAt = -(1L << 62);
    private int lastClickX;
    private int lastClickY;
    private int clickCount;

    public TextAreaComponent(Box box, String value, Consumer<String> onChange) {
        super(box);
        this.onChange = onChange;
        // Cleaned with the default filter and clipped to the default cap, since neither setter has
        // run yet.
        this.text = clip(clean(value == null ? "" : value), maxLength);
        this.cursor = this.anchor = text.length();
    }

    /**
     * The ghost text shown while the field is empty.
     *
     * @param value the placeholder
     * @return this, for chaining
     */
    public TextAreaComponent placeholder(String value) {
        this.placeholder = value == null ? "" : value;
        return this;
    }

    /**
     * The longest text the field will hold. An edit that would grow it past
     * this is clipped to the room left over.
     *
     * @param value the length cap; negative is treated as zero
     * @return this, for chaining
     */
    public TextAreaComponent maxLength(int value) {
        this.maxLength = Math.max(0, value);
        // Undo snapshots may hold text longer than the new cap, so the history goes with the clip.
        if (text.length() > maxLength) {
            text = clip(text, maxLength);
            dirty = true;
            cursor = Math.min(cursor, text.length());
            anchor = Math.min(anchor, text.length());
            forgetHistory();
        }
        return this;
    }

    /**
     * A predicate a character must pass to arrive, typed or pasted. A tab is
     * tested as the space it becomes.
     *
     * @param value the filter
     * @return this, for chaining
     */
    public TextAreaComponent filter(IntPredicate value) {
        this.filter = value == null ? c -> true : value;
        return this;
    }

    /**
     * @return the field's text, with its real newlines
     */
    public String text() {
        return text;
    }

    /**
     * @return the caret's position, as a string index
     */
    public int cursor() {
        return cursor;
    }

    /**
     * @return the selected range, in ascending index order - equal ends mean
     * no selection
     */
    public int[] selection() {
        return new int[]{Math.min(cursor, anchor), Math.max(cursor, anchor)};
    }

    /**
     * @return whether any range is selected
     */
    public boolean hasSelection() {
        return cursor != anchor;
    }

    /**
     * @return the selected text, or the empty string with no selection
     */
    public String selectedText() {
        int[] s = selection();
        return text.substring(s[0], s[1]);
    }

    /**
     * The wrapped line count at the current width - one for an empty field.
     *
     * @return how many lines the text wraps into
     */
    int lineCount() {
        layout();
        return lineCount;
    }

    /**
     * One wrapped line's text, by index.
     *
     * @param index the line
     * @return the line's characters, excluding its break
     */
    String line(int index) {
        layout();
        return text.substring(starts[index], ends[index]);
    }

    /**
     * @return which line the caret stands on - an end-of-line caret stays on
     * the line it ends
     */
    int cursorLine() {
        layout();
        return lineOf(cursor);
    }

    /**
     * @return the scroll position, as the bar holds it
     */
    int scroll() {
        return bar.offset();
    }

    /**
     * @return the furthest the view scrolls, in pixels
     */
    int maxScroll() {
        layout();
        // The bar must get the content height before max is read. setScroll and render call this
        // just for that.
        bar.content(lineCount * LINE_HEIGHT, viewHeight());
        return bar.max();
    }

    /**
     * Scrolls the view to a position.
     *
     * @param value the scroll position
     */
    void setScroll(int value) {
        maxScroll();
        bar.offset(value);
    }

    /**
     * Replaces the text, with the caret at its end. A focused field scrolls
     * to the caret, any other to the top.
     *
     * @param value the new text
     */
    public void setText(String value) {
        text = clip(clean(value == null ? "" : value), maxLength);
        cursor = anchor = text.length();
        atLineEnd = false;
        goalX = -1;
        dirty = true;
        forgetHistory();
        // An unfocused field returns to the top rather than following the caret to the end.
        if (focused()) reveal(); else setScroll(0);
    }

    /**
     * Moves the caret to an index, extending the selection when asked.
     *
     * @param index  where the caret goes; clamped into the text
     * @param extend whether the anchor stays behind
     */
    public void moveCursor(int index, boolean extend) {
        goalX = -1;
        place(index, extend, false);
    }

    /**
     * Moves the caret up or down a line, holding where it wanted to stand.
     *
     * @param delta  the lines to move
     * @param extend whether the anchor stays behind
     */
    public void moveLine(int delta, boolean extend) {
        layout();
        int line = lineOf(cursor);
        // Set only at the start of a vertical run, so passing through short lines does not lose
        // the column.
        if (goalX < 0) goalX = offsetOn(line, cursor);
        int target = Math.max(0, Math.min(lineCount - 1, line + delta));
        // At the first or last line the caret keeps its place. Without extend, the selection still
        // collapses.
        if (target == line) {
            place(cursor, extend, atLineEnd);
            return;
        }
        int index = indexOn(target, goalX);
        // Landing at the end of a wrapped line keeps the caret drawn on the target line, not at
        // the start of the one below.
        place(index, extend, endsWrapped(target, index));
    }

    /**
     * Moves the caret to the start of its line.
     *
     * @param extend whether the anchor stays behind
     */
    public void moveHome(boolean extend) {
        layout();
        goalX = -1;
        place(starts[lineOf(cursor)], extend, false);
    }

    /**
     * Moves the caret to the end of its line.
     *
     * @param extend whether the anchor stays behind
     */
    public void moveEnd(boolean extend) {
        layout();
        int line = lineOf(cursor);
        goalX = -1;
        place(ends[line], extend, endsWrapped(line, ends[line]));
    }

    /**
     * Selects the whole text.
     */
    public void selectAll() {
        anchor = 0;
        cursor = text.length();
        atLineEnd = false;
        goalX = -1;
        // Ends any typing run, so the next keystroke starts a fresh undo step.
        lastEdit = EditKind.NONE;
        touch();
        reveal();
    }

    /**
     * Selects the run of word characters, spaces or symbols under an index -
     * the double click's work.
     *
     * @param index where the selection centres; clamped into the text
     */
    public void selectWord(int index) {
        int[] word = wordAt(snap(index));
        anchor = word[0];
        cursor = word[1];
        atLineEnd = false;
        goalX = -1;
        lastEdit = EditKind.NONE;
        touch();
        reveal();
    }

    /**
     * Selects the text line an index stands on, its break excluded - the
     * triple click's work.
     *
     * @param index where the selection lands; clamped into the text
     */
    public void selectLine(int index) {
        int at = snap(index);
        // With at at 0 the search starts at -1, finds nothing and gives 0. An index on a newline
        // selects the line that newline ends.
        int start = text.lastIndexOf('\n', at - 1) + 1;
        int end = text.indexOf('\n', at);
        anchor = start;
        cursor = end < 0 ? text.length() : end;
        atLineEnd = false;
        goalX = -1;
        lastEdit = EditKind.NONE;
        touch();
        reveal();
    }

    /**
     * Types text over the selection - a real newline arrives and stays one.
     *
     * @param value the text to insert
     */
    public void insert(String value) {
        int[] s = selection();
        replace(s[0], s[1], value, EditKind.OTHER);
    }

    /**
     * Deletes backwards: the selection, or one character before the caret.
     */
    public void deleteBackward() {
        int[] s = selection();
        if (s[0] != s[1]) {
            replace(s[0], s[1], "", EditKind.OTHER);
            return;
        }
        if (cursor <= 0) return;
        replace(before(cursor), cursor, "", EditKind.ERASING);
    }

    /**
     * Deletes forwards: the selection, or one character after the caret.
     */
    public void deleteForward() {
        int[] s = selection();
        if (s[0] != s[1]) {
            replace(s[0], s[1], "", EditKind.OTHER);
            return;
        }
        if (cursor >= text.length()) return;
        replace(cursor, after(cursor), "", EditKind.ERASING);
    }

    /**
     * Puts the selection on the clipboard.
     */
    public void copy() {
        TextFieldComponent.Clipboard clip = TextFieldComponent.clipboard();
        if (clip != null && hasSelection()) clip.set(selectedText());
    }

    /**
     * Moves the selection to the clipboard.
     */
    public void cut() {
        if (!hasSelection()) return;
        copy();
        // With a selection present, deleteBackward removes just that range as one undo step.
        deleteBackward();
    }

    /**
     * Pastes the clipboard over the selection, newlines and all.
     */
    public void paste() {
        TextFieldComponent.Clipboard clip = TextFieldComponent.clipboard();
        String value = clip == null ? null : clip.get();
        if (value != null && !value.isEmpty()) insert(value);
    }

    /**
     * Takes back the last run of edits.
     *
     * @return whether anything was undone
     */
    public boolean undo() {
        return restore(undo, redo);
    }

    /**
     * Takes back the last undo.
     *
     * @return whether anything was redone
     */
    public boolean redo() {
        return restore(redo, undo);
    }

    private boolean restore(ArrayDeque<Snapshot> from, ArrayDeque<Snapshot> to) {
        Snapshot state = from.pollLast();
        if (state == null) return false;
        // The current state goes on the opposite stack first, so undo and redo mirror each other.
        to.addLast(new Snapshot(text, cursor, anchor));
        text = state.text();
        cursor = state.cursor();
        anchor = state.anchor();
        atLineEnd = false;
        goalX = -1;
        dirty = true;
        lastEdit = EditKind.NONE;
        touch();
        reveal();
        fire();
        return true;
    }

    private void forgetHistory() {
        undo.clear();
        redo.clear();
        lastEdit = EditKind.NONE;
    }

    /**
     * The one rewrite every edit goes through: clipped to the length cap,
     * snapshotted into the undo stack unless it extends the edit before, and
     * cleared of the redo branch a new edit forfeits.
     */
    private void replace(int from, int to, String value, EditKind kind) {
        String added = clean(value);
        // The room left once the replaced range is gone. With a cap of 10, a text of 8 and 2
        // characters selected, room is 10 - 6 = 4.
        int room = maxLength - (text.length() - (to - from));
        added = clip(added, room);
        // Nothing to remove and nothing to insert. This also covers an insert the cap leaves no
        // room for.
        if (from == to && added.isEmpty()) return;
        String next = text.substring(0, from) + added + text.substring(to);
        // Replacing a range with identical text makes no undo step and fires no change.
        if (next.equals(text)) return;
        // Typing and erasing fold into the run before them while the kind stays the same. Any
        // other edit, or a change of kind, snapshots the state first. Caret moves set lastEdit to
        // NONE, so they end a run.
        if (kind == EditKind.OTHER || kind != lastEdit) {
            undo.addLast(new Snapshot(text, cursor, anchor));
            // On each push past UNDO_LIMIT the oldest state is dropped.
            if (undo.size() > UNDO_LIMIT) undo.removeFirst();
        }
        // A new edit forfeits whatever was undone.
        redo.clear();
        lastEdit = kind;
        text = next;
        // The caret ends after what arrived, with no selection.
        cursor = anchor = from + added.length();
        atLineEnd = false;
        goalX = -1;
        dirty = true;
        touch();
        reveal();
        fire();
    }

    private void fire() {
        if (onChange != null) onChange.accept(text);
    }

    /**
     * Lands the caret on a clamped index, with its line-end mark as asked.
     */
    private void place(int index, boolean extend, boolean lineEnd) {
        cursor = snap(index);
        if (!extend) anchor = cursor;
        atLineEnd = lineEnd;
        lastEdit = EditKind.NONE;
        touch();
        reveal();
    }

    private void touch() {
        caretSince = clock().getAsLong();
    }

    /**
     * Moves the view the least that brings the caret's line on screen.
     */
    private void reveal() {
        layout();
        int top = lineOf(cursor) * LINE_HEIGHT;
        int view = viewHeight();
        if (top < scroll()) setScroll(top);
        else if (top + LINE_HEIGHT > scroll() + view) setScroll(top + LINE_HEIGHT - view);
    }

    /**
     * Keeps the characters that belong in the text: newlines are normalised
     * to lf, a tab becomes four spaces when the filter accepts a space, other
     * controls and the section sign are dropped, and the filter has the rest.
     */
    private String clean(String raw) {
        StringBuilder out = new StringBuilder(raw.length());
        int i = 0;
        while (i < raw.length()) {
            int c = raw.codePointAt(i);
            i += Character.charCount(c);
            if (c == '\r') {
                // A CR LF pair becomes one newline, and a lone CR becomes one too.
                if (i < raw.length() && raw.charAt(i) == '\n') i++;
                out.append('\n');
            } else if (c == '\n') {
                out.append('\n');
            } else if (c == '\t') {
                // The four spaces are not tested again one by one.
                if (filter.test(' ')) out.append("    ");
            } else if (allowed(c)) {
                out.appendCodePoint(c);
            }
        }
        return out.toString();
    }

    private boolean allowed(int c) {
        // Below 32, and 127, are control characters.
        return c >= 32 && c != 127 && c != SECTION_SIGN && filter.test(c);
    }

    /**
     * Cuts a string to a length cap.
     */
    private static String clip(String value, int max) {
        return Texts.clip(value, max);
    }

    /**
     * Clamps an index into the text, stepping off the middle of a pair.
     */
    private int snap(int index) {
        int at = Math.max(0, Math.min(index, text.length()));
        if (at > 0 && at < text.length() && Character.isLowSurrogate(text.charAt(at))
                && Character.isHighSurrogate(text.charAt(at - 1))) {
            at--;
        }
        return at;
    }

    /**
     * The index one code point before this one - a surrogate pair is one
     * stop.
     */
    private int before(int index) {
        return index <= 0 ? 0 : text.offsetByCodePoints(index, -1);
    }

    private int after(int index) {
        return index >= text.length() ? text.length() : text.offsetByCodePoints(index, 1);
    }

    /**
     * Codes: 0 newline, 1 other whitespace, 2 word character, 3 symbol. The order matters, since
     * wordLeft and wordRight skip anything at or below 1.
     */
    private static int kind(int c) {
        if (c == '\n') return 0;
        if (Character.isWhitespace(c)) return 1;
        return Character.isLetterOrDigit(c) || c == '_' ? 2 : 3;
    }

    /**
     * The run under an index: a word, a run of spaces or a run of symbols -
     * or nothing on a blank line.
     *
     * @param index the position to look at
     * @return {start, end}
     */
    private int[] wordAt(int index) {
        if (text.isEmpty()) return new int[]{0, 0};
        int at = index;
        if (at == text.length() || text.charAt(at) == '\n') {
            // At the end of the text or of a line, look at the character
            // before it; a blank line has none.
            if (at == 0 || text.charAt(at - 1) == '\n') return new int[]{at, at};
            at = before(at);
        } else if (at > 0 && kind(text.codePointAt(at)) != 2 && kind(text.codePointBefore(at)) == 2) {
            at = before(at);
        }
        int k = kind(text.codePointAt(at));
        int start = at;
        while (start > 0 && kind(text.codePointBefore(start)) == k) start = before(start);
        int end = at;
        while (end < text.length() && kind(text.codePointAt(end)) == k) end = after(end);
        return new int[]{start, end};
    }

    /**
     * The word left of an index, over the blanks separating it.
     */
    private int wordLeft(int index) {
        int at = index;
        while (at > 0 && kind(text.codePointBefore(at)) <= 1) at = before(at);
        if (at == 0) return 0;
        int k = kind(text.codePointBefore(at));
        while (at > 0 && kind(text.codePointBefore(at)) == k) at = before(at);
        return at;
    }

    /**
     * The word right of an index, over the blanks separating it.
     */
    private int wordRight(int index) {
        int at = index;
        while (at < text.length() && kind(text.codePointAt(at)) <= 1) at = after(at);
        if (at == text.length()) return at;
        int k = kind(text.codePointAt(at));
        while (at < text.length() && kind(text.codePointAt(at)) == k) at = after(at);
        return at;
    }

    private int textWidth() {
        // At least one pixel, so wrapping always has a positive width.
        return Math.max(1, w - PAD_X * 2 - GUTTER);
    }

    private int viewHeight() {
        return Math.max(LINE_HEIGHT, h - PAD_Y * 2);
    }

    /**
     * Builds the line table, once per text, width and font.
     */
    private void layout() {
        int width = textWidth();
        Object font = TextMeasure.font();
        // The font is compared by identity; any other font object forces a rebuild.
        if (!dirty && width == layoutWidth && font == layoutFont) return;
        dirty = false;
        layoutWidth = width;
        layoutFont = font;
        lineCount = 0;
        int from = 0;
        // Every real line yields at least one wrapped line. An empty text gives one line [0, 0],
        // and a trailing newline gives an empty last line.
        while (true) {
            int newline = text.indexOf('\n', from);
            int end = newline < 0 ? text.length() : newline;
            wrapLine(from, end, width);
            if (newline < 0) break;
            from = newline + 1;
        }
    }

    /**
     * Wraps one real line: after a space where the words fit, and a word
     * that fits no line by characters.
     */
    private void wrapLine(int from, int end, int width) {
        int start = from;
        while (true) {
            int fit = fit(start, end, width);
            if (fit >= end) {
                addLine(start, end);
                return;
            }
            int cut = breakAt(start, fit);
            if (cut >= end) {
                addLine(start, end);
                return;
            }
            addLine(start, cut);
            start = cut;
        }
    }

    private void addLine(int start, int end) {
        // Capacity starts at 8, so doubling never stays at zero.
        if (lineCount == starts.length) {
            starts = Arrays.copyOf(starts, lineCount * 2);
            ends = Arrays.copyOf(ends, lineCount * 2);
        }
        starts[lineCount] = start;
        ends[lineCount] = end;
        lineCount++;
    }

    /**
     * The end of the longest prefix of [start, end) that fits the width.
     */
    private int fit(int start, int end, int width) {
        int lo = start;
        // The search looks no further than width characters past start. The long cast keeps start
        // + width from overflowing.
        int hi = (int) Math.min(end, (long) start + width);
        while (lo < hi) {
            // The upper midpoint makes lo = mid always move, so the loop ends. The unsigned shift
            // keeps the sum from going negative.
            int mid = (lo + hi + 1) >>> 1;
            if (TextMeasure.width(text.substring(start, mid)) <= width) lo = mid;
            else hi = mid - 1;
        }
        // A cut inside a surrogate pair steps back to the pair's start.
        return snap(lo);
    }

    /**
     * Where an overflowing line breaks: just past a space the width still
     * holds, else by characters - always at least one.
     */
    private int breakAt(int start, int fit) {
        // Here fit is below end, so this index lies in the line. A space right at the cut stays at
        // the end of this line, and the next line starts on the word.
        if (text.charAt(fit) == ' ') return fit + 1;
        // The scan stops above start, so a cut never lands at start and every wrapped line holds
        // at least one character.
        for (int i = fit - 1; i > start; i--) {
            if (text.charAt(i) == ' ') return i + 1;
        }
        // With no space to break at, the line is cut by characters. If not even one character
        // fits, one code point goes alone, so the wrap loop still advances.
        return fit > start ? fit : after(start);
    }

    /**
     * The line an index falls on: starts ascend, so the latest one at or
     * before it - but an index at a seam is the next line's first character,
     * unless the caret was put at the end of this one holding the same index.
     */
    private int lineOf(int index) {
        int lo = 0;
        int hi = lineCount - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (starts[mid] <= index) lo = mid;
            else hi = mid - 1;
        }
        // The seam exception applies only to the caret's own index. It also needs the caret marked
        // as riding the end of the previous line.
        if (atLineEnd && index == cursor && lo > 0 && starts[lo] == index && ends[lo - 1] == index) {
            return lo - 1;
        }
        return lo;
    }

    /**
     * Whether the index is a line's end at a wrap seam rather than at a real
     * break.
     */
    private boolean endsWrapped(int line, int index) {
        // At a real newline the next line starts one past the break, so this is false there.
        return index == ends[line] && line + 1 < lineCount && starts[line + 1] == index;
    }

    /**
     * The x a column holds on its line, measured the way the text draws.
     */
    private int offsetOn(int line, int index) {
        int to = Math.max(starts[line], Math.min(index, ends[line]));
        return TextMeasure.width(text.substring(starts[line], to));
    }

    /**
     * The nearest column on a line to an x.
     */
    private int indexOn(int line, int offset) {
        int at = starts[line];
        int left = 0;
        while (at < ends[line]) {
            int next = after(at);
            int right = TextMeasure.width(text.substring(starts[line], next));
            // Rounds to the nearer side of each character. For a character spanning 10 to 16
            // pixels, the midpoint is (10 + 16 + 1) / 2 = 13: an x of 12 lands before it and 13
            // after.
            if (offset < (left + right + 1) / 2) return at;
            at = next;
            left = right;
        }
        return ends[line];
    }

    /**
     * The nearest line to a mouse y, clamped past the edges so a drag
     * beyond the view reaches the first and last lines.
     */
    private int lineAtY(double my) {
        // Floor, not truncation, so a y above the text gives a negative line before the clamp.
        int line = (int) Math.floor((my - (y + PAD_Y) + scroll()) / (double) LINE_HEIGHT);
        return Math.max(0, Math.min(lineCount - 1, line));
    }

    /**
     * Puts the caret where a mouse position stands, the scroll folded in.
     */
    private void placeAt(double mx, double my, boolean extend) {
        layout();
        int line = lineAtY(my);
        int index = indexOn(line, (int) Math.round(mx) - (x + PAD_X));
        goalX = -1;
        place(index, extend, endsWrapped(line, index));
    }

    /**
     * @return the scroll bar's left edge
     */
    private int barX() {
        return ScrollBar.wellX(frame, x, w);
    }

    /**
     * @return the top of the bar's well
     */
    private int trackY() {
        return y + 2;
    }

    private int trackH() {
        return Math.max(1, h - 4);
    }

    /**
     * Whether a mouse x stands on the scroll bar, when there is anything to
     * scroll.
     */
    private boolean overBar(double mx) {
        return maxScroll() > 0 && mx >= barX();
    }

    /**
     * Drags the bar's knob, snapping the view to whole lines except at the
     * bottom.
     */
    private void dragBar(double my) {
        bar.drag(my);
        if (bar.offset() < bar.max()) {
            // Rounds to the nearest whole line: an offset of 24 becomes 20 and 25 becomes 30. The
            // bottom is left alone, since max need not be a multiple of LINE_HEIGHT.
            bar.offset((bar.offset() + LINE_HEIGHT / 2) / LINE_HEIGHT * LINE_HEIGHT);
        }
    }

    @Override
    protected boolean takesFocus() {
        return visible() && active();
    }

    @Override
    protected boolean navigable() {
        return visible() && active();
    }

    /**
     * Keys are captured while the field is active.
     */
    @Override
    protected boolean capturesKeys() {
        return active();
    }

    /**
     * Takes ctrl+z (undo), ctrl+shift+z and ctrl+y (redo) while focused; any
     * other key is declined.
     */
    @Override
    public boolean keyCaptured(KeyPress press) {
        if (!focused() || !active() || press.kind() != KeyPress.Kind.KEY) return false;
        if (!heldKeys().ctrl()) return false;
        boolean shift = heldKeys().shift();
        if (press.code() == RAW_Z) {
            if (shift) redo(); else undo();
            return true;
        }
        if (press.code() == RAW_Y && !shift) {
            redo();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!visible() || !active() || button != 0 || !isOver(mx, my)) return false;
        layout();
        if (overBar(mx)) {
            bar.press(mx, my, barX(), trackY(), trackH());
            drag = Drag.BAR;
            return true;
        }
        // A fast click near the last one counts up, cycling through one, two
        // and three clicks.
        long now = clock().getAsLong();
        boolean again = now - lastClickAt <= DOUBLE_CLICK_MS
                && Math.abs(mx - lastClickX) <= CLICK_SLOP
                && Math.abs(my - lastClickY) <= CLICK_SLOP;
        // Counts 1, 2, 3, then back to 1.
        clickCount = again ? clickCount % 3 + 1 : 1;
        lastClickAt = now;
        lastClickX = (int) Math.round(mx);
        lastClickY = (int) Math.round(my);
        dragLastX = lastClickX;
        dragLastY = lastClickY;
        if (clickCount == 1) {
            placeAt(mx, my, heldKeys().shift());
            drag = Drag.CHARS;
        } else {
            placeAt(mx, my, false);
            if (clickCount == 2) {
                selectWord(cursor);
                wordStart = anchor;
                wordEnd = cursor;
                drag = Drag.WORDS;
            } else {
                selectLine(cursor);
                drag = Drag.LINES;
            }
        }
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (drag == Drag.NONE || button != 0) return false;
        if (drag == Drag.BAR) {
            dragBar(my);
            return true;
        }
        dragLastX = (int) Math.round(mx);
        dragLastY = (int) Math.round(my);
        extendDrag();
        return true;
    }

    /**
     * Grows the live drag's selection to the latest mouse position - by
     * characters, or by whole words after a double click.
     */
    private void extendDrag() {
        // Clamp to one line past the top and bottom, so a mouse beyond the
        // view scrolls it a line at a time.
        int top = y + PAD_Y;
        int clamped = Math.max(top - LINE_HEIGHT, Math.min(y + h - PAD_Y + LINE_HEIGHT - 1, dragLastY));
        if (drag == Drag.CHARS) {
            placeAt(dragLastX, clamped, true);
        } else if (drag == Drag.WORDS) {
            placeAt(dragLastX, clamped, false);
            int[] word = wordAt(cursor);
            // The word under the caret reaches past where the first word began, so the drag runs
            // forward from it.
            if (word[1] > wordStart && cursor >= wordStart) {
                // Over or after: keep the word first clicked, reach through
                // the one under the caret.
                anchor = wordStart;
                cursor = Math.max(word[1], wordEnd);
            } else {
                // Dragging backward anchors at the first word's end so that word stays selected.
                anchor = wordEnd;
                cursor = Math.min(word[0], wordStart);
            }
            atLineEnd = false;
            reveal();
        }
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (drag == Drag.NONE || button != 0) return false;
        drag = Drag.NONE;
        bar.release();
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        // While a selection drag rests above or below the text, keep
        // extending it so the view keeps scrolling.
        if ((drag == Drag.CHARS || drag == Drag.WORDS)
                && (dragLastY < y + PAD_Y || dragLastY >= y + h - PAD_Y)) {
            extendDrag();
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        if (!visible() || !isOver(mx, my)) return false;
        maxScroll();
        return bar.wheel(amount, LINE_HEIGHT);
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        if (!focused() || !active()) return false;
        boolean ctrl = heldKeys().ctrl();
        switch (key) {
            case LEFT -> moveSideways(false, shift, ctrl);
            case RIGHT -> moveSideways(true, shift, ctrl);
            case UP -> moveLine(-1, shift);
            case DOWN -> moveLine(1, shift);
            case HOME -> {
                if (ctrl) moveCursor(0, shift); else moveHome(shift);
            }
            case END -> {
                if (ctrl) moveCursor(text.length(), shift); else moveEnd(shift);
            }
            case BACKSPACE -> {
                // Each word removed with ctrl is its own undo step.
                if (ctrl && !hasSelection()) replace(wordLeft(cursor), cursor, "", EditKind.OTHER);
                else deleteBackward();
            }
            case DELETE -> {
                if (ctrl && !hasSelection()) replace(cursor, wordRight(cursor), "", EditKind.OTHER);
                else deleteForward();
            }
            case ENTER -> insert("\n");
            case SELECT_ALL -> selectAll();
            case COPY -> copy();
            case CUT -> cut();
            case PASTE -> paste();
            // Claimed without doing anything; the space itself is inserted by charTyped.
            case SPACE -> { }
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * The left-right keys, which first collapse a selection to the side they
     * face.
     */
    private void moveSideways(boolean forward, boolean shift, boolean ctrl) {
        goalX = -1;
        if (hasSelection() && !shift && !ctrl) {
            int[] s = selection();
            place(forward ? s[1] : s[0], false, false);
        } else if (ctrl) {
            place(forward ? wordRight(cursor) : wordLeft(cursor), shift, false);
        } else if (forward && atLineEnd) {
            place(cursor, shift, false); // from the end of a wrapped line to the start of the next
        } else {
            place(forward ? after(cursor) : before(cursor), shift, false);
        }
    }

    @Override
    public boolean charTyped(int codePoint) {
        if (!focused() || !active()) return false;
        // A typed line feed or carriage return inserts a newline.
        if (codePoint == '\n' || codePoint == '\r') {
            insert("\n");
            return true;
        }
        if (allowed(codePoint)) {
            int[] s = selection();
            replace(s[0], s[1], new String(Character.toChars(codePoint)),
                    s[0] == s[1] ? EditKind.TYPING : EditKind.OTHER);
        }
        // A rejected character is still consumed.
        return true;
    }

    @Incubating
    public TextAreaComponent invalid(String... message) {
        markInvalid(message);
        return this;
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        Palette p = theme.palette();
        frame = theme.frame();
        boolean live = focused() && active();
        frame.field(d, p, x, y, w, h, live);

        maxScroll();
        int scroll = scroll();
        int left = x + PAD_X;
        int top = y + PAD_Y;
        int color = active() ? frame.fieldText(p) : p.disabledText();

        d.scissor(x + 1, top - 1, barX(), y + h - PAD_Y);
        if (text.isEmpty()) {
            drawPlaceholder(d, frame.fieldHint(p), left, top);
        } else {
            // Only the lines the scroll window touches are drawn.
            int first = Math.max(0, scroll / LINE_HEIGHT);
            int last = Math.min(lineCount - 1,
                    (scroll + viewHeight()) / LINE_HEIGHT);
            for (int line = first; line <= last; line++) {
                int ty = top + line * LINE_HEIGHT - scroll;
                if (!lineCut(ty, top)) {
                    drawLine(d, p, line, left, ty, color, live);
                }
            }
        }
        if (live && caretShown()) {
            int line = lineOf(cursor);
            // Trailing spaces at a wrap can measure past the text width; the caret is held inside
            // it.
            int cx = Math.min(left + offsetOn(line, cursor), left + textWidth());
            int cy = top + line * LINE_HEIGHT - scroll;
            if (!lineCut(cy, top)) {
                d.fill(cx - 1, cy - 1, cx, cy + 9, frame.fieldText(p));
            }
        }
        d.endScissor();

        if (maxScroll() > 0) {
            if (RowLook.barFits(w, h, GUTTER)) {
                bar.draw(d, theme, barX(), trackY(), trackH(),
                        active() && hovered && mx >= barX());
                if (!active()) RowLook.dimBar(d, p, barX(), trackY(), GUTTER, trackH());
            }
        }
    }

    /**
     * Whether a line of text at this y is cut by the text area's edges.
     */
    private boolean lineCut(int lineY, int top) {
        return RowLook.textCut(lineY, 8, top, h - 8);
    }

    /**
     * The placeholder, wrapped to the width and cached per width, font and
     * text.
     */
    private void drawPlaceholder(Draw d, int color, int left, int top) {
        int room = textWidth();
        if (room != hintRoom || hintFont != TextMeasure.fontGeneration() || !placeholder.equals(hintText)) {
            hintRoom = room;
            hintFont = TextMeasure.fontGeneration();
            hintText = placeholder;
            hintLines = TextMeasure.wrapAll(placeholder, room);
        }
        List<String> lines = hintLines;
        // Only the lines that fit the view are drawn.
        int fits = viewHeight() / LINE_HEIGHT;
        for (int i = 0; i < lines.size() && i < fits; i++) {
            d.text(lines.get(i), left, top + i * LINE_HEIGHT, color);
        }
    }

    private void drawLine(Draw d, Palette p, int line, int left, int ty, int color, boolean live) {
        int start = starts[line];
        int end = ends[line];
        int[] s = selection();
        int from = Math.max(s[0], start);
        int to = Math.min(s[1], end);
        // The selection runs over the real newline ending this line, which gets a
        // NEWLINE_MARK-wide fill.
        boolean takesLineEnd = s[0] <= end && s[1] > end && end < text.length() && text.charAt(end) == '\n';
        // Only a focused, active field shows its selection.
        boolean inLine = live && s[0] != s[1] && (from < to || takesLineEnd);
        if (!inLine) {
            d.text(text.substring(start, end), left, ty, color);
            return;
        }
        int a = left + TextMeasure.width(text.substring(start, from));
        int b = a + TextMeasure.width(text.substring(from, to));
        d.fill(a, ty - 1, b + (takesLineEnd ? NEWLINE_MARK : 0), ty + 9, p.primary());
        if (from > start) d.text(text.substring(start, from), left, ty, color);
        if (to > from) d.text(text.substring(from, to), a, ty, p.primaryText());
        if (end > to) d.text(text.substring(to, end), b, ty, color);
    }

    private boolean caretShown() {
        if (reducedMotion()) return true;
        long since = clock().getAsLong() - caretSince;
        // A clock that has stepped back shows the caret. Otherwise it blinks 500 ms on and 500 ms
        // off.
        return since < 0 || since % 1000 < 500;
    }
}
