package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.internal.ContainerLogic;
import dev.jalvatia.minuit.port.mc.GameInput;
import dev.jalvatia.minuit.widget.ItemDropTarget;
import dev.jalvatia.minuit.widget.PanelComponent;
import dev.jalvatia.minuit.widget.SlotLayout;
import dev.jalvatia.minuit.widget.SlotPlacement;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.class_465;

/**
 * Base for container screens whose contents are drawn by a Minuit panel.
 *
 * <p>The menu is seen through the narrow {@link ContainerLogic.MenuView} rather than read here, so
 * the container logic can be driven without the game.
 */
abstract class MinuitContainerScreenBody<M extends class_1703> extends class_465<M> {

    protected PanelComponent panel;
    protected final ScreenHost host = new ScreenHost(this);

    final ContainerLogic logic;
    private final class_437 vanilla;

    MinuitContainerScreenBody(M menu, class_1661 inventory, class_2561 title, class_437 vanilla) {
        super(menu, inventory, title);
        host.themeTab(this::showsThemeTab);
        host.viewers(this::showsContainerAddons);
        // The view reads the screen's live fields on every call, so it always reflects the current
        // hovered slot, carried stack and frame origin.
        logic = new ContainerLogic(host, new ContainerLogic.MenuView() {
            @Override
            public ItemView hoveredSlotItem() {
                return field_2787 != null && field_2787.method_7681()
                        ? MinuitItems.view(field_2787.method_7677()) : null;
            }

            @Override
            public Box container() {
                return containerBox();
            }

            @Override
            public ItemView slotItem(int slot) {
                // Only this method bounds-checks and returns null for an out-of-range index;
                // click, quickMove, takes, mayPlace and playerSlot index the slot list directly,
                // so callers must pass a valid index.
                class_1735 s = slot >= 0 && slot < field_2797.field_7761.size()
                        ? (class_1735) field_2797.field_7761.get(slot) : null;
                return s != null && s.method_7681() ? MinuitItems.view(s.method_7677()) : null;
            }

            @Override
            public SlotLayout.Cell hoveredCell() {
                class_1735 slot = field_2787;
                // The cell is in screen coordinates: frame origin plus slot position plus the
                // rounded offset. For example, left 100, slot x 8 and offset 0.6 give 109.
                return slot == null ? null : new SlotLayout.Cell(slot.field_7874, field_2776 + slot.field_7873 + Math.round(slotOffsetX(slot)), field_2800 + slot.field_7872 + Math.round(slotOffsetY(slot)));
            }

            @Override
            public ItemView carried() {
                return field_2797.method_34255().method_7960() ? null : MinuitItems.view(field_2797.method_34255());
            }

            @Override
            public void click(int slot, int button) {
                method_2383((class_1735) field_2797.field_7761.get(slot), slot, button, class_1713.field_7790);
            }

            @Override
            public boolean quickMove(int slot) {
                method_2383((class_1735) field_2797.field_7761.get(slot), slot, 0, class_1713.field_7794);
                // Reports true whatever the click actually moved.
                return true;
            }

            @Override
            public boolean takes(int slot) {
                class_1735 s = (class_1735) field_2797.field_7761.get(slot);
                class_1799 c = field_2797.method_34255();
                // True only when something is carried, the slot passes both checks against it, and
                // the two counts summed stay within method_7676. For example, 40 in the slot plus
                // 30 carried against 64 gives 70, so false.
                return !c.method_7960() && s.method_7680(c)
                        && class_1703.method_7592(s, c, false)
                        && s.method_7677().method_7947() + c.method_7947() <= s.method_7676(c);
            }

            @Override
            public boolean mayPlace(int slot) {
                return ((class_1735) field_2797.field_7761.get(slot)).method_7680(field_2797.method_34255());
            }

            @Override
            public void clearCarried() {
                field_2797.method_34254(class_1799.field_8037);
            }

            @Override
            public boolean playerSlot(int slot) {
                class_1735 s = (class_1735) field_2797.field_7761.get(slot);
                // Only slots backed by the player inventory with an index below 36 count here;
                // index 36 and above does not.
                return s.field_7871 instanceof class_1661 && s.method_34266() < 36;
            }
        });
        // May be null; then toVanilla does nothing and overKey is told there is no vanilla screen
        // to return to.
        this.vanilla = vanilla;
    }

