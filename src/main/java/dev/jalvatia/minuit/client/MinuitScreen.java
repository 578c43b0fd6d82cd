package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.Slide;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.internal.HostState;
import dev.jalvatia.minuit.internal.ScreenLogic;
import dev.jalvatia.minuit.internal.ScreenSlot;
import dev.jalvatia.minuit.internal.port.Platform;
import dev.jalvatia.minuit.port.mc.GameScreens;
import dev.jalvatia.minuit.widget.ItemDropTarget;
import dev.jalvatia.minuit.widget.PanelComponent;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A game screen that shows a Minuit panel. The panel is built at the logical size
 * and gets the screen's input, ticks and drawing.
 */
public abstract class MinuitScreen extends Screen {

    /**
     * The host is created before the constructor body runs. It is handed a method reference, so a
     * subclass override of showsThemeTab is read when the tab is drawn, not during construction.
     */
    protected final ScreenHost host = new ScreenHost(this);
    private final ScreenLogic logic;
    protected PanelComponent panel;

    /** The screen to return to when this one closes. */
    public MinuitScreen parent(Screen parent) {
        logic.parent = parent;
        return this;
    }

    protected MinuitScreen(Component title) {
        super(title);
        host.themeTab(this::showsThemeTab);
        // ScreenLogic takes the host, so it must be created after the host is configured.
        this.logic = new ScreenLogic(host);
        logic.subtitles(GameScreens::extractDeferredSubtitles);
    }

    protected MinuitScreen(String titleKey) {
        super(Component.translatable(titleKey));
        host.themeTab(this::showsThemeTab);
        this.logic = new ScreenLogic(host);
        logic.subtitles(GameScreens::extractDeferredSubtitles);
    }

    /** Translations in the game's current language. */
    protected static Words words() {
        return I18n::get;
    }

    /** Runs the task on the game thread. */
    protected static void onGameThread(Runnable task) {
        Platform.screens().onGameThread(task);
    }

    /** Opens a screen; null closes the current one. */
    public static void show(@Nullable Screen screen) {
        GameScreens.show(screen);
    }

    /** Opens a screen; a Minuit screen slides in with the given slide. */
    public static void show(Screen screen, Slide from) {
        if (screen instanceof MinuitScreen next) {
            // The slide is set before the screen is shown, so it is in place when the screen
            // opens. Screens that are not Minuit screens open without a slide.
            next.logic.slideFrom(from);
        }
        show(screen);
    }

    /** Whether the game runs a singleplayer world. */
    protected static boolean singleplayer() {
        return Platform.screens().singleplayer();
    }

    /** Whether the theme tab shows on this screen. */
    protected boolean showsThemeTab() {
        return true;
    }

    /** Whether the screen draws its backdrop. */
    @Incubating
    protected boolean drawsBackground() {
        return true;
    }

    // ---- UI scale ----

    /** Whether the panel follows the UI scale. */
    @Incubating
    protected boolean usesUiScale() {
        return true;
    }

    /** The current drawing scale. */
    @Incubating
    protected float uiScale() {
        return logic.scale();
    }

    /** A game x in panel units. */
    @Incubating
    protected double panelX(double gameX) {
        // Only the x of the converted point is used, so the y passed in does not matter.
        return logic.toPanel(panel, gameX, 0)[0];
    }

    /** A game y in panel units. */
    @Incubating
    protected double panelY(double gameY) {
        return logic.toPanel(panel, 0, gameY)[1];
    }

    // ---- lifecycle ----

    /** Builds the panel for the given logical size. */
    protected abstract PanelComponent build(int logicalWidth, int logicalHeight);

    /** Builds the panel again at the current logical size. */
    protected final void rebuildPanel() {
        // This uses the width, height and scale from the last init. Calling it before init builds
        // at a scale that has not been set.
        panel = build(logic.logical(width), logic.logical(height));
    }

    @Override
    protected void init() {
        super.init();
        host.init();
        // The framebuffer size and scale must be recorded before the panel is built, because the
        // logical size depends on the scale.
        HostState.framebuffer(minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight());
        logic.scale(usesUiScale(), minecraft.getWindow().getGuiScale(), width, height);
        // built once the scale is known, so the logical size is right
        panel = build(logic.logical(width), logic.logical(height));
    }

