/*
 * A modal command launcher drawn over its host panel: commands are registered in titled groups, a
 * search field filters them, and the result is a flat list of title rows and command rows with
 * precomputed vertical offsets. Opening requires the palette to be one of the host's widgets; it
 * takes focus, clears the query and calls refilter, which rebuilds the rows and lights the first
 * enabled command. measure recomputes the card geometry from the theme and the component size
 * before each render and input event, and list drawing, hit testing and scrolling read the fields
 * it sets. Running a command moves its id to the front of recency, closes the palette, and then
 * calls onRun and the command's own Runnable.
 */
package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Glide;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.Insets;
import dev.jalvatia.minuit.Slide;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.FrameStyles;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/// Searchable command launcher with keyboard-operated command rows.
public final class CommandPaletteComponent extends BaseComponent {
    /**
     * Layout sizes used by measure and the drawing methods; RULE_ALPHA and DIM_ALPHA are alpha
     * bytes for the footer rule and the backdrop dim, and OPEN_MS is passed to the opening Glide.
     */
    private static final int ROW = 14, TITLE_H = 13, MARGIN = 4, LEFT = 3, RIGHT = 3, GAP = 4,
            FIELD_H = 16, FIELD_GAP = 3, FOOT_H = 11, RULE_ALPHA = 64, DIM_ALPHA = 160,
            HINT_PAD = 5, OPEN_MS = 110;

    /// Command data and action.
    public static final class Command {
        private final String label;
        private final Runnable run;
        /**
         * Defaults to the label, so two commands with the same label share recency and disabled
         * state unless they are given distinct ids.
         */
        private String id;
        private Icon icon;
        private IconArt iconArt;
        private String shortcut = "";
        /**
         * Stored already folded, so rankEntry can compare keywords directly against the folded
         * query.
         */
        private String[] keywords = new String[0];
        private boolean enabled = true;
        private List<String> tooltip;
        /**
         * Shown by tooltipAt instead of tooltip while the command is disabled; applyDisabled sets
         * it to null whenever the command is enabled.
         */
        private List<String> reason;

        private Command(String label, Runnable run) {
            // A null label becomes the empty string, so label, id and the folded label are never
            // null.
            this.label = label == null ? "" : label; this.run = run; id = this.label;
        }
        /// Starts a command.
        public static Command of(String label, Runnable run) { return new Command(label, run); }
        /// Sets a stable identity used by recency and disabled state.
        public Command id(String id) { this.id = id == null ? label : id; return this; }
        /// Sets a themed logical icon.
        public Command icon(Icon icon) { this.icon = icon; return this; }
        /// Sets icon art directly.
        @Incubating public Command icon(IconArt art) { iconArt = art; return this; }
        /// Sets display-only shortcut text.
        public Command shortcut(String shortcut) { this.shortcut = shortcut == null ? "" : shortcut; return this; }
        /// Sets additional search text, matched at a lower rank than the label.
        public Command keywords(String... keywords) {
            String[] out = new String[keywords.length];
            // Each keyword is folded once here rather than on every keystroke; a null keyword is
            // stored as an empty string.
            for (int i = 0; i < keywords.length; i++) out[i] = TextMatch.fold(keywords[i] == null ? "" : keywords[i]).text;
            this.keywords = out; return this;
        }
        /// Sets tooltip lines.
        public Command tooltip(String... lines) { tooltip = lines == null || lines.length == 0 ? null : List.of(lines); return this; }
        /// Returns the command label.
        public String label() { return label; }
        /// Returns identity.
        public String id() { return id; }
        /**
         * Explicit art takes precedence over the themed icon; null means the row is drawn without
         * an icon.
         */
        private IconArt art(Theme t) { return iconArt != null ? iconArt : icon != null ? t.icon(icon) : null; }
    }

    /**
     * Pairs a command with its index into groupTitles and with its label folded once when the
     * command is added.
     */
    private static final class Entry {
        final Command command;
        final int group;
        final TextMatch.Folded folded;
        Entry(Command command, int group) { this.command = command; this.group = group; folded = TextMatch.fold(command.label); }
    }

    /**
     * A row is either a group title (entry null, title set) or a command (entry set, title null);
     * top is its offset within the scrolled content and is assigned in insertion order, so rows
     * stay sorted by top.
     */
    private static final class Row {
        final Entry entry;
        final String title;
        final int top, height;
        /**
         * Width for which pieces, pieceX, pieceW, pieceMark and cut were last built by prepare; -1
         * means not yet built.
         */
        int room = -1;
        String[] pieces;
        int[] pieceX, pieceW;
        boolean[] pieceMark;
        boolean cut;
        /**
         * Width for which shortcut was last ellipsized; title rows reuse this pair to cache their
         * ellipsized title.
         */
        int shortcutRoom = -1;
        String shortcut;
        Row(Entry entry, String title, int top, int height) {
            this.entry = entry; this.title = title; this.top = top; this.height = height;
        }
    }

