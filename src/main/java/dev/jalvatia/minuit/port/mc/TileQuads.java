/*
 * Batches textured GUI quads. It binds the texture at id and a shader, writes four vertices for
 * each packed box under the current pose matrix into one quad buffer, and draws the whole buffer
 * in a single call.
 */
package dev.jalvatia.minuit.port.mc;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_757;

import org.joml.Matrix4f;

/**
 * Per-tile textured quads.
 */
public final class TileQuads {
  private TileQuads() {}

  /**
   * Draws packed {x, y, width, height, u, v, uWidth, vHeight}[count] in GUI space against atlasW/atlasH in one
   * buffered submit.
   */
  public static void draw(class_332 g, class_2960 id, int[] boxes, int count, int atlasW, int atlasH) {
    // With a count of zero or less, nothing is bound and no buffer is built.
    if (count <= 0) {
      return;
    }
    RenderSystem.setShaderTexture(0, id);
    RenderSystem.setShader(class_757::method_34542);
    Matrix4f pose = g.method_51448().method_23760().method_23761();
    class_287 b = class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1585);
    // Each box takes eight ints, so boxes needs at least count*8 entries, and at is the start of
    // the current box.
    for (int i = 0, at = 0; i < count; i++, at += 8) {
      // Width and height become far corners: {10, 20, 16, 8, …} spans x 10 to 26 and y 20 to 28.
      int x1 = boxes[at], y1 = boxes[at + 1], x2 = x1 + boxes[at + 2], y2 = y1 + boxes[at + 3];
      float u = boxes[at + 4], v = boxes[at + 5];
      // Texel offsets are divided by the atlas size: u=32, uWidth=16, atlasW=256 give u0=0.125 and
      // u1=0.1875.
      float u0 = (u + 0f) / atlasW, u1 = (u + boxes[at + 6]) / atlasW, v0 = (v + 0f) / atlasH, v1 = (v + boxes[at + 7]) / atlasH;
      b.method_22918(pose, x1, y1, 0f).method_22913(u0, v0);
      b.method_22918(pose, x1, y2, 0f).method_22913(u0, v1);
      b.method_22918(pose, x2, y2, 0f).method_22913(u1, v1);
      b.method_22918(pose, x2, y1, 0f).method_22913(u1, v0);
    }
    // The buffer is built and submitted once after all boxes, so every tile shares one texture and
    // shader state.
    class_286.method_43433(b.method_60800());
  }
}
