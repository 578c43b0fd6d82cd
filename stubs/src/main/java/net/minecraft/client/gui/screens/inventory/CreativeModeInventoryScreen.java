// Stand-in for the game (client GUI): the creative inventory, over the player's inventory menu.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public CreativeModeInventoryScreen(Player player) {
        // Shows no item tabs, unlike the game.
        super(player.inventoryMenu, player.getInventory(), Component.translatable("itemGroup.buildingBlocks"), 195, 136);
    }
}
