// Stand-in for the game (client renderer): where world and entity geometry is submitted for drawing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.FormattedCharSequence;

public interface SubmitNodeCollector {
    /** The collector for one draw order (lower orders draw first). */
    SubmitNodeCollector order(int order);

    <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType renderType,
                         int light, int overlay, int color);

    void submitModelPart(ModelPart part, PoseStack pose, RenderType renderType, int light, int overlay);

    void submitCustomGeometry(PoseStack pose, RenderType renderType, CustomGeometryRenderer renderer);

    void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow,
                    Font.DisplayMode displayMode, int light, int color, int backgroundColor, int outlineColor);

    /** Writes geometry under a pose into a vertex sink. */
    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer buffer);
    }
}
