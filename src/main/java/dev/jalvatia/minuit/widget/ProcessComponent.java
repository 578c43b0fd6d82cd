package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.internal.Maths;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

/**
 * A one-way progress mark: a chevron whose fill grows along it, or a flame whose lit part grows upward. The whole
 * mark draws in the track color, and the done fraction draws on top of it in the process color. The chevron fills
 * toward its nose; the flame lights from its base up to its tip.
 *
 * <p>Example:
 *
 * <pre>{@code
 * new ProcessComponent(new Box("burn", 0, 0, 18, 12), ProcessComponent.Kind.FLAME)
 *     .fraction((float) burn.remaining() / burn.total());
 * }</pre>
 *
 * @see Kind
 */
@Incubating
public class ProcessComponent extends BaseComponent {

    /** Which one-way mark draws. */
    public enum Kind {
        /** A chevron that fills nose-ward (toward the tip). */
        ARROW,
        /** A flame that lights from its base upward (toward the tip). */
        FLAME
    }

    /** The flame's silhouette on a 9 by 11 grid. */
    private static final String[] FLAME = {
        "....#....",
        "....##...",
        "...###...",
        "..####.#.",
        "..#######",
        ".########",
        ".########",
        ".########",
        ".########",
        "..######.",
        "...####.."
    };

    private final Kind kind;
    private float fraction;
    private int color;

    /**
     * A process mark of the given kind, empty until its fraction is set.
     *
     * @param box the slot to draw in
     * @param kind the mark
     */
    public ProcessComponent(Box box, Kind kind) {
        super(box);
        this.kind = kind;
    }

    /**
     * Fill this much of the mark, clamped to [0, 1] when drawn; redraws on the next frame.
     *
     * @param fraction the done fraction
     * @return this
     */
    @Incubating
    public ProcessComponent fraction(float fraction) {
        this.fraction = fraction;
        return this;
    }

    /**
     * @return the shown done fraction
     */
    @Incubating
    public float fraction() {
        return fraction;
    }

    /**
     * The done part's color; {@code 0} (the default) uses the palette {@code accent}.
     *
     * @param color the process color, or {@code 0} to follow the palette
     * @return this
     */
    @Incubating
    public ProcessComponent color(int color) {
        this.color = color;
        return this;
    }

    /**
     * @return the pinned process color, or {@code 0} when it follows the palette
     */
    @Incubating
    public int color() {
        return color;
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        Palette p = theme.palette();
        // Out-of-range fractions are clamped here only; the stored value keeps whatever the caller
        // passed.
        float f = Maths.clamp(fraction, 0f, 1f);
        int fill = color != 0 ? color : p.accent();
        if (kind == Kind.ARROW) {
            // The whole chevron draws in the track color first, then the done part overdraws
            // columns [0, cut).
            arrow(d, x, y, w, h, p.track(), 0, w);
            // Columns are counted from the tail. For example, w = 18 and f = 0.5 give a fill up to
            // column 9.
            int cut = Math.round(f * w);
            if (cut > 0) {
                arrow(d, x, y, w, h, fill, 0, cut);
            }
            return;
        }
        // Whole-pixel scale that fits the 9 by 11 grid, never below 1. A box smaller than the grid
        // overflows around its center. An 18 by 12 box gives min(2, 1) = 1.
        int scale = Math.max(1, Math.min(w / 9, h / FLAME.length));
        int fx = x + (w - 9 * scale) / 2;
        int fy = y + (h - FLAME.length * scale) / 2;
        int total = FLAME.length * scale;
        int lit = Math.round(f * total);
        flame(d, fx, fy, scale, p.track(), 0, total);
        if (lit > 0) {
            // Starting the lit band at total - lit makes it grow from the flame's base (the bottom
            // rows) upward.
            flame(d, fx, fy, scale, fill, total - lit, total);
        }
    }

    /** A triangle-rows chevron pointing +x, drawn only within the columns [from, to) so it can fill partially. */
    static void arrow(Draw d, int x, int y, int w, int h, int color, int from, int to) {
        double half = (h - 1) / 2.0;
        // The "| 1" forces an odd shaft thickness so it sits symmetrically about the center row.
        int shaft = Math.max(1, (h / 3) | 1);
        int head = Math.max(2, h / 2 + 1);
        for (int r = 0; r < h; r++) {
            double off = Math.abs(r - half);
            boolean onShaft = off <= shaft / 2.0;
            int left = onShaft ? 0 : w - head;
            // The right edge pulls back with the distance from the center row. For h = 7: half is
            // 3, shaft is 3, head is 4. The center row reaches w, row 2 stops at w - 1 and row 0
            // spans a single column from w - 4 to w - 3.
            int right = w - (int) Math.round(off * head / (half + 0.5));
            int a = Math.max(left, from);
            // Clipping to [from, to) is what allows a partial fill to draw the same shape as the
            // full one.
            int b = Math.min(right, to);
            if (b > a) {
                d.fill(x + a, y + r, x + b, y + r + 1, color);
            }
        }
    }

    /** The flame silhouette filled within the rows [fromY, toY), one rectangle per run of '#' cells. */
    private static void flame(Draw d, int x, int y, int scale, int color, int fromY, int toY) {
        for (int r = 0; r < FLAME.length; r++) {
            int top = Math.max(r * scale, fromY);
            // Rows are clipped in scaled pixels, not grid rows, so a partly lit grid row draws
            // only part of its height.
            int bottom = Math.min((r + 1) * scale, toY);
            if (bottom <= top) {
                continue;
            }
            String row = FLAME[r];
            int c = 0;
            while (c < row.length()) {
                if (row.charAt(c) != '#') {
                    c++;
                    continue;
                }
                int start = c;
                while (c < row.length() && row.charAt(c) == '#') {
                    c++;
                }
                // Each run of consecutive '#' cells draws as one rectangle, scaled in both
                // directions.
                d.fill(x + start * scale, y + top, x + c * scale, y + bottom, color);
            }
        }
    }
}
