// Stand-in for Forge's loader SPI: a mod file's metadata (META-INF/mods.toml) and its mods.
package net.minecraftforge.forgespi.language;

import java.util.List;

import net.minecraftforge.forgespi.locating.IModFile;

public interface IModFileInfo {
    IModFile getFile();

    List<IModInfo> getMods();
}
