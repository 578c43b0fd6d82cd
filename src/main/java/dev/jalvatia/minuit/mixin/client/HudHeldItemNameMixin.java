package dev.jalvatia.minuit.mixin.client;

import dev.jalvatia.minuit.widget.HeldItemCard;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides the HUD's selected-item name while the held-item card replaces it.
 */
@Mixin(Hud.class)
public abstract class HudHeldItemNameMixin {

    /** require 0: if the name is drawn elsewhere, it simply stays. */
    @Inject(method = "extractSelectedItemName", at = @At("HEAD"), cancellable = true, require = 0)
    private void minuit$cardReplacesName(GuiGraphicsExtractor g, CallbackInfo ci) {
        // Cancelling at HEAD skips the game's selected-item name entirely.
        if (HeldItemCard.replacesGameLine()) ci.cancel();
    }
}
