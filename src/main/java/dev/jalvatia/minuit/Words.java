package dev.jalvatia.minuit;

import dev.jalvatia.minuit.internal.Plurals;

/**
 * Looks up translated text by key; a missing key comes back as the key itself.
 */
@FunctionalInterface
public interface Words {
    String get(String key, Object... args);

    /** {@code key.none} for zero and {@code key.one} for one when they exist, else {@code key}. */
    default String plural(String key, long count, Object... args) {
        // Zero and one try a specific key first. A missing key is detected by get() returning the
        // key itself.
        String specific = count == 0L ? key + ".none" : count == 1L ? key + ".one" : null;
        if (specific != null) {
            String text = get(specific, args);
            // A translation whose text equals its own key is treated as missing.
            if (!text.equals(specific)) return text;
        }
        return get(key, args);
    }

    /** The language code, from the {@code language.code} key, else {@code en_us}. */
    @Incubating
    default String language() {
        String code = get("language.code");
        // The null check covers implementations that return null instead of the key.
        return code != null && !code.equals("language.code") ? code : "en_us";
    }

    /**
     * The form of {@code key} for {@code count} by the language's plural category: {@code key.none}
     * for zero if present, then {@code key.<category>}, then {@code key.other}, then {@code key}.
     * With no {@code args}, the count itself is the argument.
     */
    @Incubating
    default String count(String key, long count, Object... args) {
        // With no args, the count becomes the only format argument.
        Object[] given = args.length == 0 ? new Object[]{count} : args;
        // .none is checked before the plural category, so zero gets its own text in any language.
        if (count == 0L) {
            String none = get(key + ".none", given);
            if (!none.equals(key + ".none")) return none;
        }
        String category = Plurals.category(language(), count);
        String form = key + "." + category;
        String text = get(form, given);
        if (!text.equals(form)) return text;
        // This avoids looking up key.other twice when the category already is "other".
        if (!category.equals("other")) {
            String other = get(key + ".other", given);
            if (!other.equals(key + ".other")) return other;
        }
        return get(key, given);
    }
}
