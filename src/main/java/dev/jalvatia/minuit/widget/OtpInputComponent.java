package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntPredicate;

/**
 * A row of separate one-character inputs for verification and invite codes. Typing fills the slot at the
 * caret and moves on; pasting fills from the caret and stops at the configured length.
 * The value is one string. Keyboard:
 * {@code Left / Right / Home / End} move the caret without changing typed content; an accepted
 * character fills the slot at the caret. {@code Backspace / Delete} delete at the caret.
 * {@code Ctrl-A} marks all filled slots; the next typed or pasted character replaces them.
 *
 * <pre>{@code
 * new OtpInputComponent(box, 8, value -> {})
 *     .alphanumeric()
 *     .groupEvery(4)
 *     .onComplete(code -> verify(code));
 * }</pre>
 */
public class OtpInputComponent extends BaseComponent {
    private static final int GAP = 2;
    private static final int GROUP_GAP = 9;
    private static final int DASH_W = 3;
    private static final int MIN_BOX = 7;
    private static final int MASK_DOT = 3;
    private static final int MAX_LENGTH = 32;
    private static final int MARK_ALPHA = 0x80;

    private final int length;
    private final Consumer<String> onChange;
    /**
     * Slots 0..count-1 are filled with no holes, because writes start at a caret that never passes
     * count. Entries at or beyond count may still hold old strings and are never read.
     */
    private final String[] cells;
    private int count;
    /**
     * Kept within 0..caretEnd(), so it sits on a filled slot or on the first open one.
     */
    private int caret;
    private boolean allMarked;
    private long caretSince;
    private IntPredicate filter = c -> c >= '0' && c <= '9';
    private boolean mask;
    private boolean upper;
    private int groupEvery;
    private Consumer<String> onComplete;
    /**
     * The complete value onComplete last fired for, or null while any slot is open.
     */
    private String lastComplete;
    private String value = "";

    public OtpInputComponent(Box box, int length, Consumer<String> onChange) {
        super(box);
        // Clamped to 1..32, so 0 becomes 1 and 50 becomes 32; at least one slot keeps caretEnd()
        // and every cells index non-negative.
        this.length = Math.max(1, Math.min(MAX_LENGTH, length));
        this.cells = new String[this.length];
        this.onChange = onChange;
    }

    /**
     * Replaces the accepted-character rule. Digits are the default, and rejected characters are ignored.
     * A {@code null} predicate accepts every character.
     */
    public OtpInputComponent filter(IntPredicate filter) {
        this.filter = filter == null ? c -> true : filter;
        return this;
    }

    /** Accepts ASCII letters and digits and turns on uppercasing. */
    public OtpInputComponent alphanumeric() {
        upper = true;
        return filter(c -> Character.isLetterOrDigit(c) && c < 0x80);
    }

    /** Uppercases accepted letters; applies automatically in {@link #alphanumeric()}. */
    public OtpInputComponent uppercase(boolean upper) {
        this.upper = upper;
        return this;
    }

    /** Shows a filled, square dot instead of the typed character. */
    public OtpInputComponent mask(boolean mask) {
        this.mask = mask;
        return this;
    }

    /** Repeats a wider gap after every group; zero renders one contiguous row. */
    public OtpInputComponent groupEvery(int groupEvery) {
        this.groupEvery = Math.max(0, groupEvery);
        return this;
    }

    /** Called once each time every slot becomes filled; editing below length allows another call. */
    public OtpInputComponent onComplete(Consumer<String> onComplete) {
        this.onComplete = onComplete;
        return this;
    }

    /** Marks the widget invalid with the given messages. */
    @Incubating
    public OtpInputComponent invalid(String... message) {
        markInvalid(message);
        return this;
    }

    /** Marks the widget invalid. */
    public OtpInputComponent invalid(boolean invalid) {
        markInvalid(invalid);
        return this;
    }

    /** Returns whether the component should draw the invalid state. */
    public boolean invalid() {
        return markedInvalid();
    }

