package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.internal.compat.ViewerSurface;
import dev.jalvatia.minuit.internal.port.KeyStroke;
import dev.jalvatia.minuit.internal.port.Platform;
import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.widget.BaseComponent;
import dev.jalvatia.minuit.widget.PanelComponent;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Logic shared by the screen hosts: the theme tab and its tooltip, frame
 * timing, key routing and gamepad input.
 */
public class HostCore {

    /**
     * This is handed to openThemePage as it is and never read here.
     */
    private final Object screen;
    private final TipDelay tip = new TipDelay();
    private long lastFrame;
    private final GamepadInput pad = new GamepadInput();
    private boolean away;
    /**
     * By default the tab shows and the viewer surface answers true.
     */
    private BooleanSupplier themeTab = () -> true;
    private ViewerSurface viewers = () -> true;

    public HostCore(Object screen) {
        this.screen = screen;
    }

    /** Whether this host shows the theme tab. */
    public void themeTab(BooleanSupplier shows) {
        themeTab = shows;
    }

    /** The viewer surface this host mounts. */
    public void viewers(ViewerSurface surface) {
        viewers = surface;
    }

    /** What the host mounts. */
    public ViewerSurface viewers() {
        return viewers;
    }

    /** Plugs in the platform and clears the away flag. */
    public void init() {
        // This runs each time the screen is set up, so away only covers a theme page opened since
        // then.
        Platform.plugIn();
        away = false;
    }

    /** Frames elapsed since the last paint, at 50 ms a frame, capped at 5. */
    public float frame() {
        long now = BaseComponent.clock().getAsLong();
        // The first call reports one frame. After that, 120 ms gives 2.4 frames, and any gap of
        // 250 ms or more gives 5.
        float dt = lastFrame == 0 ? 1F : Math.min(5F, (now - lastFrame) / 50F);
        lastFrame = now;
        return dt;
    }

    /** Paint the theme tab, where this host shows it. */
    public void drawTab(Draw d, Theme theme, Box panel, int mx, int my) {
        if (themeTab.getAsBoolean()) {
            ThemeTab.draw(d, theme, panel, mx, my);
        }
    }

    /** The theme tab's tooltip, drawn without a theme. */
    public void drawTabTip(Draw d, Box panel, int mx, int my) {
        drawTabTip(d, null, panel, mx, my);
    }

    public void drawTabTip(Draw d, Theme theme, Box panel, int mx, int my) {
        boolean over = themeTab.getAsBoolean() && ThemeTab.isOver(panel, mx, my);
        tip.draw(d, theme, over ? List.of(Platform.words().get("minuit.picker.title")) : null, mx, my);
    }

    /** Routes a key press through {@link KeyRouter}. */
    public boolean keyPressed(PanelComponent page, KeyStroke stroke) {
        return KeyRouter.press(page, stroke, Platform.keyCodes());
    }

    /**
     * The pad, advanced from the host's own tick. Escape is not passed on;
     * everything else is fed to the page as keys. Returns whether to close.
     */
    public boolean gamepad(PanelComponent page, long now, boolean[] buttons, float[] axes) {
        // Escape only sets the flag, and later events in the same update still reach the page.
        // With no page, only Escape has any effect.
        boolean close = false;
        for (GamepadInput.Event e : pad.update(now, buttons, axes)) {
            if (e.key() == InputKey.ESCAPE) {
                close = true;
            } else if (page != null) {
                page.keyPressed(e.key(), e.shift());
            }
        }
        return close;
    }

    /** Routes a key release through {@link KeyRouter}. */
    public boolean keyReleased(PanelComponent page, KeyStroke stroke) {
        return KeyRouter.release(page, stroke);
    }

    /**
     * Opens the theme page when the theme tab is clicked. Returns whether
     * the click was taken.
     */
    public boolean clickTab(Theme theme, Box panel, double mx, double my) {
        // When the tab is hidden or the pointer misses it, the click is left for the screen.
        if (!themeTab.getAsBoolean() || !ThemeTab.isOver(panel, mx, my)) {
            return false;
        }
        BaseComponent.click();
        // This is set before the page opens and stays true until the next init.
        away = true;
        Platform.screens().openThemePage(screen, theme.id());
        return true;
    }

    /** Whether the theme page was opened from this screen since {@link #init}. */
    public boolean away() {
        return away;
    }
}
