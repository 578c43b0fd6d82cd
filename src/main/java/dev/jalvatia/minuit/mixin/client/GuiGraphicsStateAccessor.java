/*
 * Mixin applies this interface to GuiGraphics, so casting a GuiGraphics to it lets code read its
 * guiRenderState field and call createDefaultTextParameters.
 */
package dev.jalvatia.minuit.mixin.client;

import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.render.state.GuiRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(GuiGraphics.class)
public interface GuiGraphicsStateAccessor {
  @Accessor("guiRenderState")
  GuiRenderState minuit$state();

  /**
   * Passes tickDelta straight to createDefaultTextParameters and returns its result.
   */
  @Invoker("createDefaultTextParameters")
  ActiveTextCollector.Parameters minuit$textParameters(float tickDelta);
}
