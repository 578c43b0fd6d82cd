// Stand-in for Fabric API: chat received by the client, fired by the stand-in launcher.
package net.fabricmc.fabric.api.client.message.v1;

import com.mojang.authlib.GameProfile;

import java.time.Instant;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;

/**
 * Fabric API also has ALLOW and game-message events; this stub has only CHAT.
 */
public final class ClientReceiveMessageEvents {
    private ClientReceiveMessageEvents() {}

    public static final Event<Chat> CHAT = new Event<>(all -> (message, signed, sender, params, received) -> all.forEach(l -> l.onReceiveChatMessage(message, signed, sender, params, received)));

    @FunctionalInterface
    public interface Chat {
        void onReceiveChatMessage(Component message, PlayerChatMessage signedMessage, GameProfile sender, ChatType.Bound params, Instant receptionTimestamp);
    }
}
