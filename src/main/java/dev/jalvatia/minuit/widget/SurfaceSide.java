package dev.jalvatia.minuit.widget;

/**
 * The four sides a {@link Surface} can open from its anchor.
 */
public enum SurfaceSide {
    TOP, BOTTOM, LEFT, RIGHT;

    /**
     * Vertical sides put the card above or below, so its depth along the open axis is its height.
     */
    boolean vertical() { return this == TOP || this == BOTTOM; }

    /** The opposite edge, for the flip when the preferred side cannot hold. */
    SurfaceSide opposite() {
        return switch (this) {
            case TOP    -> BOTTOM;
            case BOTTOM -> TOP;
            case LEFT   -> RIGHT;
            case RIGHT  -> LEFT;
        };
    }
}
