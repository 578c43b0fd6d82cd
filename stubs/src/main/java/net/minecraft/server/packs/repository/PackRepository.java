// Stand-in for the game (Minecraft): the packs on offer from its sources, and which are selected, in order.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.server.packs.PackResources;

public class PackRepository {
    private final Set<RepositorySource> sources;
    private Map<String, Pack> available = Map.of();
    private List<Pack> selected = List.of();

    public PackRepository(RepositorySource... sources) {
        this.sources = new LinkedHashSet<>(List.of(sources));
    }

    public void addSource(RepositorySource source) { sources.add(source); }

    /** Asks every source again; keeps the selection of packs still on offer. */
    public void reload() {
        List<String> ids = getSelectedIds().stream().toList();
        Map<String, Pack> found = new TreeMap<>();
        for (RepositorySource source : sources) source.loadPacks(pack -> found.put(pack.getId(), pack));
        available = found;
        setSelected(ids);
    }

    /** Selects these packs (unknown ids are dropped) plus every required one; TOP packs go last, BOTTOM first. */
    public void setSelected(Collection<String> ids) {
        List<Pack> list = new ArrayList<>();
        for (String id : ids) {
            Pack p = available.get(id);
            if (p != null && !list.contains(p)) list.add(p);
        }
        for (Pack p : available.values()) {
            if (!p.isRequired() || list.contains(p)) continue;
            if (p.getDefaultPosition() == Pack.Position.BOTTOM) list.add(0, p);
            else list.add(p);
        }
        selected = List.copyOf(list);
    }

    public boolean addPack(String id) {
        Pack p = available.get(id);
        if (p == null || selected.contains(p)) return false;
        List<String> ids = new ArrayList<>(getSelectedIds());
        ids.add(id);
        setSelected(ids);
        return true;
    }

    public boolean removePack(String id) {
        List<String> ids = new ArrayList<>(getSelectedIds());
        boolean removed = ids.remove(id);
        if (removed) setSelected(ids);
        return removed;
    }

    public Collection<String> getAvailableIds() { return available.keySet(); }
    public Collection<Pack> getAvailablePacks() { return available.values(); }
    public Pack getPack(String id) { return available.get(id); }
    public boolean isAvailable(String id) { return available.containsKey(id); }
    public Collection<Pack> getSelectedPacks() { return selected; }
    public Collection<String> getSelectedIds() { return selected.stream().map(Pack::getId).toList(); }

    /** Opens the selected packs, lowest first. */
    public List<PackResources> openAllSelected() { return selected.stream().map(Pack::open).toList(); }
}
