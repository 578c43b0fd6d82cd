/*
 * Lets MenuLook replace the title screen's logo and edition image and hide the splash text. At the
 * head of render, the pose is stored and the logo state reset. Whichever of the two redirected
 * logo draws runs first asks MenuLook.logo once, and both draws use that answer for the rest of
 * the frame. The splash field read yields null when MenuLook.hideSplash is true.
 */
package dev.jalvatia.minuit.mixin.client;

import dev.jalvatia.minuit.client.GuiDraw;
import dev.jalvatia.minuit.internal.MenuLook;

import java.util.function.BiConsumer;

import net.minecraft.class_156;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_4587;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = class_442.class, priority = 500)
public abstract class TitleScreenLogoMixin {
    /**
     * These two shadowed fields feed only the logo fade in minuit$packLogo.
     */
    @Shadow @Final private boolean field_18222;
    @Shadow private long field_17772;

    @Unique private class_4587 minuit$pose;
    @Unique private int minuit$logo;
    @Shadow private String field_2586;

    @Inject(method = "render", at = @At("HEAD"))
    private void minuit$frame(class_4587 pose, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        minuit$pose = pose;
        minuit$logo = 0;
    }

    // Draws the pack logo once per frame: 0 = not tried yet, 1 = vanilla logo, 2 = pack logo drawn.
    @Unique
    private boolean minuit$packLogo() {
        if (minuit$logo == 0) {
            // With field_18222 set, alpha is (method_658() - field_17772) / 1000 - 1, clamped to
            // 0..1. A difference of 1500 gives 0.5, and 2000 or more gives 1; otherwise alpha is
            // 1.
            float alpha = field_18222 ? class_3532.method_15363((class_156.method_658() - field_17772) / 1000.0F - 1.0F, 0.0F, 1.0F) : 1.0F;
            int width = ((class_437) (Object) this).field_22789;
            minuit$logo = MenuLook.logo(new GuiDraw(minuit$pose), width, alpha) ? 2 : 1;
        }
        return minuit$logo == 2;
    }

    /**
     * Each redirect uses require = 0, so a missing target leaves that draw untouched instead of
     * failing.
     */
    @Redirect(method = "render", require = 0, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/screens/TitleScreen;blitOutlineBlack(IILjava/util/function/BiConsumer;)V"))
    private void minuit$logoHalf(class_442 self, int x, int y, BiConsumer<Integer, Integer> blit) {
        if (!minuit$packLogo()) {
            // When the pack logo was not drawn, the original call runs with the same arguments.
            self.method_29343(x, y, blit);
        }
    }

    @Redirect(method = "render", require = 0, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/screens/TitleScreen;blit(Lcom/mojang/blaze3d/vertex/PoseStack;IIFFIIII)V"))
    private void minuit$edition(class_4587 pose, int texWidth, int texHeight, float usedWidth, float usedHeight, int uWidth, int vHeight, int textureWidth, int textureHeight) {
        if (!minuit$packLogo()) {
            // The same fallback applies to the edition image, through class_332's static blit.
            class_332.method_25290(pose, texWidth, texHeight, usedWidth, usedHeight, uWidth, vHeight, textureWidth, textureHeight);
        }
    }

    @Redirect(method = "render", require = 0, at = @At(value = "FIELD", opcode = 180, target = "Lnet/minecraft/client/gui/screens/TitleScreen;splash:Ljava/lang/String;"))
    private String minuit$splash(class_442 self) {
        // When hideSplash is true, render reads null in place of the stored splash string.
        return MenuLook.hideSplash() ? null : field_2586;
    }
}
