/*
 * Draws an entity or block preview inside a GUI rectangle. draw picks a live entity, the local
 * player, or a preview entity that made builds and caches per level, then strips the render state
 * down to the bare body. measured gets the model's bounds by replaying the renderer's submissions
 * through a proxy collector into a Recorder that keeps only vertex positions. Bounds are cached
 * per entity until its Shape changes, and without usable bounds the pose fits the hitbox instead.
 * Block ids skip all of this and are drawn as a scaled item.
 */
package dev.jalvatia.minuit.port.mc;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.jalvatia.minuit.draw.EntityView;
import dev.jalvatia.minuit.internal.EntityPose;
import dev.jalvatia.minuit.internal.ModelBounds;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.joml.Matrix3x2f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EntityDraw {

    /**
     * Preview entities keyed by type id text, valid only for the level in madeIn; made clears this
     * map and MEASURED when the level changes.
     */
    private static final Map<String, Entity> MADE = new HashMap<>();
    private static Level madeIn;
    /**
     * Counts down from -1, so each preview entity gets its own negative id: -1, -2, and so on.
     */
    private static int nextId = -1;
    /**
     * Weak keys let a measurement go when its entity is no longer referenced. A value may hold
     * null bounds, marking a failed or unusable measurement that is not retried until the entity's
     * Shape changes.
     */
    private static final Map<Entity, Measure> MEASURED = new WeakHashMap<>();
    /**
     * FAILED and LOGGED let the warning and the bounds report each appear once per entity type for
     * the life of the class.
     */
    private static final Set<EntityType<?>> FAILED = new HashSet<>();
    private static final Set<EntityType<?>> LOGGED = new HashSet<>();
    private static final Logger LOG = LoggerFactory.getLogger("minuit");

    private EntityDraw() {}

    /**
     * Returns false when nothing can be drawn: a block id that names no item, no level for a
     * preview, or an id that names no registered entity type. The corners are in GUI units before
     * the pose matrix is applied.
     */
    public static boolean draw(GuiGraphicsExtractor g, EntityView view, int x0, int y0, int x1, int y1,
                               float yaw, float pitch) {
        var mc = Minecraft.getInstance();
        if (view.isBlock()) {
            return block(g, view.type(), x0, y0, x1, y1);
        }

        // A live entity wins. Player views use the local player, which is null outside a world,
        // and every other view falls back to a preview made for the current level.
        Entity entity = view.entity() instanceof Entity live ? live
                : view.isPlayer() ? mc.player : made(mc.level, view.type());
        if (entity == null) return false;

        // A partial tick of 1 builds the state as of the end of the current tick.
        EntityRenderState state =
                mc.getEntityRenderDispatcher().getRenderer(entity).createRenderState(entity, 1f);
        // Shadows and the outline are cleared so that only the body is drawn.
        state.shadowPieces.clear();
        state.outlineColor = 0;
        if (state instanceof LivingEntityRenderState living) {
            // Zeroing the rotations leaves yaw and pitch to the quaternion below. Dividing the box
            // by scale before resetting scale to 1 keeps the hitbox in step, so scale 2 with width
            // 1.2 becomes width 0.6 at scale 1.
            living.bodyRot = 0;
            living.yRot = 0;
            living.xRot = 0;
            living.boundingBoxWidth /= living.scale;
            living.boundingBoxHeight /= living.scale;
            living.scale = 1;
        }

        ModelBounds model = measured(mc, entity, state);
        // Null bounds mean the measurement failed or was unusable, so the pose is fitted to the
        // hitbox and yaw plays no part in it.
        EntityPose pose = model != null
                ? EntityPose.of(x0, y0, x1, y1, model, yaw, pitch)
                : EntityPose.ofHitbox(x0, y0, x1, y1, state.boundingBoxWidth, state.boundingBoxHeight, pitch);

        Quaternionf tilt = new Quaternionf().rotateX(pose.tilt());
        // Quaternion products act on a vector from right to left, so yaw is applied first, then
        // the tilt, then a half turn about Z.
        Quaternionf rotation = new Quaternionf()
                .rotateZ((float) Math.PI)
                .mul(tilt)
                .rotateY((float) Math.toRadians(-yaw));
        // Rotating the pivot and negating it gives the offset that brings the pivot point to the
        // origin after rotation.
        Vector3f pivot = rotation
                .transform(new Vector3f(pose.pivotX(), pose.pivotY(), pose.pivotZ()))
                .negate();

        var m = g.pose();
        Vector2f a = m.transformPosition(new Vector2f(x0, y0));
        Vector2f b = m.transformPosition(new Vector2f(x1, y1));
        // Length of the pose matrix's first column, its horizontal scale: a plain scale of 2 gives
        // 2, and a pure rotation gives 1.
        float scale = (float) Math.hypot(m.m00(), m.m01());
        // Taking the min and max of the transformed corners keeps the rectangle ordered even when
        // the pose flips an axis.
        g.entity(state, pose.size() * scale, pivot, rotation, tilt,
                Math.round(Math.min(a.x, b.x)), Math.round(Math.min(a.y, b.y)),
                Math.round(Math.max(a.x, b.x)), Math.round(Math.max(a.y, b.y)));
        return true;
    }

    /**
     * Returns null when there is no level, or when the id does not parse or names no registered
     * entity type.
     */
    private static Entity made(Level level, String type) {
        if (level == null) return null;
        if (level != madeIn) {
            MADE.clear();
            MEASURED.clear();
            madeIn = level;
        }
        // computeIfAbsent stores nothing when the factory returns null, so a type that failed is
        // looked up again on the next call.
        return MADE.computeIfAbsent(type, id -> {
            var parsed = GameIds.id(id);
            var entityType = parsed == null ? null
                    : BuiltInRegistries.ENTITY_TYPE.getOptional(parsed).orElse(null);
            var made = entityType == null ? null : GameScreens.previewEntity(entityType, level);
            if (made != null) made.setId(nextId--);
            return made;
        });
    }

    /**
     * Everything that can change a model's extent between draws: hitbox size, pose, and the item
     * in each equipment slot. Equality of two Shapes decides whether cached bounds still hold.
     */
    private record Shape(float width, float height, Object pose, List<Object> gear) {
        static Shape of(Entity entity) {
            List<Object> gear = new ArrayList<>();
            if (entity instanceof LivingEntity living) {
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    gear.add(living.getItemBySlot(slot).getItem());
                }
            }
            return new Shape(entity.getBbWidth(), entity.getBbHeight(), entity.getPose(), gear);
        }
    }

    private record Measure(Shape shape, ModelBounds bounds) {}

    /**
     * Returns cached bounds while the entity's Shape is unchanged. Otherwise it submits the state
     * once, with a fresh camera and pose stack, into the recording collector.
     */
    private static ModelBounds measured(Minecraft mc, Entity entity, EntityRenderState state) {
        Shape shape = Shape.of(entity);
        Measure known = MEASURED.get(entity);
        if (known != null && known.shape().equals(shape)) return known.bounds();

        ModelBounds bounds = new ModelBounds();
        try {
            mc.getEntityRenderDispatcher().submit(state, new CameraRenderState(), 0, 0, 0,
                    new PoseStack(), collector(new Recorder(bounds)));
        } catch (RuntimeException | LinkageError e) {
            if (FAILED.add(entity.getType())) {
                LOG.warn("minuit: could not measure the model of {}, the preview fits its hitbox",
                        entity.getType(), e);
            }
            bounds = null;
        }
        if (bounds != null && !bounds.usable()) bounds = null;
        if (bounds != null && LOGGED.add(entity.getType())) {
            LOG.info("minuit: {} model centre ({}, {}, {}), half height {}, radius {}",
                    entity.getType(), bounds.centreX(), bounds.centreY(), bounds.centreZ(),
                    bounds.halfHeight(), bounds.radius());
        }
        // Null bounds are cached too, so a failed type is not measured again on every frame.
        MEASURED.put(entity, new Measure(shape, bounds));
        return bounds;
    }

    // Replays submitted geometry into the recorder so only vertex positions are collected.
    private static SubmitNodeCollector collector(Recorder recorder) {
        // The proxy dispatches by method name. "order" returns the proxy itself, so submissions
        // chained after it still reach the recorder. Items and blocks stand in as a unit cube
        // under their pose, and any other method records nothing and returns null.
        return (SubmitNodeCollector) Proxy.newProxyInstance(EntityDraw.class.getClassLoader(),
                new Class<?>[] {SubmitNodeCollector.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "order" -> proxy;
                    case "submitModel" -> {
                        if (args[0] instanceof Model model && args[2] instanceof PoseStack pose) {
                            // setupAnim with the state poses the parts before their vertices are
                            // collected. Light, overlay and colour values are irrelevant because
                            // only positions are kept.
                            model.setupAnim(args[1]);
                            model.renderToBuffer(pose, recorder, 0, 0, -1);
                        }
                        yield null;
                    }
                    case "submitModelPart" -> {
                        ((ModelPart) args[0]).render(
                                (PoseStack) args[1], recorder, 0, 0);
                        yield null;
                    }
                    case "submitCustomGeometry" -> {
                        ((SubmitNodeCollector.CustomGeometryRenderer) args[2])
                                .render(((PoseStack) args[0]).last(), recorder);
                        yield null;
                    }
                    case "submitItem", "submitBlockModel", "submitMovingBlock" -> {
                        unitBlock(((PoseStack) args[0]).last().pose(), recorder);
                        yield null;
                    }
                    // Object methods are answered from identity, so the proxy behaves sensibly in
                    // hash maps and logs.
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    case "toString" -> "minuit model recorder";
                    default -> null;
                });
    }

    // Records the eight corners of a unit cube under the given pose.
    private static void unitBlock(Matrix4f pose, Recorder recorder) {
        Vector3f corner = new Vector3f();
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i give x, y and z, so i = 5 (binary 101) is the corner (1, 0, 1).
            pose.transformPosition(i & 1, (i >> 1) & 1, (i >> 2) & 1, corner);
            recorder.addVertex(corner.x, corner.y, corner.z);
        }
    }

    /**
     * Feeds only vertex positions into the ModelBounds. Every attribute setter discards its value
     * and returns this so that chained calls keep working.
     */
    private static final class Recorder implements VertexConsumer {

        private final ModelBounds bounds;

        Recorder(ModelBounds bounds) {
            this.bounds = bounds;
        }

        public VertexConsumer addVertex(float x, float y, float z) {
            bounds.add(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            return this;
        }

        public VertexConsumer setColor(int color) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        public VertexConsumer setUv3(float u, float v) {
            return this;
        }

        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }

        public VertexConsumer setLineWidth(float width) {
            return this;
        }
    }

    /**
     * Returns false for an id that does not parse or names no registered item.
     */
    private static boolean block(GuiGraphicsExtractor g, String id, int x0, int y0, int x1, int y1) {
        var parsed = GameIds.id(id);
        ItemStack stack = parsed == null ? ItemStack.EMPTY
                : GameIds.ITEMS.getOptional(parsed).map(ItemStack::new).orElse(ItemStack.EMPTY);
        if (stack.isEmpty()) return false;

        // The item is drawn as a 16 unit square, scaled to the shorter side and centred. A 40 by
        // 24 box gives scale 1.5, a 24 unit square, and an offset of 8 across and 0 down.
        float scale = Math.min(x1 - x0, y1 - y0) / 16f;
        // Push and pop leave the caller's pose as it was.
        g.pose().pushMatrix();
        g.pose().translate(x0 + (x1 - x0 - 16 * scale) / 2, y0 + (y1 - y0 - 16 * scale) / 2);
        g.pose().scale(scale, scale);
        g.item(stack, 0, 0);
        g.pose().popMatrix();
        return true;
    }
}
