/*
 * Draws a string in world space under a matrix built from base. The matrix is moved to origin
 * relative to the camera, turned by yaw and then pitch in degrees, and scaled with y flipped
 * before it goes to the font renderer.
 */
package dev.jalvatia.minuit.port.mc;

import net.minecraft.class_243;
import net.minecraft.class_327;
import net.minecraft.class_4597;

import org.joml.Matrix4f;

final class SurfaceText {
    private SurfaceText() {}

    static void draw(class_327 font, class_4597 buffers, Matrix4f base, class_243 camera, String text, int argb,
            double[] origin, float yaw, float pitch, float scale) {
        // Subtracting the camera position makes origin camera-relative, so origin must hold at
        // least three entries, in x, y, z order.
        Matrix4f m = new Matrix4f(base)
                .translate((float) (origin[0] - camera.field_1352), (float) (origin[1] - camera.field_1351),
                        (float) (origin[2] - camera.field_1350))
                .rotateY((float) Math.toRadians(yaw)).rotateX((float) Math.toRadians(pitch))
                .scale(scale, -scale, scale);
        font.method_27521(text, 0f, 0f, argb, false, m, buffers, class_327.class_6415.field_33995, 0, 0xF000F0);
    }
}
