package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.widget.HudAnchor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Where the player left each HUD element on screen. The player's places are read and written as JSON;
 * a pack may bake in places of its own, which the player's override part by part.
 *
 * <p>An element's place is an anchor plus a signed offset from it, together with an optional scale in
 * whole steps and an optional hidden flag. Entries live under {@code mods}, keyed by mod id and then by
 * element id.
 */
public final class HudPlaces {

    /** The presentation scale range a place may hold, in whole steps either way. */
    public static final int SCALE_MIN = -2;
    /**
     * Scales read from either store are clamped into this range (7 reads as 3, -9 as -2); put()
     * writes a scale unclamped, so it clamps on the next read.
     */
    public static final int SCALE_MAX = 3;

    /** Where one element stands; scale and hidden are {@code null} when unset. */
    public record Place(HudAnchor anchor, int dx, int dy, Integer scale, Boolean hidden) {

        /** No place at all: nothing remembered. */
        public static final Place NONE = new Place(null, 0, 0, null, null);

        /** A placed element keeps its anchor; a nothing-shaped place does not. */
        public boolean placed() {
            return anchor != null;
        }
        /** The presentation scale in whole steps — unset is the element's own default. */
        public int steps() {
            // An unset scale counts as step 0.
            return scale == null ? 0 : scale;
        }
        /** Whether the player stowed the element — unset means it shows. */
        public boolean hides() {
            return hidden != null && hidden;
        }
        /** The same place at a moved anchor and offset. */
        public Place at(HudAnchor anchor, int dx, int dy) {
            return new Place(anchor, dx, dy, scale, hidden);
        }
        /** The same place un-placed — the element's scale and hidden state stay. */
        public Place unplaced() {
            return new Place(null, 0, 0, scale, hidden);
        }
        /** The same place at another scale (or {@code null} for default). */
        public Place scaled(Integer steps) {
            return new Place(anchor, dx, dy, steps, hidden);
        }
        /** The same place shown or stowed (or {@code null} for unset). */
        public Place hiding(Boolean hide) {
            return new Place(anchor, dx, dy, scale, hide);
        }
        /** Nothing remembered: the place writes no entry and drops out of the store. */
        public boolean empty() {
            return anchor == null && scale == null && hidden == null;
        }

        /**
         * This place's own parts over {@code under} for whatever it leaves unset; anchor and offset go
         * together, scale and hidden each on their own.
         */
        Place over(Place under) {
            // With nothing beneath, this place stands as it is.
            if (under == null) return this;
            // Offsets only mean something against their own anchor, so an unplaced part never
            // borrows the other place's anchor with its own dx and dy.
            boolean mine = anchor != null;
            return new Place(mine ? anchor : under.anchor, mine ? dx : under.dx, mine ? dy : under.dy,
                    scale != null ? scale : under.scale, hidden != null ? hidden : under.hidden);
        }
    }

    /** Where the player's places get written. */
    interface Writer {
        void write(String text);
    }

    private final Supplier<String> readPlayer;
    private final Supplier<String> readPack;
    private final Writer write;
    /** Parsed roots, read lazily; null until first touched. */
    private Map<String, Object> player;
    private Map<String, Object> pack;
    private boolean dirty;

    HudPlaces(Supplier<String> readPlayer, Supplier<String> readPack, Writer write) {
        this.readPlayer = readPlayer;
        this.readPack = readPack;
        this.write = write;
    }

    /** The file-backed store: the player's places are read from and written to {@code player}; the pack's are read only. */
    public static HudPlaces files(Supplier<Path> player, Supplier<Path> pack) {
        return new HudPlaces(
                () -> read(player.get()),
                () -> read(pack.get()),
                json -> {
                    Path file = player.get();
                    try {
                        Files.createDirectories(file.getParent());
                        // Written beside the file and moved over it, so a write that fails partway
                        // leaves the previous file whole.
                        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
                        Files.writeString(tmp, json + "\n", StandardCharsets.UTF_8);
                        try {
                            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                        } catch (AtomicMoveNotSupportedException notAtomic) {
                            // Where the file system can't move atomically, a plain replace still
                            // swaps the whole file in.
                            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
                        }
                    } catch (IOException ignored) {
                        // a failed write is ignored; the places stay in memory
                    }
                });
    }

    /** An in-memory store that reads nothing and keeps what's told — for running without a disk. */
    public static HudPlaces memory() {
        return of(null, null);
    }

    /** A memory carrying a player's places and the pack's baked-in ones — player over pack, per part. */
    public static HudPlaces of(String playerJson, String packJson) {
        // The writer discards its text, so save() clears the dirty flag without anything
        // persisting.
        return new HudPlaces(() -> playerJson, () -> packJson, json -> { });
    }

    private static String read(Path file) {
        try {
            // A null path or a missing file reads as null text, the same as an unreadable one.
            return file != null && Files.isRegularFile(file) ? Files.readString(file, StandardCharsets.UTF_8) : null;
        } catch (IOException cantRead) {
            return null; // unreadable reads as no file
        }
    }

    /** The player's place over the pack's, per part; NONE when nothing is remembered. */
    public synchronized Place get(String mod, String element) {
        Place mine = place(entry(player(), mod, element));
        Place packs = place(entry(pack(), mod, element));
        // The player's parts win wherever they are set; a pack entry alone stands as it is.
        Place both = mine == null ? packs : mine.over(packs);
        // NONE only when neither store has an entry for the element.
        return both == null ? Place.NONE : both;
    }

