/*
 * Mixin accessor onto the GUI graphics class: both minuit$managed overloads read and write the
 * same managed field, and minuit$renderTooltip calls renderTooltipInternal directly.
 */
package dev.jalvatia.minuit.mixin.client;

import java.util.List;

import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5684;
import net.minecraft.class_8000;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the graphics context's {@code managed} flag and its internal tooltip renderer.
 */
@Mixin(class_332.class)
public interface GuiGraphicsAccessor {
    @Accessor("managed")
    boolean minuit$managed();

    @Accessor("managed")
    void minuit$managed(boolean managed);

    /**
     * Calling this also runs the return hook in GuiGraphicsMixin, so the themed tooltip is ended
     * afterwards.
     */
    @Invoker("renderTooltipInternal")
    void minuit$renderTooltip(class_327 font, List<class_5684> components, int x, int y, class_8000 positioner);
}
