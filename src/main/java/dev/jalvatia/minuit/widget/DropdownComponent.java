package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.Insets;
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
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

/**
 * An inline picker: a button that opens a list of rows as an overlay next to itself.
 * It opens on click or {@link #activate()} (Enter), never on hover.
 *
 * <p>Rows are {@link Header} captions and {@link Entry} rows whose {@link State} decides
 * how they render and what activating them does. Set rows with {@link #lines(List)}, or
 * use the value-centred {@code of} factories, which fill the rows (one SELECTED, the rest
 * SELECTABLE) and track the chosen index.
 *
 * <p>The open list is drawn as an overlay while it is this dropdown's
 * {@link #openList()}, and is dropped when the overlay closes.
 */
public final class DropdownComponent extends BaseComponent {
    /** Height of an entry row. */
    public static final int LINE = 12;
    /** Height of a header caption row. */
    public static final int HEADER = 11;

    /** How an entry is rendered and (in)activated. */
    public enum State {
        /** The value in effect: an accent ring with a solid core. Inert. */
        SELECTED,
        /** A real alternative: a hollow ring; activating closes the list and runs the action. */
        SELECTABLE,
        /** Not present yet: a download mark; activating runs the action and stays open. */
        GET,
        /** In flight: a close mark and a progress bar; activating runs the action. Stays open. */
        DOWNLOADING,
        /** A failed attempt: a refresh mark; the error rides {@code detail}. Stays open. */
        FAILED,
        /** Visibly there but inert: faint ink, reason in the tooltip. */
        DISABLED
    }

    /**
     * A non-interactive caption row that groups the entries below it.
     *
     * @param text the caption
     */
    public record Header(String text) implements Line {
    }

    /**
     * One row of the open list.
     *
     * @param name     the row name, one line
     * @param detail   secondary text; for {@link State#FAILED} drawn as the error
     * @param size     the right-aligned size column; may be empty
     * @param ram      the right-aligned RAM column; may be empty
     * @param state    how it renders and acts
     * @param fraction progress in [0, 1] for {@link State#DOWNLOADING}; negative values draw
     *                 an empty bar
     * @param tooltip  hover lines; {@code null} becomes an empty list
     * @param action   run when the row is activated per its {@link State}
     */
    public record Entry(String name, String detail, String size, String ram, State state,
                        float fraction, List<String> tooltip, Runnable action) implements Line {

        public Entry {
            // Normalised here so render can call tooltip().isEmpty() on every entry.
            tooltip = tooltip == null ? List.of() : tooltip;
        }
    }

    /** A row of the open list: a {@link Header} caption or an interactive {@link Entry}. */
    public sealed interface Line permits Header, Entry {
    }

    private String label;
    private boolean primary;
    private List<Line> lines = List.of();

    /** The open list's left edge and width. */
    private final int listX;
    private final int listW;

    /** Where the open list is handed to; by default it is kept in {@link #openList}. */
    private Consumer<BaseComponent> show;
    /** The open list drawn by this dropdown itself, or {@code null}. */
    private BaseComponent openList;

    /** The {@code of} factories' choice labels; empty otherwise. */
    private List<String> choices = List.of();
    /**
     * -1 means nothing is selected. fill() keeps the value in [-1, choices.size()).
     */
    private int selected = -1;
    private IntConsumer onSelect;

    /** Per-row icons; sparse and grown on write. */
    private IconArt[] icons = new IconArt[0];
    private int iconSize = 9;

    /** Supplies the index of the row whose name gets an accent underline. */
    private IntSupplier marked;

    /** Left padding of the closed face's label. */
    private static final int TEXT_LEFT = 5;

    /**
     * A dropdown whose rows are set with {@link #lines(List)}.
     *
     * @param box   the closed button's box
     * @param label closed-face text
     * @param listX open-list left edge
     * @param listW open-list width
     * @param show  sink for the open list ({@code null} closes); {@code null} lets the dropdown
     *              draw its own open list
     */
    public DropdownComponent(Box box, String label, int listX, int listW,
                             Consumer<BaseComponent> show) {
        super(box);
        this.label = label;
        this.listX = listX;
        this.listW = listW;
        // The default sink only stores the list, and render() then draws it as this dropdown's own
        // overlay. Passing null to the sink closes the list.
        this.show = show != null ? show : l -> this.openList = l;
    }

