/*
 * Thin static wrappers over Forge's ModList and the logout event bus. They give callers mod files
 * by id or as a full list, plus a callback for each logout.
 */
package dev.jalvatia.minuit.forge;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModFileInfo;

/** Forge's mod files and logout event. */
final class ForgeMods {
    private ForgeMods() {}

    static IModFileInfo fileById(String modId) {
        return ModList.getModFileById(modId);
    }

    static List<IModFileInfo> files() {
        return ModList.getModFiles();
    }

    /** Calls back with each player that logs out. */
    static void onLogout(Consumer<Player> left) {
        // The callback receives the event's entity as a plain Player. The caller must check for
        // ServerPlayer itself.
        PlayerEvent.PlayerLoggedOutEvent.BUS.addListener(e -> left.accept(e.getEntity()));
    }
}
