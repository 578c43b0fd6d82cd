// Stand-in for the game (client renderer): a collector that keeps what was submitted, with world positions.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Vector3f;

/**
 * Every submission becomes one line: texts with their string and where their origin lands, custom
 * geometry with its render type and first vertex (camera-relative, as submitted).
 */
public class SubmitNodeStorage implements SubmitNodeCollector {
    private final List<String> submitted = new ArrayList<>();

    @Override
    public SubmitNodeCollector order(int order) {
        // The order is ignored and every submission lands in one list, unlike the game, which
        // keeps a separate collection per order.
        return this;
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType renderType,
                                int light, int overlay, int color) {
        submitted.add("model " + model.getClass().getSimpleName() + " at " + at(pose, 0, 0, 0));
    }

    @Override
    public void submitModelPart(ModelPart part, PoseStack pose, RenderType renderType, int light, int overlay) {
        submitted.add("model part at " + at(pose, 0, 0, 0));
    }

    @Override
    public void submitCustomGeometry(PoseStack pose, RenderType renderType, CustomGeometryRenderer renderer) {
        List<Vector3f> vertices = new ArrayList<>();
        renderer.render(pose.last(), new Positions(vertices));
        submitted.add(String.format(Locale.ROOT, "geometry %s %s, %d vertices from %s", renderType.name(),
                renderType.texture(), vertices.size(), vertices.isEmpty() ? "-" : format(vertices.get(0))));
    }

    @Override
    public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow,
                           Font.DisplayMode displayMode, int light, int color, int backgroundColor, int outlineColor) {
        StringBuilder plain = new StringBuilder();
        text.accept((index, style, codepoint) -> {
            plain.appendCodePoint(codepoint);
            return true;
        });
        submitted.add(String.format(Locale.ROOT, "text \"%s\" #%08X at %s", plain, color, at(pose, x, y, 0)));
    }

    /** The submissions so far, one line each. */
    public List<String> submitted() {
        return List.copyOf(submitted);
    }

    public void clear() {
        submitted.clear();
    }

    private static String at(PoseStack pose, float x, float y, float z) {
        return format(pose.last().pose().transformPosition(x, y, z, new Vector3f()));
    }

    private static String format(Vector3f v) {
        return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", v.x, v.y, v.z);
    }

    /** Keeps vertex positions only. */
    private record Positions(List<Vector3f> out) implements VertexConsumer {
        @Override public VertexConsumer addVertex(float x, float y, float z) { out.add(new Vector3f(x, y, z)); return this; }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer setColor(int argb) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
        @Override public VertexConsumer setLineWidth(float width) { return this; }
    }
}
