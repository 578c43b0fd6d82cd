package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.internal.Maths;
import dev.jalvatia.minuit.internal.Texts;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Supplier;

/**
 * A single-line text input. Type, edit and navigate with the usual keys (arrows, home/end, select-all,
 * copy/cut/paste through the {@link Clipboard}, shift-selection), drag the mouse or shift+arrows to select,
 * and press Enter to submit.
 *
 * <p>The cursor blinks (steady under {@linkplain BaseComponent#reducedMotion reduced motion}) and the view
 * scrolls horizontally to keep it visible. The clipboard is pluggable (defaulting to an in-process string)
 * for hosts that wire in the system clipboard.
 */
public class TextFieldComponent extends BaseComponent {
    /** The clipboard copy, cut and paste act through, pluggable so hosts can wire in the OS clipboard. */
    public interface Clipboard {
        String get();
        void set(String text);
    }

    /** The active clipboard; an in-process buffer by default. */
    private static volatile Clipboard clipboard = new Clipboard() {
        private String text = "";

        @Override public String get() {
            return this.text;
        }

        @Override public void set(String text) {
            this.text = text;
        }
    };

    /** The clipboard copy, cut and paste act through — an in-process buffer until a host replaces it. */
    public static Clipboard clipboard() {
        return clipboard;
    }

    /** Installs the clipboard copy, cut and paste act through, e.g. the system one. */
    public static void clipboard(Clipboard c) {
        clipboard = c;
    }

    private static final int PAD = 4;

    /** The default leading-icon slot and the gap after it; {@code iconSize} may grow the slot. */
    private static final int ICON = 9;
    private static final int ICON_GAP = 3;

    private final Consumer<String> onChange;
    private String text;
    private String placeholder = "";

    /** The length of each blink phase; the cursor shows for one phase and hides for the next. */
    public static final long BLINK_MS = 500L;

    private int maxLength = 256;
    private IntPredicate filter = c -> c >= 32 && c != 127;
    private Consumer<String> onSubmit = t -> {};
    /** Caret and selection anchor; the live selection spans the two, in either direction. */
    private int cursor;
    private int anchor;
    /** Horizontal scroll, in pixels: how far the text is slid left to keep the caret visible. */
    private int shift;
    /** A drag-selection is in progress, so {@code mouseDragged} keeps extending it. */
    private boolean selecting;
    /** Prefix pixel widths, refreshed each frame so a click can be resolved to a caret position. */
    private int[] prefixWidths = {0};
    /** Optional glyph shown at the field's leading edge. */
    private Icon leading;
    /** A custom {@linkplain ItemArt raw leading icon}; replaces {@link #leading} when set. */
    private IconArt leadingArt;
    /** The leading icon's pixel slot (square). */
    private int iconSize = ICON;
    /** Shows a clear (x) button at the trailing edge that wipes the text when clicked. */
    private boolean clearButton;
    /** Renders the text as a password mask (the theme's mask glyph per char) and blocks copy/cut, so the
     * secret neither shows on screen nor reaches the clipboard. */
    private boolean masked;
    /** The {@link #BLINK_MS} clock's epoch — set to "now" whenever the caret lands on a new position, so the
     * cursor stays solid while you type and restarts its blink the moment you stop. */
    private long blinkFrom;
    /** Suffix completion: receives the current text, returns the full suggested string (or {@code null}
     * for none). TAB/→ at the caret end accepts it; the rest after the caret is drawn dimmed in the
     * field hint colour. */
    private Function<String, String> completer;
    /** The caret position the blink clock was last anchored to; a move to a new one resets it. */
    private int blinkCursor = -1;

    @Override protected boolean passesKeys() {
        return true;
    }

    public TextFieldComponent(Box box, String initial, Consumer<String> onChange) {
        super(box);
        // Field initialisers have already run, so this clip uses the default maxLength of 256.
        this.text = Texts.clip(initial, this.maxLength);
        this.onChange = onChange;
        this.cursor = this.text.length();
        this.anchor = this.cursor;
    }

    /** The hint drawn while empty and unfocused, fitted to the field's width. */
    public TextFieldComponent placeholder(String value) {
        this.placeholder = value == null ? "" : value;
        return this;
    }

    /** Caps the input length; inserted and pasted text is clipped to fit. */
    public TextFieldComponent maxLength(int value) {
        // A negative cap becomes 0, which leaves the field unable to accept any input.
        this.maxLength = Math.max(0, value);

        // Shortening goes through set(), which clamps the caret and notifies onChange.
        if (this.text.length() > this.maxLength) this.set(Texts.clip(this.text, this.maxLength));

        return this;
    }

