package dev.jalvatia.minuit.internal.formui;

import dev.jalvatia.minuit.form.CloseReason;
import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.theme.Themes;
import dev.jalvatia.minuit.wire.ByteReader;
import dev.jalvatia.minuit.wire.InputMessage;
import dev.jalvatia.minuit.wire.ScreenMessage;
import dev.jalvatia.minuit.wire.WireException;

import java.util.function.Consumer;

/**
 * The client end of form delivery: takes what the server sends, decides what is on screen, and sends
 * the player's input back.
 */
public final class FormClient {

    /**
     * The theme a screen is drawn in, resolved from the mod named by the screen id's namespace
     * ("minecraft" when it has none).
     */
    public static Theme theme(String screenId) {
        // The namespace is kept only when the colon comes after at least one character. For
        // example, "shop:main" gives "shop", while ":main" or "main" gives "minecraft".
        int colon = screenId.indexOf(':');
        String mod = colon > 0 ? screenId.substring(0, colon) : "minecraft";
        Theme own = Themes.registered(mod);
        // When the registered theme carries another id, it is re-tagged with the mod's id.
        if (!own.id().equals(mod)) {
            own = own.as(mod);
        }
        return Themes.resolve(own, Themes.choices().forMod(mod));
    }

    private final Consumer<byte[]> send;
    private final Host host;
    private FormPanel shown;

    public FormClient(Consumer<byte[]> send, Host host) {
        this.send = send;
        this.host = host;
    }

    public FormPanel shown() {
        return shown;
    }

    /**
     * Returns whether the frame was taken: a frame that cannot be decoded, or a patch or close for a
     * session other than the one shown, is not.
     */
    public boolean receive(byte[] bytes) {
        ScreenMessage message;
        try {
            message = ScreenMessage.decode(bytes);
        } catch (WireException e) {
            refuse(bytes);
            return false;
        }
        if (message instanceof ScreenMessage.Open open) {
            // A new open replaces the shown panel: the old one is silenced but is not passed to
            // hide.
            if (shown != null) {
                shown.silence();
            }
            shown = host.show(open, input -> {
                // Only a Closed for the session this open started clears shown. A late close from
                // an older panel cannot clear a newer one. The input is sent either way.
                if (input instanceof InputMessage.Closed && shown != null && shown.session() == open.session()) {
                    shown = null;
                }
                send.accept(input.encode());
            });
        } else if (message instanceof ScreenMessage.Patch patch) {
            // A patch for any session other than the shown one is refused, not applied.
            if (shown == null || shown.session() != patch.session()) return false;
            shown.apply(patch);
        } else if (message instanceof ScreenMessage.Close close) {
            if (shown == null || shown.session() != close.session()) return false;
            FormPanel gone = shown;
            // Shown is cleared before silence and hide, so anything those trigger already sees
            // nothing shown.
            shown = null;
            gone.silence();
            host.hide(gone);
        } else {
            // Decode returned a kind of message this client does not handle.
            throw new IllegalStateException(String.valueOf(message));
        }
        return true;
    }

    /**
     * What is on screen went away without the player closing it; the panel leaves with
     * {@link CloseReason#REPLACED}.
     */
    public void replaced() {
        if (shown != null) {
            FormPanel gone = shown;
            shown = null;
            gone.leave(CloseReason.REPLACED);
        }
    }

    /**
     * Answers a frame that could not be decoded: when it starts like an open frame and names a session,
     * that session is reported closed as {@link CloseReason#INVALID}.
     */
    private void refuse(byte[] bytes) {
        try {
            ByteReader in = new ByteReader(bytes);
            // A first varint of 0 is read as an open frame, and the next varint as its session.
            if (in.varint() == 0) {
                int session = in.varint();
                send.accept(new InputMessage.Closed(session, 1, CloseReason.INVALID).encode());
            }
        } catch (RuntimeException ignored) {
            // not even enough to name a session in: nothing is answered
        }
    }

    /** What the client asks of the screen it shows. */
    public interface Host {
        FormPanel show(ScreenMessage.Open open, Consumer<InputMessage> send);

        void hide(FormPanel panel);
    }
}
