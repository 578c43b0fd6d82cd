// Stand-in for Fabric API: the client learns which channels the server receives.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.resources.Identifier;

public final class ServerboundPlayChannelEvents {
    private ServerboundPlayChannelEvents() {}

    public static final Event<Register> REGISTER = new Event<>(all -> (handler, sender, client, channels) -> all.forEach(l -> l.onChannelRegister(handler, sender, client, channels)));

    @FunctionalInterface
    public interface Register {
        void onChannelRegister(ClientPacketListener handler, PacketSender sender, Minecraft client, List<Identifier> channels);
    }
}
