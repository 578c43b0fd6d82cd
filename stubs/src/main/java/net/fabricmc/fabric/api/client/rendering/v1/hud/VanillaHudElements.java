// Stand-in for Fabric API: ids of the game's own HUD layers, anchors for mods' elements.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.resources.Identifier;

public final class VanillaHudElements {
    private VanillaHudElements() {}

    public static final Identifier CHAT = Identifier.fromNamespaceAndPath("minecraft", "chat");
}
