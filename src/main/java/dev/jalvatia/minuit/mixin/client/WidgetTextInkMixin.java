/*
 * Lets other code cast the game's widget text collector to LabelInk and overwrite the private
 * colour it will draw its label with.
 */
package dev.jalvatia.minuit.mixin.client;

import dev.jalvatia.minuit.port.mc.LabelInk;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Makes the text collector a widget draws its label through a {@link LabelInk}, so
 * {@link WidgetLabelMixin} can hand it the themed button ink.
 */
@Mixin(GuiGraphicsExtractor.WidgetTextCollector.class)
public abstract class WidgetTextInkMixin implements LabelInk {
    /**
     * Shadowed, so writes land in the collector's own colour field.
     */
    @Shadow private int color;

    @Override
    public void minuit$ink(int argb) {
        // The label is drawn after textRendererForWidget returns, so it takes this ink.
        color = argb;
    }
}
