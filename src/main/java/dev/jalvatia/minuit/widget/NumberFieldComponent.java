package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.function.DoubleConsumer;

/**
 * A numeric text field with a minus and a plus button inside its frame.
 *
 * <p>The settled number is {@link #value()}: rounded to {@code decimals} places and
 * kept within the bounds. Typing only edits a draft; the draft settles on Enter or
 * when focus is lost, and {@code onChange} fires only when a settle or a step
 * actually moves the number. Escape puts the last settled number back without
 * firing. Up/Down step by one step ({@link #SHIFT_FACTOR} steps with shift), and
 * holding a button repeats.
 */
public class NumberFieldComponent extends BaseComponent {
    private static final int TEXT_PAD = 4;
    private static final int BUTTON_W = 12;
    private static final int BUTTON_MARGIN = 1;
    /** Frame border width. */
    private static final int BORDER = 1;
    /** Hover-wash inset from the button top and bottom. */
    private static final int WASH_INSET = 3;
    private static final int MIN_BUTTON_H = 9;
    private static final int MIN_TEXT = 18;
    /** How far the focused field may draw past its own bounds. */
    private static final int STITCH_BLEED = 6;
    /** Alpha of the hover wash on a button. */
    private static final int HOVER_WASH = 40;
    /** Alpha of the wash while a button is held. */
    private static final int HELD_WASH = 80;
    /** Steps taken per arrow key press with shift held. */
    private static final int SHIFT_FACTOR = 10;
    /** Auto-repeat interval in milliseconds while a button is held. */
    private static final int REPEAT_FIRST = 80;
    /** Which side buttons exist: the minus on the left, the plus on the right. */
    private static final int MINUS = 0;
    private static final int PLUS = 1;
    private static final int NO_BUTTON = -1;

    /** Chunky minus ({@code −}) for the left side button, 5×5. */
    private static final String[] ART_MINUS = {
            ".....",
            ".....",
            "#####",
            ".....",
            "....."
    };
    /** Chunky plus ({@code +}) for the right side button, 5×5. */
    private static final String[] ART_PLUS = {
            "..#..",
            "..#..",
            "#####",
            "..#..",
            "..#.."
    };
    private static final int ART = 5;

    private final DoubleConsumer onChange;
    /** The composed text area — the settled truth lives in {@link #value}, not here. */
    private final TextFieldComponent field;
    /** One hover state across the two buttons; at most one is under the pointer. */
    private final RowLook.HoverFade hover = new RowLook.HoverFade();

    private double min;
    private double max;
    private double step = 1.0;
    private int decimals;
    /** The settled answer: rounded to {@link #decimals} places and within {@link #min}/{@link #max}. */
    private double value;
    /**
     * What the caller last asked {@link #setValue(double)} for — kept distinct
     * from {@link #value} so that changing the bounds or the decimals re-applies
     * the original request rather than an already clamped number.
     */
    private double asked;
    /** Step the number on a scroll while NOT focused — off by default. */
    private boolean wheelOnHover;
    /** The text we last set ourselves — lets {@link #edited} tell a real edit from our own reformat. */
    private String shown = "";
    /** The user has typed since the number last settled. */
    private boolean editing;
    /** Which button auto-repeat is holding, or {@code NO_BUTTON}. */
    private int held = NO_BUTTON;
    private long nextRepeat;
    private boolean hadFocus;

    private Theme lastTheme;

    public NumberFieldComponent(Box bounds, double min, double max, double value, DoubleConsumer onChange) {
        super(bounds);
        // Bounds go first because setValue below clamps against them, and the field must exist
        // before setValue, since show() writes into it.
        bound(min, max);
        this.onChange = onChange;
        this.field = new TextFieldComponent(bounds, "", this::edited).filter(this::mayType);
        setValue(value);
    }

    /** How much one press of a button or an arrow key moves the number. Non-positive or non-finite values fall back to 1. */
    public NumberFieldComponent step(double step) {
        // A zero, negative, NaN or infinite step would stall or corrupt stepping, so it becomes 1.
        this.step = step > 0 && Double.isFinite(step) ? step : 1.0;
        return this;
    }

