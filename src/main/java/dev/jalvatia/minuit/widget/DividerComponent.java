package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

/**
 * A thin horizontal rule, optionally with a centred label that breaks the line. The rule
 * uses the palette's {@code textFaint} (or {@code disabled} when inactive), softened by
 * {@link #RULE_ALPHA}.
 */
public class DividerComponent extends BaseComponent {
    /** Fixed rule height. */
    public static final int HEIGHT = 9;

    /** Dash and gap for the dashed rule. */
    private static final int DASH = 3;
    private static final int GAP = 2;
    /** Breathing space on each side of a label before the line resumes. */
    public static final int LABEL_GAP = 4;
    /** The rule softens to ~69% so it separates without shouting. */
    private static final int RULE_ALPHA = 176;

    private String label;
    private boolean dashed;
    private boolean ornament;

    /**
     * An ornamented divider: with no label it centres a small diamond on the rule instead
     * of a bare hairline. A labelled divider ignores it. Opt-in so the stock hairline rule
     * is unchanged.
     */
    @Incubating
    public DividerComponent ornament(boolean ornament) {
        this.ornament = ornament;
        return this;
    }

    public DividerComponent(Box box, String label) {
        super(box);
        // A null label becomes "" so render can call isEmpty() without a null check.
        this.label = label == null ? "" : label;
    }

    public DividerComponent(Box box) {
        this(box, "");
    }

    /** Set the centre label; empty/{@code null} draws a plain unbroken rule. */
    public DividerComponent label(String label) {
        this.label = label == null ? "" : label;
        return this;
    }

    public String label() {
        return label;
    }

    /** Draw the rule as small dashes instead of a solid line. */
    public DividerComponent dashed(boolean dashed) {
        this.dashed = dashed;
        return this;
    }

    /** Hover info for the rule. Chainable, like every other control. */
    public DividerComponent tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        if (w <= 0 || h <= 0) {
            return;
        }
        Palette p = t.palette();
        int rule = Shapes.alpha(active() ? p.textFaint() : p.disabled(), RULE_ALPHA);
        int lineY = y + h / 2;
        // The diamond appears only on an unlabelled divider, so a label always wins over the
        // ornament.
        if (label.isEmpty() && ornament) {
            // Ornamented bare divider: a small diamond on the rule.
            int cx = x + w / 2;
            int mark = active() ? p.markInk() : p.disabled();
            // Rows r = -2..2 use half = 2 - |r|, so the row widths are 1, 3, 5, 3 and 1 pixels,
            // which makes a 5x5 diamond centred on (cx, lineY).
            for (int r = -2; r <= 2; r++) {
                int half = 2 - Math.abs(r);
                d.fill(cx - half, lineY + r, cx + half + 1, lineY + r + 1, mark);
            }
            // The diamond spans cx-2..cx+2. The rules end before cx-5 and start at cx+6, which
            // leaves an equal 3-pixel gap on each side.
            line(d, x, cx - 5, lineY, rule, dashed); // the rule resumes either side of the
            line(d, cx + 6, x + w, lineY, rule, dashed); // diamond
            return;
        }
        if (label.isEmpty()) {
            line(d, x, x + w, lineY, rule, dashed);
            return;
        }
        // Centre the label (ellipsized so it never outruns the rule) on a gap, so the line
        // breaks around it.
        int room = Math.max(0, w - LABEL_GAP * 2);
        String shown = d.ellipsize(label, room);
        // width() counts a trailing advance that paints nothing; centre the ink by its
        // painted extent.
        int textW = Math.max(0, d.width(shown) - 1);
        int left = x + (w - textW) / 2;
        int ink = active() ? p.textSoft() : p.disabledText(); // soft: a header, not loud.
        d.text(shown, left, RowLook.textY(y, h) + (h % 2), ink); // +1 on odd heights.
        // When the label nearly fills the box, either segment can be empty or reversed, and line()
        // then draws nothing.
        line(d, x, left - LABEL_GAP, lineY, rule, dashed);
        line(d, left + textW + LABEL_GAP, x + w, lineY, rule, dashed);
    }

    /** A horizontal rule from {@code from} to {@code to} at row {@code at}, solid or dashed. */
    public static void line(Draw d, int from, int to, int at, int color, boolean dashed) {
        // An empty or reversed span draws nothing. Callers rely on this for segments squeezed out
        // by a label or diamond.
        if (to <= from) {
            return;
        }
        if (!dashed) {
            d.fill(from, at, to, at + 1, color);
            return;
        }
        // Dashes repeat every DASH + GAP = 5 pixels, and the last one is clipped at to. For
        // example, 0..12 fills 0-3, 5-8 and 10-12.
        for (int dx = from; dx < to; dx += DASH + GAP) {
            d.fill(dx, at, Math.min(dx + DASH, to), at + 1, color);
        }
    }
}
