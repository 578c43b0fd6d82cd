package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.internal.Maths;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.function.IntConsumer;
import java.util.function.IntFunction;

/**
 * The [-] value [+] row: two buttons flanking a value. In delta mode the middle shows a caption instead of a value.
 */
public class StepperComponent extends BaseComponent {

    /**
     * Read by repeatsDue: the first repeat comes after 400 ms, then gaps start at 150 ms and
     * shrink by 0.85 each time to a floor of 40.
     */
    public static final int REPEAT_DELAY_MS = 400;
    public static final int REPEAT_FIRST_MS = 150;
    public static final int REPEAT_FASTEST_MS = 40;
    public static final float REPEAT_SPEEDUP = 0.85F;
    public static final int SHIFT_FACTOR = 10;

    /**
     * Given the current value and the one a step asks for; false refuses the step and leaves the
     * value alone.
     */
    public interface StepVeto {
        boolean allows(int from, int to);
    }

    public interface VetoListener {
        void vetoed(int from, int to);
    }

    public interface LabelColor {
        int color(Palette p, int value);
    }

    /** Colour of the value text, picked from the palette and the value. */
    private LabelColor labelColor = (p, v) -> p.text();

    /**
     * Called with the value when a held button is released having changed it, and after every keyboard step that
     * changed it.
     */
    private IntConsumer onCommit = v -> {};

    /** How the value is printed. */
    private IntFunction<String> label = Integer::toString;

    /** Multiplier on the step while shift is held. */
    private int shiftFactor = SHIFT_FACTOR;

    /** Consulted before a step takes effect. */
    private StepVeto veto = (from, to) -> true;

    /** Told when a step was refused by the veto; not told on held-button repeats. */
    private VetoListener onVeto = (from, to) -> {};

    /** Set while held-button repeats run, so refused repeats do not reach {@link #onVeto}. */
    private boolean repeating;

    private final int min, max;
    private final IntConsumer onChange;
    private int value;

    /** Delta mode's receiver of steps; {@code null} for an ordinary stepper. */
    private IntConsumer onStep;
    /** The text delta mode draws between the buttons. */
    private String caption = "";
    /** The button held down: {@code -1}, {@code 1}, or 0 for none. */
    private int held;
    /**
     * With repeatsDone, this lets repeat() run only the repeats the clock has earned beyond those
     * already run.
     */
    private long heldSince;
    private int repeatsDone;
    /** The value when the button was pressed, to tell whether the release commits. */
    private int pressValue;

    /**
     * A stepper over a range. The value is clamped into {@code [min, max]} on the way in.
     *
     * @param min the lowest value offered
     * @param max the highest value offered; never below {@code min}
     * @param value the starting value, clamped into {@code [min, max]}
     * @param onChange called with the new value on every move
     */
    public StepperComponent(Box box, int min, int max, int value, IntConsumer onChange) {
        super(box);
        this.min = min;
        // A max below min is raised to min, leaving a single allowed value.
        this.max = Math.max(min, max);
        this.value = Maths.clamp(value, min, this.max);
        this.onChange = onChange;
    }

    /** Sets the value directly, without the veto or {@code onChange}. Clamped like the constructor's. */
    public StepperComponent value(int value) {
        this.value = Maths.clamp(value, min, max);
        return this;
    }

    /** The current value. */
    public int value() {
        return value;
    }

    /** The caption delta mode draws. */
    public String caption() {
        return caption;
    }

    // ── the delta form: a nudger rather than an editor ─────────────────────

    /** A stepper that nudges a quantity rather than owning it: each step hands its signed stride to {@code onStep}. */
    public static StepperComponent delta(Box box, IntConsumer onStep) {
        // the range and onChange go unused: steps go to onStep
        StepperComponent s = new StepperComponent(box, 0, 0, 0, v -> {});
        // With onStep set, moves and keys go to it and the value stays 0, so onChange, onCommit
        // and the veto never run.
        s.onStep = onStep;
        return s;
    }

    /** Names what is being nudged, drawn where {@link #label} would have drawn the number. */
    public StepperComponent caption(String text) {
        this.caption = text == null ? "" : text;
        return this;
    }

    /** Each tap moves this much rather than 1. */
    public StepperComponent step(int step) {
        // At least 1, so a tap always asks for a move.
        this.step = Math.max(1, step);
        return this;
    }

