// Stand-in for REI (the recipe viewer): only what Minuit calls.
package me.shedaniel.rei.api.client.registry.screen;

/** The areas of a screen REI's overlay keeps off, by screen class. */
public interface ExclusionZones {
    <T> void register(Class<? extends T> screenClass, ExclusionZonesProvider<? extends T> provider);
}
