package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.MotionStyle;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Glyph;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.function.DoubleConsumer;

/**
 * A star rating. Hover previews the value, a click sets it, the keys step it. Each star is drawn
 * as an outline glyph plus a fill glyph; half values draw the left and right halves separately.
 *
 * <p>Stars crossfade rather than snap: when the value changes, each star fades from its old fill to
 * its new one unless motion is off. The fade is worked out in the draw path from the change time
 * rather than a per star timer. Toggling {@link #active(boolean) off} draws it in the disabled
 * colours. Stars turn into hearts with {@link #mark(Mark)}.
 */
public class RatingComponent extends BaseComponent {

    public static final int HEIGHT = 12;
    public static final int FADE_MS = 140;   // star crossfade

    /** The glyph a rating is drawn in. */
    public enum Mark {
        /** A five point star. */
        STAR,
        /** A heart. */
        HEART
    }

    private static final int GAP = 2;

    // ---- the two bitmaps ----

    // 11x10 silhouettes (drawn 1:1): a five point star and a heart.
    private static final String[] STAR = {
            ".....X.....", ".....X.....", "....XXX....", "....XXX....",
            "XXXXXXXXXXX", ".XXXXXXXXX.", "..XXXXXXX..", "..XXXXXXX..", ".XXXX.XXXX.", ".XX.....XX."};
    private static final String[] HEART = {
            ".XXX...XXX.", "XXXXX.XXXXX", "XXXXXXXXXXX", "XXXXXXXXXXX", "XXXXXXXXXXX",
            ".XXXXXXXXX.", "..XXXXXXX..", "...XXXXX...", "....XXX....", ".....X....."};
    /**
     * CELL is the bitmap width, 11 px. With GAP 2, a slot is 13 px from one star's left edge to
     * the next.
     */
    private static final int CELL = STAR[0].length();  // px per star
    private static final int ART_H = STAR.length;      // glyph height
    /**
     * 11 / 2 + 1 = 6, so the left half takes columns 0..5, including the middle column. The right
     * half takes columns 6..10.
     */
    private static final int HALF_COLS = CELL / 2 + 1; // columns in the left half
    /**
     * Indexed by Mark ordinal, so the enum order and this array must stay in step.
     */
    private static final Glyph[][] PARTS = {parts(STAR), parts(HEART)}; // indexed by Mark ordinal: [outline, fill, leftOutline, leftFill, rightOutline, rightFill]

    private final int givenW;
    private final int n;
    private final DoubleConsumer onChange;
    private double value;
    private boolean halves;
    private boolean ro;
    private boolean clearable;
    private Mark mark = Mark.STAR;
    private double fadeFrom;
    /**
     * -1 means no fade is running. A value of 0 or more is the clock time of the last change.
     */
    private long changedAt = -1;

    /** A box width of 0 or less sizes the rating to the star count. */
    public RatingComponent(Box box, int n, double value, DoubleConsumer onChange) {
        super(box);
        // The width is kept from construction, so fit() can tell an explicit width from "size to
        // the stars".
        this.givenW = box.w();
        this.n = Math.max(1, n);
        this.onChange = onChange == null ? v -> {
        } : onChange;
        this.value = clamp(value);
    }

    public RatingComponent halves(boolean on) {
        this.halves = on;
        return this;
    }

    /** Shows the value but ignores clicks and keys. */
    public RatingComponent readOnly(boolean v) {
        this.ro = v;
        return this;
    }

    /** Clicking the current value again clears to zero. */
    public RatingComponent clearable(boolean v) {
        this.clearable = v;
        return this;
    }

    /** The glyph drawn for every position. Defaults to {@link Mark#STAR}. */
    public RatingComponent mark(Mark v) {
        this.mark = v == null ? Mark.STAR : v;
        return this;
    }

    @Override
    public RatingComponent active(boolean a) {
        super.active(a);
        return this;
    }

    @Override
    public RatingComponent tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    public double value() {
        return value;
    }

    public int count() {
        return n;
    }

    /** Sets the value directly, clamped. No change listener fires. */
    public RatingComponent value(double v) {
        this.value = clamp(v);
        // Cancels any running fade so a direct set shows at once.
        this.changedAt = -1;
        return this;
    }

    private double step() {
        return halves ? 0.5 : 1.0;
    }

    private double snap(double v) {
        double s = step();
        // Example with half steps: 2.3 / 0.5 = 4.6, which rounds to 5 and gives 2.5. With whole
        // steps, 2.3 gives 2.
        return clamp(Math.round(v / s) * s);
    }

