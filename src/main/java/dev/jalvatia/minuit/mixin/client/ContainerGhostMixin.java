/*
 * A redirect on the slot draw's ghost-icon lookup stores the icon in an instance field and hands
 * the slot draw null for placed Minuit screens. A RETURN injection on the same slot draw takes the
 * stored icon, clears the field and draws the icon through the placement. The field bridges only
 * one extractSlot call, so it is cleared before any early return.
 */
package dev.jalvatia.minuit.mixin.client;

import dev.jalvatia.minuit.client.GuiDraw;
import dev.jalvatia.minuit.client.MinuitContainerScreen;
import dev.jalvatia.minuit.draw.SpriteIcon;
import dev.jalvatia.minuit.widget.SlotPlacement;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Holds vanilla's ghost icon (the empty-slot silhouette) across the slot draw so that
 * Minuit screens with a slot placement can draw it themselves at the placed position.
 */
@Mixin(value = AbstractContainerScreen.class, priority = 500)
public abstract class ContainerGhostMixin {
    /**
     * Non-null only between the redirect and the RETURN handler of the same slot draw.
     */
    @Unique private Identifier minuit$ghost;

    @Redirect(
            method = "extractSlot",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/inventory/Slot;getNoItemIcon()Lnet/minecraft/resources/Identifier;"),
            require = 0)
    private Identifier minuit$themeGhost(Slot slot) {
        // Non-Minuit container screens, and Minuit screens whose placement is NONE, get vanilla's
        // icon unchanged.
        if ((Object) this instanceof MinuitContainerScreen<?> s && s.placement() != SlotPlacement.NONE) {
            minuit$ghost = slot.getNoItemIcon();
            return null; // hold it for the placement draw below
        }
        return slot.getNoItemIcon();
    }

    @Inject(method = "extractSlot", at = @At("RETURN"))
    private void minuit$drawGhost(GuiGraphicsExtractor g, Slot slot, int mx, int my, CallbackInfo ci) {
        Identifier icon = minuit$ghost;
        minuit$ghost = null;
        if (icon == null || !((Object) this instanceof MinuitContainerScreen<?> s)) return;
        // The icon is drawn as a 16x16 GUI sprite, given the slot's index and its unshifted
        // position.
        s.placement().drawGhost(new GuiDraw(g), slot.index,
                SpriteIcon.gui(icon.toString(), 16, 16), slot.x, slot.y);
    }
}
