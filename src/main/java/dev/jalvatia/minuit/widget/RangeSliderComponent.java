package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.function.IntFunction;

/**
 * Two handles choosing a low..high slice of the track. Both handles snap to the
 * {@link #step} grid and stay at least {@link #minGap} apart. Handles drag with the
 * mouse; arrows, Home and End move the chosen handle from the keyboard.
 */
public class RangeSliderComponent extends BaseComponent {
    /** Width of a handle on the game frame. */
    private static final int GAME_HANDLE_W = 8;

    private static final int KNOB_W = 6, KNOB_H = 8;
    private static final int LABEL_MIN_W = 20, LABEL_GAP = 8, GROOVE_H = 4, GROOVE_MIN_W = 24;
    private static final int LABEL_FLOOR_W = 12;

    /** A large arrow step moves by the range divided by this, at least one step. */
    private static final int LARGE_STEP_DIVISOR = 10;

    /** Receives the low and high values. */
    @FunctionalInterface
    public interface RangeListener { void accept(int low, int high); }

    /** Turns the current pair into the readout. */
    @FunctionalInterface
    public interface RangeLabel { String of(int low, int high); }

    /** Which of the two handles. */
    public enum Handle {
        LOW,
        HIGH
    }

    /** What the pointer is holding while the button is down. */
    private enum Grab {
        NONE,
        LOW,
        HIGH,
        /** Pressed where both handles overlap — decided by the drag's direction. */
        UNDECIDED
    }

    private final int min, max;
    private final RangeListener onChange;
    private RangeListener onCommit;
    private RangeLabel label = (a, b) -> a + " - " + b;
    private int low, high;
    private int step = 1;
    private int minGap;

    private boolean gameWidgets;
    private Grab grab = Grab.NONE;
    /** Where on the grabbed handle the pointer took hold, so the handle does not jump. */
    private int grabOffset;
    private int pressX;
    private int startLow, startHigh;
    private Handle chosen;
    private boolean wasFocused;

    /** Handles seeded at {@code low}/{@code high}; low above high is taken to mean swapped. */
    public RangeSliderComponent(Box box, int min, int max, int low, int high,
                                RangeListener onChange) {
        super(box);
        this.min = Math.min(min, max);
        // A reversed min and max are swapped, so min <= max always holds from here on.
        this.max = Math.max(min, max);
        this.low = low;
        this.high = high;
        this.onChange = onChange;
        // Orders, snaps, clamps and spaces the seeded pair, so a low above high comes out swapped.
        normalize();
    }

    public RangeSliderComponent low(int low) {
        return set(low, this.high);
    }

    public int low() {
        return low;
    }

    public RangeSliderComponent high(int high) {
        return set(this.low, high);
    }

    public int high() {
        return high;
    }

    /** The value resolution both handles and arrow steps snap to (clamped to at least 1). */
    public RangeSliderComponent step(int step) {
        // Zero or negative steps become 1; the existing handles are re-snapped to the new grid.
        this.step = Math.max(1, step);
        normalize();
        return this;
    }

    /** The smallest gap the pair keeps, capped at the whole range. */
    public RangeSliderComponent minGap(int minGap) {
        // A negative gap becomes 0; gap() later caps it at the range, so normalize can always meet
        // it.
        this.minGap = Math.max(0, minGap);
        normalize();
        return this;
    }

    /** Renders the pair as {@code at(low) - at(high)}. */
    public RangeSliderComponent label(IntFunction<String> at) {
        // The function is applied to each end separately, so it sees low and high one at a time.
        this.label = (a, b) -> at.apply(a) + " - " + at.apply(b);
        return this;
    }

    public RangeSliderComponent label(RangeLabel rangeLabel) {
        this.label = rangeLabel;
        return this;
    }

    /** Fires when a drag ends with a changed pair, or when a key moves a handle. */
    public RangeSliderComponent onCommit(RangeListener onCommit) {
        this.onCommit = onCommit;
        return this;
    }

    /** Replaces both handles without firing any listener. */
    public RangeSliderComponent set(int low, int high) {
        // Listeners stay silent here; only drags and keys report changes.
        this.low = low;
        this.high = high;
        normalize();
        return this;
    }

    @Override
    public RangeSliderComponent tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    public int min() {
        return min;
    }

