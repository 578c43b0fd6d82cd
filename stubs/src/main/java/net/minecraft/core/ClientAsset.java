// Stand-in for the game (Minecraft): an asset the client loads, such as a skin texture.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public final class ClientAsset {
    private ClientAsset() {}

    /** A texture: its asset id and its file under textures/. */
    public interface Texture {
        Identifier id();

        Identifier texturePath();
    }

    /** A texture shipped in the resources: {@code ns:path} is read from {@code ns:textures/path.png}. */
    public record ResourceTexture(Identifier id, Identifier texturePath) implements Texture {
        public ResourceTexture(Identifier id) {
            this(id, id.withPath(p -> "textures/" + p + ".png"));
        }
    }
}