    private final PanelComponent host;
    private final TextFieldComponent field;
    /**
     * Zero means no size was set: rows keep the ROW height and icons are fitted into a 9-pixel
     * slot.
     */
    private int iconSize;
    /// Sets the command icon size; rows grow to fit it.
    @Incubating public CommandPaletteComponent iconSize(int size) { iconSize = Math.max(1, size); return this; }
    private final Glide glide = new Glide(Slide.DOWN, OPEN_MS);
    private final List<String> groupTitles = new ArrayList<>();
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Maps an id to {Boolean disabled, String[] tip}; kept so commands added later through group
     * receive the same state via applyDisabled.
     */
    private final Map<String, Object[]> disabledIds = new HashMap<>();
    private final List<Row> rows = new ArrayList<>();
    /**
     * Recomputed by refilter from iconSize, so a changed icon size takes effect at the next
     * rebuild.
     */
    private int rowH = ROW;
    /**
     * Newest first, with no duplicates after run; ids that match no command are kept but skipped
     * by listAll.
     */
    private final List<String> recentIds = new ArrayList<>();
    private String recentTitle;
    private String emptyText;
    private Words words;
    private String footer = "Up, Down: move   Enter: run   Esc: close";
    private static final String ENGLISH_PLACEHOLDER = "Type a command...";
    private String placeholder = ENGLISH_PLACEHOLDER;
    private int maxRecent = 5, maxRows = 8, maxWidth = 240;
    private Consumer<Command> onRun;
    private Runnable onClose;
    private boolean open;
    private BaseComponent focusBefore;

    /**
     * Holds the folded form of the field text, not the typed text; query() returns the field text
     * instead.
     */
    private String query = "";
    /**
     * Index into rows of the lit command, or -1; refilter and the key handlers only ever set it to
     * an enabled command row.
     */
    private int lit = -1;
    private final ScrollBar bar = new ScrollBar();
    /**
     * Integer.MIN_VALUE marks that no pointer position has been seen since opening, so the first
     * render records the pointer without lighting the row under it.
     */
    private int contentH, lastMx = Integer.MIN_VALUE, lastMy = Integer.MIN_VALUE;
    private int cardX, cardY, cardW, cardH;
    private Insets inset = new Insets(0, 0, 0, 0);
    private FrameStyle frame = FrameStyles.VANILLA;
    private int listY, listH;
    private boolean footShown;
    /**
     * Room for which footCut was ellipsized; footer() resets it to -1 to force a recomputation
     * with the new text.
     */
    private int footCutFor = -1;
    private String footCut = "";

    /// Creates a closed palette inside area.
    public CommandPaletteComponent(Box area, PanelComponent host) {
        super(area);
        this.host = Objects.requireNonNull(host, "host");
        // The field starts with a placeholder box of size 1 by 1; measure gives it its real
        // position and size, and every text edit goes through edited to refilter.
        field = new TextFieldComponent(new Box("search", 0, 0, 1, 1), "", this::edited).placeholder(placeholder);
    }

    /// Adds commands under a group title.
    public CommandPaletteComponent group(String title, Command... commands) { return group(title, Arrays.asList(commands)); }

    /// Adds commands under a group title from a collection.
    public CommandPaletteComponent group(String title, Collection<Command> commands) {
        // The new group's index is its position in groupTitles, which Entry.group refers to; an
        // empty title adds no heading row.
        int index = groupTitles.size();
        groupTitles.add(title == null ? "" : title);
        if (commands != null) for (Command command : commands) if (command != null) {
            // With a null state, applyDisabled looks up any state stored earlier for this id by
            // disabled.
            applyDisabled(command, null); entries.add(new Entry(command, index));
        }
        // A closed palette is refiltered when it opens, so rows are only rebuilt here while open.
        if (open) refilter();
        return this;
    }

    /// Marks identified commands disabled now and in late-added groups.
    public CommandPaletteComponent disabled(String id, boolean disabled, String... tip) {
        Objects.requireNonNull(id, "id");
        // Index 0 is the disabled flag and index 1 the tooltip lines, matching what applyDisabled
        // reads.
        Object[] how = {disabled, tip};
        disabledIds.put(id, how);
        // Every command sharing the id is updated, not only the first.
        for (Entry entry : entries) if (entry.command.id.equals(id)) applyDisabled(entry.command, how);
        return this;
    }

    private void applyDisabled(Command command, Object[] how) {
        // A null state means the stored state for the command's id is used; when none exists the
        // command is left unchanged.
        Object[] h = how == null ? disabledIds.get(command.id) : how;
        if (h == null) return;
        String[] tip = (String[]) h[1];
        command.enabled = !(boolean) h[0];
        // A reason is kept only for a disabled command with at least one tip line; re-enabling
        // clears it.
        command.reason = command.enabled || tip == null || tip.length == 0 ? null : List.of(tip);
    }

    /// Removes all command groups and their commands.
    public CommandPaletteComponent clearCommands() {
        // Disabled states and recency are kept, so commands added again with the same ids pick
        // them up.
        groupTitles.clear(); entries.clear(); if (open) refilter(); return this;
    }

    /// Replaces recently-run identities, newest first.
    public CommandPaletteComponent recent(Collection<String> ids) {
        // The ids are copied, so later changes to the caller's collection do not affect the
        // palette.
        recentIds.clear(); if (ids != null) recentIds.addAll(ids); if (open) refilter(); return this;
    }

