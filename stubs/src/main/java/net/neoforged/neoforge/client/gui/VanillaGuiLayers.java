// Stand-in for NeoForge (loader): the ids of the game's own HUD layers, in drawing order.
package net.neoforged.neoforge.client.gui;

import java.util.List;

import net.minecraft.resources.Identifier;

/**
 * Lists only five of the game's HUD layers; NeoForge's VanillaGuiLayers has many more and no ORDER
 * list.
 */
public final class VanillaGuiLayers {
    public static final Identifier HOTBAR = Identifier.fromNamespaceAndPath("minecraft", "hotbar");
    public static final Identifier SLEEP_OVERLAY = Identifier.fromNamespaceAndPath("minecraft", "sleep_overlay");
    public static final Identifier CHAT = Identifier.fromNamespaceAndPath("minecraft", "chat");
    public static final Identifier TAB_LIST = Identifier.fromNamespaceAndPath("minecraft", "tab_list");
    public static final Identifier SUBTITLE_OVERLAY = Identifier.fromNamespaceAndPath("minecraft", "subtitle_overlay");

    /** All of them, in drawing order. */
    public static final List<Identifier> ORDER = List.of(HOTBAR, SLEEP_OVERLAY, CHAT, TAB_LIST, SUBTITLE_OVERLAY);

    private VanillaGuiLayers() {}
}
