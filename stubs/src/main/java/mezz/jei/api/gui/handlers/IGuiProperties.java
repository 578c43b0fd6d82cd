// Stand-in for JEI (the recipe viewer): only what Minuit calls.
package mezz.jei.api.gui.handlers;

import net.minecraft.client.gui.screens.Screen;

/** A screen's main box and size, as JEI lays its overlay around it. */
public interface IGuiProperties {
    Class<? extends Screen> screenClass();

    int guiLeft();

    int guiTop();

    int guiXSize();

    int guiYSize();

    int screenWidth();

    int screenHeight();
}
