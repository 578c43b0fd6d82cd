/*
 * Connects Minuit's key settings to Forge's key mappings. It converts between KeyPress.Modifier
 * and Forge's KeyModifier by matching constant names.
 */
package dev.jalvatia.minuit.forge;

import com.mojang.blaze3d.platform.InputConstants;

import dev.jalvatia.minuit.KeyPress;
import dev.jalvatia.minuit.client.MinuitKeys;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.settings.KeyModifier;

/**
 * Maps Minuit's key modifiers onto Forge's {@link KeyModifier} by name.
 */
final class ForgeKeys implements MinuitKeys.Modifiers {
    @Override
    public void set(KeyMapping mapping, KeyPress.Modifier modifier, InputConstants.Key key) {
        // KeyModifier.valueOf throws IllegalArgumentException when Forge has no constant with the
        // same name.
        mapping.setKeyModifierAndCode(KeyModifier.valueOf(modifier.name()), key);
    }

    @Override
    public void reset(KeyMapping mapping) {
        mapping.setToDefault();
    }

    @Override
    public KeyPress.Modifier modifier(KeyMapping mapping) {
        // This conversion runs the other way and throws in the same way if KeyPress.Modifier lacks
        // Forge's name.
        return KeyPress.Modifier.valueOf(mapping.getKeyModifier().name());
    }
}
