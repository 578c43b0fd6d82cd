// Stand-in for the game (client GUI): the title menu with its main buttons.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    private static final net.minecraft.resources.Identifier MINECRAFT_LOGO =
            net.minecraft.resources.Identifier.withDefaultNamespace("textures/gui/title/minecraft.png");

    /** The splash text; this host always shows the same one. */
    private final String splash = "Stand-in edition!";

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
        button("menu.quit", width / 2 + 2, y + 72 + 12, 98);
    }

    private AbstractButton button(String key, int x, int y, int w) {
        return addRenderableWidget(new AbstractButton(x, y, w, 20, Component.translatable(key)) {
            // Does nothing here, unlike the game, where each of these buttons opens its screen or
            // quits.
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
        // Always opaque here, while the game can fade its logo in.
        float alpha = 1.0F;
        extractLogo(graphics, width, alpha);
        // The splash never changes here, unlike the game's random pick.
        if (splash != null) extractSplash(graphics, splash);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /** The game's logo, centred at the top, with the given opacity. */
    private void extractLogo(GuiGraphicsExtractor graphics, int screenWidth, float alpha) {
        graphics.blit(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED, MINECRAFT_LOGO,
                screenWidth / 2 - 128, 30, 0.0F, 0.0F, 256, 44, 256, 64, ((int) (alpha * 255) << 24) | 0xFFFFFF);
    }

    /** The splash text beside the logo. */
    private void extractSplash(GuiGraphicsExtractor graphics, String text) {
        graphics.centeredText(font, text, width / 2 + 90, 70, 0xFFFFFF00);
    }
}
