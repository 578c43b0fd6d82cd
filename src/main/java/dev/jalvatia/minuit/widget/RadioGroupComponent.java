package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * A group of radio buttons, one selectable at a time, matched by index.
 *
 * <p>Rows stack vertically by default; {@link #horizontal(boolean)} lays them side by side, wrapping
 * to the width. Rows that do not fit the widget are not drawn and cannot be chosen. The arrow keys
 * step to the neighbouring choosable row, wrapping at the ends; a change is reported through the
 * constructor callback.
 */
public class RadioGroupComponent extends BaseComponent {

    /** Height of one vertical row. */
    public static final int ROW = 14;

    private static final int SIDE           = 9;   // diameter of the ball
    private static final int LABEL_GAP      = 4;   // ball → label
    private static final int COLUMN_GAP     = 10;  // between columns in a horizontal wrap

    private final IntConsumer onChange;

    private List<String> options        = List.of();
    private boolean[]    off            = new boolean[0];
    private List<List<String>> offTips = new ArrayList<>();
    private boolean      horizontal;
    private int          rowH           = ROW;
    private int          selected;
    private int          cursor;

    /**
     * @param initial  index currently selected, or `-1` for none
     * @param onChange called with the new index on a change; `null` for none
     */
    public RadioGroupComponent(Box box, Collection<String> options, int initial, IntConsumer onChange) {
        super(box);
        this.onChange = onChange;
        setOptions(options);
        select(initial);
        // With no selection the cursor starts on row 0.
        this.cursor = Math.max(0, selected);
    }

    /** Replaces the items, clears all per-item disabling, reflows, and drops a selection that falls
     *  outside the new range. */
    public final void setOptions(Collection<String> options) {
        List<String> list = new ArrayList<>();
        // A null collection gives an empty group; null labels become empty so measuring and
        // drawing never see null.
        if (options != null) for (String o : options) list.add(o == null ? "" : o);
        this.options = list;
        this.off = new boolean[list.size()];
        this.offTips = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) offTips.add(null);
        this.left  = new int[list.size()];
        this.top   = new int[list.size()];
        this.width = new int[list.size()];
        this.shows = new boolean[list.size()];
        // A selection still in range is kept across the replacement, even if its label changed.
        if (selected >= list.size()) selected = -1;
        // With no items this yields 0, so the cursor stays in range, but callers must still check
        // count before indexing.
        cursor = Math.max(0, Math.min(cursor, list.size() - 1));
        dirty = true;
    }

    /** Lays the rows out side by side, wrapping to the width, instead of one per line. Returns
     *  this for chaining. */
    public RadioGroupComponent horizontal(boolean horizontal) { this.horizontal = horizontal; dirty = true; return this; }

    /** Sets the row pitch, at least the ball size. Returns this for chaining. */
    public RadioGroupComponent rowHeight(int rowHeight) { this.rowH = Math.max(SIDE, rowHeight); dirty = true; return this; }

    // Per-item disabling is separate from the base `active` state.

    /** Greys one row — no selection, no click — with an optional {@code why}. Returns this. */
    public RadioGroupComponent disabled(int i, boolean disabled, String... why) {
        if (i >= 0 && i < off.length) {
            off[i] = disabled;
            // A reason is kept only while the row is disabled; re-enabling drops it.
            offTips.set(i, disabled && why != null && why.length > 0 ? List.of(why) : null);
        }
        return this;
    }

    /** Whole-group active state, chainable. Rows can also be disabled individually with
     *  {@link #disabled(int, boolean, String...)}. */
    @Override
    public RadioGroupComponent active(boolean active) { super.active(active); return this; }

    /** Group-level tooltip. Chainable. */
    @Override
    public RadioGroupComponent tooltip(String... lines) { super.tooltip(lines); return this; }

    /** The chosen index, or `-1` if none. */
    public int selected()                          { return selected; }

    /** Selects {@code i} and moves the cursor there; an index out of range (including <code>-1</code>)
     *  clears the selection. Does <em>not</em> fire onChange — that is for the user's own clicks. */
    public final void select(int i) { selected = (i >= 0 && i < options.size()) ? i : -1; if (selected >= 0) cursor = selected; }

    public int count() { return options.size(); }

    public boolean isDisabled(int i) { return off[i]; }

    /** The keyboard cursor (diagnostics). */
    int cursor() { return cursor; }

    /** Content height of the current layout. */
    public int contentHeight() { layout(); return lines * rowH; }

    /** Row {@code i}'s box. */
    Box rowBox(int i) { layout(); return new Box("row" + i, left[i], top[i], width[i], rowH); }

    // ── items + placement ───────────────────────────────────────────────────────────────────────────
    // Parallel arrays indexed by item, computed at layout time.

    private boolean dirty = true;        // layout must be recomputed
    private int laidW = -1, laidH = -1;  // size used by the last layout
    private int[] left, top, width;      // per row: x, y, width
    private boolean[] shows;             // per row: fits inside the widget; hidden rows are not drawn, clicked or chosen
    private int lines;                           // line count of the last layout

    /** Places the rows. Re-runs only when the size changed or the layout was marked dirty.
     *  One line per row when stacked; when horizontal, a row that would pass the right edge starts
     *  a new line. */
    private void layout() {
        if (!dirty && laidW == w && laidH == h) return;
        dirty = false; laidW = w; laidH = h;
        Arrays.fill(shows, false);
        int line = 0, at = 0, fits = rowH <= 0 ? 0 : h / rowH;
        for (int i = 0; i < options.size(); i++) {
            int natural = SIDE + LABEL_GAP + TextMeasure.width(options.get(i));
            // Wraps only when the line already holds a row, so a row wider than the whole widget
            // takes a line of its own instead of leaving an empty line.
            if (horizontal && at > 0 && at + natural > w) { line++; at = 0; }
            // Only the first row on a line can be too wide, and it is clipped to the width; e.g.
            // natural=120 at w=100 gives room=100.
            int room = horizontal ? Math.min(natural, w - at) : w;
            left[i]  = x + at;
            top[i]   = y + line * rowH;
            width[i] = Math.max(0, room);
            // A row narrower than the ball is hidden, which also makes it unchoosable.
            shows[i] = line < fits && room >= SIDE;
            // The advance uses the natural width, not the clipped room, so a clipped row still
            // pushes the next row to a new line.
            if (horizontal) at += natural + COLUMN_GAP; else line++;
        }
        // Horizontally `line` is the index of the last line, hence +1; stacked, it already counts
        // the rows.
        lines = options.isEmpty() ? 0 : horizontal ? line + 1 : line;
    }

    /** Marks the layout dirty if the widget moved, then lays out. */
    private void relayoutIfMoved() { if (!options.isEmpty() && (left[0] != x || top[0] != y)) dirty = true; layout(); }

    /** The visible row under {@code (mx,my)}, or `-1` if there is none. */
    private int rowAt(double mx, double my) {
        // Layout is cached on size alone, so a move is detected by row 0 no longer sitting at
        // (x,y).
        relayoutIfMoved();
        for (int i = 0; i < options.size(); i++) if (shows[i] && mx >= left[i] && mx < left[i] + width[i] && my >= top[i] && my < top[i] + rowH) return i;
        return -1;
    }

    // ── rendering ───────────────────────────────────────────────────────────────────────────────────

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        relayoutIfMoved();
        Palette p  = t.palette();
        int     hover = (hovered && active()) ? rowAt(mx, my) : -1;
        for (int i = 0; i < options.size(); i++) if (shows[i]) drawRow(d, t.frame(), p, i, i == hover);
    }

    private void drawRow(Draw d, FrameStyle frame, Palette p, int i, boolean hover) {
        boolean live   = active() && !off[i];
        boolean chosen = i == selected;
        // With rowH=14 and SIDE=9 the ball sits 2 below the row top, since the halving rounds
        // down.
        int cx = left[i], cy = top[i] + (rowH - SIDE) / 2;   // ball centred vertically in the row
        frame.radio(d, p, cx, cy, SIDE, chosen, hover, live);
        int tx = cx + SIDE + LABEL_GAP, right = cx + width[i];
        // A row clipped below ball plus gap gets no label at all.
        int room = right - tx;
        if (room > 0) d.textFit(options.get(i), tx, RowLook.textY(top[i], rowH), room, live ? p.text() : p.disabledText());
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        if (!isOver(mx, my)) return null;
        int row = rowAt(mx, my);
        if (row >= 0) {
            // Priority: the row's disabled reason, then the group tooltip, then the full label
            // when it is clipped.
            if (off[row] && offTips.get(row) != null) return offTips.get(row);
            if (tooltipLines() != null) return tooltipLines();
            return TextMeasure.width(options.get(row)) > width[row] - SIDE - LABEL_GAP ? List.of(options.get(row)) : null;
        }
        return tooltipLines();
    }

    // ── input ───────────────────────────────────────────────────────────────────────────────────────

    private boolean canChoose(int i) { return i >= 0 && i < options.size() && !off[i] && shows[i]; }

    /**
     * canChoose reads `shows`, so the layout must be current first.
     */
    private boolean anyLive() { layout(); for (int i = 0; i < options.size(); i++) if (canChoose(i)) return true; return false; }

    /**
     * Moves the selection to {@code row}: cursor follows, and onChange fires only when it actually
     * changed.
     */
    private void choose(int row) {
        cursor = row;
        if (row != selected) {
            click();
            // Updated before the callback, so the callback reading selected() sees the new index.
            selected = row;
            if (onChange != null) onChange.accept(row);
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!visible() || !active() || button != 0 || !isOver(mx, my)) return false;
        int row = rowAt(mx, my);
        // Returning false lets the click fall through to whatever lies under the gap.
        if (row < 0) return false;   // a gap between rows: not this
        // A hit on a disabled or hidden row still consumes the click without choosing.
        if (canChoose(row)) choose(row);
        return true;
    }

    // ── tab-order membership ────────────────────────────────────────────────────────────────────────

    @Override protected boolean navigable() { return visible() && active() && settled() && anyLive(); }

    @Override
    protected void enter(boolean forward) {
        layout();
        // Prefer the selection, then the current cursor, then the first choosable row from the
        // side focus came in; the cursor can end at -1 when none is choosable.
        if (canChoose(selected)) cursor = selected;
        else if (!canChoose(cursor)) cursor = next(forward ? -1 : options.size(), forward ? 1 : -1);
    }

    /**
     * Next choosable index stepping {@code step} from {@code from}, wrapping; `-1` if none can be chosen.
     */
    private int next(int from, int step) {
        int n = options.size();
        for (int i = 1; i <= n; i++) {
            // floorMod keeps negative starts in range. The loop starts at i=1, so `from` itself is
            // tried last; e.g. n=4, from=-1, step=1 tries 0,1,2,3.
            int c = Math.floorMod(from + step * i, n);
            if (canChoose(c)) return c;
        }
        return -1;
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        if (!visible() || !active() || options.isEmpty()) return false;
        // Layout first, since next() depends on which rows are shown.
        layout();
        int to;
        switch (key) {
            case DOWN, RIGHT -> to = next(cursor,  1);
            case UP,  LEFT   -> to = next(cursor, -1);
            case HOME        -> to = next(-1,      1);
            case END         -> to = next(options.size(), -1);
            default          -> { return false; }
        }
        if (to >= 0) choose(to);
        // An arrow key is consumed even when no other row can take the selection.
        return true;   // consumed even with nothing left to cycle to
    }

    @Override protected boolean activate() { layout(); if (!canChoose(cursor)) return false; choose(cursor); return true; }

    /** Focus outline around the cursor row, or the whole widget when that row is not shown. */
    @Override
    protected Box focusBox() {
        layout();
        if (cursor < 0 || cursor >= options.size() || !shows[cursor]) return super.focusBox();
        // Inset 1 top and bottom; the height never goes negative.
        return new Box("row", left[cursor], top[cursor] + 1, width[cursor], Math.max(0, rowH - 2));
    }

    @Override protected int focusCorner() { return 0; }
}
