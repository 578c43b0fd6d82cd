// Stand-in for Forge (loader): the client received a chat message.
package net.minecraftforge.client.event;

import java.util.UUID;

import net.minecraft.network.chat.Component;

public abstract class ClientChatReceivedEvent {
    private final Component message;
    private final UUID sender;

    protected ClientChatReceivedEvent(Component message, UUID sender) {
        this.message = message;
        this.sender = sender;
    }

    public Component getMessage() {
        return message;
    }

    /** The sending player's id; null when unknown. */
    public UUID getSender() {
        return sender;
    }

    /** A message a player sent. */
    public static final class Player extends ClientChatReceivedEvent {
        public static final net.minecraftforge.eventbus.api.bus.EventBus<Player> BUS =
                net.minecraftforge.eventbus.api.bus.EventBus.create(Player.class);

        public Player(Component message, UUID sender) {
            super(message, sender);
        }
    }
}