    public int max() {
        return max;
    }

    public boolean isDragging() {
        return grab != Grab.NONE;
    }

    /** Whether presses and key moves on this slider are handed to {@link Peek}. */
    @Incubating
    public RangeSliderComponent peekOnDrag(boolean on) {
        this.peekChoice = on;
        return this;
    }

    /**
     * The handle keyboard input acts on, or null until one is picked; cleared on focus
     * entry, focus loss and activation.
     */
    public Handle chosen() {
        return chosen;
    }

    /** The x a handle for {@code value} sits centred on. */
    public int xOf(int value) {
        // Values outside min..max are clamped, so the x never leaves the travel span.
        return spanX() + pixelOf(clamp(value, min, max));
    }

    private long range() {
        // Kept in long so max - min cannot overflow when the bounds sit near the ends of int.
        return (long) max - min;
    }

    private long gap() {
        return Math.min(minGap, range());
    }

    private static long clamp(long v, long lo, long hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** Highest value {@code <= v} on the {@code min + k * step} grid, ending on {@code max}. */
    private long stopBelow(long v) {
        if (v >= max) {
            return max;
        }
        // Grid stops are min + k * step, with max as an extra last stop even when off the grid.
        // With min 0, max 10 and step 4 the stops are 0, 4, 8, 10, and stopBelow(9) is 8.
        return min + Math.floorDiv(Math.max(v, min) - min, step) * step;
    }

    /** Lowest value {@code >= v} on the {@code min + k * step} grid, ending on {@code max}. */
    private long stopAbove(long v) {
        if (v <= min) {
            return min;
        }
        // The minus one keeps an exact stop on itself: stopAbove(4) is 4, stopAbove(5) is 8, and
        // stopAbove(9) is capped to 10.
        return Math.min(max, min + (Math.floorDiv(v - min - 1, step) + 1) * step);
    }

    /** {@code v} pulled onto the nearer grid stop; an exact tie rounds up. */
    private long snap(long v) {
        long a = stopBelow(v);
        long b = stopAbove(v);
        // With stops 8 and 10, snap(9) ties and gives 10.
        return v - a >= b - v ? b : a;
    }

    /**
     * Where {@code h} may come to rest given "wants to be {@code v}": snapped, clamped to
     * the range, and held off the other handle by the gap.
     */
    private long allowed(Handle h, long v) {
        long s = snap(clamp(v, min, max));
        // The limit comes from the other handle's current value, so one handle never pushes the
        // other.
        return h == Handle.LOW
                ? Math.min(s, stopBelow(high - gap()))
                : Math.max(s, stopAbove(low + gap()));
    }

    /** Pulls both handles onto stops, in order and at least the gap apart. */
    private void normalize() {
        // Computed in long so a + g and b - g cannot overflow.
        long a = snap(clamp(Math.min(low, high), min, max));
        long b = snap(clamp(Math.max(low, high), min, max));
        long g = gap();
        if (b - a < g) {
            // If a + g runs past max, b settles on max and the shortfall is taken from a below.
            // With stops 0, 4, 8, 10 and a gap of 3, a pair at 8..8 becomes 4..10.
            b = a + g <= max ? stopAbove(a + g) : max;
            if (b - a < g) {
                a = stopBelow(b - g);
            }
        }
        // Both values lie within min..max here, so the narrowing cast is exact.
        low = (int) a;
        high = (int) b;
    }

    private int value(Handle h) {
        return h == Handle.LOW ? low : high;
    }

    private String labelText() {
        String text = label == null ? null : label.of(low, high);
        // A null label or a null readout gives the empty string, which skips drawing the label.
        return text == null ? "" : text;
    }

    /** The widest of the current readout and the readouts at both ends of the range. */
    private int widest() {
        if (label == null) {
            return 0;
        }
        // Measuring the readouts at both ends as well keeps the label's room steadier as the
        // values change.
        int most = TextMeasure.width(labelText());
        String atMin = label.of(min, min);
        String atMax = label.of(max, max);
        if (atMin != null) {
            most = Math.max(most, TextMeasure.width(atMin));
        }
        if (atMax != null) {
            most = Math.max(most, TextMeasure.width(atMax));
        }
        return most;
    }

    /** The width the label claims on the right, or 0 when the row cannot spare it. */
    private int labelRoom() {
        return SliderComponent.labelRoom(widest(), LABEL_MIN_W, w - 8 - GROOVE_MIN_W,
                LABEL_FLOOR_W);
    }

    /** The groove's width: spanning the row, or stopped short of a label that has room. */
    private int grooveW() {
        int room = labelRoom();
        // Without a label the groove keeps a 2 px margin each side; with one, it gives up the
        // label's room as well.
        return room == 0 ? w - 4 : w - 8 - room;
    }

    /** The x where handle travel starts. */
    private int spanX() {
        return gameWidgets ? x + 4 : x + 4;
    }

    /** Pixels a handle can travel between the ends. */
    private int span() {
        return Math.max(0, gameWidgets ? w - 8 : grooveW() - 4);
    }

    private int pixelOf(long v) {
        long r = range();
        if (r == 0) {
            return 0;
        }
        long s = span();
        // Rounds span * (v - min) / range to the nearest pixel, half up. With a span of 100 and a
        // range of 3, value 1 sits at 33 and value 2 at 67.
        return (int) ((s * (v - min) * 2 + r) / (2 * r));
    }

    private long valueAt(int centerX) {
        long s = span();
        if (s == 0) {
            return min;
        }
        long px = clamp((long) centerX - spanX(), 0, s);
        // The inverse of pixelOf, rounded half up. With a range of 3 and a span of 100, pixel 50
        // reads as 2.
        return min + (range() * px * 2 + s) / (2 * s);
    }

    /** Half a handle's width — the pick radius around each handle. */
    private int halfHandle() {
        return (gameWidgets ? GAME_HANDLE_W : KNOB_W) / 2;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!active() || !visible() || button != 0 || !isOver(mx, my)) {
            return false;
        }
        // Normalising first makes the start values and the handle positions below match the stored
        // pair.
        normalize();
        startLow = low;
        startHigh = high;
        // Peek.hold runs before the early return, so even a press that cannot move anything is
        // passed on.
        Peek.hold(this, peekChoice);
        int px = (int) Math.floor(mx);
        pressX = px;
        // With no travel or no slack nothing can move, but the press is still consumed and no
        // handle is grabbed.
        if (span() == 0 || gap() == range()) {
            return true;
        }
        int lowX = xOf(low);
        int highX = xOf(high);
        int half = halfHandle();
        boolean onLow = Math.abs(px - lowX) <= half;
        boolean onHigh = Math.abs(px - highX) <= half;
        Handle h;
        if (onLow && onHigh) {
            // Stacked: the press itself never moves anything — the drag's direction picks.
            grab = Grab.UNDECIDED;
            return true;
        } else if (onLow) {
            h = Handle.LOW;
        } else if (onHigh) {
            h = Handle.HIGH;
        } else if (lowX == highX) {
            // Off a stacked pair, a press left of it takes the low handle and anything else takes
            // the high one.
            h = px < lowX ? Handle.LOW : Handle.HIGH;
        } else {
            // On an exact tie in distance the low handle wins.
            h = Math.abs(px - lowX) <= Math.abs(px - highX) ? Handle.LOW : Handle.HIGH;
        }
        grab = h == Handle.LOW ? Grab.LOW : Grab.HIGH;
        chosen = h;
        // A press on a handle keeps where it took hold; a press on the bare track makes the handle
        // jump under the pointer.
        grabOffset = onLow || onHigh ? px - xOf(value(h)) : 0;
        // A press on the track moves a handle at once, and onChange fires before any drag.
        moveTo(h, valueAt(px - grabOffset));
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (grab == Grab.NONE) {
            return false;
        }
        if (!active()) {
            // While inactive, the drag is still consumed so it does not fall through, but nothing
            // moves.
            return true;
        }
        int px = (int) Math.floor(mx);
        if (grab == Grab.UNDECIDED) {
            decide(px);
            return true;
        }
        moveTo(grab == Grab.LOW ? Handle.LOW : Handle.HIGH, valueAt(px - grabOffset));
        return true;
    }