    /// Caps recent rows in the empty query.
    public CommandPaletteComponent maxRecent(int count) { maxRecent = Math.max(0, count); return this; }
    /// Sets the empty query recent-section title.
    public CommandPaletteComponent recentTitle(String title) { recentTitle = title == null ? "" : title; return this; }
    /// Sets empty-query search placeholder.
    public CommandPaletteComponent placeholder(String text) {
        placeholder = text == null ? "" : text; field.placeholder(placeholder); return this;
    }

    /// Sets the no-results message.
    public CommandPaletteComponent emptyText(String text) { emptyText = text == null ? "" : text; return this; }
    /// Sets the footer hint; null omits the footer.
    public CommandPaletteComponent footer(String text) { footer = text; footCutFor = -1; return this; }
    /// Caps visible command rows before scrolling.
    public CommandPaletteComponent maxRows(int rows) { maxRows = Math.max(1, rows); return this; }
    /// Caps palette width in display pixels.
    public CommandPaletteComponent maxWidth(int width) { maxWidth = Math.max(40, width); return this; }
    /// Sets the run consumer; it is called after close.
    public CommandPaletteComponent onRun(Consumer<Command> onRun) { this.onRun = onRun; return this; }
    /// Sets the close handler.
    public CommandPaletteComponent onClose(Runnable onClose) { this.onClose = onClose; return this; }

    /// Stores translations and localizes the default placeholder.
    @Override void words(Words words) {
        this.words = words;
        // Only the built-in English placeholder is replaced; a placeholder set through
        // placeholder() is kept.
        if (placeholder.equals(ENGLISH_PLACEHOLDER)) {
            placeholder = text(null, words, "minuit.palette.placeholder", ENGLISH_PLACEHOLDER);
            field.placeholder(placeholder);
        }
    }
    /// True while open.
    public boolean isOpen() { return open; }

    /// Opens over host and moves keyboard focus to search.
    public boolean open() {
        // The palette must already be one of the host's widgets, otherwise opening fails with an
        // exception.
        if (!host.widgets().contains(this)) throw new IllegalStateException("Add the palette to the panel before opening it");
        // A hidden or inactive palette does not open and reports false; an already open one
        // reports true without resetting.
        if (!visible() || !active()) return false;
        if (open) return true;
        // Any other overlay of the host is closed before the palette takes over.
        host.closeOverlay();
        BaseComponent before = host.focus();
        // When the palette already had focus nothing is stored, so close does not hand focus back
        // to the palette itself.
        focusBefore = before == this ? null : before;
        open = true;
        // Clears a leftover scrollbar drag and the pointer position, so a stationary pointer
        // cannot replace the default lit row.
        bar.release(); lastMx = Integer.MIN_VALUE;
        // The field is emptied and the palette focused before refilter, so the rows shown are the
        // empty-query listing of recents and groups.
        field.setText(""); field.active(true); host.focus(this); refilter();
        // With reduced motion the glide jumps straight to its end; otherwise the opening animation
        // restarts.
        if (reducedMotion()) glide.snap(true); else glide.replay();
        return true;
    }

    /// Closes and restores prior focus.
    public void close() {
        // Closing twice is a no-op, so onClose runs once per opening.
        if (!open) return;
        open = false; bar.release();
        // Focus is handed back only when the palette still holds it, so focus moved elsewhere
        // meanwhile is not overridden.
        if (host.focus() == this) host.focus(focusBefore);
        focusBefore = null;
        if (onClose != null) onClose.run();
    }

    /// Replaces search text.
    public void setQuery(String text) { field.setText(text == null ? "" : text); refilter(); }
    /// Returns current search text.
    public String query() { return field.text(); }
    /// Returns recency identities.
    public List<String> recent() { return new ArrayList<>(recentIds); }
    /// Returns the lit command, if any.
    public Command litCommand() { return lit >= 0 && lit < rows.size() ? rows.get(lit).entry.command : null; }

    int rowCount() { return rows.size(); }
    String rowText(int row) { Row r = rows.get(row); return r.entry == null ? r.title : r.entry.command.label; }
    /**
     * Readable dump of the rows: titles in brackets, commands separated by " | " but joined to a
     * preceding title by a space; for example rows [Recent], Open, Save, [File], New give
     * "[Recent] Open | Save [File] New".
     */
    String listing() {
        StringBuilder out = new StringBuilder();
        boolean afterTitle = true;
        for (Row r : rows) {
            if (out.length() > 0) out.append(r.entry != null && !afterTitle ? " | " : " ");
            afterTitle = r.entry == null;
            out.append(r.entry == null ? "[" + r.title + "]" : r.entry.command.label);
        }
        return out.toString();
    }
    int[] matchedChars(int row) {
        Row r = rows.get(row);
        // Title rows have no label to match and report no marked characters.
        return r.entry == null ? new int[0] : TextMatch.marks(r.entry.folded, query);
    }
    Box rowBox(int row) {
        // measure runs first so the returned box reflects the current size and scroll offset.
        measure();
        Row r = rows.get(row);
        return new Box("row" + row, rowX(), listY + r.top - bar.offset(), rowW(), r.height);
    }
    Box cardBox() { measure(); return new Box("card", cardX, cardY, cardW, cardH); }
    int scrollOffset() { return bar.offset(); }

