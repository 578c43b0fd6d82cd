package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;

/**
 * How a glyph is scaled relative to the row it sits on.
 */
@Incubating
public enum MarkSize {
    /** Scale follows the row: large at or above {@link #LARGE_ROW}, small below. */
    AUTO,
    /** Always small. */
    SMALL,
    /** Always large. */
    LARGE;

    /** The row height at which {@link #AUTO} scales up. */
    public static final int LARGE_ROW = 18;

    /** Whether this mode scales to large at the given row height. */
    public boolean large(int rowHeight) {
        // AUTO at row height 18 is large and at 17 is small; SMALL and LARGE ignore the row
        // height.
        return this == LARGE || (this == AUTO && rowHeight >= LARGE_ROW);
    }
}
