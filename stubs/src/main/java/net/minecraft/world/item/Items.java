// Stand-in for the game (Minecraft): the game's items that the stand-in registers (those Minuit and its examples name), and their tags.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.level.block.Block;

public final class Items {
    /**
     * Only these items are registered, unlike the game's full list, and their properties carry
     * only durability or stack size. Food, equipment, rarity and attribute data that the game
     * gives items such as APPLE, GOLDEN_APPLE, DIAMOND_HELMET or the swords are absent here.
     */
    public static final Item AIR = registerItem("air", new Item.Properties());
    public static final Item AMETHYST_SHARD = registerItem("amethyst_shard", new Item.Properties());
    public static final Item APPLE = registerItem("apple", new Item.Properties());
    public static final Item ARROW = registerItem("arrow", new Item.Properties());
    public static final Item BIRCH_LOG = registerBlock("birch_log", new Item.Properties());
    public static final Item BLAZE_ROD = registerItem("blaze_rod", new Item.Properties());
    public static final Item BLUE_ORCHID = registerBlock("blue_orchid", new Item.Properties());
    public static final Item BONE = registerItem("bone", new Item.Properties());
    public static final Item BOOK = registerItem("book", new Item.Properties());
    public static final Item BOW = registerItem("bow", new Item.Properties().durability(384));
    public static final Item BREAD = registerItem("bread", new Item.Properties());
    public static final Item BUCKET = registerItem("bucket", new Item.Properties().stacksTo(16));
    public static final Item BUNDLE = registerItem("bundle", new Item.Properties().stacksTo(1));
    public static final Item CHARCOAL = registerItem("charcoal", new Item.Properties());
    public static final Item CLOCK = registerItem("clock", new Item.Properties());
    public static final Item COAL_ORE = registerBlock("coal_ore", new Item.Properties());
    public static final Item COBBLESTONE = registerBlock("cobblestone", new Item.Properties());
    public static final Item COMPASS = registerItem("compass", new Item.Properties());
    public static final Item COPPER_INGOT = registerItem("copper_ingot", new Item.Properties());
    public static final Item CREEPER_HEAD = registerBlock("creeper_head", new Item.Properties());
    public static final Item DIAMOND = registerItem("diamond", new Item.Properties());
    public static final Item DIAMOND_HELMET = registerItem("diamond_helmet", new Item.Properties().durability(363));
    public static final Item DIAMOND_ORE = registerBlock("diamond_ore", new Item.Properties());
    public static final Item DIAMOND_SWORD = registerItem("diamond_sword", new Item.Properties().durability(1561));
    public static final Item DIORITE = registerBlock("diorite", new Item.Properties());
    public static final Item DIRT = registerBlock("dirt", new Item.Properties());
    public static final Item EMERALD = registerItem("emerald", new Item.Properties());
    public static final Item ENCHANTED_GOLDEN_APPLE = registerItem("enchanted_golden_apple", new Item.Properties());
    public static final Item ENDER_PEARL = registerItem("ender_pearl", new Item.Properties().stacksTo(16));
    public static final Item EXPERIENCE_BOTTLE = registerItem("experience_bottle", new Item.Properties());
    public static final Item FEATHER = registerItem("feather", new Item.Properties());
    public static final Item FURNACE = registerBlock("furnace", new Item.Properties());
    public static final Item GLASS = registerBlock("glass", new Item.Properties());
    public static final Item GLOWSTONE_DUST = registerItem("glowstone_dust", new Item.Properties());
    public static final Item GOLD_INGOT = registerItem("gold_ingot", new Item.Properties());
    public static final Item GOLD_NUGGET = registerItem("gold_nugget", new Item.Properties());
    public static final Item GOLD_ORE = registerBlock("gold_ore", new Item.Properties());
    public static final Item GOLDEN_APPLE = registerItem("golden_apple", new Item.Properties());
    public static final Item GOLDEN_SWORD = registerItem("golden_sword", new Item.Properties().durability(32));
    public static final Item GRANITE = registerBlock("granite", new Item.Properties());
    public static final Item GRAVEL = registerBlock("gravel", new Item.Properties());
    public static final Item GUNPOWDER = registerItem("gunpowder", new Item.Properties());
    public static final Item IRON_CHESTPLATE = registerItem("iron_chestplate", new Item.Properties().durability(240));
    public static final Item IRON_INGOT = registerItem("iron_ingot", new Item.Properties());
    public static final Item IRON_ORE = registerBlock("iron_ore", new Item.Properties());
    public static final Item IRON_PICKAXE = registerItem("iron_pickaxe", new Item.Properties().durability(250));
    public static final Item IRON_SWORD = registerItem("iron_sword", new Item.Properties().durability(250));
    public static final Item LAPIS_LAZULI = registerItem("lapis_lazuli", new Item.Properties());
    public static final Item LIGHT_GRAY_CONCRETE = registerBlock("light_gray_concrete", new Item.Properties());
    public static final Item MAGENTA_STAINED_GLASS = registerBlock("magenta_stained_glass", new Item.Properties());
    public static final Item MAP = registerItem("map", new Item.Properties());
    public static final Item NETHER_STAR = registerItem("nether_star", new Item.Properties());
    public static final Item NETHERITE_SCRAP = registerItem("netherite_scrap", new Item.Properties());
    public static final Item OAK_LOG = registerBlock("oak_log", new Item.Properties());
    public static final Item OAK_PLANKS = registerBlock("oak_planks", new Item.Properties());
    public static final Item OAK_SAPLING = registerBlock("oak_sapling", new Item.Properties());
    public static final Item QUARTZ = registerItem("quartz", new Item.Properties());
    public static final Item RED_BANNER = registerBlock("red_banner", new Item.Properties().stacksTo(16));
    public static final Item RED_SAND = registerBlock("red_sand", new Item.Properties());
    public static final Item REDSTONE = registerItem("redstone", new Item.Properties());
    public static final Item REDSTONE_ORE = registerBlock("redstone_ore", new Item.Properties());
    public static final Item SAND = registerBlock("sand", new Item.Properties());
    public static final Item SHEARS = registerItem("shears", new Item.Properties().durability(238));
    public static final Item SHIELD = registerItem("shield", new Item.Properties().durability(336));
    public static final Item SLIME_BALL = registerItem("slime_ball", new Item.Properties());
    public static final Item SNOW_BLOCK = registerBlock("snow_block", new Item.Properties());
    public static final Item SPRUCE_LOG = registerBlock("spruce_log", new Item.Properties());
    public static final Item SPRUCE_PLANKS = registerBlock("spruce_planks", new Item.Properties());
    public static final Item STICK = registerItem("stick", new Item.Properties());
    public static final Item STONE = registerBlock("stone", new Item.Properties());
    public static final Item TORCH = registerBlock("torch", new Item.Properties());
    public static final Item TOTEM_OF_UNDYING = registerItem("totem_of_undying", new Item.Properties().stacksTo(1));

    static {
        MappedRegistry<Item> items = (MappedRegistry<Item>) BuiltInRegistries.ITEM;
        // The game's LOGS tag also holds every other log kind, the wood blocks and their stripped
        // forms, and its PLANKS tag holds every plank kind; these tags hold only the items listed
        // here.
        items.bindTag(ItemTags.LOGS, List.of(OAK_LOG, SPRUCE_LOG, BIRCH_LOG));
        items.bindTag(ItemTags.PLANKS, List.of(OAK_PLANKS, SPRUCE_PLANKS));
    }

    private Items() {}

    public static Item registerItem(String name, Item.Properties properties) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.ITEM, id, new Item(properties.setId(id)));
    }

    public static Item registerBlock(String name, Item.Properties properties) {
        Identifier id = Identifier.withDefaultNamespace(name);
        // In the game, a block item wraps the block already registered for that id; here each call
        // makes a new Block that exists only through this item.
        return Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(new Block(id), properties.setId(id)));
    }

    /** Registers the items (first touch of this class). */
    public static void bootstrap() {
    }
}
