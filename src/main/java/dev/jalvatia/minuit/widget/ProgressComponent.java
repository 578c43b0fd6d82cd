package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.MotionStyle;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.FillColor;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

/** Bar of how full something is. */
public class ProgressComponent extends BaseComponent {

    public static final long SLIDE_MS = 2500L;

    /**
     * Starts negative, so a bar whose fraction is never set draws as indeterminate.
     */
    private float fraction = -1f;
    private int color;
    private FillColor fillColor;

    private int restColor;
    private BarTrail trail;
    private int segments = 1;
    private int segmentGap = 2;
    private final BarLook look = new BarLook();


    public ProgressComponent(Box box) {
        super(box);
    }

    /** Paints the whole bar in {@code restColor} with the fill cut over it. */
    @Incubating
    public ProgressComponent split(int restColor) {
        this.restColor = restColor;
        return this;
    }

    /** The bar eases down to the current value instead of jumping. */
    @Incubating
    public ProgressComponent lossTrail(boolean on) {
        // The trail starts at the current fraction clamped to 0..1, so an indeterminate bar starts
        // it at 0.
        this.trail = on ? new BarTrail(Math.max(0f, Math.min(1f, fraction))) : null;
        return this;
    }

    /** 0..1 fraction filled; negative means indeterminate. */
    public ProgressComponent fraction(float fraction) {
        this.fraction = fraction;
        return this;
    }

    public float fraction() {
        return fraction;
    }

    /** Force a fill color; 0 uses the palette accent. */
    public ProgressComponent color(int color) {
        this.color = color;
        return this;
    }

    public int color() {
        return color;
    }

    /** {@link FillColor} governing the fill per the current fraction. */
    public ProgressComponent fillColor(FillColor fillColor) {
        this.fillColor = fillColor;
        return this;
    }

    public FillColor fillColor() {
        return fillColor;
    }

    public ProgressComponent restColor(int restColor) {
        this.restColor = restColor;
        return this;
    }

    public int restColor() {
        return restColor;
    }

    /** The bar as blocks, not a line: {@code count} blocks and
     *  the gaps between them. The fraction shows whole blocks plus the one
     *  filling next. */
    @Incubating
    public ProgressComponent segments(int count, int gap) {
        this.segments = Math.max(1, count);
        this.segmentGap = Math.max(0, gap);
        return this;
    }

    /** Blocks with a gap of 2. */
    @Incubating
    public ProgressComponent segments(int count) {
        return segments(count, 2);
    }

    @Incubating
    public int segments() {
        return segments;
    }

    /** The share of the fill that is protected now. */
    @Incubating
    public ProgressComponent locked(float from, float to) {
        look.locked(from, to);
        return this;
    }

    /** {@link FillPattern} the protected share is painted with. */
    @Incubating
    public ProgressComponent lockedPattern(FillPattern pattern) {
        look.pattern(pattern);
        return this;
    }

    /** The ink the protected share is painted with. */
    @Incubating
    public ProgressComponent lockedInk(int ink) {
        look.lockInk = ink;
        return this;
    }

    /** The empty track's own argb color. */
    @Incubating
    public ProgressComponent trackColor(int argb) {
        look.trackColor = argb;
        return this;
    }

    /** The track's own color. */
    @Incubating
    public int trackColor() {
        return look.trackColor;
    }

    /** The empty track's lift above the frame. */
    @Incubating
    public ProgressComponent trackShade(float amount) {
        look.shade(amount);
        return this;
    }

    /** The track's current lift. */
    @Incubating
    public float trackShade() {
        return look.trackShade;
    }

            /** The palette the bar draws with. */
    Palette barPalette(Palette p) {
        return look.palette(p);
    }

    /** The fraction of the track the fill may reach. */
    float reach(float value) {
        return look.reach(value);
    }

    private void lockedRange(Draw d, Palette p, int bx, int bw, int part, int parts) {
        look.paint(d, p, bx, y, bw, h, part, parts, x, y);
    }

    /** The x and width of segment {@code index} when {@code w} is divided
     *  into {@code count} blocks with {@code gap} between them. Widths differ
     *  by at most one (leftovers go left) and every block's edges land
     *  on integers. */
    static int[] segment(int x, int w, int count, int gap, int index) {
        return new int[] { segmentX(x, w, count, gap, index), segmentW(w, count, gap, index) };
    }

