/*
 * Implements a tag entry field where typed or pasted text is cleaned and checked against
 * duplicates, the tag cap and an optional validator, then becomes a chip in wrapping lines, with a
 * filtered suggestion popup drawn as a separate overlay layer. Every edit or commit goes through
 * take, changed or edited, which mark the layout dirty and refilter the suggestions. layout then
 * recomputes chip positions lazily and may grow the field or add a line scrollbar. Rendering and
 * each input handler call sync first, so losing focus closes the popup and, with commitOnLeave,
 * commits the typed line. Refusals are timestamped and drive a decaying shake and red ink.
 */
package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Glide;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.Slide;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.internal.DarkTwin;
import dev.jalvatia.minuit.internal.Redraw;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;

/** A folding token field: typed tags become inline chips across wrapping lines, with live-filtered suggestions and optional per-tag validation. */
public class TagInputComponent extends BaseComponent {

    /** Why a tag was not added, handed to onRefuse. */
    public enum Refusal { DUPLICATE, FULL, INVALID }

    /**
     * Package-visible geometry: a chip is CHIP_H tall inside a LINE-high line, so LINE - CHIP_H
     * equals LINE_GAP (2 px) between chip rows; ROW is the suggestion popup's row height.
     */
    static final int CHIP_H = 12, LINE = 14, ROW = 12;

    private static final int BAR = 6, LINE_GAP = 2, CHIP_GAP = 2, SIDE = 3, BORDER = 1;
    private static final int CHIP_PAD = 4, CLOSE_ZONE = 11, CLOSE_SIZE = 5;
    private static final int CLOSE_TOP = 4, CLOSE_LEFT = 2;
    private static final int CLOSE_REST = 192;
    /**
     * 18 px (CLOSE_ZONE 11 + CHIP_PAD 4 + 3): a chip squeezed narrower than this is drawn without
     * a close cross, and closeBox then returns an empty box, so the cross can neither be hovered
     * nor pressed.
     */
    private static final int MIN_CHIP_FOR_CLOSE = CLOSE_ZONE + CHIP_PAD + 3;
    private static final int MARK_LEFT = 3, MARK_GAP = 2;
    /**
     * Pixel mask for the invalid mark: drawMark paints one pixel for each '#', and the mask's 7
     * rows and 7 columns feed MARK_TOP and markRoom.
     */
    private static final String[] MARK = {
        "...#...", "..#.#..", "..#.#..", ".##.##.", ".#####.", "###.###", "#######" };
    /**
     * Centres the mark vertically in a chip: (12 - 7) / 2 = 2 px below the chip's top.
     */
    private static final int MARK_TOP = (CHIP_H - MARK.length) / 2;
    private static final int MIN_INPUT = 24, TEXT_IN = 1, COUNT_GAP = 4;
    private static final int DEFAULT_MAX_LENGTH = 64;
    private static final int REST_FACE = 44, HOVER_FACE = 72;
    private static final int CLOSE_HOVER = 64, CLOSE_HELD = 112;
    private static final int INVALID_FACE = 72, REFUSED_FACE = 144;
    private static final int DISABLED_FACE = 24, DISABLED_BAR = 144;
    /**
     * A refusal shakes for SHAKE_MS; with reduced motion it holds still but stays tinted for
     * STILL_MS instead, see refuseSpan.
     */
    private static final int SHAKE_MS = 360, STILL_MS = 700;
    private static final int SHAKE_AMPLITUDE = 2, SHAKE_TURNS = 3;
    /**
     * Gap a backspace on an empty line must follow the previous erase by before it may select or
     * remove a chip.
     */
    private static final long BACKSPACE_PAUSE_MS = 250;
    private static final int ROW_LEFT = 3, ROW_RIGHT = 3, MIN_POPUP_W = 60, OPEN_MS = 110;

    /**
     * One committed tag: text is the cleaned form shown and returned by tags, key is its
     * comparison form from keyOf, and reason is the validator's message or null; only reason can
     * change, so validator can re-evaluate existing chips in place.
     */
    private static final class Chip {
        final String text;
        final String key;
        String reason;
        Chip(String text, String key, String reason) {
            this.text = text; this.key = key; this.reason = reason;
        }
    }

    /**
     * Owner used for focus, theme and the default popup bounds; the constructor rejects null.
     */
    private final PanelComponent host;
    private final List<Chip> chips = new ArrayList<>();
    /**
     * The popup overlay; its bounds are copied from list in place, and it is shown only while open
     * is true.
     */
    private final Layer layer = new Layer();
    private final PopupList list = new PopupList(ROW);
    /**
     * Vertical scrolling over chip lines when more lines exist than fit; its offset is the first
     * visible line, and layout feeds it the line counts.
     */
    private final ScrollBar lineBar = new ScrollBar();
    private final RowLook.HoverFade chipHover = new RowLook.HoverFade();
    /**
     * Drives the popup's open animation; openListNow replays it, or snaps it straight to open
     * under reduced motion.
     */
    private final Glide glide = new Glide(Slide.DOWN, OPEN_MS);

    private String placeholder = "", separators = ",";
    /**
     * commitOnLeave defaults to on, so leaving the field turns pending text into a tag unless it
     * is switched off.
     */
    private boolean caseSensitive, commitOnLeave = true, confirmBackspace;
    private boolean rejectInvalid, showCount = true;
    /**
     * maxTags 0 means no cap. growTo 0 means the field keeps its height. baseH is the height at
     * construction and the floor that growth never drops below.
     */
    private int maxTags, maxLength = DEFAULT_MAX_LENGTH, growTo, baseH, maxRows = 6;
    private Box area;
    private Function<String, String> validator;
    private Function<String, List<String>> chipTooltip;
    private List<String> closeTooltip;
    private Consumer<List<String>> onChange;
    private Consumer<String> onAdd, onRemove;
    private BiConsumer<String, Refusal> onRefuse;
    private IntConsumer onResize;

    /**
     * The uncommitted line, already cleaned of refused characters and at most maxLength chars
     * long.
     */
    private String text = "";
    /**
     * caret and anchor are char indices into text, equal when nothing is selected; the selection
     * spans the smaller to the larger. inputScroll is the pixel shift applied when the text is
     * wider than its slot.
     */
    private int caret, anchor, inputScroll;
    /**
     * caretSince restarts the caret blink. Long.MIN_VALUE / 2 keeps now - lastErase huge and
     * positive without overflowing, so the first backspace never counts as part of a held run.
     */
    private long caretSince, lastErase = Long.MIN_VALUE / 2;
    private boolean selectingText, hadFocus;
    /**
     * selected is the keyboard-selected chip, or -1 while the caret is on the line. heldClose is
     * the chip whose cross was pressed; it is removed only if the release lands on the same cross.
     */
    private int selected = -1, heldClose = -1;
    /**
     * Chip that shakes for a DUPLICATE refusal, or -1 when the refusal blames the whole field or
     * the typed line.
     */
    private int refusedChip = -1;
    /**
     * refusedAll (FULL) shakes every chip and the input, and colours the count; refusedInput
     * (INVALID) shakes and reddens only the typed text.
     */
    private boolean refusedAll, refusedInput;
    private long refusedAt = Long.MIN_VALUE / 2;

    /**
     * Layout cache: layout reruns only while dirty or when w or h differ from laidW and laidH.
     */
    private boolean dirty = true;
    private int laidW = -1, laidH = -1;
    /**
     * Parallel per-chip arrays filled by flow: x offset from lineLeft, line index, and drawn
     * width; they are resized whenever the chip count changes.
     */
    private int[] chipLeft = new int[0], chipLine = new int[0], chipW = new int[0];
    /**
     * Where the input slot sits after the last chip, its width, and the total line count; the slot
     * may open a line of its own.
     */
    private int inputLine, inputLeft, inputW, lines = 1;
    private boolean bar;

    /**
     * options and optionFolds are parallel lists with the fold computed once per suggestion; shown
     * is the filtered, ranked subset that backs the popup rows.
     */
    private List<String> options = List.of();
    private List<TextMatch.Folded> optionFolds = List.of();
    private List<String> shown = List.of();
    private boolean open;
    /**
     * Count of rows Layer.draw painted in the last popup frame, reset in drawPopup.
     */
    private int drawnRows;

    public TagInputComponent(Box box, PanelComponent host) {
        super(box);
        this.host = Objects.requireNonNull(host, "host");
        // Captures the starting height as the minimum that growTo expansion can shrink back to.
        this.baseH = h;
    }

    /** Hint shown while empty. */
    public TagInputComponent placeholder(String placeholder) {
        this.placeholder = placeholder == null ? "" : placeholder; return this;
    }

    /** Characters that split the input into tags; every one also commits as it is typed. */
    public TagInputComponent separators(String separators) {
        this.separators = separators == null ? "" : separators; return this;
    }

