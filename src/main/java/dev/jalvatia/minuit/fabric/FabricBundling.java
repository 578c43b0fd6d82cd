package dev.jalvatia.minuit.fabric;

import dev.jalvatia.minuit.internal.Bundling;

import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

/**
 * Reports the mod that bundles Minuit, when Minuit's container is nested inside another mod.
 */
final class FabricBundling {
    private FabricBundling() {}

    static void check() {
        var self = FabricLoader.getInstance().getModContainer("minuit");
        // getContainingMod is only asked when Minuit's own container exists; a top-level Minuit
        // has no parent, so nothing is reported.
        var parent = self.isPresent() ? self.get().getContainingMod() : Optional.<ModContainer>empty();
        if (parent.isPresent()) {
            Bundling.found(parent.get().getMetadata().getName() + " (" + parent.get().getMetadata().getId() + ")");
        }
    }
}
