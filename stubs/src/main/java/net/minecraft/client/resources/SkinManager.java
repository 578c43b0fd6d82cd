// Stand-in for the game (client resources): looks skins up by profile; this host has no skin server.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.PlayerSkin;

public class SkinManager {
    /** Completes at once with no skin: there is no skin server to ask. */
    public CompletableFuture<Optional<PlayerSkin>> get(GameProfile profile) {
        return CompletableFuture.completedFuture(Optional.empty());
    }
}
