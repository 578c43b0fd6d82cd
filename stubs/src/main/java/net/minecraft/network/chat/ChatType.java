// Stand-in for the game (Minecraft): the kind of a chat message and its bound sender name.
package net.minecraft.network.chat;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * In the game CHAT is a registry key and decoration comes from the registered type, not a fixed
 * pattern.
 */
public record ChatType(Identifier id, String translationKey, String englishPattern) {
    public static final ChatType CHAT = new ChatType(Identifier.withDefaultNamespace("chat"), "chat.type.text", "<%s> %s");

    public Bound bind(Component name) { return new Bound(this, name, Optional.empty()); }

    /** A chat type bound to the sender's name (and a target name, if any). */
    public record Bound(ChatType chatType, Component name, Optional<Component> targetName) {
        public Component decorate(Component content) {
            return Component.translatableWithFallback(chatType.translationKey(), chatType.englishPattern(), name, content);
        }
    }
}