    /** First movement on a stacked pair picks its handle: rightward lifts the high one. */
    private void decide(int px) {
        if (px == pressX) {
            return;
        }
        Handle h = px > pressX ? Handle.HIGH : Handle.LOW;
        // The offset keeps the chosen handle at the same distance from the pointer as at the
        // press.
        int offset = pressX - xOf(value(h));
        // Leaving the grab undecided lets a later drag the other way pick the other handle.
        if (allowed(h, valueAt(px - offset)) == value(h)) {
            return; // held against its limit: stay undecided
        }
        grab = h == Handle.LOW ? Grab.LOW : Grab.HIGH;
        grabOffset = offset;
        chosen = h;
        moveTo(h, valueAt(px - offset));
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Released on every call, even when nothing is grabbed or the button is not the left one.
        Peek.release(this);
        if (grab == Grab.NONE || button != 0) {
            return false;
        }
        grab = Grab.NONE;
        // Compared against the pair at the press, so a drag that ends where it began fires no
        // commit.
        if ((low != startLow || high != startHigh) && onCommit != null) {
            onCommit.accept(low, high);
        }
        return true;
    }

    private boolean moveTo(Handle h, long wanted) {
        // allowed() stays inside min..max, so the cast is exact.
        int v = (int) allowed(h, wanted);
        if (v == value(h)) {
            return false;
        }
        if (h == Handle.LOW) {
            low = v;
        } else {
            high = v;
        }
        // onChange fires only on a real change, for drags and keys alike.
        if (onChange != null) {
            onChange.accept(low, high);
        }
        return true;
    }