    /** The player's own place, without the pack's. */
    public synchronized Place own(String mod, String element) {
        Place mine = place(entry(player(), mod, element));
        return mine == null ? Place.NONE : mine;
    }

    /**
     * Remember {@code place} for an element — one place per element, replaced whole or dropped with
     * {@code null} or an empty place.
     */
    public synchronized void put(String mod, String element, Place place) {
        // This can add an empty mods object to the player's root, which by itself doesn't mark
        // anything dirty.
        Map<String, Object> mods = mods(player(), true);
        Object part = mods.get(mod);
        // A non-object value under the mod id counts as absent and is overwritten below when a
        // place is stored.
        Map<String, Object> one = part instanceof Map<?, ?> m ? (Map<String, Object>) m : null;
        if (place == null || place.empty()) {
            // Dirty only when an entry actually went; removing a mod's last element also drops the
            // mod itself.
            if (one != null && one.remove(element) != null) {
                if (one.isEmpty()) mods.remove(mod);
                dirty = true;
            }
            return;
        }
        if (one == null) {
            one = new LinkedHashMap<>();
            mods.put(mod, one);
        }
        // A fresh entry replaces the old one whole: a place without an anchor writes no dx or dy,
        // and unset scale or hidden writes no key.
        Map<String, Object> e = new LinkedHashMap<>();
        if (place.anchor != null) {
            e.put("anchor", place.anchor.name().toLowerCase(Locale.ROOT));
            // Numbers go in as doubles, the same form as the version stamp in player().
            e.put("dx", (double) place.dx);
            e.put("dy", (double) place.dy);
        }
        if (place.scale != null) e.put("scale", (double) place.scale);
        if (place.hidden != null) e.put("hidden", place.hidden);
        one.put(element, e);
        dirty = true;
    }

    /** Drop the player's remembered places for every element of one mod. */
    public synchronized void clear(String mod) {
        // Dirty only when the mod had an entry.
        boolean found = mods(player(), true).remove(mod) != null;
        if (found) dirty = true;
    }

    /** Drop every player place (reset layout). */
    public synchronized void clear() {
        Map<String, Object> mods = mods(player(), true);
        if (!mods.isEmpty()) {
            mods.clear();
            dirty = true;
        }
    }

    /** Write the player's places if they changed since the last write. */
    public synchronized void save() {
        if (dirty) {
            // Cleared before writing; files() swallows a failed write, so the same places are not
            // written again until something else changes.
            dirty = false;
            write.write(Json.write(player()));
        }
    }

    /** The player's places as JSON text. */
    public synchronized String snapshot() {
        return Json.write(player());
    }

    /** Replace the player's places in memory with a snapshot's; nothing is marked for saving. */
    public synchronized void restore(String json) {
        // player() won't reread over this; a snapshot() text already carries its version stamp,
        // though other text may not.
        player = parse(json);
        dirty = false;
    }

    private Map<String, Object> player() {
        if (player == null) {
            // Read on first use only; a missing or broken file becomes an empty root.
            player = parse(readPlayer.get());
            // A version already in the file is kept.
            player.putIfAbsent("version", 1.0);
        }
        return player;
    }

    private Map<String, Object> pack() {
        // Read once and never written.
        if (pack == null) pack = parse(readPack.get());
        return pack;
    }

    private static Map<String, Object> parse(String json) {
        try {
            return Json.object(json);
        } catch (IllegalArgumentException broken) {
            return new LinkedHashMap<>(); // a corrupt place file means the defaults, never a crash
        }
    }

    /** The {@code mods} object; created on demand when {@code create} is set, else an empty map stands in. */
    private static Map<String, Object> mods(Map<String, Object> root, boolean create) {
        Object mods = root.get("mods");
        if (mods instanceof Map<?, ?> m) return (Map<String, Object>) m;
        // Read paths get an immutable empty map; only the create path puts a mods object into the
        // root.
        if (!create) return Map.of();
        Map<String, Object> made = new LinkedHashMap<>();
        root.put("mods", made);
        return made;
    }

    /** One element's place entry straight from a store, or null. */
    private static Map<String, Object> entry(Map<String, Object> root, String mod, String element) {
        // A mod or element entry that isn't a JSON object reads as no entry.
        Object part = mods(root, false).get(mod);
        Object one = part instanceof Map<?, ?> m ? ((Map<?, ?>) m).get(element) : null;
        return one instanceof Map<?, ?> e ? (Map<String, Object>) e : null;
    }

    /** One element's place out of its entry, or null when there is no entry. */
    private static Place place(Map<String, Object> one) {
        if (one == null) return null;
        HudAnchor anchor = null;
        Object name = one.get("anchor");
        if (name instanceof String anchorName) {
            try {
                // Names are stored lower-case; both case changes use Locale.ROOT so a locale such
                // as Turkish can't alter the letters.
                anchor = HudAnchor.valueOf(anchorName.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException unknownAnchor) {
                anchor = null; // an unknown anchor name leaves the element unplaced
            }
        }
        Object s = one.get("scale");
        Integer scale = s == null ? null : Math.max(SCALE_MIN, Math.min(SCALE_MAX, Json.num(one, "scale", 0)));
        // A hidden value that isn't a boolean reads as unset.
        Boolean hidden = one.get("hidden") instanceof Boolean h ? h : null;
        // Offsets are read only with a known anchor, so an unplaced entry always carries 0, 0.
        return new Place(anchor, anchor == null ? 0 : Json.num(one, "dx", 0), anchor == null ? 0 : Json.num(one, "dy", 0), scale, hidden);
    }
}
