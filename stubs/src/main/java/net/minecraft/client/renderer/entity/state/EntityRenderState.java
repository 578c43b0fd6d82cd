// Stand-in for the game (client renderer): what an entity is drawn from in one frame.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.EntityType;

public class EntityRenderState {
    public EntityType<?> entityType;
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public float eyeHeight;
    public int outlineColor;
    public int lightCoords = 0xF000F0;
    public final List<ShadowPiece> shadowPieces = new ArrayList<>();

    /** One patch of the shadow under the entity. */
    public record ShadowPiece(float relativeX, float relativeY, float relativeZ, float radius, float alpha) {}
}
