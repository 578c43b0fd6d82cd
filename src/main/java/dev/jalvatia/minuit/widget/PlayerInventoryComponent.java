package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/// The 36 storage slots a player carries: the three rows of the main inventory above, the hotbar beneath.
public class PlayerInventoryComponent extends BaseComponent implements ItemSource, ItemDropTarget {
    /// The three rows of the main inventory, slots 9-35.
    public final SlotGridComponent rows;

    /// The hotbar, slots 0-8.
    public final HotbarComponent hotbar;

    private String label;

    /// Whether the hotbar is drawn as the HUD one rather than the classic row.
    private final boolean hudHotbar;

    /// A player inventory in a screen.
    public PlayerInventoryComponent(Box inventory) {
        this(inventory, false);
    }

    /// The label over the inventory, if one has been set.
    public String label() {
        return label;
    }

    /// @param hudHotbar the overlay hotbar rather than the classic one, on the {@link SlotLayout#hudHotbar} geometry
    public PlayerInventoryComponent(Box inventory, boolean hudHotbar) {
        super(inventory);
        this.hudHotbar = hudHotbar;
        this.rows = new SlotGridComponent(SlotLayout.inventoryRows(inventory), 3, 9);
        if (hudHotbar) {
            var bar = SlotLayout.hudHotbar(inventory);
            this.hotbar = HotbarComponent.hud(bar.name(), bar.x(), bar.y());
        } else {
            this.hotbar = new HotbarComponent(SlotLayout.hotbar(inventory));
            // No selection frame on the classic row
            this.hotbar.framesSelection(false);
        }
    }

    /// All 36 stacks, slots 0-8 to the hotbar and 9-35 to the rows.
    ///
    /// @param all36 the 36 stacks, shorter lists padded with empty slots
    public PlayerInventoryComponent items(List<ItemView> all36) {
        // Copying keeps the caller's list unchanged by the padding. Entries past 36 are ignored,
        // and null stands for an empty slot.
        var padded = new ArrayList<ItemView>(all36);
        while (padded.size() < 36) padded.add(null);
        // Both sublists are views of the padded copy, split at 9. For example, a 20-stack list
        // gives hotbar 0-8, rows 9-19 and 16 empty slots.
        hotbar.items(padded.subList(0, 9));
        rows.items(padded.subList(9, 36));
        return this;
    }

    /// A label drawn above the inventory.
    public PlayerInventoryComponent label(String text) {
        this.label = text;
        return this;
    }

    /// Reported with the whole-inventory slot index, hotbar still 0-8.
    ///
    /// @param indexAndButton the slot index and the button
    public PlayerInventoryComponent onClick(BiConsumer<Integer, Integer> indexAndButton) {
        hotbar.onClick(indexAndButton);
        // The rows number their cells 0-26, so adding 9 maps them onto inventory slots 9-35.
        // Hotbar indices pass through unchanged.
        rows.onClick((cell, button) -> indexAndButton.accept(cell + 9, button));
        return this;
    }

    public boolean holdsMenu() {
        // Menu handling is all-or-nothing: both parts must hold the menu.
        return rows.holdsMenu() && hotbar.holdsMenu();
    }

    /// The rows' and the hotbar's wells; with the HUD hotbar, a well on each HUD square and one on each
    /// classic slot position, offset to the HUD square.
    @Override
    protected List<SlotLayout.Well> menuWells() {
        // If either part lacks the menu, there are no wells at all.
        if (!holdsMenu()) return List.of();
        var out = new ArrayList<>(rows.menuWells());
        if (!hudHotbar) {
            out.addAll(hotbar.menuWells());
            return out;
        }
        // Classic hotbar geometry, used only to place wells where the classic slots would be.
        var classic = SlotLayout.cells(SlotLayout.hotbar(box()), 0);
        for (int i = 0; i < 9; i++) {
            int ix = hotbar.itemX(i), iy = hotbar.itemY(i);
            var cell = classic.get(i);
            // The HUD square's own well is the 16x16 item area, with no offset.
            out.add(new SlotLayout.Well(new Box("hud" + i, ix, iy, 16, 16), 0, 0));
            // An 18x18 well starts one pixel before the classic cell, and its offset moves the
            // item to the HUD square. For example, cell x=8 with HUD ix=60 gives a box at x=7 and
            // an offset of 52.
            out.add(new SlotLayout.Well(new Box("slot" + i, cell.x() - 1, cell.y() - 1, 18, 18), ix - cell.x(), iy - cell.y()));
        }
        return out;
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        // The label sits 10 pixels above the top (y + 1 - 11) and 1 pixel in. It is skipped while
        // unset.
        if (label != null) d.text(label, x + 1, y + 1 - 11, theme.palette().text());
        rows.draw(d, theme, mx, my, delta);
        hotbar.draw(d, theme, mx, my, delta);
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        // The rows are asked first. The hotbar answers only when the rows return null.
        var tip = rows.tooltipAt(mx, my);
        return tip != null ? tip : hotbar.tooltipAt(mx, my);
    }

    @Override
    public ItemView itemAt(double mx, double my) {
        var item = rows.itemAt(mx, my);
        return item != null ? item : hotbar.itemAt(mx, my);
    }

    @Override
    public List<Drop> dropTargets() {
        var out = new ArrayList<>(rows.dropTargets());
        out.addAll(hotbar.dropTargets());
        return out;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Short-circuits, so the hotbar sees the click only if the rows did not take it.
        return rows.mouseClicked(mx, my, button) || hotbar.mouseClicked(mx, my, button);
    }

    /// Turns the key shortcuts of the rows and the hotbar on or off.
    ///
    /// @param on whether the shortcuts run
    public PlayerInventoryComponent keys(boolean on) {
        rows.keys(on);
        hotbar.keys(on);
        return this;
    }

    @Override
    public List<BaseComponent> stops() {
        var out = new ArrayList<>(rows.stops());
        out.addAll(hotbar.stops());
        return out;
    }

    @Override
    public void tick() {
        rows.tick();
        hotbar.tick();
    }
}
