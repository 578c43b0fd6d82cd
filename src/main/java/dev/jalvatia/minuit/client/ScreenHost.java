package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.internal.HostCore;
import dev.jalvatia.minuit.internal.port.KeyStroke;
import dev.jalvatia.minuit.internal.port.Platform;
import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.widget.PanelComponent;

/**
 * The host of a game screen. See {@link HostCore}.
 */
public final class ScreenHost extends HostCore {

    public ScreenHost(Object screen) {
        super(screen);
    }

    /** A public bridge to the shared theme tab drawing. */
    public void drawTab(GuiDraw d, Theme theme, Box panel, int mx, int my) {
        super.drawTab(d, theme, panel, mx, my);
    }

    /** A public bridge to the shared theme tab tip. */
    public void drawTabTip(GuiDraw d, Box panel, int mx, int my) {
        super.drawTabTip(d, panel, mx, my);
    }

    /**
     * The raw platform event is turned into a key stroke, then handled by the key stroke overload.
     */
    public boolean keyPressed(PanelComponent panel, Object event) {
        return keyPressed(panel, Platform.screens().stroke(event));
    }

    @Override
    public boolean keyPressed(PanelComponent panel, KeyStroke stroke) {
        return super.keyPressed(panel, stroke);
    }
}