    @Override
    public OtpInputComponent active(boolean active) {
        super.active(active);
        return this;
    }

    /** Sets the hover text. */
    @Override
    public OtpInputComponent tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    public String value() {
        return value;
    }

    /**
     * Sets or clears the value, dropping rejected characters and any beyond the length, without firing
     * callbacks, and moves the caret to the end.
     */
    public void setValue(String text) {
        count = 0;
        caret = 0;
        allMarked = false;
        if (text != null) {
            fill(text);
        }
        rebuildValue();
        // Recording a loaded complete value here means a later edit that leaves the same value
        // does not fire onComplete.
        lastComplete = complete() ? value : null;
        caret = caretEnd();
    }

    /** Clears every slot and the marked state without firing callbacks. */
    public void clear() {
        setValue("");
    }

    public int length() {
        return length;
    }

    /** Reports whether every slot is filled. */
    public boolean complete() {
        return count == length;
    }

    int caret() {
        return caret;
    }

    /** Reports whether the next typed value or clipboard text will replace every filled slot. */
    public boolean allMarked() {
        return allMarked;
    }

    /** Returns the box of one slot. */
    Box cellBox(int index) {
        return new Box("cell" + index, cellX(index), y, boxW(), h);
    }

    private int caretEnd() {
        // When every slot is filled the caret stays on the last slot, so typing overwrites it:
        // with length 6 and count 6 this is 5.
        return Math.min(count, length - 1);
    }