    @Override
    public boolean isInGameUi() {
        // A panel that owns its backdrop makes the screen count as in-game UI whatever the
        // superclass says.
        return ScreenLogic.ownsBackdrop(panel) || super.isInGameUi();
    }

    @Override
    public void extractTransparentBackground(GuiGraphicsExtractor graphics) {
        ScreenLogic.gameBackdrop(new GuiDraw(graphics), panel, minecraft.level != null,
                () -> super.extractTransparentBackground(graphics), width, height);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!drawsBackground()) {
            return;
        }
        // A panel that does not own its backdrop gets the game's own backdrop. An owning panel
        // gets the panorama only when there is no world, and blur only when it keeps it.
        if (!ScreenLogic.ownsBackdrop(panel)) {
            if (isInGameUi()) {
                super.extractBackground(graphics, mouseX, mouseY, partialTick);
            } else {
                ScreenLogic.gameMenuBackdrop(new GuiDraw(graphics), panel, minecraft.level != null,
                        () -> super.extractBackground(graphics, mouseX, mouseY, partialTick),
                        GameScreens::extractDeferredSubtitles, width, height);
            }
            return;
        }
        if (minecraft.level == null) {
            extractPanorama(graphics, partialTick);
        }
        if (ScreenLogic.keepsBlur(panel)) {
            extractBlurredBackground(graphics);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // The panel is null until init, so nothing is drawn before then.
        if (panel != null) {
            logic.draw(new GuiDraw(graphics), panel, mouseX, mouseY,
                    drawsBackground() ? MinuitClient.background() : null, width, height);
        }
    }

    public ItemView itemUnderMouse() {
        return logic.itemUnderMouse(panel);
    }

    /** The panel's extra areas. */
    public java.util.List<dev.jalvatia.minuit.Box> extraAreas() {
        return logic.extraAreas(panel);
    }

    /** The panel's item drop targets. */
    public java.util.List<dev.jalvatia.minuit.widget.ItemDropTarget.Drop> dropTargets() {
        return logic.dropTargets(panel);
    }

    @Override
    public void tick() {
        super.tick();
        logic.tick(panel);
        // Returning true from the gamepad poll closes the screen.
        if (GamepadPoll.tick(host, panel)) {
            onClose();
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The panel sees each event first. The superclass only sees events the panel leaves
        // unhandled.
        return logic.mouseClicked(panel, event.x(), event.y(), event.button()) || super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Releases always reach the superclass as well, so a drag it started can end.
        logic.mouseReleased(panel, event.x(), event.y(), event.button());
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return logic.mouseDragged(panel, event.x(), event.y(), event.button(), dragX, dragY) || super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return logic.mouseScrolled(panel, mouseX, mouseY, scrollY) || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return logic.keyPressed(panel, Platform.screens().stroke(event)) || super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        return logic.keyReleased(panel, Platform.screens().stroke(event)) || super.keyReleased(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return logic.charTyped(panel, event.codepoint()) || super.charTyped(event);
    }

    @Override
    public void onClose() {
        // The logic may return to the parent screen. The default close runs only when it does not.
        if (!logic.closeOrReturn(panel, s -> show((Screen) s))) {
            super.onClose();
        }
    }

    @Override
    public void removed() {
        // The panel is told it is removed before the superclass is.
        logic.removed(panel);
        super.removed();
    }

    public boolean isPauseScreen() {
        return pauses();
    }

    /** Whether this screen pauses the game; off by default. */
    protected boolean pauses() {
        return false;
    }

    /** A page that can be compared and refreshed in place. */
    public interface Refreshable<P> extends ScreenSlot.Page<P> {
        boolean isSame(P page);
        void refresh(P page);
    }

    /** Holds the open screen for a page. */
    public static final class Open<P, S extends Refreshable<P>> extends ScreenSlot<P, S> {
        @Override public void set(S opened) { super.set(opened); }
        @Override public void clear(S closing) { super.clear(closing); }
        @Override public S get() { return super.get(); }
        @Override public S showing(P page) { return super.showing(page); }
    }
}
