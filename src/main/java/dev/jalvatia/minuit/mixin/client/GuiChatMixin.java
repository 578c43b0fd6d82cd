/*
 * A second route into ChatBubbles that runs at the start of class_329's handleChat. It only acts
 * while ChatBubbles.fromGameChat is set and the type equals class_2556.field_11737. It passes the
 * same values as the chat listener route.
 */
package dev.jalvatia.minuit.mixin.client;

import dev.jalvatia.minuit.internal.ChatBubbles;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_329;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_329.class)
public abstract class GuiChatMixin {
    /**
     * With require = 0, the mixin still applies if handleChat is not found, and this hook simply
     * never runs.
     */
    @Inject(method = "handleChat", at = @At("HEAD"), require = 0)
    private void minuit$chatBubble(class_2556 type, class_2561 line, UUID sender, CallbackInfo ci) {
        if (!ChatBubbles.fromGameChat || !class_2556.field_11737.equals(type)) {
            return;
        }
        minuit$heard(sender, line);
    }

    private static void minuit$heard(UUID sender, class_2561 line) {
        class_310 client = class_310.method_1551();
        class_1297 camera = client.method_1560();
        // Here the sender may be null, so it is checked before the lookup. A null sender is
        // handled the same way as an absent speaker.
        class_1657 speaker = sender != null && client.field_1687 != null && camera != null ? client.field_1687.method_18470(sender) : null;
        ChatBubbles.heardFrom(
            speaker == null ? -1 : speaker.method_5628(),
            speaker == null ? null : speaker.method_5820(),
            speaker != null && client.method_31320().method_31391(sender),
            line.getString(),
            speaker == null ? 0 : Math.sqrt(camera.method_5858(speaker))
        );
    }
}
