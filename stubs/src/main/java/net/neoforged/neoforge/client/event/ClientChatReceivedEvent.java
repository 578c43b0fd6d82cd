// Stand-in for NeoForge (loader): the client received a chat message; cancelling it hides it.
package net.neoforged.neoforge.client.event;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ClientChatReceivedEvent extends Event implements ICancellableEvent {
    private Component message;
    private final UUID sender;
    private final boolean system;

    public ClientChatReceivedEvent(Component message, UUID sender, boolean system) {
        this.message = message;
        this.sender = sender;
        this.system = system;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    /** The sending player's id; null for a system message or an unknown sender. */
    public UUID getSender() {
        return sender;
    }

    public boolean isSystem() {
        return system;
    }
}
