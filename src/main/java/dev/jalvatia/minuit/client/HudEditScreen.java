package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.internal.FeatureAsks;
import dev.jalvatia.minuit.theme.Themes;
import dev.jalvatia.minuit.widget.HudEditor;
import dev.jalvatia.minuit.widget.PanelComponent;

/**
 * The HUD editor screen, built on {@link HudEditor} with the {@code minuit} theme.
 */
public final class HudEditScreen extends MinuitScreen {

    private HudEditor editor;
    private final String focus;

    @Override
    protected boolean showsThemeTab() {
        return false;
    }

    @Override
    protected boolean drawsBackground() {
        return false;
    }

    /** The game pauses while this screen is open. */
    @Override
    protected boolean pauses() {
        return true;
    }

    /** {@code focus} is the widget to start on, or null. */
    public HudEditScreen(String focus) {
        super("minuit.hud.title");
        this.focus = focus;
    }

    @Override
    protected PanelComponent build(int screenWidth, int screenHeight) {
        // The previous editor's opened() value carries into the rebuilt one; it is null on the
        // first build.
        editor = new HudEditor(
                Themes.byId("minuit"),
                words(),
                screenWidth,
                screenHeight,
                uiScale(),
                editor == null ? null : editor.opened(),
                focus,
                FeatureAsks::nameOf,
                () -> super.onClose());
        return editor;
    }

    /** Esc closes the innermost open layer first; otherwise the editor cancels. */
    @Override
    public void onClose() {
        if (panel != null && panel.closeOverlay()) {
            return;
        }
        // Before the first build there is no editor, so Esc closes the screen.
        if (editor != null) {
            editor.cancel();
        } else {
            super.onClose();
        }
    }
}