    /** Restricts which code points may be typed; rejected characters are ignored. Defaults to printable. */
    public TextFieldComponent filter(IntPredicate value) {
        this.filter = value;
        return this;
    }

    /** Called with the final text when Enter is pressed while the field is focused. */
    public TextFieldComponent onSubmit(Consumer<String> value) {
        this.onSubmit = value;
        return this;
    }

    /** Draws a small glyph at the field's leading edge and insets the typed text to clear it. */
    @Incubating public TextFieldComponent leadingIcon(Icon value) {
        this.leading = value;
        this.leadingArt = null;
        return this;
    }

    /** Draws a small {@linkplain ItemArt raw pixel icon} at the leading edge, tinted in the field's hint
     * colour, and insets the text to clear it. */
    @Incubating public TextFieldComponent leadingIcon(IconArt value) {
        this.leadingArt = value;
        this.leading = null;
        return this;
    }

    /** The leading icon's pixel slot (default {@value #ICON}); a square area the art fits inside. Above the
     * default it is capped to the field height, and the leading slot grows to match so the text stays clear. */
    @Incubating public TextFieldComponent iconSize(int px) {
        this.iconSize = Math.max(1, px);
        return this;
    }

    /** The leading icon's slot — the requested size up to the default, otherwise grown but capped to the
     * field height so art never bleeds past the border. */
    private int iconSlot() {
        // Grown slots are capped at h - 2 but never drop below the default. With iconSize 14 and h
        // 12 the slot is 10; with iconSize 20 and h 8 it stays 9.
        return this.iconSize <= ICON ? this.iconSize : Math.max(ICON, Math.min(this.iconSize, this.h - 2));
    }

    /** Shows a clear (x) button at the trailing edge while the field has text and is active. */
    @Incubating public TextFieldComponent clearButton(boolean value) {
        this.clearButton = value;
        return this;
    }

    /** Space reserved at the leading edge for an icon, text inset accordingly. */
    private int leftRoom() {
        // With the default slot this reserves 9 + 3 = 12 pixels.
        return this.leading == null && this.leadingArt == null ? 0 : this.iconSlot() + ICON_GAP;
    }

    /** Whether the clear button is actually drawn and clickable — opt-in, non-empty, editable. */
    private boolean showsClear() {
        return this.clearButton && !this.text.isEmpty() && this.active();
    }

    /** Space reserved at the trailing edge for the clear button, shrinking the text's room. */
    private int rightRoom() {
        return this.showsClear() ? ICON + ICON_GAP : 0;
    }

    /** Whether {@code (mx,my)} lands on the clear button at the field's trailing edge. */
    private boolean overClear(double mx, double my) {
        // The hit zone runs from one pixel left of the X glyph to the field's right edge,
        // including the padding.
        return this.showsClear() && this.isOver(mx, my) && mx >= this.x + this.w - PAD - ICON - 1;
    }

    /** The current text. */
    public String text() {
        return this.text;
    }

    /** Suggests the full completion of whatever is typed (returns it starting with the typed text), so
     * TAB/→ at the caret end accepts the remainder; pass {@code null} to remove. The suggestion draws
     * dimmed after the caret in the field hint colour. */
    @Incubating public TextFieldComponent completion(Function<String, String> complete) {
        this.completer = complete;
        return this;
    }

    /** Completes from candidates with the first case-insensitive prefix match longer than the typed text.
     * The supplier is re-read on each lookup; pass {@code null} to remove. */
    @Incubating public TextFieldComponent completions(Supplier<? extends Collection<String>> candidates) {
        if (candidates == null) {
            this.completer = null;
            return this;
        }

        this.completer = text -> {
            // The first qualifying candidate in iteration order wins. Equal-length or shorter
            // matches are skipped so there is always a remainder to show.
            for (String candidate : candidates.get())
                if (candidate != null && candidate.length() > text.length()
                        && candidate.regionMatches(true, 0, text, 0, text.length()))
                    return candidate;

            return null;
        };

        return this;
    }

    /** The greyed continuation currently suggested after the caret — the remainder of the full
     * {@link #completion completion}, exactly as displayed; empty when none applies. TAB/→ accepts it. */
    @Incubating public String completionRest() {
        String full = this.suggestion();
        // suggestion() only returns strings longer than the text, so this substring is never out
        // of range.
        return full == null ? "" : full.substring(this.text.length());
    }

