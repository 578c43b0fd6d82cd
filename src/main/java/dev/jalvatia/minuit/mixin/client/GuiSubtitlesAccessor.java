package dev.jalvatia.minuit.mixin.client;

import net.minecraft.class_329;
import net.minecraft.class_359;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reaches the HUD's subtitle overlay and lets the item-name highlight timer be set.
 */
@Mixin(class_329.class)
public interface GuiSubtitlesAccessor {
    @Accessor("subtitleOverlay")
    class_359 minuit$subtitleOverlay();

    /**
     * Only a setter is exposed; the value counts in ticks.
     */
    @Accessor("toolHighlightTimer")
    void minuit$toolHighlightTimer(int ticks);
}
