package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.AmountFormat;
import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.internal.Redraw;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.List;

/**
 * A small status badge: short text or a capped count on a plate, optionally
 * led by a dot and/or an icon. A zero count hides the badge unless
 * {@link #showZero} is set; an empty badge with no dot or icon paints nothing.
 * With {@link #pulse} set, a change of the shown value spawns a fading ring.
 * A disabled badge uses the disabled face and ink.
 */
public class BadgeComponent extends BaseComponent {
    /** The badge height, px. */
    public static final int HEIGHT = 11;

    /**
     * Every size below is in pixels.
     */
    private static final int PAD = 4;
    private static final int DOT = 4;
    private static final int DOT_GAP = 3;
    private static final int ICON_GAP = 3; // icon-to-label gap
    private static final int DEFAULT_MAX = 99;
    private static final int MIN_TEXT_H = 9; // below this, fall back to a square spot
    private static final int PULSE_MS = 450; // the ring's lifetime
    private static final int PULSE_REACH = 3; // px the ring grows past the badge
    private static final int PULSE_ALPHA = 192; // the ring's starting alpha, of 255

    /** The badge's color role. */
    public enum Variant {
        /** The primary color. */
        PRIMARY,
        /** A quiet face. */
        SECONDARY,
        /** No fill, an outline ring, ink in text ink. */
        OUTLINE,
        /** Positive state. */
        GOOD,
        /** Warning. */
        WARN,
        /** Destructive. */
        BAD
    }

    /**
     * A width of 0 or less means natural width; fit() then resizes the badge from its content on
     * every hit test and paint.
     */
    private final int givenW;
    /**
     * Fixed at construction; with alignRight a natural-width badge moves so its right edge stays
     * here.
     */
    private final int rightEdge;
    private String text;
    private Variant variant = Variant.PRIMARY;
    private boolean dot, bare, alignRight, showZero;
    private int max = DEFAULT_MAX; // count ceiling: above it, "max+"
    private int count = -1; // the number behind the text; -1 for plain text
    private boolean cut; // last paint had to cut the text
    private boolean pulse; // animate the moment the value changes
    /**
     * Any clock reading of 0 or more gives an age of at least PULSE_MS, so ring() draws nothing
     * until a real change.
     */
    private long changedAt = -PULSE_MS; // when the shown value last changed; -PULSE_MS idles the ring
    private IconArt icon;

    /** A badge showing {@code text}; null reads as empty. */
    public BadgeComponent(Box box, String text) {
        super(box);
        this.givenW = box.w();
        this.rightEdge = box.x() + box.w();
        this.text = text == null ? "" : text;
    }

    /** A badge with empty text. */
    public BadgeComponent(Box box) {
        this(box, "");
    }

    /** Sets the color role. Null is {@link Variant#PRIMARY}. */
    public BadgeComponent variant(Variant variant) {
        this.variant = variant == null ? Variant.PRIMARY : variant;
        return this;
    }

    /** Shows {@code text} instead of any count; null reads as empty. */
    public BadgeComponent text(String text) {
        String next = text == null ? "" : text;
        // Compared before the assignment, because the assignment overwrites the old text.
        final boolean differs = !next.equals(this.text);
        this.text = next;
        // Dropping the count means a former zero count no longer hides the badge, and the tooltip
        // no longer offers a count.
        this.count = -1;
        changed(differs);
        return this;
    }

    /**
     * Shows a multiplier as {@code xN}. Below 1000 it is rounded to tenths, and
     * a whole number drops its tenths (1.5 reads {@code x1.5}, 2 reads
     * {@code x2}); larger values compact through
     * {@link AmountFormat#compact(long)}. NaN and negatives read as 0. Replaces
     * any earlier text or count.
     *
     * @param factor the multiplier
     * @return this, for chaining
     */
    @Incubating
    public BadgeComponent multiplier(double factor) {
        // Math.max(0, NaN) is NaN, so NaN has to be caught before the clamp.
        final double v = Double.isNaN(factor) ? 0 : Math.max(0, factor);
        final String body;
        if (v < 1000) {
            // Example: 1.46 gives 15 tenths and reads "1.5"; 2.0 gives 20 tenths and reads "2";
            // 999.96 rounds to 10000 tenths and reads "1000".
            final long tenths = Math.round(v * 10);
            body = tenths % 10 == 0 ? Long.toString(tenths / 10) : (tenths / 10) + "." + (tenths % 10);
        } else {
            // Positive infinity clamps to Long.MAX_VALUE before the cast.
            body = AmountFormat.compact((long) Math.min(v, (double) Long.MAX_VALUE));
        }
        return text("x" + body);
    }