    /** Closed-face text. */
    public DropdownComponent label(String label) {
        this.label = label;
        return this;
    }

    public String label() {
        return label;
    }

    /**
     * Paints the closed face in {@link Palette#primary()} with matching text. Default
     * {@code false} keeps the raised face.
     */
    public DropdownComponent primary(boolean primary) {
        this.primary = primary;
        return this;
    }

    public boolean primary() {
        return primary;
    }

    /** Replace the rows; the open list reads them every frame. */
    public DropdownComponent lines(List<Line> lines) {
        this.lines = lines;
        return this;
    }

    /** The rows backing the open list. */
    public List<Line> lines() {
        return lines;
    }

    /**
     * A value-centred dropdown: the closed button shows {@code labels[selected]} and picking
     * a row calls {@code onSelect.accept(index)}. {@code selected = -1} selects nothing and
     * leaves the label empty. A box with no width gets {@link #closedWidth(List)}; the list
     * is at least 80 wide.
     */
    @Incubating
    public static DropdownComponent of(Box box, List<String> labels, int selected,
                                       IntConsumer onSelect) {
        // A zero or negative width is replaced with the widest label plus chrome. The height and
        // position are kept.
        if (box.w() <= 0) {
            box = new Box(box.name(), box.x(), box.y(), closedWidth(labels), box.h());
        }
        // The list starts at the button's left edge and is at least 80 wide, even for a narrow
        // button.
        var dd = new DropdownComponent(box, "",
                box.x(), Math.max(box.w(), 80),
                null);
        // The choices are copied so later changes to the caller's list do not shift the indices.
        // List.copyOf rejects null elements.
        dd.choices = List.copyOf(labels);
        dd.onSelect = onSelect;
        dd.fill(selected);
        return dd;
    }

    /** Underline the name of the row at the supplied index in the accent colour. */
    @Incubating
    public DropdownComponent marked(IntSupplier index) {
        this.marked = index;
        return this;
    }

    /** As the label-list {@code of}, over values: labels via {@code label}, equality by {@code equals}. */
    @Incubating
    public static <T> DropdownComponent of(Box box, List<T> values, Function<T, String> label,
                                           T selected, Consumer<T> onSelect) {
        List<T> copy = List.copyOf(values);
        List<String> labels = new ArrayList<>(copy.size());
        for (T value : copy) {
            labels.add(label.apply(value));
        }
        // indexOf returns -1 for a value that is not in the list, which selects nothing. With
        // duplicates, the first equal value is selected. A null onSelect stays null, and fill()
        // skips it.
        return of(box, labels, copy.indexOf(selected),
                onSelect == null ? null : i -> onSelect.accept(copy.get(i)));
    }

    /** The selected choice of an {@code of} dropdown; {@code -1} when none. */
    @Incubating
    public int selected() {
        return selected;
    }

    /** Re-select in place; out-of-range indices select nothing. */
    @Incubating
    public DropdownComponent selected(int index) {
        fill(index);
        return this;
    }

    /**
     * Set a row's icon by index, growing the icon array on demand; {@code null} clears it.
     * Icons are drawn in a column before the row names. Negative indices are ignored.
     */
    @Incubating
    public DropdownComponent icon(int index, IconArt art) {
        if (index < 0) {
            return this;
        }
        if (icons.length <= index) {
            // The array grows to exactly index + 1. Slots in between stay null, meaning no icon.
            icons = Arrays.copyOf(icons, index + 1);
        }
        icons[index] = art;
        return this;
    }

    /** The icon size in pixels (default 9); clamped to at least 1. */
    @Incubating
    public DropdownComponent iconSize(int size) {
        this.iconSize = Math.max(1, size);
        return this;
    }

    private IconArt iconOf(int line) {
        // Rows past the end of the sparse array have no icon.
        return line < icons.length ? icons[line] : null;
    }

    /** The icon column width: {@code 0} when no entry has an icon, else {@link #iconSize}. */
    private int iconColumn() {
        // Only icons on Entry rows count. An icon set on a header index, or past the last row,
        // does not widen the column.
        for (int i = 0; i < icons.length && i < lines.size(); i++) {
            if (icons[i] != null && lines.get(i) instanceof Entry) {
                return iconSize;
            }
        }
        return 0;
    }