    /** Whether the theme tab is shown. */
    protected boolean showsThemeTab() {
        return true;
    }

    /** Whether widgets added to this screen by others are kept; when false they are swept on render. */
    protected boolean showsContainerAddons() {
        return true;
    }

    /** Whether the background is drawn. */
    protected boolean drawsBackground() {
        return true;
    }

    /** Whether the title and inventory labels are drawn. */
    protected boolean drawsLabels() {
        return true;
    }

    /** Whether a movement key closes this screen. */
    protected boolean closesOnMovement() {
        return false;
    }

    /** A key that holds the panel's hotbar while pressed, or null for none. */
    protected class_304 hotbarHoldKey() {
        return null;
    }

    /** Hands this container back to the vanilla screen it replaced, if there is one. */
    public void toVanilla() {
        if (vanilla == null || field_22787 == null) return;
        // Set before switching screens so that method_25432, if it runs during the switch, skips
        // the superclass removal.
        handingBack = true;
        MinuitMenuScreens.handBack(field_2797);
        field_22787.method_1507(vanilla);
    }

    /** Whether the slot is shown by the panel's placement. */
    public boolean showsSlot(class_1735 slot) {
        return logic.placement().finds(slot.field_7874);
    }

    /** Whether the tree carries a cell for this slot. */
    public final boolean placedByPanel(class_1735 slot) {
        return logic.placement().placed(slot.field_7874);
    }

    /** The slot placement the tree was built against, keyed by the menu's slot indices. */
    @Incubating
    public final SlotPlacement placement() {
        return logic.placement();
    }

    /** Whether the inventory label is moved to where the panel places it. */
    @Incubating
    protected boolean labelsFollowPanel() {
        return false;
    }

    /** Whether the frame may paint the carried stack; not while it is over the panel's footprint. */
    public boolean drawsCarried() {
        return !logic.carriesOverFootprint();
    }

    /** Horizontal pixel offset for a slot's drawn position; none by default. */
    public float slotOffsetX(class_1735 slot) {
        return 0f;
    }

    /** The vertical counterpart of {@link #slotOffsetX}. */
    public float slotOffsetY(class_1735 slot) {
        return 0f;
    }

    /** The menu's left edge, centered on the screen. */
    protected int containerLeft() {
        return (field_22789 - field_2792) / 2;
    }

    /** The menu's top edge, centered on the screen. */
    protected int containerTop() {
        return (field_22790 - field_2779) / 2;
    }

    /** Build the tree once the frame's bounds are known. */
    protected abstract PanelComponent build(int left, int top);

    @Override
    protected void method_25426() {
        super.method_25426();
        // Overrides the superclass origin with the centered one before the host, the panel and the
        // cells read it.
        field_2776 = containerLeft();
        field_2800 = containerTop();
        host.init();
        panel = build(field_2776, field_2800);
        List<SlotLayout.Cell> cells = new ArrayList<>();
        // The cells take unshifted slot positions; the offsets only apply to hoveredCell.
        for (class_1735 slot : field_2797.field_7761)
            cells.add(new SlotLayout.Cell(slot.field_7874, field_2776 + slot.field_7873, field_2800 + slot.field_7872));
        logic.init(panel, cells,
                (int index) -> showsSlot((class_1735) field_2797.field_7761.get(index)),
                getClass().getName(),
                new Box("title", field_2776 + field_25267, field_2800 + field_25268, field_22793.method_27525(field_22785), 9));
        Box label = labelsFollowPanel() ? logic.inventoryLabel(panel) : null;
        if (label != null) {
            // Stored relative to the frame, because method_2388 draws labels in frame-relative
            // space.
            field_25269 = label.x() - field_2776;
            field_25270 = label.y() - field_2800;
        }
        // Snapshot taken after init; any widget added later counts as an addon for sweepAddons. It
        // is retaken each time init runs.
        ownWidgets = new ArrayList<>(method_25396());
    }

