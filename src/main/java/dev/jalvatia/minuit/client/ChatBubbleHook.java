package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.internal.ChatBubbles;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * Hands a heard chat line to {@link ChatBubbles}.
 */
public final class ChatBubbleHook {

    private ChatBubbleHook() {}

    /**
     * Filter then forward a heard message: drop it if the sender is unknown, there is no world or
     * camera entity, the game's social filter hides the sender, or the sender is not loaded. The
     * speaker's entity id, name and distance from the camera are passed along.
     */
    public static void heard(UUID sender, Component message) {
        var mc = Minecraft.getInstance();
        // The null sender is checked first so shouldHideMessageFrom never receives null.
        if (sender == null
                || mc.level == null
                || mc.getCameraEntity() == null
                || mc.getPlayerSocialManager().shouldHideMessageFrom(sender)) {
            // No sender, no world/camera, or the social filter hides them.
            return;
        }
        Player author = mc.level.getPlayerByUUID(sender);
        if (author == null) {
            // The author is not in the loaded world, so the bubble has nothing to attach to.
            return;
        }
        // distanceToSqr gives the squared distance, so the root is taken: a squared distance of 25
        // is passed as 5.
        ChatBubbles.heard(
                author.getId(),
                author.getScoreboardName(),
                message.getString(),
                Math.sqrt(mc.getCameraEntity().distanceToSqr(author)));
    }
}
