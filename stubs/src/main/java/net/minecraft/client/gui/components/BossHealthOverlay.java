// Stand-in for the game (client GUI): the boss bars shown at the top of the HUD.
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class BossHealthOverlay {
    /** The shown bars by id: their names. */
    private final Map<UUID, Component> events = new LinkedHashMap<>();

    public void add(UUID id, Component name) { events.put(id, name); }

    public void remove(UUID id) { events.remove(id); }

    public void reset() { events.clear(); }

    public void extractRenderState(GuiGraphicsExtractor graphics) {
        int y = 12;
        for (Component name : events.values()) {
            int x = graphics.guiWidth() / 2 - 91;
            // Each bar is a full fill in one fixed colour with no progress, unlike the game, which
            // fills its bar sprite to the boss's progress.
            graphics.fill(x, y, x + 182, y + 5, 0xFFE0409A);
            graphics.centeredText(net.minecraft.client.Minecraft.getInstance().font, name, graphics.guiWidth() / 2, y - 9, 0xFFFFFFFF);
            y += 19;
        }
    }
}
