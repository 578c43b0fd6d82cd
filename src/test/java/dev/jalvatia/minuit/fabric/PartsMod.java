/*
 * At client start-up, adds one 60x12 HUD part named compass to the main HUD layer, placed 4,4 from
 * the top-left. It draws "Compass N" in opaque white, 2 pixels in from the part's corner.
 */
package dev.jalvatia.minuit.fabric;

import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.widget.HudAnchor;
import dev.jalvatia.minuit.widget.HudLayer;
import dev.jalvatia.minuit.widget.HudPart;

import net.fabricmc.api.ClientModInitializer;

/** A client mod for the HUD tests: one HUD part, as another mod adds its parts to Minuit's HUD layer. */
public final class PartsMod implements ClientModInitializer {
    @Override public void onInitializeClient() {
        HudLayer.main().add(new HudPart("parts", "compass", HudAnchor.TOP_LEFT, 60, 12) {
            @Override protected void draw(Draw d, Theme theme, int x, int y, float partialTicks) {
                d.text("Compass N", x + 2, y + 2, 0xFFFFFFFF);
            }
        }.at(HudAnchor.TOP_LEFT, 4, 4));
    }
}
