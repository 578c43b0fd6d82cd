// Stand-in for the game (Minecraft): some item tags.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> LOGS = TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace("logs"));
    public static final TagKey<Item> PLANKS = TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace("planks"));

    private ItemTags() {}
}
