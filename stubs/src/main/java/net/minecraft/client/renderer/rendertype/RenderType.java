// Stand-in for the game (client renderer): how world geometry is drawn (a name and its texture).
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public record RenderType(String name, Identifier texture) {
}
