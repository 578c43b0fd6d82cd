package dev.jalvatia.minuit.port.mc;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_8658;
import net.minecraft.class_8690;

/**
 * The vanilla toast card, drawn at any width.
 */
public final class ToastCard {
    /**
     * The vanilla advancement toast sprite.
     */
    private static final class_2960 CARD = GameIds.of("minecraft", "toast/advancement");
    /**
     * The card's size in the sprite.
     */
    private static final int CARD_W = 160, CARD_H = 32;
    /**
     * Columns before CAP may repeat; the last EDGE columns form the right edge.
     */
    private static final int CAP = 156, EDGE = 4;

    private ToastCard() {
    }

    /**
     * Strokes the card at (0,0), width {@code w}.
     */
    public static void draw(class_332 g, int w) {
        class_8658 sprites = class_310.method_1551().method_52699();
        // At a non-native width with this sprite scaling, the middle columns are tiled between the left and right
        // edges instead of drawing the sprite as-is.
        boolean stretched = w != CARD_W && sprites.method_52714(sprites.method_18667(CARD)) instanceof class_8690.class_8693;
        if (!stretched) {
            g.method_52706(CARD, 0, 0, w, CARD_H);
            return;
        }
        for (int x = 0; x < w - EDGE; ) {
            // Only the first slice starts at sprite column 0, so the left edge is drawn once;
            // later slices start at EDGE.
            int band = x == 0 ? EDGE - EDGE : EDGE;
            // Slices stop before CAP so the right edge never repeats; e.g. w=400 draws slices 156,
            // 152 and 88 wide, then the edge at 396.
            int span = Math.min(w - EDGE - x, CAP - band);
            g.method_52708(CARD, CARD_W, CARD_H, band, EDGE - EDGE, x, EDGE - EDGE, span, CARD_H);
            x += span;
        }
        // The right edge always comes from sprite columns 156 to 160.
        g.method_52708(CARD, CARD_W, CARD_H, CAP, EDGE - EDGE, w - EDGE, EDGE - EDGE, EDGE, CARD_H);
    }
}
