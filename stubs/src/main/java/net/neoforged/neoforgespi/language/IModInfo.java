// Stand-in for NeoForge's loader SPI: one [[mods]] entry of a META-INF/neoforge.mods.toml.
package net.neoforged.neoforgespi.language;

import java.util.Map;
import java.util.Optional;

public interface IModInfo {
    String getModId();

    String getDisplayName();

    /** The mod's version as declared. */
    String getVersion();

    /** The mod's [modproperties.ID] table. */
    Map<String, Object> getModProperties();

    /** The logo file named by the entry (or by its file), inside the mod file. */
    Optional<String> getLogoFile();

    IModFileInfo getOwningFile();
}