    /** Round the number to {@code decimals} places (clamped to 0..9). {@code 0} is a whole number. */
    public NumberFieldComponent decimals(int decimals) {
        this.decimals = Math.max(0, Math.min(9, decimals));
        // Re-applies the caller's last request, not the already rounded value. With decimals 0
        // then 2, asking 1.25 shows 1 and then 1.25 again.
        setValue(asked);
        return this;
    }

    /** Reclamp the number to new bounds, keeping it where possible. */
    public NumberFieldComponent limits(double min, double max) {
        bound(min, max);
        setValue(asked);
        return this;
    }

    private void bound(double a, double b) {
        // A non-finite bound, NaN included, means unbounded on that side. Swapped bounds are
        // reordered, so bound(5, -3) gives min -3 and max 5.
        double lo = Double.isFinite(a) ? a : -Double.MAX_VALUE;
        double hi = Double.isFinite(b) ? b : Double.MAX_VALUE;
        this.min = Math.min(lo, hi);
        this.max = Math.max(lo, hi);
    }

    /**
     * Let the scroll wheel step the number while NOT focused — off by default.
     * A focused field steps on scroll whatever this is set to.
     */
    public NumberFieldComponent wheelOnHover(boolean wheelOnHover) {
        this.wheelOnHover = wheelOnHover;
        return this;
    }

    @Override
    public NumberFieldComponent active(boolean active) {
        super.active(active);
        // Dropping the held button stops auto-repeat at once when the control goes inactive.
        if (!active) held = NO_BUTTON;
        sync();
        return this;
    }

    @Override
    public NumberFieldComponent tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    /** The settled number — always rounded to the set decimals and within the bounds. */
    public double value() {
        return value;
    }

    /** The settled number, rounded — the common whole-number read. */
    public int intValue() {
        return (int) Math.round(value);
    }

    /**
     * Set the number — clamped and shown — without firing {@code onChange}.
     * A non-finite value leaves the number where it was, clamped to the bounds.
     */
    public final void setValue(double value) {
        this.value = clean(value);
        // A non-finite request is not remembered. The clamped current value stands in, so later
        // re-applies stay finite.
        this.asked = Double.isFinite(value) ? value : this.value;
        show();
    }

    /** The draft as typed now — possibly a partial or invalid number mid-edit. */
    public String text() {
        return field.text();
    }

    /** Set the shown draft without parsing or clamping it; it settles like typed text. */
    public void setText(String text) {
        this.field.setText(text == null ? "" : text);
        // Marked as edited even if the text equals what is shown, so the next settle always parses
        // it.
        this.editing = true;
    }

    /** Whether the draft does not parse or lies outside the bounds. */
    public boolean refused() {
        // With no edit in progress the shown text is our own formatting and cannot be refused.
        if (!editing) return false;
        Double parsed = parse(field.text());
        return parsed == null || parsed < min || parsed > max;
    }

    /** Whether the number sits at its lower bound. */
    public boolean atMin() {
        return value <= min;
    }

    /** Whether the number sits at its upper bound. */
    public boolean atMax() {
        return value >= max;
    }

    Box minusBox() {
        return new Box("minus", buttonX(MINUS), y, BUTTON_W, h);
    }

    Box plusBox() {
        return new Box("plus", buttonX(PLUS), y, BUTTON_W, h);
    }

    /** Round to the set decimals and clamp into range. Non-finites fall back to the last good value, or the floor. */
    private double clean(double raw) {
        // A non-finite input keeps the current value, pulled back into the bounds in case they
        // just changed.
        if (!Double.isFinite(raw)) return Double.isNaN(this.value) ? min : Math.max(min, Math.min(max, this.value));
        // BigDecimal.valueOf goes through the shortest decimal string, so 2.675 at 2 decimals
        // rounds up to 2.68. HALF_UP also sends -2.5 at 0 decimals to -3.
        double rounded = BigDecimal.valueOf(raw).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
        return Math.max(min, Math.min(max, rounded));
    }

    /** Whole when {@code decimals} is 0, otherwise a fixed-precision, never-scientific decimal. */
    private String format(double v) {
        if (decimals == 0) return Long.toString(Math.round(v));
        // toPlainString keeps small values out of exponent form: 1E-7 at 9 decimals shows as
        // 0.000000100.
        return BigDecimal.valueOf(v).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
    }

