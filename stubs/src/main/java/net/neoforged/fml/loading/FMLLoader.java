// Stand-in for NeoForge's FML (loader): the running loader's side and mode, set by the loader at start.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLLoader {
    private static FMLLoader current = new FMLLoader(Dist.CLIENT, false);

    private final Dist dist;
    private final boolean production;

    public FMLLoader(Dist dist, boolean production) {
        this.dist = dist;
        this.production = production;
    }

    public static FMLLoader getCurrent() {
        return current;
    }

    public static void setCurrent(FMLLoader loader) {
        current = loader;
    }

    public Dist getDist() {
        return dist;
    }

    public boolean isProduction() {
        return production;
    }
}
