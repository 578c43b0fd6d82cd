// Stand-in for the game (Minecraft): a piece of NBT data.
package net.minecraft.nbt;

import java.util.Optional;

public interface Tag {
    default Optional<String> asString() { return Optional.empty(); }

    default Optional<Number> asNumber() { return Optional.empty(); }

    default Optional<CompoundTag> asCompound() { return Optional.empty(); }
}
