// Stand-in for NeoForge's loader SPI: one mod file (a jar, or a folder of classes) on the game's class path.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;
import java.util.List;

import net.neoforged.neoforgespi.language.IModInfo;

public interface IModFile {
    /** The jar or folder itself. */
    Path getFilePath();

    /** How the file was found: e.g. the file it was nested in. */
    ModFileDiscoveryAttributes getDiscoveryAttributes();

    List<IModInfo> getModInfos();
}
