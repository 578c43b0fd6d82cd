package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.port.mc.GameAccess;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.ColoredRectangleRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2f;

/** Submits many GUI quads (textured tiles, flat fills, rotated strokes) as one guarded batch each. */
final class TileBatch {
    private TileBatch() {}

    /**
     * Add {@code count} tiles as ONE guarded multi-blit: the first visible tile goes in as a full element
     * carrying the union bounds of the whole pass, the rest ride {@code addBlitToCurrentLayer} after it.
     * {@code boxes}: x,y,w,h,u,v,uw,uh per tile in pixel units of a {@code texW x texH} texture;
     * {@code color} one multiply tint for all tiles.
     * @return false when there is no gui render state, true otherwise.
     */
    static boolean add(GuiGraphicsExtractor g, Identifier glyphTexture, int[] boxes, int count,
                       int texW, int texH, int color) {
        GuiRenderState guiRenderState = GameAccess.guiState(g);
        if (guiRenderState == null) return false;
        ScreenRectangle scissor = GameAccess.scissor(g);
        AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(glyphTexture);
        TextureSetup textureSetup = TextureSetup.singleTexture(texture.getTextureView(), texture.getSampler());
        Matrix3x2f pose = new Matrix3x2f(g.pose());
        // one zero-uv union for the whole pass gives the bounds every tile is grouped under
        int ux0 = Integer.MAX_VALUE, uy0 = Integer.MAX_VALUE, ux1 = Integer.MIN_VALUE, uy1 = Integer.MIN_VALUE;
        for (int i = 0, at = 0; i < count; i++, at += 8) {
            ux0 = Math.min(ux0, boxes[at]); uy0 = Math.min(uy0, boxes[at + 1]);
            ux1 = Math.max(ux1, boxes[at] + boxes[at + 2]); uy1 = Math.max(uy1, boxes[at + 1] + boxes[at + 3]);
        }
        // Only the bounds of this union state are read, so its uv are zero. Null bounds mean every
        // tile falls outside the scissor, so none can show.
        ScreenRectangle maxScissor = new BlitRenderState(RenderPipelines.GUI_TEXTURED, textureSetup, pose,
                ux0, uy0, ux1, uy1, 0, 0, 0, 0, color, scissor).bounds();
        if (maxScissor == null) return true; // fully scissored off, deliberate
        boolean popped = false;
        // Only the first visible tile becomes a full element, carrying maxScissor as its bounds so
        // the layer is sized for every tile. Later tiles join the layer that element opened.
        for (int i = 0, at = 0; i < count; i++, at += 8) {
            int x0 = boxes[at], y0 = boxes[at + 1], x1 = x0 + boxes[at + 2], y1 = y0 + boxes[at + 3];
            // Pixel offsets become 0..1 texture coordinates. For example, u=16 and uw=8 on a
            // 256-wide texture give u0=0.0625 and u1=0.09375.
            float u0 = (boxes[at + 4] + 0) / (float) texW, u1 = (boxes[at + 4] + boxes[at + 6]) / (float) texW;
            float v0 = (boxes[at + 5] + 0) / (float) texH, v1 = (boxes[at + 5] + boxes[at + 7]) / (float) texH;
            BlitRenderState quad = new BlitRenderState(RenderPipelines.GUI_TEXTURED, textureSetup, pose,
                    x0, y0, x1, y1, u0, u1, v0, v1, color, scissor);
            // Tiles are skipped one by one, so the union goes on the first visible tile, which
            // need not be tile 0.
            if (quad.bounds() == null) continue; // this tile scissors to nothing alone
            if (popped) {
                guiRenderState.addBlitToCurrentLayer(quad);
            } else {
                guiRenderState.addGuiElement(new BlitRenderState(RenderPipelines.GUI_TEXTURED, textureSetup, pose,
                        x0, y0, x1, y1, u0, u1, v0, v1, color, scissor, maxScissor));
                popped = true;
            }
        }
        return true;
    }

    /**
     * Add {@code count} textureless axis-aligned fills as ONE guarded multi-quad, in submit order.
     * {@code rects}: x0,y0,x1,y1,color per fill. Mirror of {@link #add}.
     */
    static boolean fills(GuiGraphicsExtractor g, int[] rects, int count) {
        GuiRenderState guiRenderState = GameAccess.guiState(g);
        if (guiRenderState == null) return false;
        ScreenRectangle scissor = GameAccess.scissor(g);
        TextureSetup noTexture = TextureSetup.noTexture();
        Matrix3x2f pose = new Matrix3x2f(g.pose());
        int ux0 = Integer.MAX_VALUE, uy0 = Integer.MAX_VALUE, ux1 = Integer.MIN_VALUE, uy1 = Integer.MIN_VALUE;
        // Fills carry corners, not sizes, so x1 and y1 feed the union directly.
        for (int i = 0, at = 0; i < count; i++, at += 5) {
            ux0 = Math.min(ux0, rects[at]); uy0 = Math.min(uy0, rects[at + 1]);
            ux1 = Math.max(ux1, rects[at + 2]); uy1 = Math.max(uy1, rects[at + 3]);
        }
        // Same corner order as the per-fill states below, far corner first, so the union bounds
        // match theirs.
        ScreenRectangle maxScissor = new ColoredRectangleRenderState(RenderPipelines.GUI, noTexture, pose,
                ux1, uy1, ux0, uy0, 0, 0, scissor).bounds();
        if (maxScissor == null) return true; // fully scissored off, deliberate
        boolean popped = false;
        for (int i = 0, at = 0; i < count; i++, at += 5) {
            int color = rects[at + 4];
            ColoredRectangleRenderState fill = new ColoredRectangleRenderState(RenderPipelines.GUI,
                    noTexture, pose, rects[at + 2], rects[at + 3], rects[at], rects[at + 1],
                    color, color, scissor);
            if (fill.bounds() == null) continue;
            // Later fills go into the layer opened by the first visible fill, in submit order.
            if (popped) guiRenderState.addGlyphToCurrentLayer(fill);
            else {
                guiRenderState.addGuiElement(new ColoredRectangleRenderState(RenderPipelines.GUI,
                        noTexture, pose, rects[at + 2], rects[at + 3], rects[at], rects[at + 1],
                        color, color, scissor, maxScissor));
                popped = true;
            }
        }
        return true;
    }

