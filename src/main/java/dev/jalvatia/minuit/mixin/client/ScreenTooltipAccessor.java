/*
 * Exposes class_437's renderTooltipInternal so other code can draw a tooltip from a pose, a list
 * of lines and a position by casting a screen to this interface.
 */
package dev.jalvatia.minuit.mixin.client;

import java.util.List;

import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_5684;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_437.class)
public interface ScreenTooltipAccessor {
    @Invoker("renderTooltipInternal")
    void minuit$renderTooltip(class_4587 stack, List<class_5684> lines, int x, int y);
}
