package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * An ordered list of events drawn along a vertical line. Each row has a marker riding the line,
 * a title, an optional right-aligned time and up to {@code bodyLines} wrapped body lines; text
 * that does not fit is ellipsized and shown in full as the row's tooltip. Scrolling, hit testing
 * and selection come from {@link ListComponent}.
 */
public class TimelineComponent<T> extends ListComponent<T> {

    public enum Marker {
        PRIMARY, GOOD, WARN, BAD, MUTED
    }

    // Row metrics shared by the painter and the row height.
    private static final int TITLE_H = 11;          // the title band
    private static final int TEXT_TOP = 3;          // title offset from the row top
    private static final int LINE_H = 10;           // one body line
    private static final int ROW_PAD = 4;           // under the body
    private static final int TEXT_LEFT = 15;
    private static final int LINE_X = 7;
    private static final int DOT = 7;
    private static final int TIME_GAP = 6;
    private static final int RIGHT_PAD = 3;
    private static final int SELECTED_EDGE = 2;
    private static final int MIN_W = 24;
    private static final int ITEM_EXTRA = 3;
    private static final int ITEM_LINE_X = 10;
    private static final int ITEM_TEXT_LEFT = 21;

    public static int rowHeightFor(int lines) {
        // Negative line counts count as 0. Example: 2 lines give 11 + 20 + 4 = 35 px.
        return TITLE_H + Math.max(0, lines) * LINE_H + ROW_PAD;
    }

    // Item rows are a little taller so the marker art fits beside the title.
    public static int rowHeightFor(int lines, boolean itemRows) {
        // Example: 2 lines with item rows give 35 + 3 = 38 px.
        return rowHeightFor(lines) + (itemRows ? ITEM_EXTRA : 0);
    }

    private final int bodyLines;
    private final boolean itemRows;
    private int textTop() { return itemRows ? RowLook.textY(0, 18) : TEXT_TOP; }
    private int titleBand() { return itemRows ? 18 : 15; }
    private int lineX() { return itemRows ? ITEM_LINE_X : LINE_X; }
    private int textLeft() { return itemRows ? ITEM_TEXT_LEFT : TEXT_LEFT; }

    private final Consumer<T> onClick;
    // Built once: the single focus stop returned by stops().
    private final List<BaseComponent> ownStop = List.of(this);
    private final Function<T, String> title;
    private String emptyText;
    // Rest inks, cached per palette instance and active state.
    private Palette inksFor;
    private boolean inksActive;
    private int restInk;
    private int restSoft;
    // Hover fade for the hovered row; overRow is rebuilt every frame by drawRow.
    private final RowLook.HoverFade hoverInk = new RowLook.HoverFade();
    private int overRow = -1;                       // identity of the hovered row, this frame

    private Function<T, String> time;               // nullable: no timestamp column
    private Function<T, String> body;               // nullable: title-only rows
    private Function<T, Marker> marker;             // nullable: everything PRIMARY
    private Function<T, Integer> markerColor;       // opaque RGB override of the marker kind - nullable
    private Function<T, Icon> icon;                 // nullable: a theme icon drawn in place of the dot
    private Function<T, IconArt> iconArt;           // nullable: art drawn in place of the dot, outranks icon
    private T tipItem;                              // set on paint: the item whose marker art is under the pointer
    private int lastMx = Integer.MIN_VALUE;         // pointer position from the last render
    private int lastMy = Integer.MIN_VALUE;

    private static final class Words {              // word-wrap + ellipsis are measure work: once per item
        String title = "";
        String time = "";
        String[] lines = new String[0];
        boolean cut;                                // the words outrun the row: ellipsis shown
        List<String> tip;                           // title + time + full body, when cut
    }

    // Lets the row painter passed to super(...) reach this instance once it is constructed.
    private static final class Late<T> { TimelineComponent<T> owner; }