    @Override
    protected boolean navigable() {
        return active() && visible();
    }

    @Override
    protected void enter(boolean forward) {
        chosen = null;
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        if (!active() || !visible()) {
            return false;
        }
        // The pair is normalised first, so keys act on snapped values that already keep the gap.
        normalize();
        if (gap() == range()) {
            // TAB is also refused here, so focus moves past a slider whose handles cannot move.
            return false; // the pair has no room: there is nothing an arrow could move
        }
        switch (key) {
            case TAB:
                return tab(shift);
            case LEFT:
            case RIGHT:
                int dir = key == InputKey.RIGHT ? 1 : -1;
                if (chosen == null) {
                    chosen = dir > 0 ? Handle.HIGH : Handle.LOW; // the first arrow only picks a handle
                } else {
                    // Each arrow press commits on its own, unlike a drag, which commits once on
                    // release.
                    step(chosen, dir, shift);
                }
                return true;
            case HOME:
                if (chosen == null) {
                    chosen = Handle.LOW;
                }
                // A HOME press on the high handle stops at low plus the gap, because allowed()
                // holds the handles apart.
                commitIfMoved(moveTo(chosen, min));
                return true;
            case END:
                if (chosen == null) {
                    chosen = Handle.HIGH;
                }
                commitIfMoved(moveTo(chosen, max));
                return true;
            default:
                return false;
        }
    }

    /** Low to high, then out of the row; backwards walks high to low. */
    private boolean tab(boolean backwards) {
        Handle first = backwards ? Handle.HIGH : Handle.LOW;
        Handle last = backwards ? Handle.LOW : Handle.HIGH;
        // Going forward, the cycle runs null, LOW, HIGH, then clears the choice and returns false
        // so focus leaves the row.
        if (chosen == null) {
            chosen = first;
            return true;
        }
        if (chosen == first) {
            chosen = last;
            return true;
        }
        chosen = null;
        return false;
    }

    private void step(Handle h, int dir, boolean large) {
        long from = value(h);
        long to;
        if (large) {
            // A large step is a tenth of the range but never less than one step. A range of 100
            // with step 1 moves 10; a range of 5 moves 1.
            long by = Math.max(step, range() / LARGE_STEP_DIVISOR);
            to = snap(clamp(from + dir * by, min, max));
            if (to == from) {
                to = neighbour(from, dir); // the large jump snapped back: take one stop instead
            }
        } else {
            to = neighbour(from, dir);
        }
        commitIfMoved(moveTo(h, to));
    }

    private long neighbour(long v, int dir) {
        // The plus or minus one finds the next stop strictly beyond v; at max or min it stays put.
        return dir > 0 ? stopAbove(v + 1) : stopBelow(v - 1);
    }

    /**
     * Peek is nudged and onCommit fires only when a handle actually moved.
     */
    private void commitIfMoved(boolean moved) {
        if (moved) {
            Peek.nudge(this, peekChoice);
        }
        if (moved && onCommit != null) {
            onCommit.accept(low, high);
        }
    }

