// Stand-in for the game (client): the render camera, following the camera entity's eyes.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private float fov = 70.0F;
    private Entity entity;

    /** Moves the camera to the entity's eyes at the partial tick, with the given field of view. */
    public void setup(Entity entity, float partialTick, float fov) {
        this.entity = entity;
        this.fov = fov;
        // The camera always sits at the entity's eyes here; the game pulls it behind or in front
        // of the player in third person.
        if (entity != null) {
            position = entity.getEyePosition(partialTick);
            yRot = entity.getViewYRot(partialTick);
            xRot = entity.getViewXRot(partialTick);
        }
    }

    public Vec3 position() { return position; }
    public float yRot() { return yRot; }
    public float xRot() { return xRot; }
    public float getFov() { return fov; }
    public Entity entity() { return entity; }
}
