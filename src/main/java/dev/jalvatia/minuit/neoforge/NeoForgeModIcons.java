/*
 * Looks up a mod's jar path and declared logo file for ModIcons and returns null for unknown mod
 * ids. The logo entry is null when the mod declares no logo.
 */
package dev.jalvatia.minuit.neoforge;

import dev.jalvatia.minuit.client.ModIcons;

import net.neoforged.fml.ModList;

final class NeoForgeModIcons {
  private NeoForgeModIcons() {}

  static ModIcons.ModFile file(String modId) {
    var mod = ModList.get().getModContainerById(modId);
    if (!mod.isPresent()) {
      return null;
    }
    var info = mod.get().getModInfo();
    return ModIcons.ModFile.at(info.getOwningFile().getFile().getFilePath(),
        info.getLogoFile().orElse(null));
  }
}
