// Stand-in for the game (Minecraft): a pack that is a folder on disk.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;

public class PathPackResources implements PackResources {
    private final PackLocationInfo location;
    private final Path root;

    public PathPackResources(PackLocationInfo location, Path root) {
        this.location = location;
        this.root = root;
    }

    @Override public PackLocationInfo location() { return location; }

    /**
     * Parts are joined with no validation, and only a regular file gives a supplier, unlike the
     * game, which validates the parts first and gives a supplier for any path that exists.
     */
    @Override public IoSupplier<InputStream> getRootResource(String... path) {
        Path file = root;
        for (String part : path) file = file.resolve(part);
        return Files.isRegularFile(file) ? IoSupplier.create(file) : null;
    }

    @Override public IoSupplier<InputStream> getResource(PackType type, Identifier id) {
        Path file = root.resolve(type.getDirectory()).resolve(id.getNamespace()).resolve(id.getPath());
        return Files.isRegularFile(file) ? IoSupplier.create(file) : null;
    }

    @Override public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        Path nsRoot = root.resolve(type.getDirectory()).resolve(namespace);
        Path folder = nsRoot.resolve(path);
        if (!Files.isDirectory(folder)) return;
        try (Stream<Path> files = Files.walk(folder)) {
            files.filter(Files::isRegularFile).sorted().forEach(file -> {
                String rel = nsRoot.relativize(file).toString().replace('\\', '/');
                Identifier id = Identifier.tryBuild(namespace, rel);
                if (id != null) output.accept(id, IoSupplier.create(file));
            });
        } catch (IOException e) {
            // An unreadable folder lists nothing.
        }
    }

    @Override public Set<String> getNamespaces(PackType type) {
        Set<String> out = new HashSet<>();
        Path dir = root.resolve(type.getDirectory());
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> list = Files.list(dir)) {
            list.filter(Files::isDirectory).map(p -> p.getFileName().toString())
                    .filter(Identifier::isValidNamespace).forEach(out::add);
        } catch (IOException e) {
            // none
        }
        return out;
    }

    @Override public void close() {
    }

    /** Opens a folder pack. */
    public static class PathResourcesSupplier implements Pack.ResourcesSupplier {
        private final Path content;

        public PathResourcesSupplier(Path content) { this.content = content; }

        @Override public PackResources openPrimary(PackLocationInfo location) { return new PathPackResources(location, content); }
    }
}