    /** The multiplier a shifted tap applies to the step. */
    public StepperComponent shiftFactor(int factor) {
        this.shiftFactor = Math.max(1, factor);
        return this;
    }

    /** The rule a step obeys: {@code el.canStep((from, to) -> to <= from + 10)} grows by at most ten. */
    public StepperComponent canStep(StepVeto veto) {
        this.veto = veto;
        return this;
    }

    /** Told when a step was offered and refused. */
    public StepperComponent onVeto(VetoListener listener) {
        this.onVeto = listener;
        return this;
    }

    public StepperComponent labelColor(LabelColor color) {
        this.labelColor = color;
        return this;
    }

    /** Overrides how the number renders — e.g. {@code v -> v + "%"}. */
    public StepperComponent label(IntFunction<String> format) {
        this.label = format;
        return this;
    }

    /** Called when a change is committed: on release of a held button, and after each keyboard step. */
    public StepperComponent onCommit(IntConsumer commit) {
        this.onCommit = commit;
        return this;
    }

    /**
     * How many repeats a hold started {@code heldMs} ago has earned: the first after {@link #REPEAT_DELAY_MS}, then
     * at gaps starting at {@link #REPEAT_FIRST_MS}, shrinking by {@link #REPEAT_SPEEDUP} down to
     * {@link #REPEAT_FASTEST_MS}.
     */
    public static int repeatsDue(long heldMs) {
        int repeats = 0;
        double gap = REPEAT_FIRST_MS;
        double due = REPEAT_DELAY_MS;
        // 399 ms earns 0, 400 earns 1, 550 earns 2, and 678 (after a gap of 127.5) earns 3. The
        // gap never drops below 40, so the loop ends; a negative time earns 0.
        while (due <= heldMs) {
            repeats++;
            due += gap;
            gap = Math.max(REPEAT_FASTEST_MS, gap * REPEAT_SPEEDUP);
        }
        return repeats;
    }

    /** Side of each button: the height, capped at a third of the width. */
    private int buttonSize() {
        // w / 3 keeps the two buttons to two thirds of the width, leaving the middle for the text.
        return Math.min(h, w / 3);
    }

    /** Which button a point is over: {@code -1} dec, {@code 1} inc, 0 none. */
    private int partAt(double mx, double my) {
        if (!isOver(mx, my)) {
            return 0;
        }
        int b = buttonSize();
        return mx < x + b ? -1 : mx >= x + w - b ? 1 : 0;
    }

    /** How far one tap moves: the step, times the shift factor when shift is held. */
    private int stride(boolean shift) {
        return step * (shift ? shiftFactor : 1);
    }

    /** One move, with shift read from the keys held now. */
    private boolean move(int direction) {
        return moveBy(direction, heldKeys().shift());
    }

    /** In delta mode hands the stride to {@code onStep}; otherwise sets the clamped target. */
    private boolean moveBy(int direction, boolean shift) {
        if (onStep != null) {
            onStep.accept(direction * stride(shift));
            return true;
        }
        return set(target(direction, shift));
    }

    /** The value a move asks for, clamped into range. */
    private int target(int direction, boolean shift) {
        // Summed as a long so that a stride past the int range does not wrap before the clamp.
        return Maths.clamp(value + (long) direction * stride(shift), min, max);
    }

    /** Whether an unshifted move would change the value. */
    private boolean canMove(int direction) {
        // Ignores shift and the veto: it only decides whether a button is greyed at a bound.
        return target(direction, false) != value;
    }

    /** Runs whatever repeats the clock owes a held button, catching up in one frame when frames were slow. */
    private void repeat() {
        if (held == 0) {
            return;
        }
        // Counted from the press, not from the last frame, so slow frames catch up rather than
        // lose repeats.
        int due = repeatsDue(clock().getAsLong() - heldSince);
        this.repeating = true;
        try {
            while (repeatsDone < due) {
                // Counted before the move, so a refused repeat is spent rather than retried in the
                // same frame.
                repeatsDone++;
                // move reads shift each time, so pressing shift during a hold changes the stride
                // of later repeats.
                if (!move(held)) {
                    // a refused move stops the repeats for this frame
                    return;
                }
            }
        } finally {
            // The finally clears the flag on the early return too, so later taps and keys still
            // report vetoes.
            this.repeating = false;
        }
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        // Repeats advance only while the stepper is drawn; mouseReleased runs any that are still
        // owed.
        repeat();
        Palette p = t.palette();

        int b = buttonSize();
        int over = hovered ? partAt(mx, my) : 0;
        // a delta stepper has no bounds, so both buttons stay live
        boolean free = onStep != null;
        drawButton(d, t, x, b, -1, over, free || canMove(-1));
        drawButton(d, t, x + w - b, b, 1, over, free || canMove(1));

        t.frame().well(d, p, x + b + 1, y, w - 2 * b - 2, h, this.focused());

        // clipped to the space between the buttons
        String text = d.ellipsize(free ? caption : label.apply(value), w - 2 * b - 6);
        d.centered(text, x + w / 2, y + (h - 8) / 2 + 1, active() ? labelColor.color(p, value) : p.disabledText());
    }

