package dev.jalvatia.minuit.internal.game;

import dev.jalvatia.minuit.form.FormServer;
import dev.jalvatia.minuit.hud.PlayerListServer;
import dev.jalvatia.minuit.internal.Handshakes;
import dev.jalvatia.minuit.port.mc.Dialogs;
import dev.jalvatia.minuit.port.mc.TabLists;

import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * The server side: the {@link FormServer} and the {@link PlayerListServer}, with the senders that
 * carry their frames, which the loader plugs in.
 */
public final class ServerForms {

    /** Set at registration; until then a frame has nowhere to go, and is dropped. */
    private static volatile BiConsumer<ServerPlayer, byte[]> sender = (player, bytes) -> {};

    /** One per process, not one per consumer. */
    private static final FormServer<ServerPlayer> FORMS = Dialogs.attach(new FormServer<ServerPlayer>(
                    (player, bytes) -> sender.accept(player, bytes))
            .keyedBy(Entity::getUUID)
            .shopFallback(player -> Handshakes.hasShop(player.getUUID())));

    /** Set at registration; until then a player list frame has nowhere to go, and is dropped. */
    private static volatile BiConsumer<ServerPlayer, byte[]> hudSender = (player, bytes) -> {};
    /**
     * The send lambda reads hudSender on every frame, so a sink plugged in after this is built is
     * still used.
     */
    private static final PlayerListServer<ServerPlayer> LISTS = new PlayerListServer<ServerPlayer>(
                    (player, bytes) -> hudSender.accept(player, bytes),
                    new PlayerListServer.Vanilla<>() {
                        @Override
                        public boolean hasPlayerList(ServerPlayer player) {
                            // Whether the player has the player list is decided by the handshake
                            // record under the player's UUID. Header, footer and scores go to the
                            // game's own tab list.
                            return Handshakes.hasPlayerList(player.getUUID());
                        }

                        @Override
                        public void headerFooter(ServerPlayer player, String header, String footer) {
                            TabLists.headerFooter(player, header, footer);
                        }

                        @Override
                        public void scores(ServerPlayer player, String title, Map<UUID, Integer> scores) {
                            TabLists.scores(player, title, scores);
                        }
                    })
            .keyedBy(Entity::getUUID);

    private ServerForms() {}

    public static FormServer<ServerPlayer> forms() {
        return FORMS;
    }

    /** Plugs the sink in, for the registration that carries the frames. */
    public static void sender(BiConsumer<ServerPlayer, byte[]> send) {
        // The FORMS send lambda reads this field on every frame, so setting it after FORMS is
        // built takes effect.
        sender = send;
    }

    public static void input(ServerPlayer player, byte[] bytes) {
        FORMS.receive(player, bytes);
    }

    public static void left(ServerPlayer player) {
        // A leaving player is dropped from both servers, forms first.
        FORMS.left(player);
        LISTS.left(player);
    }

    public static PlayerListServer<ServerPlayer> playerLists() {
        return LISTS;
    }

    /** Plugs the player list's sink in, kept apart from {@link #sender}. */
    public static void hudSender(BiConsumer<ServerPlayer, byte[]> send) {
        hudSender = send;
    }

    /** Introduces the player to the player list server. */
    public static void hello(ServerPlayer player) {
        // Only the player list server is introduced here; the form server is not.
        LISTS.hello(player);
    }

    public static boolean hasForms(ServerPlayer player) {
        // Answered from the handshake record, not from the form server.
        return Handshakes.hasForms(player.getUUID());
    }
}
