/*
 * Rewrites the screen argument of every setScreen call, so MinuitMenuScreens.swap can return a
 * replacement before the game opens it.
 */
package dev.jalvatia.minuit.mixin.client;

import dev.jalvatia.minuit.client.MinuitMenuScreens;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * The screen-open hook {@link MinuitMenuScreens#swap} asks for: every screen about to open passes
 * through it, so a registered container kit can wear a vanilla container screen.
 */
@Mixin(Gui.class)
public abstract class MenuScreenSwapMixin {

    /**
     * The returned screen replaces the argument for the rest of setScreen, so whatever swap
     * returns is the screen that opens.
     */
    @ModifyVariable(method = "setScreen", at = @At("HEAD"), argsOnly = true)
    private Screen minuit$swapMenuScreen(Screen next) {
        // A null screen (closing) passes through unchanged.
        return next == null ? null : MinuitMenuScreens.swap(next);
    }
}
