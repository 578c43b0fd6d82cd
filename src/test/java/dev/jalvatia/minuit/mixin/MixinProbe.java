/*
 * Registers several Minuit features when the client starts. A Minuit container screen replaces the
 * vanilla screen for the player inventory and for six-row chests, and apples get an appended tip
 * line. A server join hook puts an apple in hotbar slot 0, and a world tag is pinned to a block
 * face. The tag's component prints to standard output when it is clicked or scrolled, so the log
 * shows whether input reached it. Kit builds its panel at the origin it is given, and everything
 * in the panel is placed relative to that origin.
 */
package dev.jalvatia.minuit.mixin;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.client.MinuitContainerScreen;
import dev.jalvatia.minuit.client.MinuitItems;
import dev.jalvatia.minuit.client.MinuitMenuScreens;
import dev.jalvatia.minuit.client.WorldAnchor;
import dev.jalvatia.minuit.client.WorldTag;
import dev.jalvatia.minuit.client.WorldTags;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.theme.Themes;
import dev.jalvatia.minuit.widget.BaseComponent;
import dev.jalvatia.minuit.widget.ItemTipRules;
import dev.jalvatia.minuit.widget.PanelComponent;
import dev.jalvatia.minuit.widget.SlotGridComponent;
import dev.jalvatia.minuit.widget.TextComponent;
import dev.jalvatia.minuit.widget.Tip;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * A client mod for {@link MixinJobsTest}, as another mod uses Minuit: a container kit over the
 * large chest, a tip line on apples, an apple in the first hotbar slot, and a world tag on the
 * block face straight ahead of the player that reports its clicks and scrolls.
 */
public final class MixinProbe implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // `&&` binds tighter than `||`, so the six-row check applies only to a ChestMenu; an
        // InventoryMenu always matches, and any other menu gets null from the factory.
        MinuitMenuScreens.over((menu, vanilla) -> menu instanceof InventoryMenu
                || menu instanceof ChestMenu chest && chest.getRowCount() == 6 ? new Kit<>(menu, vanilla) : null);
        // The rule is keyed by the apple's id string and ignores its item argument, so every apple
        // gets the same line.
        ItemTipRules.item("minecraft:apple", item -> Tip.of("Probe tip: crisp"), ItemTipRules.Mode.APPEND);
        // The server gives the apple as the game's give command does: into its inventory, then
        // out to the client.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // Slot 0 is the first hotbar slot, and whatever is there is replaced on every join.
            handler.getPlayer().getInventory().setItem(0, new ItemStack(Items.APPLE));
            handler.getPlayer().containerMenu.broadcastChanges();
        });
        // MixinProbeForge calls sign as well, so the tag set-up lives in one place.
        sign();
    }

    /** The world tag, added before any world: the first world adopts it, leaving that world ends it. */
    static void sign() {
        // The tag sits on the north face of the block at x 0, y -59, z 3.
        WorldTags.add(new WorldTag("probe", "sign", WorldAnchor.face(0, -59, 3, WorldAnchor.Face.NORTH),
                new BaseComponent(0, 0, 32, 16) {
                    @Override
                    protected void render(Draw d, Theme theme, int mx, int my, boolean over) {
                        // Offsets come from x() and y(), so the text follows the component
                        // wherever the tag places it; 0xFFFFFFFF is opaque white in ARGB.
                        d.text("Sign", x() + 2, y() + 4, 0xFFFFFFFF);
                    }

                    @Override
                    public boolean mouseClicked(double mx, double my, int button) {
                        System.out.println("probe: tag clicked");
                        // Returning true marks the click as consumed.
                        return true;
                    }

                    @Override
                    public boolean mouseScrolled(double mx, double my, double amount) {
                        System.out.println("probe: tag scrolled " + amount);
                        // The scroll amount is printed as given, so its sign shows the direction.
                        return true;
                    }
                }))
                .mode(WorldTag.Mode.SURFACE)
                .worldWidth(1);
    }

    /**
     * The kit: Minuit's container screen over the large chest and the inventory. Its panel holds
     * one loose grid over the inventory's armour column, so those slots are placed and the kit
     * draws their empty-slot ghosts, and a note whose tip shows an apple.
     */
    private static final class Kit<M extends AbstractContainerMenu> extends MinuitContainerScreen<M> {
        /**
         * Takes the client player's inventory, so a player must exist when the screen is built;
         * 176 by 222 is the size of the vanilla six-row chest screen (114 + 6 × 18 = 222).
         */
        Kit(M menu, Screen vanilla) {
            super(menu, net.minecraft.client.Minecraft.getInstance().player.getInventory(), vanilla.getTitle(),
                    176, 222, vanilla);
        }

        @Override
        protected PanelComponent build(int x, int y) {
            // The translator hands every key back unchanged.
            return new PanelComponent(Themes.registered("minuit"), (key, args) -> key, x, y) {
                {
                    // The box is 18 wide and 72 tall, one column of four 18-pixel slots, which
                    // matches the 4 and 1 passed with it.
                    add(new SlotGridComponent(new Box("armour", x + 7, y + 7, 18, 72), 4, 1));
                    // The note's tip shows an apple item view rather than text.
                    add(new TextComponent(new Box("note", x + 60, y + 8, 30, 10), "Note"))
                            .tooltip(Tip.item(MinuitItems.view(new ItemStack(Items.APPLE))));
                }

                // Left empty, so nothing is drawn behind the widgets.
                @Override
                protected void drawBackground(Draw d, int mx, int my) {
                }

                // Matches the 176 width given to the screen's constructor.
                @Override
                public int width() {
                    return 176;
                }

                // Matches the 222 height given to the screen's constructor.
                @Override
                public int height() {
                    return 222;
                }
            };
        }
    }
}
