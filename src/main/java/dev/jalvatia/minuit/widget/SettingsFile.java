package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.internal.SettingsJson;
import dev.jalvatia.minuit.internal.port.Platform;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Persistence for a settings model: one JSON file, one model. {@link #save()} reports failure
 * instead of throwing.
 */
public final class SettingsFile {
    private final SettingsModel model;
    private final SettingsJson json;
    private final Path path;

    private SettingsFile(Path path, SettingsModel model) {
	// Both are checked up front, so a bad argument fails here rather than on the first load or
	// save.
	this.path = Objects.requireNonNull(path, "path");
	this.model = Objects.requireNonNull(model, "model");
	this.json = new SettingsJson(path);
    }

    /** Settings at {@code config/<name>.json} under the game directory. */
    @Incubating
    public static SettingsFile of(String name, SettingsModel model) {
	// For example, name "ui" resolves to <game dir>/config/ui.json.
	return new SettingsFile(Platform.gameDir().resolve("config").resolve(name + ".json"), model);
    }

    /** Settings at an explicit path. */
    @Incubating
    public static SettingsFile at(Path path, SettingsModel model) {
	return new SettingsFile(path, model);
    }

    /** The file this instance reads and writes. */
    @Incubating
    public Path path() {
	return path;
    }

    /** Reads the file into the model. Returns {@code this} for chaining. */
    @Incubating
    public SettingsFile load() {
	json.load(model);
	return this;
    }

    /** Writes the model to the file; returns whether the write succeeded. */
    @Incubating
    public boolean save() {
	// Only IOException becomes false; any other exception from the writer still propagates.
	try {
	    json.save(model);
	    return true;
	} catch (IOException e) {
	    // The note names only the file, not the full path.
	    Platform.note("[minuit] could not write " + path.getFileName() + ": " + e.getMessage());
	    return false;
	}
    }
}
