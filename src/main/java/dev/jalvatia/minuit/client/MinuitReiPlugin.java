/*
 * Registers two REI client hooks for Minuit container screens. An overlay decider turns REI's
 * overlay off when the kit's viewers don't show add-ons. An exclusion-zone provider turns each of
 * the screen's extra areas into a rectangle that REI keeps clear.
 */
package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.Box;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.math.Rectangle;
import me.shedaniel.rei.api.client.plugins.REIClientPlugin;
import me.shedaniel.rei.api.client.registry.screen.ExclusionZones;
import me.shedaniel.rei.api.client.registry.screen.OverlayDecider;
import me.shedaniel.rei.api.client.registry.screen.ScreenRegistry;
import me.shedaniel.rei.forge.REIPluginClient;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.InteractionResult;

/** Hides the REI overlay on container kits that don't show add-ons, and keeps it off their extra areas. */
@REIPluginClient
public final class MinuitReiPlugin implements REIClientPlugin {

    @Override
    public void registerScreens(ScreenRegistry registry) {
        registry.registerDecider(new OverlayDecider() {
            @Override
            public <R extends Screen> boolean isHandingScreen(Class<R> screen) {
                // Claims every subclass of the container screen, so this decider is consulted for
                // all of them.
                return MinuitContainerScreen.class.isAssignableFrom(screen);
            }

            @Override
            public <R extends Screen> InteractionResult shouldScreenBeOverlaid(R screen) {
                if (screen instanceof MinuitContainerScreen<?> kit && !kit.host.viewers().showsAddons()) {
                    // FAIL vetoes the overlay for this screen, while PASS leaves the choice to
                    // other deciders and REI's default.
                    return InteractionResult.FAIL;
                }
                return InteractionResult.PASS;
            }

            @Override
            public double getPriority() {
                return 10.0;
            }
        });
    }

    @Override
    public void registerExclusionZones(ExclusionZones zones) {
        zones.register(MinuitContainerScreen.class, given -> {
            List<Rectangle> areas = new ArrayList<>();
            // The cast holds because the zone is registered only for that class, and each Box maps
            // one-to-one onto a Rectangle.
            for (Box box : ((MinuitContainerScreen<?>) given).extraAreas()) {
                areas.add(new Rectangle(box.x(), box.y(), box.w(), box.h()));
            }
            return areas;
        });
    }
}
