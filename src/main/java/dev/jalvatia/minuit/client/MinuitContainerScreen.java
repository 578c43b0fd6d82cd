package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.internal.ContainerLogic;
import dev.jalvatia.minuit.internal.ScreenLogic;
import dev.jalvatia.minuit.internal.port.Platform;
import dev.jalvatia.minuit.port.mc.GameScreens;
import dev.jalvatia.minuit.widget.ItemDropTarget;
import dev.jalvatia.minuit.widget.PanelComponent;
import dev.jalvatia.minuit.widget.SlotLayout;
import dev.jalvatia.minuit.widget.SlotPlacement;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * A vanilla container screen with a Minuit panel laid over it, optionally backed by the vanilla
 * screen it can hand back to. Subclasses build the panel in build().
 *
 * Theme tab and viewer settings live in {@link ScreenHost}; the layout, render and event
 * decisions run in {@link ContainerLogic}. This class keeps what is container-shaped: slot
 * drawing, slot clicks, and seeding the layout from the menu's slots and the title.
 */
public abstract class MinuitContainerScreen<M extends AbstractContainerMenu> extends AbstractContainerScreen<M> {

    /** Theme tab and viewer settings for this screen. */
    protected final ScreenHost host = new ScreenHost(this);

    /** The layout, footprint and per-frame decisions. */
    private final ContainerLogic logic;

    protected PanelComponent panel;
    private final Screen vanilla;
    /**
     * Set only by toVanilla and cleared by the next removed(), so exactly one removal is treated
     * as a hand-back.
     */
    private boolean handingBack;

    protected MinuitContainerScreen(M menu, Inventory inventory, Component title, int w, int h) {
        this(menu, inventory, title, w, h, null);
    }

    /** toVanilla() reopens the given vanilla screen; pass null when there is none. */
    protected MinuitContainerScreen(M menu, Inventory inventory, Component title, int w, int h, Screen vanilla) {
        super(menu, inventory, title, w, h);
        host.themeTab(this::showsThemeTab);
        host.viewers(this::showsContainerAddons);
        logic = new ContainerLogic(host, new ContainerLogic.MenuView() {
            public ItemView hoveredSlotItem() {
                // Null when nothing is hovered or the hovered slot is empty; callers never get a
                // view of an empty stack.
                return hoveredSlot != null && hoveredSlot.hasItem()
                        ? MinuitItems.view(hoveredSlot.getItem()) : null;
            }

            public Box container() {
                return containerBox();
            }

            public ItemView slotItem(int index) {
                // An index outside the menu's slots gives null instead of throwing.
                Slot slot = index >= 0 && index < menu.slots.size() ? menu.slots.get(index) : null;
                return slot != null && slot.hasItem() ? MinuitItems.view(slot.getItem()) : null;
            }

            public SlotLayout.Cell hoveredCell() {
                Slot s = hoveredSlot;
                // The cell uses the slot's draw offset, rounded to whole pixels, so it matches
                // where the slot appears. For example, an offset of 2.6 moves it 3 pixels.
                return s == null ? null
                        : new SlotLayout.Cell(s.index, leftPos + s.x + Math.round(slotOffsetX(s)),
                                topPos + s.y + Math.round(slotOffsetY(s)));
            }

            public ItemView carried() {
                return menu.getCarried().isEmpty() ? null : MinuitItems.view(menu.getCarried());
            }

            public void click(int slot, int button) {
                // The slot index must be valid here; unlike slotItem, this and the methods below
                // do not range-check.
                slotClicked(menu.slots.get(slot), slot, button, ContainerInput.PICKUP);
            }

            public boolean quickMove(int slot) {
                slotClicked(menu.slots.get(slot), slot, 0, ContainerInput.QUICK_MOVE);
                // Always reports the move as handled, whatever the click did.
                return true;
            }

            public boolean takes(int slot) {
                Slot s = menu.slots.get(slot);
                ItemStack c = menu.getCarried();
                // Takes only when the combined count still fits. For example, 60 in the slot plus
                // 5 carried is 65, which fails against a limit of 64.
                return !c.isEmpty() && s.mayPlace(c)
                        && AbstractContainerMenu.canItemQuickReplace(s, c, false)
                        && s.getItem().getCount() + c.getCount() <= s.getMaxStackSize(c);
            }

            public boolean mayPlace(int slot) {
                return menu.slots.get(slot).mayPlace(menu.getCarried());
            }

            public void clearCarried() {
                menu.setCarried(ItemStack.EMPTY);
            }

            public boolean playerSlot(int slot) {
                Slot s = menu.slots.get(slot);
                // Player inventory slots 0 to 35 are the main grid and hotbar; armour and offhand
                // slots lie above and are excluded.
                return s.container instanceof Inventory && s.getContainerSlot() < 36;
            }
        });
        this.vanilla = vanilla;
    }

