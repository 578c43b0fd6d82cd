/*
 * Hands Mod Menu a factory that opens ThemeScreen with the calling screen as parent and minuit as
 * the mod id.
 */
package dev.jalvatia.minuit.fabric;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.jalvatia.minuit.client.ThemeScreen;

/**
 * The theme picker as Mod Menu's config screen.
 */
public final class MinuitModMenu implements ModMenuApi {
    @Override public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> new ThemeScreen(parent, "minuit");
    }
}
