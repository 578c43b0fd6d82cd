// Stand-in for the game (client GUI render state): one element of the frame.
package net.minecraft.client.renderer.state.gui;

import net.minecraft.client.gui.navigation.ScreenRectangle;

public interface GuiElementRenderState {
    /** Where the element lands on screen after its pose and scissor; null when nothing shows. */
    ScreenRectangle bounds();

    ScreenRectangle scissorArea();
}
