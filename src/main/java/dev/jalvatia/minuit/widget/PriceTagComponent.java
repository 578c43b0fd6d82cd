package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.AmountFormat;
import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.List;
import java.util.function.LongFunction;

/**
 * A bare price mark: the {@link Currency} icon followed by the number, drawn wherever it is wanted with no card and
 * no buttons.
 *
 * <p>The number is fit to its width with {@link Draw#textShrink}, down to a floor size. The icon is at its real size,
 * never stretched. The full grouped amount shows in a tooltip whenever it differs from the drawn number.
 *
 * <p>Example:
 *
 * <pre>{@code
 * new PriceTagComponent(new Box("price", 0, 0, 52, 7), 12_500).currency(Currency.of("Shards", Icon.STAR));
 * }</pre>
 *
 * @see PriceTag
 * @see Currency
 */
@Incubating
public class PriceTagComponent extends BaseComponent {

    /** The smallest number size allowed when shrinking to fit. */
    private static final float FLOOR = 0.5f;

    private long amount;
    private Currency currency;
    private int tint;
    private boolean alignRight;
    /**
     * Never null, because the format setter swaps a null argument back to this default.
     */
    private LongFunction<String> format = AmountFormat::compact;

    /**
     * A price tag showing {@code amount}.
     *
     * @param box the slot to draw in
     * @param amount the amount to show
     */
    public PriceTagComponent(Box box, long amount) {
        super(box);
        this.amount = amount;
    }

    /**
     * Show a different amount; the tag redraws on the next frame.
     *
     * @param amount the amount
     * @return this
     */
    public PriceTagComponent amount(long amount) {
        this.amount = amount;
        return this;
    }

    /**
     * @return the shown amount
     */
    public long amount() {
        return amount;
    }

    /**
     * The currency whose icon leads the number.
     *
     * @param currency the currency
     * @return this
     */
    public PriceTagComponent currency(Currency currency) {
        this.currency = currency;
        return this;
    }

    /**
     * Override the ink with an ARGB color; {@code 0} (the default) uses the palette's value ink.
     *
     * @param tint the color, or {@code 0} to follow the palette
     * @return this
     */
    public PriceTagComponent tint(int tint) {
        this.tint = tint;
        return this;
    }

    /**
     * The number formatter; defaults to {@link AmountFormat#compact}. Affects the drawn number and the tooltip check
     * alike, so a grouped override keeps the tip quiet.
     *
     * @param format the amount-to-text formatter, or {@code null} for the default
     * @return this
     */
    public PriceTagComponent format(LongFunction<String> format) {
        this.format = format == null ? AmountFormat::compact : format;
        return this;
    }

    /**
     * Hug the right edge instead of filling from the left: the icon and number right-align against the box, with any
     * slack falling leftward (handy for columns of amounts).
     *
     * @param alignRight whether to right-align
     * @return this
     */
    public PriceTagComponent alignRight(boolean alignRight) {
        this.alignRight = alignRight;
        return this;
    }

    /**
     * Hover lines that replace the default full-amount tooltip.
     *
     * @param lines the lines
     * @return this
     */
    @Override
    public PriceTagComponent tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    // === Measure ===

    /**
     * The unclamped single-line width: icon (with its gap) plus the formatted number at full size.
     *
     * @param t the ambient theme (the icon's mark size)
     * @return the width this tag prefers
     */
    public int naturalWidth(Theme t) {
        // Measured text width minus its one-pixel trailing letter gap, clamped at zero so an empty
        // formatted string adds nothing. Kept in step with render so the preferred width matches
        // what is drawn.
        return iconWidth(t) + Math.max(0, TextMeasure.width(format.apply(amount)) - 1);
    }

    private int iconWidth(Theme t) {
        // The icon's own width plus a two-pixel gap before the number; a tag without a currency
        // gives the whole width to the number.
        return currency == null ? 0 : currency.icon(t).width() + 2;
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        if (w <= 0 || h <= 0) {
            return;
        }
        Palette p = t.palette();
        // A tint of 0 means "follow the palette", so fully transparent black cannot be pinned as a
        // tint.
        int base = tint == 0 ? p.valueInk() : tint;
        // Active ink is adjusted to a 4.5 contrast ratio against the form surface; an inactive tag
        // always uses the disabled text color.
        int ink = active() ? Ink.readable(p, base, FormLook.surface(p), 4.5) : p.disabledText();
        String text = format.apply(amount);
        IconArt icon = currency == null ? null : currency.icon(t);
        int iconW = icon == null ? 0 : icon.width() + 2;
        int room = w - iconW;
        // When the icon and its gap take the whole width, nothing is drawn, not even the icon.
        if (room < 1) {
            return;
        }
        // the trailing letter gap is dropped from the measured width
        int textW = Math.min(Math.max(0, d.width(text) - 1), room);
        // Right-aligned, the group ends at the box edge. With w = 52, an icon of 7 (iconW 9) and
        // textW 20, left is x + 23. Left-aligned it starts at x and the number gets all the
        // remaining room.
        int left = alignRight ? x + w - iconW - textW : x;
        if (icon != null) {
            icon.draw(d, left, y + (h - icon.height()) / 2, ink, 1f);
        }
        // The +1 gives back the trailing gap dropped from textW. Right-aligned, the number is
        // boxed to its own width so it hugs the edge; otherwise it may use the whole room.
        d.textShrink(text, left + iconW, y, (alignRight ? textW : room) + 1, h, FLOOR, ink);
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        if (!isOver(mx, my)) {
            return null;
        }
        // Explicit tooltip lines always win over the full-amount tip.
        if (tooltipLines() != null) {
            return tooltipLines();
        }
        String full = Currency.grouped(amount);
        // No tip when the drawn text already equals the grouped amount, so a grouping formatter
        // never shows a redundant tip.
        if (full.equals(format.apply(amount))) {
            return null;
        }
        String name = currency == null ? "" : currency.name();
        // The currency name follows the amount after a space, but only when it is non-empty.
        return List.of(name.isEmpty() ? full : full + " " + name);
    }
}