    /** Whether the backdrop is drawn behind the panel. */
    protected boolean drawsBackground() { return true; }

    /** The vanilla title and inventory labels; off for a machine labelling sections itself. */
    protected boolean drawsLabels() { return true; }

    /** Whether movement keys close this screen. */
    protected boolean closesOnMovement() { return false; }

    /** The key that holds the hotbar while pressed, or null when there is none. */
    protected KeyMapping hotbarHoldKey() { return null; }

    /** Back to the vanilla screen this one was layered onto, if there is one. */
    public void toVanilla() {
        // Without a vanilla screen to return to, or before the game is set, this does nothing.
        if (vanilla == null || minecraft == null) return;
        // Set before switching screens, so the removed() that the switch triggers skips
        // super.removed.
        handingBack = true;
        MinuitMenuScreens.handBack(menu);
        GameScreens.show(vanilla);
    }

    /** Whether this slot is shown here. */
    public boolean showsSlot(Slot slot) {
        // Finding a slot is distinct from placing it; see placedByPanel.
        return logic.placement().finds(slot.index);
    }

    /** Whether the panel's placement places this slot. */
    public final boolean placedByPanel(Slot slot) {
        return logic.placement().placed(slot.index);
    }

    /** The slot placement built from the panel. */
    @Incubating
    public final SlotPlacement placement() {
        return logic.placement();
    }

    /** Whether the inventory label moves to where the panel puts it. */
    @Incubating
    protected boolean labelsFollowPanel() { return false; }

    /** Whether the carried stack is drawn; not while it is carried over the panel's footprint. */
    public boolean drawsCarried() {
        return !logic.carriesOverFootprint();
    }

    /** Per-slot draw offset. */
    public float slotOffsetX(Slot s) { return 0; }
    public float slotOffsetY(Slot s) { return 0; }

    /** Where the container sits on screen. Centred by default. */
    protected int containerLeft() { return (width - imageWidth) / 2; }
    protected int containerTop()  { return (height - imageHeight) / 2; }

    /** Whether the theme button appears while this screen is open. */
    protected boolean showsThemeTab() {
        return true;
    }

    /** Whether recipe viewer additions are shown while this screen is open. */
    protected boolean showsContainerAddons() {
        return true;
    }

    /** The container's area on screen. */
    protected Box containerBox() {
        return new Box("container", leftPos, topPos, imageWidth, imageHeight);
    }

    /** Builds the panel at the given position. */
    protected abstract PanelComponent build(int x, int y);

    @Override
    protected void init() {
        super.init();
        // Runs after super.init so these positions override the ones the base screen just set; the
        // panel is built at the final position.
        leftPos = containerLeft();
        topPos  = containerTop();
        host.init();
        panel = build(leftPos, topPos);

        // Hand the menu's slot positions and the title area to the logic.
        List<SlotLayout.Cell> formations = new ArrayList<>();
        for (Slot slot : menu.slots) {
            // Cells are in screen space: the container origin plus the slot's own offset.
            formations.add(new SlotLayout.Cell(slot.index, leftPos + slot.x, topPos + slot.y));
        }
        logic.init(panel, formations, i -> showsSlot(menu.slots.get(i)),
                getClass().getName(), new Box("title", leftPos + titleLabelX,
                        topPos + titleLabelY, font.width(title), font.lineHeight));
        // Move the inventory label to where the panel puts it; the layout exists only after init.
        Box inv = labelsFollowPanel() ? logic.inventoryLabel(panel) : null;
        if (inv != null) {
            inventoryLabelX = inv.x() - leftPos;
            inventoryLabelY = inv.y() - topPos;
        }
        // Snapshot taken last, so every widget init added counts as the screen's own.
        ownWidgets = new ArrayList<>(children());
    }

    /** Children present after init are the screen's own; any added later came from a viewer. */
    private List<GuiEventListener> ownWidgets
            = new ArrayList<>();

    private void sweepAddons() {
        // With addons shown, viewer widgets stay.
        if (showsContainerAddons()) return;
        // Equal counts mean nothing was added since init, so the scan is skipped.
        if (children().size() == ownWidgets.size()) return;
        // Iterates over a copy because removeWidget changes children().
        for (var addon : new ArrayList<>(children()))
            if (!ownWidgets.contains(addon)) removeWidget(addon);
    }

