// Stand-in for the game (client textures): a texture read from the resources under its id.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class ReloadableTexture extends AbstractTexture {
    private final Identifier resourceId;

    public ReloadableTexture(Identifier resourceId) {
        this.resourceId = resourceId;
    }

    public Identifier resourceId() {
        return resourceId;
    }
}
