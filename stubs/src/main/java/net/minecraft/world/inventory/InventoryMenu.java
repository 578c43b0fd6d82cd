// Stand-in for the game (Minecraft): the player's own menu: craft result 0, craft grid 1-4, armour 5-8, main 9-35, hotbar 36-44, offhand 45.
package net.minecraft.world.inventory;

import net.minecraft.resources.Identifier;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public static final int CONTAINER_ID = 0;
    public static final int RESULT_SLOT = 0;
    public static final int CRAFT_SLOT_START = 1;
    public static final int CRAFT_SLOT_END = 5;
    public static final int ARMOR_SLOT_START = 5;
    public static final int ARMOR_SLOT_END = 9;
    public static final int INV_SLOT_START = 9;
    public static final int INV_SLOT_END = 36;
    public static final int USE_ROW_SLOT_START = 36;
    public static final int USE_ROW_SLOT_END = 45;
    public static final int SHIELD_SLOT = 45;

    private static final String[] ARMOR_ICONS = {"helmet", "chestplate", "leggings", "boots"};

    private final SimpleContainer craftSlots = new SimpleContainer(4);
    private final SimpleContainer resultSlots = new SimpleContainer(1);
    public final boolean active;
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, CONTAINER_ID);
        this.active = active;
        this.owner = owner;
        // This result slot only refuses placed items, and nothing here fills it from the craft
        // grid; in the game the result comes from the matching recipe, and taking it uses up the
        // grid's ingredients.
        addSlot(new Slot(resultSlots, 0, 154, 28) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
        });
        for (int row = 0; row < 2; row++)
            for (int col = 0; col < 2; col++)
                addSlot(new Slot(craftSlots, col + row * 2, 98 + col * 18, 18 + row * 18));
        for (int i = 0; i < 4; i++) {
            Identifier icon = Identifier.withDefaultNamespace("container/slot/" + ARMOR_ICONS[i]);
            // In this stub any item may be placed in these armour slots; the game only accepts
            // items that can be equipped in that slot and keeps curse-of-binding items from being
            // taken out.
            addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18) {
                @Override public int getMaxStackSize() { return 1; }
                @Override public Identifier getNoItemIcon() { return icon; }
            });
        }
        addStandardInventorySlots(inventory, 8, 84);
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 77, 62) {
            @Override public Identifier getNoItemIcon() { return Identifier.withDefaultNamespace("container/slot/shield"); }
        });
    }

    @Override public boolean stillValid(Player player) { return true; }

    /** Craft and armour slots go to the inventory; main goes to the hotbar and back; offhand to the inventory. */
    @Override public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        boolean moved;
        if (index < INV_SLOT_START) moved = moveItemStackTo(stack, INV_SLOT_START, SHIELD_SLOT, false);
        else if (index < INV_SLOT_END) moved = moveItemStackTo(stack, USE_ROW_SLOT_START, USE_ROW_SLOT_END, false);
        else if (index < USE_ROW_SLOT_END) moved = moveItemStackTo(stack, INV_SLOT_START, INV_SLOT_END, false);
        else moved = moveItemStackTo(stack, INV_SLOT_START, USE_ROW_SLOT_END, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return before;
    }

    /** Closing gives the craft grid's items back. */
    @Override public void removed(Player player) {
        super.removed(player);
        for (int i = 0; i < craftSlots.getContainerSize(); i++) {
            ItemStack s = craftSlots.removeItemNoUpdate(i);
            if (!s.isEmpty()) player.getInventory().placeItemBackInInventory(s);
        }
    }

    public Player owner() { return owner; }
}
