/*
 * Rebuilds minuit's theme data on each resource reload. It empties the texture cache, passes the
 * host state the selected language and a check for whether the game is paused, then reads every
 * .json resource under the minuit folder as UTF-8 text into ThemeFiles.Entry records. Those
 * records go to ThemeFiles.reload, whose returned text is logged. Whole-game support, the cursor
 * and the menu contrast check are then reloaded against the same manager. hasTexture answers from
 * a concurrent cache that holds until the next reload.
 */
package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.Internal;
import dev.jalvatia.minuit.internal.HostState;
import dev.jalvatia.minuit.internal.MenuLook;
import dev.jalvatia.minuit.internal.ThemeFiles;
import dev.jalvatia.minuit.internal.WholeGame;
import dev.jalvatia.minuit.port.mc.GameCursor;
import dev.jalvatia.minuit.port.mc.GameIds;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reloads the theme files found under the resource folder {@code minuit} on
 * every resource reload.
 */
@Internal
public final class ThemeReload implements ResourceManagerReloadListener {
  public static final String ID = "themes";
  private static final Logger LOG = LoggerFactory.getLogger("minuit");

  /** Whether each asked-for texture exists, cleared on every reload. */
  private static final Map<String, Boolean> TEXTURES = new ConcurrentHashMap<>();

  @Override
  public void onResourceManagerReload(final ResourceManager manager) {
    // Cleared first so that hasTexture looks each texture up again in the new resource set.
    TEXTURES.clear();
    HostState.feed(Minecraft.getInstance().getLanguageManager().getSelected(),
      () -> Minecraft.getInstance().isPaused());
    final Map<Identifier, Resource> found =
      manager.listResources("minuit", id -> id.getPath().endsWith(".json"));
    final List<ThemeFiles.Entry> entries = new ArrayList<>();
    for (final Map.Entry<Identifier, Resource> e : found.entrySet()) {
      // Names the file and the pack it came from, for log messages only.
      final String source = e.getKey() + " (" + e.getValue().sourcePackId() + ")";
      // Drops the folder prefix and its slash (6 + 1 characters), so "minuit/themes/dark.json"
      // becomes "themes/dark.json".
      final String path = e.getKey().getPath().substring("minuit".length() + 1);
      try (InputStream in = e.getValue().open()) {
        entries.add(new ThemeFiles.Entry(source, e.getKey().getNamespace(), path,
          new String(in.readAllBytes(), StandardCharsets.UTF_8)));
      } catch (final IOException ex) {
        // A file that cannot be read is left out, and the other files still load.
        LOG.warn("minuit theme file {} skipped: {}", source, ex.getMessage());
      }
    }
    LOG.info(ThemeFiles.reload(entries, LOG::warn));
    WholeGame.reloaded(manager);
    GameCursor.reload(GameIds.window());
    MenuLook.checkContrast(t -> manager.getResourceOrThrow(GameIds.id(t)).open(), LOG::warn);
  }

  /** True if the texture resolves somewhere in the current resources. */
  public static boolean hasTexture(final String texture) {
    // Caches misses as well as hits, so a texture found missing stays missing until the next
    // reload clears the map.
    return TEXTURES.computeIfAbsent(texture, ThemeReload::lookUp);
  }

  private static boolean lookUp(final String texture) {
    // Any RuntimeException from building the id or from the lookup counts as a missing texture,
    // not as an error.
    try {
      return Minecraft.getInstance().getResourceManager().getResource(GameIds.id(texture)).isPresent();
    } catch (final RuntimeException e) {
      return false;
    }
  }
}
