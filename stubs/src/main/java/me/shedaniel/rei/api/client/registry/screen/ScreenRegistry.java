// Stand-in for REI (the recipe viewer): only what Minuit calls.
package me.shedaniel.rei.api.client.registry.screen;

/** Where a plugin tells REI about screens. */
public interface ScreenRegistry {
    void registerDecider(OverlayDecider decider);
}
