/*
 * Adds mouse-wheel input and backdrop drawing to the panel screen: scrolls reach the panel before
 * the default handling, and the background is skipped, drawn on the panel's own terms, or handed
 * to the shared game-menu backdrop.
 */
package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.internal.ScreenLogic;

import net.minecraft.class_2561;
import net.minecraft.class_332;

/**
 * A Minuit screen that also takes the mouse wheel and draws the game's backdrop.
 */
abstract class MinuitScreenGame extends MinuitScreenBody {

    MinuitScreenGame(class_2561 title) {
        super(title);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only the vertical wheel amount reaches the panel; horizontal scroll goes solely to the
        // default handler.
        return logic.mouseScrolled(panel, mouseX, mouseY, scrollY)
                || super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partial) {
        if (!drawsBackground()) return;
        // Returning here keeps the game-menu backdrop below from also being drawn.
        if (ScreenLogic.ownsBackdrop(panel)) {
            // Without a world, the menu background is drawn.
            if (field_22787.field_1687 == null) {
                method_57728(graphics, partial);
            }
            if (ScreenLogic.keepsBlur(panel))
                method_57734(partial);
            return;
        }
        // The default background is passed as a callback; the second callback does nothing.
        ScreenLogic.gameMenuBackdrop(new GuiDraw(graphics), panel, field_22787.field_1687 != null,
                () -> super.method_25420(graphics, mouseX, mouseY, partial), () -> {},
                field_22789, field_22790);
    }
}
