/*
 * Replaces the game's chest screen on the client with a Minuit container screen while keeping the
 * game's ChestMenu and its slots. start registers a factory that wraps only ChestMenu instances
 * and returns null for any other menu, and it adds a tooltip line to apples. The screen's height
 * follows the chest's row count. The panel is placed to the left of the container, while the chest
 * and inventory widgets get boxes over the container, where the menu's slots sit.
 */
package dev.jalvatia.example;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.client.MinuitContainerScreen;
import dev.jalvatia.minuit.client.MinuitMenuScreens;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Themes;
import dev.jalvatia.minuit.widget.ItemTipRules;
import dev.jalvatia.minuit.widget.PanelComponent;
import dev.jalvatia.minuit.widget.PlayerInventoryComponent;
import dev.jalvatia.minuit.widget.SlotGridComponent;
import dev.jalvatia.minuit.widget.TextComponent;
import dev.jalvatia.minuit.widget.Tip;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.inventory.ChestMenu;

/**
 * The example's client half: Minuit's container kit over the game's chest, holding the chest's slots
 * and the player's inventory, with a note beside it, and a line in the apple's tooltip.
 */
final class ExampleChest extends MinuitContainerScreen<ChestMenu> {
    /**
     * Width of the note panel, in pixels.
     */
    private static final int NOTE = 96;

    private ExampleChest(ChestMenu menu, Screen vanilla) {
        // The height is 114 plus 18 per row: a three-row chest gives 168, and a six-row chest
        // gives 222.
        super(menu, Minecraft.getInstance().player.getInventory(), vanilla.getTitle(), 176,
                114 + menu.getRowCount() * 18, vanilla);
    }

    /** Run once on the client by the loader's entry class. */
    static void start() {
        MinuitMenuScreens.over((menu, vanilla) -> menu instanceof ChestMenu chest ? new ExampleChest(chest, vanilla) : null);
        // The tooltip rule is matched by the apple's item id.
        ItemTipRules.item("minecraft:apple", item -> Tip.of("Sold in the example's shop"), ItemTipRules.Mode.APPEND);
    }

    /**
     * A note to the left of the chest: outside the container, so recipe viewers keep off it. The
     * chest's rows and the player's inventory lie over the container, where the menu's slots are.
     */
    @Override
    protected PanelComponent build(int x, int y) {
        int rows = menu.getRowCount();
        // The panel's left edge is NOTE + 4 = 100 pixels left of the container, so the 96-wide
        // note ends 4 pixels short of it.
        return new PanelComponent(Themes.resolve(Themes.registered(ExampleMod.ID), Themes.choices().forMod(ExampleMod.ID)),
                (key, args) -> I18n.get(key, args), x - NOTE - 4, y) {
            {
                // The note is inset 6 pixels on each side, which makes it 96 - 12 = 84 pixels
                // wide.
                add(new TextComponent(at(new Box("note", 6, 6, NOTE - 12, 40)), "Example chest"));
                // This box and the inventory's are placed from the container's x and y rather than
                // through the panel's at(), because the panel itself lies to the left of the
                // container.
                add(new SlotGridComponent(new Box("chest", x + 7, y + 17, 9 * 18, rows * 18), rows, 9));
                // The inventory starts 30 + rows * 18 below the top, which is 84 for a three-row
                // chest.
                add(new PlayerInventoryComponent(new Box("inventory", x + 7, y + 30 + rows * 18, 9 * 18, 76)));
            }

            @Override
            protected void drawBackground(Draw d, int mx, int my) {
                d.fill(left, top, left + width(), top + height(), theme.palette().get(Palette.Role.SURFACE));
            }

            @Override
            public int width() {
                return NOTE;
            }

            @Override
            public int height() {
                return 60;
            }
        };
    }
}
