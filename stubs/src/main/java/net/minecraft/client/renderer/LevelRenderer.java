// Stand-in for the game (client renderer): the level's submit stage: the entities, the block-breaking overlays, the loaders' world surfaces.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class LevelRenderer {
    private final Minecraft minecraft;

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * Submits one level frame seen from the state's camera: every entity but the camera entity (as
     * its hitbox), then the block-breaking overlays, then what the loader's level-render event adds.
     */
    public void submitLevel(PoseStack pose, SubmitNodeCollector collector, LevelRenderState state, float partialTick) {
        ClientLevel level = minecraft.level;
        if (level == null) return;
        Vec3 camera = state.cameraRenderState.pos;
        for (Entity entity : level.getAllEntities()) {
            // Always skipped here, unlike the game, which still draws the camera entity when seen
            // from third person.
            if (entity == minecraft.getCameraEntity()) continue;
            EntityRenderState entityState = minecraft.getEntityRenderDispatcher().getRenderer(entity).createRenderState(entity, partialTick);
            minecraft.getEntityRenderDispatcher().submit(entityState, state.cameraRenderState,
                    entityState.x - camera.x, entityState.y - camera.y, entityState.z - camera.z, pose, collector);
        }
        submitBlockDestroyAnimation(pose, collector, state);
        standin.LoaderMode mode = standin.Launch.mode();
        if (mode != null) mode.renderLevel(pose, collector, state);
    }

    /** The cracks on blocks being broken: no block is being broken in this host. */
    private void submitBlockDestroyAnimation(PoseStack pose, SubmitNodeCollector collector, LevelRenderState state) {}
}
