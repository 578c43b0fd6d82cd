/*
 * Connects the shared bubble and world-tag drawing to the running game. Each entry point wraps the
 * client in a fresh Game record, and that record answers the WorldView questions about entities,
 * camera, projection and line of sight. render paints the bubbles onto the GUI each frame, and
 * tick moves the tags forward. surfaces receives quad and text callbacks from WorldTags, shifts
 * their world positions to be relative to the camera, and submits them to the game's collector.
 */
package dev.jalvatia.minuit.port.mc;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.jalvatia.minuit.client.GuiDraw;
import dev.jalvatia.minuit.client.WorldBubbles;
import dev.jalvatia.minuit.client.WorldTags;
import dev.jalvatia.minuit.internal.BubbleFrame;
import dev.jalvatia.minuit.internal.TileRaster;
import dev.jalvatia.minuit.internal.port.CameraPose;
import dev.jalvatia.minuit.internal.port.CameraRoll;
import dev.jalvatia.minuit.internal.port.Speaker;
import dev.jalvatia.minuit.internal.port.SurfaceSink;
import dev.jalvatia.minuit.internal.port.WorldView;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Paints the speech bubbles and world tags for the port.
 *
 * <p>The drawing itself is the shared {@link BubbleFrame} and {@link WorldTags};
 * this class feeds them the live game through the {@link WorldView} below and
 * turns the tag surfaces into quads and text submitted to the game's
 * collector.</p>
 */
public final class BubbleLayer {

    /** The lowest alpha a surface quad is still drawn at. */
    private static final int MIN_ALPHA = 0x10;

    /** Full sky and block light. */
    private static final int FULL_BRIGHT = 0xF000F0;

    private BubbleLayer() {}

