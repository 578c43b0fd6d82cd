package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Glide;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.Insets;
import dev.jalvatia.minuit.Slide;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A date field that opens a calendar: a one-line field (the date or range as
 * text, and a clear x when something is set) with an open button, and a popup
 * hosting a {@link CalendarComponent}. Single or range. The open state rides on
 * focus (clicking the field opens, Tab and clicking elsewhere close, Escape
 * closes the popup).
 */
public class DatePickerComponent extends BaseComponent {

    /**
     * The space between the field's left edge and its text, and between the text and the button
     * zone.
     */
    private static final int TEXT_PAD = 4;
    private static final int BUTTON_W = 12;
    private static final int BUTTON_MARGIN = 1;
    private static final int BORDER = 1;
    /** How far the hover wash indents. */
    private static final int WASH_INSET = 3;
    /** Least text room worth keeping before a button is shed. */
    private static final int MIN_TEXT = 24;

    /** The room kept between the popup, the field, and the area's edges. */
    private static final int MARGIN = 2;
    /** Horizontal room kept around the popup while its glide clips it. */
    private static final int RING_ROOM = 2;

    /** How long the popup glides into place. */
    private static final int OPEN_MS = 110;

    /** Hover wash alpha over a field button. */
    private static final int HOVER_WASH = 40;
    /** Wash while a field button is held down. */
    private static final int HELD_WASH = 80;
    /** The open calendar glyph and the clear x, drawn as field art. */
    private static final String[] ART_CALENDAR = {
            ".#...#.", "#######", "#.....#", "#.#.#.#", "#.....#", "#.#.#.#", "#######"};
    private static final String[] ART_CLEAR = {
            "#...#", ".#.#.", "..#..", ".#.#.", "#...#"};
    /**
     * The sizes of the art above, used to centre each glyph on its button.
     */
    private static final int CALENDAR_ART = 7;
    private static final int CLEAR_ART = 5;
    /**
     * Button ids. These are also the values heldButton and the hover fade carry, with NO_BUTTON
     * meaning none.
     */
    private static final int CLEAR = 0;
    private static final int OPEN = 1;
    private static final int NO_BUTTON = -1;

    private final PanelComponent host;
    private final CalendarComponent calendar;
    private final Popup popup = new Popup();
    private final RowLook.HoverFade hover = new RowLook.HoverFade();
    private final Glide glide = new Glide(Slide.DOWN, OPEN_MS);

    private String placeholder = "";
    private String separator = " - ";
    private Function<LocalDate, String> format = LocalDate::toString;
    private boolean clearable = true;
    private boolean ranged;
    private Box area;

    private Consumer<LocalDate> onChange;
    private BiConsumer<LocalDate, LocalDate> onRange;

    private LocalDate value;
    private LocalDate from;
    private LocalDate to;
    private String shown = "";

    /**
     * The popup stays open only while the field holds focus. sync() closes it once focus,
     * visibility or activity is lost.
     */
    private boolean open;
    /** Where the popup sits: below the field, or flipped above when below is short. */
    private boolean above;
    /**
     * Set while the field has held focus. It lets sync() close the popup once when focus leaves,
     * not on every tick while unfocused.
     */
    private boolean hadFocus;
    private int heldButton = NO_BUTTON;

    /**
     * Create a date field over a bounds box.
     *
     * @param box  the bounds box, of any size
     * @param host the panel hosting the component, for focus
     */
    public DatePickerComponent(Box box, PanelComponent host) {
        super(box);
        this.host = Objects.requireNonNull(host, "host");
        // The calendar's natural size; place() reseats it before every draw.
        calendar = new CalendarComponent(new Box("calendar", 0, 0, 126, 97), this::picked);
        calendar.onRange(this::pickedRange);
    }

    /** Pass the screen's phrases on to the popup calendar. */
    @Override
    void words(Words words) {
        calendar.words(words);
    }

    /** The popup calendar itself. */
    public CalendarComponent calendar() {
        return calendar;
    }

