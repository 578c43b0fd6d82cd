package dev.jalvatia.minuit.hud;

import dev.jalvatia.minuit.wire.HudMessage;
import dev.jalvatia.minuit.wire.Limits;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * {@link PlayerList} composed for a player. A client with the player list
 * gets the card and its values as messages; a vanilla one gets the header
 * and footer as plain text and the first column's numbers as scores.
 *
 * <p>Value batches that do not fit one message are split until they do.
 */
public final class PlayerListServer<P> {
    /** What the server can draw on a vanilla client. */
    public interface Vanilla<P> {
        boolean hasPlayerList(P player);

        /** Empty strings clear. */
        void headerFooter(P player, String header, String footer);

        /** A null {@code column} with no scores clears this player's. */
        void scores(P player, String column, Map<UUID, Integer> scores);
    }

    private final BiConsumer<P, byte[]> send;
    private final Vanilla<P> vanilla;
    /**
     * Both maps are keyed by key(player). Call keyedBy before any show, or earlier entries become
     * unreachable.
     */
    private final Map<Object, PlayerList> shown = new HashMap<>();
    private final Map<Object, Map<List<Object>, PlayerList.Value>> sent = new HashMap<>();
    private Function<P, ?> key = p -> p;

    public PlayerListServer(BiConsumer<P, byte[]> send, Vanilla<P> vanilla) {
        this.send = send;
        this.vanilla = vanilla;
    }

    public PlayerListServer<P> keyedBy(Function<P, ?> key) {
        this.key = key;
        return this;
    }

    public void show(P player, PlayerList card) {
        // The card is remembered even for vanilla clients, so hello can send it later.
        PlayerList before = shown.put(key.apply(player), card);
        if (vanilla.hasPlayerList(player)) {
            send.accept(player, new HudMessage.Set(card).encode());
            return;
        }
        // Lines are joined with newlines, and icons are dropped.
        vanilla.headerFooter(player, plain(card.header()), plain(card.footer()));
        String title = scoreColumn(card);
        // Old scores are cleared only if the old card had a score column and it differs from the
        // new one. A new card with no column also clears them.
        if (before != null && scoreColumn(before) != null
                && !scoreColumn(before).equals(title)) {
            vanilla.scores(player, null, Map.of()); // Different column: clear the old scores.
        }
        // Remembered numbers for the new column are drawn now.
        Map<List<Object>, PlayerList.Value> mine = sent.get(key.apply(player));
        if (title != null && mine != null) scores(player, title, mine.values());
    }

    public void values(P player, Collection<? extends PlayerList.Value> values) {
        // Remember every value per player and column, so hello can resend them.
        Map<List<Object>, PlayerList.Value> mine =
                this.sent.computeIfAbsent(key.apply(player), k -> new java.util.LinkedHashMap<>());
        for (PlayerList.Value value : values) {
            // One entry per player and column, so a later value replaces an earlier one. The entry
            // keeps its first position.
            mine.put(List.of(value.player(), value.column()), value);
        }
        if (vanilla.hasPlayerList(player)) {
            List<PlayerList.Value> all = new ArrayList<>(values);
            // Batches of at most 1024. For example, 2500 values go out as 1024, 1024 and 452, each
            // split further if too large.
            for (int from = 0; from < all.size(); from += Limits.HUD_VALUES) {
                sendValues(player, all.subList(from, Math.min(all.size(), from + Limits.HUD_VALUES)));
            }
            return;
        }
        PlayerList card = shown.get(key.apply(player));
        String title = card == null ? null : scoreColumn(card);
        if (title == null) return; // No card or no column to draw scores for.
        scores(player, title, values);
    }

    /** On a vanilla client, draws the numbers among the values that belong to the score column. */
    private void scores(P player, String title, Collection<? extends PlayerList.Value> values) {
        Map<UUID, Integer> scores = new java.util.LinkedHashMap<>();
        for (PlayerList.Value value : values) {
            // Vanilla clients show only numbers in the first column. Said values and other columns
            // are still remembered.
            if (value instanceof PlayerList.Number number && number.column().equals(title)) {
                scores.put(number.player(), number.value());
            }
        }
        if (!scores.isEmpty()) vanilla.scores(player, title, scores);
    }

    /**
     * Split until the batch fits. A single entry larger than one message
     * cannot be split, so its exception is rethrown.
     */
    private void sendValues(P player, List<PlayerList.Value> values) {
        byte[] bytes;
        try {
            bytes = new HudMessage.Values(values).encode();
        } catch (dev.jalvatia.minuit.wire.WireException over) {
            // An overflowing batch of 1024 becomes 512 and 512, recursively. The first half is
            // sent first, so order holds.
            if (values.size() < 2) throw over;
            int half = values.size() / 2;
            sendValues(player, values.subList(0, half));
            sendValues(player, values.subList(half, values.size()));
            return;
        }
        send.accept(player, bytes);
    }

    public void clear(P player) {
        PlayerList before = shown.remove(key.apply(player));
        // Remembered values go too, so a later hello resends nothing.
        sent.remove(key.apply(player));
        if (vanilla.hasPlayerList(player)) {
            send.accept(player, new HudMessage.Clear().encode());
        } else if (before != null) {
            vanilla.headerFooter(player, "", "");
            if (scoreColumn(before) != null) vanilla.scores(player, null, Map.of());
        }
    }

    /**
     * Only state is dropped. Nothing is sent to a player who has left.
     */
    public void left(P player) {
        shown.remove(key.apply(player));
        sent.remove(key.apply(player));
    }

    /**
     * Resends the card and every value sent since to a client that has the
     * player list.
     */
    public void hello(P player) {
        PlayerList card = shown.get(key.apply(player));
        // With no card, nothing is resent, not even remembered values.
        if (card == null) return;
        if (vanilla.hasPlayerList(player)) {
            // Clear the vanilla header, footer and scores before sending the card.
            vanilla.headerFooter(player, "", "");
            if (scoreColumn(card) != null) vanilla.scores(player, null, Map.of());
            send.accept(player, new HudMessage.Set(card).encode());
            Map<List<Object>, PlayerList.Value> values = sent.get(key.apply(player));
            if (values != null) {
                List<PlayerList.Value> all = new ArrayList<>(values.values());
                for (int from = 0; from < all.size(); from += Limits.HUD_VALUES) {
                    sendValues(player, all.subList(from, Math.min(all.size(), from + Limits.HUD_VALUES)));
                }
            }
            // A vanilla client gets nothing here.
            return;
        }
    }

    /** The card currently shown to {@code player}. */
    public PlayerList card(P player) {
        return shown.get(key.apply(player));
    }

    private static String scoreColumn(PlayerList card) {
        // The first column is the one vanilla clients show as scores.
        return card.columns().isEmpty() ? null : card.columns().get(0).id();
    }

    private static String plain(List<PlayerList.Line> lines) {
        return lines.stream().map(PlayerList.Line::plain).collect(Collectors.joining("\n"));
    }
}
