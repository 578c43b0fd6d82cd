// Stand-in for the game (Minecraft): the resource manager over a list of packs, lowest first.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class MultiPackResourceManager implements CloseableResourceManager {
    private final PackType type;
    private final List<PackResources> packs;

    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        this.type = type;
        this.packs = List.copyOf(packs);
    }

    @Override public Optional<Resource> getResource(Identifier id) {
        // No pack.mcmeta filter sections are applied here, so a higher pack never hides a lower
        // pack's files, unlike the game's manager.
        for (int i = packs.size() - 1; i >= 0; i--) {
            PackResources pack = packs.get(i);
            IoSupplier<InputStream> file = pack.getResource(type, id);
            if (file != null) return Optional.of(new Resource(pack, file));
        }
        return Optional.empty();
    }

    @Override public List<Resource> getResourceStack(Identifier id) {
        List<Resource> out = new ArrayList<>();
        for (PackResources pack : packs) {
            IoSupplier<InputStream> file = pack.getResource(type, id);
            if (file != null) out.add(new Resource(pack, file));
        }
        return out;
    }

    @Override public Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter) {
        Map<Identifier, Resource> out = new TreeMap<>();
        for (PackResources pack : packs) {
            for (String ns : pack.getNamespaces(type)) {
                pack.listResources(type, ns, folder, (id, file) -> {
                    if (filter.test(id)) out.put(id, new Resource(pack, file));
                });
            }
        }
        return out;
    }

    @Override public Map<Identifier, List<Resource>> listResourceStacks(String folder, Predicate<Identifier> filter) {
        Map<Identifier, List<Resource>> out = new TreeMap<>();
        for (PackResources pack : packs) {
            for (String ns : pack.getNamespaces(type)) {
                pack.listResources(type, ns, folder, (id, file) -> {
                    if (filter.test(id)) out.computeIfAbsent(id, k -> new ArrayList<>()).add(new Resource(pack, file));
                });
            }
        }
        return out;
    }

    @Override public Set<String> getNamespaces() {
        Set<String> out = new LinkedHashSet<>();
        for (PackResources pack : packs) out.addAll(pack.getNamespaces(type));
        return out;
    }

    @Override public Stream<PackResources> listPacks() { return packs.stream(); }

    @Override public void close() { packs.forEach(PackResources::close); }
}
