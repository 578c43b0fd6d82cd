/*
 * Intercepts mouse wheel input at the start of MouseHandler.onScroll. While the player is in a
 * world with no screen open, a vertical scroll goes to WorldTags first. The normal handling is
 * cancelled only when WorldTags.scroll reports that it used the scroll.
 */
package dev.jalvatia.minuit.mixin.client;

import dev.jalvatia.minuit.client.WorldTags;
import dev.jalvatia.minuit.port.mc.GameScreens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class WorldTagScrollMixin {
  @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
  private void minuit$tagScroll(long window, double dx, double dy, CallbackInfo ci) {
    var client = Minecraft.getInstance();
    if (dy != 0 && GameScreens.current() == null && client.player != null
        && WorldTags.scroll(dy)) {
      ci.cancel();
    }
  }
}
