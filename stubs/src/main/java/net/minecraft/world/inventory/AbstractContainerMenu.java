// Stand-in for the game (Minecraft): a menu: its slots, the stack the mouse carries, and what a click on a slot does.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    public static final int QUICKCRAFT_TYPE_CHARITABLE = 0;
    public static final int QUICKCRAFT_TYPE_GREEDY = 1;
    public static final int QUICKCRAFT_TYPE_CLONE = 2;

    private final MenuType<?> menuType;
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private final List<ContainerData> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private int quickcraftType = -1;
    private int quickcraftStatus;
    private final List<Slot> quickcraftSlots = new ArrayList<>();
    private ContainerSynchronizer synchronizer;
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private ItemStack remoteCarried = ItemStack.EMPTY;
    private int[] remoteData = new int[0];
    private int stateId;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    /** The player's main inventory (3 rows) at (left, top) and the hotbar 58 pixels below it. */
    protected void addStandardInventorySlots(Inventory inventory, int left, int top) {
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inventory, col + row * 9 + 9, left + col * 18, top + row * 18));
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, left + col * 18, top + 58));
    }

    protected void addDataSlots(ContainerData data) { dataSlots.add(data); }

    /** Sets a synced number by its index across every added data. */
    public void setData(int id, int value) {
        for (ContainerData data : dataSlots) {
            if (id < data.getCount()) { data.set(id, value); return; }
            id -= data.getCount();
        }
    }

    public Slot getSlot(int index) { return slots.get(index); }

    public List<ItemStack> getItems() {
        List<ItemStack> out = new ArrayList<>();
        for (Slot s : slots) out.add(s.getItem());
        return out;
    }

    public ItemStack getCarried() { return carried; }

    public void setCarried(ItemStack stack) { carried = stack; }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** A menu button (e.g. an enchanting option); false when this menu has none by that id. */
    public boolean clickMenuButton(Player player, int id) { return false; }

    public int getStateId() { return stateId; }

    public int incrementStateId() {
        stateId = stateId + 1 & 32767;
        return stateId;
    }

    /** The watching client's channel (the server player's); the whole state is sent at once. */
    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        sendAllDataToRemote();
    }

    /** Sends every slot, the carried stack and the data values to the watching client. */
    public void sendAllDataToRemote() {
        remoteSlots.clear();
        for (Slot s : slots) remoteSlots.add(s.getItem().copy());
        remoteCarried = carried.copy();
        remoteData = dataValues();
        if (synchronizer != null) synchronizer.sendInitialData(this, copies(remoteSlots), remoteCarried.copy(), remoteData.clone());
    }

    /** Sends what changed since the last send: the whole content when a slot or the carried stack changed, else each changed data value. */
    public void broadcastChanges() {
        if (synchronizer == null) return;
        boolean changed = remoteSlots.size() != slots.size() || !ItemStack.matches(remoteCarried, carried);
        for (int i = 0; !changed && i < slots.size(); i++) changed = !ItemStack.matches(remoteSlots.get(i), slots.get(i).getItem());
        // The game sends each changed slot and the carried stack on their own; this stub resends
        // every slot, the carried stack and all data whenever one slot or the carried stack
        // differs.
        if (changed) {
            incrementStateId();
            sendAllDataToRemote();
            return;
        }
        int[] now = dataValues();
        for (int i = 0; i < now.length; i++) {
            if (i >= remoteData.length || now[i] != remoteData[i]) synchronizer.sendDataChange(this, i, now[i]);
        }
        remoteData = now;
    }

    /** The client applies the server's whole state. */
    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size() && i < slots.size(); i++) slots.get(i).set(items.get(i));
        this.carried = carried;
        this.stateId = stateId;
    }

    private int[] dataValues() {
        int n = 0;
        for (ContainerData d : dataSlots) n += d.getCount();
        int[] out = new int[n];
        int at = 0;
        for (ContainerData d : dataSlots) for (int i = 0; i < d.getCount(); i++) out[at++] = d.get(i);
        return out;
    }

    private static List<ItemStack> copies(List<ItemStack> stacks) {
        List<ItemStack> out = new ArrayList<>(stacks.size());
        for (ItemStack s : stacks) out.add(s.copy());
        return out;
    }

    /** The menu closes: the carried stack goes back to the player. */
    public void removed(Player player) {
        // The game does this only for a server-side player and drops the stack instead once the
        // player has left; this stub always puts it back.
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    public static boolean canItemQuickReplace(Slot slot, ItemStack stack, boolean stackSizeMatters) {
        boolean empty = slot == null || !slot.hasItem();
        if (!empty && ItemStack.isSameItemSameComponents(stack, slot.getItem())) {
            return slot.getItem().getCount() + (stackSizeMatters ? 0 : stack.getCount()) <= stack.getMaxStackSize();
        }
        return empty;
    }

    /** Moves the stack into the slots [start, end): first onto matching stacks, then into empty slots. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean backwards) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int i = backwards ? end - 1 : start; !stack.isEmpty() && (backwards ? i >= start : i < end); i += backwards ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack here = slot.getItem();
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(stack, here)) {
                    int max = slot.getMaxStackSize(here);
                    int total = here.getCount() + stack.getCount();
                    if (total <= max) {
                        stack.setCount(0);
                        here.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (here.getCount() < max) {
                        stack.shrink(max - here.getCount());
                        here.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        if (!stack.isEmpty()) {
            for (int i = backwards ? end - 1 : start; backwards ? i >= start : i < end; i += backwards ? -1 : 1) {
                Slot slot = slots.get(i);
                if (!slot.hasItem() && slot.mayPlace(stack)) {
                    int max = slot.getMaxStackSize(stack);
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                    slot.setChanged();
                    moved = true;
                    break;
                }
            }
        }
        return moved;
    }

    /** A click on a slot (or outside, {@link #SLOT_CLICKED_OUTSIDE}) by the player. */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        Inventory inventory = player.getInventory();
        if (input == ContainerInput.QUICK_CRAFT) {
            quickCraft(slotId, button, player);
            return;
        }
        if (quickcraftStatus != 0) {
            resetQuickCraft();
            return;
        }
        // The game handles PICKUP and QUICK_MOVE only for button 0 or 1; here any button passes,
        // and pickup treats all but 0 as a right click.
        switch (input) {
            case PICKUP -> pickup(slotId, button, player);
            case QUICK_MOVE -> {
                if (slotId < 0) return;
                Slot slot = slots.get(slotId);
                if (!slot.mayPickup(player)) return;
                ItemStack moved = quickMoveStack(player, slotId);
                while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) moved = quickMoveStack(player, slotId);
            }
            case SWAP -> {
                if (slotId < 0 || !(button >= 0 && button < 9 || button == Inventory.SLOT_OFFHAND)) return;
                Slot slot = slots.get(slotId);
                ItemStack held = inventory.getItem(button);
                ItemStack here = slot.getItem();
                if (held.isEmpty() && here.isEmpty()) return;
                if (held.isEmpty()) {
                    if (slot.mayPickup(player)) {
                        inventory.setItem(button, here);
                        slot.setByPlayer(ItemStack.EMPTY);
                        slot.onTake(player, here);
                    }
                } else if (here.isEmpty()) {
                    if (slot.mayPlace(held)) {
                        int max = slot.getMaxStackSize(held);
                        if (held.getCount() > max) {
                            slot.setByPlayer(held.split(max));
                        } else {
                            inventory.setItem(button, ItemStack.EMPTY);
                            slot.setByPlayer(held);
                        }
                    }
                } else if (slot.mayPickup(player) && slot.mayPlace(held)) {
                    int max = slot.getMaxStackSize(held);
                    if (held.getCount() > max) {
                        slot.setByPlayer(held.split(max));
                        slot.onTake(player, here);
                        if (!inventory.add(here)) player.drop(here, true);
                    } else {
                        inventory.setItem(button, here);
                        slot.setByPlayer(held);
                        slot.onTake(player, here);
                    }
                }
            }
            case CLONE -> {
                if (slotId < 0 || !player.hasInfiniteMaterials() || !carried.isEmpty()) return;
                Slot slot = slots.get(slotId);
                if (slot.hasItem()) setCarried(slot.getItem().copyWithCount(slot.getItem().getMaxStackSize()));
            }
            case THROW -> {
                if (slotId < 0 || !carried.isEmpty()) return;
                Slot slot = slots.get(slotId);
                if (!slot.hasItem()) return;
                ItemStack thrown = slot.safeTake(button == 0 ? 1 : slot.getItem().getCount(), Integer.MAX_VALUE, player);
                player.drop(thrown, true);
            }
            case PICKUP_ALL -> {
                if (slotId < 0 || carried.isEmpty()) return;
                Slot clickedSlot = slots.get(slotId);
                if (clickedSlot.hasItem() && clickedSlot.mayPickup(player)) return;
                // The game walks the slots backwards when the button is not 0; this stub ignores
                // the button and always goes forward from slot 0.
                for (int pass = 0; pass < 2; pass++) {
                    for (Slot slot : slots) {
                        if (carried.getCount() >= carried.getMaxStackSize()) return;
                        ItemStack here = slot.getItem();
                        if (slot.hasItem() && canItemQuickReplace(slot, carried, true) && slot.mayPickup(player)
                                && (pass == 1 || here.getCount() != here.getMaxStackSize())) {
                            ItemStack taken = slot.safeTake(here.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                            carried.grow(taken.getCount());
                        }
                    }
                }
            }
            default -> { }
        }
    }

    private void pickup(int slotId, int button, Player player) {
        boolean left = button == 0;
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            if (!carried.isEmpty()) {
                if (left) {
                    player.drop(carried, true);
                    carried = ItemStack.EMPTY;
                } else {
                    player.drop(carried.split(1), true);
                }
            }
            return;
        }
        if (slotId < 0) return;
        Slot slot = slots.get(slotId);
        ItemStack here = slot.getItem();
        // The game first lets the items override the click, as a bundle does when stacked on
        // another stack; this stub has no such step.
        if (here.isEmpty()) {
            if (!carried.isEmpty()) {
                int amount = left ? carried.getCount() : 1;
                setCarried(slot.safeInsert(carried, amount));
            }
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                int amount = left ? here.getCount() : (here.getCount() + 1) / 2;
                setCarried(slot.safeTake(amount, Integer.MAX_VALUE, player));
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(here, carried)) {
                    int amount = left ? carried.getCount() : 1;
                    setCarried(slot.safeInsert(carried, amount));
                } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    slot.setByPlayer(carried);
                    setCarried(here);
                    slot.onTake(player, here);
                }
            } else if (ItemStack.isSameItemSameComponents(here, carried)) {
                ItemStack taken = slot.safeTake(here.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                carried.grow(taken.getCount());
            }
        }
        slot.setChanged();
    }

    /** A drag over slots: start (stage 0), each slot (stage 1), end (stage 2) spreads the carried stack. */
    private void quickCraft(int slotId, int button, Player player) {
        int stage = button & 3;
        int type = button >> 2 & 3;
        if (stage == 0) {
            resetQuickCraft();
            if (carried.isEmpty() || type == QUICKCRAFT_TYPE_CLONE && !player.hasInfiniteMaterials()) return;
            quickcraftType = type;
            quickcraftStatus = 1;
        } else if (stage == 1 && quickcraftStatus == 1) {
            if (slotId < 0 || slotId >= slots.size()) return;
            Slot slot = slots.get(slotId);
            // The game also asks the menu whether the slot may be dragged to, which a crafting
            // result refuses; this stub skips that check.
            if (canItemQuickReplace(slot, carried, true) && slot.mayPlace(carried)
                    && (quickcraftType == QUICKCRAFT_TYPE_CLONE || carried.getCount() > quickcraftSlots.size())
                    && !quickcraftSlots.contains(slot)) {
                quickcraftSlots.add(slot);
            }
        } else if (stage == 2 && quickcraftStatus == 1) {
            if (quickcraftSlots.size() == 1) {
                int only = quickcraftSlots.get(0).index;
                int kind = quickcraftType;
                resetQuickCraft();
                pickup(only, kind == QUICKCRAFT_TYPE_CHARITABLE ? 0 : 1, player);
                return;
            }
            if (!quickcraftSlots.isEmpty()) {
                ItemStack source = carried.copy();
                int left = carried.getCount();
                int share = switch (quickcraftType) {
                    case QUICKCRAFT_TYPE_CHARITABLE -> carried.getCount() / quickcraftSlots.size();
                    case QUICKCRAFT_TYPE_GREEDY -> 1;
                    default -> source.getMaxStackSize();
                };
                for (Slot slot : quickcraftSlots) {
                    if (!canItemQuickReplace(slot, carried, true) || !slot.mayPlace(carried)) continue;
                    int have = slot.hasItem() ? slot.getItem().getCount() : 0;
                    int max = Math.min(source.getMaxStackSize(), slot.getMaxStackSize(source));
                    int put = Math.min(share + have, max);
                    left -= put - have;
                    slot.setByPlayer(source.copyWithCount(put));
                }
                if (quickcraftType == QUICKCRAFT_TYPE_CLONE) left = source.getCount();
                source.setCount(left);
                setCarried(left > 0 ? source : ItemStack.EMPTY);
            }
            resetQuickCraft();
        } else {
            resetQuickCraft();
        }
    }

    private void resetQuickCraft() {
        quickcraftStatus = 0;
        quickcraftType = -1;
        quickcraftSlots.clear();
    }
}
