// Stand-in for NeoForge (loader): mods add their key mappings and categories to the game's options (mod bus).
package net.neoforged.neoforge.client.event;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> mappings;
    private final List<KeyMapping.Category> categories;

    /** Registered mappings and categories are added to these lists. */
    public RegisterKeyMappingsEvent(List<KeyMapping> mappings, List<KeyMapping.Category> categories) {
        this.mappings = mappings;
        this.categories = categories;
    }

    public void registerCategory(KeyMapping.Category category) {
        if (categories.contains(category)) throw new IllegalArgumentException("category already registered: " + category);
        categories.add(category);
    }

    public void register(KeyMapping mapping) {
        mappings.add(mapping);
    }
}
