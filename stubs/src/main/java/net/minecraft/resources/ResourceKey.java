// Stand-in for the game (Minecraft): the key of an entry in a registry.
package net.minecraft.resources;

import net.minecraft.core.Registry;

/**
 * Plain records equal by value; the game interns each key instead.
 */
public record ResourceKey<T>(Identifier registry, Identifier location) {

    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier location) {
        return new ResourceKey<>(Identifier.withDefaultNamespace("root"), location);
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return new ResourceKey<>(registry.location(), location);
    }

    public Identifier identifier() { return location; }

    @Override public String toString() { return "ResourceKey[" + registry + " / " + location + "]"; }
}
