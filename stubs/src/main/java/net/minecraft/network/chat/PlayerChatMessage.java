// Stand-in for the game (Minecraft): a chat message a player sent.
package net.minecraft.network.chat;

import java.util.UUID;

/**
 * The game's record also carries a signature and a signed body, and its decoratedContent falls
 * back to the signed text when no unsigned content is set; this stub always returns content.
 */
public record PlayerChatMessage(UUID sender, Component content) {
    public Component decoratedContent() { return content; }
}
