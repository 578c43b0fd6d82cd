/*
 * Mixin applies this interface to GameRenderer, so casting a renderer to it lets code call getFov
 * through minuit$fov.
 */
package dev.jalvatia.minuit.mixin.client;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(GameRenderer.class)
public interface GameRendererInvoker {
  @Invoker("getFov")
  float minuit$fov(Camera camera, float partialTick, boolean useFovSetting);
}
