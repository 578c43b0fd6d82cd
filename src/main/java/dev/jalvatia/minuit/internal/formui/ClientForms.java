package dev.jalvatia.minuit.internal.formui;

import dev.jalvatia.minuit.internal.ServerPlayerList;
import dev.jalvatia.minuit.internal.port.ClientWire;
import dev.jalvatia.minuit.internal.port.Platform;
import dev.jalvatia.minuit.wire.InputMessage;
import dev.jalvatia.minuit.wire.ScreenMessage;

import java.util.function.Consumer;

/**
 * The client end of {@link FormClient}, plugged in once: the wire to send input on and the host that
 * shows the screens.
 */
public final class ClientForms {

    private static volatile ClientWire wire = ClientWire.NONE;
    /**
     * Until connect is called, an open shows nothing, because this host returns null.
     */
    private static volatile FormClient.Host host = new FormClient.Host() {
        @Override
        public FormPanel show(ScreenMessage.Open open, Consumer<InputMessage> send) {
            return null;
        }

        @Override
        public void hide(FormPanel panel) {}
    };
    private static FormClient client = fresh();

    private ClientForms() {}

    /** Sets the wire input is sent on and the host that shows the screens. */
    public static void connect(ClientWire send, FormClient.Host screens) {
        wire = send;
        host = screens;
    }

    /** Called for what the server sends to the form screens; takes the payload bytes. */
    public static void screen(byte[] bytes) {
        client.receive(bytes);
    }

    /** Routes a clientbound payload by channel: "hud" to the player list, anything else to the form screens. */
    public static void receive(String channel, byte[] bytes) {
        // Only the exact channel "hud" goes to the player list. Every other channel, null
        // included, is taken as form-screen traffic.
        if ("hud".equals(channel)) {
            hud(bytes);
        } else {
            screen(bytes);
        }
    }

    /** Called for the HUD channel. */
    public static void hud(byte[] bytes) {
        ServerPlayerList.receive(bytes, Platform::note);
    }

    public static void left() {
        // Leaving swaps in a new client, so whatever was shown is forgotten. The old panel is
        // neither silenced nor hidden here.
        client = fresh();
        ServerPlayerList.left();
    }

    /** The client in use, for anything that needs to know what is on screen. */
    public static FormClient client() {
        return client;
    }

    private static FormClient fresh() {
        // The sender reads the wire field, and the host reads the host field, at each call. A
        // connect made after this client exists therefore still takes effect.
        return new FormClient(
                bytes -> wire.send("input", bytes),
                new FormClient.Host() {
                    @Override
                    public FormPanel show(ScreenMessage.Open open, Consumer<InputMessage> send) {
                        return host.show(open, send);
                    }

                    @Override
                    public void hide(FormPanel panel) {
                        host.hide(panel);
                    }
                });
    }
}
