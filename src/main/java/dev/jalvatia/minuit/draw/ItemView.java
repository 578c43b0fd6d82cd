package dev.jalvatia.minuit.draw;

/**
 * An item drawn as its inventory icon. Stores the item id, a count and an optional source stack kept as
 * {@code Object}.
 *
 * @param id     the item id, e.g. {@code minecraft:iron_sword}
 * @param count  the stack count
 * @param stack  the source stack, or {@code null} when built from an id
 */
public record ItemView(String id, int count, Object stack) implements IconArt {
    /**
     * A {@link ItemView} for an item id, count 1.
     * @param id   the id
     * @return the {@code ItemView}
     */
    public static ItemView of(String id) {
        // No source stack, so drawing has only the id and count to go on.
        return new ItemView(id, 1, null);
    }
    /**
     * A {@link ItemView} for an item id and count.
     * @param id     the id
     * @param count  the count
     * @return the {@code ItemView}
     */
    public static ItemView of(String id, int count) {
        // The count is stored as given, without a range check.
        return new ItemView(id, count, null);
    }

    /**
     * @return the natural width, {@code 16}
     */
    @Override
    public int width() { return 16; }

    /**
     * @return the natural height, {@code 16}
     */
    @Override
    public int height() { return 16; }

    /**
     * Draw the item via {@code Draw.item}. Alpha and colour don't apply to an item icon.
     */
    @Override
    public void draw(Draw d, int x, int y, int color, float alpha) {
        // The whole view is passed so Draw can use its id, count and stack. color and alpha are
        // ignored.
        d.item(this, x, y);
    }
}