    /** The accepted completion when the caret sits at the end with no selection, or {@code null}. */
    private String suggestion() {
        // No suggestion appears for a masked field, so nothing in clear text is drawn after a
        // password.
        if (this.completer == null || this.masked || this.text.isEmpty()) return null;

        // A suggestion is offered only with a collapsed caret at the very end, so accepting it
        // never overwrites a selection or mid-text characters.
        if (this.cursor != this.text.length() || this.anchor != this.cursor) return null;

        String full = this.completer.apply(this.text);
        if (full == null || full.length() <= this.text.length()
                || !full.regionMatches(true, 0, this.text, 0, this.text.length())
                || Texts.clip(full, this.maxLength).length() != full.length()) return null;

        return full;
    }

    /** Replaces the text, clipped to the max length, and parks the caret at the end. */
    public void setText(String value) {
        this.text = Texts.clip(value, this.maxLength);
        this.cursor = this.text.length();
        this.anchor = this.cursor;
    }

    /** The live selection as {@code {start, end}}. */
    public int[] selection() {
        return new int[] {Math.min(this.cursor, this.anchor), Math.max(this.cursor, this.anchor)};
    }

    /** The caret position. */
    public int cursor() {
        return this.cursor;
    }

    /** Moves the caret to {@code to} (clamped to the text), optionally extending the selection. */
    public void moveCursor(int to, boolean select) {
        // Out-of-range targets, such as LEFT at 0 or RIGHT at the end, are clamped, so arrow keys
        // never throw.
        this.cursor = Maths.clamp(to, 0, this.text.length());
        if (!select) this.anchor = this.cursor;
    }

    @Override protected boolean takesFocus() {
        return true;
    }

    @Override public TextFieldComponent active(boolean value) {
        super.active(value);
        return this;
    }

    @Override public TextFieldComponent tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    /** Renders the typed text as a password mask and blocks copy/cut — see {@link #masked} for why. */
    @Incubating public TextFieldComponent masked(boolean on) {
        this.masked = on;
        this.cutTip(!on);
        return this;
    }

    /** Whether the text renders as a password mask. */
    @Incubating public boolean masked() {
        return this.masked;
    }

    @Override
    @Incubating public TextFieldComponent disabled(boolean on, String... reason) {
        super.disabled(on, reason);
        return this;
    }

    @Incubating public TextFieldComponent invalid(String... message) {
        this.markInvalid(message);
        return this;
    }

    @Override protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        Palette p = theme.palette();

        // The field's frame, drawn by the theme.
        theme.frame().field(d, p, this.x, this.y, this.w, this.h, this.focused());

        int ink = theme.frame().fieldText(p);
        // Masking swaps each code unit for the theme's glyph, so the secret's length shows but never its characters.
        String shown = this.masked ? theme.frame().maskGlyph().repeat(this.text.length()) : this.text;
        // Each mask glyph occupies one slot of its own width, so the prefix-to-pixel mapping scales by its length (1 when unmasked).
        int glyph = this.masked ? theme.frame().maskGlyph().length() : 1;

        // Per-character prefix widths, so the caret and hit-testing line up.
        int[] widths = new int[this.text.length() + 1];

        for (int i = 1; i <= this.text.length(); i++)
            widths[i] = d.width(shown.substring(0, i * glyph));

        this.prefixWidths = widths;

        int left = this.x + PAD + this.leftRoom();
        int room = this.w - 2 * PAD - this.leftRoom() - this.rightRoom();
        // Centres an 8-pixel-tall text line vertically in the field.
        int ty = this.y + (this.h - 8) / 2;
        int iy = this.y + (this.h - ICON) / 2;

        // The leading icon, in the hint colour: the native glyph at the default size draws as is, while a
        // grown slot or custom art is fitted to the slot.
        if (this.leading != null && this.leadingArt == null && this.iconSize == ICON) {
            // Only the built-in glyph at the default size draws directly; any other size or custom
            // art goes through the fitting path below.
            theme.mark(this.leading).draw(d, this.x + PAD, iy, theme.frame().fieldHint(p), 1f);
        } else if (this.leading != null || this.leadingArt != null) {
            IconArt art = this.leadingArt != null ? this.leadingArt : theme.icon(this.leading);
            int slot = this.iconSlot();
            ItemArt.fit(d, p, art, this.x + PAD, this.y + (this.h - slot) / 2, slot, theme.frame().fieldHint(p), true);
        }

        // The clear X at the trailing edge, lit in the text colour while hovered.
        if (this.showsClear()) {
            int cx = this.x + this.w - PAD - ICON;
            theme.mark(Icon.CLOSE).draw(d, cx, iy, this.overClear(mx, my) ? ink : theme.frame().fieldHint(p), 1f);
        }

