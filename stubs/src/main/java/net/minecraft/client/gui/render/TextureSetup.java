// Stand-in for the game (client GUI): the texture a GUI element samples, or none.
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

public record TextureSetup(GpuTextureView texture0, GpuSampler sampler0) {
    private static final TextureSetup NO_TEXTURE = new TextureSetup(null, null);

    public static TextureSetup noTexture() {
        return NO_TEXTURE;
    }

    public static TextureSetup singleTexture(GpuTextureView texture, GpuSampler sampler) {
        return new TextureSetup(texture, sampler);
    }
}
