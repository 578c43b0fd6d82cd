package dev.jalvatia.minuit.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

/** Creates minuit's key mappings under minuit's own category. */
final class ThemeKeyMapping {
  /**
   * Every key made here shares this one category.
   */
  private static final KeyMapping.Category CATEGORY =
    new KeyMapping.Category(Identifier.fromNamespaceAndPath("minuit", "minuit"));

  private ThemeKeyMapping() {
  }

  /** A key of our own making, under our own category, by a name we hand it. */
  static KeyMapping create(final String name, final int key) {
    return new KeyMapping(name, key, CATEGORY);
  }
}
