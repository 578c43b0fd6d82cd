package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry for the inventory's item cells, so blocks and panels derive their slot positions from
 * one place.
 *
 * <p>{@link Cell} carries the menu slot index too, so each position stays tied to the slot it
 * shows.
 */
public final class SlotLayout {

    /** One item cell with the menu slot index stored behind it. */
    public record Cell(int index, int x, int y) { }

    /**
     * A region of a widget where a menu slot sits, with the shift applied when the slot is drawn.
     *
     * <p>{@link #ghost} marks a well whose widget draws the slot's ghost itself, so the menu does
     * not draw it again.
     *
     * <p>{@link #ownsItem} marks a well whose widget draws the slot's face itself, so the menu
     * does not draw the item there.
     */
    @Incubating
    public record Well(Box box, int shiftX, int shiftY, boolean ghost, boolean ownsItem) {

        /**
         * Neither flag set: the menu draws both the ghost and the item.
         */
        public Well(Box box, int shiftX, int shiftY) {
            this(box, shiftX, shiftY, false, false);
        }

        public Well(Box box, int shiftX, int shiftY, boolean ghost) {
            this(box, shiftX, shiftY, ghost, false);
        }
    }

    /** Distance between adjacent cells. */
    public static final int PITCH = 18;

    /** The gap between the main rows and the hotbar below them. */
    public static final int HOTBAR_GAP = 4;

    /** Gap for a label beside a slot row. */
    public static final int LABEL_GAP = 11;

    /** Panel edge margin. */
    public static final int EDGE = 7;

    /**
     * The hotbar as the HUD draws it: a 182x22 strip of nine cells. Cells start 3 pixels in from
     * the strip's top-left corner and follow every 20 pixels.
     */
    public static final int HUD_HOTBAR_W = 182;
    public static final int HUD_HOTBAR_H = 22;
    public static final int HUD_HOTBAR_PITCH = 20;

    /** The player menu's result slot and first armour slot, head first. */
    public static final int PLAYER_MENU_RESULT = 0;
    public static final int PLAYER_MENU_HEAD = 5;
    /** The player menu's off hand slot. */
    public static final int PLAYER_MENU_OFFHAND = 45;

    private SlotLayout() { }

    /** Where a {@code rows} x {@code cols} grid of cells stands, as its outer frame. */
    public static Box grid(String name, int x, int y, int rows, int cols) {
        // The frame starts one pixel up and left of the first cell, and cells() adds that pixel
        // back. Example: 3 x 9 at (8, 84) gives a frame at (7, 83), 162 x 54.
        return new Box(name, x - 1, y - 1, cols * PITCH, rows * PITCH);
    }

