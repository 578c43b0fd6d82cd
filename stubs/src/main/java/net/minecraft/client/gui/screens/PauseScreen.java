// Stand-in for the game (client GUI): the in-game menu.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(showPauseMenu ? Component.translatable("menu.game") : Component.translatable("menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }

    /**
     * The game's pause menu has more buttons than these three, such as advancements and
     * statistics.
     */
    @Override
    protected void init() {
        if (!showPauseMenu) return;
        int y = height / 4 + 8;
        addRenderableWidget(new AbstractButton(width / 2 - 102, y + 24, 204, 20, Component.translatable("menu.returnToGame")) {
            @Override
            public void onPress() {
                minecraft.setScreen(null);
            }
        });
        // Does nothing here; in the game this button opens the options screen.
        addRenderableWidget(new AbstractButton(width / 2 - 102, y + 48, 204, 20, Component.translatable("menu.options")) {
            @Override
            public void onPress() {}
        });
        addRenderableWidget(new AbstractButton(width / 2 - 102, y + 72, 204, 20, Component.translatable("menu.returnToMenu")) {
            @Override
            public void onPress() {
                minecraft.clearClientLevel(new TitleScreen());
            }
        });
    }

    public boolean showsPauseMenu() {
        return showPauseMenu;
    }

    @Override
    public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, showPauseMenu ? 40 : 10, 0xFFFFFFFF);
    }
}
