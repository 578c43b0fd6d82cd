package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.Theme;

import java.util.Arrays;
import java.util.Locale;

/**
 * Floating damage numbers that rise and fade out. One widget owns a ring of up
 * to {@value #MAX} numbers; once the ring is full the oldest slot is reused.
 *
 * <h2>Position spaces</h2>
 * Each hit is either screen space ({@code int} coordinates) or world space
 * ({@code double} coordinates, projected through the camera every frame).
 *
 * <h2>Stacking</h2>
 * A hit landing near a still-live number in the same space is offset
 * sideways (alternating right and left) and upwards, so fast hits read as
 * separate numbers.
 *
 * <h2>Animation</h2>
 * <ul>
 *   <li>Rises {@value #RISE}px over its life, easing out.</li>
 *   <li>Fades out over the last 40 % of its life.</li>
 *   <li>Critical hits are drawn at 2x in the palette's {@code bad} color, with a
 *     short pop that starts larger and settles to 2x.</li>
 *   <li>Reduced motion drops the rise, fade and pop.</li>
 * </ul>
 */
@Incubating
public class HudDamageNumbers extends HudPart {
    static final int MAX = 32;
    static final long LIFE_MS = 900L;
    static final int RISE = 18;
    private static final long POP_MS = 120L;
    private static final int STEP_X = 8;
    private static final int STEP_Y = 9;
    /** Shadow color for non-crit digits. */
    private static final int SHADOW = 0xFF3F3F3F;

    private final String[] texts = new String[MAX];
    private final int[] xs = new int[MAX];
    private final int[] ys = new int[MAX];
    private final long[] born = new long[MAX];
    private final boolean[] crits = new boolean[MAX];
    private final int[] dxs = new int[MAX];
    private final int[] dys = new int[MAX];
    private final boolean[] world = new boolean[MAX];
    private final double[] wxs = new double[MAX];
    private final double[] wys = new double[MAX];
    private final double[] wzs = new double[MAX];
    /** Target for the per-frame world projection — one allocation per widget, not per frame. */
    private final HudCamera.Point at = new HudCamera.Point();

    private int next;
    private long lifeMs = LIFE_MS;

    public HudDamageNumbers(String modId, String id) {
        super(modId, id, HudAnchor.TOP_LEFT, 1, 1);
        // Long.MIN_VALUE marks an empty slot. Every read tests for it before subtracting, so now -
        // born can never overflow.
        Arrays.fill(born, Long.MIN_VALUE);
        // The widget is shown only while some number is still live.
        visible = this::active;
    }

    /** How long each number lives, in milliseconds; at least 100. */
    public HudDamageNumbers life(long ms) {
        lifeMs = Math.max(100L, ms);
        return this;
    }

    /**
     * A screen-space hit: floats up from {@code (x, y)}, centered horizontally.
     *
     * @param amount formatted to at most 2 decimal places with trailing zeros
     *               trimmed, so whole amounts show without decimals.
     * @param crit   a critical hit — drawn 2x and in the palette's {@code bad} color
     */
    public HudDamageNumbers hit(int x, int y, float amount, boolean crit) {
        return hit(x, y, format(amount), crit);
    }

    /** A screen-space hit with caller-supplied text. */
    public HudDamageNumbers hit(int x, int y, String text, boolean crit) {
        int i = start(text, crit);
        world[i] = false;
        xs[i] = x;
        ys[i] = y;
        stagger(i);
        return this;
    }

    /**
     * A world-space hit with the same formatting rules as the screen variant —
     * projected from {@code (x, y, z)} every frame, so the number tracks the
     * spot even as the camera moves.
     */
    public HudDamageNumbers hit(double x, double y, double z, float amount, boolean crit) {
        return hit(x, y, z, format(amount), crit);
    }

    /** A world-space hit with caller-supplied text. */
    public HudDamageNumbers hit(double x, double y, double z, String text, boolean crit) {
        int i = start(text, crit);
        world[i] = true;
        wxs[i] = x;
        wys[i] = y;
        wzs[i] = z;
        stagger(i);
        return this;
    }

    private int start(String text, boolean crit) {
        int i = next;
        // Example: after slot 31 comes slot 0, which is then the oldest.
        next = (i + 1) % MAX; // oldest slot is recycled once the ring is full
        texts[i] = text;
        crits[i] = crit;
        born[i] = BaseComponent.clock().getAsLong();
        wake();
        return i;
    }

    /** Offsets a new number by how many live numbers already sit at the same spot. */
    private void stagger(int i) {
        // The new hit's birth time is the reference, so neighbours are judged against it rather
        // than against the drawing clock.
        long now = born[i];
        int n = 0;
        for (int k = 0; k < MAX; k++) {
            // Counts other slots that are filled, still alive and nearby.
            if (k != i && born[k] != Long.MIN_VALUE
                    && now - born[k] < lifeMs && sameSpot(k, i)) {
                n++;
            }
        }
        // Example: the 1st neighbour gives (+8, -9), the 2nd (-8, -18) and the 3rd (+8, -27).
        // Numbers alternate right and left while climbing 9px per step.
        dxs[i] = n == 0 ? 0 : (n % 2 == 1 ? STEP_X : -STEP_X);
        dys[i] = -STEP_Y * n;
    }

