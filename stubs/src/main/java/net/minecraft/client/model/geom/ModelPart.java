// Stand-in for the game (client models): boxes and child parts under an offset.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;

/** Boxes as {x0, y0, z0, x1, y1, z1} in pixels (1/16 block); children drawn under this part's offset. */
public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public boolean visible = true;
    private final List<float[]> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<float[]> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new java.util.NoSuchElementException("Can't find part " + name);
        return child;
    }

    public void resetPose() {
        // Sets the offset to zero, not to the game's initial pose.
        x = 0;
        y = 0;
        z = 0;
    }

    public void render(PoseStack pose, VertexConsumer buffer, int light, int overlay) {
        render(pose, buffer, light, overlay, -1);
    }

    /** Each box's eight corners, in blocks. */
    public void render(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        if (!visible) return;
        pose.pushPose();
        pose.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        for (float[] c : cubes) {
            for (int i = 0; i < 8; i++) {
                // Only eight corners, no faces, UVs or rotation, unlike the game.
                buffer.addVertex(pose.last(), ((i & 1) == 0 ? c[0] : c[3]) / 16.0F, ((i & 2) == 0 ? c[1] : c[4]) / 16.0F,
                                ((i & 4) == 0 ? c[2] : c[5]) / 16.0F)
                        .setColor(color).setUv(0, 0).setOverlay(overlay).setLight(light).setNormal(0, 1, 0);
            }
        }
        for (ModelPart child : children.values()) child.render(pose, buffer, light, overlay, color);
        pose.popPose();
    }
}