    /**
     * The placeholder shown when the field is empty.
     *
     * @param placeholder the text, or null or empty for none
     * @return this, for chaining
     */
    public DatePickerComponent placeholder(String placeholder) {
        this.placeholder = placeholder == null ? "" : placeholder;
        return this;
    }

    /**
     * How a date reads in the field; dates carry no timezone, so the default is
     * ISO, which never shifts a day.
     *
     * @param format the formatter, or null for ISO
     * @return this, for chaining
     */
    public DatePickerComponent format(Function<LocalDate, String> format) {
        // Refresh the text so the field shows the new format at once.
        this.format = format == null ? LocalDate::toString : format;
        refreshText();
        return this;
    }

    /**
     * Pick a range of days instead of one.
     *
     * @param range true for a range, false for a single date
     * @return this, for chaining
     */
    public DatePickerComponent range(boolean range) {
        this.ranged = range;
        calendar.range(range);
        return this;
    }

    /**
     * The text between the two dates of a range.
     *
     * @param separator the separator, or null for " - "
     * @return this, for chaining
     */
    public DatePickerComponent separator(String separator) {
        this.separator = separator == null ? " - " : separator;
        refreshText();
        return this;
    }

    /**
     * Whether a set date can be cleared from the field.
     *
     * @param clearable true to show the clear control
     * @return this, for chaining
     */
    public DatePickerComponent clearable(boolean clearable) {
        this.clearable = clearable;
        return this;
    }

    /**
     * The area the popup keeps itself inside; the panel's by default.
     *
     * @param area the box the popup may touch, or null for the panel
     * @return this, for chaining
     */
    public DatePickerComponent area(Box area) {
        this.area = area;
        return this;
    }

    /**
     * Listen for single picks.
     *
     * @param onChange the listener, called with the day or null when cleared
     * @return this, for chaining
     */
    public DatePickerComponent onChange(Consumer<LocalDate> onChange) {
        this.onChange = onChange;
        return this;
    }

    /**
     * Listen for range picks.
     *
     * @param onRange the listener, called with both ends or null when cleared
     * @return this, for chaining
     */
    public DatePickerComponent onRange(BiConsumer<LocalDate, LocalDate> onRange) {
        this.onRange = onRange;
        return this;
    }

    @Override
    public DatePickerComponent active(boolean active) {
        super.active(active);
        // Runs sync() so that deactivating closes an open popup at once, not on the next tick.
        sync();
        return this;
    }

    /**
     * Show extra text while the mouse rests on the field.
     *
     * @param lines one tip per line
     * @return this, for chaining
     */
    @Override
    public DatePickerComponent tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    /** The current single date, or null when none is set. */
    public LocalDate value() {
        return value;
    }

    /**
     * Set the date without firing onChange.
     *
     * @param day the date, or null to clear
     */
    public void setValue(LocalDate day) {
        this.value = day;
        calendar.setValue(day);
        refreshText();
    }

    /** The range start, or null in single mode or when none is set. */
    public LocalDate rangeStart() {
        return from;
    }

    /** The range end, or null in single mode or when none is set. */
    public LocalDate rangeEnd() {
        return to;
    }

    /**
     * Set the range without firing onRange.
     *
     * @param start the first day, or null to clear
     * @param end   the last day
     */
    public void setRange(LocalDate start, LocalDate end) {
        // The ends are read back from the calendar, not taken from the arguments, so the field
        // always shows what the calendar holds.
        calendar.setRange(start, end);
        this.from = calendar.rangeStart();
        this.to = calendar.rangeEnd();
        refreshText();
    }

    /** The shown text: the formatted date, the range, or "" when empty. */
    public String text() {
        return shown;
    }

    private boolean filled() {
        // In range mode only the start decides whether the field is filled.
        return ranged ? from != null : value != null;
    }

    private void refreshText() {
        if (ranged) {
            // Range text is empty only when from is null.
            shown = from == null ? "" : format.apply(from) + separator + format.apply(to);
        } else {
            shown = value == null ? "" : format.apply(value);
        }
    }

