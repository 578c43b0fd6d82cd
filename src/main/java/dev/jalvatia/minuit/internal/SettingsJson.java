package dev.jalvatia.minuit.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dev.jalvatia.minuit.internal.port.Platform;
import dev.jalvatia.minuit.widget.Setting;
import dev.jalvatia.minuit.widget.SettingsModel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Persists a {@link SettingsModel} to a JSON file.
 *
 * <p>Unknown / malformed / absent entries leave the plain settings at their defaults; an unreadable
 * file is noted, never thrown. Only plain values (boolean, number, string, enum) are stored; any other
 * setting is skipped. Saving writes a temp file first and then moves it over the target.
 */
public final class SettingsJson {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;
    private JsonObject root = new JsonObject(); // retained so save() keeps entries this model does not know

    public SettingsJson(final Path file) {
        this.file = file;
    }

    /**
     * Every path ends with each plain setting either read from the file or reset; a missing or
     * broken file is noted, never thrown.
     */
    public void load(final SettingsModel model) {
        final JsonObject read;
        try {
            if (!Files.isRegularFile(file)) {
                Platform.note("[minuit] " + file.getFileName() + " not found, settings at their defaults");
                root = new JsonObject();
                resetPlain(model);
                return;
            }
            // A malformed file makes the parser throw a RuntimeException, caught below; valid JSON
            // that is not an object, such as an array, is handled the same way.
            final JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (!parsed.isJsonObject()) throw new IllegalStateException("not a JSON object");
            read = parsed.getAsJsonObject();
        } catch (final IOException | RuntimeException e) {
            Platform.note("[minuit] " + file.getFileName() + " unreadable (" + e.getMessage() + "), settings at their defaults");
            root = new JsonObject();
            resetPlain(model);
            return;
        }
        // root is replaced only after a successful read, so after a failed load the next save
        // writes only this model's entries.
        root = read;
        for (final Setting<?> setting : model.settings()) {
            final JsonElement value = read.get(setting.id());
            // JSON null, arrays and objects all count as absent here.
            if (value == null || !value.isJsonPrimitive()) {
                if (plain(setting)) model.reset(setting); // absent entry -> default; a non-plain one is left as is
                continue;
            }
            apply(model, setting, value.getAsJsonPrimitive());
        }
    }

    public void save(final SettingsModel model) throws IOException {
        // merge-write: start from what was on disk so keys this model does not know are never dropped.
        for (final Setting<?> setting : model.settings()) {
            // A null value yields no primitive, so the entry already in root for that id is kept.
            final JsonPrimitive value = primitive(setting.get());
            if (value != null) root.add(setting.id(), value); // non-plain settings are not persisted
        }
        // toAbsolutePath gives a bare file name a parent directory to create.
        Files.createDirectories(file.toAbsolutePath().getParent());
        // The temp file sits beside the target, so an interrupted write leaves the previous file
        // intact.
        final Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, GSON.toJson(root) + "\n", StandardCharsets.UTF_8);
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (final AtomicMoveNotSupportedException atomicUnsupported) {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING); // non-atomic fallback
        }
    }

    /** True for a plain (JSON-storable) value. */
    private static boolean plain(final Setting<?> setting) {
        // The default decides the kind; the current value is used only when the default is null,
        // and if both are null the setting is not plain.
        final Object kind = setting.defaultValue() != null ? setting.defaultValue() : setting.get();
        return kind instanceof Boolean || kind instanceof Number || kind instanceof String || kind instanceof Enum<?>;
    }

    private static void resetPlain(final SettingsModel model) {
        for (final Setting<?> setting : model.settings()) if (plain(setting)) model.reset(setting);
    }

    private static JsonPrimitive primitive(final Object v) {
        if (v instanceof Boolean b) return new JsonPrimitive(b);
        if (v instanceof Number n) return new JsonPrimitive(n);
        if (v instanceof String s) return new JsonPrimitive(s);
        // Enums are stored by constant name, so a renamed constant falls back to the default on
        // the next load.
        if (v instanceof Enum<?> e) return new JsonPrimitive(e.name());
        return null;
    }

    private static void apply(final SettingsModel model, final Setting<?> setting, final JsonPrimitive p) {
        final Object kind = setting.defaultValue() != null ? setting.defaultValue() : setting.get();
        Object value = null;
        try {
            if (kind instanceof Boolean) { if (p.isBoolean()) value = p.getAsBoolean(); }
            else if (kind instanceof Integer) { if (p.isNumber()) value = p.getAsInt(); }
            else if (kind instanceof Long) { if (p.isNumber()) value = p.getAsLong(); }
            else if (kind instanceof Float) { if (p.isNumber()) value = p.getAsFloat(); }
            else if (kind instanceof Double) { if (p.isNumber()) value = p.getAsDouble(); }
            else if (kind instanceof String) { if (p.isString()) value = p.getAsString(); }
            else if (kind instanceof Enum<?> e) {
                // getDeclaringClass also covers constants with their own body; valueOf is
                // case-sensitive and throws on an unknown name.
                if (p.isString()) value = Enum.valueOf(e.getDeclaringClass(), p.getAsString());
            }
        } catch (final RuntimeException unreadable) {
            value = null; // wrong kind / unknown enum constant -> default
        }
        if (value == null) {
            if (plain(setting)) model.reset(setting);
            return;
        }
        ((Setting) setting).set(value);
    }
}