    /**
     * Leftover pixels go one each to the first blocks. Example: w=20, count=3, gap=2 gives room
     * 16, base 5 and spare 1. The blocks start at x, x+8 and x+15 with widths 6, 5 and 5, and the
     * last ends at x+20.
     */
    static int segmentX(int x, int w, int count, int gap, int index) {
        int room = w - gap * (count - 1);
        int base = room / count;
        int spare = room - base * count;
        return x + index * (base + gap) + Math.min(index, spare);
    }

    static int segmentW(int w, int count, int gap, int index) {
        int room = w - gap * (count - 1);
        int base = room / count;
        // A block whose index is below the spare count gets the extra pixel, which matches the
        // shift in segmentX.
        return base + (index < room - base * count ? 1 : 0);
    }

@Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        Palette p = barPalette(theme.palette());
        // A negative fraction reaches the fill color as 0.
        int fill = fillColor != null
                ? fillColor.color(Math.max(0f, fraction), p)
                : (color != 0 ? color : p.accent());
        // A rest color overrides the trail, the segments and the protected share. The full bar is
        // drawn in the rest color and the fill is clipped to the filled width. A negative fraction
        // puts the cut at x, so no fill is drawn.
        if (restColor != 0) {
            theme.frame().bar(d, p, x, y, w, h, 1f, restColor);
            int cut = x + Math.round(Math.max(0f, Math.min(1f, fraction)) * w);
            if (cut > x) {
                // The clip takes right and bottom edges, not a width and height.
                d.scissor(x, y, cut, y + h);
                theme.frame().bar(d, p, x, y, w, h, 1f, fill);
                d.endScissor();
            }
            return;
        }
        // The trail is checked before segments, so with both set the bar draws as one line.
        if (fraction >= 0 && trail != null) {
            long now = clock().getAsLong();
            float value = reach(Math.min(1f, fraction));
            trail.set(value, now, motion());
            theme.frame().bar(d, p, x, y, w, h, value, fill,
                    trail.at(now, motion()), BarTrail.shade(p, fill));
            lockedRange(d, p, x, w, 0, 1);
            return;
        }
        // Blocks are used only when each gets at least 3 px on average; otherwise one bar is
        // drawn. Example: w=20 with 5 blocks and gap 2 leaves 12 px, which is under 15, so one
        // bar.
        if (fraction >= 0 && segments > 1
                && w - segmentGap * (segments - 1) >= segments * 3) {
            // This is in block units: 0.5 over 4 blocks gives 2.0, so blocks 0 and 1 are full.
            // Block i takes value - i clamped to 0..1.
            float value = reach(Math.min(1f, fraction)) * segments;
            for (int i = 0; i < segments; i++) {
                int sx = segmentX(x, w, segments, segmentGap, i);
                int sw = segmentW(w, segments, segmentGap, i);
                theme.frame().bar(d, p, sx, y, sw, h,
                        Math.max(0f, Math.min(1f, value - i)), fill);
                lockedRange(d, p, sx, sw, i, segments);
            }
            return;
        }
        if (fraction >= 0) {
            theme.frame().bar(d, p, x, y, w, h, reach(fraction), fill);
            lockedRange(d, p, x, w, 0, 1);
            return;
        }
        // Indeterminate: empty track, short fill block sliding across it.
        theme.frame().bar(d, p, x, y, w, h, 0f, fill);
        // The block is a fifth of the width, at least 6 px.
        int block = Math.max(6, w / 5);
        // The block runs from fully left of the inner track (x+1-block) until its left edge
        // reaches the inner right edge at x+w-1. Example: w=100 gives block 20, travel 118 and a
        // start at x-19.
        int travel = (w - 2) + block;
        int bx = motion() == MotionStyle.NONE
                ? x + (w - block) / 2
                : x + 1 - block + (int) (Math.floorMod(clock().getAsLong(), SLIDE_MS) * travel / SLIDE_MS);
        // The clip is the track inset by 1 px, so the block enters and leaves at the border.
        d.scissor(x + 1, y + 1, x + w - 1, y + h - 1);
        // The corner radius is half the inner height, capped at 2 and never negative.
        Shapes.rounded(d, bx, y + 1, block, h - 2, Math.max(0, Math.min(2, (h - 2) / 2)), fill);
        d.endScissor();
    }
}
