package dev.jalvatia.minuit.mixin.client;

import dev.jalvatia.minuit.client.GuiDraw;
import dev.jalvatia.minuit.client.MinuitContainerScreen;
import dev.jalvatia.minuit.internal.ContainerTab;
import dev.jalvatia.minuit.internal.KeyRouter;
import dev.jalvatia.minuit.internal.MenuLook;
import dev.jalvatia.minuit.internal.port.Platform;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Slot hover, hit-testing, the theme tab and pack decor for container screens.
 * MinuitContainerScreens get the themed paths; other screens keep vanilla with extras added.
 */
@Mixin(AbstractContainerScreen.class)
public abstract class AbstractContainerScreenMixin {
    @Shadow @Final protected AbstractContainerMenu menu;
    @Shadow protected int leftPos;
    @Shadow protected int topPos;
    @Shadow protected int imageWidth;
    @Shadow protected int imageHeight;

    /**
     * The body never runs. The mixin binds this to vanilla's own isHovering, which tests a point
     * against the slot's unshifted x and y.
     */
    @Shadow
    private boolean isHovering(Slot slot, double mouseX, double mouseY) {
        throw new AssertionError();
    }

    /** Themed MinuitContainerScreens paint their own hover, so the vanilla highlight
     *  is suppressed (both the under-icon and over-icon pass). Other screens keep the
     *  vanilla highlight. */
    @Inject(method = {"extractSlotHighlightBack", "extractSlotHighlightFront"}, at = @At("HEAD"), cancellable = true)
    private void minuit$themeHover(GuiGraphicsExtractor g, CallbackInfo ci) {
        if ((Object) this instanceof MinuitContainerScreen) ci.cancel();
    }

    /** Hit-test the slots the way they are drawn: through the screen's per-slot
     *  offsets and the placement's shifts. */
    @Inject(method = "getHoveredSlot", at = @At("HEAD"), cancellable = true)
    private void minuit$shownSlot(double mouseX, double mouseY, CallbackInfoReturnable<Slot> cir) {
        // Non-Minuit screens fall through to vanilla getHoveredSlot.
        if (!((Object) this instanceof MinuitContainerScreen<?> s)) return;
        Slot hit = null;
        // Outside the placement's reachable area no slot is hovered, even where a slot's raw
        // rectangle lies under the pointer.
        if (!s.placement().reachable(mouseX, mouseY)) {
            cir.setReturnValue(null);
            return;
        }
        // The first slot in menu.slots order that matches wins. The mouse is shifted back by the
        // draw offsets instead of moving the slot. For example, a slot drawn 10 px right is tested
        // with mouseX minus 10.
        for (Slot slot : menu.slots) {
            if (slot.isActive() && s.placement().finds(slot.index)
                    && s.showsSlot(slot)
                    && isHovering(slot,
                            mouseX - s.slotOffsetX(slot) - s.placement().shiftX(slot.index),
                            mouseY - s.slotOffsetY(slot) - s.placement().shiftY(slot.index))) {
                hit = slot;
                break;
            }
        }
        cir.setReturnValue(hit);
    }

    /**
     * Only vanilla-drawn, non-creative containers get the tab. Minuit screens and the creative
     * inventory never do.
     */
    @Unique
    private boolean minuit$hasTab() {
        return !((Object) this instanceof MinuitContainerScreen)
                && !((Object) this instanceof CreativeModeInventoryScreen);
    }

    /** require 0: if the label call is not found, the tab is simply not drawn. */
    @Inject(method = "extractContents", require = 0,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/screens/inventory/AbstractContainerScreen;extractLabels(Lnet/minecraft/client/gui/GuiGraphicsExtractor;II)V"))
    private void minuit$themeTab(GuiGraphicsExtractor g, int mx, int my, float pt, CallbackInfo ci) {
        // Drawn just before the labels, so the labels paint over the tab.
        if (minuit$hasTab())
            ContainerTab.draw(this, new GuiDraw(g), leftPos, topPos, this.leftPos, this.topPos, mx, my);
    }

    /**
     * At TAIL, so the tab tip sits above everything else the screen drew.
     */
    @Inject(method = "extractContents", at = @At("TAIL"))
    private void minuit$themeTabTip(GuiGraphicsExtractor g, int mx, int my, float pt, CallbackInfo ci) {
        if (minuit$hasTab())
            ContainerTab.drawTip(this, new GuiDraw(g), leftPos, topPos, mx, my);
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void minuit$clickThemeTab(MouseButtonEvent evt, boolean dbl, CallbackInfoReturnable<Boolean> cir) {
        // Left button only, read through the game's button codes (the left button is not 0 in
        // this game's codes). Returning true consumes the click, so vanilla never handles a click
        // on the tab.
        if (minuit$hasTab() && KeyRouter.button(evt.button(), Platform.keyCodes()) == 0
                && ContainerTab.click(this, leftPos, topPos, evt.x(), evt.y()))
            cir.setReturnValue(true);
    }

    /** ContainerTab decides whether this removal is a switch to a themed page; if so,
     *  the vanilla removal is suppressed. */
    @Inject(method = "removed", at = @At("HEAD"), cancellable = true)
    private void minuit$backFromThemePage(CallbackInfo ci) {
        if (ContainerTab.leaving(this)) ci.cancel();
    }

    /** Lets the installed pack decorate container screens that Minuit does not draw itself. */
    @Inject(method = "extractContents", at = @At("TAIL"))
    private void minuit$packDecor(GuiGraphicsExtractor g, int mx, int my, float pt, CallbackInfo ci) {
        // Minuit screens draw their own frame and get no pack decor here.
        if ((Object) this instanceof MinuitContainerScreen) return;
        Screen screen = (Screen) (Object) this;
        MenuLook.containerDecor(new GuiDraw(g), screen.width, screen.height,
                leftPos, topPos, imageWidth, imageHeight);
    }
}
