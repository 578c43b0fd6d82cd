/*
 * Defines a container menu, used on both server and client, whose first twelve slots form a 4 by 3
 * bag laid out in 18-pixel cells, with the player's standard inventory slots after them. A
 * FootprintMenus object is built over those twelve slots and the menu's carried stack. Clicks,
 * menu buttons and shift-clicks pass through it first, and the game's own handling takes only what
 * it hands back. The client constructor builds an empty bag that the server's sync fills, while
 * open seeds the server's bag with a sword and two emeralds. The grid's data slots are added to
 * the menu so their values sync between the two sides.
 */
package dev.jalvatia.example;

import dev.jalvatia.minuit.footprint.FootprintRules;
import dev.jalvatia.minuit.footprint.Size;
import dev.jalvatia.minuit.server.FootprintMenus;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The example's own container menu: a 4 by 3 bag over the player's inventory, whose cells are a
 * footprint grid run by Minuit's {@link FootprintMenus} (a sword takes two cells and turns, emeralds
 * merge). The server opens it; the game's container clicks and menu buttons play it on both sides.
 */
public final class ExampleBag extends AbstractContainerMenu {
    /**
     * Each loader's entry class registers the menu type under this id.
     */
    static final Identifier ID = Identifier.fromNamespaceAndPath(ExampleMod.ID, "bag");
    /**
     * The client builds its menu through ExampleBag::new, the public two-argument constructor.
     */
    static final MenuType<ExampleBag> TYPE = new MenuType<>(ExampleBag::new, FeatureFlags.VANILLA_SET);
    /**
     * COLS * ROWS = 12 bag slots come first in the slot list, so indices 0 to 11 are the grid and
     * 12 onward are the player's inventory.
     */
    static final int COLS = 4, ROWS = 3;
    /** A sword stands two cells tall; everything else takes one. */
    static final FootprintRules<ItemStack> RULES = new FootprintRules<>() {
        public Size size(ItemStack stack) {
            return stack.is(Items.IRON_SWORD) ? new Size(1, 2) : Size.ONE;
        }
    };

    /**
     * Holds the footprint layout over the bag slots; this menu routes clicks through it, and the
     * screen reads its turned state.
     */
    final FootprintMenus grid;

    /** The client's menu, which the server's sync fills. */
    public ExampleBag(int containerId, Inventory inventory) {
        // The container starts empty here; its contents arrive from the server's sync.
        this(containerId, inventory, new SimpleContainer(COLS * ROWS));
    }

    private ExampleBag(int containerId, Inventory inventory, SimpleContainer bag) {
        super(TYPE, containerId);
        // A cell sits at column cell % COLS and row cell / COLS, 18 pixels apart from (8, 18);
        // cell 5 lands at column 1, row 1, so x = 26 and y = 36.
        for (int cell = 0; cell < COLS * ROWS; cell++) {
            addSlot(new Slot(bag, cell, 8 + cell % COLS * 18, 18 + cell / COLS * 18));
        }
        // Appends the 27 main inventory slots and then the 9 hotbar slots, which is why the hotbar
        // lookup below adds 27 after the bag's 12.
        addStandardInventorySlots(inventory, 8, 84);
        // The grid is handed only the first twelve slots, plus the carried-stack getter and
        // setter. The hotbar function maps buttons 0 to 8 to hotbar slots and gives null for any
        // other button; for example, button 2 gives slot 12 + 27 + 2 = 41.
        grid = new FootprintMenus(COLS, ROWS, RULES, 0, slots.subList(0, COLS * ROWS), this::getCarried, this::setCarried)
                .hotbar(button -> button < 9 ? slots.get(COLS * ROWS + 27 + button) : null);
        // Adds the grid's data slots to the menu so the game syncs their values to the client's
        // copy.
        addDataSlots(grid.data());
    }

    /** Opens a bag holding a sword and two emeralds for the player. */
    static void open(ServerPlayer player) {
        // The provider runs on the server, and the container it fills is the one the client's
        // empty bag mirrors.
        player.openMenu(new SimpleMenuProvider((id, inventory, p) -> {
            SimpleContainer bag = new SimpleContainer(COLS * ROWS);
            // Cell 0 is column 0, row 0, where the two-tall sword starts. Cell 2 is column 2, row
            // 0, and cell 11 is column 3, row 2, the last cell.
            bag.setItem(0, new ItemStack(Items.IRON_SWORD));
            bag.setItem(2, new ItemStack(Items.EMERALD));
            bag.setItem(11, new ItemStack(Items.EMERALD));
            return new ExampleBag(id, inventory, bag);
        }, Component.literal("Example bag")));
    }

    /** Clicks on the grid are the grid's; others (and those it hands on) are the game's. */
    @Override
    public void clicked(int slot, int button, ContainerInput input, Player player) {
        // The grid returns HANDLED when it consumed the click; otherwise it returns a slot index
        // for the game to handle.
        int at = grid.clicked(slot, button, input);
        if (at != FootprintMenus.HANDLED) super.clicked(at, button, input, player);
    }

    /** The Turn key crosses as a menu button. */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Menu button ids go straight to the grid, and its answer tells the game whether the
        // button was taken.
        return grid.clickButton(id);
    }

    /** Shift-click: from the inventory into the grid's free places, from the grid into the inventory. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        // From index 12 up, the stack comes from the player's inventory: the grid takes it, and
        // the slot is set to whatever quickMoveInto returns. A bag slot's stack is moved into the
        // inventory range instead.
        if (index >= COLS * ROWS) slot.set(grid.quickMoveInto(slot.getItem()));
        else moveItemStackTo(slot.getItem(), COLS * ROWS, slots.size(), false);
        // Returning EMPTY ends the game's repeated shift-click moves for this slot.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