    private void rebuildValue() {
        StringBuilder out = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            out.append(cells[i]);
        }
        value = out.toString();
    }

    private String cellOf(int codePoint) {
        // A supplementary code point becomes two chars in one cell, so value().length() can exceed
        // count.
        String cell = new String(Character.toChars(codePoint));
        // Locale.ROOT keeps the result independent of the default locale. Uppercasing can turn one
        // letter into several chars, so a cell may hold more than one char.
        return upper ? cell.toUpperCase(Locale.ROOT) : cell;
    }

    /** Writes from the caret, skipping rejected chars; stops at length. Returns how many landed. */
    private int fill(String text) {
        // Walks code points so a surrogate pair is never split across two slots.
        int[] points = text.codePoints().toArray();
        int at = caret;
        int taken = 0;
        for (int point : points) {
            // Input past the last slot is dropped. Rejected characters are skipped without using
            // up a slot.
            if (at >= length) {
                break;
            }
            if (filter.test(point)) {
                cells[at] = cellOf(point);
                at++;
                taken++;
            }
        }
        // Overwriting inside the filled run keeps count, and writing past it extends count.
        count = Math.max(count, at);
        caret = Math.min(at, length - 1);
        return taken;
    }

    private void changed() {
        rebuildValue();
        caretSince = clock().getAsLong();
        if (onChange != null) {
            onChange.accept(value);
        }
        // onComplete fires once per distinct complete value. Dropping below length resets
        // lastComplete, so completing the same code again fires again.
        if (complete()) {
            if (!value.equals(lastComplete)) {
                lastComplete = value;
                if (onComplete != null) {
                    onComplete.accept(value);
                }
            }
        } else {
            lastComplete = null;
        }
    }

    /**
     * Precondition: index < count. Later slots shift left, so the filled run stays contiguous.
     */
    private void removeAt(int index) {
        for (int i = index; i < count - 1; i++) {
            cells[i] = cells[i + 1];
        }
        count--;
        cells[count] = null;
    }

    private void moveCaret(int to) {
        allMarked = false;
        caret = Math.max(0, Math.min(caretEnd(), to));
        caretSince = clock().getAsLong();
    }

    private void clearAll() {
        count = 0;
        caret = 0;
        allMarked = false;
    }

    private void backspace() {
        if (allMarked) {
            clearAll();
            changed();
        } else if (caret < count) {
            removeAt(caret);
            // When the last filled slot is removed, the caret is pulled back to caretEnd().
            caret = Math.min(caret, caretEnd());
            changed();
        } else if (caret > 0) {
            caret--;
            removeAt(caret);
            changed();
        }
    }

    private void delete() {
        if (allMarked) {
            clearAll();
            changed();
        } else if (caret < count) {
            removeAt(caret);
            caret = Math.min(caret, caretEnd());
            changed();
        }
    }

    private void paste() {
        TextFieldComponent.Clipboard clip = TextFieldComponent.clipboard();
        String text = clip == null ? null : clip.get();
        if (text == null || text.isEmpty()) {
            return; // Nothing on the clipboard, nothing to do.
        }
        if (allMarked) {
            // A marked paste where nothing is accepted puts the old slots back. The marking stays
            // cleared.
            String[] saved = cells.clone();
            int savedCount = count;
            clearAll();
            if (fill(text) == 0) {
                System.arraycopy(saved, 0, cells, 0, saved.length);
                count = savedCount;
                caret = caretEnd();
                return;
            }
        } else if (fill(text) == 0) {
            return; // Text arrived but nothing landed, so there is nothing to play or change.
        }
        click();
        changed();
    }

    private int groups() {
        // Number of wide gaps. Length 8 with groups of 4 gives 7 / 4 = 1, and length 6 with groups
        // of 2 gives 2. A group size of the whole length or more gives none.
        return groupEvery > 0 && groupEvery < length ? (length - 1) / groupEvery : 0;
    }

    private int boxW() {
        // Example: w 100, length 8, groups of 4 gives room 100 - 6*2 - 9 = 79, so each slot is 79
        // / 8 = 9 wide unless h is smaller.
        int room = w - (length - 1 - groups()) * GAP - groups() * GROUP_GAP;
        return Math.max(0, Math.min(h, room / length)); // a full-height square at most
    }

    /** Shared geometry for drawing, hit-testing and focus. */
    private int cellX(int index) {
        int boxW = boxW();
        // Index 4 with groups of 4 has one wide gap before it, so with boxW 9 it starts at x + 36
        // + 3*2 + 9 = x + 51.
        int groupsBefore = groupEvery > 0 && groupEvery < length ? index / groupEvery : 0;
        return x + index * boxW + (index - groupsBefore) * GAP + groupsBefore * GROUP_GAP;
    }

    private int cellAt(double mx) {
        int boxW = boxW();
        for (int i = 0; i < length; i++) {
            // The gap after a slot counts as that slot. A click left of the row maps to slot 0 and
            // a click past the end maps to the last slot.
            int next = i == length - 1 ? cellX(i) + boxW : cellX(i + 1);
            if (mx < next) {
                return i;
            }
        }
        return length - 1;
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        Palette p = t.palette();
        FrameStyle frame = t.frame();
        int boxW = boxW();
        boolean live = focused() && active();
        // Below this width the row collapses into one plain field. A masked value shows no text.
        if (boxW < MIN_BOX) { // Too narrow or short for a box per slot.
            frame.field(d, p, x, y, w, h, live);
            if (h >= 8 && w > 4) {
                d.textFit(mask ? "" : value, x + 2, RowLook.textY(y, h), w - 4,
                        active() ? frame.fieldText(p) : FormLook.fieldDisabled(p, frame));
            }
            return;
        }

        int ink = !active() ? FormLook.fieldDisabled(p, frame) : frame.fieldText(p);
        for (int i = 0; i < length; i++) {
            int cx = cellX(i);
            boolean here = live && (i == caret || allMarked);
            frame.field(d, p, cx, y, boxW, h, here);
            if (allMarked && live && i < count) {
                d.fill(cx + 2, y + 2, cx + boxW - 2, y + h - 2,
                        Shapes.alpha(p.primary(), MARK_ALPHA));
            }
            if (i < count) {
                drawCell(d, i, cx, boxW, ink);
            } else if (live && i == caret && !allMarked
                    && FormLook.caretShown(caretSince) && h >= 8) {
                int mid = cx + boxW / 2;
                d.fill(mid, RowLook.textY(y, h) - 1, mid + 1, RowLook.textY(y, h) + 8, ink);
            }
            if (groupEvery > 0 && groupEvery < length && i < length - 1 && (i + 1) % groupEvery == 0) {
                // The dash starts DASH_W into the gap and is DASH_W wide, so it sits centred in
                // the 9-pixel group gap. No dash is drawn after the last slot.
                int dashX = cx + boxW + DASH_W;
                d.fill(dashX, y + h / 2, dashX + DASH_W, y + h / 2 + 1,
                        active() ? Ink.soft(p, FormLook.surface(p)) : p.disabledText());
            }
        }
    }

    @Override
    void drawInvalid(Draw d, Theme t) {
        int boxW = boxW();
        if (boxW < MIN_BOX) {
            super.drawInvalid(d, t);
            return;
        }
        for (int i = 0; i < length; i++) {
            FormLook.invalidRing(d, t, cellX(i), y, boxW, h);
        }
    }

    private void drawCell(Draw d, int index, int cx, int boxW, int ink) {
        if (mask) {
            int side = MASK_DOT;
            d.fill(cx + (boxW - side) / 2, y + (h - side) / 2,
                    cx + (boxW - side) / 2 + side, y + (h - side) / 2 + side, ink);
            return;
        }
        if (h < 8) {
            return;
        }
        String cell = cells[index];
        int width = d.width(cell) - 1;
        d.text(cell, cx + (boxW - width + 1) / 2, RowLook.textY(y, h), ink);
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        return isOver(mx, my) ? tooltipLines() : null;
    }

    @Override
    protected boolean takesFocus() {
        return visible() && active();
    }

    /** Navigable only once the bounds have settled. */
    @Override
    protected boolean navigable() {
        return visible() && active() && settled();
    }

    @Override
    protected Box focusBox() {
        // Covers the first slot through the end of the last one, leaving out any spare width on
        // the right.
        return boxW() < MIN_BOX ? super.focusBox()
                : new Box(box().name(), x, y, cellX(length - 1) + boxW() - x, h);
    }

    /** Entering the field puts the caret on the first open slot and clears the marked state. */
    @Override
    protected void enter(boolean forward) {
        moveCaret(caretEnd());
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (visible() && active() && button == 0 && isOver(mx, my)) {
            moveCaret(cellAt(mx));
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        if (!visible() || !active()) {
            return false;
        }
        switch (key) {
            // When all slots are marked, Left jumps to the first slot and Right to the end, and
            // either key clears the marking.
            case LEFT -> moveCaret(allMarked ? 0 : caret - 1);
            case RIGHT -> moveCaret(allMarked ? caretEnd() : caret + 1);
            case HOME -> moveCaret(0);
            case END -> moveCaret(caretEnd());
            case BACKSPACE -> backspace();
            case DELETE -> delete();
            // With no filled slots nothing is marked.
            case SELECT_ALL -> allMarked = count > 0;
            case PASTE -> paste();
            case COPY -> copy(false);
            case CUT -> copy(true);
            // Space is consumed without acting on the field.
            case SPACE -> {
                return true;
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private void copy(boolean cut) {
        TextFieldComponent.Clipboard clip = TextFieldComponent.clipboard();
        if (clip != null && count > 0) {
            clip.set(value);
        }
        // Copy and cut do nothing when no slot is filled.
        if (cut && count > 0) {
            clearAll();
            changed();
        }
    }

    @Override
    public boolean charTyped(int codePoint) {
        if (!visible() || !active()) {
            return false;
        }
        if (!filter.test(codePoint)) {
            // A rejected character is still consumed, so it does not reach other handlers.
            return true;
        }
        if (allMarked) {
            // clearAll() resets the caret to 0, so the typed character goes into the first slot.
            clearAll();
        }
        // The caret is always below length, so this index is valid. Typing on a filled slot
        // overwrites it without changing count.
        cells[caret] = cellOf(codePoint);
        count = Math.max(count, caret + 1);
        caret = Math.min(caret + 1, length - 1);
        changed();
        return true;
    }
}
