package dev.jalvatia.minuit.form;

import dev.jalvatia.minuit.wire.InputMessage;
import dev.jalvatia.minuit.wire.ScreenMessage;
import dev.jalvatia.minuit.wire.WireException;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

/**
 * The server side of the forms channel: owns the sessions, one per player key, and hands
 * incoming messages to them.
 *
 * Players without forms can be served a vanilla dialog fallback ({@link #fallback}) that runs
 * the same sessions. {@link #receive} is rate limited per second, and a player whose messages
 * are dropped more than {@link #DROPS} times loses their form.
 *
 * With {@link #shopFallback}, shop nodes are downgraded by {@link ShopDowngrade} for the
 * players the predicate rejects.
 */
public final class FormServer<P> {

    /**
     * The window is the clock's whole second, not a sliding one. Up to 60 messages can pass across
     * a second boundary.
     */
    public static final int PER_SECOND = 30;
    /**
     * Drops are counted over the whole session and are never reset.
     */
    public static final int DROPS = 300;

    private final BiConsumer<P, byte[]> send;
    private final LongSupplier clock;
    // Sessions by player key.
    private final Map<Object, Open<P>> open = new HashMap<>();
    /**
     * Sessions are looked up by the key's equals and hashCode. By default that is the player
     * object itself.
     */
    private Function<P, ?> key = p -> p;
    private Fallback.Dialogs<P> dialogs;
    // Players for whom this is false get UNSUPPORTED instead of a form.
    private Predicate<P> required;
    private Predicate<P> shop;
    private IntSupplier ids = new IntSupplier() {
        int next = 1;
        public int getAsInt() { return next++; }
    };
    private BiConsumer<P, FormSession> shown = (player, session) -> { };

    public FormServer(BiConsumer<P, byte[]> send) {
        this(send, System::currentTimeMillis);
    }

    public FormServer(BiConsumer<P, byte[]> send, LongSupplier clock) {
        this.send = send;
        this.clock = clock;
    }

    /** How a form reaches a player without forms: a vanilla dialog, the same sessions. */
    public FormServer<P> fallback(Fallback.Dialogs<P> dialogs) {
        this.dialogs = dialogs;
        return this;
    }

    /**
     * Who must receive a form: for the others the session ends at once with
     * {@link CloseReason#UNSUPPORTED}.
     */
    public FormServer<P> requireForms(Predicate<P> hasForms) {
        this.required = hasForms;
        return this;
    }

    /**
     * The players who can receive shops: for the others, shop nodes are downgraded by
     * {@link ShopDowngrade}.
     */
    public FormServer<P> shopFallback(Predicate<P> hasShop) {
        this.shop = hasShop;
        return this;
    }

    /** Keys for sessions (entity id, uuid...), the player itself by default. */
    public FormServer<P> keyedBy(Function<P, ?> key) {
        this.key = key;
        return this;
    }

    /** The source of session ids; by default counting up from 1. */
    public FormServer<P> sessionIds(IntSupplier ids) {
        this.ids = ids;
        return this;
    }

    /** Called after a form has been shown to a player. */
    public FormServer<P> onShown(BiConsumer<P, FormSession> shown) {
        this.shown = shown;
        return this;
    }

    /** Opens a session and sends it, closing the previous form of the same player (REPLACED). */
    public FormSession open(P player, Form form, FormHandler handler) {
        // The id is taken before the check, so refused sessions also use up ids.
        int id = ids.getAsInt();
        if (required != null && !required.test(player)) {
            // Ended at once, through a sender that drops everything.
            FormSession refused = new FormSession(id, form, handler, bytes -> { });
            refused.end(CloseReason.UNSUPPORTED);
            return refused;
        }
        boolean vanilla = dialogs != null && !dialogs.hasForms(player);
        // Shop downgrade applies only to the channel path. Dialog sessions never go through it.
        boolean noShop = !vanilla && shop != null && !shop.test(player);
        // encodeOpen may throw before any session is registered or ended.
        byte[] opening = vanilla ? null : encodeOpen(form, id);
        if (noShop) {
            // No node kinds are looked up for the opening.
            opening = ShopDowngrade.message(opening, node -> null);
        }
        Open<P> mine = new Open<>(player, vanilla);
        // Senders go to mine.player, which receive() re-binds.
        FormSession session = new FormSession(id, form, handler,
                vanilla ? bytes -> toDialog(mine.player, bytes)
                : noShop ? bytes -> send.accept(mine.player,
                        ShopDowngrade.message(bytes, node -> mine.session.kind(node)))
                : bytes -> send.accept(mine.player, bytes));
        // Must be set before any send, because the no-shop sender reads mine.session.
        mine.session = session;
        Object k = key.apply(player);
        // The new session is registered before the old one ends, so the old handler's closed()
        // already finds the new one in the map.
        Open<P> old = open.put(k, mine);
        if (old != null) {
            old.session.end(CloseReason.REPLACED);
        }
        // Ending the old session may already have replaced this one.
        if (open.get(k) != mine) {
            return session;
        }
        // The form is sent only if it is still the player's current one.
        if (vanilla) {
            dialogs.show(player, Fallback.dialog(session));
        } else {
            send.accept(player, opening);
        }
        // Called only after the form was actually sent or shown.
        shown.accept(player, session);
        return session;
    }

