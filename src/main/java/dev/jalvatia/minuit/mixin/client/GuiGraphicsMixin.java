/*
 * Hooks every return point of the graphics context's renderTooltipInternal so that
 * ItemTipLook.end() runs after each internal tooltip render, including renders started through
 * GuiGraphicsAccessor's invoker.
 */
package dev.jalvatia.minuit.mixin.client;

import dev.jalvatia.minuit.internal.ItemTipLook;

import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Closes a themed tooltip once the internal tooltip render returns.
 */
@Mixin(class_332.class)
public abstract class GuiGraphicsMixin {
    @Inject(method = "renderTooltipInternal", at = @At("RETURN"))
    private void minuit$endThemedTip(CallbackInfo ci) {
        ItemTipLook.end();
    }
}
