package dev.jalvatia.minuit.internal;

/**
 * Resolves the player's UI scale setting to an effective whole-number GUI scale, relative to the
 * game's own GUI scale.
 *
 * <p>{@link #AUTO} picks the scale that fits the window over a 640x360 baseline, kept within
 * {@link #STEPS} steps of the game's scale.</p>
 */
public final class UiScale {

    /** The player's chosen step offset; 0 follows the game's own setting. */
    public static final ClientKey<Integer> KEY = ClientKey.number(
            "uiScale", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);

    /** {@code steps} value that requests the window-fitted scale. */
    public static final int AUTO = 1000;

    /** The AUTO baseline, in pixels per scale step. */
    static final int AUTO_MIN_W = 640;
    static final int AUTO_MIN_H = 360;

    /** How far AUTO may move from the game's scale, in either direction. */
    public static final int STEPS = 3;

    private UiScale() {
    }

    /** The largest scale that keeps at least a 320x240 GUI on this framebuffer, at least 1. */
    public static int maxScale(int framebufferW, int framebufferH) {
        // For example, 1920x1080 gives min(6, 4) = 4.
        return Math.max(1, Math.min(framebufferW / 320, framebufferH / 240));
    }

    /** The AUTO scale at this window size — see {@link #AUTO_MIN_W}. */
    static int auto(int framebufferW, int framebufferH) {
        // For example, 1920x1080 gives 3 and 2560x1440 gives 4.
        return Math.max(1, Math.min(framebufferW / AUTO_MIN_W, framebufferH / AUTO_MIN_H));
    }

    /**
     * The effective scale: {@code gameGuiScale + steps}, at least 1 and at most the larger of the
     * game's scale and {@link #maxScale}; {@link #AUTO} takes the window-fitted scale instead.
     * A game scale of 0 or less is returned unchanged.
     */
    public static int effective(int gameGuiScale, int steps, int guiWidth, int guiHeight) {
        return effective(gameGuiScale, steps, guiWidth, guiHeight,
                HostState.framebufferWidth(), HostState.framebufferHeight());
    }

    /**
     * As {@link #effective(int, int, int, int)}, with the framebuffer size given. The framebuffer
     * size is used where it matches the GUI size at the game's scale; otherwise the GUI size
     * times the game's scale stands in for it.
     */
    public static int effective(int gameGuiScale, int steps, int guiWidth, int guiHeight,
                                int framebufferW, int framebufferH) {
        // A game scale of 0 or less is left for the host to resolve.
        if (gameGuiScale <= 0) return gameGuiScale; // auto: left to the host
        // When the GUI size matches, the real framebuffer width is kept. Otherwise, for example, a
        // GUI 961 wide at scale 2 stands in as 1922.
        int w = matches(guiWidth, gameGuiScale, framebufferW) ? framebufferW : guiWidth * gameGuiScale;
        int h = matches(guiHeight, gameGuiScale, framebufferH) ? framebufferH : guiHeight * gameGuiScale;
        // Never bound below the game's own scale.
        int max = Math.max(gameGuiScale, maxScale(w, h));
        // AUTO stays within three steps of the game's scale, and at least 1.
        if (steps == AUTO) {
            // The literal 3 matches STEPS. For example, game scale 2 at 2560x1440 gives max 6 and
            // auto 4, so the result is max(1, min(5, 4)) = 4.
            return Math.max(Math.max(1, gameGuiScale - 3), Math.min(Math.min(max, gameGuiScale + 3), auto(w, h)));
        }
        // For example, game scale 2 with steps -5 gives 1. With steps +10 the result is capped at
        // max.
        return Math.max(1, Math.min(max, gameGuiScale + steps));
    }

    /** @return whether {@code framebuffer} is known and {@code gui} at {@code gameGuiScale} covers
     *  it with less than one scale step to spare. */
    private static boolean matches(int gui, int gameGuiScale, int framebuffer) {
        // For example, a 1921-pixel framebuffer at scale 2 gives a GUI of 961, so over = 1, which
        // is less than 2 and matches.
        int over = gui * gameGuiScale - framebuffer;
        return framebuffer > 0 && over >= 0 && over < gameGuiScale;
    }

    /**
     * The effective scale over the game's scale, and {@code 1} when the game scale is 0 or less.
     */
    public static float factor(int gameGuiScale, int steps, int guiWidth, int guiHeight) {
        if (gameGuiScale <= 0) return 1.0F;
        // For example, an effective scale of 3 over a game scale of 2 gives 1.5.
        return effective(gameGuiScale, steps, guiWidth, guiHeight) / (float) gameGuiScale;
    }
}
