package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.form.ClientInfo;
import dev.jalvatia.minuit.wire.Hello;
import dev.jalvatia.minuit.wire.WireException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * The minuit hello each player's client sent, and our own hello. The
 * capability list is what the lookups below answer from.
 */
public final class Handshakes {

    private Handshakes() {}

    /**
     * An entry stays until left is called, so every player who sends a hello needs a matching
     * left.
     */
    private static final Map<UUID, ClientInfo> CLIENTS = new ConcurrentHashMap<>();

    /** Our own hello, built on first use. */
    private static volatile byte[] ownHello;

    /** The hello to send, built once. */
    public static byte[] clientHello() {
        // There is no lock, so two threads may both build the hello and the later write wins.
        // Every caller shares the returned array and must not change it.
        byte[] h = ownHello;
        if (h == null) {
            // hasForms, hasShop and hasPlayerList test form/1, form.shop and playerlist/1 from
            // this list.
            h = new Hello(1, version(), List.of("hello/1", "form/1", "form.shop", "form.footprint", "playerlist/1")).encode();
            ownHello = h;
        }
        return h;
    }

    /** Records a player's hello; a broken one is reported through {@code warn} and dropped. */
    public static void received(UUID player, byte[] payload, Consumer<String> warn) {
        try {
            Hello h = Hello.decode(payload);
            // A second hello from the same player replaces the first.
            CLIENTS.put(player, new ClientInfo(h.protocol(), h.version(), h.caps()));
        } catch (WireException e) {
            // Only WireException is caught here. A player whose new hello is broken keeps any
            // earlier one.
            warn.accept("Dropped a broken minuit hello from " + player + ": " + e.getMessage());
        }
    }

    /** Forget the player's hello. */
    public static void left(UUID player) {
        CLIENTS.remove(player);
    }

    /** The player's hello, if one arrived. */
    public static Optional<ClientInfo> client(UUID player) {
        return Optional.ofNullable(CLIENTS.get(player));
    }

    /** Whether the player's client announced forms. */
    public static boolean hasForms(UUID player) {
        return client(player).map(c -> c.caps().contains("form/1")).orElse(false);
    }

    /** True unless the player's client announced forms without the shop. */
    public static boolean hasShop(UUID player) {
        // A client with no hello, or one without forms, counts as having the shop.
        return client(player).map(c -> !c.has("form/1") || c.has("form.shop")).orElse(true);
    }

    /** Whether the player's client announced the player list. */
    public static boolean hasPlayerList(UUID player) {
        return client(player).map(c -> c.caps().contains("playerlist/1")).orElse(false);
    }

    /** The build version from the bundled properties, cut to 32 characters. */
    private static String version() {
        Properties props = new Properties();
        try (InputStream in = Handshakes.class.getResourceAsStream("/META-INF/minuit/build.properties")) {
            // A missing resource leaves props empty, so the version reads unknown.
            if (in != null) {
                props.load(in);
            }
        } catch (IOException e) {
            System.getLogger("minuit").log(System.Logger.Level.WARNING,
                    "Could not read the minuit build properties", e);
        }
        String v = props.getProperty("version", "unknown");
        // For example, a 40-character version keeps its first 32 characters.
        return v.length() > 32 ? v.substring(0, 32) : v;
    }
}
