/*
 * Swaps the vanilla tooltip background for a themed frame. At the head of renderTooltipInternal
 * the per-tooltip fields are reset. The first fillGradient call gives the box and asks
 * GameTooltips.open for a look. When a look comes back, every vanilla fill is skipped and
 * GameTooltips.frame draws right after the first enableTexture. On return, ItemTipLook.end runs
 * and the references are cleared. These fields hold meaning only during a single
 * renderTooltipInternal call.
 */
package dev.jalvatia.minuit.mixin.client;

import dev.jalvatia.minuit.client.GameTooltips;
import dev.jalvatia.minuit.internal.ItemTipLook;

import java.util.List;

import net.minecraft.class_1159;
import net.minecraft.class_287;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_5684;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = class_437.class, priority = 500)
public abstract class ScreenTooltipMixin {
    @Unique private int minuit$fills;
    @Unique private List<class_5684> minuit$lines;
    @Unique private class_4587 minuit$pose;
    @Unique private ItemTipLook minuit$look;
    /**
     * The box sits inside the first fill: 3 in from the left and 4 down from the top, with 6 taken
     * off the width. For example, x1 10 and x2 110 give x 13 and w 94.
     */
    @Unique private int minuit$x, minuit$y, minuit$w, minuit$h;

    @Inject(method = "renderTooltipInternal", at = @At("HEAD"))
    private void minuit$startTip(class_4587 pose, List<class_5684> lines, int mouseX, int mouseY, CallbackInfo ci) {
        minuit$fills = 0;
        minuit$lines = lines;
        minuit$pose = pose;
        minuit$look = null; // no backdrop drawn means no frame drawn
    }

    // The first fill of a tooltip gives its box; once a themed look is open,
    // the vanilla fills are skipped.
    @Redirect(method = "renderTooltipInternal", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/screens/Screen;fillGradient(Lcom/mojang/math/Matrix4f;Lcom/mojang/blaze3d/vertex/BufferBuilder;IIIIIII)V"), require = 0)
    private void minuit$boxFill(class_1159 matrix, class_287 builder, int x1, int y1, int x2, int y2, int z, int col1, int col2) {
        // Post-increment means only the very first fill of a tooltip sets the box and opens the
        // look.
        if (minuit$fills++ == 0) {
            minuit$x = x1 + 3;
            minuit$y = y1 + 4;
            minuit$w = x2 - x1 - 6;
            minuit$h = minuit$height(minuit$lines);
            // The final argument is true only when both gradient colours equal -267386864.
            minuit$look = GameTooltips.open(minuit$x, minuit$y, minuit$w, minuit$h, col1 == -267386864 && col2 == -267386864);
        }
        if (minuit$look == null) {
            // With no look, each fill is passed to vanilla unchanged.
            GuiComponentAccessor.minuit$fillGradient(matrix, builder, x1, y1, x2, y2, z, col1, col2);
        }
    }

    @Inject(method = "renderTooltipInternal", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;enableTexture()V", ordinal = 0, shift = At.Shift.AFTER))
    private void minuit$themedBox(CallbackInfo ci) {
        if (minuit$look != null) {
            // The frame is drawn at depth 400, using the box stored by the first fill.
            GameTooltips.frame(minuit$pose, minuit$look, minuit$x, minuit$y, minuit$w, minuit$h, 400);
        }
    }

    @Inject(method = "renderTooltipInternal", at = @At("RETURN"))
    private void minuit$endTip(CallbackInfo ci) {
        // This runs even when no look was opened during this tooltip.
        ItemTipLook.end();
        minuit$lines = null;
        minuit$pose = null;
        minuit$look = null;
    }

    @Unique
    private static int minuit$height(List<class_5684> lines) {
        // Sums each line's method_32661, with one-line tooltips starting at -2. Two lines of 10
        // give 20, while a single line of 10 gives 8.
        int h = lines.size() == 1 ? -2 : 0;
        for (class_5684 line : lines) {
            h += line.method_32661();
        }
        return h;
    }
}
