// Stand-in for the game (Minecraft): a fixed number of item slots.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container {
    int DEFAULT_MAX_STACK_SIZE = 99;

    int getContainerSize();

    boolean isEmpty();

    ItemStack getItem(int slot);

    /** Takes up to {@code count} from the slot. */
    ItemStack removeItem(int slot, int count);

    /** Takes the whole slot. */
    ItemStack removeItemNoUpdate(int slot);

    void setItem(int slot, ItemStack stack);

    default int getMaxStackSize() { return DEFAULT_MAX_STACK_SIZE; }

    default int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }

    default void setChanged() {}

    /**
     * Always true here, whereas in the game each container must decide this itself.
     */
    default boolean stillValid(Player player) { return true; }

    default boolean canPlaceItem(int slot, ItemStack stack) { return true; }

    default void startOpen(Player player) {}

    default void stopOpen(Player player) {}

    void clearContent();
}
