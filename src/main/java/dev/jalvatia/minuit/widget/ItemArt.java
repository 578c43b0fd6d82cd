package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Glyph;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.draw.TextureIcon;
import dev.jalvatia.minuit.theme.Palette;

import java.util.List;

public final class ItemArt {

    /** The height of an item row. */
    static final int ITEM_ROW = 18;

    /** The height an item row's mark rendered at native. */
    public static final int MARK = 9;

    private static final int VEIL_ALPHA = 160;

    /** Don't construct. */
    private ItemArt() {}

    /** Tells whether art is a game item. */
    public static boolean isItem(IconArt art) { return art instanceof ItemView; }

    /** Resolves the scale that fits a pixel extent in a row cell. */
    public static float scale(Draw d, int extent, int room) {
        // Art that already fits, or has no extent, is never scaled up.
        if (extent <= 0 || extent <= room) return 1f;
        int gs = Math.max(1, d.pixelScale());
        // Prefers whole steps of 1/pixelScale so pixels stay on the grid. Example: scale 3, extent
        // 16, room 9 gives floor(1.69) = 1, so 1/3.
        int n = Math.min(gs, (int) Math.floor((float) gs * room / extent));
        // When no whole step fits, it falls back to the exact ratio. Example: scale 1, extent 16,
        // room 9 gives 9/16.
        return n < 1 ? (float) room / extent : (float) n / gs;
    }

    /** Resolves the scale that fits a theme mark in a row cell, whether a theme-texel mark or not. */
    public static float scale(Draw d, IconArt art, int room) {
        int t = Math.max(1, art.texels());
        int extent = Math.max(art.width(), art.height());
        // Non-glyph art takes the plain ratio with no grid snapping.
        if (!(art instanceof Glyph)) return extent <= room ? 1f : (float) room / extent;
        if (t == 1 || art instanceof TextureIcon texture && texture.usesBase(d))
            return scale(d, extent, room);
        int gs = Math.max(1, d.pixelScale());
        int source = extent * t;
        // Counts whole texel multiples at native size or smaller. min(room, extent) keeps the
        // result at or below 1. Example: extent 8, texels 2, scale 2, room 9 gives k = 1, so scale
        // 1.
        int k = (int) Math.floor((double) (Math.min(room, extent) * gs) / source);
        if (k < 1) return scale(d, extent, room);
        return (float) (k * t) / gs;
    }

    /**
     * Resolves a view's full square footprint, row-height ceiling applied.
     */
    static int side(Draw d, IconArt art, int room) {
        if (art == null) return 0;
        return Math.round(Math.max(art.width(), art.height()) * scale(d, art, room));
    }

    /**
     * Return the source square for a potential {@link ItemView}. This does not apply item scaling,
     * simply the ceiling.
     */
    static int sideFor(IconArt art, int room) {
        if (art == null) return 0;
        return Math.min(room, Math.max(art.width(), art.height()));
    }

    /**
     * Draws art fit and centred in a square cell, returning the side drawn. A non-enabled
     * {@link ItemView} gets a translucent wash in the surface colour.
     */
    public static int fit(Draw d, IconArt art, int x, int y, int room, boolean enabled) {
        // With no palette, the tint is white and a disabled item's veil is black.
        return fit(d, null, art, x, y, room, 0xFFFFFFFF, enabled);
    }

    public static int fit(Draw d, Palette p, IconArt art, int x, int y, int room, int color,
            boolean enabled) {
        // Null art or a non-positive room draws nothing and returns 0.
        if (art == null || room <= 0) return 0;
        float s = scale(d, art, room);
        int w = Math.round(art.width() * s);
        int h = Math.round(art.height() * s);
        int left = x + (room - w) / 2;
        int top = y + (room - h) / 2;
        // Transforms only when scaling. Every push is paired with a pop.
        if (s == 1f) art.draw(d, left, top, color, 1f);
        else {
            d.push(left, top, s);
            art.draw(d, 0, 0, color, 1f);
            d.pop();
        }
        if (!enabled && isItem(art)) {
            // Alpha 160 of 255 covers the item at about 63%.
            int veil = p == null ? 0 : p.surface();
            d.fill(left, top, left + w, top + h, (VEIL_ALPHA << 24) | (veil & 0xFFFFFF));
        }
        return Math.max(w, h);
    }

