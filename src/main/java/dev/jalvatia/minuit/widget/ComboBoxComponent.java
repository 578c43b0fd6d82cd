package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Glide;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.Slide;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A text box with a popup suggestion list: typing filters the options, and choosing one fills the
 * box and fires {@link #onSelect}. The right edge carries a caret button and, while there is text,
 * a clear button; the list floats on its own popup layer.
 *
 * <p>This class owns the field, the filtering (folded text, fuzzy rank, matched characters through
 * {@link TextMatch}) and the choose/clear behaviour, while the floating rows, scrolling and placement
 * belong to {@link PopupList}. {@link #freeText(boolean)} makes it a type-ahead: arbitrary text
 * commits through {@link #onCommit}, and a matching option also fires {@link #onSelect}.
 *
 * Keys (field focused): typing edits, {@code Down}/{@code Up} open the list or move, {@code Enter}
 * chooses or commits, {@code Escape} closes, {@code Tab} completes the lit suggestion.
 */
public class ComboBoxComponent<T> extends BaseComponent implements ItemSource {

    /** Row height of the popup without icons. */
    public static final int ROW = 14;

    private static final int LEFT = 4;
    private static final int RIGHT = 4;
    /** Gap between a row's art or check mark and its label. */
    private static final int COLUMN_GAP = 3;
    private static final int MIN_POPUP_W = 60;
    /** Text inset next to the buttons. */
    private static final int TEXT_PAD = 4;
    private static final int BUTTON_W = 12;
    private static final int BUTTON_MARGIN = 1;
    private static final int BORDER = 1;
    /** Gap between the value's art and the text. */
    private static final int LEAD_CUT = 3;
    /** Vertical inset of a button's hover wash. */
    private static final int WASH_INSET = 3;
    /** Least text width kept before a button is dropped. */
    private static final int MIN_TEXT = 24;
    private static final int HOVER_WASH = 40;
    private static final int HELD_WASH = 80;
    private static final int CHOSEN_ALPHA = 128;
    private static final int CHOSEN_HOVER_ALPHA = 160;

    /** The two buttons at the right of the field, which only exist while there is room. */
    private static final int CLEAR = 0;
    private static final int ARROW = 1;

    private final PanelComponent host;
    private final Function<T, String> label;
    private final TextFieldComponent field;
    private final Layer layer = new Layer();
    private final RowLook.HoverFade buttonHover = new RowLook.HoverFade();

    private PopupList list = new PopupList(ROW);

    private List<T> items = List.of();
    private String[] labels = new String[0];
    private TextMatch.Folded[] folded = new TextMatch.Folded[0];
    private int[][] marksCache = new int[0][];
    /** Lazy folded-label to option map, built on the first {@link #exactIndex} lookup. */
    private Map<String, Integer> byFolded;
    /** Indices that pass the filter, best first. Only the first {@link #shownCount} entries are live. */
    private int[] shown = new int[0];
    private int shownCount;
    private String query = "";

    private String placeholder = "";
    private String emptyText;
    private Words words;
    private boolean freeText;
    private boolean clearable = true;
    private boolean fuzzy = true;
    private boolean openOnClick = true;
    private int maxRows = 8;
    private int popupWidth;
    private Box area;
    private Function<T, List<String>> rowTooltip;
    private List<String> clearTooltip;
    private Consumer<T> onSelect;
    private Consumer<String> onText;
    private Consumer<String> onCommit;

    private T selected;
    /** What the field last committed; {@link #commitText} compares against it. */
    private String committed = "";
    /** True while the field's text filters the list. */
    private boolean filtering;
    private boolean open;
    /** Latch so a field that lost focus settles once. */
    private boolean hadFocus;
    /** The button under a held press, or -1. */
    private int heldButton = -1;
    /** Rows the last popup frame drew. */
    private int drawnRows;
    /** The theme of the last render, for measuring outside a frame. */
    private Theme lastTheme;
    /** Optional art per option. */
    private Function<T, IconArt> iconArt;
    /** Item rows and the closed field show their item's name. */
    private boolean itemTooltips = true;
    /** Slide-in of the popup when it opens. */
    private final Glide glide = new Glide(Slide.DOWN, 110);

    public ComboBoxComponent(Box box, PanelComponent host, Collection<? extends T> options, Function<T, String> label) {
        super(box);
        this.host = Objects.requireNonNull(host, "host");
        this.label = Objects.requireNonNull(label, "label");
        field = new TextFieldComponent(box, "", this::edited);
        setOptions(options);
    }

    // ---- configuration ----------------------------------------------------------------------

    /** Hint shown while the box is empty, ignored once it holds text. */
    public ComboBoxComponent<T> placeholder(String placeholder) {
        this.placeholder = placeholder == null ? "" : placeholder;
        return this;
    }

    /** What the popup shows when nothing matches the text. */
    public ComboBoxComponent<T> emptyText(String emptyText) {
        this.emptyText = emptyText;
        return this;
    }

    /**
     * Allow text that matches no option. When on, the query itself can be a value and commits
     * through {@link #onCommit}; when off, the field either is empty or names an option and a
     * commit reverts any other text. Off by default (a picker can only be an option).
     */
    public ComboBoxComponent<T> freeText(boolean freeText) {
        this.freeText = freeText;
        return this;
    }

    /** Show the clear button while it has text. On by default. */
    public ComboBoxComponent<T> clearable(boolean clearable) {
        this.clearable = clearable;
        return this;
    }

    /** Rank options with the in-order fuzzy match instead of a contiguous substring. On by default. */
    public ComboBoxComponent<T> fuzzy(boolean fuzzy) {
        this.fuzzy = fuzzy;
        refilter();
        return this;
    }

    /** Open the suggestions when the field is clicked. On by default. */
    public ComboBoxComponent<T> openOnClick(boolean openOnClick) {
        this.openOnClick = openOnClick;
        return this;
    }

    /** The most rows the popup ever shows before its scrollbar appears. Defaults to 8. */
    public ComboBoxComponent<T> maxRows(int maxRows) {
        // At least one row.
        this.maxRows = Math.max(1, maxRows);
        return this;
    }

    /** Pin a fixed popup width. Zero keeps the adaptive width. */
    public ComboBoxComponent<T> popupWidth(int popupWidth) {
        // A negative width falls back to the adaptive width.
        this.popupWidth = Math.max(0, popupWidth);
        return this;
    }

    /** Place the popup within this region instead of the host's bounds. */
    public ComboBoxComponent<T> area(Box area) {
        this.area = area;
        return this;
    }

    /** Limit the field's text length. */
    public ComboBoxComponent<T> maxLength(int maxLength) {
        field.maxLength(maxLength);
        return this;
    }

    /** The hover card of an option row. */
    public ComboBoxComponent<T> rowTooltip(Function<T, List<String>> rowTooltip) {
        this.rowTooltip = rowTooltip;
        return this;
    }

    /**
     * Art per option, drawn beside its label in the popup and at the head of the field for the
     * chosen value. An option with an empty label and item art takes the item's name. Rows with art
     * are taller. Null removes the art.
     */
    @Incubating
    public ComboBoxComponent<T> icon(Function<T, IconArt> iconArt) {
        this.iconArt = iconArt;
        // Rows with art are 18 pixels high instead of ROW. The list is replaced before setOptions
        // so that the refilter below sizes the new one.
        list = new PopupList(iconArt != null ? 18 : ROW);
        // Labels can fall back to an item's name, which depends on the hook.
        setOptions(items);
        // Only a field still showing its committed text is rewritten, since the chosen option's
        // label may now come from its item. Text being edited is left alone.
        if (selected != null && field.text().equals(committed)) {
            field.setText(textOf(selected));
            committed = field.text();
        }
        return this;
    }

    /** Item rows and an item-backed value at the field show their item's name. On by default. */
    public ComboBoxComponent<T> itemTooltips(boolean itemTooltips) {
        this.itemTooltips = itemTooltips;
        return this;
    }

    /** The clear button's hover card. */
    public ComboBoxComponent<T> clearTooltip(String... lines) {
        // Null or no lines means no hover card.
        this.clearTooltip = lines == null || lines.length == 0 ? null : List.of(lines);
        return this;
    }

    /** Fire when the selection moves to a different option (or to none). */
    public ComboBoxComponent<T> onSelect(Consumer<T> onSelect) {
        this.onSelect = onSelect;
        return this;
    }

    /** Fire when the user changes the field's text (typing, choosing, clearing, completing). */
    public ComboBoxComponent<T> onText(Consumer<String> onText) {
        this.onText = onText;
        return this;
    }

    /** Fire when {@link #freeText} commits a changed text. Ignored otherwise. */
    public ComboBoxComponent<T> onCommit(Consumer<String> onCommit) {
        this.onCommit = onCommit;
        return this;
    }

    @Override
    public ComboBoxComponent<T> active(boolean active) {
        super.active(active);
        sync();
        return this;
    }

    @Override
    public ComboBoxComponent<T> tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    // ---- model ------------------------------------------------------------------------------

    /** Replace the options, dropping nulls. The current text and selection are kept; the filter re-runs. */
    public final void setOptions(Collection<? extends T> options) {
        // The selection is not checked against the new options and is kept as it is.
        List<T> kept = new ArrayList<>();
        if (options != null) {
            for (T option : options) {
                if (option != null) kept.add(option);
            }
        }
        this.items = kept;
        int count = kept.size();
        this.labels = new String[count];
        this.folded = new TextMatch.Folded[count];
        // Indices have changed, so the exact-label map is rebuilt on its next use.
        this.byFolded = null;
        for (int i = 0; i < count; i++) {
            labels[i] = textOf(kept.get(i));
            folded[i] = TextMatch.fold(labels[i]);
        }
        // One slot per option, the most any filter pass can fill.
        this.shown = new int[count];
        refilter();
    }

    /** The options in their original order, including any the filter hides. */
    public List<T> options() {
        return Collections.unmodifiableList(items);
    }

    /** The chosen option, or null. With {@link #freeText} this can be null while the field has text. */
    public T selected() {
        return selected;
    }

    /** Choose an option (or, with null, clear the choice and the text) without firing callbacks. */
    public void select(T option) {
        // Because the text becomes the committed text, a later settle or commit reports nothing
        // for it.
        selected = option;
        String text = option == null ? "" : textOf(option);
        field.setText(text);
        committed = field.text();
        filtering = false;
        refilter();
    }

    /** The field's text, whether it is an option or a free-text query. */
    public String text() {
        return field.text();
    }

    /** Set the text; an open list filters to it, and a closed one is not forced open. */
    public void setText(String text) {
        // This fires no callback and keeps the selection. A closed list, when it next opens,
        // filters only if this text differs from the committed text.
        field.setText(text == null ? "" : text);
        filtering = open;
        refilter();
    }

    // ---- the popup --------------------------------------------------------------------------

    /** Focus the field and open the suggestion list. Returns false when hidden or disabled. */
    public boolean open() {
        // A hidden or inactive combo neither opens nor takes focus.
        if (!visible() || !active()) return false;
        if (host.focus() != this) {
            host.focus(this);
            // Taking focus here sets the latch, so losing it later settles the text.
            hadFocus = true;
        }
        openList(0);
        return true;
    }

    /** Close the suggestion list. */
    public void close() {
        open = false;
        layer.shown(false);
        list.release();
    }

    public boolean isOpen() {
        return open;
    }

    /** Whether the popup rides above the field. */
    boolean isAbove() {
        return list.above();
    }

    /** The popup layer's box, placed for this frame. */
    Box popupBox() {
        place();
        return layer.box();
    }

    /** How many options pass the current filter. */
    int shownCount() {
        return shownCount;
    }

    /** The option at {@code row}, in filtered order. */
    T shownAt(int row) {
        return items.get(shown[row]);
    }

    /** The lit (keyboard-reachable) row, or -1. */
    int lit() {
        return list.lit();
    }

    /** Rows the last open popup frame drew. */
    int drawnRows() {
        return drawnRows;
    }

    /** The box of a visible row. */
    Box rowBox(int row) {
        place();
        return new Box("row" + row, list.rowX(), list.rowY(row), list.rowW(), list.rowH);
    }

    /** The indices the matcher marks in the label the row {@code row} shows. */
    int[] matchedChars(int row) {
        return marks(shown[row]);
    }

    // ---- text, rank and choice --------------------------------------------------------------

    private String textOf(T option) {
        String text = label.apply(option);
        // && binds tighter than || here. A non-empty label always wins. A null or empty label
        // falls back to the item's name only when the art is an ItemView, and becomes ""
        // otherwise. The pattern variable stays in scope below because the if returns whenever the
        // match fails.
        if (text != null && !text.isEmpty() || !(artOf(option) instanceof ItemView item)) {
            return text == null ? "" : text;
        }
        return ItemArt.name(item);
    }

    /** The option's art, or null when it draws as text (or no {@link #icon} hook is set). */
    private IconArt artOf(T option) {
        return iconArt == null || option == null ? null : iconArt.apply(option);
    }

    /** The side {@code art} draws at inside a row room of {@code room}: its height for an item (capped at the room), its width otherwise. */
    private static int artSide(IconArt art, int room) {
        if (art == null) return 0;
        return ItemArt.isItem(art) ? Math.min(art.height(), room) : art.width();
    }

    /** Draw the art vertically centred inside {@code room}. */
    private void drawArt(Draw d, Palette p, IconArt art, int ax, int top, int room, int color) {
        if (!ItemArt.isItem(art)) {
            art.draw(d, ax, top + (room - art.height()) / 2, color, 1.0f);
            return;
        }
        int side = artSide(art, room);
        int at = top + (room - side) / 2;
        ItemArt.fit(d, p, art, ax, at, side, color, active());
        // Decorations only at full size.
        if (side >= art.height()) ItemArt.decorations(d, (ItemView) art, ax, at);
    }

    private IconArt valueArt() {
        return artOf(selected);
    }

    /** What the head of the field takes for the value's art; none without value art. */
    private int lead() {
        // The art gets the field height less its border. For example, h = 20 and item art 16
        // pixels high give a side of 16 and a lead of 19.
        int side = artSide(valueArt(), Math.max(0, h - 2));
        return side > 0 ? side + LEAD_CUT : 0;
    }

    /** True over the value's art inside the field. */
    private boolean overValueArt(double mx, double my) {
        int lead = lead();
        // The hit span covers the art's side from x + LEFT, not the gap after it.
        return lead > 0 && inField(mx, my) && mx >= x + LEFT && mx < x + LEFT + lead - LEAD_CUT;
    }

    /**
     * Open (not toggle) the list. A nonzero direction lights the first (positive) or last
     * (negative) row when none is lit; the lit row is then scrolled into view.
     */
    private void openList(int direction) {
        if (open) return;
        // Text that still equals the committed text does not filter on reopening, so the whole
        // list shows with the current choice lit. Only text edited since the last commit narrows
        // it.
        filtering = !field.text().equals(committed); // reopen shows the whole list until the user edits
        open = true;
        layer.shown(true);
        list.reset();
        refilter();
        if (direction != 0 && list.lit() < 0 && shownCount > 0) {
            list.lit(direction > 0 ? 0 : shownCount - 1);
        }
        revealLit();
        // Reduced motion shows the popup at once; otherwise the slide-in restarts on every open.
        if (reducedMotion()) glide.snap(true);
        else glide.replay();
    }

    /** Scroll the lit row into view. */
    private void revealLit() {
        place(); // the reveal reads the popup rect
        list.reveal();
    }

    /** Pull the popup in step with visibility, focus and activity; true when it should show. */
    private boolean sync() {
        // Hiding or disabling closes an open list before the layer's visibility follows it.
        if (open && (!visible() || !active())) close();
        layer.shown(open);
        boolean live = focused() && active() && visible();
        // The latch makes settle run exactly once per loss of focus, whether focus went elsewhere
        // or the combo was hidden or disabled. The list closes before the text is settled.
        if (hadFocus && !live) {
            hadFocus = false;
            close();
            settle();
        } else if (live) {
            hadFocus = true;
        }
        return open;
    }

    /** The index of the option whose folded label equals the folded {@code text}, or -1. Built once, lazily. */
    private int exactIndex(String text) {
        // The map is built from the current labels, and setOptions drops it so indices never go
        // stale. With duplicate folded labels the first option keeps the key, so exact matches
        // pick the earliest.
        if (byFolded == null) {
            byFolded = new HashMap<>();
            for (int i = 0; i < folded.length; i++) byFolded.putIfAbsent(folded[i].text, i);
        }
        Integer found = byFolded.get(TextMatch.fold(text).text);
        return found == null ? -1 : found;
    }

    /**
     * What the text means once the field loses focus: free text commits as is (selecting an exact
     * option); otherwise empty text clears the choice, an exact label selects its option, and
     * anything else reverts to the current choice.
     */
    private void settle() {
        String text = field.text();
        // Empty text never consults the map, so it never matches an option whose label is empty.
        int exact = text.isEmpty() ? -1 : exactIndex(text);
        filtering = false;
        // Free text stays as typed even when it matches an option only after folding. That option
        // becomes the selection.
        if (freeText) {
            setValue(exact < 0 ? null : items.get(exact));
            commitText();
        } else if (text.isEmpty()) {
            setValue(null);
            committed = "";
        } else if (exact >= 0) {
            setValue(items.get(exact));
            field.setText(labels[exact]); // keep the option's own case
            committed = field.text();
        } else {
            // the text and the choice have to agree, so show what is selected
            field.setText(selected == null ? "" : textOf(selected));
            committed = field.text();
        }
        refilter();
    }

    private void setValue(T value) {
        // Compared with equals, so onSelect fires for moves to or from null too, but not when an
        // equal option is chosen again.
        boolean changed = !Objects.equals(value, selected);
        selected = value;
        if (changed && onSelect != null) onSelect.accept(value);
    }

    /** Notify {@link #onCommit} when free text settled on something other than what was committed. */
    private void commitText() {
        String text = field.text();
        // committed follows the text in every mode, but only free text with a changed text
        // notifies.
        boolean changed = !text.equals(committed);
        committed = text;
        if (changed && freeText && onCommit != null) onCommit.accept(text);
    }

    /**
     * Order matters here. The list closes before onText fires, onSelect fires before the commit,
     * and the commit goes last so free text's onCommit receives the chosen label. onText fires
     * only when the label differs from the text already shown.
     */
    private void choose(int index) {
        click();
        boolean textChanges = !labels[index].equals(field.text());
        field.setText(labels[index]);
        filtering = false;
        close();
        if (textChanges && onText != null) onText.accept(field.text());
        setValue(items.get(index));
        commitText();
        refilter();
    }

    /**
     * Clearing always leaves no selection and empty text committed. onText fires only if there was
     * text, onSelect only if something was chosen, and onCommit only with free text and a
     * non-empty previous commit.
     */
    private void clear() {
        click();
        boolean had = !field.text().isEmpty();
        field.setText("");
        filtering = false;
        if (had && onText != null) onText.accept("");
        setValue(null);
        commitText();
        refilter();
    }

    /**
     * Every edit filters and fires onText before the refilter. It opens the list only while
     * focused and active, and never fires onSelect, which waits for choose, enter or settle.
     */
    private void edited(String text) {
        filtering = true;
        if (onText != null) onText.accept(text);
        refilter();
        if (!open && focused() && active()) openList(0);
    }

    /**
     * Tab completes: the lit row's label (or the first row's) becomes the text and {@code onText}
     * fires. Returns false when the list is closed, empty, or the text already matches.
     */
    private boolean complete() {
        if (!open || shownCount == 0) return false;
        // With no lit row, the first shown row completes.
        int index = shown[Math.max(0, list.lit())];
        String target = labels[index];
        // Text that already folds to the target is not completed, and Tab is left unclaimed.
        if (TextMatch.fold(field.text()).text.equals(folded[index].text)) return false;
        click();
        field.setText(target);
        // The completed text keeps filtering, so the list narrows to it. The completed option is
        // then looked up again because its row may have moved.
        filtering = true;
        if (onText != null) onText.accept(field.text());
        refilter();
        for (int row = 0; row < shownCount; row++) { // light the completed row
            if (shown[row] == index) {
                list.lit(row);
                revealLit();
                break;
            }
        }
        return true;
    }

    private void enter() {
        if (open && list.lit() >= 0) {
            choose(shown[list.lit()]);
            return;
        }
        // No lit row: an exact label still chooses its option; otherwise free or empty text commits.
        String text = field.text();
        int exact = text.isEmpty() ? -1 : exactIndex(text);
        // An exact folded match chooses its option even in free-text mode, so the text takes the
        // option's own label.
        if (exact >= 0) {
            choose(exact);
        } else if (freeText || text.isEmpty()) {
            click();
            close();
            setValue(null);
            commitText();
            filtering = false;
            refilter();
        }
    }

    // ---- filtering --------------------------------------------------------------------------

    private long rank(int index) {
        TextMatch.Folded option = folded[index];
        // Without fuzzy matching, an option must contain the folded query as one contiguous run.
        // TextMatch.rank still orders the options that do.
        if (!fuzzy && !option.text.contains(query)) return -1;
        return TextMatch.rank(option, query);
    }

    /**
     * Indices the matcher marks for this option, empty when there is no query or no match.
     * Cached per filter pass.
     */
    private int[] marks(int index) {
        int[] cached = marksCache[index];
        if (cached == null) marksCache[index] = cached = computeMarks(index);
        return cached;
    }

    private int[] computeMarks(int index) {
        // With an empty query or no match there are no marks, and the label draws in one ink.
        return query.isEmpty() || rank(index) == -1L ? new int[0] : TextMatch.marks(folded[index], query);
    }

    /**
     * Refill {@link #shown}: every option while the text is not filtering, otherwise the ranked
     * matches best first. The lit row is then the first match while a picker filters, none for
     * free text, and the current selection when not filtering.
     */
    private void refilter() {
        // Only a filtering field feeds the query. In every other state all options show in their
        // original order.
        query = filtering ? TextMatch.foldQuery(field.text()) : "";
        // Marks depend on the query, so they are dropped on each pass and recomputed lazily for
        // rows that draw.
        marksCache = new int[folded.length][];
        if (query.isEmpty()) {
            shownCount = shown.length;
            for (int i = 0; i < shownCount; i++) shown[i] = i;
        } else {
            long[] ranks = new long[folded.length];
            int count = 0;
            for (int i = 0; i < folded.length; i++) {
                long rank = rank(i);
                // Each match packs its option index into the low bits of its rank, so one sort
                // orders by rank and breaks ties by original option order. This holds only while
                // the rank leaves the low 31 bits clear. For example, a rank of 0x300000000 for
                // option 5 packs to 0x300000005.
                if (rank != -1L) ranks[count++] = rank | i;
            }
            Arrays.sort(ranks, 0, count);
            // Masking recovers the index: 0x300000005 gives back 5.
            for (int i = 0; i < count; i++) shown[i] = (int) (ranks[i] & TextMatch.INDEX_MASK);
            shownCount = count;
        }
        list.count(shownCount);
        int lit = -1;
        // A picker lights its best match so Enter chooses it. Free text lights nothing so Enter
        // commits the typed text. When not filtering, the current choice is lit, or nothing if it
        // is no longer an option.
        if (filtering) {
            if (!freeText && !query.isEmpty() && shownCount > 0) lit = 0;
        } else if (selected != null) {
            for (int row = 0; row < shownCount; row++) {
                if (selected.equals(items.get(shown[row]))) {
                    lit = row;
                    break;
                }
            }
        }
        list.offset(0); // a new query reads best from the top
        list.lit(lit);
        if (open) revealLit();
    }

    // ---- placement and hit testing ----------------------------------------------------------

    /** Place the popup under the field (or above it near the bottom edge), through the shared layout. */
    private void place() {
        list.place(host.theme(), x, y, w, h, area != null ? area : host.bounds(), popupWidth, MIN_POPUP_W, maxRows);
        layer.x = list.x;
        layer.y = list.y;
        layer.w = list.w;
        layer.h = list.h;
    }

    private boolean inField(double mx, double my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private boolean showsClear() {
        // zoneFor(2) is 27, so the clear button needs w of at least 55 to keep MIN_TEXT. It also
        // hides while disabled or empty.
        return clearable && active() && !field.text().isEmpty() && w - zoneFor(2) - LEFT >= MIN_TEXT;
    }

    private boolean showsArrow() {
        // zoneFor(1) is 15, so the arrow needs h of at least 9 and w of at least 43. Without the
        // arrow no button shows at all.
        return h >= 9 && w - zoneFor(1) - LEFT >= MIN_TEXT;
    }

    /** Width the right edge gives up to {@code buttons} buttons and the edge padding. */
    private static int zoneFor(int buttons) {
        // For example, two buttons take 2*12 + 2*1 + 1 = 27 pixels.
        return buttons * BUTTON_W + 2 * BUTTON_MARGIN + BORDER;
    }

    /** Right-edge width taken by the visible buttons. */
    private int zone() {
        if (!showsArrow()) return 0;
        return zoneFor(showsClear() ? 2 : 1);
    }

    /** Left corner of {@code button}, the arrow rightmost. */
    private int buttonX(int button) {
        // The arrow starts at x + w - 14, and the clear button one button-width left of it at x +
        // w - 26.
        int right = x + w - BORDER - BUTTON_MARGIN - BUTTON_W;
        return button == ARROW ? right : right - BUTTON_W;
    }

    /** No button under the point. */
    private static final int NO_BUTTON = -1;

    /** Which button covers the point, or {@link #NO_BUTTON}. */
    private int buttonAt(double mx, double my) {
        if (!inField(mx, my) || !showsArrow()) return NO_BUTTON;
        if (mx >= buttonX(ARROW)) return ARROW;
        if (showsClear() && mx >= buttonX(CLEAR)) return CLEAR;
        return NO_BUTTON;
    }

    /** Fit the inner field to the current geometry so its own paint and hit tests agree with ours. */
    private void placeField() {
        int zone = zone();
        int lead = lead();
        field.x = x + lead;
        field.y = y;
        field.h = h;
        // The inner field runs TEXT_PAD past the button seam, and drawLiveField clips that strip
        // away. The lead shifts the field right so its text starts after the value art.
        field.w = (zone > 0 ? w - zone + TEXT_PAD : w) - lead;
        field.active(active());
        field.focused(focused() && active());
    }

    /** The room the text has once the buttons and any value art take their space: never negative. */
    private int textRoom() {
        int zone = zone();
        // Without buttons the text keeps the LEFT and RIGHT insets. With buttons it ends TEXT_PAD
        // before the zone.
        return Math.max(0, (zone > 0 ? w - zone - TEXT_PAD : w - LEFT - RIGHT) - lead());
    }

    /** Whether the field text is wider than the room it is drawn in. */
    private boolean textCut() {
        return TextMeasure.width(field.text()) > textRoom();
    }

    @Override
    @Incubating
    public ComboBoxComponent<T> disabled(boolean on, String... reason) {
        super.disabled(on, reason);
        // Disabling also deactivates, which closes an open list through sync.
        return active(!on);
    }

    @Incubating
    public ComboBoxComponent<T> invalid(String... message) {
        markInvalid(message);
        return this;
    }

    // ---- drawing ----------------------------------------------------------------------------

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        lastTheme = t;
        sync();
        placeField();
        Palette p = t.palette();
        FrameStyle frame = t.frame();
        // A field under 8 pixels high draws flat even while focused.
        if (field.focused() && h >= 8) {
            drawLiveField(d, t, mx, my);
        } else {
            drawRestingField(d, p, frame);
        }
        int hoverButton = active() && inField(mx, my) ? buttonAt(mx, my) : NO_BUTTON;
        drawButtons(d, t, p, frame, hoverButton);
        if (open) {
            d.overlay(layer, mx, my, (on, x, y) -> layer.draw(on, t, x, y, delta))
                    .anchor(this)
                    .onClose(() -> {
                        click();
                        close();
                    });
        }
    }

    /**
     * The focused field: the inner text field draws clipped between the value art and the
     * buttons, and the frame is redrawn under the art and the buttons.
     */
    private void drawLiveField(Draw d, Theme t, int mx, int my) {
        int zone = zone();
        int lead = lead();
        if (zone == 0 && lead == 0) {
            field.draw(d, t, mx, my, delta);
            return;
        }
        // With no art or no buttons, the clip runs 6 pixels past that side so the frame edge is
        // not cut.
        int start = lead > 0 ? field.x + LEAD_CUT : x - 6;
        int seam = zone > 0 ? x + w - zone : x + w + 6;
        d.scissor(start, y - 6, seam, y + h + 6);
        field.draw(d, t, mx, my, delta);
        d.endScissor();
        if (lead > 0) {
            // Redraw the frame left of the text window, then the value's art on it.
            d.scissor(x - 6, y - 6, start, y + h + 6);
            // The field's frame was clipped away on this strip, so it is drawn again before the
            // art goes on top.
            t.frame().field(d, t.palette(), x, y, w, h, true);
            d.endScissor();
            drawArt(d, t.palette(), valueArt(), x + LEFT, y + 1, h - 2, t.frame().fieldText(t.palette()));
        }
        if (zone > 0) {
            d.scissor(seam, y - 6, x + w + 6, y + h + 6);
            t.frame().field(d, t.palette(), x, y, w, h, true);
            d.endScissor();
        }
    }

    /** The unfocused field, drawn flat with its value (or placeholder) and the value's art. */
    private void drawRestingField(Draw d, Palette p, FrameStyle frame) {
        frame.field(d, p, x, y, w, h, false);
        int room = textRoom();
        // Too small for text: only the frame draws.
        if (room <= 0 || h < 8) return;
        String text = field.text();
        boolean hint = text.isEmpty();
        int color = !active()
                ? disabledInk(p, frame)
                : hint ? frame.fieldHint(p) : frame.fieldText(p);
        int lead = lead();
        d.scissor(x, y, x + w, y + h);
        if (lead > 0) drawArt(d, p, valueArt(), x + LEFT, y + 1, h - 2, color);
        d.textFit(hint ? placeholder : text, x + LEFT + lead, y + (h - 8) / 2, room, color);
        d.endScissor();
    }

    private void drawButtons(Draw d, Theme t, Palette p, FrameStyle frame, int hoverButton) {
        // The hover fade steps every frame, even when no button shows.
        buttonHover.step(hoverButton);
        if (!showsArrow()) return;
        drawButton(d, t.mark(Icon.CARET), p, frame, ARROW, hoverButton);
        if (showsClear()) drawButton(d, t.mark(Icon.CLOSE), p, frame, CLEAR, hoverButton);
    }

    private void drawButton(Draw d, IconArt art, Palette p, FrameStyle frame, int button, int hoverButton) {
        int bx = buttonX(button);
        boolean over = button == hoverButton;
        // A held press gets the stronger wash only while the pointer is still over that button.
        boolean held = button == heldButton && over;
        int ink = frame.fieldText(p);
        if (active() && over && h > 6) {
            int alpha = held ? HELD_WASH : Math.round(HOVER_WASH * buttonHover.fade());
            d.fill(bx, y + WASH_INSET, bx + BUTTON_W, y + h - WASH_INSET, Shapes.alpha(ink, alpha));
        }
        int color = !active() ? disabledInk(p, frame) : over ? ink : frame.fieldHint(p);
        // A custom mark can be wider than the button: clip to the button rather than paint over the text.
        d.scissor(bx, y, bx + BUTTON_W, y + h);
        art.draw(d, bx + (BUTTON_W - art.width()) / 2, y + (h - art.height()) / 2, color, 1.0f);
        d.endScissor();
    }

    /** The disabled ink: the theme's disabled text, or a faded hint when that contrasts better. */
    private static int disabledInk(Palette p, FrameStyle frame) {
        int text = frame.fieldText(p);
        int hint = frame.fieldHint(p);
        // The disabled text wins ties; the hint, faded, is used only when it contrasts more with
        // the normal text.
        return Shapes.contrast(p.disabledText(), text) >= Shapes.contrast(hint, text)
                ? p.disabledText()
                : Shapes.alpha(hint, 176);
    }

    /** The floating rows, painted by {@link PopupList}; {@link #drawnRows} counts them. */
    private void drawPopup(Draw d, Theme t, int mx, int my) {
        place();
        drawnRows = 0;
        // With reduced motion the slide-in is skipped and rows draw at full progress.
        boolean moving = !reducedMotion() && glide.moving();
        String empty = text(emptyText, words, "minuit.no_results", "No results");
        list.draw(d, t, mx, my, layer, empty, moving ? Math.min(1.0f, glide.progress()) : 1.0f);
    }

    /** Whether the option at {@code index} is the chosen one. */
    private boolean isValue(int index) {
        return selected != null && selected.equals(items.get(index));
    }

    /** The fill of a popup row: the lit row, then the chosen value, then the hover tint. */
    private int rowFace(Palette p, int row, boolean hover, float fade) {
        // The lit row outranks the chosen value. Without focus it fades to CHOSEN_ALPHA, the same
        // alpha as the chosen value.
        if (row == list.lit()) {
            if (!focused()) return Shapes.alpha(p.primary(), CHOSEN_ALPHA);
            return hover ? p.primaryHover() : p.primary();
        }
        if (isValue(shown[row])) return Shapes.alpha(p.primary(), hover ? CHOSEN_HOVER_ALPHA : CHOSEN_ALPHA);
        return hover ? RowLook.tint(p, fade) : 0;
    }

    /** One popup row: a check mark at the right for the value, the option's art, then its label. */
    private void drawRow(Draw d, Theme t, int row, int rx, int ry, int rw, int rh, int face) {
        Palette p = t.palette();
        int index = shown[row];
        boolean isLit = row == list.lit();
        boolean chosen = isValue(index);
        int under = Ink.seen(p, face);
        int ink = isLit && focused() ? p.primaryText() : Ink.on(p, face);
        int textY = RowLook.textY(ry, rh);
        int right = rx + rw - RIGHT;
        // The check mark takes the right edge first and the label gets what remains. A row left
        // with no room for its label still counts as drawn.
        if (chosen) {
            IconArt check = t.mark(Icon.CHECK);
            check.draw(d, right - check.width(), ry + (rh - check.height()) / 2, ink, 1.0f);
            right -= check.width() + COLUMN_GAP;
        }
        int left = rx + LEFT;
        IconArt art = artOf(items.get(index));
        if (art != null) {
            drawArt(d, p, art, left, ry, rh, ink);
            // Item art is capped at the row height, so the label starts after the drawn side.
            left += artSide(art, rh) + COLUMN_GAP;
        }
        int room = right - left;
        if (room > 0) drawLabel(d, p, labels[index], marks(index), left, textY, room, ink, under, isLit || chosen);
        drawnRows++;
    }

    @Override
    public ItemView itemAt(double mx, double my) {
        if (!visible()) return null;
        return overValueArt(mx, my) && valueArt() instanceof ItemView item ? item : null;
    }

    /**
     * A row label with its matched characters drawn in the mark colour and underlined. The accent
     * is used only when the row is not coloured and it contrasts enough with the row's fill.
     */
    private void drawLabel(Draw d, Palette p, String text, int[] marked, int left, int top, int room, int ink,
            int under, boolean onColour) {
        if (marked.length == 0) {
            d.textFit(text, left, top, room, ink);
            return;
        }
        String cut = d.ellipsize(text, room);
        // characters of the label kept before the ellipsis
        int kept = cut.equals(text) ? text.length() : Math.max(0, cut.length() - "...".length());
        int mark = !onColour && Shapes.contrast(p.accent(), under) >= 4.5 ? p.accent() : ink;
        int cursor = 0;
        int from = 0;
        // The kept characters are drawn in alternating runs. A run of consecutive marked indices
        // uses the mark colour with an underline, and the gap up to the next mark uses the row
        // ink. The marks must be ascending indices into the label.
        while (from < kept) {
            while (cursor < marked.length && marked[cursor] < from) cursor++;
            boolean isMark = cursor < marked.length && marked[cursor] == from;
            int to;
            if (isMark) {
                // extend over the run of consecutive marked characters
                to = from + 1;
                int look = cursor + 1;
                while (to < kept && look < marked.length && marked[look] == to) {
                    to++;
                    look++;
                }
            } else {
                to = Math.min(kept, cursor < marked.length ? marked[cursor] : kept);
            }
            String piece = text.substring(from, to);
            int at = left + d.width(text.substring(0, from));
            d.text(piece, at, top, isMark ? mark : ink);
            // The underline sits just below the 8-pixel text line and ends a pixel short of the
            // run, but it is at least one pixel wide.
            if (isMark) d.fill(at, top + 8, at + Math.max(1, d.width(piece) - 1), top + 8 + 1, mark);
            from = to;
        }
        if (kept < cut.length()) d.text(cut.substring(kept), left + d.width(text.substring(0, kept)), top, ink);
    }

    // ---- the popup layer (its open flag is the layer's shown flag) ---------------------------

    /** The popup's layer, drawn as an overlay while the list is open. */
    private final class Layer extends BaseComponent implements ItemSource, PopupList.Rows {

        Layer() {
            super(0, 0, 0, 0);
            shown(false);
        }

        @Override
        public int face(Palette p, int row, boolean hover, float fade) {
            return rowFace(p, row, hover, fade);
        }

        @Override
        public void draw(Draw d, Theme t, int row, int x, int y, int w, int h, int face) {
            drawRow(d, t, row, x, y, w, h, face);
        }

        @Override
        protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
            // Every frame resyncs first, so a popup whose combo lost focus, visibility or activity
            // draws nothing.
            if (sync()) drawPopup(d, t, mx, my);
        }

        /** While the combo is open, every point belongs to the popup. */
        @Override
        public boolean isOver(double mx, double my) {
            // While open, the layer claims every point, so clicks and scrolls anywhere reach the
            // handlers below, which tell the field, the list and the outside apart.
            return open;
        }

        @Override
        public List<String> tooltipAt(double mx, double my) {
            if (!sync()) return null;
            place();
            if (inField(mx, my)) { // the field under the popup keeps its own tooltip
                List<String> lines = fieldTooltip(mx, my);
                return lines == null ? List.of() : lines;
            }
            int row = list.rowAt(mx, my);
            if (row < 0) return List.of();
            T option = shownAt(row);
            if (rowTooltip != null) {
                List<String> lines = rowTooltip.apply(option);
                if (lines != null && !lines.isEmpty()) return lines;
            }
            IconArt art = artOf(option);
            if (itemTooltips && art instanceof ItemView item) return ItemArt.nameTip(item);
            // The room follows drawRow, and a label wider than it shows in full as the tooltip. A
            // row tooltip or an item's name comes first.
            int room = list.rowW() - LEFT - RIGHT
                    - (art == null ? 0 : artSide(art, list.rowH) + LEAD_CUT);
            if (isValue(shown[row]) && lastTheme != null) {
                room -= lastTheme.mark(Icon.CHECK).width() + LEAD_CUT;
            }
            return TextMeasure.width(labels[shown[row]]) > room
                    ? List.of(labels[shown[row]])
                    : List.of();
        }

        /** The item under the point: a row's item art, or the value's art at the field's head. */
        @Override
        public ItemView itemAt(double mx, double my) {
            if (!open || iconArt == null) return null;
            int row = list.rowAt(mx, my);
            // Over a row only that row's art counts; elsewhere the value art at the field's head.
            if (row >= 0) return artOf(shownAt(row)) instanceof ItemView item ? item : null;
            return overValueArt(mx, my) && valueArt() instanceof ItemView item ? item : null;
        }

        /**
         * A click in the field goes to the field; a click outside the list drops the focus, which
         * closes it; a click on a row chooses it.
         */
        @Override
        public boolean mouseClicked(double mx, double my, int button) {
            if (!open || !ComboBoxComponent.this.visible() || !ComboBoxComponent.this.active()) return false;
            place();
            if (inField(mx, my)) {
                refocus();
                // Only a left press acts on the field. Any other button is still consumed while
                // the list is open.
                return button != 0 || pressField(mx, my);
            }
            // A press outside the field and the list drops the host's focus. The sync that follows
            // sees the loss, closes the list and settles the text.
            if (!list.contains(mx, my)) {
                click();
                host.focus(null);
                sync();
                return true;
            }
            refocus();
            // A press on the scrollbar only grabs it; a press on a row chooses it once the slide-in has finished.
            if (button == 0 && !glide.moving() && !list.pressBar(mx, my)) {
                int row = list.rowAt(mx, my);
                if (row >= 0) choose(shown[row]);
            }
            return true;
        }

        @Override
        public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
            return list.drag(my);
        }

        @Override
        public boolean mouseReleased(double mx, double my, int button) {
            return list.release();
        }

        @Override
        public boolean mouseScrolled(double mx, double my, double amount) {
            if (!sync()) return false;
            place();
            if (list.contains(mx, my)) list.wheel(amount);
            return true; // swallowed while open
        }
    }

    /** A left press on the field: a button acts, otherwise the caret moves and the list may open. */
    private boolean pressField(double mx, double my) {
        // The latch is set first so that a later loss of focus still settles the text.
        hadFocus = true;
        placeField();
        int hit = buttonAt(mx, my);
        if (hit == CLEAR) {
            heldButton = hit;
            clear();
            return true;
        }
        if (hit == ARROW) {
            heldButton = hit;
            click();
            // The arrow toggles, unlike open(), which only opens.
            if (open) close();
            else openList(0);
            return true;
        }
        // Lay the field out against the last theme through a measuring draw, so the caret lands where the user pointed.
        if (lastTheme != null) field.draw(TextMeasure.draw(), lastTheme, (int) mx, (int) my, delta);
        field.mouseClicked(mx, my, 0);
        if (openOnClick && !open) openList(0);
        return true;
    }

    /** Take the host's focus for the field. */
    private void refocus() {
        if (host.focus() != this) host.focus(this);
        // The latch is set even when the focus was already here.
        hadFocus = true;
        placeField(); // the layer hit-tests against the field's own geometry
    }

    // ---- the component surface --------------------------------------------------------------

    @Override
    public List<String> tooltipAt(double mx, double my) {
        sync();
        return fieldTooltip(mx, my);
    }

    /** The field's tooltip: the clear button's, the component's, the value item's name, or the cut text. */
    private List<String> fieldTooltip(double mx, double my) {
        if (!inField(mx, my)) return null;
        if (active() && buttonAt(mx, my) == CLEAR && clearTooltip != null) return clearTooltip;
        // A component tooltip replaces the item name and the cut text, but not the clear button's
        // card.
        if (tooltipLines() != null) return tooltipLines();
        if (active() && itemTooltips && !open && overValueArt(mx, my) && valueArt() instanceof ItemView item) {
            return ItemArt.nameTip(item);
        }
        // The full text shows only while unfocused, off the buttons, and when it does not fit.
        return !focused() && buttonAt(mx, my) == NO_BUTTON && textCut() ? List.of(field.text()) : null;
    }

    private boolean accepts() {
        return visible() && active() && settled();
    }

    /** The hit path: the field's box. */
    @Override
    public boolean isOver(double mx, double my) {
        return inField(mx, my);
    }

    @Override
    protected boolean takesFocus() {
        return visible() && active();
    }

    @Override
    protected boolean navigable() {
        return visible() && active() && settled();
    }

    /** Keeps the popup in step each tick. */
    @Override
    public void tick() {
        sync();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        sync(); // a hidden open field must not eat the click its invisibility should let through
        // Only a left press inside the field is claimed, and only while visible, active and
        // settled.
        if (!accepts() || button != 0 || !inField(mx, my)) return false;
        return pressField(mx, my);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // Select-by-drag is the field's own.
        return field.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        heldButton = NO_BUTTON;
        field.mouseReleased(mx, my, button);
        // Always false: the release is never claimed here.
        return false;
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        sync();
        if (!accepts()) return false;
        // The field is placed first so key handling and button hit tests use the current geometry.
        placeField();
        // Navigation keys are handled here before the inner field sees them.
        switch (key) {
            case DOWN, UP -> {
                if (open) {
                    place(); // the step reads this frame's popup
                    list.key(key);
                } else {
                    // Opening by key lights the first row on Down and the last on Up when nothing
                    // is lit.
                    openList(key == InputKey.DOWN ? 1 : -1);
                }
                return true;
            }
            case ENTER -> {
                enter();
                return true;
            }
            // Escape is claimed only while the list is open. With the list closed this case ends
            // without returning and falls to the final return false.
            case ESCAPE -> {
                if (open) {
                    click();
                    close();
                    return true;
                }
            }
            // Shift+Tab is never claimed. Plain Tab is claimed only when completion changed the
            // text.
            case TAB -> {
                return !shift && complete();
            }
            // The space key never reaches the inner field's key handling. A typed space still
            // arrives as a character through charTyped.
            case SPACE -> {
                return true;
            }
            default -> {
                return field.keyPressed(key, shift);
            }
        }
        return false;
    }

    @Override
    public boolean charTyped(int codePoint) {
        sync();
        if (!accepts()) return false;
        placeField();
        return field.charTyped(codePoint);
    }

    @Override
    void words(Words words) {
        this.words = words;
    }

}
