/*
 * Runs after the client chat listener decides whether to show a player message. For each message
 * it showed, it passes ChatBubbles the speaker's entity id and name, a flag from
 * client.method_31320 for the sender, the decorated text as a plain string, and the
 * camera-to-speaker distance.
 */
package dev.jalvatia.minuit.fabric.mixin;

import dev.jalvatia.minuit.internal.ChatBubbles;

import java.time.Instant;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_640;
import net.minecraft.class_7471;
import net.minecraft.class_7594;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Shows player chat messages that were displayed as bubbles above the speaker.
@Mixin(class_7594.class)
public abstract class ChatListenerMixin {
    @Inject(method = "showMessageToPlayer", at = @At("RETURN"))
    private void minuit$chatBubble(
        class_2556.class_7602 bound,
        class_7471 message,
        class_2561 decorated,
        class_640 info,
        boolean onlyShowSecure,
        Instant time,
        CallbackInfoReturnable<Boolean> cir) {
        // Nothing happens when the listener returned false or when method_44851 holds for the
        // message's method_44866 value.
        if (!cir.getReturnValueZ() || message.method_44866().method_44851()) {
            return;
        }
        UUID sender = message.method_44866().comp_801();
        class_310 client = class_310.method_1551();
        class_1297 camera = client.method_1560();
        // The speaker is looked up only when both a level and a camera entity exist. Otherwise it
        // stays null, and heardFrom gets -1, a null name, false and distance 0.
        class_1657 speaker = client.field_1687 != null && camera != null ? client.field_1687.method_18470(sender) : null;
        ChatBubbles.heardFrom(
            speaker == null ? -1 : speaker.method_5628(),
            speaker == null ? null : speaker.method_5820(),
            speaker != null && client.method_31320().method_31391(sender),
            decorated.getString(),
            speaker == null ? 0 : Math.sqrt(camera.method_5858(speaker))
        );
    }
}
