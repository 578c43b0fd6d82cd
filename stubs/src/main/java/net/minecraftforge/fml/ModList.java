// Stand-in for Forge's FML (loader): the mods and mod files the loader found.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

public final class ModList {
    private static final List<IModFileInfo> FILES = new ArrayList<>();
    private static final List<ModContainer> CONTAINERS = new ArrayList<>();

    private ModList() {}

    /** Set by the loader once it has read every mod file. */
    public static void of(List<IModFileInfo> files) {
        FILES.clear();
        FILES.addAll(files);
        CONTAINERS.clear();
        for (IModFileInfo file : files) for (IModInfo mod : file.getMods()) CONTAINERS.add(new ModContainer(mod));
    }

    public static Optional<ModContainer> getModContainerById(String modId) {
        return CONTAINERS.stream().filter(c -> c.getModId().equals(modId)).findFirst();
    }

    public static List<IModInfo> getMods() {
        return CONTAINERS.stream().map(ModContainer::getModInfo).toList();
    }

    /** The file holding the mod, or null when no mod has this id. */
    public static IModFileInfo getModFileById(String modId) {
        return getModContainerById(modId).map(c -> c.getModInfo().getOwningFile()).orElse(null);
    }

    public static List<IModFileInfo> getModFiles() {
        return List.copyOf(FILES);
    }

    public static boolean isLoaded(String modId) {
        return getModContainerById(modId).isPresent();
    }
}
