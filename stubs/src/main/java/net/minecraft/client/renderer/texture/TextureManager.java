// Stand-in for the game (client textures): textures by id, registered or read on first use.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager implements AutoCloseable {
    private final Map<Identifier, AbstractTexture> byPath = new HashMap<>();

    /** Registers a texture under the id; one registered before is closed. */
    public void register(Identifier id, AbstractTexture texture) {
        texture.registered(id.toString());
        AbstractTexture old = byPath.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    /** The texture under the id; one not registered yet is read from the resources. */
    public AbstractTexture getTexture(Identifier id) {
        AbstractTexture known = byPath.get(id);
        if (known != null) return known;
        ReloadableTexture texture = new ReloadableTexture(id);
        register(id, texture);
        return texture;
    }

    /** Closes and forgets the texture under the id. */
    public void release(Identifier id) {
        AbstractTexture texture = byPath.remove(id);
        if (texture != null) texture.close();
    }

    /** Whether a texture is registered under the id. */
    public boolean has(Identifier id) {
        return byPath.containsKey(id);
    }

    @Override
    public void close() {
        byPath.values().forEach(AbstractTexture::close);
        byPath.clear();
    }
}