    private void picked(LocalDate day) {
        this.value = day;
        refreshText();
        // Close before the listener runs, so it already sees the popup shut and the new text.
        close();
        if (onChange != null) {
            onChange.accept(day);
        }
    }

    private void pickedRange(LocalDate start, LocalDate end) {
        this.from = start;
        this.to = end;
        refreshText();
        close();
        if (onRange != null) {
            onRange.accept(start, end);
        }
    }

    private void clear() {
        click();
        if (ranged) {
            // Clearing goes through setRange and setValue so the calendar is emptied too. The
            // listeners are then told with null.
            setRange(null, null);
            if (onRange != null) {
                onRange.accept(null, null);
            }
        } else {
            setValue(null);
            if (onChange != null) {
                onChange.accept(null);
            }
        }
    }

    /** Open the popup, taking focus as a press would; false when hidden or disabled. */
    public boolean open() {
        if (!visible() || !active()) {
            return false;
        }
        // Focus is set only when it has moved away. hadFocus is set next, so the sync() that
        // follows does not read the popup as having lost focus.
        if (host.focus() != this) {
            host.focus(this);
        }
        this.hadFocus = true;
        openNow();
        return true;
    }

    /** Close the popup. */
    public void close() {
        open = false;
        popup.shown(false);
        // Drops any half-picked range, so the next open starts fresh.
        calendar.cancelRange();
    }

    /** True while the popup is open. */
    public boolean isOpen() {
        return open;
    }

    /** True when the popup opened upward. */
    boolean isAbove() {
        return above;
    }

    /** Where the popup sits, placed fresh against the host's bounds. */
    Box popupBox() {
        place();
        return popup.box();
    }

    private void openNow() {
        // Opening twice does nothing, so the glide is not replayed while it is already open.
        if (open) {
            return;
        }
        open = true;
        popup.shown(true);
        // Every open tries below first. Later place() calls keep whichever side was chosen.
        above = false;
        place();
        if (reducedMotion()) {
            glide.snap(true);
        } else {
            glide.replay();
        }
    }

    private Box areaBox() {
        return area != null ? area : host.bounds();
    }

    private Insets inset() {
        return PopupList.inset(host.theme().frame());
    }

    /** Seat the popup below the field - or above when below is short - within the area. */
    private void place() {
        Box region = areaBox();
        int top = region.y() + MARGIN;
        int bottom = region.bottom() - MARGIN;
        Insets in = inset();
        // The calendar's natural 126 by 97, plus the frame's insets.
        int wantH = 97 + in.top() + in.bottom();
        int wantW = 126 + in.left() + in.right();
        int roomBelow = bottom - (y + h + MARGIN);
        int roomAbove = y - MARGIN - top;
        int here = above ? roomAbove : roomBelow;
        int there = above ? roomBelow : roomAbove;
        // Flip only when this side is short and the other side has more room. Because of this, a
        // popup that is short on both sides stays where it is instead of swapping on every frame.
        if (here < wantH && there > here) {
            above = !above;
            here = there;
        }
        // The height is cut only when the whole area is shorter than wanted. For example, take a
        // field at y 100, h 14, in an area from 0 to 200, with wantH 101. The top is 2 and the
        // bottom is 198. Room below is 82 and room above is 96, so the popup flips above. The
        // height stays 101, and the next clamp moves y from -3 to 2, so the card overlaps the
        // field.
        popup.h = Math.min(wantH, Math.max(here, Math.min(wantH, bottom - top)));
        popup.y = above ? y - MARGIN - popup.h : y + h + MARGIN;
        popup.y = Math.max(top, Math.min(popup.y, bottom - popup.h));
        // At least 1 wide, even when the area is narrower than two margins.
        popup.w = Math.min(Math.max(1, region.w() - MARGIN * 2), wantW);
        // The right-edge clamp is applied first. The left edge wins when the area is too narrow
        // for both.
        popup.x = Math.max(region.x() + MARGIN, Math.min(x, region.right() - MARGIN - popup.w));

        calendar.x = popup.x + in.left();
        calendar.y = popup.y + in.top();
        // Clamped at 0, so a popup squeezed smaller than its insets never gives the calendar a
        // negative size.
        calendar.w = Math.max(0, popup.w - in.left() - in.right());
        calendar.h = Math.max(0, popup.h - in.top() - in.bottom());
    }

