// Stand-in for the game (Minecraft): a reload listener that does all its work on the game thread.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public interface ResourceManagerReloadListener extends PreparableReloadListener {

    @Override
    default CompletableFuture<Void> reload(ResourceManager manager, Executor background, Executor game) {
        // Applies at once on game, waiting on no barrier.
        return CompletableFuture.runAsync(() -> onResourceManagerReload(manager), game);
    }

    void onResourceManagerReload(ResourceManager manager);
}
