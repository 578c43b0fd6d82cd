package dev.jalvatia.minuit.port.mc;

import dev.jalvatia.minuit.form.FormServer;
import dev.jalvatia.minuit.internal.Handshakes;

import net.minecraft.server.level.ServerPlayer;

/** Ties the server's form dialogs to the per-player handshake. */
public final class Dialogs {
    private Dialogs() {}

    /** Lets a player receive forms only when their handshake, looked up
     * by their UUID, reports forms support. */
    public static FormServer<ServerPlayer> attach(FormServer<ServerPlayer> forms) {
        // The lambda runs on each check. It reads the handshake as it stands then, not as it was
        // at attach time.
        return forms.requireForms(player -> Handshakes.hasForms(player.getUUID()));
    }
}
