package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.MotionStyle;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.function.LongFunction;

/**
 * One measured value: a small label over the number, with the unit after it where there is one.
 *
 * <p>The number is drawn at {@link #LARGE} times the small font when it fits the box. A number that does not fit is
 * drawn small rather than scaled.
 */
public class StatComponent extends BaseComponent {

    /** Height a stat needs for its number to be drawn large. */
    public static final int HEIGHT = 27;
    /** Height of a stat with its number in one small line. */
    public static final int SMALL_HEIGHT = 19;
    /** How long a changed figure takes to roll to its new value, in milliseconds. */
    public static final int ROLL_MS = 600;
    /** The space between the number and its unit, and between the label and the number. */
    private static final int GAP = 2;
    /** The scale the large number is drawn at. */
    private static final int LARGE = 2;

    private String label;
    private long value;
    private long rollFrom;
    /**
     * -1 means no roll is running, and shown() then returns the value as it stands.
     */
    private long rolledAt = -1;
    private boolean large = true;
    private boolean centred;
    private LongFunction<String> format;
    private int decimals;
    private String unit = "";
    private boolean unknown;

    public StatComponent(Box box, String label, long value) {
        super(box);
        this.label = label == null ? "" : label;
        this.value = value;
    }

    /**
     * Sets the value; a change rolls the figure on screen towards the new one rather than snapping.
     *
     * <p>{@link MotionStyle#NONE NONE} makes it snap. After an unknown value the new one snaps as well.
     */
    public StatComponent value(long value) {
        // An unknown value shows as a dash, so the first real value after it has no figure on
        // screen to roll from and snaps.
        if (unknown) {
            unknown = false;
            return set(value);
        }
        if (value != this.value) {
            // Read before the value is replaced: a change in the middle of a roll starts from the
            // figure on screen now, so the figure never jumps back to the old target first.
            rollFrom = shown();
            rolledAt = clock().getAsLong();
            this.value = value;
        }
        return this;
    }

    /** Sets the value without rolling: for the first value a figure shows, which has nothing to count up from. */
    public StatComponent set(long value) {
        unknown = false;
        this.value = value;
        rolledAt = -1;
        return this;
    }

    /** The value being rolled towards, not the one on screen. */
    public long value() {
        return value;
    }

    public StatComponent label(String label) {
        this.label = label == null ? "" : label;
        return this;
    }

    /**
     * Draws the value as something other than a plain count.
     *
     * <p>The function receives the rolled figure, so a formatted value rolls too.
     */
    public StatComponent format(LongFunction<String> format) {
        this.format = format;
        return this;
    }

    /**
     * Reads the integer as this many places after the point: 13270 with {@code 3} is {@code 13.270}.
     * Clamped to 0..9.
     */
    @Incubating
    public StatComponent decimals(int places) {
        decimals = Math.max(0, Math.min(9, places));
        return this;
    }