    /** Every cell in a grid, named by menu slot index (row major). */
    public static List<Cell> cells(Box grid, int firstIndex) {
        // Rows and columns come back by integer division, so a frame whose size is not a multiple
        // of PITCH loses the remainder.
        int cols = grid.w() / PITCH;
        int rows = grid.h() / PITCH;
        var out = new ArrayList<Cell>(rows * cols);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // Row major: with firstIndex 9 and 9 columns, row 1 column 0 is slot 18.
                out.add(new Cell(firstIndex + r * cols + c,
                        grid.x() + 1 + c * PITCH, grid.y() + 1 + r * PITCH));
            }
        }
        return out;
    }

    /**
     * The player's own inventory: three rows above a hotbar, as one frame around the cells at
     * {@code x}/{@code y}.
     */
    public static Box playerInventory(String name, int x, int y) {
        // Width 162. Height is 4 * 18 + 4 = 76, the hotbar gap included.
        return new Box(name, x - 1, y - 1, 9 * PITCH, 4 * PITCH + HOTBAR_GAP);
    }

    /** The upper three rows of a player inventory. */
    public static Box inventoryRows(Box inventory) {
        return new Box(inventory.name() + "/rows", inventory.x(), inventory.y(), 9 * PITCH, 3 * PITCH);
    }

    /** The hotbar beneath the rows. */
    public static Box hotbar(Box inventory) {
        // Below the 54-pixel rows plus HOTBAR_GAP, which is 58 pixels under the frame top.
        return new Box(inventory.name() + "/hotbar",
                inventory.x(), inventory.y() + 3 * PITCH + HOTBAR_GAP, 9 * PITCH, PITCH);
    }

    /** The HUD hotbar strip, 182x22, at the given position. */
    public static Box hudHotbar(String name, int x, int y) {
        return new Box(name, x, y, HUD_HOTBAR_W, HUD_HOTBAR_H);
    }

    /** The HUD hotbar strip standing in for an inventory's hotbar row. */
    @Incubating
    public static Box hudHotbar(Box inventory) {
        // Example: a 162-wide inventory gives (162 - 182) / 2 = -10, so the strip starts 10 pixels
        // left of the frame. row.y() + 1 is the top of the hotbar cells, and minus 3 moves it back
        // by the strip's 3-pixel inset, so the HUD cells line up vertically with the hotbar cells.
        Box row = hotbar(inventory);
        // The strip is centred horizontally on the inventory and raised to the row.
        return hudHotbar(row.name(), inventory.x() + (inventory.w() - HUD_HOTBAR_W) / 2, row.y() + 1 - 3);
    }

    /**
     * The player's main rows (menu ids 9-35) plus the nine cells of the HUD hotbar strip (menu ids
     * 0-8), see {@link #hudHotbar(Box)}.
     *
     * @param inventory the player panel's inventory bounds.
     */
    @Incubating
    public static List<Cell> playerCellsHud(Box inventory) {
        var out = new ArrayList<>(cells(inventoryRows(inventory), 9));
        Box bar = hudHotbar(inventory);
        for (int i = 0; i < 9; i++) {
            // HUD cells step 20 pixels rather than PITCH. Slots 0-8 follow the main rows, the same
            // order playerCells uses.
            out.add(new Cell(i, bar.x() + 3 + i * HUD_HOTBAR_PITCH, bar.y() + 3));
        }
        return out;
    }

    /**
     * Every cell of the player's inventory: the main rows above the hotbar, menu ids 9-35 then 0-8.
     * 36 cells.
     *
     * @param inventory the player panel's inventory bounds.
     */
    public static List<Cell> playerCells(Box inventory) {
        // List position is not the slot index: the main rows come first, then the hotbar.
        var out = new ArrayList<>(cells(inventoryRows(inventory), 9));
        out.addAll(cells(hotbar(inventory), 0));
        return out;
    }

    /**
     * The player menu's result, 2x2 crafting grid, armour column and off hand cells. Ten cells,
     * armour head first.
     */
    @Incubating
    public static List<Cell> playerMenuEquipment() {
        var out = new ArrayList<Cell>(10);
        // These are fixed menu pixels, not derived from any frame.
        out.add(new Cell(PLAYER_MENU_RESULT, 154, 28));                 // result: right of the grid
        for (int i = 0; i < 4; i++) {                                   // the 2x2 grid
            // i % 2 picks the column and i / 2 the row, so slots 1-2 sit above 3-4. Slot 4 lands
            // at (116, 36).
            out.add(new Cell(1 + i, 98 + (i % 2) * PITCH, 18 + (i / 2) * PITCH));
        }
        for (int i = 0; i < 4; i++) {                                   // armour: head first
            // Slots 5 to 8 stack down from y 8 to y 62.
            out.add(new Cell(PLAYER_MENU_HEAD + i, 8, 8 + i * PITCH));
        }
        out.add(new Cell(PLAYER_MENU_OFFHAND, 77, 62));                 // off hand
        return out;
    }

    /** The top of the player inventory below a grid of {@code rows} rows starting at {@code gridTop}. */
    public static int inventoryTop(int gridTop, int rows) {
        // 13 pixels separate the grid from the inventory. Example: gridTop 18 with 3 rows gives
        // 85.
        return gridTop + rows * PITCH + 13;
    }
}
