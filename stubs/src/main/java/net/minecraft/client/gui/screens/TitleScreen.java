// Stand-in for the game (client GUI): the title menu with its main buttons.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }

    @Override
    protected void init() {
        int y = height / 4 + 48;
        button("menu.singleplayer", width / 2 - 100, y, 200);
        button("menu.multiplayer", width / 2 - 100, y + 24, 200);
        button("menu.online", width / 2 - 100, y + 48, 200);
        button("menu.options", width / 2 - 100, y + 72 + 12, 98);
        AbstractButton quit = button("menu.quit", width / 2 + 2, y + 72 + 12, 98);
        quit.active = true;
    }

    private AbstractButton button(String key, int x, int y, int w) {
        return addRenderableWidget(new AbstractButton(x, y, w, 20, Component.translatable(key)) {
            @Override
            public void onPress() {}
        });
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.blit(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED,
                net.minecraft.resources.Identifier.withDefaultNamespace("textures/gui/title/minecraft.png"),
                width / 2 - 128, 30, 0.0F, 0.0F, 256, 44, 256, 64);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
