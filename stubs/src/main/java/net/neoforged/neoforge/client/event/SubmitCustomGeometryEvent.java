// Stand-in for NeoForge (loader): the level render's submit stage, where mods add their own world geometry.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.neoforged.bus.api.Event;

public class SubmitCustomGeometryEvent extends Event {
    private final PoseStack poseStack;
    private final SubmitNodeCollector collector;
    private final LevelRenderState levelRenderState;

    public SubmitCustomGeometryEvent(PoseStack poseStack, SubmitNodeCollector collector, LevelRenderState levelRenderState) {
        this.poseStack = poseStack;
        this.collector = collector;
        this.levelRenderState = levelRenderState;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public SubmitNodeCollector getSubmitNodeCollector() {
        return collector;
    }

    public LevelRenderState getLevelRenderState() {
        return levelRenderState;
    }
}
