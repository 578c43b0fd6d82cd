// Stand-in for the game (client GUI): a card shown in the top-right corner for a while.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface Toast {
    Object NO_TOKEN = new Object();
    int SLOT_HEIGHT = 32;

    Visibility getWantedVisibility();

    void update(ToastManager manager, long fullyVisibleForMs);

    void extractRenderState(GuiGraphicsExtractor graphics, Font font, long fullyVisibleForMs);

    default Object getToken() {
        return NO_TOKEN;
    }

    default int width() {
        return 160;
    }

    default int height() {
        return SLOT_HEIGHT;
    }

    default int occcupiedSlotCount() {
        return (height() + SLOT_HEIGHT - 1) / SLOT_HEIGHT;
    }

    default float yPos(int firstSlotIndex) {
        return firstSlotIndex * SLOT_HEIGHT;
    }

    enum Visibility {
        SHOW,
        HIDE
    }
}
