// Stand-in for the game (Minecraft): an item kind, with its default stack data.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final Identifier id;
    private final String descriptionId;
    private final Map<DataComponentType<?>, Object> components;

    public Item(Properties properties) {
        if (properties.id == null) throw new IllegalStateException("Item id not set");
        this.id = properties.id;
        this.descriptionId = properties.descriptionId != null ? properties.descriptionId : properties.id.toLanguageKey("item");
        this.components = new HashMap<>(properties.components);
        // The game's language file is not in the stand-in: the English name is derived from the id as the fallback.
        components.putIfAbsent(DataComponents.ITEM_NAME, Component.translatableWithFallback(descriptionId, englishName(id)));
    }

    static String englishName(Identifier id) {
        StringBuilder out = new StringBuilder();
        for (String word : id.getPath().substring(id.getPath().lastIndexOf('/') + 1).split("_")) {
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return out.toString();
    }

    @Override public Item asItem() { return this; }

    public String getDescriptionId() { return descriptionId; }

    public Component getName() { return (Component) components.get(DataComponents.ITEM_NAME); }

    /** The data every new stack of this item starts with. */
    public Map<DataComponentType<?>, Object> components() { return java.util.Collections.unmodifiableMap(components); }

    public int getDefaultMaxStackSize() { return (Integer) components.getOrDefault(DataComponents.MAX_STACK_SIZE, 64); }

    /** The extra tooltip content of a stack (none for plain items). */
    public Optional<TooltipComponent> getTooltipImage(ItemStack stack) { return Optional.empty(); }

    /** Lines this item adds to a stack's tooltip under its name (none for plain items). */
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
    }

    @Override public String toString() { return id.toString(); }

    /** Where a tooltip is built (the stand-in has no extra context). */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};
    }

    public static class Properties {
        private final Map<DataComponentType<?>, Object> components = new HashMap<>();
        private Identifier id;
        private String descriptionId;

        public Properties() {
            // Only the stack size is preset here; the game's default item components also include
            // rarity, lore, enchantments, repair cost and attribute modifiers, which are absent
            // from this stub's map.
            components.put(DataComponents.MAX_STACK_SIZE, 64);
        }

        public Properties stacksTo(int max) {
            components.put(DataComponents.MAX_STACK_SIZE, max);
            return this;
        }

        public Properties durability(int maxDamage) {
            components.put(DataComponents.MAX_DAMAGE, maxDamage);
            components.put(DataComponents.DAMAGE, 0);
            components.put(DataComponents.MAX_STACK_SIZE, 1);
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public Properties setId(Identifier id) {
            this.id = id;
            return this;
        }

        public Properties useBlockDescriptionPrefix() {
            // The block key is fixed from the id at this call, so calling this before setId leaves
            // the item key in place; the game resolves this prefix from the id later, so call
            // order does not matter there.
            this.descriptionId = id == null ? null : id.toLanguageKey("block");
            return this;
        }
    }
}
