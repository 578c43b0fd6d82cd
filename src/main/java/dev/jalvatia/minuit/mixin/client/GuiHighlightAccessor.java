/*
 * Gives other code a setter for class_329's toolHighlightTimer, measured in ticks.
 */
package dev.jalvatia.minuit.mixin.client;

import net.minecraft.class_329;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_329.class)
public interface GuiHighlightAccessor {
    @Accessor("toolHighlightTimer")
    void minuit$toolHighlightTimer(int ticks);
}
