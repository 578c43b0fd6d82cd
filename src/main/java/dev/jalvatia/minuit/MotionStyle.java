package dev.jalvatia.minuit;

/** How much Minuit's animation moves. */
public enum MotionStyle {
    /** No animation. */
    NONE,
    /** The default. */
    SUBTLE,
    BOUNCY;

    /**
     * The style that applies: reduced motion wins outright, then the player's choice, then the
     * widget's, then the screen's, and otherwise {@link #SUBTLE}.
     */
    public static MotionStyle resolve(boolean reduced, MotionStyle player, MotionStyle widget, MotionStyle screen) {
        // Reduced motion overrides even an explicit player choice.
        if (reduced) return NONE;
        if (player != null) return player;
        // The widget's style is consulted before the screen's; a null widget falls through to the
        // screen.
        if (widget != null) return widget;
        return screen == null ? SUBTLE : screen;
    }

    /** Parses a style name case-insensitively; {@code null} if it matches none. */
    public static MotionStyle parse(String id) {
        if (id != null) {
            for (MotionStyle style : values()) {
                // The id is trimmed before matching, so " bouncy " parses. A blank id matches
                // nothing and yields null.
                if (style.name().equalsIgnoreCase(id.trim())) return style;
            }
        }
        return null;
    }
}