    public TimelineComponent(Box box, Function<T, String> title, Consumer<T> onClick) {
        this(box, title, onClick, 0, new Late<>());
    }
    public TimelineComponent(Box box, Function<T, String> title, Consumer<T> onClick, int bodyLines) {
        this(box, title, onClick, bodyLines, new Late<>());
    }

    public TimelineComponent(Box box, Function<T, String> title, Consumer<T> onClick, int bodyLines, boolean itemRows) {
        this(box, title, onClick, bodyLines, itemRows, new Late<>());
    }

    private TimelineComponent(Box box, Function<T, String> title, Consumer<T> onClick, int bodyLines, Late<T> late) {
        this(box, title, onClick, bodyLines, false, late);
    }

    private TimelineComponent(Box box, Function<T, String> title, Consumer<T> onClick, int bodyLines, boolean itemRows, Late<T> late) {
        // The painter lambda cannot capture this before super(...) returns, so it goes through
        // late.owner. That field is set at the end of this constructor, so the list must not paint
        // a row before then. The click handler tolerates a null onClick.
        super(box, rowHeightFor(bodyLines, itemRows), (d, th, item, row, hov, selected) ->
            late.owner.drawRow(d, th, item, row, hov, selected), item -> { if (onClick != null) onClick.accept(item); });
        this.title = title == null ? String::valueOf : title;
        this.onClick = onClick;
        this.bodyLines = Math.max(0, bodyLines);
        this.itemRows = itemRows;
        late.owner = this;
    }

    // Own copy of the items, used for first/last detection and keyboard walking.
    private final List<T> rows = new ArrayList<>();

    /**
     * The cache is keyed by item identity, so a new item list drops all words.
     */
    @Override public void setItems(List<T> items) {
        rows.clear();
        if (items != null) rows.addAll(items);
        cache.clear();
        super.setItems(rows);
    }

    /**
     * Words depend on the time and body texts, so both setters drop the cache. Marker and icon
     * setters do not affect words.
     */
    public TimelineComponent<T> time(Function<T, String> time) { this.time = time; refreshWords(); return this; }
    public TimelineComponent<T> body(Function<T, String> body) { this.body = body; refreshWords(); return this; }
    public TimelineComponent<T> marker(Function<T, Marker> marker) { this.marker = marker; return this; }
    public TimelineComponent<T> markerColor(Function<T, Integer> markerColor) { this.markerColor = markerColor; return this; }
    // A theme icon per item; iconArt takes precedence when both return something.
    public TimelineComponent<T> icon(Function<T, Icon> icon) { this.icon = icon; return this; }
    /** The per-item art drawn in place of the marker dot. Nullable: no art -> the plain dot. */
    public TimelineComponent<T> iconArt(Function<T, IconArt> iconArt) { this.iconArt = iconArt; return this; }
    @Override public TimelineComponent<T> active(boolean active) { super.active(active); return this; }
    public TimelineComponent<T> emptyText(String emptyText) { this.emptyText = emptyText; return this; }

    /** Drop the wrap cache, e.g. when the texts behind the items change. */
    public void refreshWords() { cache.clear(); }

    /**
     * Keyed by identity: equal but distinct items get separate entries. An item mutated in place
     * keeps its old words until refreshWords or setItems.
     */
    private final Map<T, Words> cache = new IdentityHashMap<>(); // bounded at CACHE_MAX in wordsOf
    private int cachedW = -1;
    private static final int CACHE_MAX = 512;
    private Theme lastTheme;

