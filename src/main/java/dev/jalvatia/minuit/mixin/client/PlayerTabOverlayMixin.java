/*
 * Intercepts the start of the tab list's render and lets PlayerListOverlay.drawInPlace draw
 * instead. The game's own list is cancelled only when that call returns true. The shadowed header
 * and footer are passed as suppliers, so they are turned into lines only if the overlay asks.
 */
package dev.jalvatia.minuit.mixin.client;

import dev.jalvatia.minuit.client.GuiDraw;
import dev.jalvatia.minuit.port.mc.GamePlayers;
import dev.jalvatia.minuit.widget.PlayerListOverlay;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.Objective;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws Minuit's player list (a server card, a mod's card, or the game's list as a card) in place
 * of the game's; the game draws its own whenever {@link PlayerListOverlay#drawInPlace} declines.
 */
@Mixin(PlayerTabOverlay.class)
public abstract class PlayerTabOverlayMixin {
    /**
     * Shadowed so the hook reads the game's current tab header and footer text.
     */
    @Shadow private Component header;
    @Shadow private Component footer;

    /**
     * A fresh GuiDraw wraps the extractor on each call. The suppliers read header and footer only
     * when called, so they give that frame's values.
     */
    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true, require = 0)
    private void minuit$playerList(GuiGraphicsExtractor g, int screenWidth, Objective objective, CallbackInfo ci) {
        // Header and footer are read only when the game's list is redrawn as a card; lines() gives
        // an empty list for a null one.
        if (PlayerListOverlay.drawInPlace(new GuiDraw(g), screenWidth,
                () -> GamePlayers.lines(header), () -> GamePlayers.lines(footer))) ci.cancel();
    }
}