    private double clamp(double v) {
        // NaN is mapped to 0 first, because Math.max and Math.min would pass NaN through.
        return Double.isNaN(v) ? 0 : Math.max(0, Math.min(n, v));
    }

    /** Width of the whole run of stars. */
    public int naturalWidth() {
        // Example: 5 stars give 5 * 11 + 4 * 2 = 63.
        return n * CELL + (n - 1) * GAP;
    }

    private void fit() {
        // Only resizes when the box width was 0 or less. Both isOver and render call this, so hit
        // tests and drawing agree on the width.
        if (givenW <= 0) w = naturalWidth();
    }

    @Override
    public boolean isOver(double mx, double my) {
        fit();
        return super.isOver(mx, my);
    }

    private boolean takesInput() {
        return active() && !ro;
    }

    /** The rating under an x position: whole stars, plus a half when half steps are on. */
    double valueAt(double mx) {
        int px = (int) Math.floor(mx) - x;
        // The index is clamped, so positions before the first star or past the last one map to the
        // end stars.
        int i = Math.max(0, Math.min(n - 1, px / (CELL + GAP)));
        // A position in the gap after a star has within of 11 or 12, at least HALF_COLS, so it
        // counts as that whole star.
        int within = px - i * (CELL + GAP);
        // Example: px 16 gives i 1 and within 3, so the result is 1.5 with half steps on.
        if (halves && within < HALF_COLS) return i + 0.5;
        return i + 1.0;
    }

    private void change(double to) {
        double next = snap(to);
        // An unchanged snapped value starts no fade, plays no click and does not call the
        // listener. Keys pressed at either end therefore do nothing.
        if (next == value) return;
        // The old value must be saved before it is overwritten; the fade draws from it.
        fadeFrom = value;
        changedAt = clock().getAsLong();
        value = next;
        click();
        onChange.accept(next);
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        fit();
        Palette p = t.palette();
        boolean hot = hovered && takesInput();
        // While hovered with input allowed, the pointer's preview value replaces the real one.
        double shown = hot ? valueAt(mx) : shown(value);
        int full = active() ? FormLook.solid(p.accent()) : FormLook.solid(p.disabledText());
        int fullEdge = active() ? FormLook.solid(p.accentDeep()) : FormLook.disabledFace(p);
        int empty = active() ? FormLook.solid(p.track()) : FormLook.disabledFace(p);
        int emptyEdge = active() ? FormLook.edge(p) : FormLook.disabledFace(p);
        // A preview that differs from the value is drawn in colours 60% of the way from empty to
        // full.
        if (hot && shown != value) {
            full = Shapes.mix(empty, full, 0.6f);
            fullEdge = Shapes.mix(emptyEdge, fullEdge, 0.6f);
        }
        float fade = 1f;
        // The fade is skipped while hovered but keeps running on the clock. Leaving the hover
        // mid-fade resumes it at the elapsed point.
        if (changedAt >= 0 && !hot) {
            long dt = clock().getAsLong() - changedAt;
            // Example: 70 ms after a change the fade is 70 / 140 = 0.5. With motion off, it jumps
            // straight to 1.
            fade = motion() == MotionStyle.NONE ? 1f : Math.min(1f, Math.max(0f, dt / (float) FADE_MS));
            // Clearing the mark lets later draws skip working out the old fill.
            if (fade >= 1f) changedAt = -1;
        }
        Glyph[] parts = PARTS[mark.ordinal()];
        // Centres the art vertically: at height 12 and art height 10, top is y + 1.
        int top = y + (h - ART_H) / 2;
        for (int i = 0; i < n; i++) {
            int left = x + i * (CELL + GAP);
            float fill = fillOf(shown, i);
            float before = fade < 1f ? fillOf(shown(fadeFrom), i) : fill;
            int inner = fillColour(empty, full, before, fill, fade);
            int edge = fillColour(emptyEdge, fullEdge, before, fill, fade);
            // The split path is used when either end of the fade is a half star, so the two halves
            // can take different colours.
            if (fill == 0.5f || (before == 0.5f && fade < 1f)) {
                // Doubling turns the fill into per-half fills. A half star (0.5) gives left 1 and
                // right 0; a full star (1) gives 1 for both.
                int leftInner = fillColour(empty, full, Math.min(1f, before * 2f),
                                           Math.min(1f, fill * 2f), fade);
                int leftEdge = fillColour(emptyEdge, fullEdge, Math.min(1f, before * 2f),
                                          Math.min(1f, fill * 2f), fade);
                int rightInner = fillColour(empty, full, Math.max(0f, before * 2f - 1f),
                                            Math.max(0f, fill * 2f - 1f), fade);
                int rightEdge = fillColour(emptyEdge, fullEdge, Math.max(0f, before * 2f - 1f),
                                           Math.max(0f, fill * 2f - 1f), fade);
                d.icon(parts[2], left, top, leftEdge);
                d.icon(parts[3], left, top, leftInner);
                d.icon(parts[4], left, top, rightEdge);
                d.icon(parts[5], left, top, rightInner);
            } else {
                d.icon(parts[0], left, top, edge);
                d.icon(parts[1], left, top, inner);
            }
        }
    }

