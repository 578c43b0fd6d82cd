package dev.jalvatia.minuit.port.mc;

import dev.jalvatia.minuit.client.MinuitItems;
import dev.jalvatia.minuit.internal.GameToasts;
import dev.jalvatia.minuit.widget.ToastSpec;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the game's advancement toasts in the Minuit look: builds the toast
 * spec and paints the game's advancement card at any width.
 */
public final class AdvancementToasts {
    private static final Logger LOG = LoggerFactory.getLogger("minuit");

    /** The card the game's own advancement toast wears. */
    private static final Identifier CARD = Identifier.withDefaultNamespace("toast/advancement");
    private static final int CARD_W = 160;
    private static final int CARD_H = 32;
    private static final int EDGE = 4;

    private AdvancementToasts() {}

    /** The toast for a finished advancement; it is logged as well. */
    public static ToastSpec spec(Component frameName, Component title, GameToasts.Kind kind, ItemStack icon) {
        ToastSpec spec = GameToasts.advancement(
                frameName.getString(), title.getString(), icon.isEmpty() ? null : MinuitItems.view(icon));
        // Locale.ROOT keeps the lowercased kind name the same under every default locale.
        LOG.info("minuit: themed advancement toast, {}: {}", kind.name().toLowerCase(Locale.ROOT), spec.body());
        return spec;
    }

    /**
     * Paints the card at width {@code w}. At its native width it is drawn
     * whole; otherwise it is tiled from its pieces.
     */
    public static void card(GuiGraphicsExtractor g, int w) {
        // At the native width no tiling is needed.
        if (w == CARD_W) {
            g.blitSprite(RenderPipelines.GUI_TEXTURED, CARD, 0, 0, CARD_W, CARD_H);
            return;
        }
        // A card of another width keeps its corners and tiles its middle.
        for (int x = 0; x < w - EDGE; ) {
            // Only the first tile carries the left corner.
            int u = x == 0 ? 0 : EDGE;
            // Middle tiles read from u = EDGE and stop before the art's right corner. For w = 200:
            // 0..156 comes from u 0, then 156..196 from u 4, and the right corner goes at 196.
            int span = Math.min((w - EDGE) - x, CARD_W - EDGE - u);
            g.blitSprite(RenderPipelines.GUI_TEXTURED, CARD, CARD_W, CARD_H, u, 0, x, 0, span, CARD_H);
            x += span;
        }
        // The right corner always ends the card.
        g.blitSprite(RenderPipelines.GUI_TEXTURED, CARD, CARD_W, CARD_H,
                CARD_W - EDGE, 0, w - EDGE, 0, EDGE, CARD_H);
    }
}
