// Stand-in for the game (Minecraft): the built-in registries, filled with the game's entries on first use.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    /**
     * These are plain registries, so an unknown id gives null, while the game's item, entity type
     * and fluid registries give their default entry.
     */
    public static final Registry<Item> ITEM = new MappedRegistry<>(Registries.ITEM);
    public static final Registry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>(Registries.ENTITY_TYPE);
    public static final Registry<SoundEvent> SOUND_EVENT = new MappedRegistry<>(Registries.SOUND_EVENT);
    public static final Registry<MobEffect> MOB_EFFECT = new MappedRegistry<>(Registries.MOB_EFFECT);
    public static final Registry<Fluid> FLUID = new MappedRegistry<>(Registries.FLUID);
    public static final Registry<MenuType<?>> MENU = new MappedRegistry<>(Registries.MENU);

    static {
        // The game fills its registries at bootstrap; here the first use of a registry does it.
        net.minecraft.server.Bootstrap.bootStrap();
    }

    private BuiltInRegistries() {}
}
