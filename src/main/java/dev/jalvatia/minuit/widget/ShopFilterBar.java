package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.Words;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The strip above a shop's categories: a search field, a sort order, and the two yes-or-no narrowings,
 * built once and configuring the {@link ShopFilter} it is handed.
 */
@Incubating
public final class ShopFilterBar {
    /** Height of the search field and the sort dropdown. */
    public static final int FIELD_H = 18;

    /** Height of each narrowing switch. */
    public static final int SWITCH_H = 16;

    /** Gap between the controls of the strip. */
    public static final int GAP = 4;

    /** Widest the sort dropdown may grow. */
    private static final int SORT_W = 112;

    private ShopFilterBar() {
    }

    /** Height of the whole strip: the field row, a gap and the switch row. */
    public static int height() {
        return FIELD_H + GAP + SWITCH_H;
    }

    /**
     * Place the search field, the sort dropdown and the two narrowing switches into the four corners of a
     * column {@code w} wide at {@code (x, y)}, configuring {@code filter} live as they are touched.
     *
     * @param changed            run after any of them moves, so the page re-derives its row against the
     *                           new filter
     * @return the height the strip takes, which a caller stacking its own controls below can reserve
     * @see ShopFilter
     */
    public static int build(
            int x,
            int y,
            int w,
            ShopFilter filter,
            Words words,
            Consumer<BaseComponent> place,
            Consumer<BaseComponent> overlay,
            Runnable changed) {
        // The dropdown is capped at SORT_W and at half the column, and the field gets the rest.
        // For w = 300 that is 112 and 184; for w = 180 it is 90 and 86.
        int sortW = Math.min(SORT_W, w / 2);
        int fieldW = w - sortW - GAP;

        // The search field comes first: a long shop is found by knowing what you came for.
        TextFieldComponent field = new TextFieldComponent(
                        new Box("", x, y, fieldW, FIELD_H), filter.query(), s -> {
                            // The filter is updated before changed runs, so the page re-derives
                            // against the new query.
                            filter.query(s);
                            changed.run();
                        })
                .maxLength(40)
                .placeholder(BaseComponent.text(null, words, "minuit.shop.search", "Search"));
        place.accept(field);

        ShopFilter.Sort[] orders = ShopFilter.Sort.values();
        // This array is indexed by Sort ordinal, so it must follow the enum's declaration order
        // and have one entry per constant; otherwise the lookups below throw.
        String[] names = {
            BaseComponent.text(null, words, "minuit.shop.sort.featured", "Featured"),
            BaseComponent.text(null, words, "minuit.shop.sort.price_up", "Cheapest first"),
            BaseComponent.text(null, words, "minuit.shop.sort.price_down", "Dearest first"),
            BaseComponent.text(null, words, "minuit.shop.sort.name", "Name A-Z")
        };
        DropdownComponent drop = new DropdownComponent(
                new Box("", x + fieldW + GAP, y, sortW, FIELD_H),
                names[filter.sort().ordinal()],
                x + fieldW + GAP,
                sortW,
                overlay);
        List<DropdownComponent.Line> lines = new ArrayList<>();
        for (ShopFilter.Sort order : orders) {
            // Which entry is marked SELECTED is decided from the sort at build time.
            lines.add(new DropdownComponent.Entry(
                            names[order.ordinal()],
                            "",
                            "",
                            "",
                            order == filter.sort() ? DropdownComponent.State.SELECTED : DropdownComponent.State.SELECTABLE,
                            -1f,
                            java.util.List.of(),
                            () -> {
                                // Each lambda captures its own loop constant, so every entry sets
                                // its own order.
                                filter.sort(order);
                                changed.run();
                            }));
        }
        drop.lines(lines);
        place.accept(drop);

        // The two narrowings are yes-or-no, which is a switch rather than a pair of option buttons
        // standing for an answer.
        int row = y + FIELD_H + GAP;
        // When w - GAP is odd, the extra pixel goes to the right switch. For w = 301 the switches
        // are 148 and 149 wide.
        int half = (w - GAP) / 2;
        place.accept(new ToggleComponent(
                new Box("", x, row, half, SWITCH_H),
                BaseComponent.text(null, words, "minuit.shop.in_stock", "In stock only"),
                filter.inStockOnly(),
                v -> {
                    filter.inStockOnly(v);
                    changed.run();
                }));
        place.accept(new ToggleComponent(
                new Box("", x + half + GAP, row, w - half - GAP, SWITCH_H),
                BaseComponent.text(null, words, "minuit.shop.affordable", "Affordable only"),
                filter.affordableOnly(),
                v -> {
                    filter.affordableOnly(v);
                    changed.run();
                }));

        // The height is the same for every w, because both rows have fixed heights.
        return height();
    }
}