    /** Exact-case duplicate detection and matching; off folds "Zombie" and "zombie". */
    public TagInputComponent caseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive; return this;
    }

    /** Add what was typed when focus leaves the field. */
    public TagInputComponent commitOnLeave(boolean commitOnLeave) {
        this.commitOnLeave = commitOnLeave; return this;
    }

    /** First backspace on an empty field selects the last chip and a second removes it, rather than removing on the first press. */
    public TagInputComponent confirmBackspace(boolean confirmBackspace) {
        this.confirmBackspace = confirmBackspace; return this;
    }

    public TagInputComponent maxTags(int maxTags) {
        // Negative caps clamp to 0, meaning no cap. dirty is set because the count label and the
        // input slot's room depend on maxTags.
        this.maxTags = Math.max(0, maxTags); dirty = true; return this;
    }

    /** Longest tag in characters, typing and pasting both clamp to it. */
    public TagInputComponent maxLength(int maxLength) {
        // At least 1, so cut always has a positive length.
        this.maxLength = Math.max(1, maxLength); return this;
    }

    /** Whether an N/max label shows on the line being typed; it reserves room on that line. */
    public TagInputComponent showCount(boolean showCount) {
        this.showCount = showCount; dirty = true; return this;
    }

    /** Called for each tag: return a reason to mark it invalid (a warning mark on the chip, the reason as its tooltip), or null for valid. Marks only; use rejectInvalid to also refuse the add. */
    public TagInputComponent validator(Function<String, String> validator) {
        this.validator = validator;
        // Existing chips are re-validated at once, so invalid marks and invalidTags reflect the
        // new rule even for tags added earlier.
        for (Chip chip : chips) chip.reason = reasonFor(chip.text);
        dirty = true; return this;
    }

    /** Whether a tag with a reason is refused outright rather than added marked; a refused tag shakes the typed text and reads red instead. */
    public TagInputComponent rejectInvalid(boolean rejectInvalid) {
        this.rejectInvalid = rejectInvalid; return this;
    }

    /** Candidates offered as you type. */
    public TagInputComponent suggestions(Collection<String> suggestions) {
        List<String> copy = new ArrayList<>();
        List<TextMatch.Folded> folds = new ArrayList<>();
        // Null and empty suggestions are skipped; each kept one is folded once here rather than on
        // every keystroke.
        if (suggestions != null) for (String s : suggestions) if (s != null && !s.isEmpty()) {
            copy.add(s);
            folds.add(TextMatch.fold(s));
        }
        options = copy;
        optionFolds = folds;
        // Refiltering at once drops suggestions already held as tags and keeps shown in step with
        // the new list.
        refilter();
        return this;
    }

    public TagInputComponent maxRows(int maxRows) {
        // Popup height in rows, at least 1; passed to list.place.
        this.maxRows = Math.max(1, maxRows); return this;
    }

    /** Bounds the popup may open within; without it the host's bounds are used. */
    public TagInputComponent area(Box area) {
        this.area = area; return this;
    }

    /** Height the field may grow to for more lines; without it the field keeps its height and scrolls its lines. */
    public TagInputComponent growTo(int height) {
        // Negative heights clamp to 0, which turns growth off.
        this.growTo = Math.max(0, height); dirty = true; return this;
    }

    /** Fired with the new height after a grown field is laid out again, so the panel can reflow. */
    public TagInputComponent onResize(IntConsumer onResize) {
        this.onResize = onResize; return this;
    }

    /** Hover text for a chip, taking precedence over its validation reason. */
    public TagInputComponent chipTooltip(Function<String, List<String>> chipTooltip) {
        this.chipTooltip = chipTooltip; return this;
    }

    /** Tooltip shown on a chip's close cross. */
    public TagInputComponent closeTooltip(String... lines) {
        // An empty or null array clears the tooltip, so fieldTooltip falls through to the chip's
        // own text.
        this.closeTooltip = lines == null || lines.length == 0 ? null : List.of(lines);
        return this;
    }

    /** Fired with the full tag list whenever tags are added or removed through the field. */
    public TagInputComponent onChange(Consumer<List<String>> onChange) {
        this.onChange = onChange; return this;
    }

    public TagInputComponent onAdd(Consumer<String> onAdd) {
        this.onAdd = onAdd; return this;
    }

    public TagInputComponent onRemove(Consumer<String> onRemove) {
        this.onRemove = onRemove; return this;
    }

    /** Fired with the tag that was offered when an add is refused, after the refusal is reflected on screen. */
    public TagInputComponent onRefuse(BiConsumer<String, Refusal> onRefuse) {
        this.onRefuse = onRefuse; return this;
    }

    @Override public TagInputComponent active(boolean active) {
        // Deactivation drops any scrollbar drag, text drag and held cross so a later release
        // cannot act on stale state; sync then closes the popup.
        super.active(active);
        if (!active) {
            lineBar.release();
            selectingText = false;
            heldClose = -1;
        }
        sync();
        return this;
    }

    @Override public TagInputComponent tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    /** Tags in entry order, valid and invalid alike. */
    public List<String> tags() {
        List<String> out = new ArrayList<>(chips.size());
        for (Chip chip : chips) out.add(chip.text);
        return out;
    }

    /** Replaces the tags, cleaning, deduplicating and validating each; fires no callbacks and ignores maxTags. */
    public void setTags(Collection<String> tags) {
        // Chips are rebuilt from scratch; an input that cleans to empty, or repeats an earlier key
        // under the case policy, is skipped, so ["a", "A"] yields one chip when caseSensitive is
        // off.
        chips.clear();
        if (tags != null) for (String t : tags) {
            String clean = t == null ? "" : clean(t);
            if (!clean.isEmpty() && indexOf(clean) < 0) chips.add(chipOf(clean));
        }
        // Indices into the old list would now point at different chips, so selection, held cross
        // and shake target are all cleared.
        selected = -1;
        heldClose = -1;
        refusedChip = -1;
        changed();
    }

    /** Adds one tag through the rules typing follows, refusing exactly what typing refuses; false when it was refused, without a refusal animation or callback. */
    public boolean addTag(String tag) {
        String clean = tag == null ? "" : clean(tag);
        // Same order of checks as take (empty, duplicate, full, then rejected invalid), but it
        // returns false instead of shaking or calling onRefuse.
        if (clean.isEmpty() || indexOf(clean) >= 0 || isFull()) return false;
        if (rejectInvalid && reasonFor(clean) != null) return false;
        chips.add(chipOf(clean));
        changed();
        return true;
    }

    /** Removes one tag by its text without firing callbacks; false when it was not held. */
    public boolean removeTag(String tag) {
        // The argument is cleaned first, so " red  fox " finds the chip "red fox", and case is
        // matched per caseSensitive.
        int at = tag == null ? -1 : indexOf(clean(tag));
        if (at < 0) return false;
        dropChip(at);
        return true;
    }

    /** Whether maxTags bars the next add; a field with no cap is never full. */
    public boolean isFull() { return maxTags > 0 && chips.size() >= maxTags; }

    /** The tags their validator rejected, in order, so a caller can submit only the good ones. */
    public List<String> invalidTags() {
        List<String> out = new ArrayList<>();
        for (Chip chip : chips) if (chip.reason != null) out.add(chip.text);
        return out;
    }

    /** The uncommitted line being typed, empty once it has become a tag. */
    public String text() { return text; }

    /** Sets the uncommitted input line, refiltering like typing does and never committing it, cleaned of control characters; for restoring saved input. */
    public void setText(String text) {
        // The caret goes to the end with no selection, and edited opens or closes the popup as
        // typing would.
        this.text = text == null ? "" : cleanTyped(text);
        this.caret = this.text.length();
        this.anchor = caret;
        edited();
    }

    // Test support: caret, selection, scroll, and chip geometry, all in the current layout.

    int caret() { return caret; }

    /**
     * Range between anchor and caret in either order; empty when they are equal.
     */
    String selectedText() { return text.substring(Math.min(caret, anchor), Math.max(caret, anchor)); }

    int selectedIndex() { return selected; }

    /**
     * An out-of-range index deselects rather than throwing; a valid one scrolls its line into
     * view.
     */
    void select(int index) { selected = index >= 0 && index < chips.size() ? index : -1; revealSelected(); }

    /**
     * True while the last refusal is younger than its span; age also asks for a redraw during that
     * time.
     */
    boolean refusing() { return age() < refuseSpan(); }

    /** The shaking chip, or -1 when the refusal blames the field itself. */
    int refusedChip() { return refusing() ? refusedChip : -1; }

    /** X offset of the shaking refusal right now, decaying to rest. */
    int shakeOffset() {
        long age = age();
        // Worked example: 90 ms in, t = 0.25, sin(0.25 * 2π * 3) = -1, so 2 * -1 * 0.75 = -1.5,
        // which Math.round makes -1 px; the (1 - t) factor fades the swing to 0 at 360 ms.
        if (reducedMotion() || age >= SHAKE_MS) return 0;
        float t = age / (float) SHAKE_MS;
        return Math.round(SHAKE_AMPLITUDE * (float) Math.sin(t * 2 * Math.PI * SHAKE_TURNS) * (1 - t));
    }

    int lineCount() { layout(); return lines; }

    int scroll() { layout(); return lineBar.offset(); }

    void setScroll(int line) { layout(); lineBar.offset(line); }

    int maxScroll() { layout(); return lineBar.max(); }

    boolean overflows() { layout(); return bar; }

    Box chipBox(int index) {
        layout();
        // Screen box of a chip on its current line, in the same coordinates drawChip uses, minus
        // any shake.
        return new Box("chip" + index, lineLeft() + chipLeft[index], lineY(chipLine[index]),
            chipW[index], CHIP_H);
    }

    Box closeBox(int index) {
        layout();
        if (!hasClose(index)) return new Box("close" + index, 0, 0, 0, 0);
        int right = lineLeft() + chipLeft[index] + chipW[index];
        // The close zone is the chip's rightmost CLOSE_ZONE px at full chip height, larger than
        // the cross itself so it is easy to hit.
        return new Box("close" + index, right - CLOSE_ZONE, lineY(chipLine[index]), CLOSE_ZONE, CHIP_H);
    }

    Box inputBox() {
        layout();
        return new Box("input", lineLeft() + inputLeft, lineY(inputLine), inputW, CHIP_H);
    }

    /** Index of the chip under a point, or -1. */
    int chipAt(double mx, double my) {
        layout();
        // Points over the line scrollbar column or in the border rows never hit a chip, nor do
        // chips on lines scrolled out of view.
        if (!inField(mx, my) || mx >= viewRight() || my < y + BORDER || my >= y + h - BORDER) return -1;
        for (int i = 0; i < chips.size(); i++) {
            if (lineShows(chipLine[i]) && chipBox(i).contains(mx, my)) return i;
        }
        return -1;
    }

    // Test support: the suggestion popup.

    /** Opens the list over the current input if there is anything to show, taking focus first. */
    boolean openList() {
        if (!visible() || !active()) return false;
        // hadFocus is set so that sync treats a later focus loss as leaving the field and closes
        // the popup or commits.
        if (host.focus() != this) {
            host.focus(this);
            hadFocus = true;
        }
        return openListNow();
    }

    /**
     * Clears the lit row and any popup scrollbar drag so the next open starts fresh.
     */
    void closeList() { open = false; list.lit(-1); layer.visible(false); list.release(); }

    boolean isOpen() { return open; }

    boolean isAbove() { return list.above(); }

    /**
     * Popup bounds are recomputed on each call, as the field may have moved or grown.
     */
    Box popupBox() { place(); return layer.box(); }

    int shownCount() { return shown.size(); }

    String shownAt(int row) { return shown.get(row); }

    int lit() { return list.lit(); }

    /** Rows painted in the last frame. */
    int drawnRows() { return drawnRows; }

    /** Row geometry in screen coordinates. */
    Box rowBox(int row) {
        place();
        // Rows come from list after place, so they match the popup's current position above or
        // below the field.
        return new Box("row" + row, list.rowX(), list.rowY(row), list.rowW(), ROW);
    }

    // Inner functions.

    private boolean openListNow() {
        // Refiltering first means an open with no matching suggestion fails and leaves the popup
        // closed.
        if (open) return true;
        refilter();
        if (shown.isEmpty()) return false;
        open = true;
        layer.visible(true);
        // list.reset before place so the new open starts from its initial scroll and lit state.
        list.reset();
        place();
        if (reducedMotion()) glide.snap(true); else glide.replay();
        return true;
    }

    private void moveLit(int by) {
        // Placing first gives list.move current row geometry for its scrolling.
        place();
        list.move(by);
    }

    private void refilter() {
        // A suggestion is shown when its folded text contains the folded query and no held chip
        // has its key; an empty query keeps every unheld option.
        String wanted = TextMatch.foldQuery(text);
        Set<String> taken = new HashSet<>();
        for (Chip c : chips) taken.add(c.key);
        long[] ranks = new long[options.size()];
        int count = 0;
        for (int i = 0; i < options.size(); i++) {
            TextMatch.Folded folded = optionFolds.get(i);
            if (folded.text.contains(wanted) && !taken.contains(keyOf(options.get(i)))) {
                // The option's index is OR-ed into its rank, so one long sort orders by rank and
                // the index is read back with TextMatch.INDEX_MASK.
                ranks[count++] = TextMatch.rank(folded, wanted) | i;
            }
        }
        Arrays.sort(ranks, 0, count);
        List<String> found = new ArrayList<>(count);
        for (int i = 0; i < count; i++) found.add(options.get((int) (ranks[i] & TextMatch.INDEX_MASK)));
        shown = found;
        // Each refilter resets the popup to the top with no lit row, so Enter after typing commits
        // the line rather than a stale row.
        list.count(count);
        list.offset(0);
        list.lit(-1);
        // A popup left with nothing to show closes itself.
        if (open && shown.isEmpty()) closeList();
    }

    // Inner functions: chip identity and validation.

    private String keyOf(String clean) { return caseSensitive ? clean : clean.toLowerCase(Locale.ROOT); }

    /** Existing chip index for a clean tag, matching case per the caseSensitive policy. */
    private int indexOf(String clean) {
        // Linear scan of keys; with caseSensitive off both sides are lowercased in Locale.ROOT, so
        // "Zombie" finds "zombie".
        String key = keyOf(clean);
        for (int i = 0; i < chips.size(); i++) if (chips.get(i).key.equals(key)) return i;
        return -1;
    }

    private String reasonFor(String clean) {
        // Without a validator every tag is valid, so reason stays null.
        return validator == null ? null : validator.apply(clean);
    }

    private Chip chipOf(String clean) {
        return new Chip(clean, keyOf(clean), reasonFor(clean));
    }

    // Inner functions: shaping typed and pasted text into tags.

    /** Cleans raw typing into a tag: strip, collapse interior space runs, clamp to maxLength. */
    private String clean(String raw) {
        // Example: "  red\t  fox  " becomes "red   fox" once the tab turns into a space and the
        // ends are stripped, then "red fox" once the runs collapse, and is finally clamped to
        // maxLength.
        String typed = cleanTyped(raw).strip();
        StringBuilder out = new StringBuilder(typed.length());
        boolean space = false;
        for (int i = 0; i < typed.length(); i++) {
            char c = typed.charAt(i);
            if (c == ' ' && space) continue;
            out.append(c);
            space = c == ' ';
        }
        return cut(out.toString(), maxLength);
    }

    /** The longest prefix that is at most length chars and never splits a surrogate pair. */
    private static String cut(String value, int length) {
        if (value.length() <= length) return value;
        // If the last kept char would be a high surrogate, the cut moves one char earlier so a
        // pair is never split; the result is stripped again because a cut can end on a space.
        int end = Character.isHighSurrogate(value.charAt(length - 1)) ? length - 1 : length;
        return value.substring(0, end).strip();
    }

    /** Whether a code point may enter the input line: no control characters, DEL, or the section sign. */
    private static boolean storable(int c) { return c >= 0x20 && c != 0x7F && c != 0xA7; }

    /** The input box's cleanup: drop what storable refuses, except tabs, which become spaces. */
    private static String cleanTyped(String raw) {
        StringBuilder out = new StringBuilder(raw.length());
        // Works on code points, so characters outside the BMP pass through whole.
        raw.codePoints().forEach(c -> {
            if (storable(c)) out.appendCodePoint(c);
            else if (c == '\t') out.append(' ');
        });
        return out.toString();
    }

    private boolean isSeparator(int cp) {
        // Each char of separators is a separator on its own, so ",;" splits on either one.
        return separators.indexOf(cp) >= 0;
    }

    // Inner functions: commits and removals.

    private void changed() {
        // Shared tail after the chip list changes: relayout and refilter so held tags drop out of
        // the suggestions.
        dirty = true;
        refilter();
        layout();
    }

    /** After any edit of the input line: refilter, open the list over a non-empty line, close it over an emptied one. */
    private void edited() {
        // Restarting caretSince keeps the caret solid while typing, since caretShown counts its
        // blink from this moment.
        caretSince = clock().getAsLong();
        dirty = true;
        boolean wasOpen = open;
        refilter();
        // The popup opens only when focused, active, with text and with suggestions to offer; an
        // emptied line closes it, while an open popup stays open over text that still matches.
        if (focused() && active() && !text.isEmpty() && !open && !options.isEmpty()) openListNow();
        else if (wasOpen && text.isEmpty()) closeList();
        revealInput();
    }

    /**
     * onAdd receives the one tag; onChange receives a fresh copy of the whole list.
     */
    private void notifyAdded(String tag) {
        if (onAdd != null) onAdd.accept(tag);
        if (onChange != null) onChange.accept(tags());
    }

    private void refuse(String tag, Refusal why, int chip) {
        // The time and target are set before onRefuse runs, so the callback already sees
        // refusing() true.
        refusedAt = clock().getAsLong();
        refusedChip = chip;
        refusedAll = why == Refusal.FULL;
        refusedInput = why == Refusal.INVALID;
        // A duplicate scrolls to the existing chip so the shake is visible.
        if (chip >= 0) {
            layout();
            revealLine(chipLine[chip]);
        }
        if (onRefuse != null) onRefuse.accept(tag, why);
    }

    /** The one in-field add path: null when a valid tag was added, otherwise the Refusal after it has been signalled. */
    private Refusal take(String clean) {
        // Checks run duplicate, then full, then invalid, so a duplicate in a full field reports
        // DUPLICATE and shakes the matching chip.
        int same = indexOf(clean);
        if (same >= 0) { refuse(clean, Refusal.DUPLICATE, same); return Refusal.DUPLICATE; }
        if (isFull()) { refuse(clean, Refusal.FULL, -1); return Refusal.FULL; }
        if (rejectInvalid && reasonFor(clean) != null) {
            refuse(clean, Refusal.INVALID, -1);
            return Refusal.INVALID;
        }
        chips.add(chipOf(clean));
        // Only the dirty flag is set; callers run changed, the reveal and the callbacks once,
        // which lets pasteList add many tags and notify once at the end.
        dirty = true;
        return null;
    }

    /** Commits the input line as a tag: an empty line is just cleared, a refused tag stays in the line, and an added one clicks, closes the list, clears the line and fires the callbacks. */
    private void commitTyped() {
        String clean = clean(text);
        // A line of only spaces or refused characters is discarded silently, never refused.
        if (clean.isEmpty()) { clearText(); return; }
        // On refusal nothing is cleared, so the text stays for the user to correct.
        if (take(clean) == null) {
            click();
            closeList();
            // clearText must run before changed so the layout measures an empty input slot.
            clearText();
            changed();
            revealInput();
            notifyAdded(clean);
        }
    }

    private void clearText() {
        // Resets caret, selection and scroll together; refilter then shows every unheld
        // suggestion.
        text = "";
        caret = 0;
        anchor = 0;
        inputScroll = 0;
        dirty = true;
        refilter();
    }

    /** Takes a suggestion as a tag through the same path typing takes; the list closes either way. */
    private void takeSuggestion(String option) {
        // A suggestion is cleaned like typing, so maxLength and space collapsing apply to it too.
        String clean = clean(option);
        if (take(clean) == null) {
            click();
            closeList();
            clearText();
            changed();
            revealInput();
            notifyAdded(clean);
        } else {
            closeList();
        }
    }

    private void dropChip(int index) {
        chips.remove(index);
        // Keeps selected on the same chip when an earlier one goes: removing index 1 while 3 is
        // selected leaves selected at 2.
        if (selected == index) selected = -1; else if (selected > index) selected--;
        refusedChip = -1;
        heldClose = -1;
        changed();
    }

    /** A chip the player removed: sound plus every removal callback. */
    private void removeByPlayer(int index, int selectAfter) {
        String gone = chips.get(index).text;
        click();
        dropChip(index);
        // selectAfter is checked against the shortened list: removing the last of 3 chips with
        // selectAfter 2 leaves 2 chips, so nothing is selected and the caret line is revealed.
        select(selectAfter >= 0 && selectAfter < chips.size() ? selectAfter : -1);
        if (selected < 0) revealInput();
        // Callbacks fire last, after the field is consistent again.
        if (onRemove != null) onRemove.accept(gone);
        if (onChange != null) onChange.accept(tags());
    }

    // Inner functions: line editing.

    private boolean hasSelection() { return caret != anchor; }

    private void eraseSelection() {
        // Removes the selected range and collapses the caret to its start; callers decide whether
        // to call edited.
        int from = Math.min(caret, anchor), to = Math.max(caret, anchor);
        text = text.substring(0, from) + text.substring(to);
        caret = from;
        anchor = from;
    }

    private void insert(String value) {
        if (hasSelection()) eraseSelection();
        // Text past the remaining room is dropped: with maxLength 64 and 62 chars typed, pasting
        // "abcd" inserts "ab".
        int room = maxLength - text.length();
        String piece = cut(value, Math.max(1, room));
        // A full line accepts nothing; the Math.max above only keeps cut from receiving a length
        // below 1.
        if (room <= 0 || piece.isEmpty()) return;
        text = text.substring(0, caret) + piece + text.substring(caret);
        caret += piece.length();
        anchor = caret;
        edited();
    }

    private int before(int index) {
        // One char back, stepping over a whole surrogate pair when it lands on its low half.
        int i = Math.max(0, index - 1);
        return i > 0 && Character.isLowSurrogate(text.charAt(i)) ? i - 1 : i;
    }

    private int after(int index) {
        // One char forward, likewise skipping the low half of a pair.
        int i = Math.min(text.length(), index + 1);
        return i < text.length() && Character.isLowSurrogate(text.charAt(i)) ? i + 1 : i;
    }

    private void moveCaret(int index, boolean extend) {
        // Any caret move leaves chip selection, clamps into the text and, without extend, drops
        // the text selection.
        selected = -1;
        caret = Math.max(0, Math.min(text.length(), index));
        if (!extend) anchor = caret;
        caretSince = clock().getAsLong();
        dirty = true;
        revealInput();
    }

    // Inner functions: clipboard.

    private void paste() {
        var clip = TextFieldComponent.clipboard();
        String value = clip == null ? null : clip.get();
        // A newline, carriage return or separator anywhere in the clipboard turns the paste into a
        // list paste.
        if (value == null || value.isEmpty()) return;
        boolean list = false;
        for (int i = 0; i < value.length() && !list; i++) {
            char c = value.charAt(i);
            list = c == '\n' || c == '\r' || isSeparator(c);
        }
        selected = -1;
        if (!list) {
            // A plain paste into a full field is refused as FULL, shaking the chips and the count.
            if (isFull()) refuse(clean(value), Refusal.FULL, -1);
            else insert(cleanTyped(value));
            return;
        }
        if (hasSelection()) eraseSelection();
        // The list includes the text around the caret, so typed "re" with caret at 2 and pasted
        // "d,blue" yields "red" and "blue".
        pasteList(text.substring(0, caret) + value + text.substring(caret));
    }

    /** Splits a pasted list: separators and line breaks end a token, adjacent ones left by a trailing newline contribute nothing. */
    private void pasteList(String value) {
        List<String> added = new ArrayList<>();
        StringBuilder piece = new StringBuilder();
        for (int i = 0; i <= value.length(); i++) {
            // The index one past the end acts as a final separator, so the last piece is committed
            // even without a trailing comma.
            char c = i < value.length() ? value.charAt(i) : ',';
            if (i == value.length() || c == '\n' || c == '\r' || isSeparator(c)) {
                String clean = clean(piece.toString());
                piece.setLength(0);
                // Each piece goes through take, so duplicates, the cap and rejected invalid pieces
                // are refused and signalled one by one, while accepted ones pile up in added.
                if (!clean.isEmpty() && take(clean) == null) {
                    added.add(clean);
                }
                continue;
            }
            piece.append(c);
        }
        // The line is cleared even when every piece was refused.
        clearText();
        changed();
        revealInput();
        if (added.isEmpty()) return;
        click();
        // One click however many were added; onAdd fires per tag, then onChange once with the
        // final list.
        for (String tag : added) if (onAdd != null) onAdd.accept(tag);
        if (onChange != null) onChange.accept(tags());
    }

    /** Copy writes the selected chip, else a selected range of the line, else, with empty input, the whole tag list joined with ", "; cut additionally removes either. */
    private void copy(boolean cut) {
        var clip = TextFieldComponent.clipboard();
        if (selected >= 0) {
            // Cutting a chip removes it and selects whichever chip slides into its index.
            if (clip != null) clip.set(chips.get(selected).text);
            if (cut) removeByPlayer(selected, selected);
        } else if (hasSelection()) {
            if (clip != null) clip.set(selectedText());
            if (cut) {
                eraseSelection();
                edited();
            }
        } else if (text.isEmpty() && !chips.isEmpty() && clip != null) {
            clip.set(String.join(", ", tags()));
        }
    }

    // Inner functions: geometry.

    private boolean inField(double mx, double my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Whole lines that fit inside the borders: h 32 gives (32 - 2) / 14 = 2.
     */
    private int visibleLines() { return Math.max(0, (h - 2 * BORDER) / LINE); }

    private int barX() { return x + w - BAR - BORDER; }

    private int viewRight() { return bar ? barX() : x + w - BORDER; }

    private int lineLeft() { return x + SIDE; }

    private int lineRoom(boolean withBar) {
        // Width available to chips and the input; the bar's width is taken out when it shows, and
        // the result is at least 1.
        return Math.max(1, w - 2 * SIDE - (withBar ? BAR : 0));
    }

    /** Top of the visible block, the used lines vertically centered in the field. */
    private int linesTop() {
        int shows = Math.max(1, visibleLines());
        // Example: h 20 shows 1 line, so the top is y + (20 - 12) / 2 = y + 4, centring the chip
        // height.
        return y + (h - (shows * LINE - LINE_GAP)) / 2;
    }

    private int lineY(int line) {
        // Lines above the scroll offset get negative offsets and are clipped by the scissor in
        // render.
        return linesTop() + (line - lineBar.offset()) * LINE;
    }

    private boolean lineShows(int line) {
        return line >= lineBar.offset() && line < lineBar.offset() + visibleLines();
    }

    /** A chip's full width at natural size: text, the invalid mark, and the close zone. */
    private int naturalWidth(Chip chip) {
        // With a reason the chip is widened by markRoom, 3 + 7 + 2 - 4 = 8 px, so its text starts
        // 12 px in, right after the mark.
        return CHIP_PAD + markRoom(chip) + TextMeasure.width(chip.text) + CLOSE_ZONE;
    }

    private int markRoom(Chip chip) {
        return chip.reason == null ? 0 : MARK_LEFT + MARK[0].length() + MARK_GAP - CHIP_PAD;
    }

    /** Whether a chip is wide enough to show its close cross. */
    private boolean hasClose(int index) {
        return chipW[index] >= MIN_CHIP_FOR_CLOSE;
    }

    private String countText() { return chips.size() + "/" + maxTags; }

    private boolean countShows(int room) {
        // The N/max label shows only with a cap, when enabled, and if it plus COUNT_GAP still
        // leaves MIN_INPUT px of typing room.
        return maxTags > 0 && showCount && TextMeasure.width(countText()) + COUNT_GAP + MIN_INPUT <= room;
    }

    // Inner functions: layout, flow, and heights.

    private void layout() {
        if (!dirty && laidW == w && laidH == h) return;
        dirty = false;
        if (chipLeft.length != chips.size()) {
            chipLeft = new int[chips.size()];
            chipLine = new int[chips.size()];
            chipW = new int[chips.size()];
        }
        // The first pass assumes no scrollbar; only if that overflows does a second pass reflow in
        // the narrower room, since the bar takes BAR px.
        flow(lineRoom(false));
        int before = h;
        if (growTo > 0) {
            // Height for all lines plus border and a 1 px margin: 3 lines need 3 * 14 - 2 + 4 =
            // 44; with baseH 20 and growTo 40 the field grows to 40.
            int wanted = lines * LINE - LINE_GAP + 2 * (BORDER + 1);
            h = Math.max(baseH, Math.min(Math.max(baseH, growTo), wanted));
        }
        // A field too short for even one line gets no bar.
        bar = lines > visibleLines() && visibleLines() > 0;
        if (bar) flow(lineRoom(true));
        laidW = w;
        laidH = h;
        lineBar.content(lines, visibleLines());
        // onResize fires only when the height actually changed, so a stable layout does not
        // trigger repeated reflows.
        if (h != before && onResize != null) onResize.accept(h);
    }

    private void flow(int room) {
        int left = 0, line = 0;
        for (int i = 0; i < chips.size(); i++) {
            // A chip wider than the line is squeezed to the line's width; its text is then fitted
            // and may be cut.
            int width = Math.min(room, naturalWidth(chips.get(i)));
            // Wraps only when the line already holds something, so an oversized chip takes a line
            // alone instead of leaving an empty one.
            if (left > 0 && left + width > room) { line++; left = 0; }
            chipLeft[i] = left;
            chipLine[i] = line;
            chipW[i] = width;
            left += width + CHIP_GAP;
        }
        int countRoom = countShows(room) ? TextMeasure.width(countText()) + COUNT_GAP : 0;
        // A full field with no pending text asks no input room; otherwise the slot wants the text
        // width or MIN_INPUT, whichever is larger.
        boolean typing = !isFull() || !text.isEmpty();
        int wants = typing ? Math.max(MIN_INPUT, TextMeasure.width(text) + TEXT_IN) : 0;
        // The slot moves to a new line when it and the count label do not fit after the chips.
        if (left > 0 && left + wants + countRoom > room) { line++; left = 0; }
        inputLine = line;
        inputLeft = left;
        // The slot takes all room left on its line minus the label, so clicks anywhere there land
        // in the text.
        inputW = Math.max(0, room - left - countRoom);
        lines = line + 1;
    }

    private void revealLine(int line) {
        // Scrolls the least amount that brings the line into view, to whichever edge it was
        // beyond.
        if (visibleLines() <= 0) return;
        if (line < lineBar.offset()) lineBar.offset(line);
        else if (line >= lineBar.offset() + visibleLines()) lineBar.offset(line - visibleLines() + 1);
    }

    private void revealInput() { layout(); revealLine(inputLine); }

    private void revealSelected() { layout(); if (selected >= 0) revealLine(chipLine[selected]); }

    private int trackY() { return y + BORDER + 1; }

    private int trackH() { return Math.max(1, h - 2 * (BORDER + 1)); }

    private boolean overBar(double mx, double my) {
        return bar && mx >= barX() && mx < x + w && my >= y && my < y + h;
    }

    // Inner functions: motion clocks.

    private long age() {
        // Asking for a redraw while the refusal is fresh keeps the shake animating without input;
        // the Long.MIN_VALUE / 2 start keeps this subtraction from overflowing.
        long age = Redraw.quietClock() - refusedAt;
        if (age < refuseSpan()) Redraw.ask();
        return age;
    }

    private int refuseSpan() { return reducedMotion() ? STILL_MS : SHAKE_MS; }

    private void place() {
        // The popup is fitted within area, or the host bounds without it, and may open above the
        // field, which isAbove reports.
        list.place(host.theme(), x, y, w, h, area != null ? area : host.bounds(),
            0, MIN_POPUP_W, maxRows);
        layer.x = list.x;
        layer.y = list.y;
        layer.w = list.w;
        layer.h = list.h;
    }

    /** Settles openness against focus; returns whether the popup is open. */
    private boolean sync() {
        // Hiding or disabling closes the popup before focus is settled.
        if (open && (!visible() || !active())) closeList();
        layer.visible(open);
        boolean live = focused() && active() && visible();
        // hadFocus marks that the field was live; the first call after it stops being live
        // performs the leave once, closing the popup and committing when commitOnLeave allows.
        if (hadFocus && !live) {
            hadFocus = false;
            closeList();
            selectingText = false;
            // Committing on leave requires the field still visible and active, so disabling or
            // hiding it does not commit.
            if (commitOnLeave && active() && visible()) commitTyped();
        } else if (live) {
            hadFocus = true;
        }
        return open;
    }

    // Component: drawing.

    @Override protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        sync();
        layout();
        Palette p = t.palette();
        FrameStyle frame = t.frame();
        // live means focused and active; it gates the caret, the selection highlight and the
        // frame's focused look.
        boolean live = focused() && active();
        frame.field(d, p, x, y, w, h, live);
        if (visibleLines() > 0 && w > 2 * SIDE) {
            boolean covered = open && layer.box().contains(mx, my);
            // No chip counts as hovered while the cursor is under the popup, while the bar is
            // dragged or while text is being drag-selected.
            int hoverChip = active() && hovered && !covered && !lineBar.dragging() && !selectingText
                ? chipAt(mx, my) : -1;
            chipHover.step(hoverChip);
            boolean overClose = hoverChip >= 0 && closeBox(hoverChip).contains(mx, my);
            // A FULL refusal shakes every chip and the input together; a DUPLICATE shakes only
            // refusedChip via the per-chip offset.
            int shift = refusedAll ? shakeOffset() : 0;
            // Clipping to inside the border and left of the bar hides partial lines above and
            // below the scroll window.
            d.scissor(x + BORDER, y + BORDER, viewRight(), y + h - BORDER);
            for (int i = 0; i < chips.size(); i++) {
                if (lineShows(chipLine[i])) drawChip(d, p, frame, i, shift
                    + (i == refusedChip ? shakeOffset() : 0), i == hoverChip, i == hoverChip && overClose);
            }
            if (lineShows(inputLine)) {
                drawInput(d, p, frame, live, shift);
                drawCount(d, p, frame);
            }
            d.endScissor();
            if (bar) {
                lineBar.draw(d, t, barX(), trackY(), trackH(),
                    active() && hovered && overBar(mx, my));
                // When inactive, the bar is veiled with the field background at DISABLED_BAR
                // alpha.
                if (!active()) d.fill(barX(), trackY(), barX() + BAR, trackY() + trackH(),
                    Shapes.alpha(FormLook.fieldBack(p, frame), DISABLED_BAR));
            }
        } else {
            chipHover.step(-1);
        }
        if (open) {
            // The popup draws as an overlay of layer; clicking outside it closes the list with a
            // click sound.
            d.overlay(layer, mx, my, (on, px, py) -> layer.draw(on, t, px, py, delta))
                .onClose(() -> { click(); closeList(); });
        }
    }

    private void drawChip(Draw d, Palette p, FrameStyle frame, int i, int dx, boolean hovered, boolean overClose) {
        Chip chip = chips.get(i);
        int cx = lineLeft() + chipLeft[i] + dx;
        int cy = lineY(chipLine[i]);
        int cw = chipW[i];
        boolean isSelected = i == selected;
        boolean refused = refusing() && i == refusedChip;
        boolean invalid = chip.reason != null;
        int plainInk = frame.fieldText(p);
        int alert = alertInk(p, frame);
        int face, edge, ink;
        // Looks take precedence in this order: disabled, refused, selected, invalid, plain; an
        // edge of 0 means no outline and falls back to a flat raised face.
        if (!active()) {
            face = Shapes.alpha(plainInk, DISABLED_FACE);
            edge = isSelected ? p.disabledText() : 0;
            ink = p.disabledText();
        } else if (refused) {
            face = Shapes.alpha(p.bad(), REFUSED_FACE);
            edge = alert;
            // Ink is chosen against the face blended onto the field background, since the face is
            // translucent.
            ink = inkOn(p, frame, face);
        } else if (isSelected) {
            face = RowLook.face(p, true, focused(), true, hovered, chipHover.fade());
            edge = invalid ? alert : 0;
            ink = focused() ? p.primaryText() : inkOn(p, frame, face);
        } else if (invalid) {
            face = Shapes.alpha(p.bad(), hovered ? HOVER_FACE + 32 : INVALID_FACE);
            edge = alert;
            ink = inkOn(p, frame, face);
        } else {
            float lit = hovered ? chipHover.fade() : 0f;
            // Plain chips fade from REST_FACE toward HOVER_FACE alpha as chipHover's fade rises,
            // 44 to 72.
            face = Shapes.alpha(plainInk, Math.round(REST_FACE + (HOVER_FACE - REST_FACE) * lit));
            edge = 0;
            ink = plainInk;
        }
        if (edge != 0) {
            frame.plate(d, p, cx, cy, cw, CHIP_H, face, edge);
        } else {
            frame.raised(d, p, cx, cy, cw, CHIP_H, face, Shapes.Relief.FLAT);
        }
        boolean close = hasClose(i);
        int left = cx + CHIP_PAD;
        if (invalid) {
            drawMark(d, cx + MARK_LEFT, cy + MARK_TOP, ink);
            left = cx + MARK_LEFT + MARK[0].length() + MARK_GAP;
        }
        // Text stops at the close zone when the cross shows, else at the padding, and is fitted
        // into what remains.
        int right = cx + cw - (close ? CLOSE_ZONE : CHIP_PAD);
        if (close) drawClose(d, cx + cw - CLOSE_ZONE, cy, ink, overClose, i);
        d.textFit(chip.text, left, RowLook.textY(cy, CHIP_H), Math.max(0, right - left), ink);
    }

    private static void drawMark(Draw d, int left, int top, int ink) {
        // One 1x1 fill per '#' in MARK.
        for (int row = 0; row < MARK.length; row++) {
            for (int col = 0; col < MARK[row].length(); col++) {
                if (MARK[row].charAt(col) == '#') {
                    d.fill(left + col, top + row, left + col + 1, top + row + 1, ink);
                }
            }
        }
    }

    /** Paints the close cross pixel by pixel along both diagonals. */
    private void drawClose(Draw d, int zoneX, int cy, int ink, boolean over, int index) {
        int left = zoneX + CLOSE_LEFT;
        int top = cy + CLOSE_TOP;
        // The backing square grows stronger while the cross is held down, CLOSE_HELD over
        // CLOSE_HOVER.
        if (over) {
            int alpha = heldClose == index ? CLOSE_HELD : CLOSE_HOVER;
            d.fill(left - 1, top - 1, left + CLOSE_SIZE + 1, top + CLOSE_SIZE + 1,
                Shapes.alpha(ink, alpha));
        }
        // At rest the cross is faded to CLOSE_REST alpha; hovered, or with the field inactive, it
        // uses the full ink.
        int color = !over && active() ? Shapes.alpha(ink, CLOSE_REST) : ink;
        for (int i = 0; i < CLOSE_SIZE; i++) {
            d.fill(left + i, top + i, left + i + 1, top + i + 1, color);
            // With CLOSE_SIZE 5 the anti-diagonal meets the diagonal at i = 2, equal to
            // CLOSE_LEFT; skipping it there keeps a translucent centre from being painted twice
            // and showing darker.
            if (i != CLOSE_LEFT) {
                d.fill(left + CLOSE_SIZE - 1 - i, top + i, left + CLOSE_SIZE - i, top + i + 1, color);
            }
        }
    }

    private void drawInput(Draw d, Palette p, FrameStyle frame, boolean live, int shift) {
        int left = lineLeft() + inputLeft + shift + TEXT_IN;
        int line = lineY(inputLine);
        int textY = RowLook.textY(line, CHIP_H);
        boolean none = text.isEmpty();
        // The placeholder shows only with no text and no chips; it is drawn before the width check
        // so even a squeezed slot shows its start.
        if (none && chips.isEmpty() && !placeholder.isEmpty()) {
            int color = active() ? frame.fieldHint(p) : p.disabledText();
            d.textFit(placeholder, left, textY, Math.max(0, inputW - TEXT_IN), color);
        }
        if (inputW <= 0) return;
        int offset = keepCaretInView();
        boolean refused = refusing() && refusedInput;
        // The INVALID shake is added only when the FULL shift is not already moving the input.
        if (shift == 0 && refused) left += shakeOffset();
        int ink = !active() ? p.disabledText() : refused ? alertInk(p, frame) : frame.fieldText(p);
        if (!none) {
            d.scissor(left - TEXT_IN, line, left + inputW, line + CHIP_H);
            int from = Math.min(caret, anchor), to = Math.max(caret, anchor);
            // With a selection the text is drawn in three runs, before, selected in primaryText on
            // the primary fill, and after, each placed by measured prefix widths.
            if (live && from != to) {
                int a = left - offset + TextMeasure.width(text.substring(0, from));
                int b = a + TextMeasure.width(text.substring(from, to));
                d.fill(a, textY - 1, b, textY + 9, p.primary());
                d.text(text.substring(0, from), left - offset, textY, ink);
                d.text(text.substring(from, to), a, textY, p.primaryText());
                d.text(text.substring(to), b, textY, ink);
            } else {
                d.text(text, left - offset, textY, ink);
            }
            d.endScissor();
        }
        // The caret hides while a chip is selected and when a full field has nothing typed, since
        // nothing can be typed there.
        if (live && selected < 0 && caretShown() && (!none || !isFull())) {
            int cx = left - offset + TextMeasure.width(text.substring(0, caret));
            d.fill(cx - 1, textY - 1, cx, textY + 9, frame.fieldText(p));
        }
    }

    private int keepCaretInView() {
        int full = TextMeasure.width(text);
        int room = Math.max(1, inputW - TEXT_IN);
        if (full <= room) {
            inputScroll = 0;
            return 0;
        }
        // Example: text 100 px in a 40 px slot with the caret at 70 and scroll 0 gives 70 > 40, so
        // scroll becomes 30, within the 0 to 60 clamp, leaving the caret at the slot's right edge.
        int at = TextMeasure.width(text.substring(0, caret));
        if (at < inputScroll) inputScroll = at;
        else if (at > inputScroll + room) inputScroll = at - room;
        inputScroll = Math.max(0, Math.min(full - room, inputScroll));
        return inputScroll;
    }

    private void drawCount(Draw d, Palette p, FrameStyle frame) {
        // Same room test as flow, using the room for the current bar state, so the label appears
        // only where space was reserved.
        if (!countShows(lineRoom(bar))) return;
        int right = lineLeft() + lineRoom(bar);
        int color = !active() ? p.disabledText()
            : refusing() && refusedAll ? alertInk(p, frame) : frame.fieldHint(p);
        d.text(countText(), right - TextMeasure.width(countText()),
            RowLook.textY(lineY(inputLine), CHIP_H), color);
    }

    private static int over(Palette p, FrameStyle frame, int face) {
        // Composites a translucent face onto the field background by the face's alpha byte, giving
        // the colour a viewer actually sees.
        return Shapes.mix(FormLook.fieldBack(p, frame), FormLook.solid(face), (face >>> 24) / 255f);
    }

    private static int inkOn(Palette p, FrameStyle frame, int face) {
        return Shapes.textOn(p, over(p, frame, face));
    }

    /** The palette's red where it reads on the field, else its dark twin, interpolated to whatever does. */
    private static int alertInk(Palette p, FrameStyle frame) {
        int field = FormLook.fieldBack(p, frame) | 0xFF000000;
        Palette dark = DarkTwin.of(p);
        // Without a distinct dark twin the palette's bad colour is adjusted by Ink.readable toward
        // 4.5:1 contrast on the field.
        if (dark == p) return Ink.readable(p, p.bad(), field, 4.5);
        // Tries blends 50% to 90% toward the dark twin's bad colour and returns the first reaching
        // 4.5:1, else the dark colour itself.
        for (int step = 5; step < 10; step++) {
            int red = Shapes.mix(p.bad() | 0xFF000000, dark.bad() | 0xFF000000, step / 10f);
            if (Shapes.contrast(red, field) >= 4.5) return red;
        }
        return dark.bad();
    }

    /** Blinks the caret on a one-second cycle counted from the last edit or move. */
    private boolean caretShown() {
        if (reducedMotion()) return true;
        long since = clock().getAsLong() - caretSince;
        // Shown for the first 500 ms of each second: 1250 ms since the last edit shows it, 1700 ms
        // hides it; a clock that went backwards keeps it shown.
        return since < 0 || since % 1000 < 500;
    }

    private void drawPopup(Draw d, Theme t, int mx, int my) {
        place();
        drawnRows = 0;
        boolean moving = !reducedMotion() && glide.moving();
        // While the glide runs, its progress, capped at 1, is passed to list.draw; otherwise the
        // popup draws fully open.
        list.draw(d, t, mx, my, layer, "", moving ? Math.min(1f, glide.progress()) : 1f);
    }

    // Component: hover tooltips.

    @Override public List<String> tooltipAt(double mx, double my) {
        return fieldTooltip(mx, my);
    }

    /** Over a chip: the close tooltip on its cross, else chipTooltip, else its reason, else its full text when cut; otherwise the widget's own tooltip. */
    private List<String> fieldTooltip(double mx, double my) {
        if (!visible() || !inField(mx, my)) return null;
        if (active()) {
            int at = chipAt(mx, my);
            if (at >= 0) {
                // The close tooltip wins only over the cross; elsewhere on the chip, chipTooltip,
                // then the reason, then the full text when cut.
                if (closeTooltip != null && closeBox(at).contains(mx, my)) return closeTooltip;
                Chip chip = chips.get(at);
                if (chipTooltip != null) {
                    List<String> lines = chipTooltip.apply(chip.text);
                    if (lines != null && !lines.isEmpty()) return lines;
                }
                if (chip.reason != null && !chip.reason.isEmpty()) return List.of(chip.reason);
                // The cut chip's full text is offered only when the widget has no tooltip of its
                // own, which otherwise takes the place below.
                if (tooltipLines() == null && isCut(at)) return List.of(chip.text);
            }
        }
        return tooltipLines();
    }

    /** Whether a chip is drawn narrower than its natural width. */
    private boolean isCut(int index) {
        Chip chip = chips.get(index);
        return naturalWidth(chip) > chipW[index];
    }

    // Component: input claim and keyboard.

    /** Whether the field takes input right now. */
    private boolean accepts() { return visible() && active() && settled(); }

    /**
     * Focus needs only visible and active, while input also needs settled via accepts.
     */
    @Override protected boolean takesFocus() { return visible() && active(); }

    @Override protected boolean navigable() { return visible() && active() && settled(); }

    @Override public boolean isOver(double mx, double my) { return inField(mx, my); }

    /**
     * Each tick settles focus, so a focus loss commits even without further input or drawing.
     */
    @Override public void tick() { sync(); }

    /** Enter relayed from the host commits the typed line. */
    @Override protected boolean activate() {
        if (!accepts()) return false;
        commitTyped();
        return true;
    }

    @Override public boolean mouseClicked(double mx, double my, int button) {
        sync();
        // Only the left button inside the field is claimed.
        if (!accepts() || button != 0 || !inField(mx, my)) return false;
        return pressField(mx, my);
    }

    private boolean pressField(double mx, double my) {
        // Any press marks the field as having been live, so a later focus loss runs the leave
        // handling in sync.
        hadFocus = true;
        layout();
        // The bar is tested first because its column overlaps the right edge of the lines.
        if (overBar(mx, my)) {
            lineBar.press(mx, my, barX(), trackY(), trackH());
            return true;
        }
        int at = chipAt(mx, my);
        if (at >= 0) {
            // Pressing a cross only records it; removal waits for mouseReleased so a press dragged
            // off the cross cancels.
            if (closeBox(at).contains(mx, my)) {
                heldClose = at;
                return true;
            }
            click();
            closeList();
            select(at);
            return true;
        }
        selected = -1;
        // Otherwise the press clears chip selection, drops the caret at the nearest boundary and
        // starts a drag selection anchored there.
        moveCaret(indexAtX(mx), false);
        selectingText = true;
        return true;
    }

    /** Character boundary nearest a screen x, snapped to midpoints so a click lands between glyphs. */
    private int indexAtX(double mx) {
        keepCaretInView();
        // Converts to a pixel offset within the text, adding the scroll so clicks on scrolled text
        // map to the right chars.
        int at = (int) Math.floor(mx) - (lineLeft() + inputLeft + TEXT_IN) + inputScroll;
        if (at <= 0) return 0;
        int index = 0, next;
        while (index < text.length()) {
            next = after(index);
            // Snaps at each glyph's midpoint: with "a" 5 px and "ab" 10 px the midpoints are 2 and
            // 7, so offset 3 yields index 1.
            int middle = (TextMeasure.width(text.substring(0, index))
                + TextMeasure.width(text.substring(0, next))) / 2;
            if (at < middle) return index;
            index = next;
        }
        return text.length();
    }

    @Override public boolean mouseDragged(double mx, double my, int button,
                                          double dx, double dy) {
        if (lineBar.drag(my)) return true;
        if (selectingText && active()) {
            // Only the caret moves, so the anchor from the press stays fixed and the range
            // extends.
            caret = indexAtX(mx);
            caretSince = clock().getAsLong();
            return true;
        }
        return false;
    }

    @Override public boolean mouseReleased(double mx, double my, int button) {
        boolean was = lineBar.dragging() || selectingText;
        lineBar.release();
        selectingText = false;
        int held = heldClose;
        heldClose = -1;
        // The held index is checked against the current list and the release must land on that
        // chip's cross, else nothing is removed.
        if (held >= 0 && held < chips.size() && accepts() && closeBox(held).contains(mx, my)) {
            removeByPlayer(held, -1);
            return true;
        }
        // A release is claimed when it ends a drag or a cross press, even one that removed
        // nothing.
        return was || held >= 0;
    }

    @Override public boolean mouseScrolled(double mx, double my, double amount) {
        // Wheel input is claimed only when the lines overflow.
        if (!visible() || !settled() || !inField(mx, my) || !overflows()) return false;
        lineBar.wheel(amount, 1);
        return true;
    }

    @Override public boolean keyPressed(InputKey key, boolean shift) {
        sync();
        if (!accepts()) return false;
        // Keys read chip geometry, so layout is brought current first.
        layout();
        switch (key) {
            case ENTER -> {
                // Enter takes the lit suggestion first, else returns from chip selection to the
                // line, else commits the typed text.
                if (open && list.lit() >= 0) takeSuggestion(shown.get(list.lit()));
                else if (selected >= 0) { selected = -1; revealInput(); }
                else commitTyped();
            }
            case TAB -> {
                // Only a forward Tab with a lit row is claimed; otherwise it is left to the host.
                if (!shift && open && list.lit() >= 0) takeSuggestion(shown.get(list.lit()));
                else return false;
            }
            case ESCAPE -> {
                // Escape closes the popup, then leaves chip selection, then passes through.
                if (open) { click(); closeList(); }
                else if (selected >= 0) { selected = -1; revealInput(); }
                else return false;
            }
            case DOWN, UP -> { return arrowUpDown(key == InputKey.DOWN ? 1 : -1); }
            case BACKSPACE -> backspace();
            case DELETE -> delete();
            case LEFT -> left(shift);
            case RIGHT -> right(shift);
            case HOME -> {
                // Home jumps to the first chip when a chip is selected or the caret already rests
                // at 0 with no selection; otherwise it moves the caret to the line start,
                // extending with shift.
                if (selected >= 0 || caret == 0 && anchor == 0 && !shift) {
                    if (!chips.isEmpty()) select(0);
                } else moveCaret(0, shift);
            }
            case END -> moveCaret(text.length(), shift);
            // Selects the whole line and leaves chip selection without moving the view.
            case SELECT_ALL -> { selected = -1; anchor = 0; caret = text.length(); }
            case COPY -> copy(false);
            case CUT -> copy(true);
            case PASTE -> paste();
            case SPACE -> { } // claimed here; the space itself arrives through charTyped
            default -> { return false; }
        }
        return true;
    }

    private void backspace() {
        long now = clock().getAsLong();
        if (selected >= 0) {
            // Removing a selected chip selects the one before it, or the new first chip when the
            // first was removed.
            removeByPlayer(selected, selected > 0 ? selected - 1 : 0);
        } else if (hasSelection()) {
            eraseSelection();
            lastErase = now;
            edited();
        } else if (caret > 0) {
            int from = before(caret);
            text = text.substring(0, from) + text.substring(caret);
            caret = from;
            anchor = from;
            lastErase = now;
            edited();
        } else if (text.isEmpty() && !chips.isEmpty()) {
            // A backspace on an empty line within 250 ms of the last erase only refreshes the
            // timestamp, so a held key that emptied the line keeps being absorbed until a pause,
            // instead of running into the chips.
            if (now - lastErase < BACKSPACE_PAUSE_MS) {
                lastErase = now;
            } else if (confirmBackspace) {
                select(chips.size() - 1);
            } else {
                // Without confirmBackspace the last chip is removed on the first press, and
                // nothing is selected afterward.
                removeByPlayer(chips.size() - 1, -1);
            }
        }
    }

    private void delete() {
        if (selected >= 0) {
            // Removing with Delete keeps the selection at the same index, landing on the next
            // chip, or on none if it was the last.
            removeByPlayer(selected, selected);
        } else if (hasSelection()) {
            eraseSelection();
            edited();
        } else if (caret < text.length()) {
            // Deletes the whole code point after the caret, including both halves of a pair.
            text = text.substring(0, caret) + text.substring(after(caret));
            anchor = caret;
            edited();
        }
    }

    private void left(boolean shift) {
        if (selected >= 0) {
            // Left from the first chip stays on it.
            select(Math.max(0, selected - 1));
        } else if (hasSelection() && !shift) {
            // Without shift an existing range collapses to its left end instead of moving further.
            moveCaret(Math.min(caret, anchor), false);
        } else if (caret > 0) {
            moveCaret(before(caret), shift);
        } else if (!shift && !chips.isEmpty()) {
            closeList();
            select(chips.size() - 1);
        }
    }

    private void right(boolean shift) {
        if (selected >= 0) {
            // Right from the last chip returns to the line with the caret at its start.
            if (selected < chips.size() - 1) select(selected + 1);
            else moveCaret(0, false); // releases selection and returns to the line
        } else if (hasSelection() && !shift) {
            moveCaret(Math.max(caret, anchor), false);
        } else {
            moveCaret(after(caret), shift);
        }
    }

    private boolean arrowUpDown(int by) {
        // Order: move the lit row in an open popup, walk chip lines when a chip is selected, open
        // the popup on Down, or step up into chips on Up.
        if (open) { moveLit(by); return true; }
        if (selected >= 0) { walkLines(by); return true; }
        // Down opens the popup and lights its first row in one press.
        if (by > 0 && !options.isEmpty() && openListNow()) { moveLit(1); return true; }
        if (by < 0 && !chips.isEmpty()) {
            // Up picks from the input's own line when chips sit left of it, else from the line
            // above; at the top with no chip to the left nothing happens.
            int line = inputLeft > 0 ? inputLine : inputLine - 1;
            if (line >= 0) { selectNear(line, inputLeft); return true; }
        }
        return false;
    }

    private void walkLines(int by) {
        int line = chipLine[selected] + by;
        // The target chip is the one whose centre is nearest the current chip's centre.
        int middle = chipLeft[selected] + chipW[selected] / 2;
        if (line < 0) return;
        // Walking down past the last chip line returns to the input.
        if (line > chipLine[chips.size() - 1]) { selected = -1; revealInput(); return; }
        selectNear(line, middle);
    }

    private void selectNear(int line, int middle) {
        int best = -1, bestGap = Integer.MAX_VALUE;
        for (int i = 0; i < chips.size(); i++) {
            if (chipLine[i] != line) continue;
            int gap = Math.abs(chipLeft[i] + chipW[i] / 2 - middle);
            // Strict < means ties go to the leftmost chip.
            if (gap < bestGap) { bestGap = gap; best = i; }
        }
        if (best >= 0) select(best);
    }

    @Override public boolean charTyped(int codePoint) {
        sync();
        if (!accepts()) return false;
        // A separator commits the line and never enters the text.
        if (isSeparator(codePoint)) {
            selected = -1;
            commitTyped();
            return true;
        }
        // Refused characters and a leading space are claimed but ignored, so a tag never starts
        // with a space.
        if (!storable(codePoint) || codePoint == ' ' && text.isEmpty()) return true;
        // Typing into a full field is refused as FULL with the typed character as the offered tag.
        if (isFull()) { refuse(new String(Character.toChars(codePoint)), Refusal.FULL, -1); return true; }
        selected = -1;
        insert(new String(Character.toChars(codePoint)));
        return true;
    }

    /**
     * Used by the popup so clicks on it keep focus on the field and mark it live.
     */
    private void refocus() { if (host.focus() != this) host.focus(this); hadFocus = true; }

    // Components: the popup layer.

    /** The popup. */
    private final class Layer extends BaseComponent implements PopupList.Rows {

        /**
         * Starts hidden with empty bounds; place sets the bounds and openListNow shows it.
         */
        Layer() {
            super(0, 0, 0, 0);
            visible(false);
        }

        @Override public int face(Palette p, int row, boolean hover, float fade) {
            // The lit row uses the primary colours; other rows tint only on hover, following the
            // fade.
            if (row == list.lit()) return hover ? p.primaryHover() : p.primary();
            return hover ? RowLook.tint(p, fade) : 0;
        }

        @Override public void draw(Draw d, Theme t, int row, int x, int y, int w, int h, int face) {
            // Row text uses primaryText on the lit row, otherwise ink chosen to read on the row's
            // face.
            int ink = row == list.lit() ? t.palette().primaryText() : Ink.on(t.palette(), face);
            d.textFit(shown.get(row), x + ROW_LEFT, RowLook.textY(y, h), Math.max(0, w - ROW_LEFT - ROW_RIGHT), ink);
            drawnRows++;
        }

        @Override protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
            // Draws only while sync reports the popup still open, so a hidden or unfocused field
            // never paints a stale list.
            if (TagInputComponent.this.sync()) drawPopup(d, t, mx, my);
        }

        @Override public boolean isOver(double mx, double my) {
            if (!open) return false;
            place();
            // The layer also covers the field, so while the popup is open field clicks arrive
            // through this layer.
            return inField(mx, my) || list.contains(mx, my);
        }

        /** Field tooltips where the cursor is over the input, row labels while over a row whose label was cut off. */
        @Override public List<String> tooltipAt(double mx, double my) {
            if (!TagInputComponent.this.sync()) return null;
            place();
            if (inField(mx, my)) {
                List<String> lines = fieldTooltip(mx, my);
                // Over the field area an empty list replaces null when there is no tooltip.
                return lines == null ? List.of() : lines;
            }
            int row = list.rowAt(mx, my);
            if (row < 0) return List.of();
            String label = shown.get(row);
            // A row's label is offered as a tooltip only when it is wider than the row's text
            // room.
            return TextMeasure.width(label) > list.rowW() - ROW_LEFT - ROW_RIGHT
                ? List.of(label) : List.of();
        }

        @Override public boolean mouseClicked(double mx, double my, int button) {
            if (!open || !TagInputComponent.this.visible() || !TagInputComponent.this.active()) return false;
            place();
            if (inField(mx, my)) {
                refocus();
                // Field clicks are forwarded to pressField; other buttons are claimed without
                // acting.
                return button != 0 || pressField(mx, my);
            }
            if (!list.contains(mx, my)) return false;
            refocus();
            // Clicks are swallowed while the open animation runs, so a row cannot be taken before
            // it has settled in place.
            if (button != 0 || glide.moving() || list.pressBar(mx, my)) return true;
            int row = list.rowAt(mx, my);
            if (row >= 0) takeSuggestion(shown.get(row));
            return true;
        }

        @Override public boolean mouseDragged(double mx, double my, int button,
                                              double dx, double dy) {
            return list.drag(my);
        }

        @Override public boolean mouseReleased(double mx, double my, int button) {
            return list.release();
        }

        @Override public boolean mouseScrolled(double mx, double my, double amount) {
            // Wheel input is claimed only over the popup while it is open.
            if (!TagInputComponent.this.sync()) return false;
            place();
            if (!list.contains(mx, my)) return false;
            list.wheel(amount);
            return true;
        }
    }
}
