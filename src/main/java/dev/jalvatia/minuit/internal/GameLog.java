package dev.jalvatia.minuit.internal;

import java.util.function.Consumer;

import org.slf4j.LoggerFactory;

/**
 * Minuit's game log: lines go to a redirected sink when one is set, otherwise
 * to SLF4J, or to the platform logger when SLF4J is not on the class path.
 */
public final class GameLog {

    /**
     * Volatile, so a sink set on one thread is seen by info() on any other.
     */
    private static volatile Consumer<String> sink;

    private GameLog() {
    }

    /**
     * Redirects every {@link #info(String)} call from here on into {@code to}.
     * Last writer wins.
     */
    public static void to(Consumer<String> to) {
        sink = to;
    }

    /**
     * Routes one already-composed line: to the {@link #to(Consumer) redirected
     * sink} when one is set, otherwise to SLF4J, falling back to the platform
     * logger when SLF4J is absent.
     */
    public static void info(String line) {
        // Read the field once so that a concurrent to(null) between the check and the call cannot
        // leave a null consumer.
        Consumer<String> to = sink;
        if (to != null) {
            to.accept(line);
            return;
        }
        try {
            // When SLF4J is not on the class path, this line throws NoClassDefFoundError.
            LoggerFactory.getLogger("minuit").info(line);
        } catch (NoClassDefFoundError absent) {
            System.getLogger("minuit").log(System.Logger.Level.INFO, line);
        }
    }
}
