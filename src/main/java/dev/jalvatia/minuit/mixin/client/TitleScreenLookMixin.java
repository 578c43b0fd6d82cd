/*
 * Hooks the start of the title screen's logo and splash draws and cancels each one MenuLook takes
 * over. Otherwise the game draws its own.
 */
package dev.jalvatia.minuit.mixin.client;

import dev.jalvatia.minuit.client.GuiDraw;
import dev.jalvatia.minuit.internal.MenuLook;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.TitleScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The active menu look's title logo and splash: the pack logo replaces the game's, and
 * {@code "splash": "hide"} hides the splash text. require 0: without a target the game's logo and
 * splash stay.
 */
@Mixin(TitleScreen.class)
public abstract class TitleScreenLookMixin {

    /**
     * screenWidth and alpha pass straight through, so MenuLook.logo gets the same width and fade
     * the game's logo would.
     */
    @Inject(method = "extractLogo", at = @At("HEAD"), cancellable = true, require = 0)
    private void minuit$packLogo(GuiGraphicsExtractor g, int screenWidth, float alpha, CallbackInfo ci) {
        // logo declines (false) when the look has no logo, and the game's logo draws.
        if (MenuLook.logo(new GuiDraw(g), screenWidth, alpha)) ci.cancel();
    }

    @Inject(method = "extractSplash", at = @At("HEAD"), cancellable = true, require = 0)
    private void minuit$hideSplash(GuiGraphicsExtractor g, String text, CallbackInfo ci) {
        // The splash text is not consulted; hiding depends only on the active look, so every
        // splash is hidden or none is.
        if (MenuLook.hideSplash()) ci.cancel();
    }
}
