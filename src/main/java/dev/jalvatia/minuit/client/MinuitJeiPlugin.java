/*
 * Registers two JEI handlers for every MinuitContainerScreen. A screen handler reads the host's
 * viewer settings and, when addons are hidden, reports the screen as one area covering the whole
 * window. A container handler copies the panel's extra areas from Box to JEI's Rect2i.
 */
package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Internal;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.gui.handlers.IGuiProperties;
import mezz.jei.api.registration.IGuiHandlerRegistration;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.resources.Identifier;

/**
 * Tells JEI which areas a Minuit screen uses, and keeps JEI's additions off a screen that
 * hides them.
 */
@JeiPlugin
@Internal
public final class MinuitJeiPlugin implements IModPlugin {

    @Override
    public Identifier getPluginUid() {
        // The id JEI knows this plugin by, in the minuit namespace.
        return Identifier.fromNamespaceAndPath("minuit", "viewers");
    }

    /**
     * The lambda yields null while addons show, so this handler then supplies no properties.
     */
    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        // With addons hidden, the screen reports itself as filling the whole screen.
        registration.addGuiScreenHandler(MinuitContainerScreen.class, s -> ((MinuitContainerScreen<?>) s).host.viewers().showsAddons()
                ? null : filling(s));

        registration.addGuiContainerHandler(MinuitContainerScreen.class, new IGuiContainerHandler() {
            @Override
            public List<Rect2i> getGuiExtraAreas(AbstractContainerScreen s) {
                List<Rect2i> out = new ArrayList<>();
                // Each Box maps field for field onto a Rect2i in screen space; an empty list adds
                // nothing.
                for (Box b : ((MinuitContainerScreen<?>) s).extraAreas())
                    out.add(new Rect2i(b.x(), b.y(), b.w(), b.h()));
                return out;
            }
        });
    }

    /** Properties covering the whole screen, at least one pixel each way. */
    private static IGuiProperties filling(Screen screen) {
        // Each side stays at least one: a width of 0 reports 1, while 320 stays 320.
        int w = Math.max(1, screen.width), h = Math.max(1, screen.height);
        // Origin zero and a size equal to the screen make the area cover the screen exactly.
        return new IGuiProperties() {
            public Class<? extends Screen> screenClass() { return screen.getClass(); }
            public int guiLeft() { return 0; }
            public int guiTop() { return 0; }
            public int guiXSize() { return w; }
            public int guiYSize() { return h; }
            public int screenWidth() { return w; }
            public int screenHeight() { return h; }
        };
    }
}
