package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.Feature;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which mods turned which feature on, and the one collected set the whole game follows.
 *
 * <p>A mod asks at runtime or by listing features under {@link #METADATA_KEY} in its metadata.
 * Either way it lands in this one registry, keyed by the mod that asked. {@link #now()} is the
 * collected set.
 *
 * <p>Names in the metadata that are not a {@link Feature} this version can turn on for mods are
 * logged and skipped.
 */
public final class FeatureAsks {

    /** Metadata key that lists the features a mod asks for. */
    public static final String METADATA_KEY = "minuit_features";

    /**
     * The mod ids this player has withheld, stored as a sorted list under {@code withheldMods}.
     * Blank or non-string entries are ignored; a value that is not a list reads as null.
     */
    public static final ClientKey<Set<String>> WITHHELD = new ClientKey<>(
            "withheldMods", Set.of(), true,
            v -> {
                // Anything but a list reads as null, so the key is left to handle the missing
                // value.
                if (!(v instanceof List<?> list)) {
                    return null;
                }
                Set<String> ids = new TreeSet<>();
                list.forEach(x -> {
                    if (x instanceof String id && !id.isBlank()) {
                        ids.add(id);
                    }
                });
                // The TreeSet drops duplicates before the copy, but the immutable copy does not
                // keep its order; the write side sorts again before storing.
                return Set.copyOf(ids);
            },
            ids -> new ArrayList<>(new TreeSet<>(ids)));

    /**
     * Guarded by locking on BY itself; every read and write of it below takes that lock. Each
     * value is a TreeSet, so a mod is held once per feature.
     */
    private static final Map<Feature, Set<String>> BY = new EnumMap<>(Feature.class);
    /**
     * A concurrent map, so names are read and written without taking the BY lock.
     */
    private static final Map<String, String> NAMES = new ConcurrentHashMap<>();

    /**
     * Volatile so a hook set on one thread is the one run by a change on any thread.
     */
    private static volatile Runnable changed = () -> {};

    private FeatureAsks() {
    }

    /** Run whenever the set changes. A null hook clears it. */
    public static void onChange(Runnable then) {
        changed = then == null ? () -> {} : then;
    }

    /**
     * {@code modId} asks for {@code feature}. Re-asking for a feature the mod already asked for is
     * a no-op and does not fire the change hook.
     *
     * @throws IllegalArgumentException if {@code feature} is {@link Feature#MENUS} - a mod cannot
     *     ask for it
     */
    public static void ask(String modId, Feature feature) {
        if (feature == Feature.MENUS) {
            throw new IllegalArgumentException("MENUS is the modpack's menu art; a mod cannot ask for it");
        }
        boolean added;
        synchronized (BY) {
            added = BY.computeIfAbsent(feature, f -> new TreeSet<>()).add(modId);
        }
        // The hook runs after the lock is released, so it never runs while the registry is locked.
        if (added) {
            changed.run();
        }
    }

    /**
     * {@code modId} no longer wants {@code feature}; the feature leaves the set once no mod asks
     * for it. A no-op if the mod never asked.
     */
    public static void drop(String modId, Feature feature) {
        boolean removed;
        synchronized (BY) {
            Set<String> mods = BY.get(feature);
            removed = mods != null && mods.remove(modId);
            // An emptied asker set is removed, so the feature leaves the key set and now() stops
            // reporting it.
            if (mods != null && mods.isEmpty()) {
                BY.remove(feature);
            }
        }
        if (removed) {
            changed.run();
        }
    }

    /** The features at least one mod asks for. A snapshot, empty if none. */
    public static Set<Feature> now() {
        synchronized (BY) {
            // EnumSet.copyOf on a plain collection throws when it is empty, and an EnumMap key set
            // is not an EnumSet, so the empty case is built separately.
            return BY.isEmpty() ? EnumSet.noneOf(Feature.class) : EnumSet.copyOf(BY.keySet());
        }
    }

    /** every feature mapped to the mods that asked for it. A snapshot. */
    public static Map<Feature, Set<String>> all() {
        synchronized (BY) {
            Map<Feature, Set<String>> out = new EnumMap<>(Feature.class);
            BY.forEach((f, mods) -> out.put(f, Set.copyOf(mods)));
            return out;
        }
    }

    /** every mod that asked for any feature, mapped to the set it asked for: the inverse of
     *  {@link #all} (which is feature {@code ->} mods), sorted by mod id. */
    public static Map<String, Set<Feature>> byMod() {
        // Built from one all() snapshot, so the lock is taken once and later asks do not change
        // the result.
        Map<String, Set<Feature>> out = new TreeMap<>();
        all().forEach((feature, mods) -> mods.forEach(
                mod -> out.computeIfAbsent(mod, m -> EnumSet.noneOf(Feature.class)).add(feature)));
        return out;
    }

    /**
     * Register a mod's display name. A blank or null name is ignored; a mod without one shows its
     * raw id - see {@link #nameOf}.
     */
    public static void name(String modId, String displayName) {
        if (displayName != null && !displayName.isBlank()) {
            NAMES.put(modId, displayName);
        }
    }

    /** the mod's display name, or its raw id if the name was never registered. */
    public static String nameOf(String modId) {
        return NAMES.getOrDefault(modId, modId);
    }

    /** the mods that asked for one feature. An immutable snapshot. */
    public static Set<String> askers(Feature feature) {
        synchronized (BY) {
            Set<String> mods = BY.get(feature);
            return mods == null ? Set.of() : Set.copyOf(mods);
        }
    }

    /**
     * Fold one mod's {@code minuit_features} value into the set. Names that are not a known
     * {@link Feature}, and {@link Feature#MENUS}, are logged and skipped.
     */
    public static void fromMetadata(String modId, Object value) {
        for (String name : names(value)) {
            Feature feature = parse(name);
            // MENUS is filtered here so a metadata entry is logged and skipped instead of making
            // ask() throw.
            if (feature == null || feature == Feature.MENUS) {
                GameLog.info("minuit: " + modId + " asks for "
                        + "\"" + name + "\" in " + METADATA_KEY
                        + ", which this minuit does not turn on for mods; skipped");
                continue;
            }
            ask(modId, feature);
        }
    }

    /**
     * The {@link Feature} a name means: the constant spelled in upper case after trimming, so
     * {@code "textures"} means {@code TEXTURES}. Unknown names give null.
     */
    static Feature parse(String name) {
        try {
            // Locale.ROOT keeps upper-casing independent of the default locale. An empty or blank
            // name also throws here and gives null.
            return Feature.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The feature names in a {@code minuit_features} value, sorted and de-duplicated. Lists and
     *  arrays are walked; anything else is split on commas. */
    private static Set<String> names(Object value) {
        Set<String> names = new TreeSet<>();
        if (value instanceof Iterable<?> list) {
            // Nested lists and arrays are flattened, so ["textures, menus", "hud"] gives hud,
            // menus and textures.
            list.forEach(item -> names.addAll(names(item)));
        } else if (value instanceof Object[] array) {
            for (Object v : array) {
                names.addAll(names(v));
            }
        } else if (value != null) {
            // Each part is trimmed and blank parts are skipped, so "a,,b" gives a and b.
            for (String part : value.toString().split(",")) {
                if (!part.isBlank()) {
                    names.add(part.trim());
                }
            }
        }
        return names;
    }

    /** Empty the set and the names. */
    static void clear() {
        synchronized (BY) {
            BY.clear();
        }
        // NAMES is cleared outside the BY lock, and clearing never fires the change hook.
        NAMES.clear();
    }
}