    /** Draws the backdrop behind the panel, or nothing when drawsBackground is off. */
    @Override
    public void extractTransparentBackground(GuiGraphicsExtractor graphics) {
        // With drawsBackground off, nothing is drawn here, not even the vanilla backdrop.
        if (drawsBackground()) {
            ScreenLogic.gameBackdrop(new GuiDraw(graphics), panel,
                    minecraft.level != null,
                    () -> super.extractTransparentBackground(graphics), width, height);
            return;
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mx, int my, float partialTick) {
        super.extractBackground(graphics, mx, my, partialTick);
        // The panel is null until init has run.
        if (panel != null) logic.drawBase(new GuiDraw(graphics), panel, mx, my);
    }

    /**
     * The panel overlay draws after the container contents. A separate logic.drawTop runs
     * later again, after the whole screen.
     */
    @Override
    public void extractContents(GuiGraphicsExtractor graphics, int mx, int my, float partialTick) {
        super.extractContents(graphics, mx, my, partialTick);
        if (panel != null) logic.drawOverlay(new GuiDraw(graphics), panel, mx, my);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mx, int my, float partialTick) {
        // Sweeping before drawing keeps a viewer widget added since the last frame from showing
        // even once.
        sweepAddons();
        super.extractRenderState(graphics, mx, my, partialTick);
        logic.drawTop(new GuiDraw(graphics), panel, mx, my);
    }

    /**
     * Draw a single slot, shifted by its offsets. A slot that is not shown, or whose item the
     * placement does not draw, draws nothing.
     */
    @Override
    protected void extractSlot(GuiGraphicsExtractor graphics, Slot slot, int mouseX, int mouseY) {
        if (!showsSlot(slot) || !logic.placement().drawsItem(slot.index)) return;
        float ox = slotOffsetX(slot) + logic.placement().shiftX(slot.index);
        float oy = slotOffsetY(slot) + logic.placement().shiftY(slot.index);
        // With no offset, the slot draws directly and skips the matrix push.
        if (ox == 0 && oy == 0) { super.extractSlot(graphics, slot, mouseX, mouseY); return; }

        // Push and pop must stay paired so the translation does not leak into later slots.
        graphics.pose().pushMatrix();
        graphics.pose().translate(ox, oy);
        super.extractSlot(graphics, slot, mouseX, mouseY);
        graphics.pose().popMatrix();
    }

    @Override
    public void extractCarriedItem(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (drawsCarried()) super.extractCarriedItem(graphics, mouseX, mouseY);
    }

    /** Draws the title and inventory labels in the panel's label colour, unless drawsLabels is off. */
    protected final void extractLabels(GuiGraphicsExtractor graphics, int xm, int ym) {
        if (!drawsLabels()) return;
        int fg = logic.labelColor(panel);
        graphics.text(font, title, titleLabelX, titleLabelY, fg,
                false);
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, fg,
                false);
    }

    public ItemView itemUnderMouse() {
        return logic.itemUnderMouse(panel);
    }

    /** Areas the panel occupies outside the container, in screen space. */
    public List<Box> extraAreas() {
        return logic.extraAreas(panel);
    }

    /** Item-drop targets the panel offers. */
    public List<ItemDropTarget.Drop> dropTargets() {
        return logic.dropTargets(panel);
    }

