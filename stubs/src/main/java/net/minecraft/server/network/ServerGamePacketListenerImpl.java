// Stand-in for the game (Minecraft): a player's connection on the server; sent packets go to the sink the host set (the in-process client), the client's packets are handled here.
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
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

    /** A click on a slot of the open menu (an old or other menu's click is dropped); the changes go back to the client. */
    @Override
    public void handleContainerClick(ServerboundContainerClickPacket packet) {
        AbstractContainerMenu menu = player.containerMenu;
        // Packets are handled on the calling thread here; the game first moves each one to the
        // server thread.
        if (player.isSpectator() || menu.containerId != packet.containerId() || !menu.stillValid(player)) return;
        int slot = packet.slotNum();
        // The packet's state id is not compared with the menu's here; the game resends the menu's
        // full state on a mismatch.
        if (slot != AbstractContainerMenu.SLOT_CLICKED_OUTSIDE && (slot < -1 || slot >= menu.slots.size())) return;
        menu.clicked(slot, packet.buttonNum(), packet.containerInput(), player);
        menu.broadcastChanges();
    }

    @Override
    public void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet) {
        AbstractContainerMenu menu = player.containerMenu;
        if (player.isSpectator() || menu.containerId != packet.containerId() || !menu.stillValid(player)) return;
        if (menu.clickMenuButton(player, packet.buttonId())) menu.broadcastChanges();
    }

    @Override
    public void handleContainerClose(ServerboundContainerClosePacket packet) {
        if (player.containerMenu.containerId == packet.containerId()) player.doCloseContainer();
    }

    /** The game itself does nothing with a custom click action: mods hook this. */
    @Override
    public void handleCustomClickAction(ServerboundCustomClickActionPacket packet) {
    }
}