    /**
     * Animates changes: whenever the shown text or count changes, a ring
     * spawns off the badge and fades as it expands. Off by default.
     *
     * @param pulse whether value changes ring the badge
     * @return this, for chaining
     */
    @Incubating
    public BadgeComponent pulse(boolean pulse) {
        this.pulse = pulse;
        return this;
    }

    /** Starts the ring on a real change of a visible badge. */
    private void changed(boolean differs) {
        // The same clock that ring() reads, so the ring's age is measured in one time base.
        if (pulse && differs && !gone()) changedAt = Redraw.quietClock();
    }

    /** The shown text: the raw text, or the capped count once {@link #count} is set. */
    public String text() {
        return text;
    }

    /**
     * Shows a count: the number as text while it is at or under {@link #max},
     * {@code max+} beyond it. A zero count hides the badge unless
     * {@link #showZero} is set.
     *
     * @param count the number to show; negatives clamp to 0
     * @return this, for chaining
     */
    public BadgeComponent count(int count) {
        final int next = Math.max(0, count);
        final String shown = capped(next, max);
        // Both parts are checked. With max 99, a count going from 150 to 200 still reads "99+",
        // yet it counts as a change. After text("5"), count(5) shows the same text but replaces
        // the -1 count.
        final boolean differs = !shown.equals(text) || this.count != next;
        this.count = next;
        this.text = shown;
        changed(differs);
        return this;
    }

    /** The count last set by {@link #count}, or -1 while plain text shows. */
    public int count() {
        return count;
    }

    /**
     * Caps the shown count: counts above {@code max} show {@code max+}. A set
     * count is re-shown under the new cap.
     *
     * @param max the largest number shown (at least 1)
     * @return this, for chaining
     */
    public BadgeComponent max(int max) {
        this.max = Math.max(1, max);
        // A plain-text badge (count -1) keeps its text. Re-capping never starts the pulse ring.
        if (count >= 0) this.text = capped(count, this.max);
        return this;
    }

    /**
     * Renders a zero count rather than hiding the badge.
     *
     * @param showZero whether a zero count shows
     * @return this, for chaining
     */
    public BadgeComponent showZero(boolean showZero) {
        this.showZero = showZero;
        return this;
    }

    /**
     * Leads the content with a dot; with no text and no icon the badge is just
     * the dot.
     *
     * @param dot whether a dot shows
     * @return this, for chaining
     */
    public BadgeComponent dot(boolean dot) {
        this.dot = dot;
        return this;
    }

    /**
     * Adds an icon before the text, tinted with the badge's ink.
     *
     * @param icon the icon to draw, or null for none
     * @return this, for chaining
     */
    @Incubating
    public BadgeComponent icon(IconArt icon) {
        this.icon = icon;
        return this;
    }

    /**
     * Bare mode: no plate and no padding; the content keeps a readable ink.
     *
     * @param bare whether the plate is omitted
     * @return this, for chaining
     */
    public BadgeComponent bare(boolean bare) {
        this.bare = bare;
        return this;
    }

    /**
     * Right-anchors a natural-width badge: its right edge holds while the width
     * changes. No effect on a fixed-width badge.
     *
     * @param alignRight whether the right edge pins while the width changes
     * @return this, for chaining
     */
    public BadgeComponent alignRight(boolean alignRight) {
        this.alignRight = alignRight;
        return this;
    }

    @Override
    public BadgeComponent active(boolean active) {
        super.active(active);
        return this;
    }

    @Override
    public BadgeComponent tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    /** The badge text for {@code count} under a {@code max} ceiling. */
    public static String capped(int count, int max) {
        // Example: (150, 99) gives "99+"; (-3, 99) gives "0".
        return count > max ? max + "+" : Integer.toString(Math.max(0, count));
    }

    /** Whether the badge should not paint (zero count hidden, or nothing to show). */
    private boolean gone() {
        // Both hit testing and painting use this check. A hidden badge takes width 0 and draws no
        // ring.
        return (count == 0 && !showZero) || (text.isEmpty() && !dot && icon == null);
    }

