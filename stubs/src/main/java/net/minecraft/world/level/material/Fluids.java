// Stand-in for the game (Minecraft): the game's fluids, bound to their tags.
package net.minecraft.world.level.material;

import java.util.List;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.FluidTags;

public final class Fluids {
    /**
     * The game also registers flowing water and flowing lava, and its water and lava tags include
     * them.
     */
    public static final Fluid EMPTY = Registry.register(BuiltInRegistries.FLUID, "empty", new Fluid());
    public static final Fluid WATER = Registry.register(BuiltInRegistries.FLUID, "water", new Fluid());
    public static final Fluid LAVA = Registry.register(BuiltInRegistries.FLUID, "lava", new Fluid());

    static {
        ((MappedRegistry<Fluid>) BuiltInRegistries.FLUID).bindTag(FluidTags.WATER, List.of(WATER));
        ((MappedRegistry<Fluid>) BuiltInRegistries.FLUID).bindTag(FluidTags.LAVA, List.of(LAVA));
    }

    private Fluids() {}

    /** Registers the fluids (first touch of this class). */
    public static void bootstrap() {
    }
}
