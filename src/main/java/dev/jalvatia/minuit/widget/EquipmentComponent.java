package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;

/** The player menu's armour and offhand wells, optionally with the 2x2 crafting grid and its result. */
@Incubating
public class EquipmentComponent extends BaseComponent implements ItemSource {
    /** How the five wells stack: a column or a row. */
    public enum Layout {
        COLUMN, ROW
    }

    /** 0 head, 1 chest, 2 legs, 3 feet. */
    public final SlotComponent[] armour = new SlotComponent[4];
    public final SlotComponent offhand;

    /** Row-major cells of the 2x2 crafting grid; empty (and {@link #result} null) without crafting. */
    public final SlotComponent[] craft;
    /** The crafting result; null without crafting. */
    public final SlotComponent result;

    /** The menu origin that {@link #menuWells} measures the menu's cells from. */
    private final int menuX, menuY;

    /**
     * Every well in build order: armour, offhand, then the crafting cells and the result. Drawing,
     * tooltips, items and ticks all walk this list, so the first well that answers wins.
     */
    private final List<SlotComponent> parts = new ArrayList<>();

    /** Gap between the armour and the 2x2 crafting grid. */
    public static final int GAP = 18;

    /** Armour then offhand at (x,y), down a column or across a row. With {@code crafting} the 2x2
     * grid follows after {@link #GAP}: to the right of a column, below a row, with the result to
     * its right. (menuX, menuY) is the menu's origin, used to place the wells over the menu's slots. */
    public EquipmentComponent(String name, int x, int y, int menuX, int menuY, Layout layout, boolean crafting) {
        super(new Box(name, x, y, width(layout, crafting), height(layout, crafting)));
        this.menuX = menuX;
        this.menuY = menuY;

        // The spacing between wells matches the 18-px well boxes made in part(int, int).
        int slot = 18;
        boolean column = layout == Layout.COLUMN;

        for (int i = 0; i < 4; i++) {
            armour[i] = part(column ? x : x + i * slot, column ? y + i * slot : y);
        }
        // Offhand follows the armour after a small gap.
        offhand = part(column ? x : x + 4 * slot + 4, column ? y + 4 * slot + 4 : y);

        if (crafting) {
            // Column: 2x2 to the armour's right. Row: 2x2 beneath the armour. Result to the grid's right.
            int cx, cy;
            // In a column the grid starts at x + 36, one well width plus GAP.
            cx = column ? x + slot + GAP : x;
            cy = column ? y : y + slot + GAP;
            craft = new SlotComponent[4];
            for (int i = 0; i < 4; i++) {
                craft[i] = part(cx + i % 2 * slot, cy + i / 2 * slot);
            }
            // The result sits at cx + 54, leaving one empty well width after the grid, and at cy +
            // 9, centred on the grid's two rows.
            result = part(cx + 3 * slot, cy + slot / 2);
        } else {
            craft = new SlotComponent[0];
            result = null;
        }
    }

    /** The width the given layout takes. */
    public static int width(Layout layout, boolean crafting) {
        int slot = 18;

        if (layout == Layout.COLUMN) {
            // 18 + 18 + 72 = 108: the armour column, then GAP, then the 36-px grid, the 18-px
            // space and the 18-px result.
            return crafting ? slot + GAP + 4 * slot : slot;
        }
        // A row is 94 wide either way. The grid and the result below it end at x + 72.
        return 5 * slot + 4;
    }

    /** The height the given layout takes. */
    public static int height(Layout layout, boolean crafting) {
        int slot = 18;

        if (layout == Layout.COLUMN) {
            // 72 of armour, a 4-px gap and 18 of offhand. The 36-px-high grid beside it fits
            // within this height.
            return 5 * slot + 4;
        }
        // 18 + 18 + 36 = 72. The result ends at cy + 27, inside the grid's height.
        return crafting ? slot + GAP + 2 * slot : slot;
    }

    private SlotComponent part(int x, int y) {
        SlotComponent s = new SlotComponent(new Box("well", x, y, 18, 18));
        parts.add(s);
        return s;
    }

    /** Icons shown in the empty armour and offhand wells (head, chest, legs, feet, offhand). */
    public EquipmentComponent ghosts(IconArt head, IconArt chest, IconArt legs, IconArt feet, IconArt offhand) {
        armour[0].empty(head);
        armour[1].empty(chest);
        armour[2].empty(legs);
        armour[3].empty(feet);
        this.offhand.empty(offhand);
        return this;
    }

    /** The well for player menu index {@code menuIndex} (armour 5-8, offhand 45, result 0,
     * crafting 1-4), or null if it is not one of ours. */
    public SlotComponent part(int menuIndex) {
        if (menuIndex >= 5 && menuIndex < 9) {
            return armour[menuIndex - 5];
        }
        if (menuIndex == 45) {
            return offhand;
        }
        // Without crafting, indices 0 to 4 have no well.
        if (result == null) return null;
        // Index 0 is the result and indices 1 to 4 map to craft[0] to craft[3].
        return menuIndex == 0 ? result : menuIndex >= 1 && menuIndex <= 4 ? craft[menuIndex - 1] : null;
    }

    /** One well per visible part holding the menu, mapping the menu slot (offset by
     * {@link #menuX}/{@link #menuY}) to where the part is drawn. */
    @Override
    protected List<SlotLayout.Well> menuWells() {
        List<SlotLayout.Well> out = new ArrayList<>();

        for (SlotLayout.Cell cell : SlotLayout.playerMenuEquipment()) {
            SlotComponent part = part(cell.index());
            // Parts that don't hold the menu, or are hidden, get no well.
            if (part == null || !part.holdsMenu() || !part.visible()) continue;
            int ix = menuX + cell.x(), iy = menuY + cell.y();
            // The well box sits 1 px up and left of the menu cell's item position. The offsets
            // carry that position to the part's item position at part.x + 1.
            out.add(new SlotLayout.Well(new Box("slot" + cell.index(), ix - 1, iy - 1, 18, 18),
                    part.x + 1 - ix, part.y + 1 - iy, part.empty() != null));
        }
        return out;
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        for (SlotComponent part : parts) part.draw(d, theme, mx, my, delta);

        // A faint bar between the crafting grid and its result.
        if (result != null) {
            // The bar starts 2 px past the grid's right cell and is 14 px long. Because the result
            // starts at craft[1].x + 36, the bar ends 2 px before it.
            int ax = craft[1].x + 18 + 2, ay = result.y + 18 / 2 - 1;
            // This keeps the text colour's RGB and replaces its alpha with 0x66.
            d.fill(ax, ay, ax + 18 - 4, ay + 2, theme.palette().text() & 0x00FFFFFF | 0x66000000);
        }
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        for (SlotComponent part : parts) {
            List<String> tip = part.tooltipAt(mx, my);
            if (tip != null) return tip;
        }
        return null;
    }

    @Override
    public ItemView itemAt(double mx, double my) {
        for (SlotComponent part : parts) {
            ItemView item = part.itemAt(mx, my);
            if (item != null) return item;
        }
        return null;
    }

    @Override
    public void tick() {
        for (SlotComponent part : parts) part.tick();
    }
}
