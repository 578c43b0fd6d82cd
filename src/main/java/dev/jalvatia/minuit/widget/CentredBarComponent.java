package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.Arrays;
import java.util.function.DoubleUnaryOperator;

/**
 * One centred bar: <b>negative values grow one way, positive the other</b>,
 * from a tick that holds zero. Horizontal when the box is wider than it is tall,
 * vertical otherwise; a vertical bar grows upward for positive values.
 *
 * <p>Drawn in a {@link Palette#well() well} with the fill in
 * {@link Palette#accent() accent}, or in warning ink while the value is below
 * {@link #warnBelow} or above {@link #warnAbove}. Up to {@value #MARK_SLOTS} marks
 * can be placed along it, as lines or as carets.
 *
 * <p>The value is set with {@link #setValue(double)}.
 */
@Incubating
public class CentredBarComponent extends BaseComponent {

    /** The number of mark slots. */
    @Incubating
    public static final int MARK_SLOTS = 8;

    private double range;
    private double value;
    /**
     * Infinite bounds make the warning comparisons always false until a bound is set.
     */
    private double warnBelow = Double.NEGATIVE_INFINITY;
    private double warnAbove = Double.POSITIVE_INFINITY;
    private DoubleUnaryOperator curve;
    /** argb override; 0 is the frame's accent. */
    private int fillColor;
    private boolean bare;

    private final double[] markValue = new double[MARK_SLOTS];
    private final Mark[] markKind = new Mark[MARK_SLOTS];
    private final int[] markColor = new int[MARK_SLOTS];

    /**
     * @param range the value at which the fill reaches the end of the bar
     */
    @Incubating
    public CentredBarComponent(Box box, double range) {
        super(box);
        range(range);
        // NaN marks a slot as empty; render skips non-finite values.
        Arrays.fill(markValue, Double.NaN);
    }

    /**
     * The value at which the fill reaches the end. A range that is not a positive
     * finite number falls back to 1.
     */
    @Incubating
    public CentredBarComponent range(double range) {
        // NaN, infinities, zero and negative values all fall back to 1.
        this.range = Double.isFinite(range) && range > 0 ? Math.abs(range) : 1;
        return this;
    }

    /**
     * Re-shape the travel along the bar: the curve maps the share of the range
     * (0..1) to the share of the bar, clamped to 0..1. {@code null} restores even spacing.
     */
    @Incubating
    public CentredBarComponent curve(java.util.function.DoubleUnaryOperator curve) {
        this.curve = curve;
        return this;
    }

    /**
     * Warning ink while the value is below this. {@code NaN} means never.
     */
    @Incubating
    public CentredBarComponent warnBelow(double value) {
        // Against negative infinity, value < warnBelow can never be true.
        this.warnBelow = Double.isNaN(value) ? Double.NEGATIVE_INFINITY : value;
        return this;
    }

    /** Warning ink while the value is above this. {@code NaN} means never. */
    @Incubating
    public CentredBarComponent warnAbove(double value) {
        this.warnAbove = Double.isNaN(value) ? Double.POSITIVE_INFINITY : value;
        return this;
    }

    /**
     * Drop the well: the fill, the tick and the marks are drawn straight on what
     * lies behind, with a shadow to keep them readable.
     */
    @Incubating
    public CentredBarComponent bare(boolean bare) { this.bare = bare; return this; }

    /**
     * A fixed fill colour instead of the frame's accent; the warning ink still wins.
     * 0 clears the override.
     */
    @Incubating
    public CentredBarComponent fill(int argb) { this.fillColor = argb; return this; }

    /** Put a mark into {@code slot} at {@code value}, or {@link Double#NaN NaN} to clear it. */
    @Incubating
    public CentredBarComponent mark(int slot, double value, Mark kind) {
        return mark(slot, value, kind, 0);
    }

    /**
     * Put a mark into {@code slot} at {@code value} in {@code argb}, or 0 for the frame's colour.
     * A {@code null} kind is {@link Mark#LINE}.
     *
     * @throws IllegalArgumentException if {@code slot} is outside 0..{@value #MARK_SLOTS} - 1
     */
    @Incubating
    public CentredBarComponent mark(int slot, double value, Mark kind, int argb) {
        if (slot < 0 || slot >= MARK_SLOTS)
            throw new IllegalArgumentException("mark slot " + slot + " is outside 0.." + (MARK_SLOTS - 1));
        markValue[slot] = value;
        markKind[slot] = kind == null ? Mark.LINE : kind;
        markColor[slot] = argb;
        return this;
    }

    /**
     * A non-finite value shows no fill; a value beyond the range fills the bar.
     */
    @Incubating
    public void setValue(double value) { this.value = value; }

    @Incubating public double value() { return value; }

    /**
     * A square box counts as vertical.
     */
    private boolean vertical() { return h >= w; }

    private int half() {
        int span = vertical() ? h : w;
        // One pixel of the well's edge comes off each end, and the rest is split around the tick.
        // A width of 41 gives 19 pixels per side.
        return (span - 2) / 2;
    }

