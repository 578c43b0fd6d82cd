package dev.jalvatia.minuit.port.mc;

import dev.jalvatia.minuit.HeldKeys;
import dev.jalvatia.minuit.UiSound;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.internal.GameToasts;
import dev.jalvatia.minuit.internal.ImageFamily;
import dev.jalvatia.minuit.internal.ItemTipLook;
import dev.jalvatia.minuit.internal.game.GameItems;
import dev.jalvatia.minuit.internal.port.GamePlatform;
import dev.jalvatia.minuit.internal.port.KeyCodes;
import dev.jalvatia.minuit.internal.port.Platform;
import dev.jalvatia.minuit.internal.port.PlayerBridge;
import dev.jalvatia.minuit.internal.port.ScreenBridge;
import dev.jalvatia.minuit.internal.port.SkinBridge;
import dev.jalvatia.minuit.internal.port.TextureBridge;
import dev.jalvatia.minuit.internal.port.ToastBridge;
import dev.jalvatia.minuit.widget.ItemLookup;
import dev.jalvatia.minuit.widget.RichTextComponent;
import dev.jalvatia.minuit.widget.TextFieldComponent;

import java.nio.file.Path;
import java.util.function.ToIntFunction;

/**
 * Hands the backbone every seam it reaches the game through: textures, skin
 * heads, the player list, toasts, screens, key codes, words, sounds, the held
 * keys, clipboard, links, the font and items, all carried by one {@link
 * GamePlatform} installed on {@link Platform}.
 */
public final class Bridges {

    /**
     * One instance each, handed out on every call of the platform below.
     */
    private static final GameTextures TEXTURES = new GameTextures();
    private static final SkinBridge SKINS = new GameSkins();
    private static final PlayerBridge PLAYERS = new GamePlayers();
    private static final ScreenBridge SCREENS = new GameScreenBridge();

    private Bridges() {}

    /**
     * Hooks the item tooltip look, installs the textures and the platform,
     * then the whole-game packs, and starts serving toasts.
     */
    public static void install() {
        // Textures reach ImageFamily before the platform goes up, and the platform is in place
        // before the packs and toasts start.
        ItemTipLook.hook();
        ImageFamily.install(TEXTURES);
        Platform.install(new GamePlatform() {
            @Override public Path gameDir() { return GameBasics.gameDir(); }
            @Override public TextureBridge textures() { return TEXTURES; }
            @Override public SkinBridge skins() { return SKINS; }
            @Override public PlayerBridge players() { return PLAYERS; }
            @Override public ToastBridge toasts() {
                // Each toast the backbone raises is shown through ThemedToast.
                return ThemedToast::show;
            }
            @Override public ScreenBridge screens() { return SCREENS; }
            @Override public KeyCodes keyCodes() { return GameInput.CODES; }
            @Override public Words words() { return GameBasics.words(); }
            @Override public UiSound sound() { return GameInput.SOUNDS; }
            @Override public HeldKeys keys() { return GameInput.HELD_KEYS; }
            @Override public TextFieldComponent.Clipboard clipboard() { return GameInput.CLIPBOARD; }
            @Override public RichTextComponent.LinkOpener links() { return GameInput.LINKS; }
            // Text widths come from the game's font through GameInput.
            @Override public ToIntFunction<String> font() { return GameInput::width; }
            // Unlike the seams above, each call builds a new GameItems.
            @Override public ItemLookup items() { return new GameItems(); }
        });
        WholeGamePacks.install();
        // Served last, once the platform's toast bridge exists.
        GameToasts.serve();
    }
}
