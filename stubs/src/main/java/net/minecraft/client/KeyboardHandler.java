// Stand-in for the game (client): keyboard input: to the open screen, else to the key mappings; the clipboard.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

public class KeyboardHandler {
    public static final int RELEASE = 0;
    public static final int PRESS = 1;
    public static final int REPEAT = 2;

    private final Minecraft minecraft;
    private final Set<Integer> held = new HashSet<>();
    /**
     * The clipboard is only this in-memory string here, starting empty; the game reads and writes
     * the system clipboard through the window.
     */
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * A key went down (PRESS, REPEAT) or up (RELEASE). With a screen open the screen gets it (and
     * Escape closes it); otherwise the key's mappings are set and, on a press, clicked.
     */
    public void keyPress(long window, int action, KeyEvent event) {
        if (action == RELEASE) held.remove(event.key());
        else held.add(event.key());
        Screen screen = minecraft.screen;
        InputConstants.Key key = InputConstants.Type.KEYBOARD.getOrCreate(event.key());
        if (screen != null) {
            if (action == RELEASE) screen.keyReleased(event);
            else screen.keyPressed(event);
            return;
        }
        if (action == RELEASE) {
            KeyMapping.set(key, false);
            return;
        }
        KeyMapping.set(key, true);
        if (action == PRESS) KeyMapping.click(key);
        if (event.key() == InputConstants.KEY_ESCAPE && action == PRESS) minecraft.pauseGame(false);
        if (event.key() == 58 && action == PRESS) minecraft.options.hideGui = !minecraft.options.hideGui;
    }

    /** A typed character, for the open screen. */
    public void charTyped(long window, CharacterEvent event) {
        if (minecraft.screen != null) minecraft.screen.charTyped(event);
    }

    /** Whether the key (an SDL scancode) is held down. */
    public boolean isDown(int key) {
        return held.contains(key);
    }

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text == null ? "" : text;
    }
}
