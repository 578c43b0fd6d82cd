// Stand-in for the game (client GUI render state): one flat or vertically shaded rectangle.
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;

import org.joml.Matrix3x2f;

/** col1 is the top colour, col2 the bottom one. The corners may come in either order. */
public record ColoredRectangleRenderState(RenderPipeline pipeline, TextureSetup textureSetup, Matrix3x2f pose,
                                          int x0, int y0, int x1, int y1, int col1, int col2,
                                          ScreenRectangle scissorArea, ScreenRectangle bounds)
        implements GuiElementRenderState {

    public ColoredRectangleRenderState(RenderPipeline pipeline, TextureSetup textureSetup, Matrix3x2f pose,
                                       int x0, int y0, int x1, int y1, int col1, int col2,
                                       ScreenRectangle scissorArea) {
        this(pipeline, textureSetup, pose, x0, y0, x1, y1, col1, col2, scissorArea,
                bounds(x0, y0, x1, y1, pose, scissorArea));
    }

    /** The screen box of the rectangle under the pose, cut by the scissor; null when empty. */
    static ScreenRectangle bounds(int x0, int y0, int x1, int y1, Matrix3x2f pose, ScreenRectangle scissor) {
        ScreenRectangle box = new ScreenRectangle(Math.min(x0, x1), Math.min(y0, y1),
                Math.abs(x1 - x0), Math.abs(y1 - y0)).transformMaxBounds(pose);
        if (box.width() <= 0 || box.height() <= 0) return null;
        return scissor == null ? box : box.intersection(scissor);
    }
}
