// Stand-in for Fabric API: the HUD layer order; the game's layers are anchors, mods' elements sit around them.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    /** Layer ids in drawing order; the game's own layers map to null (the game draws them). */
    private static final List<Identifier> ORDER = new ArrayList<>(List.of(VanillaHudElements.CHAT));
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {}

    public static void attachElementBefore(Identifier beforeThis, Identifier id, HudElement element) {
        int at = ORDER.indexOf(beforeThis);
        if (at < 0) {
            throw new IllegalArgumentException("no HUD layer " + beforeThis);
        }
        if (ORDER.contains(id)) {
            throw new IllegalArgumentException("HUD layer " + id + " already registered");
        }
        ORDER.add(at, id);
        ELEMENTS.put(id, element);
    }

    /** The mods' elements in drawing order (read by the stand-in launcher). */
    public static Map<Identifier, HudElement> elements() {
        Map<Identifier, HudElement> ordered = new LinkedHashMap<>();
        for (Identifier id : ORDER) {
            if (ELEMENTS.containsKey(id)) {
                ordered.put(id, ELEMENTS.get(id));
            }
        }
        return ordered;
    }
}
