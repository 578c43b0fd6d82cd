package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Words;

/**
 * The shop's words, kept in one place.
 *
 * <p>Every string goes through {@link Words} with a built-in English default, so a game with no
 * translation wired still reads.
 */
final class ShopWords {
    private ShopWords() {
    }

    /** How much is missing for a purchase, e.g. "250 gold missing". */
    static String missing(Words words, Currency currency, long amount) {
        return withArgs(words, "minuit.shop.short",
                currency.text(amount) + " " + currency.name() + " missing",
                currency.text(amount), currency.name());
    }

    /** "2 left" beside a scarce item. */
    static String left(Words words, int stock) {
        return withArgs(words, "minuit.shop.left", stock + " left", stock);
    }

    /** The stock line: "Stock 3". */
    static String stock(Words words, int stock) {
        return withArgs(words, "minuit.shop.stock", "Stock " + stock, stock);
    }

    /** A button label naming how many a tap adds, after {@code key}: "key Add 3". */
    static String add(Words words, String key, int count) {
        // The key prefix stays outside the translated part, so translations only word the "Add n"
        // text.
        return key + " " + withArgs(words, "minuit.shop.add_n", "Add " + count, count);
    }

    /**
     * The confirmation a purchase raises, in the shop's own words.
     *
     * @param total the spend, already formatted, without the currency name
     * @see ToastSpec
     */
    static String bought(Words words, int quantity, String name, String total, String currency) {
        return withArgs(words, "minuit.shop.bought",
                (quantity + " x " + name + ", " + total + " " + currency).trim(),
                quantity, name, total, currency);
    }

    /**
     * The confirmation for a cart of several lines, which cannot name one product.
     *
     * @param total    already formatted, without the currency name
     * @param currency the currency's name
     */
    static String boughtMany(
            Words words, int count, String total, String currency) {
        return withArgs(words, "minuit.shop.bought.many",
                (count + " items, " + total + " " + currency).trim(),
                count, total, currency);
    }

    private static String withArgs(Words words, String key, String english, Object... args) {
        if (words != null) {
            String found = words.get(key, args);
            // Words returns the key itself when it has no entry. That counts as missing, and the
            // English default is used instead; the default ignores args.
            if (!found.equals(key)) return found;
        }
        return english;
    }
}
