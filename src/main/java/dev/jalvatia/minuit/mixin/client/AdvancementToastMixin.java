/*
 * Intercepts each advancement toast draw. When game toasts are set to THEMED and the advancement
 * has display info, it draws the toast through GameToasts and cancels the vanilla draw; otherwise
 * vanilla draws as usual. The kind and spec are cached on the toast instance at its first themed
 * draw, so later frames reuse them.
 */
package dev.jalvatia.minuit.mixin.client;

import dev.jalvatia.minuit.client.GuiDraw;
import dev.jalvatia.minuit.client.MinuitClient;
import dev.jalvatia.minuit.internal.GameToasts;
import dev.jalvatia.minuit.port.mc.AdvancementToasts;
import dev.jalvatia.minuit.port.mc.GameAccess;
import dev.jalvatia.minuit.port.mc.GameScreens;
import dev.jalvatia.minuit.widget.ToastSpec;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementType;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.AdvancementToast;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Re-skins vanilla advancement toasts (task/goal/challenge) in the active theme when game
 * toasts are themed. The toast spec is built once from the advancement's display data.
 */
@Mixin(AdvancementToast.class)
public abstract class AdvancementToastMixin {
    @Shadow @Final private AdvancementHolder advancement;

    /**
     * Null until the first themed draw; once set, this toast's title and icon are not read again.
     */
    @Unique private ToastSpec minuit$spec;
    @Unique private GameToasts.Kind minuit$kind;

    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void minuit$themed(GuiGraphicsExtractor g, Font font, long visibilityTime, CallbackInfo ci) {
        if (MinuitClient.gameToasts() != GameToasts.THEMED) return;
        DisplayInfo display = advancement.value().display().orElse(null);
        if (display == null) return;
        if (minuit$spec == null) {
            AdvancementType type = GameScreens.advancementType(display);
            // CHALLENGE and GOAL get their own kinds; any other type falls back to TASK.
            minuit$kind = type == AdvancementType.CHALLENGE ? GameToasts.Kind.CHALLENGE
                    : type == AdvancementType.GOAL ? GameToasts.Kind.GOAL : GameToasts.Kind.TASK;
            minuit$spec = AdvancementToasts.spec(type.getDisplayName(),
                    GameScreens.advancementTitle(display), minuit$kind,
                    GameAccess.advancementIcon(this, display));
        }
        // The draw starts at 0,0 of the extractor and is passed the elapsed visibility time and
        // the toast manager's display-time multiplier along with the cached spec.
        GameToasts.drawAdvancement(new GuiDraw(g), null, minuit$spec, minuit$kind, 0, 0,
                visibilityTime, GameScreens.toasts().getNotificationDisplayTimeMultiplier());
        // Cancelling only after the themed draw keeps vanilla from drawing over it; the two early
        // returns above leave the vanilla toast in place.
        ci.cancel();
    }
}