        if (this.text.isEmpty() && !this.focused()) {
            // The placeholder, clipped to the field's room so it never spills past the border.
            d.textFit(this.placeholder, left, ty, room, theme.frame().fieldHint(p));

            return;
        }

        // Caret position in pixels, scroll the view so it stays inside the field.
        int caretX = widths[this.cursor];

        // Scroll only as far as needed to keep the caret inside the room, with its one-pixel bar
        // on the last visible column. With room 100, caretX 150 and shift 0, 150 > 99 so shift
        // becomes 51 and the caret draws at left + 99.
        if (caretX - this.shift > room - 1) this.shift = caretX - room + 1;
        else if (caretX < this.shift) this.shift = caretX;

        // The clamp stops the view from scrolling past the text's end, plus one column for the
        // caret. It also pulls the scroll back after a deletion shortens the text.
        this.shift = Maths.clamp(this.shift, 0, Math.max(0, widths[this.text.length()] - room + 1));

        int origin = left - this.shift;

        // The scissor trims scrolled text to the inner area between the insets.
        d.scissor(left, this.y + 1, left + room, this.y + this.h - 1);

        // Selection highlight behind the glyphs.
        int[] sel = this.selection();

        if (this.focused() && sel[0] < sel[1]) {
            // The highlight is clamped to the visible room so a selection that is partly scrolled
            // off does not paint over the padding or icons.
            int selX0 = Math.max(left, origin + widths[sel[0]]);
            int selX1 = Math.min(left + room, origin + widths[sel[1]]);

            d.fill(selX0, ty - 1, selX1, ty + 8 + 1, p.primary());

            // Draws three runs so the selected span can use the primary text colour on its
            // highlight.
            d.text(shown.substring(0, sel[0] * glyph), origin, ty, ink);
            d.text(shown.substring(sel[0] * glyph, sel[1] * glyph), origin + widths[sel[0]], ty, p.primaryText());
            d.text(shown.substring(sel[1] * glyph), origin + widths[sel[1]], ty, ink);
        } else {
            d.text(shown, origin, ty, ink);

            // The dimmed completion suggestion after the caret, in the hint colour.
            if (this.focused()) {
                String rest = this.completionRest();

                if (!rest.isEmpty())
                    d.text(rest, origin + widths[this.text.length()], ty, theme.frame().fieldHint(p));
            }
        }

        // The blinking caret.
        if (this.focused() && this.cursorLit())
            d.fill(origin + caretX, ty - 1, origin + caretX + 1, ty + 8 + 1, ink);

        // Forget the anchored caret once focus leaves, so the blink restarts lit when focus returns.
        if (!this.focused()) this.blinkCursor = -1;