    private void sweepAddons() {
        // Equal child counts are taken to mean nothing was added, and the sweep is skipped.
        if (showsContainerAddons() || method_25396().size() == ownWidgets.size()) return;
        // Iterates over a copy because method_37066 removes from the list being walked.
        for (class_364 child : new ArrayList<>(method_25396())) {
            if (!ownWidgets.contains(child)) method_37066(child);
        }
    }

    private boolean handingBack;
    private List<class_364> ownWidgets = new ArrayList<>();

    @Override
    protected void method_2389(class_332 graphics, float partial, int mouseX, int mouseY) {
        // The panel is null until init has built it.
        if (panel != null) logic.drawBase(new GuiDraw(graphics), panel, mouseX, mouseY);
    }

    /** Renders the screen and its tooltip, then the panel's top layer. */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partial) {
        // Sweeping before the superclass render keeps addons from drawing even one frame.
        sweepAddons();
        super.method_25394(graphics, mouseX, mouseY, partial);
        method_2380(graphics, mouseX, mouseY);
        // Drawn after the tooltip, so the top layer paints over it.
        logic.drawTop(new GuiDraw(graphics), panel, mouseX, mouseY);
    }

    /** Draws the labels when enabled, then the panel overlay in screen coordinates. */
    @Override
    protected final void method_2388(class_332 graphics, int mouseX, int mouseY) {
        if (drawsLabels()) {
            int color = logic.labelColor(panel);
            graphics.method_51439(field_22793, field_22785, field_25267, field_25268, color, false);
            graphics.method_51439(field_22793, field_29347, field_25269, field_25270, color, false);
        }
        if (panel != null) {
            graphics.method_51448().method_22903();
            // Undoes the frame translation so the overlay draws in screen coordinates. The push
            // and pop keep this shift from leaking past this method.
            graphics.method_51448().method_46416(-field_2776, -field_2800, 0);
            logic.drawOverlay(new GuiDraw(graphics), panel, mouseX, mouseY);
            graphics.method_51448().method_22909();
        }
    }

    /** The container's whole frame. */
    protected Box containerBox() {
        return new Box("container", field_2776, field_2800, field_2792, field_2779);
    }

    /** The item the panel shows under the mouse, if any. */
    public ItemView itemUnderMouse() {
        return logic.itemUnderMouse(panel);
    }

    public List<Box> extraAreas() {
        return logic.extraAreas(panel);
    }

    public List<ItemDropTarget.Drop> dropTargets() {
        return logic.dropTargets(panel);
    }

    /** The panel gets the click before the slots. */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Short-circuits: a click the panel consumes never reaches the slots.
        return logic.mouseClicked(panel, mouseX, mouseY, button)
                || super.method_25402(mouseX, mouseY, button);
    }

    /** The panel gets the release before the slots. */
    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        return logic.mouseReleased(panel, mouseX, mouseY, button)
                || super.method_25406(mouseX, mouseY, button);
    }

    /** The panel decides whether a click counts as outside the container. */
    @Override
    protected boolean method_2381(double mouseX, double mouseY, int left, int top, int button) {
        // The superclass computes the default answer first, and the panel gets the final say.
        return logic.clickedOutside(panel, mouseX, mouseY, super.method_2381(mouseX, mouseY, left, top, button));
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dx, double dy) {
        return logic.mouseDragged(panel, mouseX, mouseY, button, dx, dy)
                || super.method_25403(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean method_25404(int key, int scancode, int modifiers) {
        // The hold key is only consulted when the panel did not take the key. It consumes the key
        // only if holdHotbar returns true; otherwise the key falls through to overKey.
        if (logic.keyPressed(panel, GameInput.stroke(key, scancode))
                || hotbarHoldKey() != null && hotbarHoldKey().method_1417(key, scancode)
                && logic.holdHotbar(panel, true))
            return true;
        // Both TO_VANILLA and CLOSE consume the key; every other result goes to the superclass.
        switch (MinuitMenuScreens.overKey(k -> k.method_1417(key, scancode), vanilla != null, closesOnMovement())) {
            case TO_VANILLA -> toVanilla();
            case CLOSE -> method_25419();
            default -> {
                return super.method_25404(key, scancode, modifiers);
            }
        }
        return true;
    }

    @Override
    public boolean method_16803(int key, int scancode, int modifiers) {
        // Mirrors the press handling, releasing the hold with false.
        return logic.keyReleased(panel, GameInput.stroke(key, scancode))
                || hotbarHoldKey() != null && hotbarHoldKey().method_1417(key, scancode)
                && logic.holdHotbar(panel, false)
                || super.method_16803(key, scancode, modifiers);
    }

    /** Typed characters go to the panel first. */
    @Override
    public boolean method_25400(char typed, int modifiers) {
        return logic.charTyped(panel, typed) || super.method_25400(typed, modifiers);
    }

    @Override
    protected void method_37432() {
        super.method_37432();
        logic.tick(panel);
        // Closing goes through method_25419, so an open overlay closes first.
        if (GamepadPoll.tick(host, panel)) method_25419();
    }

    @Override
    public void method_25419() {
        if (!logic.closeOverlay(panel)) super.method_25419();
    }

    /** While handing back to the vanilla screen, the vanilla removal is skipped. */
    @Override
    public void method_25432() {
        // Read and cleared up front, so one hand-back skips exactly one removal.
        boolean back = handingBack;
        handingBack = false;
        // The superclass removal also runs only when logic.removed returns true.
        if (logic.removed(panel) && !back) super.method_25432();
    }

    /**
     * Routes quick moves through the panel's targets when it has any, and lets the panel block
     * offhand swaps.
     */
    @Override
    protected void method_2383(class_1735 slot, int slotId, int button, class_1713 type) {
        int size = field_2797.field_7761.size();
        if (slot != null && type == class_1713.field_7794) {
            // A null result means the panel has no targets, and the move falls through to the
            // default handling.
            List<Integer> to = logic.quickTargets(slotId, size, this::playerSlot);
            if (to != null) {
                ContainerLogic.route(slotId, to, new ContainerLogic.QuickMove() {
                    @Override public boolean carrying() { return !MinuitContainerScreenBody.this.carried().method_7960(); }

                    @Override public boolean empty(int s) {
                        class_1735 t = (class_1735) field_2797.field_7761.get(s);
                        return !t.method_7681() && t.method_7680(MinuitContainerScreenBody.this.carried());
                    }

                    @Override public boolean merges(int s) {
                        class_1735 t = (class_1735) field_2797.field_7761.get(s);
                        return t.method_7681() && class_1703.method_7592(t, MinuitContainerScreenBody.this.carried(), true)
                                && t.method_7677().method_7947() < t.method_7676(MinuitContainerScreenBody.this.carried());
                    }

                    @Override public void click(int s) {
                        // Calls the superclass directly so these routed clicks do not re-enter
                        // this override.
                        MinuitContainerScreenBody.super.method_2383((class_1735) field_2797.field_7761.get(s), s, 0, class_1713.field_7790);
                    }
                });
                return;
            }
        }
        // Only this click type with button 40 is checked, and the panel may then drop the click.
        if (type == class_1713.field_7791 && button == 40 && logic.blocksOffhandSwap(size, this::playerSlot)) return;
        super.method_2383(slot, slotId, button, type);
    }

    private class_1799 carried() {
        return field_2797.method_34255();
    }

    /** The slot's player inventory index, or -1 for a container slot. */
    private int playerSlot(int index) {
        class_1735 slot = (class_1735) field_2797.field_7761.get(index);
        // Unlike MenuView.playerSlot, this does not cap the index at 36.
        return slot.field_7871 instanceof class_1661 ? slot.method_34266() : -1;
    }
}
