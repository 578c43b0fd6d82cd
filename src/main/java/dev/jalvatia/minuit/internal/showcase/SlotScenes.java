package dev.jalvatia.minuit.internal.showcase;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.draw.SpriteIcon;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.widget.BaseComponent;
import dev.jalvatia.minuit.widget.EquipmentComponent;
import dev.jalvatia.minuit.widget.PanelComponent;
import dev.jalvatia.minuit.widget.PlayerInventoryComponent;
import dev.jalvatia.minuit.widget.SlotComponent;
import dev.jalvatia.minuit.widget.SlotGridComponent;
import dev.jalvatia.minuit.widget.SlotLayout;
import dev.jalvatia.minuit.widget.StackHand;

import java.util.ArrayList;
import java.util.List;

/**
 * Showcase scenes for the slot widgets: slot grids with a stack hand, the equipment layouts and
 * the player inventory with its hotbar.
 */
public final class SlotScenes {
    /**
     * Anchor of the hotbar scene: the inventory sits at (MX - 24, MY + 15) and its label 11 px
     * higher, at MY + 4.
     */
    public static final int MX = 93, MY = 35;

    private SlotScenes() {}

    /** A titled panel scene holding slot widgets and an optional stack hand. */
    public static final class SlotScene extends PanelComponent {
        private final String title;
        private final List<Box> labels = new ArrayList<>();
        StackHand hand;
        /**
         * Starts below the -500 cut-off in drawForeground, so a carried stack is never drawn at
         * the origin before a real pointer position arrives.
         */
        private int mx = -1000, my = -1000;

        SlotScene(Theme t, String title) {
            super(t, SiteScenes.WORDS, 63, 30);
            this.title = title;
        }

        /**
         * Fixed size, matching the frame drawn in drawBackground; the 276-wide title box leaves 12
         * px on each side.
         */
        @Override public int width() { return 300; }
        @Override public int height() { return 180; }

        /** Place a box relative to the panel. */
        Box place(Box b) { return at(b); }

        /** Add a child widget. */
        <T extends dev.jalvatia.minuit.widget.BaseComponent> T put(T widget) { return add(widget); }

        /**
         * The title box here must stay the same as the one drawn in drawBackground.
         */
        @Override public List<Box> textBoxes() {
            List<Box> out = new ArrayList<>(super.textBoxes());
            out.add(at(new Box("title", 12, 10, 276, 10)));
            out.addAll(labels);
            return out;
        }

        @Override protected void drawBackground(Draw d, int mx, int my) {
            Palette p = theme.palette();
            theme.frame().panel(d, p, left, top, 300, 180);
            d.textIn(title, at(new Box("title", 12, 10, 276, 10)), p.text());
        }

        @Override protected void drawForeground(Draw d, int mx, int my) {
            // Remember the last real pointer position for the carried stack and key presses.
            if (mx > -500 && my > -500) { this.mx = mx; this.my = my; }
            // Drawn at the remembered position, so the stack stays put while the pointer reports
            // off-panel values.
            if (hand != null) hand.drawCarried(d, this.mx, this.my);
        }

        // No tooltips while a stack is carried.
        @Override public List<String> tooltipAt(double mx, double my) {
            return hand != null && hand.carried() != null ? null : super.tooltipAt(mx, my);
        }

        @Override public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
            // Children still see the drag first; their result only counts when there is no hand.
            boolean used = super.mouseDragged(mx, my, button, dx, dy);
            // With a hand present, the hand always takes the drag.
            if (hand != null) { hand.mouseDragged(mx, my); return true; }
            return used;
        }

        @Override public boolean mouseReleased(double mx, double my, int button) {
            boolean used = super.mouseReleased(mx, my, button);
            // The hand sees the release after the children do.
            if (hand != null) hand.mouseReleased(mx, my, button);
            return used;
        }

