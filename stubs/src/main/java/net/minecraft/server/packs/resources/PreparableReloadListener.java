// Stand-in for the game (Minecraft): something that reloads with the resources.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * Its reload takes no preparation barrier, unlike the game's.
 */
public interface PreparableReloadListener {

    /** Prepares on {@code background}, then applies on {@code game}. */
    CompletableFuture<Void> reload(ResourceManager manager, Executor background, Executor game);

    default String getName() { return getClass().getSimpleName(); }
}
