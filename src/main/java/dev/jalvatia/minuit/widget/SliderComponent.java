package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.internal.Maths;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

/**
 * A draggable integer range. Changes are live to the handle but anything heavy should hang off {@link #onCommit},
 * which fires once per drag rather than once per pixel.
 */
public class SliderComponent extends BaseComponent {

    /** Least room the value text claims beside the track. */
    private static final int VALUE_ROOM = 24;

    /** Track width worth keeping beside the number, so a long value text cannot consume the whole widget. */
    private static final int TRACK_MIN_W = 24;

    /** Spare width below which the value text is dropped entirely. */
    private static final int LABEL_FLOOR_W = 12;

    private final int min;
    private final int max;
    private final IntConsumer onChange;

    /**
     * A no-op default lets callers skip onCommit.
     */
    private IntConsumer onCommit = v -> {};
    private IntFunction<String> label = Integer::toString;
    private IntFunction<String> notches;
    private int step = 1;

    /** Width the value text may claim; zero when notches or a label above take its place. */
    private int valueRoom = VALUE_ROOM;

    /**
     * It stays inside [min, max] through every path except value(int), which stores it as given.
     */
    private int value;
    private boolean capped;
    private boolean dragging;
    /**
     * The value at press time; release commits only if the drag ended somewhere else.
     */
    private int pressValue;
    private boolean gameLook;
    /**
     * True only while drawFocus re-renders, lighting the game-look bar for keyboard focus.
     */
    private boolean keyLit;
    private boolean labelAbove;

    /** The point the rail is filled from instead of the left end. */
    private Integer origin;

    /** The value a reset restores. */
    private Integer defaultValue;

    /** Whether the label turns accent-colored while the value differs from {@link #defaultValue}. */
    private boolean markChanged;

    /** Height of the label row drawn above the bar when {@link #labelAbove(boolean)} is on. */
    public static final int ABOVE = 11;

    /** Width the value column should share with others; {@code 0} uses the slider's own label width. */
    int valueColumn;

    public SliderComponent(Box box, int min, int max, int value, IntConsumer onChange) {
        super(box);
        this.min = min;
        // A max below min collapses the range to the single value min.
        this.max = Math.max(min, max);
        // The starting value is clamped but not snapped; step() snaps it later.
        this.value = Maths.clamp(value, min, this.max);
        this.onChange = onChange;
    }

    /**
     * Renders the label as a row above the slider: the track gets the full width, below a {@link #ABOVE}-tall row.
     *
     * @param on whether to stack the label above the bar
     * @return this
     */
    @Incubating
    public SliderComponent labelAbove(boolean on) {
        this.labelAbove = on;
        return this;
    }

    /**
     * Rounds every value to a multiple of this, counted from the minimum (no snapping by default). The max always stays
     * reachable, whatever the step.
     */
    public SliderComponent step(int step) {
        // Steps below 1 become 1, and the current value is re-snapped onto the new grid at once.
        this.step = Math.max(1, step);
        this.value = snap(this.value, min, max, this.step);
        return this;
    }

    /**
     * A fractional slider over a bounded domain.
     *
     * <p>Builds an integer slider underneath over step indices and converts at the edges.</p>
     *
     * @param box the slot taken from the enclosing layout
     * @param min the lowest value
     * @param max the highest value
     * @param step the resolution; a hundredth of the domain when ≤ 0
     * @param value the starting value
     * @param onChange consumes the live value
     * @param format the value's display text; pass {@code null} for a plain decimal rendering
     * @return the new slider
     */
    @Incubating
    public static SliderComponent decimal(Box box, double min, double max, double step, double value,
            DoubleConsumer onChange, DoubleFunction<String> format) {
        double high = Math.max(min, max);
        // A zero-width domain with no step gives span 0, which leaves a single index.
        double span = step > 0 ? step : (high - min) / 100;
        // Step count rounds to the nearest whole. Domain 0 to 1 with step 0.3 gives round(3.33) =
        // 3, so indices 0 through 3 map to 0, 0.3, 0.6 and exactly 1.
        int n = span > 0 ? Math.max(1, (int) Math.round((high - min) / span)) : 1;
        // The top step is the exact endpoint, not min + n * span, which can drift by floating-point error.
        IntFunction<Double> at = i -> i >= n ? high : decimalAt(min, span, i);
        // The default text uses two places rounded half-up with trailing zeros dropped: 0.125
        // shows as "0.13", 2.00 as "2".
        DoubleFunction<String> shown = format != null ? format
                : v -> BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros()
                .toPlainString();
        // A caller value off the grid resolves to the nearest step.
        int index = span > 0 ? (int) Math.max(0, Math.min(n, Math.round((value - min) / span))) : 0;
        // The integer slider sees only indices; both the callback and the label convert through
        // the same at function.
        return new SliderComponent(box, 0, n, index, i -> onChange.accept(at.apply(i))).label(
                i -> shown.apply(at.apply(i)));
    }

