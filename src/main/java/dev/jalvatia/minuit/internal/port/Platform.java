package dev.jalvatia.minuit.internal.port;

import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.client.MinuitClient;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.internal.ColorProfiles;
import dev.jalvatia.minuit.internal.HostState;
import dev.jalvatia.minuit.internal.HudPlaces;
import dev.jalvatia.minuit.internal.SettingsStore;
import dev.jalvatia.minuit.widget.ItemLookup;
import dev.jalvatia.minuit.widget.OnceHints;
import dev.jalvatia.minuit.widget.TextFieldComponent;
import dev.jalvatia.minuit.widget.WindowComponent;

import java.nio.file.Path;
import java.util.Objects;

/**
 * The static holder of the installed {@link GamePlatform} and the bridges read from it.
 */
public final class Platform {

    private Platform() {
    }

    /**
     * This starts as an all-default platform, so gameDir() and the words cache work before any
     * install.
     */
    private static volatile GamePlatform game = new GamePlatform() {};
    // Set once a platform has been installed; plugIn() does nothing before that.
    private static volatile boolean installed;
    private static volatile TextureBridge textures = TextureBridge.NONE;
    private static volatile SkinBridge skins = SkinBridge.NONE;
    private static volatile PlayerBridge players = PlayerBridge.NONE;
    private static volatile ToastBridge toasts = ToastBridge.NONE;
    private static volatile ScreenBridge screens = ScreenBridge.NONE;
    private static volatile KeyCodes keyCodes = KeyCodes.GLFW;
    /**
     * This is initialised from the default platform, so words() answers the key unchanged before
     * install.
     */
    private static volatile Words words = game.words();
    private static volatile boolean development;

    /** Installs the platform a loader wrapper hands over: caches its bridges and words, binds
     *  the settings, HUD-place and colour stores under the game dir, then plugs in its
     *  behaviour. */
    public static void install(GamePlatform platform) {
        // The null check comes first, so a null platform throws before any cached bridge changes.
        game = Objects.requireNonNull(platform);
        textures = platform.textures();
        skins = platform.skins();
        players = platform.players();
        toasts = platform.toasts();
        screens = platform.screens();
        keyCodes = platform.keyCodes();
        words = platform.words();
        // This is set before the stores are bound and before plugIn, which would otherwise return
        // at its guard.
        installed = true;
        HostState.settings(SettingsStore.files());
        // Each store gets the user's config file and the modpack's file.
        HostState.hudPlaces(HudPlaces.files(
                () -> gameDir().resolve("config").resolve("minuit-hud.json"),
                () -> gameDir().resolve("minuit").resolve("modpack").resolve("hud.json")));
        // The path suppliers call gameDir() when they are read, so they follow the platform
        // installed at that time, not necessarily this one.
        HostState.colors(ColorProfiles.files(
                () -> gameDir().resolve("config").resolve("minuit-colors.json"),
                () -> gameDir().resolve("minuit").resolve("modpack").resolve("colors.json")));
        // plugIn runs last, once the bridges are cached, installed is true and the stores are
        // bound.
        plugIn();
    }

    /** Hands the installed platform's behaviour to the components that hold it. Does nothing
     *  before a platform is installed. */
    public static void plugIn() {
        // Callers may run this at any time; before install it returns, so the default platform's
        // values are never pushed.
        if (!installed) return;
        // Read once, so every handover below comes from the same platform even if install runs
        // concurrently.
        GamePlatform now = game;
        HostState.sound(now.sound());
        HostState.keys(now.keys());
        TextFieldComponent.clipboard(now.clipboard());
        HostState.links(now.links());
        TextMeasure.font(now.font());
        ItemLookup items = now.items();
        if (items != null) ItemLookup.plugIn(items);
        WindowComponent.layouts(MinuitClient.layouts());
        OnceHints.store(MinuitClient.onceHints());
    }

    /** The installed platform's game dir. */
    public static Path gameDir() {
        // Unlike the bridges, the game dir is not cached; each call asks the platform.
        return game.gameDir();
    }

    public static TextureBridge textures() {
        return textures;
    }

    public static SkinBridge skins() {
        return skins;
    }

    public static PlayerBridge players() {
        return players;
    }

    /** Replaces the player bridge. */
    public static void players(PlayerBridge bridge) {
        // Only the player bridge has a setter; the next install overwrites the replacement.
        players = Objects.requireNonNull(bridge);
    }

    public static ToastBridge toasts() {
        return toasts;
    }

    public static ScreenBridge screens() {
        return screens;
    }

    public static KeyCodes keyCodes() {
        return keyCodes;
    }

    /** The installed platform's translation. */
    public static Words words() {
        return words;
    }

    /** Sets whether minuit runs in development context. */
    public static void development(boolean on) {
        development = on;
    }

    /** Whether minuit runs in development context. */
    public static boolean development() {
        return development;
    }

    /** Writes a line to the error stream. */
    public static void note(String line) {
        System.err.println(line);
    }
}
