package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.draw.Picture;

/**
 * A single shop entry: {@code id} is the stable key the caller buys by, {@code name} is the bold card title,
 * {@code picture} is its item art and {@code price} its {@link Currency} cost.
 *
 * <p>The two optional marks are encoded in sentinel values so the common product stays a one-line construction
 * through the {@code of} factory, with {@code sale}, {@code stock} and {@code category} turning marks on:
 *
 * <pre>{@code
 * Product scroll = Product.of("scroll", "Fireball Scroll", picture, 25)
 *         .sale(15)
 *         .stock(40);
 * }</pre>
 *
 * <p>{@code salePrice} is a real cheaper price ({@code >= 0} and below {@code price}, otherwise {@link #NO_SALE});
 * {@code stock} is the units left ({@code >= 0} runs to sold-out at zero, {@link #UNLIMITED} (the default) never
 * does).
 *
 * @param id the stable key given back to the buyer
 * @param name the bold title
 * @param picture the product art, or {@code null} for a blank art slot
 * @param price the full price in {@link Currency} units (negative clamps to free)
 * @param salePrice the discounted price, or {@link #NO_SALE}
 * @param stock the units left, or {@link #UNLIMITED}
 * @param category the grouping name this product sorts under (blank for none)
 */
public record Product(String id, String name, Picture picture, long price, long salePrice, int stock,
                      String category) {

    /** The stock value for a product nobody counts; it never sells out. */
    public static final int UNLIMITED = -1;

    /** The sale-price value for a product at its full price. */
    public static final long NO_SALE = -1L;

    /**
     * Every path, including of and the copy methods, goes through this normalization. That is why
     * the sentinel checks below hold.
     */
    public Product {
        id = id == null ? "" : id;
        name = name == null ? "" : name;
        category = category == null ? "" : category;
        // The price is clamped before the sale check, so the sale price is compared against a
        // price of zero or more.
        price = Math.max(0, price);
        // A sale that is not strictly below the price is dropped. A free product therefore can
        // never be on sale.
        salePrice = salePrice < 0 || salePrice >= price ? NO_SALE : salePrice;
        // Every negative stock collapses to UNLIMITED, so limited() and soldOut() only ever see -1
        // or a real count.
        stock = stock < 0 ? UNLIMITED : stock;
    }

    /**
     * A product with no sale and unlimited stock, grouped under no category.
     *
     * @param id the stable key
     * @param name the bold title
     * @param picture the product art, or {@code null}
     * @param price the full price in currency units
     * @return the product
     */
    public static Product of(String id, String name, Picture picture, long price) {
        return new Product(id, name, picture, price, NO_SALE, UNLIMITED, "");
    }

    /**
     * The product at a sale price. A sale price that is negative or not below the full price leaves it at full price.
     *
     * @param salePrice the discounted price
     * @return the product with the sale applied
     */
    public Product sale(long salePrice) {
        // Rebuilding through the constructor re-applies the sale rule against this product's
        // price.
        return new Product(id, name, picture, price, salePrice, stock, category);
    }

    /**
     * The product with a known stock: it runs to sold-out at zero; a negative stock means unlimited.
     *
     * @param stock the units left
     * @return the product with the stock applied
     */
    public Product stock(int stock) {
        return new Product(id, name, picture, price, salePrice, stock, category);
    }

    /**
     * Group this product under a category.
     *
     * @param category the grouping name
     * @return the product under that category
     */
    public Product category(String category) {
        return new Product(id, name, picture, price, salePrice, stock, category);
    }

    /**
     * Whether this product runs at a {@link #salePrice() sale price}.
     *
     * @return whether it is on sale
     */
    public boolean onSale() {
        return salePrice != NO_SALE;
    }

    /**
     * The price actually charged: the sale price while on sale, the full price otherwise.
     *
     * @return the charged price
     */
    public long unitPrice() {
        return onSale() ? salePrice : price;
    }

    /**
     * Whether this product is out of units.
     *
     * @return whether it is sold out
     */
    public boolean soldOut() {
        // Only an exact zero counts as sold out; UNLIMITED (-1) never does.
        return stock == 0;
    }

    /**
     * Whether this product carries a unit count, and so can run dry.
     *
     * @return whether this product carries a stock number
     */
    public boolean limited() {
        return stock != UNLIMITED;
    }

    /**
     * The whole-number discount in percent; very large prices are divided first so the product cannot overflow.
     *
     * @return the percent off, 0 when not on sale
     */
    public int salePercent() {
        // The zero-price guard prevents division by zero.
        if (!onSale() || price == 0) {
            return 0;
        }
        long cut = price - salePrice;
        // The result truncates: price 200 on sale at 110 gives 45, and 1 off 3 gives 33. Above
        // Long.MAX_VALUE / 100, cut * 100 could overflow, so price is divided by 100 first at the
        // cost of precision.
        return (int) (price <= Long.MAX_VALUE / 100 ? cut * 100 / price : cut / (price / 100));
    }
}
