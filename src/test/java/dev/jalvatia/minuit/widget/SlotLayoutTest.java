/*
 * Checks that the rows box and the hotbar box lie inside the player-inventory box and do not
 * overlap. It checks that Box.contains counts the left edge and excludes the right edge. It checks
 * that splitting a 100-wide strip into three columns with columns(3, 5) ends the last at 100, and
 * that asking for zero columns gives an empty array.
 */
package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SlotLayoutTest {
    @Test
    void inventoryPartsLieInsideTheInventoryAndHitTestHalfOpen() {
        Box inventory = SlotLayout.playerInventory("inv", 8, 84);
        Box rows = SlotLayout.inventoryRows(inventory);
        Box hotbar = SlotLayout.hotbar(inventory);
        assertTrue(inventory.contains(rows) && inventory.contains(hotbar));
        assertFalse(rows.intersects(hotbar));
        assertTrue(inventory.contains(inventory.x(), inventory.y()));
        assertFalse(inventory.contains(inventory.right(), inventory.y()));
        Box[] thirds = new Box("strip", 0, 0, 100, 10).columns(3, 5);
        assertEquals(100, thirds[2].right());
        assertEquals(0, new Box("none", 0, 0, 10, 10).columns(0, 2).length);
    }
}
