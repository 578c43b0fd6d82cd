package dev.jalvatia.minuit.mixin.client;

import dev.jalvatia.minuit.internal.ChatBubbles;
import dev.jalvatia.minuit.widget.HeldItemCard;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_4587;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks into the HUD: the selected item name is suppressed while the held-item card replaces it,
 * and incoming game chat is forwarded to the chat bubbles.
 */
@Mixin(class_329.class)
public abstract class GuiHudMixin {

    @Inject(method = "renderSelectedItemName", at = @At("HEAD"), cancellable = true)
    private void minuit$cardReplacesName(class_4587 poseStack, CallbackInfo ci) {
        // Cancelling at HEAD skips the vanilla selected-item name entirely.
        if (HeldItemCard.replacesGameLine()) {
            ci.cancel();
        }
    }

    /**
     * Passes game chat lines to the chat bubbles together with the speaking player, if known, and
     * their distance to the camera. The line itself is left untouched; other messages are ignored.
     */
    @Inject(method = "handleChat", at = @At("HEAD"))
    private void minuit$chatBubble(class_2556 type, class_2561 message, UUID sender, CallbackInfo ci) {
        // Only game-chat lines are forwarded, and only while the option is on.
        if (!ChatBubbles.fromGameChat || type != class_2556.field_11737) {
            return;
        }

        class_310 minecraft = class_310.method_1551();
        class_1297 camera = minecraft.method_1560();
        // The lookup needs a sender, a level and a camera; without any of them the speaker stays
        // unknown.
        class_1657 player = sender != null && minecraft.field_1687 != null && camera != null
                ? minecraft.field_1687.method_18470(sender)
                : null;
        boolean hidden = player != null && minecraft.method_31320().method_31391(sender);
        // camera is non-null whenever player is, so this is safe; the root turns the squared
        // distance into a plain one.
        double distance = player == null ? 0.0 : Math.sqrt(camera.method_5858(player));

        // An unknown speaker is passed as id -1, a null name and distance 0.
        ChatBubbles.heardFrom(
                player == null ? -1 : player.method_5628(),
                player == null ? null : player.method_5820(),
                hidden,
                message.getString(),
                distance);
    }
}