    private void edited(String text) { refilter(); }

    /// Rebuilds rows for current query and selects a command.
    private void refilter() {
        // The query is folded once per edit; each Entry already holds its folded label.
        query = TextMatch.foldQuery(field.text());
        rowH = rowHeight(); rows.clear(); contentH = 0;
        if (query.isEmpty()) listAll(); else listMatches();
        // The list scrolls back to the top and the first enabled command is lit, or -1 when there
        // is none.
        bar.offset(0); lit = stepFrom(-1, 1);
    }

    private void addTitle(String title) {
        // Empty titles add no row, so their commands follow the previous rows directly.
        if (!title.isEmpty()) { rows.add(new Row(null, title, contentH, TITLE_H)); contentH += TITLE_H; }
    }

    private void addCommand(Entry entry) { rows.add(new Row(entry, null, contentH, rowH)); contentH += rowH; }

    /**
     * Rows leave one pixel above and below the icon; for example iconSize 16 gives 18, while
     * iconSize 8 still gives ROW.
     */
    private int rowHeight() { return iconSize > 0 ? Math.max(ROW, iconSize + 2) : ROW; }

    private Entry findById(String id) {
        for (Entry entry : entries) if (entry.command.id.equals(id)) return entry;
        return null;
    }

    /// Empty query lists recent commands before full groups.
    private void listAll() {
        List<Entry> recentRows = new ArrayList<>();
        for (String id : recentIds) {
            // The cap counts commands found, not ids, so unknown ids do not use up recent slots; a
            // cap of 0 shows no Recent section.
            if (recentRows.size() >= maxRecent) break;
            Entry entry = findById(id);
            // findById returns the first command with the id, and an entry is listed at most once
            // even if its id repeats.
            if (entry != null && !recentRows.contains(entry)) recentRows.add(entry);
        }
        if (!recentRows.isEmpty()) {
            addTitle(text(recentTitle, words, "minuit.palette.recent", "Recent"));
            for (Entry entry : recentRows) addCommand(entry);
        }
        for (int g = 0; g < groupTitles.size(); g++) {
            boolean titled = false;
            // Commands shown under Recent are left out of their group; a group whose commands are
            // all recent gets no title because the title is added with its first listed command.
            for (Entry entry : entries) if (entry.group == g && !recentRows.contains(entry)) {
                if (!titled) { addTitle(groupTitles.get(g)); titled = true; }
                addCommand(entry);
            }
        }
    }

    /// Non-empty query lists ranked matches by group, groups ordered by their best match.
    private void listMatches() {
        long[] ranks = new long[entries.size()];
        int count = 0;
        for (int i = 0; i < entries.size(); i++) {
            long rank = rankEntry(entries.get(i));
            // The entry index is ORed into the low bits of the rank, so sorting orders by rank and
            // then by insertion order; recovering it with INDEX_MASK below requires rank values to
            // leave those bits clear.
            if (rank != -1) ranks[count++] = rank | i;
        }
        // Only the first count slots are filled, so only they are sorted.
        Arrays.sort(ranks, 0, count);
        boolean[] done = new boolean[groupTitles.size()];
        // Groups appear in the order of their best match, and each group's commands in rank order;
        // for example sorted matches A1 (group 1), B1 (group 0), A2 (group 1) give group 1 with
        // A1, A2, then group 0 with B1.
        for (int i = 0; i < count; i++) {
            int group = entries.get((int) (ranks[i] & TextMatch.INDEX_MASK)).group;
            if (done[group]) continue; done[group] = true;
            addTitle(groupTitles.get(group));
            // Scanning from i is enough because i is the first sorted position whose entry belongs
            // to this group.
            for (int k = i; k < count; k++) {
                Entry entry = entries.get((int) (ranks[k] & TextMatch.INDEX_MASK));
                if (entry.group == group) addCommand(entry);
            }
        }
    }

    private long rankEntry(Entry entry) {
        // A label match is tried first; failing that, the first keyword containing the query ranks
        // as KEYWORD, with 0 for a keyword prefix and 1 otherwise, and -1 means no match.
        long rank = TextMatch.rank(entry.folded.text, query);
        if (rank != -1) return rank;
        for (String keyword : entry.command.keywords) if (keyword.contains(query))
            return TextMatch.rankOf(TextMatch.KEYWORD, keyword.startsWith(query) ? 0 : 1);
        return -1;
    }

    /**
     * Only enabled command rows can be lit; titles and disabled commands are skipped.
     */
    private boolean stop(int row) { Row r = rows.get(row); return r.entry != null && r.entry.command.enabled; }

    private int stepFrom(int from, int by) {
        // The scan begins at from + by, so from -1 with by 1 starts at row 0 and from rows.size()
        // with by -1 starts at the last row.
        for (int i = from + by; i >= 0 && i < rows.size(); i += by) if (stop(i)) return i;
        return -1;
    }