    /**
     * Settle the open state against focus, visibility, and activity; returns
     * whether the popup is open.
     */
    private boolean sync() {
        if (open && (!visible() || !active())) {
            close();
        }
        // Keeps the popup layer's shown flag in step with open, whichever path changed it.
        popup.shown(open);
        boolean live = focused() && active() && visible();
        if (hadFocus && !live) {
            hadFocus = false;
            close();
        } else if (live) {
            hadFocus = true;
        }
        return open;
    }

    private boolean inField(double mx, double my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private boolean showsOpen() {
        // The open button is shed once it would leave under MIN_TEXT for the text. At w 50 this
        // gives 31, so it shows. The clear button needs another BUTTON_W and shows only from w 55.
        return w - BUTTON_W - BUTTON_MARGIN * 2 - BORDER - TEXT_PAD >= MIN_TEXT;
    }

    private boolean showsClear() {
        return clearable && active() && filled() && showsOpen()
                && w - BUTTON_W * 2 - BUTTON_MARGIN * 2 - BORDER - TEXT_PAD >= MIN_TEXT;
    }

    /** The width of every button that will draw, margins included. */
    private int zone() {
        // With both buttons this is 12 times 2, plus 2, plus 1, which is 27.
        return !showsOpen() ? 0 : ((showsClear() ? 2 : 1) * BUTTON_W + BUTTON_MARGIN * 2 + BORDER);
    }

    private int buttonX(int button) {
        int right = x + w - BORDER - BUTTON_MARGIN - BUTTON_W;
        // OPEN is the rightmost pad. CLEAR sits directly left of it, with no gap.
        return button == OPEN ? right : right - BUTTON_W;
    }

    private int buttonAt(double mx, double my) {
        if (!inField(mx, my) || !showsOpen()) {
            return NO_BUTTON;
        }
        if (mx >= buttonX(OPEN)) {
            return OPEN;
        }
        return showsClear() && mx >= buttonX(CLEAR) ? CLEAR : NO_BUTTON;
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        // Settles the open state first, so a popup that should have closed is not drawn for one
        // more frame.
        sync();
        Palette p = t.palette();
        FrameStyle frame = t.frame();
        frame.field(d, p, x, y, w, h, focused() && active());

        int zone = zone();
        // With buttons, the text runs from the left pad up to the button zone. Without them, a pad
        // is kept on both sides.
        int room = Math.max(0, zone > 0 ? w - zone - TEXT_PAD : w - TEXT_PAD * 2);
        // Text is skipped when the field is under 8 high. Otherwise it is centred as an 8-high
        // line.
        if (room > 0 && h >= 8) {
            boolean hint = shown.isEmpty();
            int color = !active() ? FormLook.fieldDisabled(p, frame)
                    : hint ? frame.fieldHint(p) : frame.fieldText(p);
            d.scissor(x, y, x + w, y + h);
            d.textFit(hint ? placeholder : shown, x + TEXT_PAD, y + (h - 8) / 2, room, color);
            d.endScissor();
        }

        // No button lights while the open popup lies over the pointer.
        int over = active() && inField(mx, my) && !coveredBy(mx, my) ? buttonAt(mx, my) : NO_BUTTON;
        hover.step(over);
        if (showsOpen()) {
            drawButton(d, p, frame, OPEN, ART_CALENDAR, CALENDAR_ART, over);
            if (showsClear()) {
                drawButton(d, p, frame, CLEAR, ART_CLEAR, CLEAR_ART, over);
            }
        }

        if (open) {
            // Requested again each frame while open. Its close hook sounds the click and shuts the
            // popup.
            d.overlay(popup, mx, my, (on, px, py) -> popup.draw(on, t, px, py, delta))
                    .anchor(this).onClose(() -> {
                        click();
                        close();
                    });
        }
    }

    private boolean coveredBy(int mx, int my) {
        return open && popup.box().contains(mx, my);
    }

    /** One button's pad and art, washed when hot. */
    private void drawButton(Draw d, Palette p, FrameStyle frame, int button, String[] art,
            int size, int over) {
        int bx = buttonX(button);
        boolean isOver = button == over;
        int ink = frame.fieldText(p);
        // The wash is drawn only when the insets leave it some height.
        if (isOver && h > WASH_INSET * 2) {
            // A held button gets a fixed, stronger wash. A hovered one fades in through the hover
            // fade.
            int alpha = heldButton == button ? HELD_WASH : Math.round(HOVER_WASH * hover.fade());
            d.fill(bx, y + WASH_INSET, bx + BUTTON_W, y + h - WASH_INSET, Shapes.alpha(ink, alpha));
        }
        int color = !active() ? FormLook.fieldDisabled(p, frame)
                : isOver || button == OPEN && open ? ink : frame.fieldHint(p);
        FormLook.pixels(d, art, bx + (BUTTON_W - size) / 2, y + (h - size) / 2, color);
    }

    /** The calendar card on its own layer, clipped while it glides. */
    private void drawPopup(Draw d, Theme t, int mx, int my) {
        place();
        Palette p = t.palette();
        FrameStyle frame = t.frame();
        // The card draws on its own layer, above the field and its neighbours.
        d.nextLayer();
        boolean moving = !reducedMotion() && glide.moving();
        int px = popup.x;
        int py = popup.y;
        int pw = popup.w;
        int ph = popup.h;
        if (moving) {
            // At least 1 row is revealed, and progress is clamped to 0 to 1. With ph 101 and
            // progress 0.5, 51 rows show.
            int showing = Math.max(1, Math.round(ph * Math.max(0f, Math.min(1f, glide.progress()))));
            // The reveal starts at the edge nearest the field: the bottom strip when above, the
            // top strip when below.
            int clipTop = above ? py + ph - showing : py;
            // RING_ROOM widens the clip sideways, so the frame's outer ring is not cut while the
            // card glides.
            d.scissor(px - RING_ROOM, clipTop, px + pw + RING_ROOM, clipTop + showing);
        }
        frame.popup(d, p, px, py, pw, ph);
        calendar.focused(focused());
        // No hover while gliding.
        calendar.draw(d, t, moving ? -1 : mx, moving ? -1 : my, delta);
        if (moving) {
            d.endScissor();
        }
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        sync();
        return fieldTooltip(mx, my);
    }

    /** The field's tip: its own lines, or the text when it overflows. */
    private List<String> fieldTooltip(double mx, double my) {
        if (!inField(mx, my)) {
            return null;
        }
        if (tooltipLines() != null) {
            return tooltipLines();
        }
        // The same room as render(), so a tip appears exactly when the drawn text was cut.
        int room = zone() > 0 ? w - zone() - TEXT_PAD : w - TEXT_PAD * 2;
        return !shown.isEmpty() && TextMeasure.width(shown) > room ? List.of(shown) : null;
    }

    /** The field's own box only; the popup answers for itself. */
    @Override
    public boolean isOver(double mx, double my) {
        return inField(mx, my) && visible() && settled();
    }

    @Override
    protected boolean takesFocus() {
        return visible() && active();
    }

    @Override
    protected boolean navigable() {
        return visible() && active() && settled();
    }

    @Override
    public void tick() {
        sync();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        sync();
        if (!visible() || !active() || button != 0 || !inField(mx, my)) {
            return false;
        }
        return pressField(mx, my);
    }

    /** A left click in the field: button pads act, the rest toggles the popup. */
    private boolean pressField(double mx, double my) {
        // Marks focus as held, so a later loss of focus closes the popup through sync().
        hadFocus = true;
        int hit = buttonAt(mx, my);
        // Remembered for the held wash until the release.
        heldButton = hit;
        // Clear acts alone and leaves the popup's open state untouched.
        if (hit == CLEAR) {
            clear();
            return true;
        }
        click();
        if (open) {
            close();
        } else {
            openNow();
        }
        return true;
    }

    /** The field never consumes a release. */
    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Ends the held wash whatever the button.
        heldButton = NO_BUTTON;
        // The calendar settles its own drag wherever the release lands.
        calendar.mouseReleased(mx, my, button);
        return false;
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        sync();
        if (!visible() || !active()) {
            return false;
        }
        if (open) {
            if (key == InputKey.ESCAPE) {
                // Escape goes to the calendar first. It closes the popup only when the calendar
                // did not use it.
                if (!calendar.keyPressed(key, shift)) {
                    click();
                    close();
                }
                return true;
            }
            if (key == InputKey.TAB) {
                // Returns false so Tab still moves focus on.
                close();
                return false;
            }
            if (calendar.keyPressed(key, shift)) {
                return true;
            }
            // While open, every named key is consumed, even those the calendar ignores.
            return key != InputKey.OTHER;
        }
        switch (key) {
            case ENTER, SPACE, DOWN, UP:
                click();
                // Tells the calendar it was opened by a key before the popup shows.
                calendar.keyedNow();
                openNow();
                return true;
            case BACKSPACE, DELETE:
                if (clearable && filled()) {
                    clear();
                }
                // Consumed even when there was nothing to clear.
                return true;
            default:
                return false;
        }
    }

