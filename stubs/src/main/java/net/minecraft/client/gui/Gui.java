// Stand-in for the game (client GUI): the open screen, the HUD, the toasts and the chat.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

/**
 * What the game shows over the world. {@link #setScreen} is the one place screens change:
 * the old screen is removed, held keys are released, the new one is sized and built. With no
 * world loaded, closing every screen shows the title screen.
 */
public class Gui {
    private final Minecraft minecraft;
    public final Hud hud;
    private final ToastManager toastManager;
    private final ChatComponent chat = new ChatComponent();

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.hud = new Hud(minecraft);
        this.toastManager = new ToastManager(minecraft);
    }

    /** The open screen, or null while playing. */
    public Screen screen() {
        return minecraft.screen;
    }

    public ToastManager toastManager() {
        return toastManager;
    }

    public ChatComponent getChat() {
        return chat;
    }

    /** Opens a screen; null closes the open one (and shows the title screen when no world is loaded). */
    public void setScreen(Screen next) {
        Screen old = minecraft.screen;
        // Only the no-world case picks a screen here; the game's setScreen also opens the death
        // screen when null is passed while the player is dead.
        if (next == null && minecraft.level == null) next = new TitleScreen();
        minecraft.screen = next;
        if (old != null && old != next) {
            old.removed();
            // A screen that opened another while being removed wins.
            if (minecraft.screen != next) return;
        }
        if (next != null) {
            // A key held when a screen opens never reaches its mapping's release.
            KeyMapping.releaseAll();
            next.added();
            next.init(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }

    /** One client tick of the HUD, the open screen and the toasts. */
    public void tick() {
        Screen screen = minecraft.screen;
        if (screen != null) screen.tick();
        hud.tick();
        toastManager.update();
    }

    /**
     * One frame: the HUD while in a world, the open screen over it (at the mouse position), then
     * the toasts, each on its own layer.
     */
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        // The camera follows the camera entity before anything is drawn, as the world frame does.
        if (minecraft.level != null) minecraft.gameRenderer.setupCamera(delta.getGameTimeDeltaPartialTick(false));
        if (minecraft.level != null && minecraft.player != null) {
            hud.extractRenderState(graphics, delta);
        }
        Screen screen = minecraft.screen;
        if (screen != null) {
            graphics.nextStratum();
            int mouseX = (int) minecraft.mouseHandler.xpos();
            int mouseY = (int) minecraft.mouseHandler.ypos();
            screen.extractRenderStateWithTooltipAndSubtitles(graphics, mouseX, mouseY, delta.getGameTimeDeltaPartialTick(false));
        }
        graphics.nextStratum();
        toastManager.extractRenderState(graphics);
    }
}
