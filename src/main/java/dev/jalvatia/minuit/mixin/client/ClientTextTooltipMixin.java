package dev.jalvatia.minuit.mixin.client;

import dev.jalvatia.minuit.internal.ItemTipLook;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTextTooltip;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Redraws each text tooltip line in the themed tip's inks while ItemTipLook.current() is non-null.
 */
@Mixin(ClientTextTooltip.class)
public abstract class ClientTextTooltipMixin {
    @Shadow @Final private FormattedCharSequence text;

    /** Only while an item tip is themed: the line is drawn with the tip's own inks
     *  instead of the vanilla text colors. */
    @Inject(method = "extractText", at = @At("HEAD"), cancellable = true)
    private void minuit$themedInk(GuiGraphicsExtractor g, Font font, int x, int y, CallbackInfo ci) {
        ItemTipLook look = ItemTipLook.current();
        // With no themed tip the vanilla text draw runs.
        if (look == null) return;
        // Draw manually without shadow, with the base ink forced opaque.
        g.text(font, minuit$legible(text, look), x, y, look.nextInk() | 0xFF000000, false);
        // Cancelled only after the themed draw, so each line is drawn once and nextInk() is read
        // once per line.
        ci.cancel();
    }

    /** Maps each authored style color through the tip's ink so it stays legible;
     *  uncolored styles pass through unchanged. */
    @Unique
    private static FormattedCharSequence minuit$legible(FormattedCharSequence text, ItemTipLook look) {
        // The mapping is lazy: it runs per code point when the sequence is drawn. inkOf's result
        // is masked to 24 bits for fromRgb, so 0xFF112233 becomes 0x112233. Uncolored runs keep
        // the base ink.
        return sink -> text.accept((i, style, cp) -> {
            var c = style.getColor();
            return sink.accept(i, c == null ? style
                            : style.withColor(TextColor.fromRgb(look.inkOf(c.getValue()) & 0xFFFFFF)), cp);
        });
    }
}
