// Stand-in for the game (client textures): an uploaded texture, seen through its view and sampler.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

public abstract class AbstractTexture implements AutoCloseable {
    protected GpuTextureView textureView;
    protected boolean closed;

    public GpuTextureView getTextureView() {
        if (textureView == null) throw new IllegalStateException("Texture view does not exist, can't get it before something initializes it");
        return textureView;
    }

    public GpuSampler getSampler() {
        return GpuSampler.NEAREST_CLAMP;
    }

    /** Names the texture's view after the id it is registered under. */
    void registered(String id) {
        if (textureView == null) textureView = new GpuTextureView(id);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
