// Stand-in for the game (client textures): a sprite atlas; every sprite name resolves to its texture.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureAtlas extends AbstractTexture {
    private final Identifier location;
    private final Map<Identifier, TextureAtlasSprite> sprites = new HashMap<>();

    public TextureAtlas(Identifier location) {
        this.location = location;
    }

    public Identifier location() {
        return location;
    }

    public TextureAtlasSprite getSprite(Identifier name) {
        // The missing sprite never comes back here, while the game returns it for a name the atlas
        // lacks.
        return sprites.computeIfAbsent(name, n -> new TextureAtlasSprite(location, n));
    }
}
