package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.Internal;
import dev.jalvatia.minuit.theme.ThemeChoice;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Which theme each mod's screens follow. A mod with no entry of its own inherits {@link #global}.
 * A {@code null} result means "leave this screen's theme alone", not "fall back to another theme".
 * Mod ids are stored lowercased. A mod marked in {@link #ownLook} is never reached by the global.
 * Pure and immutable; every mutator returns a new value.
 */
@Internal
public record ThemeChoices(ThemeChoice global, Map<String, ThemeChoice> mods, Set<String> ownLook) {

    /** Construct a config with nothing under "own look". */
    public ThemeChoices(final ThemeChoice global, final Map<String, ThemeChoice> mods) { this(global, mods, Set.of()); }

    /** Everything left alone: paint nothing. */
    public static final ThemeChoices NONE = new ThemeChoices(null, Map.of());

    /**
     * Entries with a null choice are dropped, so mods never holds null and a null get means no
     * entry. Ids differing only in case collapse to one key; the later one in the given map's
     * iteration order wins.
     */
    public ThemeChoices {
        final Map<String, ThemeChoice> copy = new TreeMap<>();
        mods.forEach((id, choice) -> { if (choice != null) copy.put(id.toLowerCase(Locale.ROOT), choice); });
        mods = Collections.unmodifiableMap(copy);
        final Set<String> marks = new TreeSet<>();
        ownLook.forEach(id -> marks.add(id.toLowerCase(Locale.ROOT)));
        ownLook = Collections.unmodifiableSet(marks);
    }

    /** The theme a mod's screens follow: its own entry, else the global unless it has its own look. */
    public ThemeChoice forMod(final String modId) {
        final String id = modId.toLowerCase(Locale.ROOT);
        final ThemeChoice own = mods.get(id);
        if (own != null) return own;
        return ownLook.contains(id) ? null : global; // a mod with its own look is never overridden by the global
    }

    /** This config with {@code modId} set to {@code choice}. The chosen theme wins if the mod had its own look. */
    public ThemeChoices with(final String modId, final ThemeChoice choice) {
        final Map<String, ThemeChoice> copy = new TreeMap<>(mods);
        // A null choice is dropped by the constructor, so with(id, null) clears both the entry and
        // the mark, and the mod then follows the global.
        copy.put(modId.toLowerCase(Locale.ROOT), choice);
        final Set<String> marks = new TreeSet<>(ownLook);
        marks.remove(modId.toLowerCase(Locale.ROOT));
        return new ThemeChoices(global, copy, marks);
    }

    /** This config with {@code modId}'s entry cleared. If a global is set, the mod is also marked as having
     *  its own look, so the global does not reach it and it is left alone. */
    public ThemeChoices without(final String modId) {
        final String id = modId.toLowerCase(Locale.ROOT);
        final Map<String, ThemeChoice> copy = new TreeMap<>(mods);
        copy.remove(id);
        final Set<String> marks = new TreeSet<>(ownLook);
        // With no global there is nothing to keep away; forMod returns null for this mod either
        // way.
        if (global != null) marks.add(id); // keep the global away from this mod
        return new ThemeChoices(global, copy, marks);
    }

    /**
     * A config with {@code choice} as the global and all per-mod entries and own-look marks cleared.
     */
    public ThemeChoices everyMod(final ThemeChoice choice) {
        // Own-look marks are dropped as well, so every mod then follows choice.
        return new ThemeChoices(choice, Map.of());
    }

    /** This config with each of {@code ownScreens} cleared from {@code mods} and marked as having its own
     *  look, so the global does not reach it. */
    public ThemeChoices keepingOwn(final Set<String> ownScreens) {
        // An empty set returns this same instance.
        if (ownScreens.isEmpty()) return this;
        final Map<String, ThemeChoice> copy = new TreeMap<>(mods);
        final Set<String> marks = new TreeSet<>(ownLook);
        for (final String id : ownScreens) {
            copy.remove(id.toLowerCase(Locale.ROOT));
            // Added as given; the constructor lowercases it.
            marks.add(id);
        }
        return new ThemeChoices(global, copy, marks);
    }
}
