/*
 * Registers one more pack source with the client's resource pack repository as the game object is
 * built, so the repository asks WholeGameSource each time it rebuilds its pack list.
 */
package dev.jalvatia.minuit.mixin.client;

import dev.jalvatia.minuit.port.mc.WholeGameSource;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Offers the Whole Game pack: the client's pack list asks {@link WholeGameSource} on every
 * resource reload.
 */
@Mixin(Minecraft.class)
public abstract class WholeGamePackSourceMixin {

    /**
     * At RETURN the constructor body has finished, so the repository is reached only after the
     * game object is set up, and the source is added once per client.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void minuit$wholeGamePacks(CallbackInfo ci) {
        // The source adds nothing until WholeGame has a pack to offer.
        ((Minecraft) (Object) this).getResourcePackRepository().addSource(new WholeGameSource());
    }
}
