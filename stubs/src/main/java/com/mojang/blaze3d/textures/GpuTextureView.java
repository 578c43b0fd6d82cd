// Stand-in for the game (blaze3d): a view on an uploaded texture, named by its texture id.
package com.mojang.blaze3d.textures;

public final class GpuTextureView {
    private final String label;

    public GpuTextureView(String label) {
        this.label = label;
    }

    public String label() { return label; }

    @Override public String toString() { return label; }
}
