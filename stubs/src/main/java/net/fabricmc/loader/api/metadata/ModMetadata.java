// Stand-in for Fabric Loader: what a mod's fabric.mod.json says.
package net.fabricmc.loader.api.metadata;

import java.util.Optional;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    String getId();

    String getName();

    Version getVersion();

    /** A value of the "custom" object, or null when absent. */
    CustomValue getCustomValue(String key);

    /** The "icon" path best fitting this size, empty when the mod declares none. */
    Optional<String> getIconPath(int size);
}