    /** The entry row height, grown to fit the icon column. */
    private int entryHeight() {
        int column = iconColumn();
        // Room is kept for a 1-pixel margin above and below the icon. For example, iconSize 12
        // gives 14-pixel rows, and the default 9 stays at LINE (12).
        return column == 0 ? LINE : Math.max(LINE, column + 2);
    }

    /** The height of this dropdown's open list: its rows plus the frame inset. */
    @Incubating
    public int popupHeight() {
        return popupHeight(FrameStyles.VANILLA);
    }

    @Incubating
    public int popupHeight(FrameStyle frame) {
        int entry = entryHeight();
        // With no icon column, every entry is LINE high, so the plain static sum gives the same
        // result.
        if (entry == LINE) {
            return listHeight(frame, lines);
        }
        var in = PopupList.inset(frame);
        int h = in.top() + in.bottom();
        for (Line line : lines) {
            h += line instanceof Header ? HEADER : entry;
        }
        return h;
    }

    /** Route the open list to another host. */
    DropdownComponent hostedBy(Consumer<BaseComponent> show) {
        this.show = show;
        return this;
    }

    /** Rebuild the label and rows from the choices with {@code at} selected. */
    private void fill(int at) {
        // An out-of-range index clears the selection and the closed label rather than throwing.
        selected = at >= 0 && at < choices.size() ? at : -1;
        label = selected >= 0 ? choices.get(selected) : "";
        var entries = new ArrayList<Line>(choices.size());
        for (int i = 0; i < choices.size(); i++) {
            final int index = i;
            entries.add(new Entry(choices.get(i), "", "", "",
                    i == selected ? State.SELECTED : State.SELECTABLE, -1, null,
                    () -> {
                        fill(index);
                        if (onSelect != null) {
                            onSelect.accept(index);
                        }
                    }));
        }
        lines = entries;
    }

    /** Height of a list of standard rows plus the vanilla frame inset. */
    public static int listHeight(List<Line> lines) {
        return listHeight(FrameStyles.VANILLA, lines);
    }

    public static int listHeight(FrameStyle frame, List<Line> lines) {
        var in = PopupList.inset(frame);
        int h = in.top() + in.bottom();
        for (Line line : lines) {
            h += line instanceof Header ? HEADER : LINE;
        }
        return h;
    }

    @Override
    protected Box focusBox(FrameStyle frame) {
        return FrameStyle.withBleed(frame, focusBox());
    }

    @Override
    protected int focusCorner(FrameStyle frame) {
        return frame.buttonCorner();
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        var p = theme.palette();
        // Inactive: the frame's disabled button where it has a lip or bleed, else a flat
        // rounded well; active: the raised (or primary) button with hover blend.
        int textColor;
        // A frame with a lip or bleed draws its own disabled button so the shape matches the
        // active one. Other frames get a flat two-tone well.
        if (!active()
                && (theme.frame().buttonLip(h) > 0
                || !FrameStyle.bleedOf(theme.frame()).equals(Insets.NONE))) {
            theme.frame().button(d, p, x, y, w, h, null, p.disabled(), Shapes.Relief.RAISED);
            textColor = p.disabledText();
        } else if (!active()) {
            Shapes.rounded(d, x, y, w, h, 3, p.wellEdge());
            Shapes.rounded(d, x + 1, y + 1, w - 2, h - 2, 2, p.disabled());
            textColor = p.disabledText();
        } else {
            int base = primary ? p.primary() : p.raised();
            int hover = primary ? p.primaryHover() : p.raisedHover();
            theme.frame().button(d, p, x, y, w, h, null, Shapes.mix(base, hover, hoverAnim),
                    Shapes.Relief.RAISED);
            textColor = primary ? p.primaryText() : Shapes.textFor(p, p.raisedText(), base);
        }
        var caret = theme.mark(Icon.CARET);
        // The text box stops before the caret and its margins, using the theme's caret width in
        // place of the default glyph's. This leaves a 4-pixel gap before the caret.
        d.textIn(label, new Box("", x + TEXT_LEFT, y, w - CHROME + CARET_W - caret.width(), h), textColor);
        // The caret is centred as an 8-pixel-high row and dimmed to 55% while inactive.
        caret.draw(d, x + w - MARGIN - caret.width(), Draw.iconTop(y + (h - 8) / 2, caret.height()),
                textColor, active() ? 1f : 0.55f);
        // A list this dropdown hosts itself is drawn as an overlay anchored to it while it
        // stays the open list.
        var open = openList;
        // The local copy ties the lambdas to this particular list. The overlay stays open only
        // while it is still openList. On close, the field is cleared only if a newer list has not
        // replaced it.
        if (open != null) {
            open.placeOverlay(theme, FREE);
            d.overlay(open, mx, my, (ds, mxs, mys) -> open.draw(ds, theme, mxs, mys, delta))
                    .keys().anchor(this).openWhile(() -> openList == open)
                    .onClose(() -> {
                        if (openList == open) {
                            openList = null;
                        }
                    });
        }
    }

