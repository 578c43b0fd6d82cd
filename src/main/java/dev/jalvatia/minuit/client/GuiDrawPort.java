/*
 * Static helpers between GUI code and RenderSystem. They draw under a pose by loading it onto the
 * model-view stack, hand tooltips to TipPipe, build a text style from packed flag bits, and tint
 * textured blits with an ARGB colour, restoring shader state afterwards.
 */
package dev.jalvatia.minuit.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.widget.Tip;

import net.minecraft.class_1799;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_757;

final class GuiDrawPort {
    private GuiDrawPort() {}

    static void posed(class_4587 pose, Runnable draw) {
        var modelView = RenderSystem.getModelViewStack();
        modelView.method_22903();
        // The pose is multiplied in after a push, so the pop below restores the previous matrix.
        // applyModelViewMatrix runs after both the push and the pop so the shader sees the current
        // top each time.
        modelView.method_34425(pose.method_23760().method_23761());
        RenderSystem.applyModelViewMatrix();
        draw.run();
        modelView.method_22909();
        RenderSystem.applyModelViewMatrix();
    }

    static void itemTooltip(class_437 screen, class_4587 pose, class_1799 stack, int x, int y) {
        TipPipe.item(screen, pose, stack, x, y);
    }

    static boolean tip(class_437 screen, class_4587 pose, class_327 font, Tip tip, int x, int y, Theme theme) {
        return TipPipe.render(screen, pose, font, tip, x, y, theme);
    }

    // Style bits: 0 bold, 1 italic, 2 underline, 3 strikethrough, 4 obfuscated.
    static class_2583 style(int color, int style) {
        // The colour is masked to its low 24 bits, so alpha is dropped; 0x80FF0000 becomes
        // 0xFF0000. Each flag is tested by its own bit, so style 0 leaves all of them off.
        return class_2583.field_24360.method_36139(color & 0xFFFFFF).method_10982((style & 1) != 0).method_10978((style & 2) != 0).method_30938((style & 4) != 0).method_36140((style & 8) != 0).method_36141((style & 16) != 0);
    }

    static void textured(int argb, Runnable blit) {
        RenderSystem.setShader(class_757::method_34542);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Unpacks ARGB into 0 to 1 floats; 0x80FF8000 gives r 1.0, g about 0.502, b 0, a about
        // 0.502. Alpha uses >>> so a set top bit does not turn negative.
        RenderSystem.setShaderColor((argb >> 16 & 0xFF) / 255.0f, (argb >> 8 & 0xFF) / 255.0f, (argb & 0xFF) / 255.0f, (argb >>> 24) / 255.0f);
        blit.run();
        // Resets to opaque white and turns blending off so later draws are not tinted by this
        // colour.
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        RenderSystem.disableBlend();
    }

    static void bind(class_2960 texture) {
        RenderSystem.setShaderTexture(0, texture);
    }
}
