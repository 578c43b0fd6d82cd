package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.Picture;

/**
 * The toast a purchase raises: {@link ShopWords} for the line, one {@link ToastSpec} for the toast, under
 * {@link #KEY}.
 */
@Incubating
public final class ShopToast {
    /** The key a purchase toast is reported under. */
    public static final String KEY = "minuit.shop.bought";

    private ShopToast() {
    }

    /**
     * The toast for one product bought {@code quantity} of at the shelf price, priced in {@code currency}.
     *
     * @param words    wording; may be {@code null} for the built-in English
     * @param title    the toast's heading
     * @param product  what was bought
     * @param quantity how many
     * @see Product#picture()
     */
    public static ToastSpec bought(
            Words words, String title, Product product, int quantity, Currency currency) {
        // The price goes through Cart.lineTotal, so a single purchase is priced the same way a
        // cart line is.
        String total = currency.text(Cart.lineTotal(new Cart.Line(product, quantity)));
        String body = ShopWords.bought(words, quantity, product.name(), total, currency.name());
        return ToastSpec.of(title, body).icon(iconOf(product)).key(KEY);
    }

    /**
     * The toast for a cart just bought: the line naming the one product when there is only one, a running
     * count when there are several.
     *
     * @see Cart#total()
     */
    public static ToastSpec bought(
            Words words, String title, Cart cart, Currency currency) {
        // A one-line cart takes the single-product path so the toast names the product. An empty
        // cart falls through with no icon.
        if (cart.lines().size() == 1) {
            Cart.Line line = cart.lines().get(0);
            return bought(words, title, line.product(), line.quantity(), currency);
        }
        String body = ShopWords.boughtMany(words, cart.count(), currency.text(cart.total()), currency.name());
        return ToastSpec.of(title, body)
                .icon(cart.isEmpty() ? null : iconOf(cart.lines().get(0).product()))
                .key(KEY);
    }

    private static IconArt iconOf(Product product) {
        Picture picture = product.picture();
        // A product with no picture gives a toast with no icon.
        return picture == null ? null : picture.art();
    }
}
