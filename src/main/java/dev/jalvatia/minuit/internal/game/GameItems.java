package dev.jalvatia.minuit.internal.game;

import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.port.mc.GameIds;
import dev.jalvatia.minuit.widget.ItemLookup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.locale.Language;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The {@link ItemLookup} the game owns: the item registry, listed once, plus names, wear and tags
 * asked of the game.
 */
public final class GameItems implements ItemLookup {

    /** Every item key except air, in registry order. */
    private List<String> items;
    /** The block item keys among them, in the same order. */
    private List<String> blocks;
    /** Display names by key, cached for the current language. */
    private final Map<String, String> names = new HashMap<>();
    /** Which language the names were computed in. */
    private Language namesLanguage;

    @Override
    public List<String> items() {
        load();
        return items;
    }

    @Override
    public List<String> blocks() {
        load();
        return blocks;
    }

    /** Vanilla's own display name of the item; the key itself when no item has it. */
    @Override
    public synchronized String name(String id) {
        Language language = Language.getInstance();
        // Languages are compared by identity: a different Language instance clears every cached
        // name.
        if (language != namesLanguage) {
            names.clear();
            namesLanguage = language;
        }
        // Unknown keys are cached as themselves, for example "mod:gone" maps to "mod:gone".
        return names.computeIfAbsent(id, key -> {
            Item item = GameIds.item(key);
            return item == null ? key : new ItemStack(item).getHoverName().getString();
        });
    }

    /** Whether a registry key belongs to an item tag. */
    @Override
    public boolean tagged(String id, String tag) {
        Item item = GameIds.item(id);
        TagKey<Item> key = GameIds.itemTag(tag);
        // An unknown item or an unknown tag gives false.
        return item != null && key != null && new ItemStack(item).is(key);
    }

    private synchronized void load() {
        // Synchronized with an early return, so the registry is walked once. Items is the loaded
        // marker, so it is assigned last.
        if (items != null) return;
        List<String> all = new ArrayList<>();
        List<String> placed = new ArrayList<>();
        for (Item item : GameIds.ITEMS) {
            if (item == Items.AIR) continue;
            String id = GameIds.ITEMS.getKey(item).toString();
            all.add(id);
            if (item instanceof BlockItem) placed.add(id);
        }
        blocks = List.copyOf(placed);
        items = List.copyOf(all);
    }

    @Override
    public ItemLookup.Wear wear(ItemView item) {
        ItemStack stack = item.stack() instanceof ItemStack s ? s : null;
        // Views holding no ItemStack, and stacks that are not damageable or have a max damage of
        // 0, give null.
        return stack != null && stack.isDamageableItem() && stack.getMaxDamage() > 0
                ? new ItemLookup.Wear(stack.getDamageValue(), stack.getMaxDamage())
                : null;
    }
}
