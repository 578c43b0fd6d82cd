// Stand-in for Forge's loader SPI: one mod file (a jar, or a folder of classes) on the game's class path.
package net.minecraftforge.forgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    /** The jar or folder itself. */
    Path getFilePath();

    /** The file's name, e.g. {@code minuit-1.0.jar}. */
    String getFileName();

    /** The path of an entry inside the file (it may not exist). */
    Path findResource(String... pathName);
}