        d.endScissor();
    }

    /** The text index nearest a screen x, by closest prefix width. */
    private int indexAt(double mx) {
        // Converts screen x into text-space pixels: past the padding and icon inset, plus the
        // current scroll.
        double local = mx - (this.x + PAD + this.leftRoom()) + this.shift;
        int[] widths = this.prefixWidths;
        int best = 0;

        // The widths come from the last frame, so the text may have shrunk since; the length bound
        // keeps the result a valid caret index.
        for (int i = 1; i < widths.length && i <= this.text.length(); i++)
            if (Math.abs(widths[i] - local) < Math.abs(widths[best] - local)) best = i;

        return best;
    }

    @Override public boolean mouseClicked(double mx, double my, int button) {
        if (!this.active() || button != 0 || !this.isOver(mx, my)) return false;

        // The clear X consumes the click and wipes the text.
        if (this.overClear(mx, my)) {
            click();

            // Parking the caret at 0 before set() makes the clamp in set() keep it there.
            // Resetting the scroll avoids a stale offset on the now-empty text.
            this.moveCursor(0, false);
            this.shift = 0;
            this.set("");

            return true;
        }

        // The click places the caret and starts a drag-select.
        this.moveCursor(this.indexAt(mx), false);
        this.selecting = true;

        return true;
    }

    @Override public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (!this.selecting) return false;

        this.moveCursor(this.indexAt(mx), true);

        return true;
    }

    @Override public boolean mouseReleased(double mx, double my, int button) {
        this.selecting = false;

        return false;
    }

    @Override public boolean keyPressed(InputKey key, boolean shift) {
        int[] sel = this.selection();

        // Accept the suggested completion — TAB always, or → at the caret end without a shift-selection —
        // before the defaults, so the remainder lands inline and nothing else steals the key.
        if (key == InputKey.TAB || (key == InputKey.RIGHT && !shift)) {
            String full = this.suggestion();

            if (full != null) {
                this.replace(0, this.text.length(), full);
                return true;
            }
        }

        switch (key) {
            case LEFT -> this.moveCursor(this.cursor - 1, shift);
            case RIGHT -> this.moveCursor(this.cursor + 1, shift);
            case HOME -> this.moveCursor(0, shift);
            case END -> this.moveCursor(this.text.length(), shift);
            case SELECT_ALL -> {
                // The anchor goes to 0 and the caret to the end, so a following shift+arrow
                // shrinks the selection from the end.
                this.anchor = 0;
                this.cursor = this.text.length();
            }
            // With a selection, backspace removes it. Otherwise it removes the one unit before the
            // caret, or nothing at position 0.
            case BACKSPACE -> this.replace(sel[0] < sel[1] ? sel[0] : Math.max(0, this.cursor - 1), sel[1], "");
            // Without a selection, this deletes the unit after the caret, and nothing at the end.
            case DELETE -> this.replace(sel[0], sel[0] < sel[1] ? sel[1] : Math.min(this.text.length(), this.cursor + 1), "");
            case COPY -> {
                // Copying from a masked field does nothing, matching cut.
                if (sel[0] < sel[1] && !this.masked) clipboard.set(this.text.substring(sel[0], sel[1]));
            }
            case CUT -> {
                // A masked field must not leak its plaintext into the clipboard.
                if (sel[0] < sel[1] && !this.masked) {
                    clipboard.set(this.text.substring(sel[0], sel[1]));
                    this.replace(sel[0], sel[1], "");
                }
            }
            case PASTE -> this.insert(Texts.clip(clipboard.get(), Integer.MAX_VALUE));
            case ENTER -> this.onSubmit.accept(this.text);
            default -> {
                return false;
            }
        }

        return true;
    }

    @Override public boolean charTyped(int codepoint) {
        // Returning false leaves a rejected character unconsumed.
        if (!this.filter.test(codepoint)) return false;

        // A supplementary code point becomes two UTF-16 units, and both count against maxLength.
        this.insert(new String(Character.toChars(codepoint)));

        return true;
    }

    /** Filters and clips {@code typed} to what fits, then inserts it over the selection. */
    private void insert(String typed) {
        StringBuilder kept = new StringBuilder();

        // Pasted text passes the same filter as typed characters, so rejected code points are
        // dropped rather than refusing the whole paste.
        typed.codePoints().filter(this.filter).forEach(kept::appendCodePoint);

        // Room left once the current selection is removed.
        int[] sel = this.selection();
        // Counts the room as if the selection were already gone. With maxLength 10, text of 8 and
        // 3 selected, 10 - (8 - 3) = 5 characters may be added.
        int room = this.maxLength - (this.text.length() - (sel[1] - sel[0]));
        String added = kept.length() > room ? kept.substring(0, Math.max(0, room)) : kept.toString();

        this.replace(sel[0], sel[1], added);
    }

    /** Whether the caret is on a visible phase of its blink. Solid while typing — the timer restarts on
     * each move — and solid under reduced motion (no animation). */
    private boolean cursorLit() {
        long now = clock().getAsLong();

        // Any caret move, including one from typing, re-anchors the clock so the caret stays lit
        // while it moves.
        if (this.blinkCursor != this.cursor) {
            this.blinkCursor = this.cursor;
            this.blinkFrom = now;
        }

        // Each 500 ms phase alternates, lit on even phases. For example, 1200 ms after the last
        // move gives 1200 / 500 = 2, which is even, so the caret shows.
        return reducedMotion() || ((now - this.blinkFrom) / BLINK_MS) % 2 == 0;
    }

    /** Replaces {@code [start,end)} with {@code with}, parks the caret after it, and notifies. */
    private void replace(int start, int end, String with) {
        // A no-op edit, such as backspace at position 0 with no selection, returns here without
        // notifying onChange.
        if (start == end && with.isEmpty()) return;

        this.text = this.text.substring(0, start) + with + this.text.substring(end);
        this.cursor = start + with.length();
        this.anchor = this.cursor;
        this.onChange.accept(this.text);
    }

    /** Wholesale text replacement; clamps the caret, collapses the selection, then notifies. */
    private void set(String value) {
        this.text = value;
        this.cursor = Math.min(this.cursor, value.length());
        this.anchor = this.cursor;
        this.onChange.accept(value);
    }
}
