package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;

/**
 * A control whose value can be cleared.
 */
@Incubating
public interface Deselectable {

    /**
     * Clear the value now.
     *
     * @return true when there was a value to clear
     */
    @Incubating
    boolean deselect();

    /** Arming flag and reporting hook for a {@link Deselectable} widget. */
    final class State {

        /**
         * Armed by default. When off, clear() never empties anything.
         */
        boolean on = true;
        Runnable onDeselect;

        /**
         * Clear through {@code clear} when armed and the field holds a value,
         * firing the report after a real clear.
         *
         * @param held  whether the field holds something to clear
         * @param clear the widget's own empty-out
         * @return whether a clear happened
         */
        boolean clear(boolean held, Runnable clear) {
            if (!on || !held) {
                return false;
            }
            clear.run();
            // The report runs only after a real clear, and after the widget has emptied itself.
            if (onDeselect != null) {
                onDeselect.run();
            }
            return true;
        }
    }
}