    // scratch arrays reused across calls, grown on demand
    private static ColoredRectangleRenderState[] segBoxes = new ColoredRectangleRenderState[0];
    private static Matrix3x2f[] segPoses = new Matrix3x2f[0];

    /**
     * Add {@code count} rotated stroke quads as ONE guarded batch. Each stroke is a unit rect posed onto
     * the segment from (x0,y0) to (x1,y1): rotated along it, scaled to its length and width, and offset
     * by half the width along its normal. {@code coords} x0,y0,x1,y1,w per stroke; a stroke with length
     * under 0.001 or width <= 0 is skipped. {@code inks} ARGB per stroke.
     */
    static boolean segments(GuiGraphicsExtractor g, float[] coords, int[] inks, int count) {
        GuiRenderState guiRenderState = GameAccess.guiState(g);
        if (guiRenderState == null) return false;
        ScreenRectangle scissor = GameAccess.scissor(g);
        TextureSetup noTexture = TextureSetup.noTexture();
        // Growth at least doubles: for example, length 4 with count 5 gives 8. segPoses is resized
        // to match so both stay indexed by stroke.
        if (segBoxes.length < count) {
            segBoxes = new ColoredRectangleRenderState[Math.max(count, segBoxes.length * 2)];
            segPoses = new Matrix3x2f[segBoxes.length];
        }
        ColoredRectangleRenderState[] boxes = segBoxes;
        Matrix3x2f[] poses = segPoses;
        // Clears the slots this call uses, so entries from an earlier call are not taken as built
        // strokes.
        Arrays.fill(boxes, 0, count, null);
        Arrays.fill(poses, 0, count, null);
        // one matrix per built box, one union over built boxes only
        int ux0 = Integer.MAX_VALUE, uy0 = Integer.MAX_VALUE, ux1 = Integer.MIN_VALUE, uy1 = Integer.MIN_VALUE;
        for (int i = 0, at = 0; i < count; i++, at += 5) {
            float dx = coords[at + 2] - coords[at];
            float dy = coords[at + 3] - coords[at + 1];
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            float width = coords[at + 4];
            if (len < 0.001F || width <= 0.0F) continue; // degenerate stroke, nothing to draw
            // Scaling (dy, -dx) by half gives a vector of length width/2. For (0,0)-(4,0) with
            // width 2, half is 0.25, the origin moves to (0,-1), and the scaled rect spans y
            // -1..1, centred on the line.
            float half = width / 2.0F / len;
            Matrix3x2f pose = new Matrix3x2f(g.pose())
                    .translate(coords[at] + dy * half, coords[at + 1] - dx * half)
                    .rotate((float) Math.atan2(dy, dx))
                    .scale(len, width);
            ColoredRectangleRenderState strip = new ColoredRectangleRenderState(RenderPipelines.GUI,
                    noTexture, pose, 1, 1, 0, 0, inks[i], inks[i], scissor);
            ScreenRectangle box = strip.bounds();
            if (box == null) continue; // fully scissored
            boxes[i] = strip;
            poses[i] = pose;
            ux0 = Math.min(ux0, box.left());
            uy0 = Math.min(uy0, box.top());
            ux1 = Math.max(ux1, box.right());
            uy1 = Math.max(uy1, box.bottom());
        }
        // ux0 stays above ux1 only when no box was recorded.
        if (ux0 > ux1) return true; // no stroke built, submit nothing
        // Here the union comes straight from the built boxes' screen bounds rather than from a
        // render state.
        ScreenRectangle maxScissor = new ScreenRectangle(ux0, uy0, ux1 - ux0, uy1 - uy0);
        boolean popped = false;
        for (int i = 0; i < count; i++) {
            // Skipped strokes leave null slots, so index i still matches inks[i] and poses[i].
            if (boxes[i] == null) continue; // skipped or scissored-out strokes
            if (popped) guiRenderState.addGlyphToCurrentLayer(boxes[i]);
            else {
                // The first built stroke is rebuilt with maxScissor; its unbounded copy in boxes
                // is not submitted.
                guiRenderState.addGuiElement(new ColoredRectangleRenderState(RenderPipelines.GUI,
                        noTexture, poses[i], 1, 1, 0, 0, inks[i], inks[i], scissor, maxScissor));
                popped = true;
            }
        }
        return true;
    }
}
