// Stand-in for the game (Minecraft): sends a menu's state to the client that watches it.
package net.minecraft.world.inventory;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public interface ContainerSynchronizer {
    /** The menu's whole state: every slot (copies), the carried stack and the data values. */
    void sendInitialData(AbstractContainerMenu menu, List<ItemStack> items, ItemStack carried, int[] data);

    /** One data value changed. */
    void sendDataChange(AbstractContainerMenu menu, int id, int value);
}
