/*
 * Sends every tooltip queued for the next frame through ItemTipHook.take before the game stores
 * it, so the item tip rules can replace its lines.
 */
package dev.jalvatia.minuit.mixin.client;

import dev.jalvatia.minuit.client.ItemTipHook;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Applies the item tip rules to a queued tooltip: the stack {@link AbstractContainerScreenItemTipMixin}
 * carried across a container's tooltip draw is taken here, as {@link ItemTipHook#take} expects.
 * Tooltips queued outside that draw find no stack and pass through unchanged.
 */
@Mixin(GuiGraphicsExtractor.class)
public abstract class ItemTipLinesMixin {

    /**
     * Replacing the argument at HEAD means the rest of setTooltipForNextFrameInternal sees only
     * the returned list. With require 0, a missing target leaves every tooltip unchanged instead
     * of failing.
     */
    @ModifyVariable(method = "setTooltipForNextFrameInternal", at = @At("HEAD"), argsOnly = true, require = 0)
    private List<ClientTooltipComponent> minuit$itemTips(List<ClientTooltipComponent> lines) {
        return ItemTipHook.take(lines);
    }
}
