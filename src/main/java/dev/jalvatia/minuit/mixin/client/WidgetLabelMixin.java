package dev.jalvatia.minuit.mixin.client;

import dev.jalvatia.minuit.internal.GameArea;
import dev.jalvatia.minuit.internal.WholeGame;
import dev.jalvatia.minuit.port.mc.LabelInk;

import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Menus own their ink: button and slider labels get the themed button text color
 * through GuiGraphicsExtractor.textRendererForWidget.
 */
@Mixin(GuiGraphicsExtractor.class)
public abstract class WidgetLabelMixin {
    /**
     * Tints the returned text collector for buttons and sliders. require = 0 keeps a
     * missing target an uncolored label, never a crash.
     */
    @Inject(method = "textRendererForWidget", at = @At("RETURN"), require = 0)
    private void minuit$labelInk(AbstractWidget widget, GuiGraphicsExtractor.HoveredTextEffects effects,
                                 CallbackInfoReturnable<ActiveTextCollector> cir) {
        // Only when menus are themed, only for buttons and sliders, and only if the returned
        // collector is a LabelInk. Otherwise the label keeps its vanilla color. widget.active
        // selects the ink, so inactive widgets can differ.
        if (WholeGame.on(GameArea.MENUS)
                && (widget instanceof AbstractButton || widget instanceof AbstractSliderButton)
                && cir.getReturnValue() instanceof LabelInk ink)
            ink.minuit$ink(WholeGame.buttonText(-1, widget.active));
    }
}
