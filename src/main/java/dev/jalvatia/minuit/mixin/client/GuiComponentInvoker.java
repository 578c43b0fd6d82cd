/*
 * Through Mixin's @Invoker, code can reach class_332's instance fillGradient by casting a
 * class_332 object to this interface.
 */
package dev.jalvatia.minuit.mixin.client;

import net.minecraft.class_332;
import net.minecraft.class_4587;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_332.class)
public interface GuiComponentInvoker {
    @Invoker("fillGradient")
    void minuit$fillGradient(class_4587 poseStack, int x1, int y1, int x2, int y2, int c1, int c2);
}
