// Stand-in for the game (Minecraft): one pack's files (assets/ and data/ plus root files such as pack.mcmeta).
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

/**
 * Reading metadata sections is left out here, though the game's interface has it.
 */
public interface PackResources extends AutoCloseable {
    String PACK_META = "pack.mcmeta";

    /** A file at the pack's root, e.g. pack.mcmeta; null when absent. */
    IoSupplier<InputStream> getRootResource(String... path);

    /** The file of {@code id} under assets/ or data/; null when absent. */
    IoSupplier<InputStream> getResource(PackType type, Identifier id);

    /** Every file of the namespace under {@code path} (a folder), by id. */
    void listResources(PackType type, String namespace, String path, ResourceOutput output);

    Set<String> getNamespaces(PackType type);

    PackLocationInfo location();

    default String packId() { return location().id(); }

    @Override void close();

    interface ResourceOutput extends BiConsumer<Identifier, IoSupplier<InputStream>> {
    }
}