    /** @param side -1 for the decrement button, 1 for increment */
    private void drawButton(Draw d, Theme t, int bx, int b, int side, int over, boolean can) {
        Palette p = t.palette();
        boolean live = active() && can;
        int text;
        if (!live) {
            Shapes.rounded(d, bx, y, b, h, 3, p.wellEdge());
            Shapes.rounded(d, bx + 1, y + 1, b - 2, h - 2, 2, p.disabled());
            text = p.disabledText();
        } else {
            float lit = (over == side) ? hoverAnim : 0f;
            t.frame().raised(d, p, bx, y, b, h, Shapes.mix(p.raised(), p.raisedHover(), lit),
                    held == side ? Shapes.Relief.PRESSED : Shapes.Relief.RAISED);
            text = p.raisedText();
        }
        // the glyph moves a pixel down and right while held
        int sink = held == side ? 1 : 0;
        int cx = bx + b / 2 + sink;
        int cy = y + h / 2 + sink;
        d.fill(cx - 3, cy - 1, cx + 2, cy, text);                  // minus / plus bar
        if (side > 0) {
            d.fill(cx - 1, cy - 3, cx, cy + 2, text);              // plus vertical
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        int part = partAt(mx, my);
        if (active() && button == 0 && part != 0) {
            click();
            // Taken before the first move, so the release compares against the value from before
            // the press.
            pressValue = value;
            held = part;
            heldSince = clock().getAsLong();
            repeatsDone = 0;
            // The press itself moves once; repeats join after REPEAT_DELAY_MS.
            move(part);
            return true;
        }
        // A click on the middle of an active stepper is taken but does nothing.
        return isOver(mx, my) && active();
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (held == 0) {
            return false;
        }
        // earn any repeats still owed before letting go
        repeat();
        held = 0;
        if (value != pressValue) {
            onCommit.accept(value);
        }
        return true;
    }

    @Override
    protected boolean navigable() {
        return true;
    }

    /**
     * {@code LEFT} and {@code RIGHT} move one stride, {@code HOME} and {@code END} to the ends; a delta stepper
     * takes only {@code LEFT} and {@code RIGHT}.
     */
    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        if (onStep != null) {
            switch (key) {
                case LEFT  -> moveBy(-1, shift);
                case RIGHT -> moveBy(1, shift);
                default -> {
                    return false;
                }
            }
            return true;
        }
        int before = value;
        switch (key) {
            case LEFT  -> moveBy(-1, shift);
            case RIGHT -> moveBy(1, shift);
            // HOME and END go through set, so the veto and onChange apply and a refusal is
            // reported.
            case HOME  -> set(min);
            case END   -> set(max);
            default -> {
                return false;
            }
        }
        // a keyboard step commits at once: there is no release to wait for
        if (value != before) {
            onCommit.accept(value);
        }
        return true;
    }

    /** Sets the value if the veto allows it, firing {@code onChange} only when the value actually changed. */
    private boolean set(int v) {
        // An unchanged value returns false without consulting the veto, so held repeats at a bound
        // stop quietly.
        if (v == value) {
            return false;
        }
        if (!veto.allows(value, v)) {
            // Held repeats retry a refused step at each due repeat, so only taps and keys report
            // the refusal.
            if (!repeating) {
                onVeto.vetoed(value, v);
            }
            return false;
        }
        value = v;
        onChange.accept(v);
        return true;
    }
    /**
     * Read by stride(); set only through step(), which keeps it at 1 or more.
     */
    private int step = 1;

}