    private Words wordsOf(T item, int width) {
        // Wrapping and ellipsis depend on the width, so any change in row width invalidates every
        // cached entry.
        if (width != cachedW) { cachedW = width; cache.clear(); }
        Words cached = cache.get(item);
        if (cached != null) return cached;
        // Full cache: drop everything and rebuild on demand.
        if (cache.size() >= CACHE_MAX) cache.clear();
        Words w = new Words();
        Draw measure = TextMeasure.draw();
        String ts = time == null ? "" : s(time.apply(item));
        // The gap counts toward the time's width. For example, a 30 px time costs 36 px. A 120 px
        // row without item rows gives avail = 120 - 15 - 3 = 102, so the time is kept (36 <= 51)
        // and the title gets 66 px.
        int tsW = ts.isEmpty() ? 0 : TextMeasure.width(ts) + TIME_GAP;
        int avail = Math.max(0, width - textLeft() - RIGHT_PAD);
        String titleText = s(title.apply(item));
        // The time yields to the title: wider than half the text room, it is dropped.
        w.time = tsW > avail / 2 ? "" : ts;
        w.title = measure.ellipsize(titleText, avail - (w.time.isEmpty() ? 0 : tsW));
        String bodyText = body == null || bodyLines <= 0 ? "" : s(body.apply(item));
        // A row counts as cut when the title was ellipsized or a non-empty time was dropped.
        boolean cut = !w.title.equals(titleText) || w.time.isEmpty() != ts.isEmpty();
        // At zero text room the body is not wrapped, and lines stays the empty array.
        if (!bodyText.isEmpty() && avail > 0) {
            List<String> wrapped = TextMeasure.wrapAll(bodyText, avail);
            int n = Math.min(bodyLines, wrapped.size());
            w.lines = new String[n];
            for (int i = 0; i < n; i++) {
                // the last shown line ends in "..." when more body text follows
                boolean lastShown = i == n - 1 && n < wrapped.size();
                // "..." is appended and the result is ellipsized again, so the marked line still
                // fits avail.
                w.lines[i] = lastShown ? measure.ellipsize(wrapped.get(i) + "...", avail, bodyText)
                                       : wrapped.get(i);
            }
            cut |= n < wrapped.size();
        }
        w.cut = cut;
        if (cut) {
            // The full words, allocated once per item while the width holds.
            List<String> tip = new ArrayList<>(3);
            tip.add(titleText);
            if (!ts.isEmpty()) tip.add(ts);
            if (!bodyText.isEmpty()) tip.add(bodyText);
            // An immutable copy, because tooltipAt hands this list out directly.
            w.tip = List.copyOf(tip);
        }
        cache.put(item, w);
        return w;
    }
    private static String s(String x) { return x == null ? "" : x; }

