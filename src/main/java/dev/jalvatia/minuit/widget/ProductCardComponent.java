package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.List;
import java.util.function.Consumer;

/**
 * A sellable entry: a {@link CardComponent card} whose media frame carries the item art, with the product name as its
 * title and a footer row led by the {@link PriceTag} price and an optional primary buy button.
 *
 * <p>When the product runs at a {@link Product#onSale() sale price} a badge in the media frame's upper-left corner
 * shows the percent off ("-45%"). A sold-out product (a stock of 0) shows a "Sold out" badge instead, softens its
 * price and disables its buy button. A product carrying a stock number shows an "N left" subtitle; otherwise the
 * subtitle is its category. When the balance cannot cover the price the buy button is disabled and its tooltip tells
 * how much is missing.
 *
 * <p>Example:
 *
 * <pre>{@code
 * ProductCardComponent card = new ProductCardComponent(cardBox, fireballScroll, currency)
 *         .balance(player.gems())
 *         .onBuy("Buy", p -> buy(p.id()));
 * }</pre>
 *
 * @see PriceTag
 * @see Product
 */
@Incubating
public class ProductCardComponent extends CardComponent {

    /** The card media frame's height in pixels. */
    public static final int MEDIA_H = 36;

    /** The badge's inset from the media frame's top-left corner. */
    private static final int BADGE_INSET = 2;

    private final Currency currency;
    private final BadgeComponent badge = new BadgeComponent(new Box("badge", 0, 0, 0, 11));
    private Product product;
    /**
     * With Long.MAX_VALUE no unit price can exceed the balance, so the card reads AVAILABLE until
     * a balance is set.
     */
    private long balance = Long.MAX_VALUE;
    private ButtonComponent buy;
    private Words words;
    /**
     * Recorded on each render for footerLeadH; null before the first render.
     */
    private Theme lastTheme;

    /**
     * A product card priced in {@code currency}.
     *
     * @param box the slot to draw in
     * @param product the entry to show
     * @param currency the shop's pricing unit
     */
    public ProductCardComponent(Box box, Product product, Currency currency) {
        super(box);
        // A null currency becomes a nameless, iconless one, so later calls need no null check.
        this.currency = currency == null ? Currency.of("", null) : currency;
        lift(false);
        product(product);
    }

    /**
     * Show another entry; a null product draws blank.
     *
     * @param product the entry
     * @return this
     */
    public ProductCardComponent product(Product product) {
        // A null product becomes a blank, free, unlimited entry. The picture is always replaced, so
        // a product without art leaves no earlier art behind.
        this.product = product == null ? Product.of("", "", null, 0) : product;
        title(this.product.name());
        picture(this.product.picture(), MEDIA_H);
        return this;
    }

    /**
     * Add the primary buy button; its action receives the product when pressed while the card is
     * {@link State#AVAILABLE available}.
     *
     * @param label the button label (caller-translated)
     * @param onBuy called with the product
     * @return this
     */
    public ProductCardComponent onBuy(String label, Consumer<Product> onBuy) {
        footerButton(label, ButtonComponent.Role.PRIMARY, () -> {
            // The state is checked again at press time, so a balance or stock change since the
            // last frame still blocks the buy.
            if (onBuy != null && state() == State.AVAILABLE) {
                onBuy.accept(product);
            }
        });
        // The button footerButton just appended is the last one. Each call adds another button,
        // and only the newest is gated by state.
        buy = buttons().get(buttons().size() - 1);
        return this;
    }

    /**
     * Disable the buy whenever this balance cannot cover the price. The default balance is unlimited, so an
     * unfiltered card never blocks.
     *
     * @param balance the balance in the same units as the price
     * @return this
     */
    public ProductCardComponent balance(long balance) {
        this.balance = balance;
        return this;
    }

    /** Takes the wording the card's labels resolve against. */
    @Override
    void words(Words words) {
        this.words = words;
    }

    /**
     * @return the entry on this card
     */
    public Product product() {
        return product;
    }

