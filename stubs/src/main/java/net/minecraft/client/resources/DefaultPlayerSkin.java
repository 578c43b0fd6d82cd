// Stand-in for the game (client resources): the default skin a player wears, picked by their id.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public final class DefaultPlayerSkin {
    private static final PlayerSkin[] DEFAULT_SKINS = {
        skin("entity/player/wide/steve", PlayerModelType.WIDE),
        skin("entity/player/slim/alex", PlayerModelType.SLIM),
    };

    private DefaultPlayerSkin() {}

    public static PlayerSkin get(UUID id) {
        // Only Steve (wide) and Alex (slim) are listed here, so a UUID picks between two skins;
        // the game lists more default skins.
        return DEFAULT_SKINS[Math.floorMod(id.hashCode(), DEFAULT_SKINS.length)];
    }

    public static PlayerSkin getDefaultSkin() {
        return DEFAULT_SKINS[0];
    }

    private static PlayerSkin skin(String path, PlayerModelType model) {
        return new PlayerSkin(new ClientAsset.ResourceTexture(Identifier.withDefaultNamespace(path)), null, null, model, true);
    }
}