    /**
     * Draws an icon's row mark left-anchored at {@code left}, vertically centered in the row band,
     * and returns its width.
     */
    static int inRow(Draw d, Palette p, IconArt art, int left, int top, int bandH, int room,
            int color, boolean enabled) {
        if (art == null || room <= 0) return 0;
        float s = scale(d, art, room);
        int w = Math.round(art.width() * s);
        int h = Math.round(art.height() * s);
        int y = top + (bandH - h) / 2;
        if (s == 1f) art.draw(d, left, y, color, 1f);
        else {
            d.push(left, y, s);
            art.draw(d, 0, 0, color, 1f);
            d.pop();
        }
        if (!enabled && isItem(art)) {
            int veil = p == null ? 0 : p.surface();
            d.fill(left, y, left + w, y + h, (VEIL_ALPHA << 24) | (veil & 0xFFFFFF));
        }
        return w;
    }

    /** Width of art scaled proportionally so its longest side fits the room. */
    static int rowWidth(IconArt art, int room) {
        if (art == null) return 0;
        int extent = Math.max(art.width(), art.height());
        // Integer division; the max keeps at least one pixel. Example: 32x16 art in room 9 is 9
        // wide and 4 high.
        return extent <= room ? art.width() : Math.max(1, room * art.width() / extent);
    }

    /**
     * Limits art to a row's longest dimension.
     */
    public static IconArt fitted(IconArt art, int room) {
        // Returns the same instance when it already fits, so Fitted only wraps oversize art.
        if (art == null || (art.width() <= room && art.height() <= room)) return art;
        return new Fitted(art, room);
    }

    private record Fitted(IconArt art, int room) implements IconArt {

        @Override public int width() { return rowWidth(art, room); }

        @Override public int height() {
            return Math.max(1, room * art.height() / Math.max(art.width(), art.height()));
        }

        @Override public void draw(Draw d, int x, int y, int color, float alpha) {
            float s = scale(d, art, room);
            // Centres the scaled art in the rounded box to absorb rounding.
            int left = x + Math.round((width() - art.width() * s) / 2f);
            int top = y + Math.round((height() - art.height() * s) / 2f);
            d.push(left, top, s);
            art.draw(d, 0, 0, color, alpha);
            d.pop();
        }
    }

    /**
     * Draws the art's item overlay (the durability bar, the count) over a drawn square.
     */
    static void decorations(Draw d, ItemView item, int x, int y) {
        if (item == null) return;
        // A count shows only above one.
        d.itemDecorations(item, x, y, item.count() > 1 ? SlotComponent.shortCount(item.count()) : null);
    }

    /**
     * A tooltip's lead line, the resolved game name.
     */
    static List<String> nameTip(ItemView item) {
        return TipLines.item(item, name(item));
    }

    /**
     * An item's display name, resolved from the plugged lookup.
     */
    public static String name(ItemView item) {
        if (item == null || item.id() == null) return "";
        // NONE returns the id itself, so the prettified fallback runs only when a lookup gives
        // null or blank.
        String n = ItemLookup.game().name(item.id());
        if (n != null && !n.isBlank()) return n;
        String id = item.id();
        int colon = id.indexOf(':');
        // Drops the namespace before the first colon and title-cases words split on underscores.
        // "mod:iron_bar" becomes "Iron Bar"; empty words from double underscores are skipped.
        String path = colon >= 0 ? id.substring(colon + 1) : id;
        StringBuilder out = new StringBuilder();
        for (String word : path.split("_")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }
}
