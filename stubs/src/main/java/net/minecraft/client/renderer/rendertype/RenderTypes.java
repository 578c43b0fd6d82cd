// Stand-in for the game (client renderer): the render types world geometry uses.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private RenderTypes() {}

    /** Text-like textured quads pushed slightly towards the camera. */
    public static RenderType textPolygonOffset(Identifier texture) {
        return new RenderType("text_polygon_offset", texture);
    }

    public static RenderType entityCutout(Identifier texture) {
        return new RenderType("entity_cutout", texture);
    }
}
