// Stand-in for JEI (the recipe viewer): only what Minuit calls.
package mezz.jei.api;

import mezz.jei.api.registration.IGuiHandlerRegistration;

import net.minecraft.resources.Identifier;

/** A JEI plugin: JEI constructs it and calls its registration methods. */
public interface IModPlugin {
    Identifier getPluginUid();

    default void registerGuiHandlers(IGuiHandlerRegistration registration) {
    }
}
