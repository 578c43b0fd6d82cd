// Stand-in for NeoForge's loader SPI: a mod file's metadata (META-INF/neoforge.mods.toml).
package net.neoforged.neoforgespi.language;

import java.util.List;

import net.neoforged.neoforgespi.locating.IModFile;

public interface IModFileInfo {
    IModFile getFile();

    List<IModInfo> getMods();
}
