package dev.jalvatia.minuit.mixin.client;

import dev.jalvatia.minuit.client.GuiDraw;
import dev.jalvatia.minuit.internal.MenuLook;
import dev.jalvatia.minuit.port.mc.MenuScreens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the menu backdrop with the active look's background and lets the installed
 * pack decorate menus. Which screens take part is decided by MenuScreens.kind.
 */
@Mixin(Screen.class)
public abstract class MenuLookScreenMixin {
    @Shadow public int width;
    @Shadow public int height;

    @Inject(method = "extractBackground", at = @At("HEAD"), cancellable = true)
    private void minuit$menuBackground(GuiGraphicsExtractor g, int mx, int my, float pt, CallbackInfo ci) {
        // Kind is null when the look is off or the screen takes no part; the vanilla background
        // then draws.
        String kind = MenuLook.on() ? MenuScreens.kind(this) : null;
        // Cancelled only when background returns true; otherwise vanilla still draws. The widget
        // list is supplied lazily, only if the look asks for it.
        if (kind != null && MenuLook.background(new GuiDraw(g), kind, width, height,
                () -> MenuScreens.widgets((Screen) (Object) this))) ci.cancel();
    }

    /** The title screen draws its panorama separately, so its background is replaced
     *  here, before the panorama renders. */
    @Inject(method = "extractPanorama", at = @At("HEAD"), cancellable = true)
    private void minuit$titleBackground(GuiGraphicsExtractor g, float pt, CallbackInfo ci) {
        // Only the screen whose kind is "title" is handled here. A false return lets the panorama
        // draw as usual.
        if ("title".equals(MenuScreens.kind(this))
                && MenuLook.background(new GuiDraw(g), "title", width, height,
                        () -> MenuScreens.widgets((Screen) (Object) this))) ci.cancel();
    }

    /** Decor over the finished screen, for the menu kinds the look handles. */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void minuit$menuDecor(GuiGraphicsExtractor g, int mx, int my, float pt, CallbackInfo ci) {
        // At TAIL, so decor lands over everything the screen drew, widgets included.
        String kind = MenuLook.on() ? MenuScreens.kind(this) : null;
        if (kind != null) MenuLook.over(new GuiDraw(g), kind, width, height,
                () -> MenuScreens.widgets((Screen) (Object) this));
    }
}