    /** Same position space and within a few pixels / world units — both are "nearby". */
    private boolean sameSpot(int a, int b) {
        if (world[a] != world[b]) {
            return false;
        }
        if (world[a]) {
            // World hits count as nearby within half a unit on every axis.
            return Math.abs(wxs[a] - wxs[b]) < 0.5
                && Math.abs(wys[a] - wys[b]) < 0.5
                && Math.abs(wzs[a] - wzs[b]) < 0.5;
        }
        // Screen hits count as nearby within 8px on both axes.
        return Math.abs(xs[a] - xs[b]) < STEP_X && Math.abs(ys[a] - ys[b]) < STEP_X;
    }

    /** Drop every number still on screen. */
    public HudDamageNumbers clear() {
        // Only the birth times are reset. Stale texts stay in place but are never drawn.
        Arrays.fill(born, Long.MIN_VALUE);
        return this;
    }

    /** The camera is needed while any number is live. */
    @Override
    protected boolean needsCamera() {
        return active();
    }

    /** True while any number is still in flight. */
    public boolean active() {
        long now = BaseComponent.clock().getAsLong();
        for (long b : born) {
            if (b != Long.MIN_VALUE && now - b < lifeMs) {
                return true;
            }
        }
        return false;
    }

    /** Trimmed-decimal amount text: {@code 8.0} reads "8", {@code 7.5} reads "7.5". */
    static String format(float amount) {
        // Rounds to hundredths first, so 7.499 becomes 7.5 and 7.999 becomes the whole value 8.
        float r = Math.round(amount * 100f) / 100f;
        if (r == Math.rint(r)) {
            return Long.toString((long) r);
        }
        // Locale.ROOT keeps the decimal point as '.', whatever the default locale is.
        String s = String.format(Locale.ROOT, "%.2f", r);
        // Two decimal places with at most one trailing zero left over.
        return s.endsWith("0") ? s.substring(0, s.length() - 1) : s;
    }

    @Override
    protected void draw(Draw d, Theme theme, int x, int y, float partial) {
        long now = BaseComponent.clock().getAsLong();
        boolean still = BaseComponent.reducedMotion(); // fixed for the whole frame
        int bad = theme.palette().bad();
        int badShadow = Shapes.mix(bad, 0xFF000000, 0.75f); // crit shadow: bad, quite dark
        for (int k = 0; k < MAX; k++) {
            // Walks from the oldest slot to the newest, so newer numbers draw on top.
            int i = (next + k) % MAX;
            long age = born[i] == Long.MIN_VALUE ? -1L : now - born[i];
            if (age < 0 || age >= lifeMs) {
                continue;
            }
            float px = xs[i];
            float py = ys[i];
            if (world[i]) { // project this frame's world position onto the screen
                if (!project(wxs[i], wys[i], wzs[i], at) || !at.onScreen()) {
                    continue; // behind the camera or off screen: no number this frame
                }
                px = at.x();
                py = at.y();
            }
            px += dxs[i];
            py += dys[i];
            // t runs over [0, 1). At t = 0.5 the rise is 18 * 0.75 = 13.5px. At t = 0.8 the fade
            // is 0.5, which gives alpha 128.
            float t = (float) age / lifeMs;
            // Rise eases out (fast first, settling); reduced motion holds it still.
            float rise = still ? 0f : RISE * (1f - (1f - t) * (1f - t));
            // Hold full opacity, dissolve over the back 40%; reduced motion fades instantly at death.
            float fade = still || t < 0.6f ? 1f : 1f - (t - 0.6f) / 0.4f;
            int alpha = Math.round(fade * 255f);
            // An alpha below 8 happens only in roughly the last 1.2% of life.
            if (alpha < 8) {
                continue; // already invisible — skip the whole glyph pass
            }
            float scale = crits[i] ? 2f : 1f; // crits draw at 2x
            if (crits[i] && !still && age < POP_MS) {
                // Example: at 60ms the scale is 2 + 0.8 * 0.5 = 2.4.
                scale += 0.8f * (1f - age / (float) POP_MS); // spring to 2.0: peaks ~2.8, settles at 2
            }
            String text = texts[i];
            // The width is measured unscaled and then multiplied, so centering holds at 2x and
            // during the pop.
            float tw = d.width(text) * scale;
            d.push(Math.round(px - tw / 2f), Math.round(py - rise - 4f * scale), scale); // centered horizontally
            d.text(text, 1, 1, Shapes.alpha(crits[i] ? badShadow : SHADOW, alpha)); // drop shadow, quite dark for a crit
            d.text(text, 0, 0, Shapes.alpha(crits[i] ? bad : -1, alpha)); // white for others, bad for crits
            d.pop();
        }
    }
}