    /**
     * The width a badge without a given width takes: 0 when hidden, a lone dot's
     * width, or the content plus padding on both sides.
     */
    public int naturalWidth() {
        if (gone()) return 0;
        if (text.isEmpty() && icon == null) {
            // This is a lone dot. With h = 11 and a plate: 4 + 2 * 3 = 10 wide. Bare, it is just
            // PAD, the same as DOT.
            return bare ? PAD : PAD + 2 * Math.max(1, (h - PAD) / 2);
        }
        // The measured width includes a trailing advance pixel, which is dropped here as it is in
        // render.
        final int words = text.isEmpty() ? 0 : TextMeasure.width(text) - 1;
        final int content = words + (dot ? DOT + DOT_GAP : 0)
            + (icon == null ? 0 : iconSide(h) + (text.isEmpty() ? 0 : ICON_GAP));
        return bare ? content : content + 2 * PAD;
    }

    /**
     * Recomputes the width from the current content when no width was given,
     * honoring {@link #alignRight}.
     */
    private void fit() {
        // Without this refit, a badge whose content changed would paint and hit-test at its old
        // width.
        if (givenW <= 0) {
            w = naturalWidth();
            if (alignRight) x = rightEdge - w;
        }
    }

    @Override
    public boolean isOver(double mx, double my) {
        // Refit first, so the hit area matches the current content even before the first paint.
        fit();
        return super.isOver(mx, my);
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        fit();
        // Reset on every paint, so a hidden or empty badge never keeps a stale cut-text tooltip.
        cut = false;
        if (gone() || w <= 0 || h <= 0) return;
        final Palette p = t.palette();
        final int face = faceOf(p, variant, active());
        final int under = FormLook.surface(p);
        // OUTLINE and bare badges get no filled plate. Their content uses bareInk, which is made
        // readable against the surface color.
        final boolean filled = variant != Variant.OUTLINE && !bare;
        final int ink = bare || variant == Variant.OUTLINE
            ? bareInk(p, variant, active(), under) : inkOn(p, face, active());
        // The spot uses the face color when filled or bare, and the ink otherwise.
        if (h < MIN_TEXT_H) {
            // Too short for text: a square spot, vertically centered.
            final int side = Math.min(w, h);
            t.frame().plate(d, p, x, y + (h - side) / 2, side, side,
                filled || bare ? face : ink, 0);
            return;
        }
        if (filled) t.frame().plate(d, p, x, y, w, h, face, 0);
        else if (!bare) t.frame().plate(d, p, x, y, w, h,
            0, Shapes.alpha(ink, 160));
        // Only filled plates ring, and the ring takes the face color.
        if (pulse && !bare && filled) ring(d, face);
        final int pad = bare ? 0 : PAD;
        int content = x + pad;
        if (dot) {
            final int dotInk = bare ? bareInk(p, variant, active(), under) : ink;
            // Only a plated lone dot centers; a bare lone dot stays at the left edge.
            if (text.isEmpty() && !bare) content = x + (w - DOT) / 2; // lone dot centers
            final int dotY = y + (h - DOT) / 2;
            t.frame().dot(d, p, content, dotY, DOT, dotInk, 0);
            content += DOT + DOT_GAP;
        }
        if (icon != null) {
            final int side = iconSide(h);
            ItemArt.fit(d, p, icon, content, y + (h - side) / 2, side, ink,
                active());
            content += side + ICON_GAP;
        }
        if (!text.isEmpty()) {
            final int room = x + w - pad - content;
            // The measured width includes a trailing advance pixel.
            cut = TextMeasure.width(text) - 1 > room;
            // Text that fits may use the trailing pixel; cut text is clipped to the room.
            if (room > 0) d.textFit(text, content,
                RowLook.textY(y, h) + textNudge(h), cut ? room : room + 1, ink);
        }
    }

    /**
     * The pulse ring: a square stroke that grows out from the badge and fades
     * over {@code PULSE_MS} after a change. Skipped under reduced motion.
     */
    private void ring(Draw d, int color) {
        if (reducedMotion()) return;
        final long age = Redraw.quietClock() - changedAt;
        // A negative age, with the clock behind changedAt, also draws nothing.
        if (age < 0 || age >= PULSE_MS) return;
        Redraw.ask(); // keep redrawing until the ring runs out
        final float t = age / (float) PULSE_MS;
        // Example: at t = 0 the reach is 1 and alpha 192; at t = 0.5 the reach is 2 and alpha 96;
        // near the end the reach is 3 and alpha is near 0.
        final int reach = 1 + Math.round(t * (PULSE_REACH - 1)); // grows as it fades
        final int a = Math.round(PULSE_ALPHA * (1 - t));
        final int ink = Shapes.alpha(color, a);
        // There are four one-pixel strips. The top and bottom rows span the full width, and the
        // side strips stop one pixel short of each, so no corner pixel is blended twice.
        d.fill(x - reach, y - reach, x + w + reach, y - reach + 1, ink);
        d.fill(x - reach, y + h + reach - 1, x + w + reach, y + h + reach, ink);
        d.fill(x - reach, y - reach + 1, x - reach + 1, y + h + reach - 1, ink);
        d.fill(x + w + reach - 1, y - reach + 1, x + w + reach, y + h + reach - 1, ink);
    }

