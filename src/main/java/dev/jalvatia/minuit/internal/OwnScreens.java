package dev.jalvatia.minuit.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The key other mods publish their screen claims under.
 *
 * <p>The wire value is a sorted list of mod ids; on reading, anything that is
 * not a list is rejected and blank or non-string entries are skipped.
 */
public final class OwnScreens {

    private OwnScreens() {
    }

    /** Mod ids whose renderers paint these screens themselves. */
    public static final ClientKey<Set<String>> KEY = new ClientKey<>(
            "ownScreenMods",
            Set.of(),
            true,
            v -> {
                // Any value that is not a list decodes to null, which rejects it.
                if (!(v instanceof List<?> list)) {
                    return null;
                }
                // The TreeSet sorts the ids and drops duplicates, and the decoded result is an
                // immutable copy. Encoding writes the same sorted order.
                Set<String> ids = new TreeSet<>();
                list.forEach(x -> {
                    if (x instanceof String id && !id.isBlank()) {
                        ids.add(id);
                    }
                });
                return Set.copyOf(ids);
            },
            ids -> new ArrayList<>(new TreeSet<>(ids)));
}
