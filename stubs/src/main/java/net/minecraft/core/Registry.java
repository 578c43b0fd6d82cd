// Stand-in for the game (Minecraft): a registry, entries by id and ids by entry, in registration order.
package net.minecraft.core;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends Iterable<T> {

    ResourceKey<? extends Registry<T>> key();

    /** The id of a registered value; null for one not registered. */
    Identifier getKey(T value);

    Optional<T> getOptional(Identifier id);

    /** The value under the id; null when none. */
    T getValue(Identifier id);

    boolean containsKey(Identifier id);

    Set<Identifier> keySet();

    int size();

    /** The values bound to a tag; empty for an unknown tag. */
    Collection<T> getTagOrEmpty(TagKey<T> tag);

    /** Whether the value is bound to the tag. */
    default boolean isTagged(TagKey<T> tag, T value) { return getTagOrEmpty(tag).contains(value); }

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        ((MappedRegistry<V>) registry).register(id, value);
        return value;
    }

    static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, Identifier.parse(id), value);
    }
}
