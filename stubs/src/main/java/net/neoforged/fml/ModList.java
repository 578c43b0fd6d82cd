// Stand-in for NeoForge's FML (loader): the mods and mod files the loader found.
package net.neoforged.fml;

import java.util.List;
import java.util.Optional;

import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

public final class ModList {
    /**
     * Starts as an empty list here, so get never returns null; in NeoForge, get returns null until
     * the loader has built the list.
     */
    private static ModList instance = new ModList(List.of(), List.of());

    private final List<IModFileInfo> files;
    private final List<ModContainer> containers;

    private ModList(List<IModFileInfo> files, List<ModContainer> containers) {
        this.files = List.copyOf(files);
        this.containers = List.copyOf(containers);
    }

    /** Set by the loader once it has read every mod file and made the containers. */
    public static ModList of(List<IModFileInfo> files, List<ModContainer> containers) {
        instance = new ModList(files, containers);
        return instance;
    }

    public static ModList get() {
        return instance;
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return containers.stream().filter(c -> c.getModId().equals(modId)).findFirst();
    }

    public List<IModInfo> getMods() {
        return containers.stream().map(ModContainer::getModInfo).toList();
    }

    /** The file holding the mod, or null when no mod has this id. */
    public IModFileInfo getModFileById(String modId) {
        return getModContainerById(modId).map(c -> c.getModInfo().getOwningFile()).orElse(null);
    }

    public List<IModFileInfo> getModFiles() {
        return files;
    }

    public boolean isLoaded(String modId) {
        return getModContainerById(modId).isPresent();
    }
}
