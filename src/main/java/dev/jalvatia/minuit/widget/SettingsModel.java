package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.KeyBinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

/**
 * Aggregate settings model. Holds settings by unique id, snapshots their values as a baseline for
 * change counts and undo, and notifies listeners and watching views when settings change.
 */
public final class SettingsModel {
    private final Map<String, Setting<?>> settings = new LinkedHashMap<>();
    private final Map<String, Object> snapshot = new LinkedHashMap<>();
    private final List<Runnable> listeners = new ArrayList<>();
    /** View callbacks run on every change; each returning false is removed. */
    private final List<java.util.function.BooleanSupplier> views = new ArrayList<>();
    /** The selected tab id, or null. */
    private String tab;
    /** The retained scroll position. */
    double scroll;
    /** The retained search query. */
    String query = "";
    /** Whether only changed settings are shown. */
    boolean changedOnly;

    /** Register a setting and attach this model for change notifications; ids must be unique. */
    public <T> Setting<T> add(Setting<T> setting) {
	Objects.requireNonNull(setting, "setting");
	// The duplicate check runs before attach, so a rejected setting leaves the model and the
	// setting untouched.
	if (settings.containsKey(setting.id())) {
	    throw new IllegalArgumentException("duplicate setting id " + setting.id());
	}
	setting.attach(this);
	settings.put(setting.id(), setting);
	// A setting added after begin() gets its current value as its baseline and counts as
	// unchanged.
	snapshot.put(setting.id(), held(setting));
	return setting;
    }

    /** Registered settings in insertion order. */
    public List<Setting<?>> settings() {
	// This is a copy, so settings added later do not show up in a list already handed out.
	return Collections.unmodifiableList(new ArrayList<>(settings.values()));
    }

    /** Takes the current values as the baseline for {@link #changesSinceBegin} and {@link #undoChanges}. */
    public void begin() {
	for (Setting<?> setting : settings.values()) {
	    snapshot.put(setting.id(), held(setting));
	}
    }

    /** Settings whose current value no longer matches the baseline. */
    public int changesSinceBegin() {
	var changes = 0;
	for (Setting<?> setting : settings.values()) {
	    // Key bindings compare as Bind records, by binding and captured state. The binding object
	    // itself never changes identity, so comparing it alone would never show a change.
	    if (!Objects.equals(held(setting), snapshot.get(setting.id()))) {
		changes++;
	    }
	}
	return changes;
    }

    /**
     * Reverts current values to the baseline. Key bindings are restored from their snapshotted
     * state.
     */
    public void undoChanges() {
	var any = false;
	for (Setting<?> setting : settings.values()) {
	    if (!Objects.equals(held(setting), snapshot.get(setting.id()))) {
		// Only settings that differ are restored; the rest keep their current values untouched.
		restore(setting, snapshot.get(setting.id()));
		any = true;
	    }
	}
	// All reverts share one notification, and none is sent when nothing differed.
	if (any) {
	    changed();
	}
    }

    /** Settings whose current value differs from the default. */
    public int changedFromDefault() {
	var changed = 0;
	for (Setting<?> setting : settings.values()) {
	    if (!setting.isDefault()) {
		changed++;
	    }
	}
	return changed;
    }

    /** Restores one setting of this model to its default without changing the baseline. */
    public void reset(Setting<?> setting) {
	// This is an identity check. An unknown id or a different instance with the same id both
	// throw.
	if (settings.get(setting.id()) != setting) {
	    throw new IllegalArgumentException("setting " + setting.id() + " is not in this model");
	}
	// An already-default setting sends no change notification.
	if (setting.isDefault()) {
	    return;
	}
	setting.resetQuietly();
	changed();
    }

    /** Restores every setting to its default with one change notification. */
    public void resetAll() {
	var any = false;
	for (Setting<?> setting : settings.values()) {
	    if (!setting.isDefault()) {
		setting.resetQuietly();
		any = true;
	    }
	}
	if (any) {
	    changed();
	}
    }

    /** Subscribe to changes; repeated adds are retained. */
    public SettingsModel onChange(Runnable onChange) {
	listeners.add(Objects.requireNonNull(onChange, "listener"));
	return this;
    }

    /** The selected tab id, or null. */
    public String tab() {
	return tab;
    }

    /** Selects a tab by id. */
    public SettingsModel tab(String id) {
	this.tab = id;
	return this;
    }

    void changed() {
	// A copy is iterated so a listener may add listeners while running; those first run on the
	// next change.
	for (Runnable listener : new ArrayList<>(listeners)) {
	    listener.run();
	}
	// iterate a copy so views returning false can be removed from the live list
	for (java.util.function.BooleanSupplier view : new ArrayList<>(views)) {
	    if (!view.getAsBoolean()) {
		views.remove(view);
	    }
	}
    }

    /**
     * Runs {@code view} on every change until it returns false.
     *
     * @param view callback that reports {@code false} once it should stop being called
     */
    void watch(java.util.function.BooleanSupplier view) {
	views.add(view);
    }
    /** Key binding snapshot: the binding and its state. */
    private record Bind(KeyBinding binding, Object state) {
    }

    private static Object held(Setting<?> setting) {
	Object value = setting.get();
	// The binding's state is captured now, because the binding is mutated in place rather than
	// replaced.
	return value instanceof KeyBinding binding ? new Bind(binding, binding.state()) : value;
    }

    private static <T> void restore(Setting<T> setting, Object snapshot) {
	if (snapshot instanceof Bind bind) {
	    bind.binding().restore(bind.state());
	} else {
	    // The snapshot came from this same setting's get(), so the unchecked cast matches T.
	    setting.setQuietly((T) snapshot);
	}
    }
}