    private void refocus() {
        if (host.focus() != this) {
            host.focus(this);
        }
        this.hadFocus = true;
    }

    /** The floating card hosting the calendar. */
    private final class Popup extends BaseComponent {

        Popup() {
            // place() sets the box against the host bounds before each draw.
            super(0, 0, 0, 0);
            // Starts hidden. openNow() shows it.
            shown(false);
        }

        @Override
        protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
            if (sync()) {
                drawPopup(d, t, mx, my);
            }
        }

        /** Everywhere while open, so clicks outside the card reach it and close it. */
        @Override
        public boolean isOver(double mx, double my) {
            // True everywhere while open, so a click outside the card still reaches mouseClicked
            // and closes it.
            return open;
        }

        @Override
        public List<String> tooltipAt(double mx, double my) {
            if (!sync()) {
                return null;
            }
            place();
            // Over the field, the field's own tip; elsewhere the calendar's.
            if (inField(mx, my)) {
                List<String> lines = fieldTooltip(mx, my);
                // While open an empty list is given instead of null, over the field as well as
                // elsewhere.
                return lines == null ? List.of() : lines;
            }
            List<String> lines = calendar.tooltipAt(mx, my);
            return lines == null ? List.of() : lines;
        }

        @Override
        public boolean mouseClicked(double mx, double my, int button) {
            if (!open || !DatePickerComponent.this.visible() || !DatePickerComponent.this.active()) {
                return false;
            }
            place();
            if (inField(mx, my)) {
                refocus();
                // Other buttons over the field are consumed without acting.
                return button != 0 || pressField(mx, my);
            }
            if (!box().contains(mx, my)) {
                click();
                // Dropping focus lets sync() see the loss and close the popup through hadFocus.
                host.focus(null);
                sync();
                return true;
            }
            refocus();
            // No picks while the card is still gliding.
            if (button == 0 && !glide.moving()) {
                calendar.mouseClicked(mx, my, button);
            }
            return true;
        }

        @Override
        public boolean mouseReleased(double mx, double my, int button) {
            // A press can begin in the field and end on the calendar; the
            // calendar settles its own drag wherever the release lands.
            calendar.mouseReleased(mx, my, button);
            return false;
        }

        @Override
        public boolean mouseScrolled(double mx, double my, double amount) {
            if (!sync()) {
                return false;
            }
            place();
            if (box().contains(mx, my)) {
                calendar.mouseScrolled(mx, my, amount);
            }
            // While open, scrolling is consumed everywhere, though only the card's box reaches the
            // calendar.
            return true;
        }
    }
}
