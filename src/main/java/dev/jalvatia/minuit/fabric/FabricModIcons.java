/*
 * Gives the shared icon lookup a per-mod handle backed by the Fabric loader. The icon path comes
 * from the mod's metadata, asked for at 64 pixels. The bytes are read only when open is called.
 */
package dev.jalvatia.minuit.fabric;

import dev.jalvatia.minuit.client.ModIcons;

import java.nio.file.Files;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Reads a mod's icon from its own container: the metadata names the file, the container opens it.
 */
final class FabricModIcons {
    private FabricModIcons() {}

    /**
     * Returns null when no mod with this id is loaded. Otherwise declared may still be null if the
     * metadata names no icon.
     */
    static ModIcons.ModFile file(String modId) {
        var mod = FabricLoader.getInstance().getModContainer(modId);
        if (mod.isEmpty()) {
            return null;
        }
        var container = mod.get();
        var declared = container.getMetadata().getIconPath(64).orElse(null);
        return new ModIcons.ModFile() {
            @Override public String declared() {
                return declared;
            }

            @Override public byte[] open(String path) {
                var file = container.findPath(path);
                // A path the container cannot find, one that is not a regular file, or any
                // exception while reading gives null rather than an error.
                if (file.isPresent() && Files.isRegularFile(file.get())) {
                    try (var in = Files.newInputStream(file.get())) {
                        return ModIcons.bytes(in);
                    } catch (Exception ignored) {
                        return null;
                    }
                }
                return null;
            }
        };
    }
}