    /**
     * Sets a reading that has fractions: {@code value(13.27)} with {@link #decimals(int)} of {@code 3} is
     * {@code 13.270}. NaN and infinities make the value unknown.
     */
    @Incubating
    public StatComponent value(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return unknown();
        }
        // Scaled by the places set now: 13.27 with 3 places stores 13270. Changing decimals
        // afterwards changes only how a stored value prints.
        return value(Math.round(value * Math.pow(10, decimals)));
    }

    /** As {@link #value(double)}, but without rolling. */
    @Incubating
    public StatComponent set(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return unknown();
        }
        return set(Math.round(value * Math.pow(10, decimals)));
    }

    /**
     * A value we were not given: drawn as {@code -}, and the next real value snaps to it rather than rolling from
     * here.
     */
    private StatComponent unknown() {
        unknown = true;
        rolledAt = -1;
        return this;
    }

    /** The few letters after the number, drawn in the label's colour. */
    @Incubating
    public StatComponent unit(String unit) {
        this.unit = unit == null ? "" : unit;
        return this;
    }

    /** How the figure is written: through the {@link #format(LongFunction) format}, or with the point placed by {@link #decimals(int)}. */
    private String number(long v) {
        if (format != null) {
            return format.apply(v);
        }
        if (decimals == 0) {
            return Long.toString(v);
        }
        // place the point in the digits rather than dividing
        String digits = Long.toString(v);
        boolean neg = v < 0;
        if (neg) {
            digits = digits.substring(1);
        }
        // The <= keeps one digit before the point: 5 with 3 places pads to 0005 and prints 0.005,
        // and -5 prints -0.005.
        while (digits.length() <= decimals) {
            digits = "0" + digits;
        }
        int cut = digits.length() - decimals;
        return (neg ? "-" : "") + digits.substring(0, cut) + "." + digits.substring(cut);
    }

    /** Whether the number is drawn at {@link #LARGE} times the small font when it fits. */
    public StatComponent large(boolean large) {
        this.large = large;
        return this;
    }

    /** Draws the label and number centred in the box rather than left-aligned. */
    public StatComponent centred(boolean centred) {
        this.centred = centred;
        return this;
    }

    @Override
    public StatComponent active(boolean active) {
        super.active(active);
        return this;
    }

    @Override
    public StatComponent tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    /** The figure on screen this frame, between the one it was and the one it is heading for. */
    public long shown() {
        if (rolledAt < 0) {
            return value;
        }
        long since = clock().getAsLong() - rolledAt;
        if (motion() == MotionStyle.NONE || since >= ROLL_MS) {
            // A finished roll, or any roll under NONE, is cleared here, so later calls skip the
            // clock until the next change.
            rolledAt = -1;
            return value;
        }
        // Cubic ease-out: halfway through, t is 0.5 and the figure has covered 87.5% of the way,
        // so a roll from 0 to 100 shows 88 at 300 ms. The max keeps a clock reading earlier than
        // rolledAt at the start.
        double t = Math.max(0, since) / (double) ROLL_MS;
        double eased = 1 - Math.pow(1 - t, 3);
        return rollFrom + Math.round((value - rollFrom) * eased);
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        Palette p = t.palette();
        int labelInk = active() ? FormLook.soft(p) : p.disabledText();
        int valueInk = active() ? p.text() : p.disabledText();
        String number = unknown ? "-" : number(shown());

        // the space after the final character is not part of the text; capped at the box width
        int labelW = Math.min(w, TextMeasure.width(label) - 1);
        // The limit is w + 1 to allow for the trailing space that measured widths include.
        d.textFit(label, centred ? x + (w - labelW) / 2 : x, y, w + 1, labelInk);

        // widths in unscaled pixels, without the trailing space
        int numberW = TextMeasure.width(number) - 1;
        int unitW = unit.isEmpty() ? 0 : TextMeasure.width(unit) - 1;
        int unitGap = unitW > 0 ? GAP : 0;
        // 8 is the small font's line height; with GAP 2 the number starts 11 pixels below y.
        int top = y + 8 + 1 + GAP;        // under the label's line, plus a gap
        // Large needs the whole row (the number doubled, the gap and the unit) to fit the width,
        // and the box to be HEIGHT tall. A 20-pixel number with a 10-pixel unit needs w of at
        // least 52.
        boolean big = large && numberW * LARGE + unitGap + unitW <= w && h >= HEIGHT;

        if (big) {
            int total = numberW * LARGE + unitGap + unitW;
            int left = centred ? x + (w - total) / 2 : x;
            d.push(left, top, LARGE);
            d.text(number, 0, 0, valueInk);
            d.pop();
            if (unitW > 0) {
                // the unit's foot on the large glyphs' foot: 7-pixel glyphs, doubled
                d.text(unit, left + numberW * LARGE + unitGap, top + 7 * LARGE - 7, labelInk);
            }
        } else if (unitW > 0) {
            // number and unit on one small line, the unit after a space
            String line = number + " " + unit;
            int shownW = Math.min(w, TextMeasure.width(line) - 1);
            int left = centred ? x + (w - shownW) / 2 : x;
            d.textFit(number, left, top, w + 1, valueInk);
            // Measured with the space and its trailing pixel, so the unit starts a space after the
            // number, not at left + numberW.
            int after = left + TextMeasure.width(number + " ");
            if (after < x + w) {     // otherwise the number used up the box and there is no room for the unit
                // The width left to the box's right edge, plus the trailing-space pixel.
                d.textFit(unit, after, top, x + w + 1 - after, labelInk);
            }
        } else {
            int shownW = Math.min(w, numberW);
            d.textFit(number, centred ? x + (w - shownW) / 2 : x, top, w + 1, valueInk);
        }
    }
}