    /** Encodes the opening; a form too big for the channel fails naming its screen id. */
    private static byte[] encodeOpen(Form form, int id) {
        try {
            return form.open(id).encode();
        } catch (WireException e) {
            throw new IllegalArgumentException("Form " + form.screenId()
                    + " is too big for minuit:screen (" + e.getMessage()
                    + "); split it into tabs or several forms", e);
        }
    }

    public FormSession session(P player) {
        Open<P> o = open.get(key.apply(player));
        // Returns null for a session that has ended but is still in the map.
        return o != null && o.session.isOpen() ? o.session : null;
    }

    /** The path without authentication: rate limited, and floods end the form. */
    public void receive(P player, byte[] bytes) {
        Object k = key.apply(player);
        Open<P> o = open.get(k);
        if (o == null) {
            return;
        }
        // Re-bind the current player object.
        o.player = player;
        // Rate-limited, undecodable, refused and stale-session messages all count as drops.
        boolean taken = false;
        if (allowed(o)) {
            try {
                InputMessage input = InputMessage.decode(bytes);
                // Messages for an earlier session id of the same player are not taken.
                taken = input.session() == o.session.id() && o.session.accept(input);
            } catch (WireException ignored) {
                taken = false;
            }
        }
        // The isOpen check makes the Close go out once, not on every later drop.
        if (!taken && ++o.drops > DROPS && o.session.isOpen()) {
            // Without the Close, the channel client keeps a form the server considers dead.
            if (o.vanilla) {
                dialogs.clear(player);
            } else {
                send.accept(player, new ScreenMessage.Close(o.session.id(),
                        CloseReason.INVALID).encode());
            }
            o.session.end(CloseReason.INVALID);
        }
        // Drop the session once it has ended.
        if (!o.session.isOpen() && open.get(k) == o) {
            open.remove(k);
        }
    }

    /** A response from the vanilla dialog fallback, under the same per-second limit. */
    public void receiveDialog(P player, Map<String, ?> payload) {
        Object k = key.apply(player);
        Open<P> o = open.get(k);
        if (o != null) {
            o.player = player;
        }
        // Payloads that do not match the current dialog session are ignored without counting a
        // drop.
        if (o != null && o.vanilla
                && payload.get("minuit_session") instanceof Number n
                && n.intValue() == o.session.id() && allowed(o)) {
            for (InputMessage input : Fallback.inputs(o.session, payload)) {
                o.session.accept(input);
            }
            // A checkout shows a confirmation; otherwise the session's dialog is shown again.
            String confirm = o.session.isOpen() && payload.get("minuit_checkout") instanceof String cart
                    ? Fallback.confirm(o.session, cart) : null;
            if (confirm != null) {
                dialogs.show(player, confirm);
            } else if (o.session.isOpen()) {
                dialogs.show(player, Fallback.dialog(o.session));
            } else if (open.get(k) == o) {
                open.remove(k);
                dialogs.clear(player);
            }
            return;
        }
    }

    /** The sender of dialog sessions: only a Close reaches the player, clearing the dialog. */
    private void toDialog(P player, byte[] bytes) {
        // Every outgoing message is decoded, but only a Close has an effect.
        if (ScreenMessage.decode(bytes) instanceof ScreenMessage.Close) {
            dialogs.clear(player);
        }
    }

    /** Counts one message against the second in progress and tells whether it has a place. */
    private boolean allowed(Open<P> o) {
        long second = clock.getAsLong() / 1000;
        // For example, clock values 1999 and 2000 fall in different seconds and reset the count.
        if (second != o.second) {
            o.second = second;
            o.count = 0;
        }
        return ++o.count <= PER_SECOND;
    }

    public void left(P player) {
        // The session leaves the map before it ends, so its closed() no longer finds it there.
        Open<P> o = open.remove(key.apply(player));
        if (o != null) {
            o.session.end(CloseReason.PLAYER);
        }
    }

    /** Removes the player's session and ends it as REPLACED. */
    public void replaced(P player) {
        Open<P> o = open.remove(key.apply(player));
        if (o != null) {
            o.session.end(CloseReason.REPLACED);
        }
    }

    private static final class Open<P> {
        P player;
        FormSession session;
        final boolean vanilla;
        /**
         * Long.MIN_VALUE makes the first message always start a new second.
         */
        long second = Long.MIN_VALUE;
        int count;
        int drops;

        Open(P player, boolean vanilla) {
            this.player = player;
            this.vanilla = vanilla;
        }
    }
}
