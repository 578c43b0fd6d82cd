// Stand-in for the game (client): the mouse: its position in GUI pixels, buttons and wheel.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

/** Positions are GUI-scaled. With a screen open input goes to it; otherwise to the key mappings and the hotbar. */
public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private int activeButton = -1;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() { return xpos; }
    public double ypos() { return ypos; }

    /** The mouse moved to (x, y); a held button drags. */
    public void onMove(long window, double x, double y) {
        double dx = x - xpos;
        double dy = y - ypos;
        xpos = x;
        ypos = y;
        Screen screen = minecraft.screen;
        // With no screen open a move only updates the position; the game turns the player's view
        // instead while the mouse is grabbed.
        if (screen == null) return;
        screen.mouseMoved(x, y);
        if (activeButton != -1) screen.mouseDragged(new MouseButtonEvent(x, y, new MouseButtonInfo(activeButton, 0)), dx, dy);
    }

    /** A button went down (action 1) or up (action 0) at the current position. */
    public void onButton(long window, MouseButtonInfo button, int action) {
        boolean down = action == 1;
        Screen screen = minecraft.screen;
        MouseButtonEvent event = new MouseButtonEvent(xpos, ypos, button);
        if (screen != null) {
            if (down) {
                activeButton = button.button();
                screen.mouseClicked(event, false);
            } else {
                activeButton = -1;
                screen.mouseReleased(event);
            }
            return;
        }
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button.button());
        KeyMapping.set(key, down);
        if (down) KeyMapping.click(key);
    }

    /** The wheel turned: the open screen scrolls, else the hotbar selection moves. */
    public void onScroll(long window, double dx, double dy) {
        Screen screen = minecraft.screen;
        if (screen != null) {
            screen.mouseScrolled(xpos, ypos, dx, dy);
            return;
        }
        if (minecraft.player != null && dy != 0) {
            // One slot per event, by the sign of dy; the game first adds up scroll amounts scaled
            // by its sensitivity option.
            int slot = minecraft.player.getInventory().getSelectedSlot() - (int) Math.signum(dy);
            minecraft.player.getInventory().setSelectedSlot(Math.floorMod(slot, 9));
        }
    }
}
