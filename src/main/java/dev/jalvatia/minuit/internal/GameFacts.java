package dev.jalvatia.minuit.internal;

/**
 * Facts about the running game minuit records as it has them: the game version and the loader
 * with its version.
 */
public final class GameFacts {

    /**
     * Volatile so a recorded value is seen from any thread; the two fields are written separately.
     */
    private static volatile String game = "unknown";

    private static volatile String loader = "unknown";

    private GameFacts() {
    }

    /** Record what is known; null or blank values keep the current value. */
    public static void record(String gameVersion, String loaderNameAndVersion) {
        // Blank values are ignored, so a later empty report never erases a known version.
        if (gameVersion != null && !gameVersion.isBlank()) {
            game = gameVersion;
        }
        if (loaderNameAndVersion != null && !loaderNameAndVersion.isBlank()) {
            loader = loaderNameAndVersion;
        }
    }

    /** the game version ("unknown" until recorded). */
    public static String game() {
        return game;
    }

    /** the loader name and version ("unknown" until recorded). */
    public static String loader() {
        return loader;
    }
}
