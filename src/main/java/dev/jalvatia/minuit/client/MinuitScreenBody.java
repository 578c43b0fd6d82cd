package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.Slide;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.internal.HostState;
import dev.jalvatia.minuit.internal.ScreenLogic;
import dev.jalvatia.minuit.mixin.client.GuiSubtitlesAccessor;
import dev.jalvatia.minuit.port.mc.GameInput;
import dev.jalvatia.minuit.widget.ItemDropTarget;
import dev.jalvatia.minuit.widget.PanelComponent;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * The screen lifecycle of a Minuit screen whose contents are drawn by a panel; the behaviour itself
 * lives in {@link ScreenLogic}.
 */
abstract class MinuitScreenBody extends class_437 {

    protected PanelComponent panel;
    protected final ScreenHost host = new ScreenHost(this);

    final ScreenLogic logic;

    MinuitScreenBody(class_2561 title) {
        super(title);
        host.themeTab(this::showsThemeTab);
        logic = new ScreenLogic(host);
        // The callback runs only during method_25394, while frame is set.
        logic.subtitles(this::drawSubtitles);
    }

    void slideFrom(Slide from) { logic.slideFrom(from); }

    /** Whether the theme tab is shown. */
    protected boolean showsThemeTab() {
        return true;
    }

    /** Whether Minuit's background is drawn beneath this tree. */
    @Incubating
    protected boolean drawsBackground() {
        return true;
    }

    /** Whether the panel follows the game's GUI scale. */
    @Incubating
    protected boolean usesUiScale() {
        return true;
    }

    /** The current scale factor. */
    @Incubating
    protected float uiScale() {
        return logic.scale();
    }

    /** Converts a screen x coordinate to the panel's coordinates. */
    @Incubating
    protected double panelX(double gameX) {
        return logic.toPanel(panel, gameX, 0d)[0];
    }

    /** The vertical counterpart of {@link #panelX}. */
    @Incubating
    protected double panelY(double gameY) {
        return logic.toPanel(panel, 0d, gameY)[1];
    }

    /** Build the tree once the frame's bounds are known. */
    protected abstract PanelComponent build(int width, int height);

    /** Call from a control callback once the wider state it reads has changed. */
    protected final void rebuildPanel() {
        // Built against logical size, so it depends on the scale set in init.
        panel = build(logic.logical(field_22789), logic.logical(field_22790));
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        host.init();
        // The framebuffer size is recorded before the scale is set.
        HostState.framebuffer(field_22787.method_22683().method_4489(), field_22787.method_22683().method_4506());
        // Must come before build, since logical() depends on the scale set here.
        logic.scale(usesUiScale(), (int) field_22787.method_22683().method_4495(), field_22789, field_22790);
        panel = build(logic.logical(field_22789), logic.logical(field_22790));
    }

    private class_332 frame;

    /** Draws the panel; the graphics are kept for the subtitle callback while it runs. */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partial) {
        super.method_25394(graphics, mouseX, mouseY, partial);
        if (panel != null) {
            // Held only for the duration of the draw; drawSubtitles returns early outside it.
            frame = graphics;
            logic.draw(new GuiDraw(graphics), panel, mouseX, mouseY, drawsBackground() ? MinuitClient.background() : null, field_22789, field_22790);
            frame = null;
        }
    }

    /** Draws the game's subtitle overlay at the current depth, with an otherwise identity matrix. */
    private void drawSubtitles() {
        class_310 mc = field_22787;
        // Skipped outside a draw, without a player, or while mc.field_1690.field_1842 is set.
        if (frame == null || mc == null || mc.field_1724 == null || mc.field_1690.field_1842) return;
        class_332 g = frame;
        g.method_51452();
        // Only the current z translation is kept, so subtitles layer at the panel's depth without
        // its scale or x and y shift. The pop restores the full matrix.
        float depth = g.method_51448().method_23760().method_23761().m32();
        g.method_51448().method_22903();
        g.method_51448().method_23760().method_23761().identity().translate(0f, 0f, depth);
        ((GuiSubtitlesAccessor) mc.field_1705).minuit$subtitleOverlay().method_1957(g);
        g.method_51452();
        g.method_51448().method_22909();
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

    @Override
    public void method_25393() {
        super.method_25393();
        logic.tick(panel);
        if (GamepadPoll.tick(host, panel)) method_25419();
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        return logic.mouseClicked(panel, mouseX, mouseY, button)
                || super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // The panel's result is ignored, so the superclass always sees the release, unlike the
        // container screen.
        logic.mouseReleased(panel, mouseX, mouseY, button);
        return super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dx, double dy) {
        return logic.mouseDragged(panel, mouseX, mouseY, button, dx, dy)
                || super.method_25403(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean method_25404(int key, int scancode, int modifiers) {
        return logic.keyPressed(panel, GameInput.stroke(key, scancode)) || super.method_25404(key, scancode, modifiers);
    }

    @Override
    public boolean method_16803(int key, int scancode, int modifiers) {
        return logic.keyReleased(panel, GameInput.stroke(key, scancode)) || super.method_16803(key, scancode, modifiers);
    }

    @Override
    public boolean method_25400(char typed, int modifiers) {
        return logic.charTyped(panel, typed) || super.method_25400(typed, modifiers);
    }

    @Override
    public void method_25419() {
        // The panel may close an overlay or return to another screen instead of closing.
        if (!logic.closeOrReturn(panel, s -> class_310.method_1551().method_1507((class_437) s)))
            super.method_25419();
    }

    @Override
    public void method_25432() {
        // Runs before the superclass removal, and its result is ignored.
        logic.removed(panel);
        super.method_25432();
    }

    /** Whether the game pauses behind this screen. */
    protected boolean pauses() {
        return false;
    }

    @Override
    public boolean method_25421() {
        return pauses();
    }
}
