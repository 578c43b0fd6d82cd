/*
 * An IconArt with a fixed 8x8 size that draws the wrapped art centred in that square, at the scale
 * ItemArt.scale gives for the room.
 */
package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.IconArt;

/**
 * An icon centred in an 8x8 mark, scaled by {@link ItemArt#scale} for the given room.
 */
public record PlacedIcon(IconArt art, int room) implements IconArt {

    @Override
    public int width() {
        return 8;
    }

    @Override
    public int height() {
        return 8;
    }

    @Override
    public void draw(Draw d, int x, int y, int color, float alpha) {
        float s = ItemArt.scale(d, art, room);
        int w = Math.round(art.width() * s), h = Math.round(art.height() * s);
        // Integer halving rounds odd leftovers down; a 5-wide art at scale 1 lands 1 pixel right
        // of x.
        int left = x + (8 - w) / 2, top = y + (8 - h) / 2;
        if (s == 1F) art.draw(d, left, top, color, alpha);
        else {
            d.push(left, top, s);
            art.draw(d, 0, 0, color, alpha);
            d.pop();
        }
    }
}
