package dev.jalvatia.minuit.port.mc;

import dev.jalvatia.minuit.client.GuiDraw;
import dev.jalvatia.minuit.internal.GuiPart;
import dev.jalvatia.minuit.internal.NineSlice;
import dev.jalvatia.minuit.internal.PartTable;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

/** The vanilla draw half of the sprite seam. */
public final class GameSprites {
    /** The map-icons texture the markers draw from: an 8x8 tile grid,
     * four tiles a row, in {@link #MARKERS} order. Unknown names draw
     * nothing. */
    private static final String MAP_ICONS = "minecraft:textures/map/map_icons.png";
    /** Path prefix of markers requested as single decoration files. */
    private static final String MARKER_FILES = "minecraft:textures/map/decorations/";
    /** Atlas id of markers requested as sprites. */
    private static final String MAP_DECORATIONS = "minecraft:map_decorations";
    /**
     * Order is the tile order in the icon grid: name i sits at column i % 4, row i / 4. The ten
     * names fill rows 0 to 2.
     */
    private static final List<String> MARKERS = Arrays.asList("player",
        "frame", "red_marker", "blue_marker", "target_x", "target_point",
        "player_off_map", "player_off_limits", "woodland_mansion", "ocean_monument");

    private GameSprites() {}

    public static PartTable.Art art(GuiPart part) {
        /* Checkbox parts have no art here; every other part comes from
         * the legacy widgets table. */
        return switch (part) {
            case CHECKBOX, CHECKBOX_SELECTED, CHECKBOX_HIGHLIGHTED,
                 CHECKBOX_SELECTED_HIGHLIGHTED -> null;
            default -> PartTable.LEGACY_WIDGETS.resolve(part);
        };
    }

    /** Draws the part from the legacy widgets art; returns whether it
     * drew. */
    public static boolean part(GuiDraw d, GuiPart part, int x, int y, int w, int h, float alpha) {
        return NineSlice.draw(d, art(part), x, y, w, h, alpha);
    }

    /** Draws an item or block sprite from the 1.12.2 texture map, under
     * its legacy name; other atlases draw nothing. */
    public static void atlas(String atlas, String sprite, int x, int y, int w, int h) {
        // Only these two ids map onto the block/item texture map. Any other id returns before any
        // texture is bound.
        if (!"minecraft:items".equals(atlas) && !"minecraft:blocks".equals(atlas)) return;
        var mc = Minecraft.func_71410_x();
        var found = mc.func_147117_R().func_110572_b(legacyName(sprite));
        mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
        var buffer = Tessellator.func_178181_a().func_178180_c();
        // Mode 7 is GL_QUADS. The four vertices go (x, y+h), (x+w, y+h), (x+w, y), (x, y), each
        // with the matching sprite u/v corner.
        buffer.func_181668_a(7, DefaultVertexFormats.field_181707_g);
        buffer.func_181662_b(x, y + h, 0).func_187315_a(found.func_94209_e(), found.func_94210_h()).func_181675_d();
        buffer.func_181662_b(x + w, y + h, 0).func_187315_a(found.func_94212_f(), found.func_94210_h()).func_181675_d();
        buffer.func_181662_b(x + w, y, 0).func_187315_a(found.func_94212_f(), found.func_94206_g()).func_181675_d();
        buffer.func_181662_b(x, y, 0).func_187315_a(found.func_94209_e(), found.func_94206_g()).func_181675_d();
        Tessellator.func_178181_a().func_78381_a();
    }

    /** `item/diamond` -> `minecraft:items/diamond`, `block/stone` ->
     * `minecraft:blocks/stone`; other paths keep their name, and a
     * missing namespace becomes `minecraft`. */
    static String legacyName(String sprite) {
        // Only the first colon splits. With no colon, colon + 1 is 0 and the whole string is the
        // path. For example, "block/stone" becomes "minecraft:blocks/stone".
        int colon = sprite.indexOf(':');
        String ns = colon < 0 ? "minecraft" : sprite.substring(0, colon);
        String path = sprite.substring(colon + 1);
        if (path.startsWith("item/")) path = "items/" + path.substring(5);
        else if (path.startsWith("block/")) path = "blocks/" + path.substring(6);
        return ns + ":" + path;
    }

    /** Draws a map-decorations sprite as a marker; false for other
     * atlases. */
    public static boolean atlasMarker(GuiDraw d, String atlas, String sprite,
            int x, int y, int w, int h, int argb) {
        if (!MAP_DECORATIONS.equals(atlas)) return false;
        // Drops any namespace. With no colon, indexOf gives -1 and the whole sprite name is used.
        marker(d, sprite.substring(sprite.indexOf(':') + 1), x, y, w, h, argb);
        return true;
    }

    /** Draws a marker requested as a decoration file; false for other
     * textures. */
    public static boolean markerFile(GuiDraw d, String texture, int x, int y,
            int w, int h, float alpha) {
        if (!texture.startsWith(MARKER_FILES) || !texture.endsWith(".png")) return false;
        // Strips the prefix and the 4-character ".png". For example,
        // "minecraft:textures/map/decorations/red_marker.png" becomes "red_marker".
        marker(d, texture.substring(MARKER_FILES.length(),
            texture.length() - 4), x, y, w, h, NineSlice.white(alpha));
        return true;
    }

    private static void marker(GuiDraw d, String name, int x, int y, int w, int h, int argb) {
        int i = MARKERS.indexOf(name);
        // For example, "target_x" is index 4, giving u 0, v 8 in the 32x32 texture. An unknown
        // name gives -1 and draws nothing.
        if (i >= 0) d.blitTinted(MAP_ICONS, x, y, w, h,
            8 * (i % 4), 8 * (i / 4), 8, 8, 32, 32, argb);
    }
}
