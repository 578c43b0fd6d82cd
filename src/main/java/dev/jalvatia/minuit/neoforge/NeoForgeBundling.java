/*
 * Detects when this mod's jar was discovered inside another mod file and reports the outer file to
 * Bundling. The outer file is named by its first mod, for example "Some Mod (somemod)", or by its
 * file name when it declares no mods.
 */
package dev.jalvatia.minuit.neoforge;

import dev.jalvatia.minuit.internal.Bundling;

import net.neoforged.fml.ModList;

final class NeoForgeBundling {
  private NeoForgeBundling() {}

  static void check() {
    var file = ModList.get().getModFileById("minuit");
    var parent = file == null ? null : file.getFile().getDiscoveryAttributes().parent();
    if (parent == null) {
      return;
    }
    var mods = parent.getModInfos();
    var owner = mods.isEmpty() ? null : mods.get(0);
    Bundling.found(owner == null
        ? String.valueOf(parent.getFilePath().getFileName())
        : owner.getDisplayName() + " (" + owner.getModId() + ")");
  }
}
