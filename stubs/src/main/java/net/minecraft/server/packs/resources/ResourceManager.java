// Stand-in for the game (Minecraft): looks files up across the loaded packs.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;

public interface ResourceManager {

    /** The file from the top-most pack that has it. */
    Optional<Resource> getResource(Identifier id);

    default Resource getResourceOrThrow(Identifier id) throws FileNotFoundException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(String.valueOf(id)));
    }

    /** Every pack's copy of the file, lowest pack first. */
    List<Resource> getResourceStack(Identifier id);

    /** The files under {@code folder} in every namespace that pass {@code filter}, top-most copy of each. */
    Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter);

    /** Every pack's copies of the files under {@code folder}, lowest pack first. */
    Map<Identifier, List<Resource>> listResourceStacks(String folder, Predicate<Identifier> filter);

    Set<String> getNamespaces();

    Stream<PackResources> listPacks();
}
