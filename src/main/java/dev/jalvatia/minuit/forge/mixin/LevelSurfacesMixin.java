package dev.jalvatia.minuit.forge.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.jalvatia.minuit.port.mc.BubbleLayer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the open surfaces.
 * Hooks the return of {@code submitBlockDestroyAnimation}, which supplies the
 * pose stack, the submit-node collector, and the camera state to project from.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelSurfacesMixin {

    /**
     * RETURN matches every exit, so surfaces are submitted after the vanilla destroy overlays,
     * early returns included.
     */
    @Inject(method = "submitBlockDestroyAnimation", at = @At("RETURN"))
    private void minuit$surfaces(PoseStack pose, SubmitNodeCollector collector, LevelRenderState levelRenderState, CallbackInfo ci) {
        // Surfaces share the caller's pose stack and collector, projected from this frame's camera
        // state.
        BubbleLayer.surfaces(pose, collector, levelRenderState.cameraRenderState);
    }
}
