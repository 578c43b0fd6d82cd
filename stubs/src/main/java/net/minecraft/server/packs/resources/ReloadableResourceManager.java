// Stand-in for the game (Minecraft): the resource manager that swaps its packs on a reload and runs the reload listeners.
package net.minecraft.server.packs.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class ReloadableResourceManager implements CloseableResourceManager {
    private final PackType type;
    private final List<PreparableReloadListener> listeners = new ArrayList<>();
    private CloseableResourceManager resources;

    public ReloadableResourceManager(PackType type) {
        this.type = type;
        this.resources = new MultiPackResourceManager(type, List.of());
    }

    public void registerReloadListener(PreparableReloadListener listener) { listeners.add(listener); }

    public List<PreparableReloadListener> listeners() { return List.copyOf(listeners); }

    /** Swaps in the packs, then runs every listener in registration order. */
    public CompletableFuture<Void> createReload(Executor background, Executor game, List<PackResources> packs) {
        resources.close();
        resources = new MultiPackResourceManager(type, packs);
        CompletableFuture<Void> all = CompletableFuture.completedFuture(null);
        // Listeners run one after another here, each waiting for the last to finish, whereas the
        // game starts them all together and lets each prepare in parallel up to a shared barrier.
        for (PreparableReloadListener listener : listeners) {
            all = all.thenCompose(v -> listener.reload(this, background, game));
        }
        return all;
    }

    @Override public Optional<Resource> getResource(Identifier id) { return resources.getResource(id); }
    @Override public List<Resource> getResourceStack(Identifier id) { return resources.getResourceStack(id); }
    @Override public Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter) { return resources.listResources(folder, filter); }
    @Override public Map<Identifier, List<Resource>> listResourceStacks(String folder, Predicate<Identifier> filter) { return resources.listResourceStacks(folder, filter); }
    @Override public Set<String> getNamespaces() { return resources.getNamespaces(); }
    @Override public Stream<PackResources> listPacks() { return resources.listPacks(); }
    @Override public void close() { resources.close(); }
}