        @Override public boolean charTyped(int codepoint) {
            // Children get the character first; only unclaimed keys reach the hand.
            if (super.charTyped(codepoint)) return true;
            // Number keys and Q (either case) go to the hand at the last pointer position.
            int code = (codepoint >= '1' && codepoint <= '9') ? codepoint
                    : (codepoint == 'q' || codepoint == 'Q') ? 'Q' : -1;
            // charTyped carries no position, so the pointer remembered in drawForeground is used;
            // without a hand every key is refused.
            return code >= 0 && hand != null && hand.keyPressed(mx, my, code);
        }
    }

    /** A two-row chest grid above the player inventory, sharing one stack hand, plus single slots. */
    public static SlotScene slotsScene(Theme theme) {
        SlotScene s = new SlotScene(theme, "Slots");
        // 54 slots hold the 18 chest slots followed by the 36 inventory slots; ids ending in
        // "_sword" stack to 1, everything else to 64.
        StackHand hand = new StackHand(54, id -> id.endsWith("_sword") ? 1 : 64);
        // Indices 0 to 17 fill the chest and 18 onwards the player inventory, matching the bind
        // offsets below.
        hand.set(0, new StackHand.Stack("minecraft:diamond", 1))
                .set(1, new StackHand.Stack("minecraft:iron_ingot", 16))
                .set(2, new StackHand.Stack("minecraft:cobblestone", 64))
                .set(3, new StackHand.Stack("mekanism:alloy_infused", 3))
                .set(4, new StackHand.Stack("minecraft:oak_log", 32))
                .set(18, new StackHand.Stack("minecraft:iron_sword", 1))
                .set(19, new StackHand.Stack("minecraft:bread", 12))
                .set(27, new StackHand.Stack("minecraft:torch", 64))
                .set(38, new StackHand.Stack("mekanism:ingot_osmium", 7));
        // A two-row chest above the player's inventory.
        Box chest = SlotLayout.grid("chest", 13, 27, 2, 9);
        // 2 rows of 9 give 18 slots, bound from hand index 0.
        hand.bind(s.put(new SlotGridComponent(s.place(chest), 2, 9)), 0);
        int top = SlotLayout.inventoryTop(27, 2);
        Box inv = SlotLayout.playerInventory("inv", 13, top);
        hand.bind(s.put(new PlayerInventoryComponent(s.place(inv)).label("Inventory")), 18);
        hand.containerOver(0, 18, 18);
        s.hand = hand;
        // Sits 11 px above the inventory, 9 px tall, as wide as nine 18-px slots (162 px).
        s.labels.add(s.place(new Box("label", 13, top - 11, 18 * 9, 9)));

        // Single slots: a counted stack, a large count and an empty slot with a ghost icon.
        s.put(new SlotComponent(s.place(new Box("storage", 200, 26, 18, 18)))
                .item(ItemView.of("minecraft:cobblestone"), 1234L));
        // The slots are 22 px apart, leaving a 4 px gap; this one shows a count far beyond a
        // normal stack.
        s.put(new SlotComponent(s.place(new Box("bulk", 222, 26, 18, 18)))
                .item(ItemView.of("minecraft:dirt"), 34_000_000L));
        SlotComponent ghost = s.put(new SlotComponent(s.place(new Box("helmet", 244, 26, 18, 18))));
        ghost.empty(SpriteIcon.gui("minecraft:container/slot/helmet", 16, 16));
        return s;
    }

    /** The equipment slots as a column with crafting, a row without, and a row with crafting. */
    public static SlotScene equipmentScene(Theme theme) {
        SlotScene s = new SlotScene(theme, "Equipment");
        // A zero-sized box placed at 0,0 yields the panel origin, passed to each equipment widget
        // as its menu origin.
        Box menu = s.place(new Box("menu", 0, 0, 0, 0));
        Box col = s.place(new Box("col", 13, 27, 0, 0));
        EquipmentComponent column = s.put(new EquipmentComponent("col", col.x(), col.y(),
                menu.x(), menu.y(), EquipmentComponent.Layout.COLUMN, true));
        ghosts(column);
        column.armour[1].item(ItemView.of("minecraft:iron_chestplate"));
        column.craft[0].item(ItemView.of("minecraft:oak_planks", 2));
        column.result.item(ItemView.of("minecraft:stick", 4));

        // The row form without the crafting grid.
        Box row = s.place(new Box("row", 150, 27, 0, 0));
        EquipmentComponent line = s.put(new EquipmentComponent("row", row.x(), row.y(),
                menu.x(), menu.y(), EquipmentComponent.Layout.ROW, false));
        ghosts(line);
        line.armour[0].item(ItemView.of("minecraft:diamond_helmet"));
        line.offhand.item(ItemView.of("minecraft:shield"));

        // The row form with the crafting grid.
        Box both = s.place(new Box("rowcraft", 150, 63, 0, 0));
        ghosts(s.put(new EquipmentComponent("rowcraft", both.x(), both.y(),
                menu.x(), menu.y(), EquipmentComponent.Layout.ROW, true)));
        return s;
    }

    /**
     * Ghost icons in order: helmet, chestplate, leggings, boots, shield.
     */
    private static void ghosts(EquipmentComponent e) {
        e.ghosts(SpriteIcon.gui("minecraft:container/slot/helmet", 16, 16),
                SpriteIcon.gui("minecraft:container/slot/chestplate", 16, 16),
                SpriteIcon.gui("minecraft:container/slot/leggings", 16, 16),
                SpriteIcon.gui("minecraft:container/slot/boots", 16, 16),
                SpriteIcon.gui("minecraft:container/slot/shield", 16, 16));
    }

    /** The player inventory with its hotbar, one hotbar slot selected. */
    public static SlotScene hudScene(Theme theme) {
        SlotScene s = new SlotScene(theme, "Inventory and its HUD hotbar");
        Box inv = SlotLayout.playerInventory("inv", MX - 24, MY + 15);
        List<ItemView> all = new ArrayList<>();
        // Filled with nulls first so set() can address any of the 36 indices; a plain empty list
        // would throw. Untouched entries stay null.
        for (int i = 0; i < 36; i++) all.add(null);
        all.set(0, ItemView.of("minecraft:iron_sword"));
        all.set(1, ItemView.of("minecraft:bread", 12));
        all.set(2, ItemView.of("minecraft:torch", 64));
        all.set(3, ItemView.of("minecraft:oak_log", 32));
        all.set(9, ItemView.of("minecraft:diamond"));
        all.set(20, ItemView.of("mekanism:ingot_steel", 7));
        PlayerInventoryComponent inventory = s.put(new PlayerInventoryComponent(s.place(inv), true));
        inventory.items(all).label("Inventory");
        inventory.hotbar.selected(2);
        s.labels.add(s.place(new Box("label", MX - 24, MY + 4, 18 * 9, 9)));
        return s;
    }
}