    /** Reformat the field to the settled value and end the edit. */
    private void show() {
        shown = format(value);
        field.setText(shown);
        editing = false;
    }

    /** Parse the draft, accepting a comma as the decimal point. Null when it is not (yet) a finite number. */
    private static Double parse(String text) {
        String t = text.strip().replace(',', '.');
        // A lone sign or point is a draft still being typed, not an error to parse.
        if (t.isEmpty() || t.equals("-") || t.equals(".") || t.equals("-.")) return null;
        try {
            double v = Double.parseDouble(t);
            // Overlong digit strings parse to infinity and are treated as not a number.
            return Double.isInfinite(v) || Double.isNaN(v) ? null : v;
        } catch (NumberFormatException e) {
            return null; // e.g. a doubled decimal ('1.2.3') — not a number.
        }
    }

    /**
     * The character gate: accept a digit, the {@code -} when the floor is
     * negative, and a decimal point or comma when the field has decimals.
     */
    private boolean mayType(int c) {
        if (c >= '0' && c <= '9') return true;
        // A minus sign is refused when the floor is zero or above, since no negative could survive
        // clamping.
        if (c == '-') return min < 0;
        if (c == '.' || c == ',') return decimals > 0;
        return false;
    }

    /** The field changed: if the draft still says the shown number, nothing is being edited. */
    private void edited(String text) {
        // Our own setText echoes back here. Only text different from what we last set counts as an
        // edit.
        editing = !text.equals(shown);
    }

    /** Settle the draft: parse, clamp, reformat, and fire the change if the number moved. */
    private void settle() {
        // Settling without an edit does not reformat and never fires.
        if (!editing) return; // nothing typed — no commit.
        Double parsed = parse(field.text());
        double before = value;
        // An unparsable draft leaves the value alone; show() then puts the settled number back.
        if (parsed != null) value = clean(parsed);
        show();
        // Exact comparison is enough because both sides come out of clean().
        if (value != before && onChange != null) onChange.accept(value);
    }

    /** Step the number by {@code steps} from what is actually in the field, and fire if it moved. */
    private void stepBy(int steps) {
        // While editing, steps start from the draft: draft 7, settled 5, step 1 gives 8.
        Double parsed = editing ? parse(field.text()) : null;
        double at = parsed != null ? parsed : value;
        double before = value;
        value = clean(at + steps * step);
        show();
        // The caret goes to the end so typing continues after the new number.
        field.moveCursor(field.text().length(), false);
        if (value != before && onChange != null) onChange.accept(value);
    }

