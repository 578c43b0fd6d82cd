package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.theme.Palette;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * The colour-profile store: the player's profiles layered over the theme
 * pack's.
 *
 * <p>All values are concrete colours. {@link #over} and {@link #kind} read a
 * merged index that is rebuilt after each change.
 */
public final class ColorProfiles {

    /** Which part of a profile an edit targets. */
    public enum Scope {
        /**
         * These strings are the JSON keys in a profile.
         */
        GLOBAL("global"),
        MOD("mods"),
        KIND("kinds");

        final String key;

        Scope(String key) {
            this.key = key;
        }
    }

    /** The name a profile takes until you rename it. */
    public static final String FIRST = "Custom";

    /** Prefixes a context-role entry in a flat entry map. */
    public static final String ROLE = "role:";

    /**
     * One entry as two independently-parsed colour maps - one per variant.
     */
    private record Layer(Map<String, Integer> light, Map<String, Integer> dark) {
        Map<String, Integer> of(boolean darkVariant) {
            return darkVariant ? dark : light;
        }
    }

    private final Supplier<String> readPlayer;
    private final Supplier<String> readPack;
    private final Writer write;

    /** Both files, parsed; null until first use. */
    private Map<String, Object> player;
    private Map<String, Object> pack;

    /** The merged layers, rebuilt after each change. {@code mods}/
     * {@code kinds} are keyed by lowercased id. */
    private volatile Layer global;
    private volatile Map<String, Layer> mods = Map.of();
    private volatile Map<String, Layer> kinds = Map.of();
    private volatile boolean indexed;
    /** The player file changed since the last {@link #save}. */
    private boolean dirty;

    /** How the player's profiles reach disk. */
    interface Writer { void write(String text); }

    /**
     * Bumped on every change, so callers compare an int instead of diffing
     * the store.
     */
    private volatile int generation;

    ColorProfiles(Supplier<String> readPlayer, Supplier<String> readPack, Writer write) {
        this.readPlayer = readPlayer;
        this.readPack = readPack;
        this.write = write;
    }

    /** Player profiles in the {@code player} file, pack profiles in the {@code pack} file. */
    public static ColorProfiles files(Supplier<Path> player, Supplier<Path> pack) {
        return new ColorProfiles(
                () -> read(player.get()),
                () -> read(pack.get()),
                text -> {
                    Path file = player.get();
                    try {
                        Files.createDirectories(file.getParent());
                        // The text is written to a sibling temporary file and then moved over the
                        // target, so a reader never sees a half-written file. If the move cannot
                        // be atomic, it falls back to a plain replace.
                        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
                        // A trailing newline is appended after the JSON text.
                        Files.writeString(tmp, text + "\n", StandardCharsets.UTF_8);
                        try {
                            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING,
                                    StandardCopyOption.ATOMIC_MOVE);
                        } catch (AtomicMoveNotSupportedException e) {
                            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
                        }
                    } catch (IOException ignored) {
                        // A failed write is ignored.
                    }
                });
    }

    /** No file: nothing reaches disk. */
    public static ColorProfiles memory() {
        return of(null, null);
    }

    /** No writer: nothing reaches disk. */
    public static ColorProfiles of(String playerJson, String packJson) {
        return new ColorProfiles(() -> playerJson, () -> packJson, text -> {});
    }

    /** {@code of} with each save handed to {@code write}. */
    static ColorProfiles of(String playerJson, String packJson, Writer write) {
        return new ColorProfiles(() -> playerJson, () -> packJson, write);
    }

    private static String read(Path file) {
        try {
            // A missing file, a directory or a read error all give null.
            return file != null && Files.isRegularFile(file)
                    ? Files.readString(file, StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public int generation() {
        return generation;
    }

    /**
     * {@code p} with the global layer (unless {@code ownLook}) and the mod's
     * layer over it, each in the variant {@link Accent#dark} picks for {@code p}.
     */
    public Palette over(Palette p, String modId, boolean ownLook) {
        index();
        boolean dark = Accent.dark(p);
        Palette out = p;
        Layer g = global;
        // ownLook skips only the global layer. The mod's own layer still applies, and it goes on
        // last, so it wins.
        if (!ownLook && g != null) {
            out = apply(out, g.of(dark));
        }
        Layer m = modId == null ? null : mods.get(modId.toLowerCase(Locale.ROOT));
        if (m != null) {
            out = apply(out, m.of(dark));
        }
        return out;
    }

    /** Whether any kind layer holds colours. */
    public boolean hasKinds() {
        index();
        return !kinds.isEmpty();
    }

    /**
     * The palette one kind of control sits on, or null when no kind layer
     * applies.
     */
    public Palette kind(Palette p, String modId, String kind) {
        index();
        if (modId == null || kinds.isEmpty()) return null;
        Layer k = kinds.get(kindKey(modId, kind));
        if (k == null) return null;
        Map<String, Integer> entries = k.of(Accent.dark(p));
        return entries.isEmpty() ? null : apply(p, entries);
    }

    /** The {@code kinds} map key, so callers build it the one way. */
    public static String kindKey(String modId, String kind) {
        // Only modId is lowercased, and kind is kept as given. For example kindKey("MyMod",
        // "button") is "mymod/button".
        return modId.toLowerCase(Locale.ROOT) + "/" + kind;
    }

    /**
     * {@code p} with a layer laid over it: group entries first, then
     * {@code role:} entries, then derived once through
     * {@link OfficialPalettes#derive}.
     */
    static Palette apply(Palette p, Map<String, Integer> entries) {
        if (entries.isEmpty()) return p;
        Palette.Builder b = Palette.builder(p);
        // Groups are written first, in enum order, so a role: entry below overrides whatever a
        // group set for the same role.
        for (RoleSteps.Group g : RoleSteps.Group.values()) {
            Integer c = entries.get(g.id);
            if (c != null) g.write(b, p, c);
        }
        for (Map.Entry<String, Integer> e : entries.entrySet()) {
            if (!e.getKey().startsWith(ROLE)) continue;
            // Keys that are neither a group id nor a known role are skipped.
            Palette.Role role = RoleSteps.role(e.getKey().substring(ROLE.length()));
            if (role != null) b.set(role, e.getValue());
        }
        // derive runs once, over the finished builder, not once per entry.
        return OfficialPalettes.derive(p, b.build());
    }

    private synchronized void index() {
        // Callers reach the volatile layers only through this synchronized check, so each rebuild
        // happens once per change.
        if (indexed) return;
        Map<String, Object> mine = activeProfile(player());
        Map<String, Object> packs = activeProfile(pack());
        // Global, mods and kinds merge the same way: the player over the
        // pack (later wins).
        Map<String, Layer> g = merge(packs, mine, Scope.GLOBAL);
        global = g.get("");
        mods = merge(packs, mine, Scope.MOD);
        kinds = merge(packs, mine, Scope.KIND);
        // Set last, after the three layers are assigned.
        indexed = true;
    }

    /**
     * One layer from both files. GLOBAL merges {@code scope.key} directly; MOD/KIND read one level deeper at the lowercased {@code key}.
     */
    private static Map<String, Layer> merge(Map<String, Object> under, Map<String, Object> over, Scope scope) {
        Map<String, Layer> out = new HashMap<>();
        // The pack goes in before the player, so a player colour overwrites the pack's colour of
        // the same id. Other pack ids in that layer survive, and light and dark merge separately.
        for (Map<String, Object> profile : List.<Map<String, Object>>of(under, over)) {
            if (scope == Scope.GLOBAL) {
                add(out, "", map(profile.get(scope.key)));
                continue;
            }
            for (Map.Entry<String, Object> e : map(profile.get(scope.key)).entrySet()) {
                // Ids are lowercased here, so "MyMod" and "mymod" from either file fold into one
                // layer.
                add(out, e.getKey().toLowerCase(Locale.ROOT), map(e.getValue()));
            }
        }
        // Layers where no value parsed as a colour are dropped. This keeps kinds.isEmpty() and the
        // null checks in over and kind meaningful.
        out.values().removeIf(l -> l.light.isEmpty() && l.dark.isEmpty());
        return Map.copyOf(out);
    }

    /** One entry into a layer, its variants parsed on their own. */
    private static void add(Map<String, Layer> out, String key, Map<String, Object> variants) {
        Layer layer = out.computeIfAbsent(key, k -> new Layer(new LinkedHashMap<>(), new LinkedHashMap<>()));
        colours(map(variants.get("light")), layer.light);
        colours(map(variants.get("dark")), layer.dark);
    }

    /** Valid hex values out of a variant map. */
    private static void colours(Map<String, Object> from, Map<String, Integer> into) {
        for (Map.Entry<String, Object> e : from.entrySet()) {
            Integer c = parseHex(e.getValue());
            if (c != null) into.put(e.getKey(), c);
        }
    }

    /** The player's own entries under {@code scope}, one variant, for the editor. */
    public synchronized Map<String, Integer> entries(Scope scope, String key, boolean dark) {
        Map<String, Integer> out = new LinkedHashMap<>();
        colours(map(variants(activeProfile(player()), scope, key).get(dark ? "dark" : "light")), out);
        return out;
    }

    /**
     * The variants of {@code scope}'s entry, looked up inside the already-
     * parsed {@code profile}: Global reads {@code scope.key} directly, a
     * mod/kind reads it one level deeper at {@code key}. Twins
     * {@link #entries}/{@link #packEntries} differ only in which file they
     * read. */
    private static Map<String, Object> variants(Map<String, Object> profile, Scope scope, String key) {
        Map<String, Object> at = map(profile.get(scope.key));
        // GLOBAL ignores key. For MOD and KIND, key is lowercased to match how merge and place
        // store it.
        return scope == Scope.GLOBAL ? at : map(at.get(key.toLowerCase(Locale.ROOT)));
    }

    /**
     * The theme pack's active entries under {@code scope}, one variant.
     */
    public synchronized Map<String, Integer> packEntries(Scope scope, String key, boolean dark) {
        Map<String, Integer> out = new LinkedHashMap<>();
        colours(map(variants(activeProfile(pack()), scope, key).get(dark ? "dark" : "light")), out);
        return out;
    }

    /** The active profile's name, or null when none is set or it no longer exists. */
    public synchronized String active() {
        String name = Json.str(player(), "active", null);
        return name != null && profiles(player()).containsKey(name) ? name : null;
    }

    /** Profile names in the order they were added. */
    public synchronized List<String> names() {
        return new ArrayList<>(profiles(player()).keySet());
    }

    /** Store a concrete colour, or remove the entry when {@code argb} is null. */
    public synchronized void set(Scope scope, String key, boolean dark, String id, Integer argb) {
        Map<String, Object> profile = editable();
        // A removal does not create the path. If it does not exist, the call returns before
        // anything is marked changed.
        Map<String, Object> variants = place(profile, scope, key, argb != null);
        if (variants == null) return;
        String v = dark ? "dark" : "light";
        Map<String, Object> entries = child(variants, v, argb != null);
        if (entries == null) return;
        if (argb == null) entries.remove(id); else entries.put(id, hex(argb));
        // Drop the empty maps the removals left, so the file stays sparse.
        prune(profile);
        // prune's result is ignored here, so a profile that ends up empty stays listed under its
        // name.
        changed();
    }

    /** Forget the active profile's entries under {@code scope}, back to the theme. */
    public synchronized void reset(Scope scope, String key) {
        String name = active();
        if (name == null) return;
        Map<String, Object> profile = map(profiles(player()).get(name));
        if (scope == Scope.GLOBAL) profile.remove(scope.key);
        else map(profile.get(scope.key)).remove(key.toLowerCase(Locale.ROOT));
        prune(profile);
        changed();
    }

    /** Use a profile, or pass null to turn your colours off. */
    public synchronized void activate(String name) {
        if (name == null) player().remove("active");
        else if (profiles(player()).containsKey(name)) player().put("active", name);
        changed();
    }

    /** A new profile, active. Returns its name. */
    public synchronized String create(String name, boolean fromCurrent) {
        String free = free(name != null && !name.isBlank() ? name.trim() : FIRST);
        String now = active();
        // A deep copy, so the new profile shares no nested maps with the source. With no active
        // profile it starts empty.
        Object copy = fromCurrent && now != null ? copy(profiles(player()).get(now)) : new LinkedHashMap<>();
        profiles(player()).put(free, copy);
        player().put("active", free);
        changed();
        return free;
    }

    /** Rename in place, keeping the profiles' order. */
    public synchronized boolean rename(String from, String to) {
        Map<String, Object> all = profiles(player());
        // The check uses the trimmed name, so renaming to the same name, or to one that differs
        // only by surrounding spaces, returns false.
        if (to == null || to.isBlank() || !all.containsKey(from) || all.containsKey(to.trim())) return false;
        Map<String, Object> rebuilt = new LinkedHashMap<>();
        // A LinkedHashMap cannot change a key in place, so it is rebuilt to keep each profile in
        // its position.
        all.forEach((k, v) -> rebuilt.put(k.equals(from) ? to.trim() : k, v));
        player().put("profiles", rebuilt);
        if (from.equals(Json.str(player(), "active", null))) player().put("active", to.trim());
        changed();
        return true;
    }

    /** A copy of {@code name} under a free name, or null when there is no such profile. */
    public synchronized String duplicate(String name) {
        Map<String, Object> all = profiles(player());
        if (!all.containsKey(name)) return null;
        String free = free(name);
        // This is also a deep copy, so edits to the copy never reach the original.
        all.put(free, copy(all.get(name)));
        changed();
        return free;
    }

    public synchronized void delete(String name) {
        if (profiles(player()).remove(name) == null) return;
        // Deleting the active profile leaves no profile active, so colours turn off.
        if (name.equals(Json.str(player(), "active", null))) player().remove("active");
        changed();
    }

    /** Empty the active profile, keeping its name. */
    public synchronized void clear() {
        String name = active();
        if (name != null) {
            profiles(player()).put(name, new LinkedHashMap<>());
            changed();
        }
    }

    // ------------------------------------------------------------- sharing

    /**
     * One profile as text: the on-disk entry shape, tagged and named.
     * {@code null} when there is no such profile.
     */
    public synchronized String export(String name) {
        Object profile = profiles(player()).get(name);
        if (profile == null) return null;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("minuit-colors", 1.0);
        out.put("name", name);
        // This is the live profile map, serialised right away without a copy.
        out.put("profile", profile);
        return Json.write(out);
    }

    /**
     * Adopt an exported profile, active, under a free copy of its name.
     * Returns null when the text is not JSON or holds no profile object.
     */
    public synchronized String importText(String text) {
        Map<String, Object> in;
        try {
            in = Json.object(text == null ? null : text.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (!(in.get("profile") instanceof Map<?, ?>)) return null;
        // The imported name is not trimmed or blank-checked. Only a clash is avoided.
        String free = free(Json.str(in, "name", FIRST));
        profiles(player()).put(free, copy(in.get("profile")));
        player().put("active", free);
        changed();
        return free;
    }

    /**
     * The merged global entries for one variant.
     */
    public Map<String, Integer> globalEntries(boolean dark) {
        index();
        Layer g = global;
        // Copied so that callers cannot modify the merged layer.
        return g == null ? Map.of() : Map.copyOf(g.of(dark));
    }

    // ------------------------------------------------------------- trigger

    /** Your remembered {@code {kind, code, mods}}, or null for the default. */
    public synchronized int[] trigger() {
        Map<String, Object> t = map(player().get("trigger"));
        if (t.isEmpty()) return null;
        // A missing kind counts as mouse. A missing code or mods defaults to 1 or 0.
        return new int[]{"mouse".equals(Json.str(t, "kind", "mouse")) ? 1 : 0,
                Json.num(t, "code", 1), Json.num(t, "mods", 0)};
    }

    /** Remember a custom trigger and save at once. */
    public synchronized void trigger(boolean mouse, int code, int mods) {
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("kind", mouse ? "mouse" : "key");
        // Stored as doubles, like the other numbers this class writes into the JSON tree.
        t.put("code", (double) code);
        t.put("mods", (double) mods);
        player().put("trigger", t);
        // A trigger does not touch colours, so this skips changed(). The index and generations
        // stay as they are.
        dirty = true;
        save();
    }

    /** Back to the default trigger. */
    public synchronized void defaultTrigger() {
        if (player().remove("trigger") != null) {
            dirty = true;
            save();
        }
    }

    // ------------------------------------------------------------ lifecycle

    /**
     * The live player file, as JSON text.
     */
    public synchronized String snapshot() {
        return Json.write(player());
    }

    /**
     * Adopt {@code snapshot} as the live player file. Everything reads through
     * the cache, so nothing else needs to know.
     */
    public synchronized void restore(String snapshot) {
        player = parse(snapshot);
        changed();
    }

    /** Flush a pending change, if any. */
    public synchronized void save() {
        if (!dirty) return;
        // dirty is cleared before the write. The writer reports no failure, so nothing is retried
        // until the next change sets dirty again.
        dirty = false;
        // Our version wins over whatever the read carried.
        Map<String, Object> out = new LinkedHashMap<>();
        // Put first so "version" leads the output. Any version read from the file is skipped
        // below.
        out.put("version", 1.0);
        player().forEach((k, v) -> { if (!"version".equals(k)) out.put(k, v); });
        write.write(Json.write(out));
    }

    /**
     * Every edit lands here: marks the file dirty, drops the index and bumps
     * the generations. Writing is left to {@link #save}.
     */
    private void changed() {
        dirty = true;
        indexed = false;
        // Every caller of changed() holds the lock, so the ++ on the volatile field never loses an
        // increment.
        generation++;
        ThemeGeneration.bump();
    }

    // ------------------------------------------------------- the selection

    /** The mutable subtree every edit targets. Creates the first profile if
     * there is none: an edit cannot land anywhere else. */
    private Map<String, Object> editable() {
        String name = active();
        if (name == null) {
            // With no active profile, a new one is created even when others exist. An edit never
            // lands in an inactive profile.
            name = free(FIRST);
            profiles(player()).put(name, new LinkedHashMap<>());
            player().put("active", name);
        }
        // Adding the profile above does not mark the store changed. The caller's changed() does
        // that.
        return map(profiles(player()).get(name));
    }

    /**
     * Node under {@code scope} and {@code key}, to the depth where variants
     * live: GLOBAL is the profile's {@code scope.key} object, mods/kinds go one
     * level deeper. Creates the path when {@code make} and returns null when it
     * does not exist and we were only asked. {@link #variants} reads through
     * the same chain.
     */
    private static Map<String, Object> place(Map<String, Object> profile, Scope scope, String key, boolean make) {
        Map<String, Object> at = child(profile, scope.key, make);
        return at == null || scope == Scope.GLOBAL ? at : child(at, key.toLowerCase(Locale.ROOT), make);
    }

    /** The object {@code parent[key]} holds: made when {@code make} and absent. */
    private static Map<String, Object> child(Map<String, Object> parent, String key, boolean make) {
        Object v = parent.get(key);
        // If make is true, a non-map value already at key is replaced by a new map.
        if (v instanceof Map<?, ?> m) return (Map<String, Object>) m;
        if (!make) return null;
        Map<String, Object> made = new LinkedHashMap<>();
        parent.put(key, made);
        return made;
    }

    /** Drop empty maps bottom-up; returns whether {@code m} ended up empty. */
    private static boolean prune(Map<String, Object> m) {
        // This recurses before the test, so a chain of maps that empties from the bottom up is
        // removed in one pass. Non-map values always stay.
        m.values().removeIf(v -> v instanceof Map<?, ?> s && prune((Map<String, Object>) s));
        return m.isEmpty();
    }

    private String free(String name) {
        Map<String, Object> all = profiles(player());
        if (!all.containsKey(name)) return name;
        // Numbering starts at 2. "Custom" taken gives "Custom 2", then "Custom 3".
        int i = 2;
        while (all.containsKey(name + " " + i)) i++;
        return name + " " + i;
    }

    private static Object copy(Object v) {
        if (v instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            ((Map<String, Object>) m).forEach((BiConsumer<String, Object>) (k, x) -> out.put(k, copy(x)));
            return out;
        }
        if (v instanceof List<?> l) {
            List<Object> out = new ArrayList<>();
            l.forEach(x -> out.add(copy(x)));
            return out;
        }
        return v;
    }

    // ------------------------------------------------------------- storage

    private Map<String, Object> player() {
        if (player == null) player = parse(readPlayer.get());
        return player;
    }

    private Map<String, Object> pack() {
        if (pack == null) pack = parse(readPack.get());
        return pack;
    }

    /** Failure-tolerant: a corrupt file reads as empty. */
    private static Map<String, Object> parse(String text) {
        try {
            return Json.object(text);
        } catch (IllegalArgumentException e) {
            return new LinkedHashMap<>();
        }
    }

    /** The {@code profiles} object inside {@code file}, creating it when absent. */
    private static Map<String, Object> profiles(Map<String, Object> file) {
        Object v = file.get("profiles");
        if (v instanceof Map<?, ?> m) return (Map<String, Object>) m;
        Map<String, Object> made = new LinkedHashMap<>();
        file.put("profiles", made);
        return made;
    }

    /**
     * The entries a file lays down: its active profile, or else its only one
     * when it holds exactly one.
     */
    private static Map<String, Object> activeProfile(Map<String, Object> file) {
        Map<String, Object> all = map(file.get("profiles"));
        String name = Json.str(file, "active", null);
        // A stale active name gives an empty profile. It does not fall back to the file's only
        // profile.
        if (name != null) return map(all.get(name));
        // The fallback needs exactly one profile. With none, or with several and no active name,
        // the file contributes nothing.
        return all.size() == 1 ? map(all.values().iterator().next()) : Map.of();
    }

    private static Map<String, Object> map(Object v) {
        // A value that is not a map reads as a fresh empty map that is not attached to its owner.
        // Writes to it are lost.
        return v instanceof Map<?, ?> m ? (Map<String, Object>) m : new LinkedHashMap<>();
    }

    // --------------------------------------------------------------- hex

    /**
     * {@code #RRGGBB} or {@code #AARRGGBB} to ARGB, tolerant of a missing
     * {@code #} and of case. A malformed value is null, so one typo costs
     * that colour rather than the theme.
     */
    public static Integer parseHex(Object v) {
        if (!(v instanceof String t)) return null;
        String s = t.trim();
        if (s.startsWith("#")) s = s.substring(1);
        if (s.length() != 6 && s.length() != 8) return null;
        for (int i = 0; i < s.length(); i++) {
            // The upper bound keeps only ASCII: Character.digit also accepts other Unicode digits
            // and fullwidth letters, all of which sort above 'f', so only 0-9, A-F and a-f pass.
            if (Character.digit(s.charAt(i), 16) < 0 || s.charAt(i) > 'f') return null;
        }
        long n = Long.parseLong(s, 16);
        // Six digits get opaque alpha, so "#3366cc" gives 0xFF3366CC. Eight digits fit a long with
        // no overflow, and the int cast keeps the bits, so "#803366CC" gives 0x803366CC.
        return s.length() == 6 ? (int) (n | 0xFF000000L) : (int) n;
    }

    /** ARGB to {@code #RRGGBB}, which is how a colour reads in the file. Alpha is kept only when it is not opaque. */
    public static String hex(int argb) {
        // The unsigned shift yields alpha as 0..255. A signed shift would give -1 for opaque
        // colours. So 0xFF3366CC writes "#3366CC" and 0x803366CC writes "#803366CC".
        return (argb >>> 24) == 0xFF
                ? String.format(Locale.ROOT, "#%06X", argb & 0xFFFFFF)
                : String.format(Locale.ROOT, "#%08X", argb);
    }
}
