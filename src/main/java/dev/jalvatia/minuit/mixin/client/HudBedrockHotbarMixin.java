package dev.jalvatia.minuit.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.jalvatia.minuit.internal.BedrockHotbar;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Bedrock-style hotbar: the HUD elements read a GUI bottom moved by BedrockHotbar, and
 * one extra row of the selection sprite is painted after the hotbar. require 0 throughout:
 * a missing target leaves that element vanilla instead of failing.
 */
@Pseudo
@Mixin(targets = {"net.minecraft.client.gui.Gui", "net.minecraft.client.gui.Hud"})
public abstract class HudBedrockHotbarMixin {
    // The vanilla hotbar selection sprite, in the default namespace.
    @Unique private static final Identifier MINUIT$SELECTION =
            Identifier.withDefaultNamespace("hud/hotbar_selection");

    // Every listed element reads the GUI height through BedrockHotbar.bottom, so they move
    // together. An element left off this list stays at the vanilla bottom.
    @ModifyExpressionValue(
            method = {"extractItemHotbar", "extractPlayerHealth", "extractVehicleHealth",
                    "extractSelectedItemName", "extractOverlayMessage",
                    "extractHealthLevel", "extractArmorLevel", "extractFoodLevel", "extractAirLevel"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;guiHeight()I"),
            require = 0)
    private int minuit$bedrockBottom(int guiHeight) {
        return BedrockHotbar.bottom(guiHeight);
    }

    @Inject(method = "extractItemHotbar", at = @At("TAIL"), require = 0)
    private void minuit$bedrockSelectionRow(GuiGraphicsExtractor g, DeltaTracker deltaTracker, CallbackInfo ci) {
        // Needs a player camera entity for its selected slot. Spectating a non-player draws no
        // extra row.
        if (!BedrockHotbar.on()
                || !(Minecraft.getInstance().getCameraEntity() instanceof Player player)) return;
        // A single 24x1 strip of the 24x23 selection sprite at the missing row.
        int x = BedrockHotbar.selectionX(g.guiWidth(),
                player.getInventory().getSelectedSlot());
        // The sprite is declared 24x23 and sampled from offset 0,0 with a 24x1 region. The strip
        // is therefore the sprite's top row, drawn at missingRowY.
        g.blitSprite(RenderPipelines.GUI_TEXTURED, MINUIT$SELECTION,
                24, 23, 0, 0, x, BedrockHotbar.missingRowY(g.guiHeight()), 24, 1);
    }
}
