// Stand-in for Fabric API: mods' key mappings, added to the game's list by the stand-in launcher.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> MAPPINGS = new ArrayList<>();

    private KeyMappingHelper() {}

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        for (KeyMapping known : MAPPINGS) {
            if (known.getName().equals(mapping.getName())) {
                throw new IllegalArgumentException("key mapping " + mapping.getName() + " registered twice");
            }
        }
        MAPPINGS.add(mapping);
        return mapping;
    }

    /** Every registered mapping, in order (read by the stand-in launcher). */
    public static List<KeyMapping> mappings() {
        return Collections.unmodifiableList(MAPPINGS);
    }
}