    /**
     * The value at one grid point, rounded half-up to the decimal places of the step or the origin, whichever has more.
     *
     * @param min the domain start
     * @param span the gap between steps
     * @param index the step, 0 through the last
     * @return the value, rounded for display
     */
    private static double decimalAt(double min, double span, int index) {
        // Rounding to the finer of the step's and the min's decimal places strips float error: 0 +
        // 3 * 0.1 = 0.30000000000000004 becomes 0.3.
        int places = Math.max(0, BigDecimal.valueOf(span).stripTrailingZeros().scale());
        places = Math.max(places, Math.max(0, BigDecimal.valueOf(min).stripTrailingZeros().scale()));
        return BigDecimal.valueOf(min + index * span).setScale(places, RoundingMode.HALF_UP)
                 .doubleValue();
    }

    /** The width the value text needs: wide enough for the label of either end, plus padding. */
    int valueWidth() {
        // Only the two end labels are measured; 4 pixels of padding are added.
        return Math.max(TextMeasure.width(label.apply(min)), TextMeasure.width(label.apply(max))) + 4;
    }

    /**
     * The text shown for the value.
     *
     * @param format the value's display text
     * @return this
     */
    public SliderComponent label(IntFunction<String> format) {
        this.label = format;
        return this;
    }

    /**
     * A row of value labels along the bottom edge, one per step. Labels that would overlap the previous one are
     * omitted. Replaces the value text beside the track.
     */
    @Incubating
    public SliderComponent notches(IntFunction<String> format) {
        this.notches = format;
        return this;
    }

    /** Called when a drag ends, on key steps and on reset - only when the value actually changed. */
    public SliderComponent onCommit(IntConsumer commit) {
        this.onCommit = commit;
        return this;
    }

    /** Whether {@link Peek} holds the screen while dragging and on key steps. */
    @Incubating
    public SliderComponent peekOnDrag(boolean on) {
        this.peekChoice = on;
        return this;
    }

    /**
     * Fills the rail from a point instead of the left end: the track fills between the origin and the handle.
     *
     * @param value the zero point; clamped into the range
     * @return this
     */
    @Incubating
    public SliderComponent origin(int value) {
        this.origin = Maths.clamp(value, min, max);
        return this;
    }

    /**
     * The value {@link #resetToDefault()} restores.
     *
     * @param value the resting value; clamped into the range
     * @return this
     */
    @Incubating
    public SliderComponent defaultValue(int value) {
        this.defaultValue = Maths.clamp(value, min, max);
        return this;
    }

    /** Sets the controlled value to the default, running {@code onCommit} once when it changed. */
    @Incubating
    public void resetToDefault() {
        // Both sides compare as int after unboxing. onChange runs through set, followed by a
        // single commit.
        if (defaultValue != null && value != defaultValue) {
            set(defaultValue);
            onCommit.accept(value);
        }
    }

    /**
     * Whether the value has moved off the default.
     *
     * @return {@code true} when a default exists and the value is not it
     */
    @Incubating
    public boolean changed() {
        return defaultValue != null && value != defaultValue;
    }

    /**
     * Whether the value text takes the accent color while {@link #changed()}. Only meaningful with a
     * {@link #defaultValue}.
     */
    @Incubating
    public SliderComponent markChanged(boolean on) {
        this.markChanged = on;
        return this;
    }

