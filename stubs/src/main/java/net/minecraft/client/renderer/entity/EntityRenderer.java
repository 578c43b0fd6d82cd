// Stand-in for the game (client renderer): turns an entity into its frame state and submits it.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** This host has no entity models: every entity is drawn as its hitbox. */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {

    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    public void extractRenderState(T entity, S state, float partialTick) {
        // The light at the entity is not read, so lightCoords keeps its full-bright default,
        // unlike the game, which samples the level's light here.
        state.entityType = entity.getType();
        Vec3 at = entity.getPosition(partialTick);
        state.x = at.x;
        state.y = at.y;
        state.z = at.z;
        state.ageInTicks = entity.tickCount + partialTick;
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
        state.eyeHeight = entity.getEyeHeight();
        state.shadowPieces.clear();
        state.shadowPieces.add(new EntityRenderState.ShadowPiece(0, 0, 0, entity.getBbWidth() / 2, 1.0F));
    }

    /** The hitbox as eight corners, centred on x and z, standing on y 0. */
    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        float half = state.boundingBoxWidth / 2;
        float height = state.boundingBoxHeight;
        Identifier id = state.entityType == null ? Identifier.withDefaultNamespace("pig")
                : BuiltInRegistries.ENTITY_TYPE.getKey(state.entityType);
        collector.submitCustomGeometry(pose, RenderTypes.entityCutout(
                Identifier.fromNamespaceAndPath(id.getNamespace(), "textures/entity/" + id.getPath() + ".png")), (p, buffer) -> {
                    for (int i = 0; i < 8; i++) {
                        buffer.addVertex(p, (i & 1) == 0 ? -half : half, (i & 2) == 0 ? 0 : height, (i & 4) == 0 ? -half : half)
                                .setColor(-1).setUv(0, 0).setLight(state.lightCoords).setNormal(0, 1, 0);
                    }
                });
    }
}