    private void moveLit(int by) {
        int next = stepFrom(lit, by);
        // Moving past either end wraps to the first or last enabled command; when no row can be
        // lit, lit is left as it was.
        if (next < 0) next = by > 0 ? stepFrom(-1, 1) : stepFrom(rows.size(), -1);
        if (next >= 0) { lit = next; reveal(next); }
    }

    private void moveGroup(int by) {
        if (rows.isEmpty()) return;
        int size = rows.size(), start = Math.max(0, lit), title = start;
        while (title >= 0 && rows.get(title).entry != null) title--;
        // Forward moves search from the current row; backward moves search from the title of the
        // current section, or row 0 when no title lies above, so the current group's own title is
        // passed over.
        int at = by > 0 ? start : Math.max(0, title);
        for (int i = 0; i < size; i++) {
            // The scan wraps around the rows and visits each at most once, so without any title
            // row nothing moves.
            at = Math.floorMod(at + by, size);
            if (rows.get(at).entry != null) continue;
            if (by > 0) {
                // Tab lights the first enabled command after the next title; stepFrom keeps
                // looking past later titles when that group has none.
                int first = stepFrom(at, 1);
                if (first >= 0) { lit = first; reveal(first); }
                return;
            }
            int first = stepFrom(at, 1);
            // Shift+Tab skips a title whose first enabled command is the current row, so with a
            // single group the selection stays put.
            if (first >= 0 && first != start) { lit = first; reveal(first); return; }
        }
    }

    private void reveal(int row) {
        // measure runs first so listH matches the current size before the scroll target is
        // computed.
        measure(); Row r = rows.get(row); int top = r.top;
        // When the row sits directly under a title, the title's top is used, so scrolling up keeps
        // the heading visible.
        if (row > 0 && rows.get(row - 1).entry == null) top = rows.get(row - 1).top;
        if (top < bar.offset()) bar.offset(top);
        else if (r.top + r.height > bar.offset() + listH) bar.offset(r.top + r.height - listH);
    }

    /// Runs the addressed enabled row, moves it to recency, and closes first.
    private void run(int row) {
        Row r = rows.get(row);
        // Title rows and disabled commands are ignored, so clicks or Enter on them do nothing.
        if (r.entry == null || !r.entry.command.enabled) return;
        Command command = r.entry.command;
        BaseComponent.click();
        // The id is removed before being put in front, so recency keeps no duplicates; the list
        // itself is not trimmed, only its display is capped by maxRecent.
        recentIds.remove(command.id); recentIds.add(0, command.id);
        // The palette closes and focus is restored before onRun and the command run, so they see a
        // closed palette.
        close();
        if (onRun != null) onRun.accept(command);
        if (command.run != null) command.run.run();
    }

    private void measure() {
        Theme t = host.theme();
        frame = t.frame(); inset = PopupList.inset(frame);
        // Example: with w 300, maxWidth 240 and MARGIN 4 the card is 240 wide, and with w 100 it
        // is 92 wide unless the placeholder hint needs more, up to w.
        cardW = Math.max(1, Math.min(maxWidth, w - MARGIN * 2));
        int hintW = inset.left() + inset.right() + HINT_PAD * 2 + TextMeasure.width(placeholder);
        if (cardW < hintW) cardW = Math.max(1, Math.min(w, hintW));
        int chrome = inset.top() + inset.bottom() + FIELD_H + FIELD_GAP;
        int foot = footer == null ? 0 : FOOT_H + 1;
        int room = h - MARGIN * 2;
        int wanted = maxRows * rowH;
        // The footer is shown only when the chrome, the footer and two rows fit; for example h
        // 200, rowH 14, maxRows 8 and insets of 4 above and below give chrome 27, room 192, listH
        // 112 and cardH 151.
        footShown = foot > 0 && chrome + foot + rowH * 2 <= room;
        int fit = room - chrome - (footShown ? foot : 0);
        // The list is at least one row high even when the area is too small, and at most maxRows
        // rows.
        listH = Math.max(rowH, Math.min(wanted, fit));
        cardH = chrome + listH + (footShown ? foot : 0);
        cardX = x + Math.max(0, (w - cardW) / 2);
        // The card sits a third of the free height down, but never above the smaller of 4 and the
        // centered offset; for h 200 and cardH 151 that is 16 pixels below y.
        cardY = y + Math.max(Math.min(4, Math.max(0, (h - cardH) / 2)), (h - cardH) / 3);
        listY = cardY + inset.top() + FIELD_H + FIELD_GAP;
        field.x = cardX + inset.left(); field.y = cardY + inset.top();
        field.w = Math.max(1, cardW - inset.left() - inset.right()); field.h = FIELD_H;
        // The scrollbar learns the content and viewport heights here, so its offset range follows
        // each measurement.
        bar.content(contentH, listH);
    }