    /**
     * Whether {@link #markChanged(boolean)} was engaged.
     *
     * @return the flag
     */
    @Incubating
    public boolean marksChanged() {
        return markChanged;
    }

    /**
     * The filled track as {@code [start, end]} pixel offsets - from the track start, or from the origin when one is set.
     *
     * @return a fresh two-element array
     */
    public int[] fillSpan() {
        int at = handleOffset();
        if (origin == null)
            return new int[] {0, at};
        // The origin is projected with the same fraction mapping as the handle, so both land on
        // grid positions.
        int o = Math.round(fraction(origin) * trackWidth());
        // Ordered so start never exceeds end, whichever side of the origin the handle is on.
        return new int[] {Math.min(o, at), Math.max(o, at)};
    }

    /**
     * Whether the handle is being dragged.
     *
     * @return the flag
     */
    public boolean isDragging() {
        return dragging;
    }

    /**
     * Snaps {@code raw} to the nearest multiple of {@code step} measured from {@code min}, clamped to the bounds.
     *
     * @param raw the unsnapped value
     * @param min the range's low bound (multiples anchor here)
     * @param max the range's high bound
     * @param step the snap interval; ≤ 1 returns the clamped value
     * @return the snapped value, inside {@code [min, max]}
     */
    public static int snap(int raw, int min, int max, int step) {
        // Values are clamped before snapping, so the grid never produces a value outside the
        // range.
        int v = Maths.clamp(raw, min, max);
        if (step <= 1)
            return v;
        // down is the grid point at or below v. up is the next one, capped at max so max stays
        // reachable.
        int down = min + ((v - min) / step) * step;
        // The long sum stops down + step from overflowing near Integer.MAX_VALUE.
        int up = (int) Math.min((long) down + step, max);
        // Ties go up. With min 0, max 10, step 4: 5 gives 4, 9 gives 10 (1 is not less than 1), 7
        // gives 8.
        return v - down < up - v ? down : up;
    }

    /** The number of grid steps across the range, a partial last step counting as one. */
    private int ticks() {
        // Ceiling division. Range 0 to 10 with step 4 gives 3 ticks (0, 4, 8, 10), so max gets a
        // rail position of its own.
        return (max - min + step - 1) / step;
    }

    /** Where a value falls along the rail, 0 through 1. */
    private float fraction(int v) {
        int n = ticks();
        // min == max gives zero ticks; everything sits at the start and there is no division by
        // zero.
        if (n == 0)
            return 0f;
        // Values from max upward map to the last tick. Others truncate to the grid point below, so
        // 9 in the 0 to 10, step 4 range sits at 2/3.
        int index = v >= max ? n : (v - min) / step;
        return (float) index / n;
    }

    /** How far along the track the handle sits. */
    int handleOffset() {
        return Math.round(fraction(value) * trackWidth());
    }

    /** The track's width between its end caps. */
    private int trackWidth() {
        // 8 pixels go to the end caps. The value column is reserved only in the plain look without
        // a label row above.
        return Math.max(0, !gameLook && !labelAbove ? w - valueRoom - 8 : w - 8);
    }

    /**
     * What the value text may claim beside the track.
     *
     * @param wanted the width the text wants; {@code 0} or less for no value text
     * @param least the least room claimed when there is space
     * @param spare width the widget has to give
     * @param floor spare width below which there is no room at all
     * @return px, or {@code 0} to draw no value text
     */
    static int labelRoom(int wanted, int least, int spare, int floor) {
        if (wanted <= 0)
            return 0;

        // The text asks for at least least pixels, even when it is narrower.
        int room = Math.max(least, wanted);

        if (room <= spare)
            return room;

        // A squeezed label shrinks to the spare width until spare drops below floor. With wanted
        // 30, least 24 and spare 20 it gets 20; with spare 10 it gets none.
        return spare >= floor ? spare : 0;
    }

    @Override
    public SliderComponent active(boolean active) {
        super.active(active);
        return this;
    }