    private boolean inField(double mx, double my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** The buttons show only when the control is big enough that they do not swallow the text. */
    private boolean showsButtons() {
        // With the zone at 27 px, buttons need h of at least 9 and w of at least 27 + 4 + 18 = 49.
        return h >= MIN_BUTTON_H && w - zoneW() - TEXT_PAD >= MIN_TEXT;
    }

    private static int zoneW() {
        // 12 + 12 + 1 + 1 + 1 = 27 px: two buttons, margin on each side, and the right border.
        return BUTTON_W * 2 + BUTTON_MARGIN * 2 + BORDER;
    }

    private int zone() {
        return showsButtons() ? zoneW() : 0;
    }

    private int buttonX(int which) {
        int right = x + w - BORDER - BUTTON_MARGIN - BUTTON_W;
        // The buttons touch. On the right edge, plus starts at x + w - 14 and minus at x + w - 26.
        return which == PLUS ? right : right - BUTTON_W;
    }

    /** Which button lies under the point, or {@code NO_BUTTON} if it lies over the text. */
    private int buttonAt(double mx, double my) {
        if (!inField(mx, my) || !showsButtons()) return NO_BUTTON;
        // PLUS is tested first because it lies to the right of MINUS.
        if (mx >= buttonX(PLUS)) return PLUS;
        if (mx >= buttonX(MINUS)) return MINUS;
        return NO_BUTTON;
    }

    /** Whether a button can still move the number its way. */
    private boolean can(int which) {
        return active() && (which == PLUS ? value < max : value > min);
    }

    /**
     * Keep the composed text field laid out to ours, leaving room for the buttons
     * on its right. Called before delegating clicks and typing, so hit-testing
     * and caret placement match what is drawn.
     */
    private void placeField() {
        int z = zone();
        field.x = x;
        field.y = y;
        field.h = h;
        // The text area reaches TEXT_PAD into the button zone. With w 60 it is 37 wide; drawLive
        // clips the overlap.
        field.w = z > 0 ? w - z + TEXT_PAD : w;
        field.active(active());
        field.focused(focused() && active());
    }

    /** Settle the draft when focus is lost. */
    private void sync() {
        // Hiding or deactivating counts as losing focus, so a pending draft settles then too.
        boolean now = focused() && active() && visible();
        if (hadFocus && !now) {
            hadFocus = false;
            held = NO_BUTTON;
            settle();
        } else if (now) {
            hadFocus = true;
        }
    }

    @Override
    public void tick() {
        sync();
    }

    @Override
    @Incubating
    public NumberFieldComponent disabled(boolean d, String... reason) {
        super.disabled(d, reason);
        return active(!d); // route through the override so the field and held button follow.
    }

    @Incubating
    public NumberFieldComponent invalid(String... reason) {
        markInvalid(reason);
        return this;
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        lastTheme = t;
        sync();
        placeField();
        Palette p = t.palette();
        FrameStyle frame = t.frame();

        // The composed text field draws itself only while focused; otherwise the
        // frame and the formatted number are drawn here.
        if (field.focused() && h >= 8) {
            drawLive(d, t, mx, my);
        } else {
            drawResting(d, p, frame);
        }
        // The alert plate is drawn over either look while the draft is refused.
        if (refused()) frame.plate(d, p, x, y, w, h, 0, FormLook.alertEdge(p));

        int over = active() && inField(mx, my) ? buttonAt(mx, my) : NO_BUTTON;
        hover.step(over);
        if (showsButtons()) {
            drawButton(d, p, frame, MINUS, ART_MINUS, over);
            drawButton(d, p, frame, PLUS, ART_PLUS, over);
        }
        // Auto-repeat runs from render, so it advances only while frames are drawn.
        repeat(over);
    }

    /**
     * Draw the focused field. The embedded field draws left of the button zone;
     * the zone itself gets a plain focused frame to sit the buttons on.
     */
    private void drawLive(Draw d, Theme t, int mx, int my) {
        int z = zone();
        if (z == 0) {
            field.draw(d, t, mx, my, delta);
            return;
        }
        // Two clipped passes: the live field up to the zone boundary, then a focused frame over
        // the zone alone. STITCH_BLEED keeps focus decoration just outside the bounds.
        int boundary = x + w - z;
        int save = STITCH_BLEED;
        d.scissor(x - save, y - save, boundary, y + h + save);
        field.draw(d, t, mx, my, delta);
        d.endScissor();
        d.scissor(boundary, y - save, x + w + save, y + h + save);
        t.frame().field(d, t.palette(), x, y, w, h, true);
        d.endScissor();
    }

    /** Draw the unfocused field: the frame and the formatted number, dimmed when inactive. */
    private void drawResting(Draw d, Palette p, FrameStyle frame) {
        frame.field(d, p, x, y, w, h, false);
        // Without buttons, padding is taken on both sides.
        int avail = w - zone() - TEXT_PAD - (zone() == 0 ? TEXT_PAD : 0);
        if (avail <= 0 || h < 8) return;
        int color = active() ? frame.fieldText(p) : FormLook.fieldDisabled(p, frame);
        d.scissor(x, y, x + w, y + h);
        d.textFit(field.text(), x + TEXT_PAD, y + (h - 8) / 2, avail, color);
        d.endScissor();
    }

    /** One side button: a hover wash inset from the frame, then the chunky glyph on top. */
    private void drawButton(Draw d, Palette p, FrameStyle frame, int which, String[] art, int over) {
        int bx = buttonX(which);
        boolean can = can(which);
        boolean isOver = which == over && can;
        boolean isHeld = isOver && which == held;
        int ink = frame.fieldText(p);

        // No wash on buttons too short for the inset to leave room.
        if (isOver && h > BUTTON_W / 2) {
            int washAlpha = isHeld ? HELD_WASH : Math.round(HOVER_WASH * hover.fade());
            d.fill(bx, y + WASH_INSET, bx + BUTTON_W, y + h - WASH_INSET, Shapes.alpha(ink, washAlpha));
        }

        // Precedence: inactive, then unable to move further, then hovered, then resting hint
        // colour.
        int glyph = !active() ? FormLook.fieldDisabled(p, frame) : !can ? Shapes.alpha(frame.fieldHint(p), 96) : isOver ? ink : frame.fieldHint(p);
        FormLook.pixels(d, art, bx + (BUTTON_W - ART) / 2, y + (h - ART) / 2, glyph);
    }

    /** While a button stays held under the pointer, step once per elapsed repeat interval. */
    private void repeat(int over) {
        // Repeat only while the same button stays under the pointer and can still move.
        if (held == NO_BUTTON || !can(held)) return;
        long now = clock().getAsLong();
        // Off the button, the deadline keeps pace with the clock so time away is not caught up on return.
        if (over != held) {
            nextRepeat = Math.max(nextRepeat, now + REPEAT_FIRST);
            return;
        }
        while (now >= nextRepeat && can(held)) {
            stepBy(held == PLUS ? 1 : -1);
            // Advancing from the old deadline instead of from now lets a slow frame catch up with
            // several steps. can() ends the loop at a bound.
            nextRepeat += REPEAT_FIRST;
        }
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        if (!inField(mx, my)) return null;
        if (tooltipLines() != null) return tooltipLines();
        int avail = w - zone() - TEXT_PAD;
        // An unfocused, clipped number shows in full as a tooltip.
        if (!focused() && TextMeasure.width(field.text()) > avail) return List.of(field.text());
        return null;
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
    public boolean mouseClicked(double mx, double my, int button) {
        sync();
        if (!visible() || !active() || button != 0 || !inField(mx, my)) return false;
        // Set here so a click that takes focus also settles when focus later leaves.
        hadFocus = true;
        placeField();
        int which = buttonAt(mx, my);
        if (which != NO_BUTTON) {
            if (can(which)) {
                click();
                held = which;
                // 80 ms × 5 = 400 ms before the first repeat, then every 80 ms.
                nextRepeat = clock().getAsLong() + REPEAT_FIRST * 5L; // longer delay before the first repeat.
                stepBy(which == PLUS ? 1 : -1);
            }
            return true; // a click on the buttons is consumed, even at the end of travel.
        }
        // Lays the field out with the last theme so the click lands at the caret position that is
        // drawn. Skipped before the first render.
        if (lastTheme != null) field.draw(TextMeasure.draw(), lastTheme, (int) mx, (int) my, delta);
        field.mouseClicked(mx, my, 0);
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // A held button suppresses text selection by dragging.
        return held == NO_BUTTON && field.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Any release ends auto-repeat. It returns false so other handlers still see the release.
        held = NO_BUTTON;
        field.mouseReleased(mx, my, button);
        return false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        // Unfocused scrolling steps only with wheelOnHover on, so scrolling past a field leaves it
        // unchanged.
        if (visible() && active() && inField(mx, my) && amount != 0 && (focused() || wheelOnHover)) {
            stepBy(amount > 0 ? 1 : -1);
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        sync();
        if (!visible() || !active()) return false;
        placeField();
        switch (key) {
            case ENTER -> settle();
            case ESCAPE -> {
                // Put the last settled number back without firing; with nothing
                // typed, leave the key unhandled so it can close the screen.
                if (!editing) return false;
                click();
                show();
            }
            case UP -> stepBy(shift ? SHIFT_FACTOR : 1);
            case DOWN -> stepBy(shift ? -SHIFT_FACTOR : -1);
            // Let focus move on.
            case TAB -> { return false; }
            // Space is consumed without effect.
            case SPACE -> { return true; }
            // Remaining keys, such as caret movement and deletion, go to the text field.
            default -> { return field.keyPressed(key, shift); }
        }
        return true;
    }

    @Override
    public boolean charTyped(int cp) {
        sync();
        if (!visible() || !active()) return false;
        placeField();
        return field.charTyped(cp);
    }

}
