// Stand-in for REI (the recipe viewer): only what Minuit calls.
package me.shedaniel.rei.api.client.registry.screen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.InteractionResult;

/** Decides, for the screens it handles, whether REI's overlay is shown; higher priorities are asked first. */
public interface OverlayDecider {
    <R extends Screen> boolean isHandingScreen(Class<R> screen);

    default <R extends Screen> InteractionResult shouldScreenBeOverlaid(R screen) {
        return InteractionResult.PASS;
    }

    default double getPriority() {
        return 0.0;
    }
}
