// Stand-in for Forge's FML (loader): the side and mode the game was started in, set by the loader at start.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    /**
     * Assignable here, with fixed defaults of client and non-production; in Forge these fields are
     * final and are read from the loader.
     */
    public static Dist dist = Dist.CLIENT;
    public static boolean production = false;

    private FMLEnvironment() {}
}
