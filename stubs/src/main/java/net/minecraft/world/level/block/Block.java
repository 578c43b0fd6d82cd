// Stand-in for the game (Minecraft): a block kind (only its id and item here: the stand-in world has no blocks).
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

public class Block implements ItemLike {
    private final Identifier id;
    /**
     * Stays AIR until linkItem runs, whereas the game's block finds its item by looking it up on
     * the first call.
     */
    Item item = Items.AIR;

    public Block(Identifier id) { this.id = id; }

    public Identifier id() { return id; }

    public String getDescriptionId() { return id.toLanguageKey("block"); }

    /** The block's item (set by its BlockItem). */
    @Override public Item asItem() { return item; }

    /** Links the block to its item. */
    public static void linkItem(Block block, Item item) { block.item = item; }

    @Override public String toString() { return "Block{" + id + "}"; }
}
