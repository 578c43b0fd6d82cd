// Stand-in for the game (blaze3d): a texture sampler (nearest, clamped).
package com.mojang.blaze3d.textures;

public final class GpuSampler {
    public static final GpuSampler NEAREST_CLAMP = new GpuSampler();

    private GpuSampler() {}
}