    @Override
    protected boolean activate() {
        // With no handle chosen, activation is left to the caller; with one chosen, it is consumed
        // and the choice is cleared.
        if (chosen == null) {
            return false;
        }
        chosen = null;
        return true;
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        // Picked up every frame; span() and halfHandle() use the frame set by the latest render.
        gameWidgets = t.frame().gameWidgets();
        normalize();
        // A drop in focus between frames clears the chosen handle.
        if (wasFocused && !focused()) {
            chosen = null;
        }
        wasFocused = focused();
        // An undecided grab lights both handles, since either may be the one that moves.
        boolean lowHot = active() && (grab == Grab.LOW || grab == Grab.UNDECIDED
                || focused() && chosen == Handle.LOW);
        boolean highHot = active() && (grab == Grab.HIGH || grab == Grab.UNDECIDED
                || focused() && chosen == Handle.HIGH);
        // Hover hints follow the same rules as a press, and only while nothing is grabbed.
        if (active() && hovered && grab == Grab.NONE) {
            lowHot |= underPointer(mx, Handle.LOW);
            highHot |= underPointer(mx, Handle.HIGH);
        }
        boolean barHot = active() && (hovered || grab != Grab.NONE);
        if (gameWidgets) {
            drawGame(d, t, barHot, lowHot, highHot);
        } else {
            drawModern(d, t, lowHot, highHot);
        }
    }

    /** Whether a press at {@code mx} would pick {@code h}, matching the press rules. */
    private boolean underPointer(int mx, Handle h) {
        int lowX = xOf(low);
        int highX = xOf(high);
        int half = halfHandle();
        boolean onLow = Math.abs(mx - lowX) <= half;
        boolean onHigh = Math.abs(mx - highX) <= half;
        if (onLow || onHigh) {
            return h == Handle.LOW ? onLow : onHigh;
        }
        if (lowX == highX) {
            // Beside an exact stack, the left side belongs to low and the right side to high.
            return (mx < lowX) == (h == Handle.LOW);
        }
        boolean lowNearer = Math.abs(mx - lowX) <= Math.abs(mx - highX);
        return lowNearer == (h == Handle.LOW);
    }

    /**
     * The game-frame rendering: the slider bar, both handles, and the label centred in a
     * free stretch of the bar that fits it whole, or not drawn at all.
     */
    private void drawGame(Draw d, Theme t, boolean barHot, boolean lowHot, boolean highHot) {
        Palette p = t.palette();
        // Below 2 px wide nothing is drawn; below a handle's width the handles are dropped and the
        // label can use the whole bar.
        if (w < 2) {
            return;
        }
        t.frame().sliderBar(d, p, x, y, w, h, barHot, active());
        boolean handles = w >= GAME_HANDLE_W;
        if (handles) {
            drawGameHandles(d, t, lowHot, highHot);
        }
        String text = labelText();
        if (text.isEmpty()) {
            return;
        }
        // Candidate stretches: between the handles, left of the low one, right of the
        // high one. The stretch between the handles wins when it fits; otherwise the
        // wider side that fits.
        int half = GAME_HANDLE_W / 2;
        // The array holds from/to pairs, and index 0 is always the stretch between the handles.
        int[] spans = handles
                ? new int[]{xOf(low) + half, xOf(high) - half, x + 2, xOf(low) - half,
                xOf(high) + half, x + w - 2}
                : new int[]{x + 2, x + w - 2};
        int textW = d.width(text);
        int pick = -1;
        for (int i = 0; i < spans.length; i += 2) {
            int room = spans[i + 1] - spans[i];
            // The first stretch that fits wins. Only a side stretch can be replaced, and only by a
            // strictly wider side, so a fitting middle stretch always stays.
            if (room >= textW + 2 && (pick < 0
                    || (pick > 0 && room > spans[pick + 1] - spans[pick]))) {
                pick = i;
            }
        }
        if (pick >= 0) {
            int from = spans[pick];
            // The label needs 2 px of spare room to be drawn, and is then centred, with any odd
            // leftover pixel going to the left.
            d.text(text, from + (spans[pick + 1] - from - textW + 1) / 2, labelY(),
                    active() ? p.raisedText() : p.disabledText());
        }
    }

