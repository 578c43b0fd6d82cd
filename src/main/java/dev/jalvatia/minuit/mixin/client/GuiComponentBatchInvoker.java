/*
 * Through Mixin's @Invoker, other code can call the static fillGradient of class_332, passing it
 * corner coordinates, a z value and two colours.
 */
package dev.jalvatia.minuit.mixin.client;

import net.minecraft.class_1159;
import net.minecraft.class_287;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_332.class)
public interface GuiComponentBatchInvoker {
    @Invoker("fillGradient")
    static void minuit$fillGradient(class_1159 m, class_287 b, int x1, int y1, int x2, int y2, int z, int c1, int c2) {
        // Mixin replaces this body when the interface is applied, so the throw is reached only if
        // the invoker was never generated.
        throw new AssertionError();
    }
}
