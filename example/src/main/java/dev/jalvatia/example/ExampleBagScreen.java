/*
 * Draws the client screen for the bag menu as one 176 by 166 panel, with a footprint grid widget
 * over the bag's twelve slots and the player inventory widget beneath. The grid widget sizes items
 * with the same RULES the menu uses, so client and server agree on each item's footprint. It reads
 * the menu's grid for whether a placed or a carried piece is turned.
 */
package dev.jalvatia.example;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.client.MinuitContainerScreen;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.footprint.FootprintRules;
import dev.jalvatia.minuit.footprint.Size;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Themes;
import dev.jalvatia.minuit.widget.FootprintGridComponent;
import dev.jalvatia.minuit.widget.PanelComponent;
import dev.jalvatia.minuit.widget.PlayerInventoryComponent;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** The bag's screen: Minuit's footprint grid over the bag's slots, the player's inventory beneath. */
final class ExampleBagScreen extends MinuitContainerScreen<ExampleBag> {
    ExampleBagScreen(ExampleBag bag, Inventory inventory, Component title) {
        // The same 176 by 166 is returned by the panel's width() and height().
        super(bag, inventory, title, 176, 166);
    }

    @Override
    protected PanelComponent build(int x, int y) {
        ExampleBag bag = menu;
        return new PanelComponent(Themes.resolve(Themes.registered(ExampleMod.ID), Themes.choices().forMod(ExampleMod.ID)),
                (key, args) -> I18n.get(key, args), x, y) {
            {
                // The box starts at (7, 17), one pixel up and left of the first slot at (8, 18).
                // It spans 4 * 18 by 3 * 18 = 72 by 54, so each 18-pixel cell covers one slot.
                add(new FootprintGridComponent(at(new Box("bag", 7, 17, ExampleBag.COLS * 18, ExampleBag.ROWS * 18)),
                        ExampleBag.COLS, ExampleBag.ROWS)
                        .rules(new FootprintRules<ItemView>() {
                            public Size size(ItemView item) {
                                // Unwraps the view back to an ItemStack so the menu's RULES decide
                                // the size.
                                return ExampleBag.RULES.size((ItemStack) item.stack());
                            }
                        })
                        .menu(0, bag.grid::turned, bag.grid::carriedTurned));
                // The box at (7, 83) covers the inventory slots the menu placed from (8, 84).
                add(new PlayerInventoryComponent(at(new Box("inventory", 7, 83, 162, 76))));
            }

            @Override
            protected void drawBackground(Draw d, int mx, int my) {
                // Fills the panel's whole area with the theme's surface colour as its background.
                d.fill(left, top, left + width(), top + height(), theme.palette().get(Palette.Role.SURFACE));
            }

            @Override
            public int width() {
                return 176;
            }

            @Override
            public int height() {
                return 166;
            }
        };
    }
}