    /** The high handle draws on top while grabbed or chosen, the low one otherwise. */
    private void drawGameHandles(Draw d, Theme t, boolean lowHot, boolean highHot) {
        Palette p = t.palette();
        int half = GAME_HANDLE_W / 2;
        // Whichever handle is drawn last sits on top.
        if (grab == Grab.HIGH || chosen == Handle.HIGH) {
            t.frame().sliderHandle(d, p, xOf(low) - half, y, h, lowHot);
            t.frame().sliderHandle(d, p, xOf(high) - half, y, h, highHot);
        } else {
            t.frame().sliderHandle(d, p, xOf(high) - half, y, h, highHot);
            t.frame().sliderHandle(d, p, xOf(low) - half, y, h, lowHot);
        }
    }

    /**
     * The modern rendering: the groove, the filled stretch between the knobs, the knobs,
     * and the label right-aligned in the room {@link #labelRoom} gives it.
     */
    private void drawModern(Draw d, Theme t, boolean lowHot, boolean highHot) {
        Palette p = t.palette();
        FrameStyle f = t.frame();
        int grooveW = grooveW();
        if (grooveW >= 2) {
            int grooveX = x + 2;
            int grooveY = y + h / 2 - GROOVE_H / 2;
            f.groove(d, p, grooveX, grooveY, grooveW, GROOVE_H, 0,
                    (int) Math.min(range(), Integer.MAX_VALUE), active());
            // The slice fills from the low knob's centre to the high knob's centre.
            int from = xOf(low);
            int fill = xOf(high) - from;
            // A slice narrower than 2 px is not filled.
            if (fill >= 2) {
                f.groove(d, p, from, grooveY, fill, GROOVE_H, fill,
                        (int) Math.min((long) high - low, Integer.MAX_VALUE), active());
            }
        }
        // Knobs are drawn only while the slider is active and at least 8 px wide.
        if (active() && w >= 8) {
            drawKnobs(d, t, lowHot, highHot);
        }
        int room = labelRoom();
        String text = labelText();
        if (room > 0 && !text.isEmpty()) {
            // The readout is shortened to the room and right-aligned 2 px from the edge.
            String shown = d.ellipsize(text, room);
            d.text(shown, x + w - 2 - d.width(shown), labelY(),
                    active() ? p.text() : p.disabledText());
        }
    }

    /** The high knob draws on top while grabbed or chosen, the low one otherwise. */
    private void drawKnobs(Draw d, Theme t, boolean lowHot, boolean highHot) {
        if (grab == Grab.HIGH || chosen == Handle.HIGH) {
            drawKnob(d, t, Handle.LOW, lowHot);
            drawKnob(d, t, Handle.HIGH, highHot);
        } else {
            drawKnob(d, t, Handle.HIGH, highHot);
            drawKnob(d, t, Handle.LOW, lowHot);
        }
    }

    private void drawKnob(Draw d, Theme t, Handle handle, boolean hot) {
        t.frame().knob(d, t.palette(), xOf(value(handle)) - KNOB_W / 2, y + h / 2 - KNOB_H / 2, hot);
    }

    private int labelY() {
        return y + (h - 8) / 2 + 1;
    }

    @Override
    protected Box focusBox() {
        if (chosen == null) {
            return super.focusBox();
        }
        // Once a handle is chosen, the focus box shrinks from the row to that knob.
        return new Box(box().name(), xOf(value(chosen)) - KNOB_W / 2,
                y + h / 2 - KNOB_H / 2, KNOB_W + 1, KNOB_H);
    }

    @Override
    protected int focusCorner() {
        return chosen == null ? super.focusCorner() : 1;
    }

    @Override
    protected boolean drawFocus(Draw d, Theme t) {
        if (!t.frame().gameWidgets()) {
            // Focus rides the chosen knob; before a choice, the row alone carries it.
            if (chosen != null && w >= 8) {
                drawKnob(d, t, chosen, true);
            }
            return false;
        }
        // On the game frame the chosen handle is drawn hot instead of a ring;
        // with no handle chosen, both handles are hot.
        drawGame(d, t, chosen == null, chosen != Handle.HIGH, chosen != Handle.LOW);
        return true;
    }
}
