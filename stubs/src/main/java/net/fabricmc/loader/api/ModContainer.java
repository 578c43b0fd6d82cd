// Stand-in for Fabric Loader: one loaded mod.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

public interface ModContainer {
    ModMetadata getMetadata();

    /** The mod whose jar holds this one (jar-in-jar), empty for a top-level mod. */
    Optional<ModContainer> getContainingMod();

    /** A file inside the mod's own root (its folder or jar), empty when absent. */
    Optional<Path> findPath(String file);
}