    /** The fixed chrome beside the widest label: margin, caret, margins. */
    private static final int MARGIN = 5;
    private static final int CARET_W = Icon.CARET.glyph().width();
    /**
     * For example, a 7-pixel caret gives 5 + 4 + 7 + 5 = 21 pixels of chrome around the widest
     * label.
     */
    private static final int CHROME = MARGIN + 4 + CARET_W + MARGIN;

    /** The closed width {@link #of} gives {@code labels}: the widest label plus the fixed chrome. */
    @Incubating
    public static int closedWidth(List<String> labels) {
        int widest = 0;
        for (String label : labels) {
            widest = Math.max(widest, TextMeasure.width(label));
        }
        return widest + CHROME;
    }

    /** A practically unbounded area to place a self-hosted open list in. */
    private static final Box FREE = new Box("", -100_000, -100_000, 200_000, 200_000);

    /** The self-hosted open list, else {@code null}. */
    BaseComponent openList() {
        return openList;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only the primary (left) button opens the list.
        if (active() && isOver(mx, my) && button == 0) {
            return activate();
        }
        return false;
    }

    @Override
    protected boolean navigable() {
        return true;
    }

    @Override
    protected boolean activate() {
        if (!active()) {
            return false;
        }
        click();
        open();
        return true;
    }

    /** Show this dropdown's list. */
    public void open() {
        // Each open builds a fresh Popup, so the keyboard cursor starts at -1 again.
        show.accept(new Popup());
    }

    /** Whether a row may be activated; shared by picking and keyboard navigation. */
    private static boolean clickable(Entry entry) {
        return entry.state() != State.SELECTED && entry.state() != State.DISABLED;
    }

    /** The open list. */
    private final class Popup extends BaseComponent {
        /** The keyboard row; {@code -1} until an arrow key moves it. */
        private int keyed = -1;
        /**
         * Vanilla is used only until the first render replaces it with the theme's inset. Click
         * hit-testing uses whichever inset was last rendered.
         */
        private Insets in = PopupList.inset(FrameStyles.VANILLA);

        /** The dropdown that opened this list. */
        @Override
        BaseComponent overlayOpener() {
            return DropdownComponent.this;
        }

        Popup() {
            // The initial height assumes the vanilla frame. placeOverlay recomputes height and
            // position with the theme's frame before drawing.
            super(DropdownComponent.this.listX, DropdownComponent.this.y + DropdownComponent.this.h + 1,
                    DropdownComponent.this.listW, DropdownComponent.this.popupHeight(FrameStyles.VANILLA));
        }

        /** Below the opener, flipped above when there is more room there; clamped into the area. */
        @Override
        protected void placeOverlay(Theme theme, Box area) {
            var o = DropdownComponent.this;
            var bleed = FrameStyle.bleedOf(theme.frame());
            h = o.popupHeight(theme.frame());
            int below = o.y + o.h + 1 + bleed.bottom();
            int above = o.y - 1 - bleed.top() - h;
            // The list flips above only when it overflows below and there is strictly more room
            // above. Either way it is then clamped into the area.
            boolean up = below + h > area.bottom()
                    && o.y - area.y() > area.bottom() - (o.y + o.h);
            y = up ? above : below;
            y = Math.max(area.y(), Math.min(y, area.bottom() - h));
            // The width and left edge are clamped so the list stays inside the area, even when
            // listW is wider than the area.
            w = Math.min(listW, area.w());
            x = Math.max(area.x(), Math.min(listX, area.right() - w));
        }

