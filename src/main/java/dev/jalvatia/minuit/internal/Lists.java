/*
 * Makes unmodifiable copies of lists before widgets keep them. labels maps null names to empty
 * strings, withoutNulls drops null elements, and both treat a null list as empty.
 */
package dev.jalvatia.minuit.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Copies of the lists widgets are handed, so a caller's later edits never reach the widget. */
public final class Lists {
    private Lists() {
    }

    /** An unmodifiable copy of {@code names}; a null list is empty and a null name reads as {@code ""}. */
    public static List<String> labels(List<String> names) {
        if (names == null) return List.of();
        List<String> out = new ArrayList<>(names.size());
        // Nulls are replaced before List.copyOf, because List.copyOf rejects null elements.
        for (String name : names) out.add(name == null ? "" : name);
        return List.copyOf(out);
    }

    /** An unmodifiable copy of {@code items} without its null elements; a null list is empty. */
    public static <T> List<T> withoutNulls(List<T> items) {
        if (items == null) return List.of();
        // Stream.toList gives an unmodifiable list, so [a, null, b] becomes [a, b].
        return items.stream().filter(Objects::nonNull).toList();
    }
}
