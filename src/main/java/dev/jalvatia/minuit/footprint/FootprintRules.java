package dev.jalvatia.minuit.footprint;

/**
 * Everything the grid cannot know about a piece: how big it is, where it may live, what happens when it meets
 * another. The grid asks; a game answers.
 *
 * <p>By default every piece is one cell, anything is accepted, nothing stacks, and a non-square piece may turn.
 * A game overrides only what it needs.
 *
 * @param <T> the item carried
 * @see FootprintGrid
 */
public interface FootprintRules<T> {

    /** Its footprint as it stands; one cell by default. */
    default Size size(T item) {
        return Size.ONE;
    }

    /** Whether it may be placed in the grid at all. */
    default boolean accepts(T item) {
        return true;
    }

    /**
     * Whether a dropped piece should merge with the single piece it covers instead of trading places with it.
     * {@code held} is the piece being dropped and {@code placed} is what it landed on.
     */
    default boolean stacks(T held, T placed) {
        return false;
    }

    /**
     * Whether it may be placed turned; by default only a non-square piece may.
     */
    default boolean turns(T item) {
        // This depends on size, so overriding size changes the default answer too.
        Size s = size(item);
        return s.w() != s.h();
    }
}
