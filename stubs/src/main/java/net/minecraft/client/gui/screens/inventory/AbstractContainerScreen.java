// Stand-in for the game (client GUI): a screen over a container menu, with its slots, labels and carried item.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * A frame: background (the dimmed world), then {@link #extractContents} (the container's
 * background, every slot through {@link #extractSlot}, the labels through {@link #extractLabels},
 * the hover highlight, the carried item), then the hovered slot's tooltip ({@link #extractTooltip}).
 * Mouse buttons are SDL buttons: left 1 picks up, right 3 splits, shift-left quick-moves.
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    public static final Identifier INVENTORY_LOCATION = Identifier.withDefaultNamespace("textures/gui/container/inventory.png");
    private static final Identifier SLOT_HIGHLIGHT_BACK = Identifier.withDefaultNamespace("container/slot_highlight_back");
    private static final Identifier SLOT_HIGHLIGHT_FRONT = Identifier.withDefaultNamespace("container/slot_highlight_front");

    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int titleLabelX;
    protected int titleLabelY;
    protected int inventoryLabelX;
    protected int inventoryLabelY;
    protected final T menu;
    protected final Component playerInventoryTitle;
    protected Slot hoveredSlot;
    protected int leftPos;
    protected int topPos;

    public AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        this(menu, inventory, title, 176, 166);
    }

    public AbstractContainerScreen(T menu, Inventory inventory, Component title, int imageWidth, int imageHeight) {
        super(title);
        this.menu = menu;
        this.playerInventoryTitle = Component.translatable("container.inventory");
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.titleLabelX = 8;
        this.titleLabelY = 6;
        this.inventoryLabelX = 8;
        this.inventoryLabelY = imageHeight - 94;
    }

    @Override
    public T getMenu() {
        return menu;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // ---- drawing ----

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractContents(graphics, mouseX, mouseY, partialTick);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        extractCarriedItem(graphics, mouseX, mouseY);
        extractTooltip(graphics, mouseX, mouseY);
    }

    /** The container's art, its slots and labels, and the hover highlight. */
    public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        hoveredSlot = getHoveredSlot(mouseX, mouseY);
        extractBg(graphics, partialTick, mouseX, mouseY);
        graphics.pose().pushMatrix();
        graphics.pose().translate(leftPos, topPos);
        extractSlotHighlightBack(graphics);
        for (Slot slot : menu.slots) {
            if (slot.isActive()) extractSlot(graphics, slot, mouseX, mouseY);
        }
        extractSlotHighlightFront(graphics);
        extractLabels(graphics, mouseX, mouseY);
        graphics.pose().popMatrix();
    }

    /** The container's background art. */
    protected void extractBg(GuiGraphicsExtractor graphics, float partialTick, int mouseX, int mouseY) {
        // Draws the survival inventory art by default, unlike the game, where this method is
        // abstract and every container screen supplies its own background.
        graphics.blit(RenderPipelines.GUI_TEXTURED, INVENTORY_LOCATION, leftPos, topPos, 0.0F, 0.0F,
                imageWidth, imageHeight, 256, 256);
    }

    protected void extractSlotHighlightBack(GuiGraphicsExtractor graphics) {
        if (hoveredSlot != null && hoveredSlot.isActive()) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, SLOT_HIGHLIGHT_BACK, hoveredSlot.x - 4, hoveredSlot.y - 4, 24, 24);
        }
    }

    protected void extractSlotHighlightFront(GuiGraphicsExtractor graphics) {
        if (hoveredSlot != null && hoveredSlot.isActive()) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, SLOT_HIGHLIGHT_FRONT, hoveredSlot.x - 4, hoveredSlot.y - 4, 24, 24);
        }
    }

    /** One slot: its item, or its empty-slot icon when it holds none. */
    protected void extractSlot(GuiGraphicsExtractor graphics, Slot slot, int mouseX, int mouseY) {
        ItemStack stack = slot.getItem();
        if (stack.isEmpty()) {
            Identifier icon = slot.getNoItemIcon();
            if (icon != null) graphics.blitSprite(RenderPipelines.GUI_TEXTURED, icon, slot.x, slot.y, 16, 16);
            return;
        }
        graphics.item(stack, slot.x, slot.y);
        graphics.itemDecorations(font, stack, slot.x, slot.y);
    }

    /** The title and the inventory label. */
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, titleLabelX, titleLabelY, 0xFF404040, false);
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
    }

    /** The stack carried on the cursor. */
    public void extractCarriedItem(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        ItemStack carried = menu.getCarried();
        if (carried.isEmpty()) return;
        graphics.nextStratum();
        graphics.item(carried, mouseX - 8, mouseY - 8);
        graphics.itemDecorations(font, carried, mouseX - 8, mouseY - 8);
    }

    /** The hovered slot's item tooltip, when nothing is carried. */
    protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (menu.getCarried().isEmpty() && hoveredSlot != null && hoveredSlot.hasItem()) {
            graphics.setTooltipForNextFrame(font, hoveredSlot.getItem(), mouseX, mouseY);
        }
    }

    // ---- slots under the mouse ----

    protected Slot getHoveredSlot(double mouseX, double mouseY) {
        for (Slot slot : menu.slots) {
            if (slot.isActive() && isHovering(slot, mouseX, mouseY)) return slot;
        }
        return null;
    }

    private boolean isHovering(Slot slot, double mouseX, double mouseY) {
        return isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY);
    }

    protected boolean isHovering(int x, int y, int w, int h, double mouseX, double mouseY) {
        double mx = mouseX - leftPos;
        double my = mouseY - topPos;
        return mx >= x - 1 && mx < x + w + 1 && my >= y - 1 && my < y + h + 1;
    }

    protected boolean hasClickedOutside(double mouseX, double mouseY, int leftPos, int topPos) {
        return mouseX < leftPos || mouseY < topPos || mouseX >= leftPos + imageWidth || mouseY >= topPos + imageHeight;
    }

    // ---- input ----

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The double-click flag is ignored here, unlike the game, which gathers matching items
        // into the carried stack on a double click.
        if (super.mouseClicked(event, doubleClick)) return true;
        // Buttons here arrive in SDL numbering and are mapped to the menu's 0 left, 1 right and 2
        // middle, whereas the game's events already carry the GLFW numbers 0, 1 and 2.
        int button = switch (event.button()) {
            case 1 -> 0;
            case 3 -> 1;
            case 2 -> 2;
            default -> -1;
        };
        if (button < 0) return false;
        Slot slot = getHoveredSlot(event.x(), event.y());
        if (slot != null) {
            slotClicked(slot, slot.index, button, event.hasShiftDown() && button == 0 ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP);
            return true;
        }
        if (hasClickedOutside(event.x(), event.y(), leftPos, topPos)) {
            slotClicked(null, AbstractContainerMenu.SLOT_CLICKED_OUTSIDE, button, ContainerInput.THROW);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Only passes the release on, unlike the game, which finishes spreading a carried stack
        // over the slots dragged across.
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return super.mouseDragged(event, dragX, dragY);
    }

    /** Escape or the inventory key closes; a number key swaps the hovered slot with that hotbar slot. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (super.keyPressed(event)) return true;
        if (minecraft.options.keyInventory.matches(event)) {
            onClose();
            return true;
        }
        // Swaps run here even while an item is carried, unlike the game, which swaps only with an
        // empty cursor.
        if (hoveredSlot != null && minecraft.options.keySwapOffhand.matches(event)) {
            slotClicked(hoveredSlot, hoveredSlot.index, 40, ContainerInput.SWAP);
            return true;
        }
        for (int i = 0; i < 9; i++) {
            if (hoveredSlot != null && minecraft.options.keyHotbarSlots[i].matches(event)) {
                slotClicked(hoveredSlot, hoveredSlot.index, i, ContainerInput.SWAP);
                return true;
            }
        }
        // The drop key is not handled here, unlike the game, where it throws the hovered slot's
        // item.
        return false;
    }

    /** A click on a slot (null with the outside id), played on the menu by the game mode. */
    protected void slotClicked(Slot slot, int slotId, int mouseButton, ContainerInput input) {
        if (slot != null) slotId = slot.index;
        minecraft.gameMode.handleContainerInput(menu.containerId, slotId, mouseButton, input, minecraft.player);
    }

    @Override
    public void tick() {
        super.tick();
        if (minecraft.player != null && minecraft.player.isAlive() && !minecraft.player.isRemoved()) containerTick();
        else if (minecraft.player != null) minecraft.player.closeContainer();
    }

    protected void containerTick() {}

    @Override
    public void onClose() {
        if (minecraft.player != null) minecraft.player.closeContainer();
        super.onClose();
    }

    @Override
    public void removed() {
        if (minecraft.player != null) menu.removed(minecraft.player);
    }
}
