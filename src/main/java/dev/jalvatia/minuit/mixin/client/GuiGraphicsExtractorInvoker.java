/*
 * Exposes GuiGraphicsExtractor's setTooltipForNextFrameInternal as a callable method, so Minuit
 * code can queue a tooltip with its own components, position, positioner, background style and
 * frozen flag.
 */
package dev.jalvatia.minuit.mixin.client;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(GuiGraphicsExtractor.class)
public interface GuiGraphicsExtractorInvoker {
    /**
     * Arguments pass straight through to the target in the same order.
     */
    @Invoker("setTooltipForNextFrameInternal")
    void minuit$queueTooltip(Font font, List<ClientTooltipComponent> components,
                             int x, int y, ClientTooltipPositioner positioner,
                             Identifier backgroundStyle, boolean frozen);
}
