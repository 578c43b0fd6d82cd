// Stand-in for the game (client renderer): finds an entity's renderer and submits entities.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class EntityRenderDispatcher {
    private final EntityRenderer<Entity, EntityRenderState> plain = new EntityRenderer<>() {
        @Override
        public EntityRenderState createRenderState() {
            return new EntityRenderState();
        }
    };

    private final EntityRenderer<LivingEntity, LivingEntityRenderState> living = new EntityRenderer<>() {
        @Override
        public LivingEntityRenderState createRenderState() {
            return new LivingEntityRenderState();
        }

        @Override
        public void extractRenderState(LivingEntity entity, LivingEntityRenderState state, float partialTick) {
            super.extractRenderState(entity, state, partialTick);
            state.bodyRot = entity.getViewYRot(partialTick);
            state.yRot = 0.0F;
            state.xRot = entity.getViewXRot(partialTick);
            // Fixed at 1, where the game takes the entity's own scale.
            state.scale = 1.0F;
        }
    };

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        // Only two renderers, chosen by whether the entity is living, unlike the game, which keeps
        // one renderer per entity type.
        return entity instanceof LivingEntity
                ? (EntityRenderer<? super T, ?>) (EntityRenderer<?, ?>) living
                : (EntityRenderer<? super T, ?>) (EntityRenderer<?, ?>) plain;
    }

    /** Submits the entity's state at (x, y, z) relative to the camera. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <S extends EntityRenderState> void submit(S state, CameraRenderState camera, double x, double y, double z,
                                                     PoseStack pose, SubmitNodeCollector collector) {
        EntityRenderer renderer = state instanceof LivingEntityRenderState ? living : plain;
        pose.pushPose();
        pose.translate(x, y, z);
        renderer.submit(state, pose, collector, camera);
        pose.popPose();
    }
}