    /** The value rounded to the nearest reachable step. */
    private double shown(double v) {
        // Rounds half up: with whole steps 2.5 shows 3, and with half steps 2.3 shows 2.5.
        return halves ? Math.floor(v * 2 + 0.5) / 2.0 : Math.floor(v + 0.5);
    }

    /** How much of star {@code i} a value fills: 0, 1, or 0.5 (a half, at the current step). */
    private static float fillOf(double v, int i) {
        double left = v - i;
        // Example: v 2.5 fills star 2 by half (left 0.5) and star 3 not at all (left -0.5).
        return left >= 1 ? 1f : (left >= 0.5 ? 0.5f : 0f);
    }

    /** The colour a star part is drawn in for an old and new fill, faded from the old toward the new by the progress. */
    private static int fillColour(int empty, int full, float before, float now, float fade) {
        // Only a fill of 1 counts as full; 0.5 reads as empty here, which is why callers pass
        // doubled fills for halves.
        int from = before >= 1f ? full : empty, to = now >= 1f ? full : empty;
        return from == to ? to : Shapes.mix(from, to, fade);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (takesInput() && isOver(mx, my) && button == 0) {
            double at = valueAt(mx);
            // With clearable on, clicking the current value sets 0.
            change(clearable && at == value ? 0 : at);
            return true;
        }
        return false;
    }

    @Override
    protected boolean navigable() {
        return takesInput();
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        if (!takesInput()) return false;
        double target = switch (key) {
            case LEFT -> value - step();
            case RIGHT -> value + step();
            case HOME -> 0;
            case END -> n;
            // NaN marks an unhandled key, so it is reported as not consumed.
            default -> Double.NaN;
        };
        if (Double.isNaN(target)) return false;
        change(target);
        return true;
    }

    /** {@link #PARTS}'s slicing function: the star's outline, its interior fill, then a left half and a right half of each. */
    private static Glyph[] parts(String[] art) {
        int rows = art.length, cols = art[0].length();
        StringBuilder[] edge = new StringBuilder[rows], inner = new StringBuilder[rows];
        for (int r = 0; r < rows; r++) {
            edge[r] = new StringBuilder();
            inner[r] = new StringBuilder();
            for (int c = 0; c < cols; c++) {
                boolean on = on(art, r, c);
                // An on pixel with any of its four neighbours off is border. on() is false outside
                // the grid, so pixels on the bitmap's outer edge are always border.
                boolean border = on && (!on(art, r - 1, c) || !on(art, r + 1, c)
                        || !on(art, r, c - 1) || !on(art, r, c + 1));
                edge[r].append(border ? 'X' : '.');
                // Edge and inner never share a pixel, so each can be tinted separately.
                inner[r].append(on && !border ? 'X' : '.');
            }
        }
        return new Glyph[]{
                glyph(edge, 0, cols), glyph(inner, 0, cols),   // whole star
                glyph(edge, 0, HALF_COLS), glyph(inner, 0, HALF_COLS),   // left half
                glyph(edge, HALF_COLS, cols), glyph(inner, HALF_COLS, cols)}; // right half
    }

    private static boolean on(String[] art, int r, int c) {
        return r >= 0 && r < art.length && c >= 0 && c < art[r].length() && art[r].charAt(c) == 'X';
    }

    private static Glyph glyph(StringBuilder[] rows, int from, int to) {
        String[] out = new String[rows.length];
        for (int r = 0; r < rows.length; r++) {
            StringBuilder line = new StringBuilder(rows[r]);
            for (int c = 0; c < line.length(); c++) {
                // Columns outside [from, to) are blanked but the full width is kept, so both
                // halves draw at the star's left edge.
                if (c < from || c >= to) line.setCharAt(c, '.');
            }
            out[r] = line.toString();
        }
        return new Glyph(out);
    }
}
