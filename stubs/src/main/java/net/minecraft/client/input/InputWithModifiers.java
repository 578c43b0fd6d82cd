// Stand-in for the game (client input): an input event carrying held modifier bits.
package net.minecraft.client.input;

import com.mojang.blaze3d.platform.InputConstants;

public interface InputWithModifiers {
    int modifiers();

    default boolean hasShiftDown() { return (modifiers() & InputConstants.MOD_SHIFT) != 0; }

    default boolean hasAltDown() { return (modifiers() & InputConstants.MOD_ALT) != 0; }

    /** Control; on macOS the game reads the command key here, which this host has not. */
    default boolean hasControlDownWithQuirk() { return (modifiers() & InputConstants.MOD_CONTROL) != 0; }

    default boolean hasControlDown() { return (modifiers() & InputConstants.MOD_CONTROL) != 0; }
}