    // Pointer and key input reaches the panel before the base screen.

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // A click the panel consumes never reaches the slots underneath.
        return logic.mouseClicked(panel, event.x(), event.y(), event.button())
                || super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return logic.mouseReleased(panel, event.x(), event.y(), event.button())
                || super.mouseReleased(event);
    }

    /** The panel decides whether a click counts as outside the container. */
    @Override
    protected boolean hasClickedOutside(double mx, double my, int xo, int yo) {
        // The base screen's answer is passed in; the logic may keep it or overrule it.
        return logic.clickedOutside(panel, mx, my,
                super.hasClickedOutside(mx, my, xo, yo));
    }

    /** The panel gets drags first; otherwise they reach the base screen. */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return logic.mouseDragged(panel, event.x(), event.y(), event.button(), dx, dy)
                || super.mouseDragged(event, dx, dy);
    }

    /** The panel gets the wheel before the base screen. */
    @Override
    public boolean mouseScrolled(double mx, double my, double hSign, double yRaw) {
        // The logic reshapes the wheel delta, taking Shift into account, before the panel sees it;
        // the base screen still gets the raw values.
        double y = ContainerLogic.wheel(
                hSign, yRaw, minecraft.hasShiftDown());
        return logic.mouseScrolled(panel, mx, my, y)
                || super.mouseScrolled(mx, my, hSign, yRaw);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Order: panel keys, then the hotbar hold key, then the screen's own keys, then the base
        // screen.
        if (logic.keyPressed(panel, Platform.screens().stroke(event))
                || (hotbarHoldKey() != null && hotbarHoldKey().matches(event)
                    && logic.holdHotbar(panel, true))) return true;
        var over = MinuitMenuScreens.overKey(k -> k.matches(event), vanilla != null, closesOnMovement());
        switch (over) {
            case TO_VANILLA -> toVanilla();
            case CLOSE      -> onClose();
            default         -> { return super.keyPressed(event); }
        }
        // Both handing back and closing count as handled.
        return true;
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        return logic.keyReleased(panel, Platform.screens().stroke(event))
                || (hotbarHoldKey() != null && hotbarHoldKey().matches(event)
                    && logic.holdHotbar(panel, false))
                || super.keyReleased(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return logic.charTyped(panel, event.codepoint()) || super.charTyped(event);
    }

    /** Ticks the panel and polls the gamepad, which may close the screen. */
    @Override
    protected void containerTick() {
        super.containerTick();
        logic.tick(panel);
        // A gamepad close goes through onClose, so it may only close an open overlay.
        if (GamepadPoll.tick(host, panel)) onClose();
    }

    /** Closing goes to the panel's open overlay first; only otherwise does it close the screen. */
    @Override
    public void onClose() {
        // An open overlay absorbs the close, and the screen stays.
        if (logic.closeOverlay(panel)) return;
        super.onClose();
    }

    @Override
    public void removed() {
        // Handing the screen back to its vanilla menu is not leaving it.
        boolean back = handingBack;
        handingBack = false;
        // logic.removed is always called, even on a hand-back; only the base screen's removal is
        // skipped then.
        if (logic.removed(panel) && !back) {
            super.removed();
        }
    }

    // ------------------------------------------------------------------------
    // Quick-move routing into claimed slots.

    /** Route a panel's shift-click to its targets; anything else clicks normally. */
    @Override
    protected void slotClicked(Slot slot, int slotId, int mouseButton, ContainerInput containerInput) {
        // The menu's slot count is passed as playerFrom.
        int playerFrom = menu.slots.size();
        if (slot != null && containerInput == ContainerInput.QUICK_MOVE) {
            // Null targets mean the panel does not route this slot, so it falls through to a
            // normal click.
            List<Integer> targets = logic.quickTargets(slotId, playerFrom, this::playerSlot);
            if (targets != null) {
                ContainerLogic.route(slotId, targets, new ContainerLogic.QuickMove() {
                    public boolean carrying() { return !MinuitContainerScreen.this.carried().isEmpty(); }
                    // An empty target only counts if it accepts the carried stack.
                    public boolean empty(int s) {
                        Slot t = menu.slots.get(s);
                        return !t.hasItem() && t.mayPlace(MinuitContainerScreen.this.carried());
                    }
                    // A merge needs a matching stack that is still below its limit.
                    public boolean merges(int s) {
                        Slot t = menu.slots.get(s);
                        return t.hasItem()
                                && AbstractContainerMenu.canItemQuickReplace(t, MinuitContainerScreen.this.carried(), true)
                                && t.getItem().getCount() < t.getMaxStackSize(MinuitContainerScreen.this.carried());
                    }
                    public void click(int s) {
                        // Calls the base slotClicked directly; going through this override would
                        // route again.
                        MinuitContainerScreen.super.slotClicked(
                                menu.slots.get(s), s, 0, ContainerInput.PICKUP);
                    }
                });
                // A routed shift-click never reaches the base screen as a QUICK_MOVE.
                return;
            }
        }
        // Button 40 is the offhand swap key; the logic may block it.
        if (containerInput == ContainerInput.SWAP && mouseButton == 40
                && logic.blocksOffhandSwap(playerFrom, this::playerSlot)) return;
        super.slotClicked(slot, slotId, mouseButton, containerInput);
    }

    private ItemStack carried() { return menu.getCarried(); }

    // ------------------------------------------------------------------------

    private int playerSlot(int s) {
        Slot t = menu.slots.get(s);
        // Slots outside the player's inventory give -1; inventory slots give their index in the
        // inventory.
        return t.container instanceof Inventory ? t.getContainerSlot() : -1;
    }

}
