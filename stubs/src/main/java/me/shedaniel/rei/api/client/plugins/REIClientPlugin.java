// Stand-in for REI (the recipe viewer): only what Minuit calls.
package me.shedaniel.rei.api.client.plugins;

import me.shedaniel.rei.api.client.registry.screen.ExclusionZones;
import me.shedaniel.rei.api.client.registry.screen.ScreenRegistry;

/** A client plugin: REI constructs it and calls its registration methods. */
public interface REIClientPlugin {
    default void registerScreens(ScreenRegistry registry) {
    }

    default void registerExclusionZones(ExclusionZones zones) {
    }
}
