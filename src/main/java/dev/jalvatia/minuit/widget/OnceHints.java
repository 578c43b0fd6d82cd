package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hints shown once per hint id.
 *
 * <p>Storage is a pluggable {@link Store}, in memory by default, so the seen-set
 * lives only for the run unless a caller installs a durable store.
 */
@Incubating
public final class OnceHints {

    /** Where {@link #showOnce} reads the seen-set and records a fresh reveal. */
    @Incubating
    public interface Store {

        boolean seen(String id);

        void markSeen(String id);
    }

    /**
     * volatile so a store installed on one thread is seen by readers on others.
     */
    private static volatile Store store = memory();

    private OnceHints() {
    }

    /** A fresh in-memory {@link Store} — the seen-set lives only for the run. */
    @Incubating
    public static Store memory() {
        // A concurrent set, so hints may be checked and marked from several threads.
        Set<String> seen = Collections.newSetFromMap(new ConcurrentHashMap<>());
        return new Store() {
            @Override
            public boolean seen(String id) {
                return seen.contains(id);
            }

            @Override
            public void markSeen(String id) {
                seen.add(id);
            }
        };
    }

    /** Install the store. {@code null} reverts to in-memory. */
    @Incubating
    public static void store(Store store) {
        // Reverting starts from an empty in-memory set; ids seen in the replaced store are not
        // carried over.
        OnceHints.store = store == null ? memory() : store;
    }

    /** {@code true} while the hint {@code id} has never been seen. */
    @Incubating
    public static boolean unseen(String id) {
        return !store.seen(id);
    }

    /** Record the hint {@code id} as seen. */
    @Incubating
    public static void markSeen(String id) {
        store.markSeen(id);
    }

    /**
     * {@code true} the first time it is asked for an unseen id, which it then
     * records as seen; {@code false} thereafter.
     */
    @Incubating
    public static boolean showOnce(String id) {
        // The store is read once so the check and the mark go to the same store even if it is
        // replaced meanwhile.
        Store now = store;
        if (now.seen(id)) return false;
        now.markSeen(id);
        return true;
    }
}
