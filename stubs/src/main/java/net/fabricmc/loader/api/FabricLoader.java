// Stand-in for Fabric Loader: the loader's view of the mods the stand-in launcher found.
package net.fabricmc.loader.api;

import java.util.Collection;
import java.util.Optional;

public interface FabricLoader {
    /** The running loader, filled by the stand-in launcher's Fabric mode from every fabric.mod.json. */
    static FabricLoader getInstance() {
        return standin.FabricMode.loader();
    }

    Optional<ModContainer> getModContainer(String id);

    Collection<ModContainer> getAllMods();

    boolean isDevelopmentEnvironment();
}
