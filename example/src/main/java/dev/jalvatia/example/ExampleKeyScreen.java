/*
 * Sets up a client key mapping on K and the settings screen it opens, which holds a single key row
 * bound to that same mapping. clientTick drains the key's queued presses each tick and opens a new
 * screen only when none is showing. The setting wraps a Minuit binding of the mapping, and
 * rebinding goes through that binding, so the setting's change callback does nothing.
 */
package dev.jalvatia.example;

import com.mojang.blaze3d.platform.InputConstants;

import dev.jalvatia.minuit.KeyBinding;
import dev.jalvatia.minuit.client.MinuitKeys;
import dev.jalvatia.minuit.client.MinuitScreen;
import dev.jalvatia.minuit.theme.Themes;
import dev.jalvatia.minuit.widget.PanelComponent;
import dev.jalvatia.minuit.widget.Setting;
import dev.jalvatia.minuit.widget.SettingsModel;
import dev.jalvatia.minuit.widget.SettingsTemplate;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/**
 * The example's own key and the screen it opens: one key row over that key, so the player rebinds
 * it here (with a modifier on Forge and NeoForge); Minuit saves the new key in the game's options.
 */
final class ExampleKeyScreen extends MinuitScreen {
    /** K opens this screen; each loader's entry class registers it. */
    static final KeyMapping KEY = new KeyMapping("key.minuit_example.keys",
            InputConstants.getKey("key.keyboard.k").getValue(), KeyMapping.Category.MISC);

    private final SettingsModel model = new SettingsModel();
    private final Setting<KeyBinding> key;

    ExampleKeyScreen() {
        // The screen's title is the mapping's name key.
        super(KEY.getName());
        KeyBinding binding = MinuitKeys.binding(KEY);
        // The binding changes the key itself, so the setting only hands it out.
        key = model.add(Setting.of("open", binding, () -> binding, changed -> {}));
    }

    /** On the client tick: the key opens this screen when no screen is open. */
    static void clientTick() {
        // Looping until consumeClick is false uses up every press queued since the last tick. A
        // press made while another screen is open is therefore dropped, not replayed later.
        while (KEY.consumeClick()) {
            if (Minecraft.getInstance().screen == null) {
                show(new ExampleKeyScreen());
            }
        }
    }

    @Override
    protected PanelComponent build(int width, int height) {
        // The panel is rebuilt from the model, and the screen's onClose is handed to it as the
        // close action.
        return SettingsTemplate.of(title.getString(), model)
                .row(key, "Open this screen")
                .panel(Themes.byId(ExampleMod.ID), words(), width, height, this::onClose);
    }
}
