// Stand-in for NeoForge (loader): what a payload handler is told: the direction, the player, and how to answer.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

/**
 * Only these four methods; NeoForge's context also offers connection() and disconnect().
 */
public interface IPayloadContext {
    /** The direction the payload travelled. */
    PacketFlow flow();

    /** The sender on the server; the client's own player on the client. */
    Player player();

    /** Sends a payload back the way this one came. */
    void reply(CustomPacketPayload payload);

    /** Runs the task on the main thread. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
