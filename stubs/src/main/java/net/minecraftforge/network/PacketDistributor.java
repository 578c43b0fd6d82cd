// Stand-in for Forge (loader): who a payload goes to: one player, or the server.
package net.minecraftforge.network;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor<T> {
    /** Where one payload goes: the direction, and the player for a clientbound one. */
    public record PacketTarget(PacketFlow direction, ServerPlayer player) {}

    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(PacketFlow.CLIENTBOUND);
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(PacketFlow.SERVERBOUND);

    private final PacketFlow direction;

    private PacketDistributor(PacketFlow direction) {
        this.direction = direction;
    }

    public PacketTarget with(T target) {
        return new PacketTarget(direction, (ServerPlayer) target);
    }

    public PacketTarget noArg() {
        return new PacketTarget(direction, null);
    }
}