    /** The fill for {@code v}, signed along the bar's own length. */
    private int along(double v) {
        if (!Double.isFinite(v) || v == 0) return 0;
        // Values beyond the range fill the whole half.
        double t = Math.min(1, Math.abs(v) / range);
        if (curve != null) t = Math.max(0, Math.min(1, curve.applyAsDouble(t)));
        // The sign is restored after rounding. With range 10, value -5 and half 19: t = 0.5, 9.5
        // rounds to 10, giving -10.
        return (int) Math.copySign(Math.round(t * half()), v);
    }

    /** The filled run for the current value, signed the way the bar runs. */
    int filled() { return along(value); }

    @Override
    protected void render(Draw d, Theme theme, int mouseX, int mouseY, boolean hovered) {
        if (w < 3 || h < 3) return;   // too small to draw
        Palette pal = theme.palette();
        if (!bare) theme.frame().well(d, pal, x, y, w, h, false);

        boolean vertical = vertical();
        int ix = x + 1, iy = y + 1;
        int iw = w - 2, ih = h - 2;
        int zero = vertical ? iy + ih / 2 : ix + iw / 2;
        int filled = filled();
        // A NaN value fails both comparisons, so it never warns.
        boolean warn = value < warnBelow || value > warnAbove;

        // clip to the inside of the well
        d.scissor(ix, iy, ix + iw, iy + ih);

        // The order is: disabled ink, then the warning, then the override, then the accent.
        int ink = !active() ? pal.disabledText()
                : warn ? pal.warn()
                : fillColor != 0 ? fillColor : pal.accent();
        if (filled != 0) {
            if (vertical) {
                // Positive values fill the rows above the tick and negative values the rows below,
                // so the fill never covers the tick and exactly |filled| rows are painted.
                int y0 = filled > 0 ? zero - filled : zero + 1;
                int y1 = filled > 0 ? zero : zero + 1 - filled;
                rect(d, pal, ix, y0, ix + iw, y1, ink);
            } else {
                // Positive values fill to the right of the tick column and negative values to its
                // left.
                int x0 = filled > 0 ? zero + 1 : zero + filled;
                int x1 = filled > 0 ? zero + 1 + filled : zero;
                rect(d, pal, x0, iy, x1, iy + ih, ink);
            }
        }

        // the zero tick, over the fill
        int tick = !active() ? pal.disabledText()
                : bare ? Ink.bare(d, pal, true) : Ink.soft(pal, pal.well());
        if (vertical) rect(d, pal, ix, zero, ix + iw, zero + 1, tick);
        else rect(d, pal, zero, iy, zero + 1, iy + ih, tick);

        // marks over the tick; those outside the range are skipped
        for (int i = 0; i < MARK_SLOTS; i++) {
            // Unlike the value, a mark beyond the range is not clamped: it is skipped. A slot that
            // never had its kind set is skipped too.
            if (!Double.isFinite(markValue[i]) || Math.abs(markValue[i]) > range || markKind[i] == null) continue;
            int m = along(markValue[i]);
            boolean line = markKind[i] == Mark.LINE;
            int own = markColor[i];
            // Without its own colour, a line mark uses warning ink and a caret mark uses the
            // accent.
            int mark = !active() ? pal.disabledText()
                    : own != 0 ? own : line ? pal.warn() : pal.accent();
            if (vertical) {
                // Subtracting m makes positive marks sit upward, the same way the fill grows.
                int y2 = zero - m;
                if (line) rect(d, pal, ix, y2, ix + iw, y2 + 1, mark);
                else {
                    // The two carets point inward from the opposite edges.
                    caret(d, pal, ix, y2, 1, 0, mark);
                    caret(d, pal, ix + iw - 1, y2, -1, 0, mark);
                }
            } else {
                int x2 = zero + m;
                if (line) rect(d, pal, x2, iy, x2 + 1, iy + ih, mark);
                else {
                    caret(d, pal, x2, iy, 0, 1, mark);
                    caret(d, pal, x2, iy + ih - 1, 0, -1, mark);
                }
            }
        }
        d.endScissor();
    }

    /**
     * Fills a rect; on a bare bar with a shadow one pixel down and to the right.
     */
    private void rect(Draw d, Palette pal, int x0, int y0, int x1, int y1, int ink) {
        int shadow = bare ? Ink.bareShadow(d, pal) : 0;
        // The shadow goes down first, so the ink lands on top of it. It is drawn only when bare
        // and Ink.bareShadow gives a non-zero colour.
        if (shadow != 0) d.fill(x0 + 1, y0 + 1, x1 + 1, y1 + 1, shadow);
        d.fill(x0, y0, x1, y1, ink);
    }

    /**
     * One caret of a mark: three rects narrowing from the edge towards the tip,
     * stepping by {@code (dx, dy)}.
     */
    private void caret(Draw d, Palette pal, int x, int y, int dx, int dy, int ink) {
        for (int k = 0; k < 3; k++) {
            int cx = x + dx * k, cy = y + dy * k;
            // So the caret's rects are 5, 3 and 1 pixels across.
            int half = 2 - k;   // 2, 1, 0
            if (dx != 0) rect(d, pal, cx, cy - half, cx + 1, cy + half + 1, ink);
            else rect(d, pal, cx - half, cy, cx + half + 1, cy + 1, ink);
        }
    }
}
