/*
 * Bridges MinuitKeys to NeoForge key modifiers by converting between KeyPress.Modifier and
 * KeyModifier through their constant names. Both enums must share these names, because valueOf
 * throws IllegalArgumentException for any name missing from the target enum.
 */
package dev.jalvatia.minuit.neoforge;

import com.mojang.blaze3d.platform.InputConstants;

import dev.jalvatia.minuit.KeyPress;
import dev.jalvatia.minuit.client.MinuitKeys;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.settings.KeyModifier;

final class NeoForgeKeys implements MinuitKeys.Modifiers {
  @Override
  public void set(final KeyMapping key, final KeyPress.Modifier modifier, final InputConstants.Key code) {
    key.setKeyModifierAndCode(KeyModifier.valueOf(modifier.name()), code);
  }

  @Override
  public void reset(final KeyMapping key) {
    key.setToDefault();
  }

  @Override
  public KeyPress.Modifier modifier(final KeyMapping key) {
    return KeyPress.Modifier.valueOf(key.getKeyModifier().name());
  }
}
