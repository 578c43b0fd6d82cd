/*
 * Drives FootprintMenus over a 3 by 2 grid whose six container slots are menu slots 10 to 15.
 * Under these rules a bow is two cells wide and every other item takes one cell. A bow is placed,
 * clicks on the cell it covers are redirected to it, and it is picked up, turned and put down
 * upright. Apples are then merged into one stack.
 */
package dev.jalvatia.minuit.server;

import dev.jalvatia.minuit.footprint.FootprintRules;
import dev.jalvatia.minuit.footprint.Size;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Footprints in a container: pieces placed, merged and turned on a menu's slots. */
class FootprintMenusTest {

    /**
     * The cursor stack: FootprintMenus reads and replaces it through the two lambdas, so the test
     * sees every pickup and drop.
     */
    ItemStack carried = ItemStack.EMPTY;

    @Test
    void piecesArePlacedMergedAndTurnedInTheContainer() {
        SimpleContainer box = new SimpleContainer(6);
        List<Slot> cells = new ArrayList<>();
        // Slot i sits at column i % 3 and row i / 3, 18 pixels apart; for example slot 4 is at
        // (18, 18).
        for (int i = 0; i < 6; i++) cells.add(new Slot(box, i, 18 * (i % 3), 18 * (i / 3)));
        // A bow lies two cells wide; everything else takes one.
        FootprintRules<ItemStack> rules = new FootprintRules<>() {
            public Size size(ItemStack stack) { return stack.is(Items.BOW) ? new Size(2, 1) : Size.ONE; }
        };
        // The grid's cells are menu slots 10 to 15.
        FootprintMenus menus = new FootprintMenus(3, 2, rules, 10, cells, () -> carried, s -> carried = s);

        carried = new ItemStack(Items.BOW);
        // Menu slot 10 is container index 0, and HANDLED means FootprintMenus dealt with the click
        // itself.
        assertEquals(FootprintMenus.HANDLED, menus.clicked(10, 0, ContainerInput.PICKUP));
        assertTrue(box.getItem(0).is(Items.BOW));
        assertTrue(carried.isEmpty());
        // The bow covers cell 1 too: other clicks there go to its anchor's slot.
        assertEquals(10, menus.clicked(11, 0, ContainerInput.QUICK_MOVE));
        // Slots outside the grid are the menu's own.
        assertEquals(3, menus.clicked(3, 0, ContainerInput.PICKUP));

        // Picked up, turned with the Turn button and put down upright in the last column.
        menus.clicked(10, 0, ContainerInput.PICKUP);
        // The carried bow is 2 by 1, so the turn takes effect and returns true.
        assertTrue(menus.clickButton(FootprintMenus.TURN));
        // Turned to 1 by 2, the bow set down on cell 2 (column 2, row 0) covers cells 2 and 5, so
        // menu slot 15 later redirects to 12.
        menus.clicked(12, 0, ContainerInput.PICKUP);
        assertTrue(box.getItem(2).is(Items.BOW));
        // turned takes the container index, not the menu slot.
        assertTrue(menus.turned(2));
        assertEquals(12, menus.clicked(15, 0, ContainerInput.QUICK_MOVE));

        // Cell 0 is empty again once the bow has moved to cell 2.
        carried = new ItemStack(Items.APPLE, 10);
        menus.clicked(10, 0, ContainerInput.PICKUP);
        // Five more apples onto the ten already placed.
        carried = new ItemStack(Items.APPLE, 5);
        // A square piece does not turn.
        assertFalse(menus.clickButton(FootprintMenus.TURN));
        // Same item, so the click merges: 10 + 5 = 15 in cell 0, and the cursor empties.
        menus.clicked(10, 0, ContainerInput.PICKUP);
        assertEquals(15, box.getItem(0).getCount());
        assertTrue(carried.isEmpty());
    }
}
