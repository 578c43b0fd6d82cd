// Stand-in for the game (Minecraft): the registry as two maps, plus tags.
package net.minecraft.core;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /**
     * Nothing freezes this registry, while the game rejects registrations once a registry is
     * frozen after bootstrap.
     */
    public synchronized void register(Identifier id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration of " + id + " in " + key.location());
        byId.put(id, value);
        // Unlike the game, this does not reject a value already registered under another id; its
        // reverse lookup then points at the new id.
        byValue.put(value, id);
    }

    /** Binds the values to the tag (adding to what it holds). */
    public synchronized void bindTag(TagKey<T> tag, Collection<? extends T> values) {
        tags.computeIfAbsent(tag, k -> new LinkedHashSet<>()).addAll(values);
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    @Override public Identifier getKey(T value) { return byValue.get(value); }
    @Override public Optional<T> getOptional(Identifier id) { return Optional.ofNullable(id == null ? null : byId.get(id)); }
    @Override public T getValue(Identifier id) { return byId.get(id); }
    @Override public boolean containsKey(Identifier id) { return byId.containsKey(id); }
    @Override public Set<Identifier> keySet() { return java.util.Collections.unmodifiableSet(byId.keySet()); }
    @Override public int size() { return byId.size(); }
    @Override public Iterator<T> iterator() { return List.copyOf(byId.values()).iterator(); }

    @Override public Collection<T> getTagOrEmpty(TagKey<T> tag) {
        Set<T> values = tags.get(tag);
        return values == null ? Set.of() : java.util.Collections.unmodifiableSet(values);
    }

    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