    private boolean overflows() { return contentH > listH; }
    private int rowX() { return cardX + inset.left(); }
    /**
     * Room for the scrollbar is taken from the rows only while the content overflows.
     */
    private int rowW() { return Math.max(0, cardW - inset.left() - inset.right() - (overflows() ? ScrollBar.room(frame) : 0)); }
    private int barX() { return ScrollBar.x(frame, cardX + cardW - inset.right()); }
    private boolean inCard(double mx, double my) {
        return mx >= cardX && mx < cardX + cardW && my >= cardY && my < cardY + cardH;
    }
    private boolean overBar(double mx, double my) {
        // The scrollbar's hit area is 6 pixels wide and only exists while the list overflows.
        return overflows() && mx >= barX() && mx < barX() + 6 && my >= listY && my < listY + listH;
    }

    private int firstVisible() {
        // Binary search for the first row whose bottom lies below the scroll offset, relying on
        // rows being sorted by top; rows.size() means none.
        int low = 0, high = rows.size() - 1, found = rows.size();
        while (low <= high) {
            int mid = (low + high) >>> 1; Row r = rows.get(mid);
            if (r.top + r.height > bar.offset()) { found = mid; high = mid - 1; }
            else low = mid + 1;
        }
        return found;
    }

    private int rowAt(double mx, double my) {
        // Points outside the row area of the list return -1 before any search.
        if (mx < rowX() || mx >= rowX() + rowW() || my < listY || my >= listY + listH) return -1;
        // Converts the pointer to content coordinates by adding the scroll offset.
        int inner = (int) Math.floor(my) - listY + bar.offset();
        for (int i = firstVisible(); i < rows.size(); i++) {
            Row r = rows.get(i);
            // A hit on a title row counts as no row.
            if (inner >= r.top && inner < r.top + r.height) return r.entry == null ? -1 : i;
            // Rows are ordered by top, so the scan stops once a row starts below the pointer.
            if (r.top > inner) return -1;
        }
        return -1;
    }

    private boolean sync() {
        // Closes the palette when the host hid or deactivated it, so each input handler and render
        // can rely on the returned state.
        if (open && (!visible() || !active())) close();
        return open;
    }

