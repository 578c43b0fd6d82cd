// Stand-in for the game (blaze3d): a named render pipeline.
package com.mojang.blaze3d.pipeline;

public final class RenderPipeline {
    private final String location;

    public RenderPipeline(String location) {
        this.location = location;
    }

    /**
     * A plain string here, where the game's pipeline gives a resource location.
     */
    public String getLocation() { return location; }

    @Override public String toString() { return location; }
}
