// Stand-in for the game (Minecraft): a player: a living entity with an account, an inventory and an open menu.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
        inventoryMenu = new InventoryMenu(inventory, true, this);
        containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }

    /** Whether items can be taken from nothing (creative). */
    public boolean hasInfiniteMaterials() { return abilities.instabuild; }

    /**
     * Fixed false here; the game answers from the player's game mode.
     */
    public boolean isSpectator() { return false; }
    public boolean isCreative() { return abilities.instabuild; }

    @Override public String getScoreboardName() { return gameProfile.name(); }
    @Override public Component getName() { return Component.literal(gameProfile.name()); }

    /** Players always show their name tag. */
    @Override public boolean shouldShowName() { return true; }

    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        int at = Inventory.slotOf(slot, inventory.getSelectedSlot());
        return at < 0 ? super.getItemBySlot(slot) : inventory.getItem(at);
    }

    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        int at = Inventory.slotOf(slot, inventory.getSelectedSlot());
        if (at < 0) super.setItemSlot(slot, stack);
        else inventory.setItem(at, stack);
    }

    /** The vehicle, when it is one the player can make jump. */
    public PlayerRideableJumping jumpableVehicle() {
        Entity v = getVehicle();
        return v instanceof PlayerRideableJumping j && j.canJump() ? j : null;
    }

    /** Closes the open menu, back to the player's own inventory menu. */
    public void closeContainer() {
        if (containerMenu != inventoryMenu) containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    /**
     * Throws a stack out of the inventory. The stand-in world has no item entities, so the stack
     * leaves the game.
     */
    public void drop(ItemStack stack, boolean includeThrowerName) {
    }
}