    @Override
    public void tick() { sync(); }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        if (!sync()) return;
        // Focus is taken back on every frame while open.
        if (host.focus() != this) host.focus(this);
        measure();
        Palette p = t.palette(); FrameStyle frame = t.frame();
        boolean moving = !reducedMotion() && glide.moving();
        // Fraction of the opening animation shown, clamped to 0 through 1; it is 1 when not
        // animating.
        float shown = moving ? Math.max(0f, Math.min(1f, glide.progress())) : 1f;
        d.nextLayer();
        // The backdrop alpha scales with the animation; for example shown 0.5 gives alpha 80 over
        // the shadow colour's RGB.
        d.fill(x, y, x + w, y + h, (Math.round(DIM_ALPHA * shown) << 24) | (p.shadow() & 0x00ffffff));
        // Hover lights a row only after the pointer actually moves, and not while animating or
        // dragging the scrollbar, so a keyboard selection survives a resting pointer.
        if (!moving && !bar.dragging() && (mx != lastMx || my != lastMy)) {
            if (lastMx != Integer.MIN_VALUE) {
                int at = rowAt(mx, my);
                if (at >= 0 && stop(at)) lit = at;
            }
            lastMx = mx; lastMy = my;
        }
        d.nextLayer();
        // While opening, the clip reaches down to the growing card height plus MARGIN, revealing
        // the card from the top.
        d.scissor(x, y, x + w, moving
                ? cardY + Math.max(1, Math.round(cardH * shown)) + MARGIN : y + h);
        frame.popup(d, p, cardX, cardY, cardW, cardH);
        field.focused(true); field.active(active()); field.draw(d, t, mx, my, delta);
        if (field.text().isEmpty() && !placeholder.isEmpty() && active()) {
            // Full HINT_PAD padding is used when the placeholder fits with it; otherwise the
            // padding shrinks to 2 and the text is fitted.
            int pad = d.width(placeholder) <= field.w - HINT_PAD * 2 ? HINT_PAD : 2;
            d.textFit(placeholder, field.x + pad, field.y + (field.h - 8) / 2,
                    field.w - pad * 2, frame.fieldHint(p));
        }
        drawList(d, t, p, mx, my);
        if (footShown) drawFooter(d, p);
        d.endScissor();
    }

    private void drawList(Draw d, Theme t, Palette p, int mx, int my) {
        // The solid surface colour is the background every ink and contrast choice below is
        // measured against.
        int rx = rowX(), rw = rowW(), under = NavLook.solid(p.surface());
        if (rw <= 0 || listH <= 0) return;
        d.scissor(rx, listY, rx + rw, listY + listH);
        if (rows.isEmpty()) {
            // With no rows the no-results message is drawn in at most 42 pixels of height.
            RowLook.drawEmpty(d, p, text(emptyText, words, "minuit.no_results", "No results"), active(), rx, listY, rw, Math.min(listH, 42));
            d.endScissor();
            bar.draw(d, t, barX(), listY, listH, bar.dragging() || overBar(mx, my));
            return;
        }
        for (int i = firstVisible(); i < rows.size(); i++) {
            Row r = rows.get(i);
            int ry = listY + r.top - bar.offset();
            // Rows are sorted by top, so drawing stops at the first row starting below the list.
            if (ry >= listY + listH) break;
            // Partly visible rows are flagged so their text is not drawn; lit command rows still
            // get their highlight.
            boolean cut = RowLook.textCut(ry, r.height, listY, listH);
            if (r.entry == null) {
                if (!cut) {
                    int room = Math.max(0, rw - LEFT - RIGHT);
                    // Title rows cache their ellipsized title in the shortcut fields, keyed by the
                    // available room.
                    if (r.shortcutRoom != room) {
                        r.shortcutRoom = room; r.shortcut = TextMeasure.draw().ellipsize(r.title, room);
                    }
                    d.text(r.shortcut, rx + LEFT, ry + r.height - 8 - 1, Ink.soft(p, under));
                }
                continue;
            }
            drawCommand(d, t, p, r, i, ry, rx, rw, under, cut);
        }
        d.endScissor();
        bar.draw(d, t, barX(), listY, listH, bar.dragging() || overBar(mx, my));
    }

    private void drawCommand(Draw d, Theme t, Palette p, Row r, int index, int ry, int rx, int rw, int under,
            boolean cut) {
        Command command = r.entry.command; boolean isLit = index == lit;
        if (isLit) t.frame().row(d, p, rx, ry, rw, r.height, p.primary());
        if (cut) return;
        // Disabled commands use the disabled ink, the lit command the primary text colour, and
        // others the normal ink; soft is the quieter shade for icons and shortcuts.
        int ink = !command.enabled ? NavLook.disabled(p, under) : isLit ? p.primaryText() : Ink.on(p, under);
        int soft = command.enabled && !isLit ? Ink.soft(p, under) : ink;
        int cx = rx + LEFT, right = rx + rw - RIGHT;
        IconArt art = command.art(t);
        if (art != null) {
            // The icon is fitted to iconSize, or 9 when unset, but never taller than the row minus
            // two pixels.
            int fitRoom = Math.min(iconSize > 0 ? iconSize : 9, r.height - 2);
            ItemArt.inRow(d, p, art, cx, ry, r.height, fitRoom, soft, command.enabled);
            cx += ItemArt.rowWidth(art, fitRoom) + 4;
        }
        int textY = RowLook.textY(ry, r.height);
        if (!command.shortcut.isEmpty()) {
            // The shortcut gets at most half of the width left after the icon and is re-ellipsized
            // only when that width changes.
            int room = Math.max(0, (right - cx) / 2);
            if (r.shortcutRoom != room) {
                r.shortcutRoom = room;
                r.shortcut = room <= 0 ? "" : TextMeasure.draw().ellipsize(command.shortcut, room);
            }
            if (!r.shortcut.isEmpty()) {
                int sw = d.width(r.shortcut); d.text(r.shortcut, right - sw + 1, textY, soft);
                // The label's room shrinks by the drawn shortcut width plus GAP.
                right -= sw + GAP;
            }
        }
        int room = right - cx;
        if (room <= 0) return;
        prepare(r, room);
        // Matched characters use the accent only when it reaches a 4.5 contrast ratio against the
        // surface on an enabled, unlit row; otherwise they keep the row ink but stay underlined.
        int markInk = command.enabled && !isLit && !(Shapes.contrast(p.accent(), under) < 4.5) ? p.accent() : ink;
        for (int k = 0; k < r.pieces.length; k++) {
            boolean mark = r.pieceMark[k];
            int px = cx + r.pieceX[k];
            d.text(r.pieces[k], px, textY, mark ? markInk : ink);
            // Each marked piece gets a one-pixel underline directly below its text.
            if (mark) d.fill(px, textY + 8, px + r.pieceW[k], textY + 8 + 1, markInk);
        }
    }

    /// Caches the ellipsized label, split into marked and plain pieces, for the given room.
    private void prepare(Row r, int room) {
        // The cache is keyed only by room; refilter creates new Row objects, so a changed query
        // always starts with an empty cache.
        if (r.room == room) return;
        r.room = room;
        String text = r.entry.command.label;
        Draw measure = TextMeasure.draw();
        String shown = measure.ellipsize(text, room);
        r.cut = !shown.equals(text);
        // kept counts label characters drawn before the last three characters of the shortened
        // text, which are added below as a final unmarked piece.
        int kept = r.cut ? Math.max(0, shown.length() - 3) : text.length();
        int[] marked = TextMatch.marks(r.entry.folded, query);
        List<String> pieces = new ArrayList<>();
        List<int[]> places = new ArrayList<>();
        int cursor = 0;
        // Splits the kept label into runs of marked and unmarked characters; for example "Open
        // file" with marks 0, 1 and 5 yields "Op", "en ", "f", "ile".
        for (int from = 0; from < kept;) {
            while (cursor < marked.length && marked[cursor] < from) cursor++;
            boolean isMark = cursor < marked.length && marked[cursor] == from;
            int to = from + 1;
            if (isMark) {
                // A marked run grows while the following characters are consecutive marks.
                for (int look = cursor + 1; to < kept && look < marked.length && marked[look] == to; to++, look++) {
                }
            } else {
                // An unmarked run extends up to the next mark or to kept, and always covers at
                // least one character.
                to = Math.max(to, Math.min(kept, cursor < marked.length ? marked[cursor] : kept));
            }
            String piece = text.substring(from, to);
            int width = measure.width(piece);
            pieces.add(piece);
            // Each piece's x comes from the width of the whole prefix, and its underline width is
            // one less than its text width but at least 1.
            places.add(new int[]{measure.width(text.substring(0, from)), Math.max(1, width - 1), isMark ? 1 : 0});
            from = to;
        }
        // The trailing ellipsis piece is never marked and has no underline width.
        if (kept < shown.length()) {
            pieces.add(shown.substring(kept));
            places.add(new int[]{measure.width(text.substring(0, kept)), 0, 0});
        }
        int count = pieces.size();
        r.pieces = pieces.toArray(new String[0]);
        r.pieceX = new int[count]; r.pieceW = new int[count]; r.pieceMark = new boolean[count];
        for (int k = 0; k < count; k++) {
            r.pieceX[k] = places.get(k)[0]; r.pieceW[k] = places.get(k)[1]; r.pieceMark[k] = places.get(k)[2] == 1;
        }
    }

    private void drawFooter(Draw d, Palette p) {
        int under = NavLook.solid(p.surface());
        // The footer rule sits directly under the list, and the footer text starts three pixels
        // below the rule's top.
        int ruleY = listY + listH;
        int rx = cardX + inset.left(), rw = cardW - inset.left() - inset.right();
        d.fill(rx, ruleY, rx + rw, ruleY + 1, Shapes.alpha(p.text(), RULE_ALPHA));
        int room = Math.max(0, rw - LEFT - RIGHT);
        // The footer is re-ellipsized only when its room changes or footer() reset the cache.
        if (footCutFor != room) {
            footCutFor = room;
            footCut = room <= 0 ? "" : TextMeasure.draw().ellipsize(footer, room);
        }
        d.text(footCut, rx + LEFT, ruleY + 1 + 1 + 1, Ink.soft(p, under));
    }

    @Override protected boolean drawFocus(Draw d, Theme t) { return true; }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        // Returns null while closed and an empty list when the pointer is not over a command row.
        if (!sync()) return null;
        measure(); int at = rowAt(mx, my);
        if (at < 0) return List.of();
        Row r = rows.get(at);
        // A disabled command's reason takes precedence over its tooltip; failing both, a label cut
        // by ellipsis is shown in full.
        List<String> lines = !r.entry.command.enabled && r.entry.command.reason != null
                ? r.entry.command.reason : r.entry.command.tooltip;
        if (lines != null) return lines;
        return r.cut ? List.of(r.entry.command.label) : List.of();
    }

    /**
     * While open the palette claims the whole area and is the only focus stop; when closed it
     * claims nothing.
     */
    @Override public boolean isOver(double mx, double my) { return open; }
    @Override protected boolean takesFocus() { return open; }
    @Override protected boolean navigable() { return open; }
    @Override public List<BaseComponent> stops() { return open ? List.of(this) : List.of(); }

    @Override
    protected boolean activate() { if (sync() && lit >= 0) run(lit); return open; }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!sync()) return false;
        measure();
        // A click outside the card closes the palette and is consumed.
        if (!inCard(mx, my)) { BaseComponent.click(); close(); return true; }
        // Other mouse buttons inside the card are consumed without any action.
        if (button != 0) return true;
        if (overBar(mx, my)) { bar.press(mx, my, barX(), listY, listH); return true; }
        if (field.isOver(mx, my)) { field.mouseClicked(mx, my, button); return true; }
        int at = rowAt(mx, my);
        if (at >= 0) run(at);
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (!open) return false;
        // A drag goes to the scrollbar while it is being dragged, otherwise to the search field.
        if (bar.drag(my)) return true;
        field.mouseDragged(mx, my, button, dx, dy); return true;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (!open) return false;
        bar.release(); field.mouseReleased(mx, my, button); return true;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        if (!sync()) return false;
        // The wheel steps by ROW even when rows are taller, and only while the pointer is over an
        // overflowing card.
        measure(); if (inCard(mx, my) && overflows()) bar.wheel(amount, ROW);
        return true;
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        if (!sync()) return false;
        measure();
        switch (key) {
            // Arrow keys move the lit row with wrap-around, Tab and Shift+Tab jump between groups,
            // and Enter runs the lit command.
            case UP -> moveLit(-1); case DOWN -> moveLit(1);
            case TAB -> moveGroup(shift ? -1 : 1);
            case ENTER -> { if (lit >= 0) run(lit); }
            case ESCAPE -> { BaseComponent.click(); close(); }
            // Space is swallowed here and does not reach the search field.
            case SPACE -> {}
            // Other keys go to the search field, whose edits reach refilter through the edited
            // callback.
            default -> field.keyPressed(key, shift);
        }
        return true;
    }

    @Override
    public boolean charTyped(int codePoint) {
        if (!sync()) return false;
        // measure runs first so the field has its current position before it takes the character.
        measure(); field.charTyped(codePoint); return true;
    }
}