    /** The icon's square side: the badge height minus a small inset. */
    private static int iconSide(int h) {
        // Example: h = 11 gives an 8-pixel icon.
        return Math.max(1, h - 3);
    }

    /** Odd heights push the text one pixel down. */
    private static int textNudge(int h) {
        return h % 2;
    }

    private static int faceOf(Palette p, Variant variant, boolean active) {
        // The disabled state overrides every variant.
        if (!active) return FormLook.disabledFace(p);
        return switch (variant) {
            case PRIMARY -> p.primary();
            case SECONDARY -> FormLook.quietFace(p);
            case OUTLINE -> 0;
            case GOOD -> p.good();
            case WARN -> p.warn();
            case BAD -> p.destructive();
        };
    }

    private static int inkOn(Palette p, int face, boolean active) {
        if (!active) return p.disabledText();
        return Ink.on(p, face);
    }

    /**
     * The ink for content with no plate behind it: the variant's color, made
     * readable against {@code under}.
     */
    private static int bareInk(Palette p, Variant variant, boolean active, int under) {
        if (!active) return p.disabledText();
        return switch (variant) {
            // Each colored variant is adjusted toward a 4.5:1 contrast against the surface behind
            // it.
            case PRIMARY -> Ink.readable(p, p.markInk(), under, 4.5);
            case SECONDARY, OUTLINE -> p.text();
            case GOOD -> Ink.readable(p, p.good(), under, 4.5);
            case WARN -> Ink.readable(p, p.warn(), under, 4.5);
            case BAD -> Ink.readable(p, p.bad(), under, 4.5);
        };
    }

    /**
     * Draws a capped count as a red corner badge whose top-right sits at
     * {@code (right, top)}. Nothing is drawn for counts of zero or less.
     *
     * @param d     the draw context
     * @param t     the theme
     * @param count the count to show, capped at 99
     * @param right the x of the badge's right edge
     * @param top   the y of the badge's top edge
     */
    public static void drawCount(Draw d, Theme t, int count, int right, int top) {
        // The cap is always DEFAULT_MAX here, whatever any instance's max is.
        if (count <= 0) return;
        drawLabel(d, t, capped(count, DEFAULT_MAX), right, top);
    }

    /**
     * As {@link #drawCount} for arbitrary corner labels. Nothing is drawn for a
     * null or empty label.
     *
     * @param label corner text
     */
    @Incubating
    public static void drawLabel(Draw d, Theme t, String label, int right, int top) {
        if (label == null || label.isEmpty()) return;
        final Palette p = t.palette();
        // Never narrower than HEIGHT, so a short label such as "5" gets at least a square plate.
        final int width = Math.max(HEIGHT, TextMeasure.width(label) - 1 + PAD);
        d.push(0.0F, 0.0F, 1.0F);
        d.nextLayer();
        // A one-pixel surface border, then the destructive plate inside it.
        t.frame().plate(d, p, right - width - 1, top - 1,
            width + 2, HEIGHT + 2, FormLook.surface(p), 0);
        t.frame().plate(d, p, right - width, top, width, HEIGHT, p.destructive(), 0);
        final int ink = inkOn(p, p.destructive(), true);
        final String s = label;
        // The + 2 offsets the centering. Example: width 11 with a text width of 7 starts the text
        // 3 pixels in.
        d.text(s, right - width + (width - TextMeasure.width(s) + 2) / 2, top + 2, ink);
        d.pop();
    }

    /** Set tooltip lines first, else the full text when cut, else the exact count above the cap. */
    @Override
    public List<String> tooltipAt(double mx, double my) {
        // isOver refits, so the tooltip tracks the current content.
        if (!isOver(mx, my)) return null;
        if (tooltipLines() != null) return tooltipLines();
        // cut comes from the last paint.
        if (cut) return List.of(text);
        // A plain-text badge has count -1, which never exceeds max (max is at least 1).
        return count > max ? List.of(Integer.toString(count)) : null;
    }
}
