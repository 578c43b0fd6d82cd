/*
 * Adapts the client's game state to the WorldView interface that the world tags read. The static
 * tick reports level changes. While a world, a player and a view entity are present, it builds one
 * view sized to the scaled GUI with a partial of 1 and hands it to WorldTags.tick. Instance
 * methods interpolate entity coordinates by a partial. They build the camera pose from the view
 * entity plus the render camera offset, and derive projection, line of sight and crosshair
 * distance from that pose. The static renderFov, when positive, overrides the settings FOV in
 * every pose.
 */
package dev.jalvatia.minuit.port.mc;

import dev.jalvatia.minuit.client.WorldTags;
import dev.jalvatia.minuit.internal.Projection;
import dev.jalvatia.minuit.internal.port.CameraPose;
import dev.jalvatia.minuit.internal.port.CameraRoll;
import dev.jalvatia.minuit.internal.port.Speaker;
import dev.jalvatia.minuit.internal.port.WorldView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.ActiveRenderInfo;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

/**
 * Reads world state for the world tags: camera, speakers, line of sight
 * and the crosshair hit.
 */
public final class GameWorldView implements WorldView {
    /** Camera FOV of the frame being rendered; 0 or less falls back to
     * the settings FOV. */
    public static volatile double renderFov;

    /** Last client level this class saw; a change is reported to the
     * world tags. */
    private static World lastWorld;

    private final Minecraft client;
    private final int guiWidth, guiHeight;
    private final float partial;

    public GameWorldView(Minecraft client, int guiWidth, int guiHeight, float partial) {
        this.client = client;
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        this.partial = partial;
    }

    /** Reports level changes, then ticks the world tags while a world,
     * a player and a view entity are present. */
    public static void tick() {
        var client = Minecraft.func_71410_x();
        // This is an identity check, so a change to null, such as leaving a world, is also
        // reported, and it is reported before the early return below.
        if (client.field_71441_e != lastWorld) {
            lastWorld = client.field_71441_e;
            WorldTags.levelChanged();
        }
        if (client.field_71441_e == null || client.field_71439_g == null
                || client.func_175606_aa() == null) return;
        var gui = new ScaledResolution(client);
        // A partial of 1 makes every lerp return its second argument exactly, for example 10 + (14
        // - 10) * 1 = 14.
        WorldTags.tick(new GameWorldView(client, gui.func_78326_a(), gui.func_78328_b(), 1f));
    }

    private static double lerp(float partial, double from, double to) {
        // Example: from 10, to 14 and partial 0.25 give 11. A partial outside 0..1 extrapolates
        // past either end.
        return from + (to - from) * partial;
    }

    @Override
    public boolean inWorld() {
        // These are the same three checks that tick makes before ticking the world tags.
        return client.field_71441_e != null && client.field_71439_g != null
            && client.func_175606_aa() != null;
    }

    @Override
    public Speaker speaker(int entityId, float partial) {
        Entity speaker = client.field_71441_e.func_73045_a(entityId);
        // Returns null when the world has no entity with that id.
        if (speaker == null) return null;
        return new Speaker(lerp(partial, speaker.field_70142_S, speaker.field_70165_t),
            lerp(partial, speaker.field_70137_T, speaker.field_70163_u),
            lerp(partial, speaker.field_70136_U, speaker.field_70161_v), speaker.func_70047_e(),
            speaker.field_70131_O, speaker.func_70089_S(), speaker.func_94059_bO(),
            speaker instanceof EntityPlayer, speaker == client.func_175606_aa());
    }

    @Override
    public CameraPose camera(float partial) {
        Entity view = client.func_175606_aa();
        Vec3d offset = ActiveRenderInfo.getCameraPosition();
        // Yaw and pitch are interpolated in double and then narrowed to float. They are not
        // wrapped into any range, so a yaw of 30 flipped below becomes 210.
        float yaw = (float) lerp(partial, view.field_70126_B, view.field_70177_z);
        float pitch = (float) lerp(partial, view.field_70127_C, view.field_70125_A);
        float roll = CameraRoll.degrees();
        // Front-facing third person looks back at the view entity.
        if (client.field_71474_y.field_74320_O == 2) {
            yaw += 180f;
            pitch = -pitch;
            roll = -roll;
        }
        // The default renderFov of 0 means the settings FOV is used until a positive value is
        // written.
        double fov = renderFov > 0 ? renderFov : GameScreens.fov();
        return new CameraPose(lerp(partial, view.field_70142_S, view.field_70165_t) + offset.field_72450_a,
            lerp(partial, view.field_70137_T, view.field_70163_u) + offset.field_72448_b,
            lerp(partial, view.field_70136_U, view.field_70161_v) + offset.field_72449_c,
            yaw, pitch, roll, fov, guiWidth, guiHeight);
    }

    @Override
    public boolean firstPerson() {
        return client.field_71474_y.field_74320_O == 0;
    }

    @Override
    public int guiScale() {
        return new ScaledResolution(client).func_78325_e();
    }

    @Override
    public double[] project(double x, double y, double z) {
        // This uses the partial given to the constructor, not a per-call one, so views built by
        // tick project at 1.
        return Projection.ndc(camera(partial), x, y, z);
    }

    @Override
    public boolean clear(double x0, double y0, double z0, double x1, double y1, double z1) {
        // With no world, every segment counts as unobstructed. Otherwise, a null trace result
        // means nothing blocked the line.
        if (client.field_71441_e == null) return true;
        return client.field_71441_e.func_147447_a(new Vec3d(x0, y0, z0), new Vec3d(x1, y1, z1),
            false, true, false) == null;
    }

    @Override
    public double crosshairHitDistance() {
        RayTraceResult hit = client.field_71476_x;
        // A miss, no hit or a hit without a position gives infinity, so any distance limit treats
        // the crosshair as hitting nothing.
        if (hit == null || hit.field_72313_a == RayTraceResult.Type.MISS || hit.field_72307_f == null) {
            return Double.POSITIVE_INFINITY;
        }
        CameraPose eye = camera(partial);
        double dx = hit.field_72307_f.field_72450_a - eye.x();
        double dy = hit.field_72307_f.field_72448_b - eye.y();
        double dz = hit.field_72307_f.field_72449_c - eye.z();
        // This is the straight-line distance from the camera pose to the hit point. For example,
        // offsets of 3, 4 and 0 give 5.
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
