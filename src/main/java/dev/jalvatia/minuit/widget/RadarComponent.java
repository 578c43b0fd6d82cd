package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.Arrays;
import java.util.function.DoubleFunction;

/**
 * A round radar face with dashed guide rings, bearing {@linkplain #ticks(double) ticks} and labels, an optional
 * {@linkplain #needle(double) needle} and up to {@link #BLIP_SLOTS} blips. Everything is rotated by the
 * {@linkplain #heading(double) heading}, so the heading points screen-up. Blips are
 * {@linkplain #blip(int, double, double, Mark, int) generated marks} or
 * {@linkplain #blip(int, double, double, IconArt, int) icons}; the label positions turn with their bearings
 * while the text itself stays upright.
 */
@Incubating
public class RadarComponent extends BaseComponent {
    /** Fixed blip slots; assigning slot {@code n} again replaces that blip in place. */
    @Incubating
    public static final int BLIP_SLOTS = 32;

    /** Distance from the rim to the edge of the drawing reach. */
    private static final int RIM_MARGIN = 2;
    /** Dash pattern of the guide rings. */
    private static final int DASH_ON = 2, DASH_OFF = 2;

    /** Below this rim there is no room for letters; the ticks keep their marks. */
    private static final int LETTERS_FROM_RADIUS = 20;

    /** N, E, S, W at 0, 90, 180 and 270 degrees. */
    private static final String[] CARDINAL = {"N", "E", "S", "W"};

    /**
     * Any bearing is drawn at bearing minus heading, so the heading ends up pointing screen-up.
     */
    private double heading;
    /**
     * NaN means no needle.
     */
    private double needle = Double.NaN;
    private int rings = 2;

    /**
     * Zero means no ticks.
     */
    private double tickStep = 30;
    private int labelEvery = 3;

    private boolean cardinals = true;
    private boolean bare;

    private DoubleFunction<String> labelFormat = RadarComponent::compassLabel;

    /** Cache of the tick labels. */
    private final Ticks ticks = new Ticks();

    /** The blips' storage, one parallel array per field. */
    private final double[] bearing = new double[BLIP_SLOTS];
    /**
     * Stored as zero or more; drawBlip caps it at 1, so 1 is the rim reach and anything larger is
     * pinned there.
     */
    private final double[] range = new double[BLIP_SLOTS];
    private final Mark[] kind = new Mark[BLIP_SLOTS];
    private final IconArt[] icon = new IconArt[BLIP_SLOTS];
    private final int[] argb = new int[BLIP_SLOTS];

    @Incubating
    public RadarComponent(Box box) {
        super(box);
        // Only the bearing marks a slot as used; render skips slots whose bearing is NaN.
        java.util.Arrays.fill(bearing, Double.NaN); // every slot empty
    }

    @Incubating
    public RadarComponent heading(double degrees) {
        // A non-finite heading falls back to 0, which keeps the sine and cosine finite.
        this.heading = Double.isFinite(degrees) ? degrees : 0;
        return this;
    }

    @Incubating
    public double heading() {
        return heading;
    }

    @Incubating
    public RadarComponent needle(double bearingDegrees) {
        // A non-finite bearing hides the needle.
        this.needle = Double.isFinite(bearingDegrees) ? bearingDegrees : Double.NaN;
        return this;
    }

    @Incubating
    public RadarComponent rings(int n) {
        // Clamped to 0..8, so rings(12) draws 8 and rings(-1) draws none.
        this.rings = Math.max(0, Math.min(8, n));
        return this;
    }

    /** Tick spacing in degrees; zero or an invalid step draws no ticks. */
    @Incubating
    public RadarComponent ticks(double stepDegrees) {
        this.tickStep = Double.isFinite(stepDegrees) && stepDegrees > 0 ? stepDegrees : 0;
        // The label cache is tied to the tick layout, so a new step drops it.
        ticks.clear();
        return this;
    }

    /** Every {@code n}th tick is long and carries a letter; zero labels none. */
    @Incubating
    public RadarComponent labelEvery(int n) {
        this.labelEvery = Math.max(0, n);
        return this;
    }

    /**
     * Supplies the long ticks' letters from their bearing; replacing the function clears the label cache.
     * Pass {@code null} for the default compass headings.
     */
    @Incubating
    public RadarComponent labelFormat(DoubleFunction<String> format) {
        this.labelFormat = format == null ? RadarComponent::compassLabel : format;
        ticks.clear();
        return this;
    }

