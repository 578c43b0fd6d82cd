/*
 * Collects loader facts at startup. It records the game and NeoForge versions, then handles each
 * loaded mod that declares a minuit_features property. For each such mod it registers the display
 * name, the feature requests and an icon reader for its logo inside the mod's archive.
 */
package dev.jalvatia.minuit.neoforge;

import dev.jalvatia.minuit.internal.FeatureAsks;
import dev.jalvatia.minuit.internal.GameFacts;
import dev.jalvatia.minuit.internal.ModIcons;

import net.neoforged.fml.ModList;

final class NeoForgeAsks {
  private NeoForgeAsks() {}

  /**
   * Returns null when no container has that id.
   */
  private static String version(final String modId) {
    return ModList.get().getModContainerById(modId)
        .map(mod -> mod.getModInfo().getVersion().toString()).orElse(null);
  }

  static void read() {
    GameFacts.record(version("minecraft"), "NeoForge " + version("neoforge"));
    for (var mod : ModList.get().getMods()) {
      Object asks = mod.getModProperties().get("minuit_features");
      if (asks != null) {
        FeatureAsks.name(mod.getModId(), mod.getDisplayName());
        FeatureAsks.fromMetadata(mod.getModId(), asks);
        ModIcons.reader(mod.getModId(), ModIcons.inArchive(
            mod.getOwningFile().getFile().getFilePath(), mod.getLogoFile().orElse(null)));
      }
    }
  }
}