    @Override protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        lastTheme = t;
        Palette p = t.palette();
        // The palette is compared by identity. Rest inks are rebuilt only when the palette
        // instance or the active state changes.
        if (inksFor != p || inksActive != active()) {  // rebuild the cached rest inks
            inksFor = p;
            inksActive = active();
            restInk = RowLook.ink(p, 0, false, active());
            restSoft = active() ? RowLook.softInk(p, restInk) : restInk;
        }
        // tooltipAt reads tipItem between frames, so it must describe only the art painted this
        // frame.
        tipItem = null;                               // set by drawDot when the pointer is over item art
        lastMx = mx;
        lastMy = my;
        // Example: bodyLines 2 without item rows needs a row of 11 + 20 + 4 = 35 px, so h must be
        // at least 37, leaving 1 px inside each border.
        if (w < MIN_W || h < rowHeightFor(bodyLines, itemRows) + 2) {
            t.frame().well(d, p, x, y, w, h, focused() && active()); // too small for a timeline: stays a well
            return;
        }
        // The fade is stepped with the row hovered during the previous frame. The reset below lets
        // drawRow record this frame's row, or leave -1 when none is hovered.
        hoverInk.step(overRow);
        overRow = -1;             // hover ink is strictly THIS frame's row
        super.render(d, t, mx, my, hovered);
        if (rows.isEmpty()) {
            RowLook.drawEmpty(d, p, emptyText, active(), x + 1, y + 1, w - 2, h - 2);
        }
    }

    // The marker's ink: the override color or the kind's palette ink, mixed with the row ink
    // when it lacks contrast against the surface under it.
    private int markerInk(Palette p, T item, int under, int ink) {
        Integer override = markerColor == null || item == null ? null : markerColor.apply(item);
        Marker kind = marker == null || item == null ? null : marker.apply(item);
        int c = override != null ? DataLook.opaque(override) : switch (kind == null ? Marker.PRIMARY : kind) {
            case GOOD -> p.good();
            case WARN -> p.warn();
            case BAD -> p.bad();
            case MUTED -> p.textSoft();
            default -> p.primary();
        };
        c = DataLook.opaque(c);
        // Below a 3:1 contrast against the surface, the marker is blended halfway toward the row
        // ink so it stays visible.
        return Shapes.contrast(c, under) >= 3.0 ? c : Shapes.mix(c, DataLook.opaque(ink), 0.5f);
    }

    private void drawRow(Draw d, Theme t, T item, Box row, boolean hover, boolean selected) {
        Palette p = t.palette();
        if (hover) overRow = System.identityHashCode(item);
        // Lit while selected, or hovered once the hover fade is at least halfway in.
        boolean lit = active() && (selected || hover && hoverInk.fade() >= 0.5f);
        int ink = !active() ? p.disabledText() : lit ? p.raisedText() : restInk;
        int soft = lit ? ink : restSoft;

        if (selected) { // selection bar on the row's left edge
            // With a null item, markerInk falls back to the PRIMARY ink checked against the raised
            // surface.
            int bar = active() ? markerInk(p, null, DataLook.opaque(p.raised()), ink) : p.disabledText();
            d.fill(row.x(), row.y() + 1, row.x() + SELECTED_EDGE, row.y() + row.h() - 1, bar);
        }

        // The vertical line the marker rides on.
        int lx = row.x() + lineX();
        int my = row.y() + textTop();
        // Marker height: the plain dot, or the art scaled to the title band (same as drawDot).
        IconArt markerArt0 = markerArt(t, item);
        int markH = markerArt0 == null ? DOT
            : Math.round(markerArt0.height() * ItemArt.scale(d, markerArt0.height(), titleBand() - 2));
        // Markers are centered in an 8 px band at the title line. A 7 px dot starts at my, since
        // (8 - 7) / 2 = 0. A 12 px art starts 2 px above it.
        int dotTop = my + (8 - markH) / 2;
        int dotBot = dotTop + markH;
        // These are identity checks: the line stops at the first row's marker above and at the
        // last row's marker below.
        boolean isFirst = !rows.isEmpty() && rows.get(0) == item;
        boolean isLast = !rows.isEmpty() && rows.get(rows.size() - 1) == item;
        int conduit = Shapes.alpha(DataLook.opaque(soft), lit ? 144 : 96);
        // A 1 px gap is left between the line and the marker at each end.
        if (!isFirst) d.fill(lx, row.y(), lx + 1, dotTop - 1, conduit);
        if (!isLast) d.fill(lx, dotBot + 1, lx + 1, row.y() + row.h(), conduit);
        drawDot(d, t, item, row, markerArt0, dotTop, lit, ink);

        Words wd = wordsOf(item, row.w());
        int tx = row.x() + textLeft(); // text left, right-aligned timestamp
        d.text(wd.title, tx, my, ink);
        if (!wd.time.isEmpty()) {
            d.text(wd.time, row.x() + row.w() - RIGHT_PAD - d.width(wd.time), my, soft);
        }
        int lineY = my + TITLE_H + (itemRows ? 1 : 0);
        for (int i = 0; i < wd.lines.length; i++) {
            d.text(wd.lines[i], tx, lineY + i * LINE_H, soft);
        }
    }

    // The row's marker art: iconArt first, then the theme's art for icon, else none (plain dot).
    private IconArt markerArt(Theme t, T item) {
        IconArt art = iconArt == null ? null : iconArt.apply(item);
        if (art != null) return art;
        Icon preset = icon == null ? null : icon.apply(item);
        return preset == null ? null : t.icon(preset);
    }

    private void drawDot(Draw d, Theme t, T item, Box row, IconArt art, int dotTop, boolean lit, int ink) {
        Palette p = t.palette();
        int lx = row.x() + lineX();
        int dx = lx - DOT / 2;
        int c = !active() ? p.disabledText()
            : markerInk(p, item, DataLook.opaque(lit ? p.raised() : p.well()), ink);
        if (art != null) { // the art replaces the dot, centered on the line
            int slot = titleBand() - 2;
            int aw = ItemArt.rowWidth(art, slot);
            int ax = row.x() + lineX() - aw / 2;
            // This must match markH in drawRow, or the line gaps will not meet the art.
            int ash = Math.round(art.height() * ItemArt.scale(d, art.height(), slot));
            ItemArt.inRow(d, p, art, ax, dotTop, ash, slot, c, active());
            // Item art under the pointer gets its own tooltip, hit-tested on the painted bounds.
            if (art instanceof ItemView && lastMx >= ax && lastMx < ax + aw
                    && lastMy >= dotTop && lastMy < dotTop + ash) tipItem = item;
            return;
        }
        // MUTED markers are drawn hollow, unless markerColor supplies the color.
        boolean hollowMuted = marker != null && marker.apply(item) == Marker.MUTED && markerColor == null;
        t.frame().dot(d, p, dx, dotTop, DOT, hollowMuted ? 0 : c, hollowMuted ? c : 0);
    }

    // Item art names first, then the full words of a cut row, else the list's tooltip.
    @Override public List<String> tooltipAt(double mx, double my) {
        if (!visible()) return null;
        // iconArt is applied again here. The name tip appears only if the art is still an
        // ItemView.
        if (tipItem != null && iconArt != null && iconArt.apply(tipItem) instanceof ItemView set) {
            return ItemArt.nameTip(set);
        }
        // cachedW >= 0 means words were measured at least once. A row whose entry was cleared
        // since the last paint falls through to the list's tooltip.
        if (active() && cachedW >= 0) {
            T item = rowAt(mx, my);
            if (item != null) {
                Words wd = cache.get(item);
                if (wd != null && wd.cut) return wd.tip;
            }
        }
        return super.tooltipAt(mx, my);
    }

    // Keyboard navigation only while visible, active, settled and non-empty.
    @Override protected boolean navigable() {
        return visible() && active() && settled() && !rows.isEmpty();
    }
    @Override protected boolean takesFocus() { return visible() && active(); }
    /**
     * With no navigable rows, the timeline offers no focus stop.
     */
    @Override public List<BaseComponent> stops() { return navigable() ? ownStop : List.of(); }

    private int selectedIndex() {
        if (selected() == null) return -1;
        return rows.indexOf(selected());
    }
    // Select the row at the clamped index and scroll it into view.
    private void walkTo(int index) {
        // Indexes are clamped, so UP at the top and DOWN at the bottom stay in place. A selection
        // missing from rows (index -1) leads UP and DOWN to the first row. Callers rely on
        // navigable() to guarantee rows is non-empty.
        T item = rows.get(Math.max(0, Math.min(rows.size() - 1, index)));
        selected(item);
        reveal(item);
    }
    // ENTER/SPACE: click the selected row.
    @Override protected boolean activate() {
        // The click sound plays before onClick runs. With no selection, the key is left unhandled.
        if (!navigable() || selected() == null) return false;
        BaseComponent.click();
        if (onClick != null) onClick.accept(selected());
        return true;
    }

    @Override public boolean keyPressed(InputKey key, boolean shift) {
        if (!navigable()) return false;
        switch (key) {
            // With nothing selected, UP starts from the last row and DOWN from the first.
            case UP -> walkTo(selected() == null ? rows.size() - 1 : selectedIndex() - 1);
            case DOWN -> walkTo(selected() == null ? 0 : selectedIndex() + 1);
            case HOME -> walkTo(0);
            case END -> walkTo(rows.size() - 1);
            case ENTER, SPACE -> { return activate(); }
            case ESCAPE -> {
                // Clear the selection; with nothing selected, ESC is left to the host.
                if (selected() == null) return false;
                selected(null);
            }
            default -> { return false; }
        }
        return true;
    }
}
