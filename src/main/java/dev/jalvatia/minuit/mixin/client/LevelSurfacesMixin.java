/*
 * Each time class_761's renderLevel returns, builds a pose from the camera's rotation and hands it
 * to BubbleLayer.surfaces.
 */
package dev.jalvatia.minuit.mixin.client;

import dev.jalvatia.minuit.port.mc.BubbleLayer;

import net.minecraft.class_1160;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_761.class)
public abstract class LevelSurfacesMixin {
    @Inject(method = "renderLevel", at = @At("RETURN"))
    private void minuit$surfaces(CallbackInfo ci) {
        class_4184 camera = class_310.method_1551().field_1773.method_19418();
        // A fresh stack carries no translation, only the two rotations below. These are applied in
        // order: method_19329 about field_20703 first, then method_19330 plus 180 about
        // field_20705. Swapping the order would give a different orientation.
        class_4587 stack = new class_4587();
        stack.method_22907(class_1160.field_20703.method_23214(camera.method_19329()));
        stack.method_22907(class_1160.field_20705.method_23214(camera.method_19330() + 180.0f));
        BubbleLayer.surfaces(stack);
    }
}