        @Override
        protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
            var p = theme.palette();
            in = PopupList.inset(theme.frame());
            // Cleared every frame, so a row's tooltip lasts only while the pointer is over that
            // row.
            tooltip((List<String>) null); // clear the previous frame's row tooltip
            theme.frame().popup(d, p, x, y, w, h);
            int y = this.y + in.top();
            int rh = entryHeight();
            int column = iconColumn();
            // The row list is read once, so the whole frame uses one list even if lines(...)
            // replaces it.
            var all = lines;
            for (int index = 0; index < all.size(); index++) {
                var line = all.get(index);
                if (line instanceof Header header) {
                    d.textIn(header.text(), new Box("", x + 8, y + 1, w - 12, 10), p.textSoft());
                    y += HEADER;
                } else {
                    var entry = (Entry) line;
                    // A hovered clickable row gets the hover plate and its tooltip; inert rows
                    // still show their tooltip.
                    boolean over = mx >= x && mx < x + w && my >= y && my < y + rh;
                    boolean clickable = DropdownComponent.clickable(entry);
                    if (over && clickable) {
                        theme.frame().row(d, p, x + in.left(), y, w - in.left() - in.right(), rh, p.raisedHover());
                        tooltip(entry.tooltip().isEmpty()
                                ? null : entry.tooltip());
                    } else if (over && !entry.tooltip().isEmpty()) {
                        tooltip(entry.tooltip());
                    }
                    drawEntry(d, theme, p, entry, y, rh, column, iconOf(index), over && clickable);
                    var mark = DropdownComponent.this.marked;
                    if (mark != null && mark.getAsInt() == index) {
                        // These positions repeat drawEntry's layout: the name starts at x + 20
                        // past any icon column, and its baseline sits one row under the 8-pixel
                        // glyphs. The width is capped at the name's clip box so the underline
                        // never runs past the clipped text.
                        int nameX = x + 20 + (column > 0 ? column + 3 : 0);
                        int under = y + (rh - 12) / 2 + 1 + 1 + 8;
                        int nameW = Math.min(d.width(entry.name()), x + 112 - nameX - 4);
                        d.fill(nameX, under, nameX + Math.max(0, nameW), under + 1, p.accent());
                    }
                    if (DropdownComponent.this.lines.indexOf(line) == keyed) {
                        theme.frame().plate(d, p, x + in.left() - 1, y - 1,
                                w - in.left() - in.right() + 2, rh + 2, 0, p.text());
                    }
                    y += rh;
                }
            }
        }

        private void drawEntry(Draw d, Theme theme, Palette p, Entry entry, int top, int rh,
                               int column, IconArt art, boolean lit) {
            // The 12-pixel content row is centred vertically inside taller icon rows.
            int y = top + (rh - 12) / 2;
            boolean faint = entry.state() == State.DISABLED;
            int litInk = Shapes.textFor(p, p.raisedText(), p.raisedHover());
            int text = faint ? p.textFaint() : lit ? litInk : p.text();
            // Quiet ink is the lit ink at about 69% alpha on a hovered row, and faint text
            // otherwise.
            int quiet = lit ? Shapes.alpha(litInk, 176) : p.textFaint();
            // The state mark at the row's left.
            int mark = x + 10;
            int my = y + 6;
            switch (entry.state()) {
                // A ring with a solid core.
                case SELECTED -> {
                    ring(d, mark, my, p.accent());
                    d.fill(mark - 1, my - 1, mark + 2, my + 2, p.accent());
                }
                // An empty ring.
                case SELECTABLE -> ring(d, mark, my, lit ? litInk : p.textSoft());
                case GET -> icon(d, theme, Icon.DOWNLOAD, mark, my, p.accent());
                case DOWNLOADING -> icon(d, theme, Icon.CLOSE, mark, my, p.textSoft());
                case FAILED -> icon(d, theme, Icon.REFRESH, mark, my, p.bad());
                case DISABLED -> { }
            }
            int nameX = x + 20;
            if (column > 0) {
                ItemArt.inRow(d, p, art, nameX, top, rh, column, text, !faint);
                nameX += column + 3;
            }
            // The name is clipped before a fixed detail column; size and RAM are right-aligned
            // columns at the row's end.
            int detailX = x + 112;
            // Column layout: for a 300-wide list, detailX = x + 112, sizeRight = x + 208, and the
            // detail is 208 - 52 - 112 = 44 wide. The size column's 48 pixels end at sizeRight,
            // and RAM is right-aligned 6 pixels from the edge.
            int sizeRight = x + w - 92;
            d.textIn(entry.name(), new Box("", nameX, y + 1, detailX - nameX - 4, 10), text);
            int detailW = sizeRight - 52 - detailX;
            if (entry.state() == State.DOWNLOADING) {
                // The row's own progress bar, with the detail after it.
                int barW = Math.min(110, detailW - 36);
                theme.frame().bar(d, p, detailX, y + 4, barW, 4,
                        Math.max(0f, entry.fraction()), p.accent());
                d.textIn(entry.detail(), new Box("", detailX + barW + 4, y + 1, detailW - barW - 4,
                        10), lit ? quiet : p.textSoft());
            } else {
                d.textIn(entry.detail(), new Box("", detailX, y + 1, detailW, 10),
                        entry.state() == State.FAILED ? p.bad() : quiet);
            }
            d.textFitRight(entry.size(), sizeRight, y + 3, 48, quiet);
            d.textFitRight(entry.ram(), x + w - 6, y + 3, 80, quiet);
        }

