// Stand-in for JEI (the recipe viewer): only what Minuit calls.
package mezz.jei.api.gui.handlers;

import net.minecraft.client.gui.screens.Screen;

/** The box a screen takes, or null when JEI should treat it as an ordinary screen. */
@FunctionalInterface
public interface IScreenHandler<T extends Screen> {
    IGuiProperties apply(T screen);
}
