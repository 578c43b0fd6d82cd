package dev.jalvatia.minuit.port.mc;

import com.mojang.authlib.GameProfile;

import dev.jalvatia.minuit.draw.AsyncImage;
import dev.jalvatia.minuit.internal.port.SkinBridge;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * The engine's skin request, served from the game's own skin machinery:
 * the connected player's skin first, otherwise the default skin followed
 * by the game's async lookup.
 */
public final class GameSkins implements SkinBridge {

  /**
   * Every skin texture is reported at this one size, whichever source served it.
   */
  private static final int SIZE = 64;

  @Override
  public void fill(AsyncImage target, UUID id, String name) {
    Minecraft mc = Minecraft.getInstance();
    ClientPacketListener connection = mc.getConnection();
    // Without a connection there is no player info, so the default is shown.
    PlayerInfo info = connection == null ? null : connection.getPlayerInfo(id);
    if (info != null) {
      show(target, info.getSkin());
      return;
    }
    // The deterministic default shows at once; the real skin follows when
    // the game's lookup lands.
    show(target, DefaultPlayerSkin.get(id));
    // Without a usable name no profile lookup is made, and the default stays.
    if (name == null || name.isBlank()) return;
    mc.getSkinManager().get(new GameProfile(id, name)).thenAccept(found -> {
      // An empty lookup leaves the default skin in place.
      if (!found.isPresent()) return;
      // The result is handed back to the game thread, whichever thread completed the lookup.
      mc.execute(() -> show(target, found.get()));
    });
  }

  private static void show(AsyncImage target, PlayerSkin skin) {
    target.ready(skin.body().texturePath().toString(), SIZE, SIZE);
  }
}