    /**
     * The gating state behind how the card and its buy read. {@link State#SOLD_OUT} when the stock hit 0;
     * {@link State#NOT_ENOUGH_FUNDS} when the charged price exceeds the balance passed with {@link #balance(long)}.
     * Sold-out wins both.
     *
     * @return the current gating state
     */
    public State state() {
        if (product.soldOut()) {
            return State.SOLD_OUT;
        }
        // The charged (sale) price is what is compared. A price equal to the balance is
        // affordable.
        return product.unitPrice() > balance ? State.NOT_ENOUGH_FUNDS : State.AVAILABLE;
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        lastTheme = t;
        State state = state();

        // Refreshed every frame so stock changes show without rebuilding the card.
        subtitle(stockLine());

        // The buy button is only active when available; its tooltip names the missing amount when funds are short.
        if (buy != null) {
            // Set before super.render so the button draws with this frame's state. The tooltip is
            // cleared with null when funds are not short.
            footerButtonActive(buttons().indexOf(buy), state == State.AVAILABLE);
            buy.tooltip(state == State.NOT_ENOUGH_FUNDS ? List.of(shortLine()) : null);
        }

        super.render(d, t, mx, my, hovered);
        // Drawn after the card so the badge sits over the art.
        drawBadge(d, t, mx, my, state);
    }

    /**
     * Draws the corner badge over the art on its own layer, inset from the media frame's top-left corner. Sold out
     * wins the corner over the sale percent.
     *
     * @param d the drawing surface
     * @param t the ambient theme
     * @param mx the cursor x in pixels
     * @param my the cursor y in pixels
     * @param state the current gating state
     */
    private void drawBadge(Draw d, Theme t, int mx, int my, State state) {
        String text;
        BadgeComponent.Variant variant;
        if (state == State.SOLD_OUT) {
            text = text(null, words, "minuit.shop.sold_out", "Sold out");
            variant = BadgeComponent.Variant.SECONDARY;
        } else if (product.onSale()) {
            // The floor of 1 keeps a discount under one percent from reading "-0%".
            text = "-" + Math.max(1, product.salePercent()) + "%";
            variant = BadgeComponent.Variant.BAD;
        } else {
            return;
        }
        // Skip the badge when the media frame is too short to hold it.
        Box media = mediaBox();
        // 15 is the badge's height of 11 plus the two-pixel inset above and below.
        if (media.h() < 15) {
            return;
        }
        badge.text(text)
                .variant(variant)
                .active(active());
        badge.x = media.x() + BADGE_INSET;
        badge.y = media.y() + BADGE_INSET;
        // Each push must be matched by the pop below, or later drawing inherits the offset.
        d.push(0f, 0f, 1f);      // lift the badge above the card's art
        d.nextLayer();
        badge.draw(d, t, mx, my, delta);
        d.pop();
    }

    /**
     * The in-card stock line: "N left" when the product carries a count, its category otherwise (nothing for an
     * uncategorized product). A sold-out card shows nothing here.
     *
     * @return the subtitle text
     */
    private String stockLine() {
        if (product.soldOut()) {
            // Empty because the corner badge already says sold out.
            return "";
        }
        if (!product.limited()) {
            return product.category().isEmpty() ? "" : product.category();
        }
        return ShopWords.left(words, product.stock());
    }

    /** The unaffordable-hover line: how much currency is missing for the price. */
    private String shortLine() {
        // Only shown when NOT_ENOUGH_FUNDS holds, so the difference is positive. For example, a
        // price of 25 against a balance of 10 reads as 15 missing.
        return ShopWords.missing(words, currency, product.unitPrice() - balance);
    }

    @Override
    int footerLeadH() {
        return PriceTag.height(lastTheme, currency);
    }

    @Override
    void drawFooterLead(Draw d, Theme t, int left, int top, int room, int barH, int soft) {
        Palette p = t.palette();
        // The surface is forced opaque so the contrast check below runs against a solid color.
        int under = p.surface() | 0xFF000000;
        int ink;
        // Inactive always wins. state() already puts sold-out ahead of short funds, so the two
        // later branches never overlap.
        if (!active()) {
            ink = p.disabledText();
        } else if (state() == State.NOT_ENOUGH_FUNDS) {
            ink = Ink.readable(p, p.bad(), under, 4.5);
        } else if (state() == State.SOLD_OUT) {
            ink = soft;           // the corner badge already says sold out; the price quiets
        } else {
            ink = Ink.on(p, under);
        }
        int faint = active() ? p.textFaint() : p.disabledText();
        PriceTag.product(d, t, currency, product, left, top, barH, ink, faint);
    }

    /**
     * A product card's gating state behind {@link #state()} and the render's read of it.
     *
     * @see ProductCardComponent#state()
     */
    public enum State {
        /** Buyable: in stock and covered by the balance. */
        AVAILABLE,
        /** The stock hit 0; nothing buys no matter the balance. */
        SOLD_OUT,
        /** The charged price exceeds the balance; the buy is disabled. */
        NOT_ENOUGH_FUNDS
    }
}
