// Stand-in for the game (client GUI): a screen with its title, size, widgets and input.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * A screen. {@link Minecraft#setScreen} sizes it through {@link #init(int, int)}, which builds its
 * widgets in {@link #init()}. Input goes to the widget under the mouse or the focused one; Escape
 * closes the screen. A frame is {@link #extractRenderStateWithTooltipAndSubtitles}: the
 * background, then {@link #extractRenderState}, then the queued tooltip.
 */
public abstract class Screen implements Renderable, GuiEventListener {
    public static final Identifier MENU_BACKGROUND = Identifier.withDefaultNamespace("textures/gui/menu_background.png");
    public static final Identifier INWORLD_MENU_BACKGROUND = Identifier.withDefaultNamespace("textures/gui/inworld_menu_background.png");

    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean isDragging;
    private boolean screenFocused;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    // ---- lifecycle ----

    /** Sizes the screen and builds its widgets again. */
    public final void init(int width, int height) {
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        setFocused((GuiEventListener) null);
        init();
    }

    public void resize(int width, int height) {
        init(width, height);
    }

    protected void init() {}

    public void added() {}

    public void removed() {}

    public void tick() {}

    public void onClose() {
        minecraft.setScreen(null);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public boolean isPauseScreen() {
        return true;
    }

    /** Whether the screen is drawn over the running game rather than as a menu. */
    public boolean isInGameUi() {
        return false;
    }

    // ---- widgets ----

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return addWidget(widget);
    }

    protected <T extends Renderable> T addRenderableOnly(T renderable) {
        renderables.add(renderable);
        return renderable;
    }

    protected <T extends GuiEventListener> T addWidget(T widget) {
        children.add(widget);
        return widget;
    }

    protected void removeWidget(GuiEventListener widget) {
        if (widget instanceof Renderable r) renderables.remove(r);
        children.remove(widget);
        if (focused == widget) focused = null;
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }

    public List<? extends GuiEventListener> children() {
        return children;
    }

    public GuiEventListener getFocused() {
        return focused;
    }

    public void setFocused(GuiEventListener listener) {
        if (focused != null && focused != listener) focused.setFocused(false);
        if (listener != null) listener.setFocused(true);
        focused = listener;
    }

    @Override
    public void setFocused(boolean focused) {
        this.screenFocused = focused;
    }

    @Override
    public boolean isFocused() {
        return screenFocused;
    }

    public boolean isDragging() { return isDragging; }

    public void setDragging(boolean dragging) { isDragging = dragging; }

    // ---- drawing ----

    /** One frame of the screen: background, contents and widgets, then the queued tooltip. */
    public void extractRenderStateWithTooltipAndSubtitles(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        graphics.nextStratum();
        extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.extractDeferredElements();
    }

    /** The widgets. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : List.copyOf(renderables)) renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /** Over the game the dimmed world; as a menu the panorama (with no world), blur and the menu backdrop. */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (isInGameUi()) {
            extractTransparentBackground(graphics);
            return;
        }
        if (minecraft.level == null) extractPanorama(graphics, partialTick);
        extractBlurredBackground(graphics);
        extractMenuBackground(graphics);
    }

    public void extractTransparentBackground(GuiGraphicsExtractor graphics) {
        graphics.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010);
    }

    protected void extractPanorama(GuiGraphicsExtractor graphics, float partialTick) {
        graphics.panorama();
    }

    protected void extractBlurredBackground(GuiGraphicsExtractor graphics) {
        graphics.blurBeforeThisStratum();
    }

    protected void extractMenuBackground(GuiGraphicsExtractor graphics) {
        graphics.blit(RenderPipelines.GUI_TEXTURED, minecraft.level == null ? MENU_BACKGROUND : INWORLD_MENU_BACKGROUND,
                0, 0, 0.0F, 0.0F, width, height, 32, 32);
    }

    /** An item's tooltip lines for the local player, in the normal (not advanced) form. */
    public static List<Component> getTooltipFromItem(Minecraft minecraft, ItemStack stack) {
        // Always the normal form with an empty context here; the game uses the level's context and
        // the advanced form when advanced tooltips are turned on.
        return stack.getTooltipLines(Item.TooltipContext.EMPTY, minecraft.player, TooltipFlag.NORMAL);
    }

    // ---- input ----

    @Override
    public void mouseMoved(double x, double y) {
        for (GuiEventListener child : List.copyOf(children)) child.mouseMoved(x, y);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.mouseClicked(event, doubleClick)) {
                setFocused(child);
                // Dragging here starts on button 1, the right button; the game starts it on button
                // 0, the left, and its release and drag handlers check button 0 too.
                if (event.button() == 1) setDragging(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 1 && isDragging()) {
            setDragging(false);
            if (focused != null) return focused.mouseReleased(event);
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return focused != null && isDragging() && event.button() == 1 && focused.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        for (GuiEventListener child : List.copyOf(children)) {
            // Each child under the mouse is tried in turn here; the game offers the scroll only to
            // the first child under the mouse.
            if (child.isMouseOver(x, y) && child.mouseScrolled(x, y, scrollX, scrollY)) return true;
        }
        return false;
    }

    /** Escape closes the screen; other keys go to the focused widget. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == com.mojang.blaze3d.platform.InputConstants.KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // No focus movement here; in the game, when the focused widget does not take the key, Tab
        // and the arrow keys move focus between widgets.
        return focused != null && focused.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        return focused != null && focused.keyReleased(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return focused != null && focused.charTyped(event);
    }

    @Override
    public boolean isMouseOver(double x, double y) {
        return true;
    }

    @Override
    public String toString() {
        return getClass().getName() + " \"" + title.getString() + "\"";
    }
}
