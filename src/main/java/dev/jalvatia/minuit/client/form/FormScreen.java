package dev.jalvatia.minuit.client.form;

import dev.jalvatia.minuit.client.MinuitScreen;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.internal.formui.ClientForms;
import dev.jalvatia.minuit.internal.formui.FormClient;
import dev.jalvatia.minuit.internal.formui.FormPanel;
import dev.jalvatia.minuit.internal.formui.FormScreenState;
import dev.jalvatia.minuit.internal.port.Platform;
import dev.jalvatia.minuit.widget.PanelComponent;
import dev.jalvatia.minuit.wire.InputMessage;
import dev.jalvatia.minuit.wire.ScreenMessage;

import java.util.function.Consumer;

/**
 * The screen that shows a server-sent form panel. Closing and removal are settled through
 * {@link FormScreenState}.
 */
public final class FormScreen extends MinuitScreen {
    /** Shows and hides form panels as screens. */
    public static final FormClient.Host HOST = new FormClient.Host() {
        @Override
        public FormPanel show(ScreenMessage.Open open, Consumer<InputMessage> out) {
            FormPanel panel = FormPanel.of(FormClient.theme(open.screenId()), FormScreen.words(), TextMeasure.font(),
                    Platform.screens().guiWidth(), Platform.screens().guiHeight(), open, out);
            MinuitScreen.show(new FormScreen(panel));
            return panel;
        }
        @Override
        public void hide(FormPanel panel) {
            // The screen is closed only when FormScreenState agrees. It is told whether the last
            // built form screen's host is away.
            if (FormScreenState.close(panel, up != null && up.host.away()))
                MinuitScreen.show(null);
        }
    };

    /** The form's screen-side state. */
    private final FormScreenState state;

    private FormScreen(FormPanel form) {
        super(form.screenId());
        state = new FormScreenState(form);
    }
    /** The form screen last built, or null once it is removed. */
    private static FormScreen up;
    /** Fits the form to the screen, or closes if the state says it was already built. */
    @Override
    protected PanelComponent build(int screenWidth, int screenHeight) {
        // This is recorded before the built check, so hide can find this screen even when it
        // closes itself below.
        up = this;
        if (state.built()) {
            // A second build closes instead of refitting. The close is queued on the game thread
            // rather than done inside build.
            onGameThread(() -> show(null));
            return null;
        }
        FormPanel form = state.form();
        form.fit(FormClient.theme(form.screenId()), screenWidth, screenHeight);
        return form;
    }


    @Override
    public void onClose() {
        // The first close only dismisses an open overlay; the form stays up.
        if (panel != null && panel.closeOverlay()) return;
        state.closedByPlayer();
        super.onClose();
    }

    @Override
    public void removed() {
        // When the host is away, the panel is dropped without consulting FormScreenState, and up
        // is left unchanged.
        if (host.away()) {
            panel = null;
            super.removed();
            return;
        }
        if (up == this) up = null;
        // FormScreenState decides whether the panel is released.
        if (state.removed(ClientForms.client())) panel = null;
        super.removed();
    }
}
