package dev.jalvatia.minuit.mixin.client;

import dev.jalvatia.minuit.client.ItemTipHook;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Carries each open container's hovered stack across its own tooltip draw, so the
 * themed tip can tint its text to the item. Reset to EMPTY after every container's tip
 * so a stale stack never lingers.
 */
@Mixin(AbstractContainerScreen.class)
public abstract class AbstractContainerScreenItemTipMixin {
    @Shadow protected Slot hoveredSlot;

    /**
     * Runs before the tooltip draw. A missing hovered slot or an empty one carries EMPTY, so only
     * a real stack can tint the tip.
     */
    @Inject(method = "extractTooltip", at = @At("HEAD"))
    private void minuit$carryStack(GuiGraphicsExtractor g, int mx, int my, CallbackInfo ci) {
        Slot slot = hoveredSlot;
        ItemTipHook.carry((slot != null && slot.hasItem()) ? slot.getItem() : ItemStack.EMPTY);
    }

    /**
     * RETURN fires at every normal exit of extractTooltip, so the carried stack is cleared on each
     * path out of the draw.
     */
    @Inject(method = "extractTooltip", at = @At("RETURN"))
    private void minuit$dropStack(GuiGraphicsExtractor g, int mx, int my, CallbackInfo ci) {
        ItemTipHook.carry(ItemStack.EMPTY);
    }
}
