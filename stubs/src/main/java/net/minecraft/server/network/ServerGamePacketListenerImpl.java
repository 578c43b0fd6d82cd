// Stand-in for the game (Minecraft): a player's connection on the server; sent packets go to the sink the host set (the in-process client).
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final MinecraftServer server;
    private volatile Consumer<Packet<?>> sink;

    /** A connection whose packets go nowhere until {@link #setSink} is called. */
    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this(server, player, packet -> {});
    }

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player, Consumer<Packet<?>> sink) {
        this.server = server;
        this.player = player;
        this.sink = sink;
        player.connection = this;
    }

    public ServerPlayer getPlayer() { return player; }

    public MinecraftServer getServer() { return server; }

    /** Where sent packets go (the client side of the connection). */
    public void setSink(Consumer<Packet<?>> sink) { this.sink = sink; }

    public void send(Packet<?> packet) { sink.accept(packet); }
}
