/*
 * Brackets each tooltip draw with a themed look. openLook begins one at the start of
 * extractTooltip, themedFrame swaps the background box for that look's frame, and closeLook ends
 * the look when extractTooltip returns. themedFrame acts only while ItemTipLook.current returns a
 * look, so the frame depends on the begin at HEAD having run.
 */
package dev.jalvatia.minuit.mixin.client;

import dev.jalvatia.minuit.client.GuiDraw;
import dev.jalvatia.minuit.client.MinuitClient;
import dev.jalvatia.minuit.client.TipStyles;
import dev.jalvatia.minuit.internal.ItemTipLook;
import dev.jalvatia.minuit.theme.Theme;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives the game's tooltips the themed look: a tooltip styled with a Minuit-minted style wears
 * that theme, any other wears the tooltip area's theme while themed item tips are on. The look
 * is open for the whole tooltip draw, so {@link ClientTextTooltipMixin} and
 * {@link dev.jalvatia.minuit.client.MinuitClientTooltip} ink their lines with it.
 */
@Mixin(GuiGraphicsExtractor.class)
public abstract class TooltipLookMixin {

    @Inject(method = "extractTooltip", at = @At("HEAD"), require = 0)
    private void minuit$openLook(Font font, List<ClientTooltipComponent> lines, int mx, int my,
                                 ClientTooltipPositioner positioner, Identifier style, CallbackInfo ci) {
        // A style minted by TipStyles takes priority; a null result means the style is not a
        // minted one.
        Theme minted = TipStyles.theme(style);
        // begin(false) opens no look, and the tooltip draws the game's way.
        if (minted != null) ItemTipLook.begin(minted);
        else ItemTipLook.begin(MinuitClient.themedItemTips());
    }

    /** With a look open, its frame replaces the game's tooltip box. */
    @Inject(method = "extractTooltipBackground", at = @At("HEAD"), cancellable = true, require = 0)
    private void minuit$themedFrame(int x, int y, int w, int h, Identifier style, CallbackInfo ci) {
        ItemTipLook look = ItemTipLook.current();
        // With no look open, the hook returns without cancelling, so the game draws its usual box.
        if (look == null) return;
        ItemTipLook.box(x, y, w, h);
        // The cast through Object lets this mixin class refer to the GuiGraphicsExtractor it is
        // merged into, which Java would otherwise treat as an unrelated type.
        look.frame(new GuiDraw((GuiGraphicsExtractor) (Object) this), x, y, w, h);
        // Cancelling after the frame is drawn stops the game's box from also being drawn.
        ci.cancel();
    }

    /** RETURN fires at every normal exit, so no look outlives its tooltip. */
    @Inject(method = "extractTooltip", at = @At("RETURN"), require = 0)
    private void minuit$closeLook(Font font, List<ClientTooltipComponent> lines, int mx, int my,
                                  ClientTooltipPositioner positioner, Identifier style, CallbackInfo ci) {
        ItemTipLook.end();
    }
}