    @Override
    public SliderComponent tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    @Override
    @Incubating
    public SliderComponent disabled(boolean disabled, String... reason) {
        super.disabled(disabled, reason);
        return this;
    }

    /**
     * Sets the value directly, without clamping or notifying.
     *
     * @param value the new value
     * @return this slider
     */
    public SliderComponent value(int value) {
        this.value = value;
        return this;
    }

    /**
     * Returns the current value.
     *
     * @return the stored {@code value}
     */
    public int value() {
        return value;
    }

    /**
     * Sets whether the track's right end shows a hard cap bar.
     *
     * @param capped whether an end cap bar should draw at the track's right edge
     * @return this slider
     */
    public SliderComponent capped(boolean capped) {
        this.capped = capped;
        return this;
    }

    /**
     * Returns whether the track's right end shows a cap bar.
     *
     * @return the stored flag
     */
    public boolean capped() {
        return capped;
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        Palette p = theme.palette();
        String number = label.apply(value);
        // Disabled wins over the changed mark; 0 means the default color for each look.
        int ink = !active() ? p.disabledText() : markChanged && changed() ? p.accent() : 0;

        FrameStyle style = theme.frame();
        // Cached for trackWidth, so drag and key handling between frames use the look from the
        // last render.
        gameLook = style.gameWidgets();

        int by = y;
        int bh = h;
        // The label row is ABOVE pixels tall; the bar draws in what remains, never less than zero.
        if (labelAbove) {
            d.textFit(number, x, y, w, ink != 0 ? ink : p.text());
            by = y + ABOVE;
            bh = Math.max(0, bh - ABOVE);
        }

        if (gameLook) {
            // Bar and handle drawn by the frame, with the value text centered on the bar.
            boolean lit = active() && (dragging || keyLit || hoverAnim >= 0.5f);
            // In the game look the frame draws bar and handle over the full width; no value column
            // is reserved.
            style.sliderBar(d, p, x, by, w, bh, lit, active());
            style.sliderHandle(d, p, x + handleOffset(), by, bh, lit);
            if (labelAbove)
                return;
            int lw = Math.min(d.width(number), w - 4);
            d.textFit(number, x + (w - lw) / 2, y + (h - 8) / 2 + 1, w - 4, ink != 0 ? ink : p.raisedText());
            return;
        }

        // Notches or a label above replace the value text, and a zero request gives it no room.
        int wanted = notches == null && !labelAbove ? Math.max(valueColumn, valueWidth()) : 0;
        // Must run before trackWidth and handleOffset below, which read valueRoom.
        valueRoom = labelRoom(wanted, VALUE_ROOM, w - 8 - TRACK_MIN_W, LABEL_FLOOR_W);

        int tx = x + 4;
        int tw = trackWidth();
        // With notches, the track sits higher to leave the bottom rows for the notch labels.
        int mid = notches == null ? bh / 2 : Math.max(5, (bh - 10) / 2);
        int ty = by + mid - 2;
        int filled = handleOffset();

        int ticks = ticks();
        // The groove starts 2 pixels left of the track, so fill offsets shift by 2 to match.
        if (origin == null)
            theme.frame().groove(d, p, tx - 2, ty, tw + 4, 4, filled + 2, ticks, active());
        else {
            // The fill runs between the origin and the handle.
            int[] span = fillSpan();
            theme.frame().grooveSpan(d, p, tx - 2, ty, tw + 4, 4, span[0] + 2, span[1] + 2, ticks, active());
        }

        // A small tick above the track marks the default value.
        if (defaultValue != null) {
            int at = tx + Math.round(fraction(defaultValue) * tw);
            d.fill(at, ty - 3, at + 1, ty - 1, p.textFaint());
        }

        // Hard-cap bar at the track's right end. Opt-in via capped().
        if (capped)
            d.fill(tx + tw + 2, ty - 2, tx + tw + 4, ty + 6, p.frame());

        // The plain look draws no knob while the slider is inactive.
        if (active())
            theme.frame().knob(d, p, tx + filled - 3, by + mid - 4, dragging || hoverAnim >= 0.5f);

        if (notches != null)
            drawNotches(d, p, tx, tw);

        if (valueRoom > 0) {
            // 4 pixels of the reserved room stay as a gap; the text is right-aligned 2 pixels in
            // from the edge.
            String shown = d.ellipsize(number, valueRoom - 4);
            d.text(shown, x + w - 2 - d.width(shown), y + (h - 8) / 2 + 1, ink != 0 ? ink : p.text());
        }
    }