    /** Draws the bubbles over the GUI; does nothing while no bubble or tag is active. */
    public static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        // Returning early skips creating the GuiDraw and Game objects on frames where there is
        // nothing to show.
        if (WorldBubbles.quiet() && !WorldTags.any()) return;
        GuiDraw d = new GuiDraw(graphics);
        BubbleFrame.draw(d, new Game(Minecraft.getInstance()),
                delta.getGameTimeDeltaPartialTick(false));
    }

    /** Advances the world tags; a paused game holds them still. */
    public static void tick() {
        if (Minecraft.getInstance().isPaused()) return;
        WorldTags.tick(new Game(Minecraft.getInstance()));
    }

    /** Submits the world tag surfaces: textured quads and text, relative to the camera. */
    public static void surfaces(PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (WorldTags.surfacesIdle()) return;
        Minecraft client = Minecraft.getInstance();
        float partial = client.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 at = camera.pos;
        // The game font's width function reaches TileRaster before WorldTags.surfaces is called,
        // so the tag text is measured with that font.
        TileRaster.measure(client.font::width);
        WorldTags.surfaces(new Game(client), partial, new SurfaceSink() {
            @Override public void quad(String texture, int argb, double[] corners) {
                Identifier id = GameIds.id(texture);
                // Nearly invisible art and an unparseable name are skipped.
                if (id == null || (argb >>> 24) < MIN_ALPHA) return;
                // Corners arrive world-absolute; make them camera-relative.
                float[] xyz = new float[12];
                // The twelve doubles are four corners stored as x, y, z triples. The camera
                // position is subtracted while the values are still doubles, and only then cast to
                // float, so far from the origin the offsets keep their precision.
                for (int i = 0; i < 12; i += 3) {
                    xyz[i] = (float) (corners[i] - at.x);
                    xyz[i + 1] = (float) (corners[i + 1] - at.y);
                    xyz[i + 2] = (float) (corners[i + 2] - at.z);
                }
                collector.submitCustomGeometry(pose,
                        RenderTypes.textPolygonOffset(id),
                        (p, vc) -> {
                            // The corners are tied to texture coordinates in order: the first gets
                            // (0,1), the second (1,1), the third (1,0) and the fourth (0,0).
                            vertex(vc, p, xyz, 0, argb, 0, 1);
                            vertex(vc, p, xyz, 3, argb, 1, 1);
                            vertex(vc, p, xyz, 6, argb, 1, 0);
                            vertex(vc, p, xyz, 9, argb, 0, 0);
                        });
            }
            @Override public void text(String text, int argb, double[] origin, float yaw, float pitch, float scale) {
                // Pushing and popping the pose keeps this text's translation, rotation and scale
                // from affecting later submissions.
                pose.pushPose();
                // The steps run as translate to the origin, then turn by yaw about Y, then by
                // pitch about X. The negative Y scale flips the font's downward-growing rows so
                // the text stands upright in the world.
                pose.last().pose()
                        .translate((float) (origin[0] - at.x), (float) (origin[1] - at.y), (float) (origin[2] - at.z))
                        .rotateY((float) Math.toRadians(yaw))
                        .rotateX((float) Math.toRadians(pitch))
                        .scale(scale, -scale, scale);
                collector.submitText(pose, 0, 0, FormattedCharSequence.forward(text,
                        Style.EMPTY), false,
                        Font.DisplayMode.POLYGON_OFFSET, FULL_BRIGHT, argb, 0, 0);
                pose.popPose();
            }
        });
    }

    /**
     * Reads the three floats starting at index at as one camera-relative corner.
     */
    private static void vertex(VertexConsumer vc,
            PoseStack.Pose pose, float[] xyz, int at, int argb, float u, float v) {
        // White vertex color carrying only the quad's alpha.
        vc.addVertex(pose, xyz[at], xyz[at + 1], xyz[at + 2])
                .setColor(255, 255, 255, argb >>> 24)
                .setUv(u, v)
                .setLight(FULL_BRIGHT);
    }

    /** Everything the bubble frame asks of the running game. */
    private record Game(Minecraft client) implements WorldView {
        /**
         * speaker and clear use client.level without checking it, so they depend on this returning
         * true first.
         */
        @Override public boolean inWorld() { return client.level != null && client.player != null; }

        @Override public Speaker speaker(int entityId, float partial) {
            Entity speaker = client.level.getEntity(entityId);
            // An id the level no longer knows, such as a removed entity, gives null instead of a
            // Speaker.
            if (speaker == null) return null;
            Vec3 at = speaker.getPosition(partial);
            return new Speaker(at.x, at.y, at.z,
                    speaker.getEyeHeight(), speaker.getBbHeight(), speaker.isAlive(),
                    speaker.shouldShowName(),
                    speaker instanceof Player,
                    speaker == client.getCameraEntity());
        }

        @Override public CameraPose camera(float partial) {
            Entity camera = client.getCameraEntity();
            // With no camera entity, the pose falls back to the world origin with zero yaw and
            // pitch.
            Vec3 eye = camera == null ? Vec3.ZERO : camera.getEyePosition(partial);
            float yaw = camera == null ? 0F : camera.getViewYRot(partial);
            float pitch = camera == null ? 0F : camera.getViewXRot(partial);
            int width = client.getWindow().getGuiScaledWidth();
            int height = client.getWindow().getGuiScaledHeight();
            return new CameraPose(eye.x, eye.y, eye.z, yaw, pitch, CameraRoll.degrees(),
                    GameAccess.fov(GameScreens.camera(), partial), width, height);
        }

        @Override public boolean firstPerson() { return client.options.getCameraType().isFirstPerson(); }

        @Override public int guiScale() { return client.getWindow().getGuiScale(); }

        /**
         * This version allocates a new array. The overload below writes into the caller's array,
         * which avoids an allocation on each call.
         */
        @Override public double[] project(double x, double y, double z) {
            Vec3 ndc = client.gameRenderer.projectPointToScreen(new Vec3(x, y, z));
            return new double[] {ndc.x, ndc.y, ndc.z};
        }

        @Override public void project(double x, double y, double z, double[] out) {
            Vec3 ndc = client.gameRenderer.projectPointToScreen(new Vec3(x, y, z));
            out[0] = ndc.x;
            out[1] = ndc.y;
            out[2] = ndc.z;
        }

        /**
         * True only when the segment from the first point to the second misses every block's
         * visual shape. Fluids are ignored, and the camera entity is passed as the clip context's
         * entity.
         */
        @Override public boolean clear(double x0, double y0, double z0, double x1, double y1, double z1) {
            return client.level.clip(new ClipContext(new Vec3(x0, y0, z0), new Vec3(x1, y1, z1),
                    ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, client.getCameraEntity()))
                    .getType() == HitResult.Type.MISS;
        }

        /**
         * Before a player exists, this reports not sneaking.
         */
        @Override public boolean sneaking() { return client.player != null && client.player.isShiftKeyDown(); }

        @Override public double crosshairHitDistance() {
            HitResult hit = client.hitResult;
            // A miss, or no hit at all, reports infinity, so any nearer distance compared against
            // it wins.
            if (hit == null || hit.getType() == HitResult.Type.MISS) return Double.POSITIVE_INFINITY;
            // Measured from the hit point to the render camera's position, not to the player's
            // eye.
            return hit.getLocation().distanceTo(GameScreens.camera().position());
        }
    }

}
