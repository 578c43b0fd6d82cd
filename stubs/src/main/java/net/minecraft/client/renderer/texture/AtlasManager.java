// Stand-in for the game (client textures): the game's sprite atlases by id.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class AtlasManager {
    private final Map<Identifier, TextureAtlas> atlases = new LinkedHashMap<>();

    public AtlasManager() {
        // Only these seven atlases exist, so other game atlases, such as signs, throw here.
        for (String name : new String[] {"blocks", "items", "gui", "particles", "mob_effects", "map_decorations", "paintings"}) {
            Identifier id = Identifier.withDefaultNamespace(name);
            atlases.put(id, new TextureAtlas(id));
        }
    }

    public TextureAtlas getAtlasOrThrow(Identifier id) {
        TextureAtlas atlas = atlases.get(id);
        if (atlas == null) throw new IllegalArgumentException("Invalid atlas id: " + id);
        return atlas;
    }
}