    /**
     * Paints the notch labels along the bottom edge, left to right, each centered on its step. A label that would
     * overlap the previous drawn one is skipped.
     */
    private void drawNotches(Draw d, Palette p, int tx, int tw) {
        int n = ticks();
        int ly = y + h - 9;
        // free is the first x a label may start at. Each drawn label pushes it past its right end
        // plus a 3-pixel gap.
        int free = x;

        for (int i = 0; i <= n; i++) {
            // The last notch shows max even when the final step is partial.
            int v = i == n ? max : min + i * step;
            String text = notches.apply(v);
            int width = d.width(text);
            int cx = tx + Math.round((n == 0 ? 0f : (float) i / n) * tw);
            // Centered on its step but clamped inside the widget, so end labels do not spill over
            // the edges.
            int left = Maths.clamp(cx - width / 2, x, Math.max(x, x + w - width));

            if (left >= free) {
                int ink = !active() ? p.disabledText() : (v == value ? p.text() : p.textSoft());
                d.text(text, left, ly, ink);
                free = left + width + 3;
            }
        }
    }

    private void set(int v) {
        // onChange fires only on a real change, so repeated drags over the same step stay silent.
        if (v != value) {
            value = v;
            onChange.accept(v);
        }
    }

    private void update(double mx) {
        // The pointer is measured from the track start at x + 4. The divisor is at least 1, which
        // guards a zero-width track.
        float t = (float) Maths.clamp((mx - x - 4.0) / Math.max(1, trackWidth()), 0.0, 1.0);
        int n = ticks();
        // Rounds to the nearest tick, so a drag only ever lands on grid values or max.
        int index = Math.round(t * n);
        set(index >= n ? max : min + index * step);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (active() && isOver(mx, my) && button == 0) {
            dragging = true;
            // Recorded before update, because the click itself may move the value.
            pressValue = value;
            Peek.hold(this, peekChoice);
            // A click jumps the handle to the pointer instead of waiting for motion.
            update(mx);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (dragging) {
            update(mx);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Any release ends the drag and releases the peek hold. It returns whether a drag was
        // actually in progress.
        boolean was = dragging;
        dragging = false;
        Peek.release(this);
        // A drag that returns to its starting value commits nothing.
        if (was && value != pressValue)
            onCommit.accept(value);
        return was;
    }

    @Override
    protected boolean drawFocus(Draw d, Theme theme) {
        // Game-look sliders show focus by redrawing lit; other themes leave focus to BaseComponent.
        if (!theme.frame().gameWidgets())
            return false;
        keyLit = true;
        // The out-of-range mouse coordinates keep the pointer from counting as over the slider
        // during this redraw.
        render(d, theme, Integer.MIN_VALUE, Integer.MIN_VALUE, false);
        keyLit = false;
        return true;
    }

    @Override
    protected boolean navigable() {
        return true;
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        // Shift moves a tenth of the range, rounded down to a multiple of step and never less than
        // one step. Range 0 to 100 with step 3 moves by 9.
        int by = shift ? Math.max(step, (max - min) / 10 / step * step) : step; // shift = big step
        int i = switch (key) {
            case LEFT -> value - by;
            case RIGHT -> value + by;
            case HOME -> min;
            case END -> max;
            default -> Integer.MIN_VALUE;
        };
        // MIN_VALUE marks keys the slider does not handle, so they pass on to others.
        if (i == Integer.MIN_VALUE)
            return false;
        int before = value;
        set(snap(i, min, max, step));
        // Handled keys return true even at an end where the value cannot move. Only a real move
        // nudges Peek and commits.
        if (value != before) {
            // Each key step that moves the value commits it.
            Peek.nudge(this, peekChoice);
            onCommit.accept(value);
        }
        return true;
    }
}
