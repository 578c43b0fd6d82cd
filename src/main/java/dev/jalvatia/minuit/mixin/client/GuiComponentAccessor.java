/*
 * Exposes class_332's fillGradient as a static call. Mixin replaces the body at runtime, so the
 * AssertionError is reached only if the mixin was not applied.
 */
package dev.jalvatia.minuit.mixin.client;

import net.minecraft.class_1159;
import net.minecraft.class_287;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_332.class)
public interface GuiComponentAccessor {
    @Invoker("fillGradient")
    static void minuit$fillGradient(class_1159 pose, class_287 bufferBuilder, int x1, int y1, int x2, int y2, int zOffset, int col1, int col2) {
        throw new AssertionError();
    }
}
