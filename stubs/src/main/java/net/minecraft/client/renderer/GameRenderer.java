// Stand-in for the game (client renderer): the camera, projection to the screen, and the level frame.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.phys.Vec3;

public class GameRenderer {
    private static final double NEAR = 0.05;
    /**
     * A fixed far plane, unlike the game, which derives its far plane from the render distance.
     */
    private static final double FAR = 1024.0;

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    /** Places the camera at the camera entity's eyes with the field-of-view option. */
    public void setupCamera(float partialTick) {
        mainCamera.setup(minecraft.getCameraEntity(), partialTick, minecraft.options.fov().get());
    }

    /**
     * A world point in normalised device coordinates of the camera's perspective: x and y from -1
     * to 1 across the window (y up), z above 1 for points behind the camera.
     */
    public Vec3 projectPointToScreen(Vec3 point) {
        double yaw = Math.toRadians(mainCamera.yRot());
        double pitch = Math.toRadians(mainCamera.xRot());
        Vec3 rel = point.subtract(mainCamera.position());
        // Forward, right and up of a camera turned by yaw (0 = south, +z) and pitch (down positive).
        double fx = -Math.sin(yaw) * Math.cos(pitch), fy = -Math.sin(pitch), fz = Math.cos(yaw) * Math.cos(pitch);
        double rx = -Math.cos(yaw), ry = 0, rz = -Math.sin(yaw);
        double ux = ry * fz - rz * fy, uy = rz * fx - rx * fz, uz = rx * fy - ry * fx;
        double right = rel.x * rx + rel.y * ry + rel.z * rz;
        double up = rel.x * ux + rel.y * uy + rel.z * uz;
        double depth = rel.x * fx + rel.y * fy + rel.z * fz;
        double f = 1.0 / Math.tan(Math.toRadians(mainCamera.getFov()) / 2);
        double aspect = (double) minecraft.getWindow().getWidth() / minecraft.getWindow().getHeight();
        double z = (FAR + NEAR) / (FAR - NEAR) - 2 * FAR * NEAR / ((FAR - NEAR) * depth);
        return new Vec3(right * f / aspect / depth, up * f / depth, z);
    }

    /** Submits one level frame into a fresh recording collector and gives it back. */
    public SubmitNodeStorage renderLevel(DeltaTracker delta) {
        // Hands back what was submitted instead of drawing it, unlike the game's renderLevel,
        // which returns nothing.
        float partial = delta.getGameTimeDeltaPartialTick(false);
        setupCamera(partial);
        LevelRenderState state = new LevelRenderState();
        state.cameraRenderState.pos = mainCamera.position();
        state.cameraRenderState.initialized = true;
        SubmitNodeStorage storage = new SubmitNodeStorage();
        minecraft.levelRenderer.submitLevel(new PoseStack(), storage, state, partial);
        return storage;
    }
}
