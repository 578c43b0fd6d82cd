/*
 * A pack source that forwards to whatever WholeGame.source() currently holds, but only when that
 * object is itself a RepositorySource; otherwise it offers no packs.
 */
package dev.jalvatia.minuit.port.mc;

import dev.jalvatia.minuit.internal.WholeGame;

import java.util.function.Consumer;

import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.RepositorySource;

/** Delegates to {@link WholeGame#source()} when it is a pack source. */
public final class WholeGameSource implements RepositorySource {

    @Override
    public void loadPacks(Consumer<Pack> onLoad) {
        if (WholeGame.source() instanceof RepositorySource port) {
            port.loadPacks(onLoad);
        }
    }
}