    /** Whether the long ticks carry letters, when the rim has room for them. */
    @Incubating
    public RadarComponent cardinals(boolean on) {
        this.cardinals = on;
        return this;
    }

    @Incubating
    public RadarComponent bare(boolean bare) {
        this.bare = bare;
        return this;
    }

    @Incubating
    public RadarComponent blip(int slot, double bearingDegrees, double range, Mark kind, int argb) {
        // A null mark falls back to LINE.
        return put(slot, bearingDegrees, range, kind == null ? Mark.LINE : kind, null, argb);
    }

    /** Draws {@code icon} centred at the blip's position. */
    @Incubating
    public RadarComponent blip(int slot, double bearingDegrees, double range, IconArt icon, int argb) {
        // An icon wins over the mark, so the BUG kind only records that the slot holds an icon.
        return put(slot, bearingDegrees, range, Mark.BUG, icon, argb);
    }

    @Incubating
    public RadarComponent clearBlip(int slot) {
        // A NaN bearing empties the slot, and the icon reference is released.
        return put(slot, Double.NaN, 0, Mark.LINE, null, 0);
    }

    private RadarComponent put(int slot, double b, double r, Mark k, IconArt art, int color) {
        if (slot < 0 || slot >= BLIP_SLOTS)
            throw new IllegalArgumentException("blip slot " + slot + " is outside 0..31");
        // NaN in either bearing or range empties the slot; a negative range is clamped to 0 and
        // draws at the centre.
        boolean gone = Double.isNaN(b) || Double.isNaN(r);
        bearing[slot] = gone ? Double.NaN : b;
        range[slot] = gone ? 0 : Math.max(0, r);
        kind[slot] = k;
        icon[slot] = art;
        argb[slot] = color;
        return this;
    }

    /** The default letters: cardinals at the quarters, else the bearing as a number. */
    static String compassLabel(double bearing) {
        double b = Ticks.wrapped(bearing, 360);
        int quarter = (int) Math.round(b / 90);
        // Rounding can give quarter 4 near the wrap, so & 3 maps it back to N. 270 gives W, and 45
        // gives the number.
        return Math.abs(b - quarter * 90) < 1e-6 ? CARDINAL[quarter & 3] : DataLook.number(b);
    }

    private static double sin(double bearingDeg, double heading) {
        return Math.sin(Math.toRadians(bearingDeg - heading));
    }

    private static double cos(double bearingDeg, double heading) {
        return Math.cos(Math.toRadians(bearingDeg - heading));
    }

    /** A one-pixel line, with a drop shadow when bare. */
    private void line(Draw d, Palette p, int x0, int y0, int x1, int y1, int ink) {
        // A shadow of 0 means none. It is drawn first, one pixel down-right, so the stroke lies on
        // top.
        int shadow = bare ? Ink.bareShadow(d, p) : 0;
        if (shadow != 0) d.line(x0 + 1, y0 + 1, x1 + 1, y1 + 1, 1, shadow);
        d.line(x0, y0, x1, y1, 1, ink);
    }

