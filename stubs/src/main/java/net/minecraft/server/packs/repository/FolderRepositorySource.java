// Stand-in for the game (Minecraft): offers every pack folder and zip in a folder (e.g. resourcepacks/).
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;

public class FolderRepositorySource implements RepositorySource {
    private static final PackSelectionConfig DISCOVERED = new PackSelectionConfig(false, Pack.Position.TOP, false);

    private final Path folder;
    private final PackType packType;
    private final PackSource packSource;

    public FolderRepositorySource(Path folder, PackType packType, PackSource packSource) {
        this.folder = folder;
        this.packType = packType;
        this.packSource = packSource;
    }

    @Override
    public void loadPacks(Consumer<Pack> onLoad) {
        // Symbolic links are followed here with no validation, unlike the game, whose folder
        // source checks them with a DirectoryValidator.
        if (!Files.isDirectory(folder)) return;
        try (Stream<Path> entries = Files.list(folder)) {
            entries.sorted().forEach(entry -> {
                String name = entry.getFileName().toString();
                Pack.ResourcesSupplier supplier = Files.isDirectory(entry)
                        ? new PathPackResources.PathResourcesSupplier(entry)
                        : name.endsWith(".zip") ? new FilePackResources.FileResourcesSupplier(entry.toFile()) : null;
                if (supplier == null) return;
                PackLocationInfo info = new PackLocationInfo("file/" + name, Component.literal(name), packSource, Optional.empty());
                Pack pack = Pack.readMetaAndCreate(info, supplier, packType, DISCOVERED);
                if (pack != null) onLoad.accept(pack);
            });
        } catch (IOException e) {
            // An unreadable folder offers nothing.
        }
    }
}
