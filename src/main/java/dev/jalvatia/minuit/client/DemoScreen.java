package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.Internal;
import dev.jalvatia.minuit.internal.showcase.DemoTips;
import dev.jalvatia.minuit.internal.showcase.ShowcasePanel;
import dev.jalvatia.minuit.theme.Themes;
import dev.jalvatia.minuit.widget.PanelComponent;

import net.minecraft.client.gui.screens.Screen;

/**
 * Minuit's own showcase screen: a tour of the kit's pages, navigated by page name.
 */
@Internal
public final class DemoScreen extends MinuitScreen {

    private final Screen parent;
    private final String ownThemeId;
    /**
     * The current page name, starting at "home" and replaced by the showcase's navigation
     * callback.
     */
    private String place = "home";

    public DemoScreen(Screen parent, String ownThemeId) {
        super("minuit.demo.title");
        this.parent = parent;
        this.ownThemeId = ownThemeId;
        // Tips are installed on construction, before the first build.
        DemoTips.install("minecraft:planks");
    }

    @Override
    protected boolean showsThemeTab() {
        // Only a full-screen panel shows the theme tab.
        return panel != null && panel.fullScreen();
    }

    @Override
    protected PanelComponent build(int screenWidth, int screenHeight) {
        return ShowcasePanel.page(words(), Themes.byId(ownThemeId), screenWidth, screenHeight,
                place, next -> {
                    // The page is set before the rebuild so the rebuilt panel opens on it.
                    place = next;
                    rebuildPanel();
                }, this::onClose);
    }

    /** Esc backs out of the innermost open layer, and this screen closes only when none is left. */
    @Override
    public void onClose() {
        if (panel != null && panel.closeOverlay()) {
            return;
        }
        // Returns to the screen that opened this one.
        show(parent);
    }
}