        /** A small hollow ring drawn from four edges. */
        private void ring(Draw d, int cx, int cy, int color) {
            // The four edges form a 7x7 outline with cut corners. SELECTED fills its 3x3 centre.
            d.fill(cx - 2, cy - 3, cx + 3, cy - 2, color);
            d.fill(cx - 2, cy + 3, cx + 3, cy + 4, color);
            d.fill(cx - 3, cy - 2, cx - 2, cy + 3, color);
            d.fill(cx + 3, cy - 2, cx + 4, cy + 3, color);
        }

        /** A state pictogram centred on ({@code cx}, {@code cy}), from {@link Theme#mark}. */
        private void icon(Draw d, Theme theme, Icon icon, int cx, int cy, int color) {
            var drawn = theme.mark(icon);
            // Integer halving places odd-sized marks one pixel left and up of true centre.
            drawn.draw(d, cx - drawn.width() / 2, cy - drawn.height() / 2, color, 1f);
        }

        /** Picks the entry under the pointer; every click on the list is consumed. */
        @Override
        public boolean mouseClicked(double mx, double my, int button) {
            // Rows are walked with the same heights render uses, so hits line up with the drawn
            // rows. Clicks on headers or the inset padding are still consumed.
            int y = this.y + in.top();
            int rh = DropdownComponent.this.entryHeight();
            for (var line : DropdownComponent.this.lines) {
                int h = line instanceof Header ? HEADER : rh;
                if (line instanceof Entry entry && my >= y && my < y + h) {
                    pick(entry);
                    return true;
                }
                y += h;
            }
            return true;
        }

        /** SELECTABLE closes the list and runs the action; GET, DOWNLOADING and FAILED run it and stay open. */
        private void pick(Entry entry) {
            switch (entry.state()) {
                case SELECTABLE -> {
                    click();
                    // The list is closed before the action runs, so an action that reopens or
                    // rebuilds the dropdown is not overwritten by the close.
                    DropdownComponent.this.show.accept(null);
                    entry.action().run();
                }
                case GET, DOWNLOADING, FAILED -> {
                    click();
                    entry.action().run();
                }
                case SELECTED, DISABLED -> { }
            }
        }

        /** ↑/↓ move the cursor between clickable rows, wrapping and skipping headers and inert rows. */
        @Override
        public boolean keyPressed(InputKey key, boolean shift) {
            int dir = key == InputKey.UP ? -1 : key == InputKey.DOWN ? 1 : 0;
            List<Line> lines = DropdownComponent.this.lines;
            if (dir == 0 || lines.isEmpty()) {
                return false;
            }
            int at = keyed;
            // At most one full lap is walked, so a list with no clickable rows leaves keyed
            // unchanged but still consumes the key.
            for (int i = 0; i < lines.size(); i++) {
                // floorMod wraps at both ends. From -1, Up starts at the last row and Down at row
                // 0. For example, with 5 rows, Up gives 4.
                at = Math.floorMod(at < 0 && dir < 0 ? -1 : at + dir, lines.size());
                if (lines.get(at) instanceof Entry entry && DropdownComponent.clickable(entry)) {
                    keyed = at;
                    return true;
                }
            }
            return true;
        }

        /** Enter picks the cursored row. */
        @Override
        protected boolean activate() {
            List<Line> lines = DropdownComponent.this.lines;
            // The rows may have been replaced by a shorter list since the cursor moved, so keyed
            // is bounds-checked again.
            if (keyed >= 0 && keyed < lines.size() && lines.get(keyed) instanceof Entry entry) {
                pick(entry);
                return true;
            }
            return false;
        }
    }
}
