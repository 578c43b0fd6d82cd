// Stand-in for the game (client GUI): the chat box and its size options.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    /** The chat width for a width option from 0 to 1: 40 to 320 pixels. */
    public static int getWidth(double option) {
        return (int) Math.floor(option * 280.0 + 40.0);
    }

    /** The chat height for a height option from 0 to 1: 20 to 180 pixels. */
    public static int getHeight(double option) {
        return (int) Math.floor(option * 160.0 + 20.0);
    }

    public void addMessage(Component message) {
        messages.add(0, message);
    }

    public List<Component> messages() {
        return List.copyOf(messages);
    }

    /**
     * The history flag is ignored in this stub; in the game, true also clears the list of messages
     * the player has sent.
     */
    public void clearMessages(boolean history) {
        messages.clear();
    }

    /** The last ten lines above the hotbar. */
    public void extractRenderState(GuiGraphicsExtractor graphics, net.minecraft.client.gui.Font font) {
        int y = graphics.guiHeight() - 40;
        for (int i = 0; i < Math.min(10, messages.size()); i++) {
            y -= 9;
            graphics.fill(0, y, 324, y + 9, 0x80000000);
            graphics.text(font, messages.get(i), 4, y + 1, 0xFFFFFFFF, true);
        }
    }
}
