package dev.jalvatia.minuit.mixin.client;

import dev.jalvatia.minuit.client.WorldTags;
import dev.jalvatia.minuit.port.mc.BubbleLayer;
import dev.jalvatia.minuit.port.mc.GameTextures;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public abstract class MinecraftWorldTagMixin {
    /*
     * Attack and use are blocked through these vanilla chokepoints when WorldTags
     * claims the input.
     */
    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void minuit$tagAttack(CallbackInfoReturnable<Boolean> cir) {
        // Returning false tells the caller no attack started.
        if (WorldTags.attack()) cir.setReturnValue(false);
    }

    @Inject(method = "continueAttack", at = @At("HEAD"), cancellable = true)
    private void minuit$tagContinueAttack(boolean leftClick, CallbackInfo ci) {
        // The click flag is passed through, so WorldTags can decide per button.
        if (WorldTags.continueAttack(leftClick)) ci.cancel();
    }

    @Inject(method = "startUseItem", at = @At("HEAD"), cancellable = true)
    private void minuit$tagUse(CallbackInfo ci) {
        if (WorldTags.use()) ci.cancel();
    }

    /*
     * One sample of the raw Use-key state per tick, plus the bubble layer's tick.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void minuit$tagTick(CallbackInfo ci) {
        // Read at the end of each client tick, so WorldTags sees at most one Use-key sample per
        // tick.
        WorldTags.useKey(((Minecraft) (Object) this).options.keyUse.isDown());
        BubbleLayer.tick();
    }

    /** Closes textures whose close was deferred. */
    @Inject(method = "tick", at = @At("TAIL"))
    private void minuit$closeDroppedTextures(CallbackInfo ci) {
        // Runs once per client tick, so a deferred close waits at most until the end of the next
        // tick.
        GameTextures.closeDropped();
    }

    /**
     * true marks a level change through setLevel; clearClientLevel passes false.
     */
    @Inject(method = "setLevel", at = @At("HEAD"))
    private void minuit$tagsEndWithLevel(CallbackInfo ci) { WorldTags.levelChanged(true); }

    /** Disconnect: tags end with the client level too. */
    @Inject(method = "clearClientLevel", at = @At("HEAD"))
    private void minuit$tagsEndOnDisconnect(Screen next, CallbackInfo ci) { WorldTags.levelChanged(false); }
}
