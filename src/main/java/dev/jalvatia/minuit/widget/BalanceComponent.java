package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

/**
 * A balance in a well: a {@link PriceTag} amount, followed by the cost of the
 * next spend when one is set. The amount inks in the bad color when it does
 * not cover the cost.
 */
@Incubating
public class BalanceComponent extends BaseComponent {
    private static final int PAD = 4;
    private static final int GAP = 4;
    private final Currency currency;
    private final int fixedW, right;
    private long amount;
    private long cost;
    private boolean alignRight;

    public BalanceComponent(Box box, Currency currency) {
        super(box);
        // An empty currency is used instead of null, so PriceTag and costText always have one.
        this.currency = currency == null ? Currency.of("", null) : currency;
        // A width of 0 or less means natural width, recomputed on every paint.
        this.fixedW = box.w();
        this.right = box.x() + box.w();
    }

    /** The balance shown. */
    public BalanceComponent amount(long amount) {
        this.amount = amount;
        return this;
    }

    /** The cost of the next spend; negatives clamp to 0. Zero shows no cost. */
    public BalanceComponent cost(long cost) {
        this.cost = Math.max(0, cost);
        return this;
    }

    /** Right-anchors a natural-width balance so its right edge holds while the width changes. */
    public BalanceComponent alignRight(boolean alignRight) {
        this.alignRight = alignRight;
        return this;
    }

    public long amount() {
        return amount;
    }

    /** Whether the balance covers the cost (a zero cost is covered by any non-negative balance). */
    public boolean covers() {
        // A negative balance is not covered, even with a zero cost.
        return cost <= amount;
    }

    public int naturalWidth(Theme t) {
        int w = PAD + PriceTag.width(t, currency, amount) + PAD;
        // The cost is measured without its trailing advance pixel. A zero cost adds neither the
        // gap nor the text.
        if (cost > 0) w += GAP + TextMeasure.width(costText()) - 1;
        return w;
    }

    private String costText() {
        return "-" + currency.text(cost);
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        // The width updates only at paint time; there is no refit before hit testing.
        if (fixedW <= 0) {
            w = naturalWidth(t);
            if (alignRight) x = right - w;
        }
        if (w <= 0 || h <= 0) return;
        final Palette p = t.palette();
        t.frame().well(d, p, x, y, w, h, false);
        // Forced opaque, so the contrast checks compare against a solid color.
        final int under = p.well() | 0xFF000000;
        final int ink = !active() ? p.disabledText() : !covers()
            ? Ink.readable(p, p.bad(), under, 4.5) : Ink.on(p, under);
        // The price band never exceeds the well's height.
        final int band = Math.min(h, PriceTag.height(t, currency));
        final int top = y + (h - band) / 2;
        // Clipped to the well, so a fixed width too narrow for the amount and cost cuts them off
        // at its edge.
        d.scissor(x, y, x + w, y + h);
        final int drawn = PriceTag.draw(d, t, currency, amount, x + PAD, top, band, ink);
        if (cost > 0) {
            final int soft = active() ? Ink.soft(p, under) : p.disabledText();
            // The cost follows the amount in soft ink, centered in the band.
            d.text(costText(), x + PAD + drawn + GAP, top + (band - 8) / 2 + 1, soft);
        }
        d.endScissor();
    }
}
