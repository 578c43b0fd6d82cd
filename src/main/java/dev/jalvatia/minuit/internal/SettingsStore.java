package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.widget.Setting;
import dev.jalvatia.minuit.widget.SettingsFile;
import dev.jalvatia.minuit.widget.SettingsModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Persists a {@link SettingsModel}: to files ({@link #files()}) or held in memory, never touching
 * disk ({@link #memory()}).
 */
public interface SettingsStore {
    /**
     * Returns whether the values were stored; the memory store always returns true.
     */
    boolean save(String screenId, SettingsModel model);
    void load(String screenId, SettingsModel model);

    /** Persist through a {@link SettingsFile} per screen id. */
    static SettingsStore files() {
        return new SettingsStore() {
            @Override public boolean save(final String screenId, final SettingsModel model) {
                return SettingsFile.of(screenId, model).save();
            }
            @Override public void load(final String screenId, final SettingsModel model) {
                SettingsFile.of(screenId, model).load();
            }
        };
    }

    /** Hold values in an in-memory map; restore them on the next {@code load}. No disk. */
    static SettingsStore memory() {
        final Map<String, Map<String, Object>> saved = new HashMap<>();
        return new SettingsStore() {
            @Override public boolean save(final String screenId, final SettingsModel model) {
                final Map<String, Object> values = new HashMap<>();
                // Unlike the file store, every setting is kept, including non-plain and null
                // values.
                for (final Setting<?> setting : model.settings()) values.put(setting.id(), setting.get());
                saved.put(screenId, values);
                return true;
            }

            @Override public void load(final String screenId, final SettingsModel model) {
                final Map<String, Object> values = saved.get(screenId);
                // A screen never saved leaves the model untouched rather than reset to defaults.
                if (values == null) return;
                for (final Setting<?> setting : model.settings()) {
                    // containsKey, not a null check, so a saved null value is restored as null.
                    if (!values.containsKey(setting.id())) continue;
                    ((Setting) setting).set(values.get(setting.id()));
                }
            }
        };
    }
}