    /** A label string, with a drop shadow when bare. */
    private void text(Draw d, Palette p, String s, int x, int y, int ink) {
        int shadow = bare ? Ink.bareShadow(d, p) : 0;
        if (shadow != 0) d.text(s, x + 1, y + 1, shadow);
        d.text(s, x, y, ink);
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        int side = Math.min(w, h);
        // For example, a side of 40 gives a rim of 19, which draws but is too small for letters.
        int rim = side / 2 - 1;
        if (rim < 8) return;
        Palette p = theme.palette();
        boolean on = active();
        int cx = x + w / 2, cy = y + h / 2;
        // Soft ink carries the rim, rings, ticks, labels and the centre cross.
        int soft = bare ? Ink.bare(d, p, on)
                : on ? Ink.soft(p, p.well()) : p.disabledText();
        int reach = rim - RIM_MARGIN;

        if (!bare) {
            d.ring(cx, cy, rim, rim, 0, 360, p.well());                           // the face
            d.ring(cx, cy, rim, 1, 0, 360, on ? p.wellEdge() : p.disabled());     // and its frame
        } else {
            // Bare mode draws only the outline ring, shadowed when the ink needs it.
            int shadow = Ink.bareShadow(d, p);
            if (shadow != 0) d.ring(cx + 1, cy + 1, rim, 1, 0, 360, shadow);
            d.ring(cx, cy, rim, 1, 0, 360, soft);
        }
        for (int k = 1; k <= rings; k++) {
            // Rings are spread evenly inside the reach. A reach of 40 with 2 rings gives radii 13
            // and 27.
            int r = Math.round(reach * (float) k / (rings + 1));
            if (r >= RIM_MARGIN) d.ringDashed(cx, cy, r, 1, 0, 360, DASH_ON, DASH_OFF, soft);
        }

        drawTicks(d, p, cx, cy, rim, soft);

        if (!Double.isNaN(needle)) {
            int ink = on ? p.accent() : p.disabledText();
            // Screen y grows downward, so the cosine is subtracted to put bearing 0 at the top.
            line(d, p, cx, cy, cx + (int) Math.round(reach * sin(needle, heading)), cy - (int) Math.round(reach * cos(needle, heading)), ink);
        }

        // Blips are drawn after the ticks and needle so they stay on top; the centre cross comes
        // last.
        for (int i = 0; i < BLIP_SLOTS; i++)
            if (!Double.isNaN(bearing[i])) drawBlip(d, p, i, cx, cy, reach, on);

        // The centre cross.
        d.fill(cx - 1, cy, cx + 2, cy + 1, soft);
        d.fill(cx, cy - 1, cx + 1, cy + 2, soft);
    }

    private void drawTicks(Draw d, Palette p, int cx, int cy, int rim, int soft) {
        if (tickStep <= 0) return;
        boolean letters = cardinals && labelEvery > 0 && rim >= LETTERS_FROM_RADIUS;
        long last = Ticks.last(359.999, tickStep);
        // Beyond 360 steps the loop would draw far more ticks than the rim has pixels.
        if (last > 360) return; // absurdly fine steps draw nothing rather than millions of ticks
        for (long t = 0; t <= last; t++) {
            double b = t * tickStep;
            boolean longTick = Ticks.every(t, labelEvery);
            // Long ticks are 3 px and short ones 2 px, both ending one pixel inside the rim.
            int len = longTick ? 3 : 2;
            double s = sin(b, heading), c = cos(b, heading);
            DataLook.tick(d, cx, cy, s, -c, rim - 1 - len, rim - 1, soft, bare ? Ink.bareShadow(d, p) : 0);
            if (longTick && letters) {
                String label = ticks.label(t, b, labelFormat);
                // Labels sit 8 px inside the rim, centred horizontally on their bearing.
                double at = rim - 8.0;
                int lx = cx + (int) Math.round(at * s) - d.width(label) / 2;
                int ly = cy - (int) Math.round(at * c) - 3;
                text(d, p, label, lx, ly, soft);
            }
        }
    }

    private void drawBlip(Draw d, Palette p, int i, int cx, int cy, int reach, boolean on) {
        // Same placement as the needle, scaled by the capped range.
        double r = Math.min(1, range[i]) * reach;
        int px = cx + (int) Math.round(r * sin(bearing[i], heading));
        int py = cy - (int) Math.round(r * cos(bearing[i], heading));
        // Only a LINE mark without an icon draws the hollow square; every other kind draws a plus.
        boolean line = kind[i] == Mark.LINE && icon[i] == null;
        int own = argb[i];
        // Disabled ink overrides the blip's own colour. An argb of 0 picks the theme colour, so
        // transparent black cannot be requested.
        int ink = !on
                ? p.disabledText()
                : (own != 0 ? own : (line ? p.warn() : p.accent()));
        if (icon[i] != null) {
            IconArt art = icon[i];
            d.icon(art, px - art.width() / 2, py - art.height() / 2, ink);
        } else if (line) {
            // A hollow 3x3 square.
            d.fill(px - 1, py - 1, px + 2, py, ink);
            d.fill(px - 1, py + 1, px + 2, py + 2, ink);
            d.fill(px - 1, py, px, py + 1, ink);
            d.fill(px + 1, py, px + 2, py + 1, ink);
        } else {
            // A 3x3 plus sign.
            d.fill(px - 1, py, px + 2, py + 1, ink);
            d.fill(px, py - 1, px + 1, py + 2, ink);
        }
    }
}
