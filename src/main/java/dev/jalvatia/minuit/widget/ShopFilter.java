package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * How a shop's products are narrowed and ordered. The filter is plain state, consulted when the products
 * are shown.
 */
@Incubating
public final class ShopFilter {
    /** How a filtered row is ordered. */
    public enum Sort { FEATURED, PRICE_UP, PRICE_DOWN, NAME }

    private String query = "";
    private Sort sort = Sort.FEATURED;
    private boolean inStockOnly;
    private boolean affordableOnly;

    /** @return {@code this}, for chaining */
    @Incubating
    public ShopFilter query(String query) { this.query = query; return this; }

    @Incubating
    public String query() { return query; }

    /** @return {@code this}, for chaining */
    @Incubating
    public ShopFilter sort(Sort sort) { this.sort = sort; return this; }

    @Incubating
    public Sort sort() { return sort; }

    /** @return {@code this}, for chaining */
    @Incubating
    public ShopFilter inStockOnly(boolean inStockOnly) { this.inStockOnly = inStockOnly; return this; }

    @Incubating
    public boolean inStockOnly() { return inStockOnly; }

    /** @return {@code this}, for chaining */
    @Incubating
    public ShopFilter affordableOnly(boolean affordableOnly) { this.affordableOnly = affordableOnly; return this; }

    @Incubating
    public boolean affordableOnly() { return affordableOnly; }

    /** Is anything other than "show it all, as designed" in force? */
    public boolean active() {
        // A query of only spaces counts as no query.
        return !query.isBlank() || sort != Sort.FEATURED || inStockOnly || affordableOnly;
    }

    /**
     * The products this filter lets through, in display order.
     *
     * <p>Every word of the query has to appear, in the name or its category, so "ash oak" finds ashen oak and
     * not everything that is oak.</p>
     *
     * @param balance what affordability is measured against
     */
    public List<Product> apply(List<Product> products, long balance) {
        // An empty or blank query splits to a single empty word. Every haystack contains the empty
        // string, so that query keeps every product.
        String[] words = query.toLowerCase(Locale.ROOT).trim().split(" +");
        List<Product> kept = new ArrayList<>();
        for (Product p : products) {
            // && binds tighter than ||. A price equal to the balance still counts as affordable.
            if (inStockOnly && p.soldOut() || affordableOnly && p.unitPrice() > balance) continue;
            // The space between name and category keeps a query word from matching across the end
            // of the name and the start of the category, since query words never contain spaces.
            String haystack = (p.name() + " " + p.category()).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) all &= haystack.contains(w);
            if (all) kept.add(p);
        }
        switch (sort) {
            // List.sort is stable, so products with equal prices keep their featured order.
            case PRICE_UP -> kept.sort(Comparator.comparingLong(Product::unitPrice));
            case PRICE_DOWN -> kept.sort(Comparator.comparingLong(Product::unitPrice).reversed());
            case NAME -> kept.sort(Comparator.comparing(Product::name, String.CASE_INSENSITIVE_ORDER));
            case FEATURED -> { /* keep the given order */ }
        }
        return kept;
    }
}
