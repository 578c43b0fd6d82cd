package dev.jalvatia.minuit.internal.port;

/**
 * The screen adapter between a loader and the core. Its defaults do nothing, run tasks in
 * place and answer false or zero.
 */
public interface ScreenBridge {
    ScreenBridge NONE = new ScreenBridge() {
    };

    /** Opens the settings screen on the theme {@code themeId}, returning to {@code parent}
     *  when closed. */
    default void openThemePage(Object parent, String themeId) {
    }

    /** Opens a mod's HUD editor. */
    default void openHudEditor(String modId) {
    }

    /** Runs {@code task} on the game thread; the default runs it in place. */
    default void onGameThread(Runnable task) {
        // The default runs the task synchronously on the caller's thread, so it finishes before
        // this returns; a loader that queues the task changes that order.
        task.run();
    }

    /** Closes the current GUI. */
    default void close() {
    }

    /** Whether the current world is singleplayer. */
    default boolean singleplayer() {
        return false;
    }

    /** The scaled GUI width. */
    default int guiWidth() {
        // NONE reports a 0 by 0 GUI.
        return 0;
    }

    /** The scaled GUI height. */
    default int guiHeight() {
        return 0;
    }

    /** Whether the HUD is hidden. */
    default boolean hudHidden() {
        return false;
    }

    /** Builds the portable key stroke from the loader's own key event; the default expects
     *  the event to be a {@link KeyStroke} already. */
    default KeyStroke stroke(Object gameKeyEvent) {
        // Any other event type throws ClassCastException here, and a null event comes back as
        // null.
        return (KeyStroke) gameKeyEvent;
    }
}
