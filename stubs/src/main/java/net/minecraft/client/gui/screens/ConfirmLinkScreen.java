// Stand-in for the game (client GUI): asks before a link opens in the browser.
package net.minecraft.client.gui.screens;

import java.net.URI;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.network.chat.Component;

import org.slf4j.LoggerFactory;

/** Yes opens the link (here: logs it, this host has no browser), No goes back to the last screen. */
public class ConfirmLinkScreen extends Screen {
    private final Screen lastScreen;
    private final URI uri;
    private final boolean trusted;

    public ConfirmLinkScreen(Screen lastScreen, URI uri, boolean trusted) {
        super(Component.translatable(trusted ? "chat.link.confirmTrusted" : "chat.link.confirm"));
        this.lastScreen = lastScreen;
        this.uri = uri;
        this.trusted = trusted;
    }

    /** Shows the confirmation over the given screen. */
    public static void confirmLinkNow(Screen lastScreen, URI uri, boolean trusted) {
        net.minecraft.client.Minecraft.getInstance().setScreen(new ConfirmLinkScreen(lastScreen, uri, trusted));
    }

    public URI uri() {
        return uri;
    }

    @Override
    protected void init() {
        // Only Yes and No here; the game's screen also has a button that copies the link to the
        // clipboard.
        addRenderableWidget(new AbstractButton(width / 2 - 155, height / 6 + 96, 150, 20, Component.translatable("gui.yes")) {
            @Override
            public void onPress() {
                LoggerFactory.getLogger("minecraft").info("Opening link {}", uri);
                minecraft.setScreen(lastScreen);
            }
        });
        addRenderableWidget(new AbstractButton(width / 2 + 5, height / 6 + 96, 150, 20, Component.translatable("gui.no")) {
            @Override
            public void onPress() {
                minecraft.setScreen(lastScreen);
            }
        });
    }

    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 70, 0xFFFFFFFF);
        graphics.centeredText(font, uri.toString(), width / 2, 90, 0xFFFFFF55);
    }
}
