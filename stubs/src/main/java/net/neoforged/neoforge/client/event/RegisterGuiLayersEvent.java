// Stand-in for NeoForge (loader): mods place their HUD layers among the game's (mod bus).
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    /** A layer in drawing order; the game's own layers have no mod drawing (null). */
    public record Entry(Identifier id, GuiLayer layer) {}

    private final List<Entry> entries = new ArrayList<>();

    public RegisterGuiLayersEvent() {
        // Starts from the five ids in VanillaGuiLayers.ORDER only; the game's real layer list is
        // longer.
        for (Identifier id : VanillaGuiLayers.ORDER) entries.add(new Entry(id, null));
    }

    /** Adds a layer drawn just before another. */
    public void registerBelow(Identifier other, Identifier id, GuiLayer layer) {
        entries.add(indexOf(other), new Entry(id, layer));
    }

    /** Adds a layer drawn just after another. */
    public void registerAbove(Identifier other, Identifier id, GuiLayer layer) {
        entries.add(indexOf(other) + 1, new Entry(id, layer));
    }

    public void registerAboveAll(Identifier id, GuiLayer layer) {
        entries.add(new Entry(id, layer));
    }

    private int indexOf(Identifier id) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).id().equals(id)) return i;
        }
        throw new IllegalArgumentException("no layer " + id);
    }

    public List<Entry> entries() {
        return List.copyOf(entries);
    }
}
