package dev.jalvatia.minuit.mixin.client;

import net.minecraft.client.gui.components.toasts.AdvancementToast;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads a vanilla {@link AdvancementToast}'s item icon without reflection. */
@Mixin(AdvancementToast.class)
public interface AdvancementToastIconAccessor {
    /**
     * The name must match vanilla's private iconItem field. The getter is generated and has no
     * body of its own.
     */
    @Accessor("iconItem")
    ItemStack minuit$iconItem();
}
