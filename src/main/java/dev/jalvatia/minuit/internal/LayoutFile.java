package dev.jalvatia.minuit.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import dev.jalvatia.minuit.widget.LayoutStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Drag positions, scale and collapsed state on disk, so they survive a restart. One small JSON file
 * keyed by layout key.
 */
public final class LayoutFile implements LayoutStore {

    /**
     * One shared instance, since Gson is thread-safe. Pretty printing keeps the file readable by
     * hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;
    /**
     * A concurrent map, so get and put may run from different threads.
     */
    private final Map<String, Layout> layouts = new ConcurrentHashMap<>();

    /** Loads the file when there is one; a missing or unreadable file starts empty, never throws. */
    public LayoutFile(Path file) {
        this.file = file;
        try {
            // Only a regular file is read. A missing path or a directory leaves the map empty.
            if (Files.isRegularFile(file)) {
                layouts.putAll(parse(Files.readString(file, StandardCharsets.UTF_8)));
            }
        } catch (IOException unreadable) {
            // An unreadable layout file leaves every layout at its defaults.
        }
    }

    /**
     * Parses the file body into layouts. Entries that are not objects are skipped; any malformed entry
     * discards the whole map, so every layout falls back to its defaults.
     */
    static Map<String, Layout> parse(String text) {
        Map<String, Layout> out = new ConcurrentHashMap<>();
        try {
            // A top-level value that is not an object throws IllegalStateException, which the
            // catch below handles.
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject()
                .entrySet()) {
                if (e.getValue().isJsonObject()) {
                    JsonObject o = e.getValue().getAsJsonObject();
                    // dx, dy and scale are required: a missing one throws NullPointerException,
                    // and one that is not a number NumberFormatException, emptying the whole map.
                    // collapsed is optional and defaults to false.
                    out.put(e.getKey(), new Layout(o.get("dx").getAsInt(), o.get("dy").getAsInt(),
                        o.get("scale").getAsFloat(),
                        o.has("collapsed") && o.get("collapsed").getAsBoolean()));
                }
            }
        } catch (JsonParseException | IllegalStateException | NullPointerException
            | UnsupportedOperationException | NumberFormatException garbage) {
            // A malformed file: drop the whole partial map rather than trust a half-read file.
            out.clear();
        }
        return out;
    }

    @Override public Layout get(String key) {
        return layouts.get(key);
    }

    @Override public void put(String key, Layout layout) {
        // Memory is updated first, so get returns the new layout even when the write below fails.
        layouts.put(key, layout);
        JsonObject root = new JsonObject();
        // Re-serialise the whole map to a temporary file and move it over the old one.
        layouts.forEach((k, l) -> {
            JsonObject o = new JsonObject();
            o.addProperty("dx", l.dx());
            o.addProperty("dy", l.dy());
            o.addProperty("scale", l.scale());
            o.addProperty("collapsed", l.collapsed());
            root.add(k, o);
        });
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            // Writing to a sibling ".tmp" and then moving means an interrupted write never leaves
            // a truncated layout file in place.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(root) + "\n", StandardCharsets.UTF_8);
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException noAtomicMove) {
                // Where the filesystem cannot move atomically, the file is still replaced, just
                // without the atomic guarantee.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException unwritable) {
            // Persistence is best-effort: this session's layout stands even when the disk says no.
        }
    }
}
