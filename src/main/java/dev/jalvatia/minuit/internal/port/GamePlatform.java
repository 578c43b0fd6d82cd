package dev.jalvatia.minuit.internal.port;

import dev.jalvatia.minuit.HeldKeys;
import dev.jalvatia.minuit.UiSound;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.internal.HostState;
import dev.jalvatia.minuit.widget.BaseComponent;
import dev.jalvatia.minuit.widget.ItemLookup;
import dev.jalvatia.minuit.widget.RichTextComponent;
import dev.jalvatia.minuit.widget.TextFieldComponent;

import java.nio.file.Path;
import java.util.function.ToIntFunction;

/**
 * The platform a minuit loader wrapper hands the core: the bridges and behaviour it
 * reads from the game. {@link Platform#install} reads it.
 *
 * <p>Every member has a default, so a platform overrides only what its loader provides.
 */
public interface GamePlatform {

    /** The installation root; {@code .} by default. */
    default Path gameDir() {
        // A relative path resolves against the working directory; Platform resolves its config and
        // modpack files under it.
        return Path.of(".");
    }

    /** Texture uploads and releases. */
    default TextureBridge textures() {
        return TextureBridge.NONE;
    }

    /** Player skins. */
    default SkinBridge skins() {
        return SkinBridge.NONE;
    }

    /** The player-list source. */
    default PlayerBridge players() {
        return PlayerBridge.NONE;
    }

    /** Toasts. */
    default ToastBridge toasts() {
        return ToastBridge.NONE;
    }

    /** The screen adapter. */
    default ScreenBridge screens() {
        return ScreenBridge.NONE;
    }

    /** The loader's key codes. */
    default KeyCodes keyCodes() {
        return KeyCodes.GLFW;
    }

    /** Translation. The default answers the key itself. */
    default Words words() {
        // The default drops the arguments, so text shows the bare key.
        return (key, args) -> key;
    }

    /** UI sound playback; the default is the one {@link BaseComponent} currently holds. */
    default UiSound sound() {
        // This is read when called, not captured once, so a platform that keeps the default hands
        // along whatever the component holds when Platform.plugIn runs.
        return BaseComponent.sound();
    }

    /** The held-key query; the default is the one {@link BaseComponent} currently holds. */
    default HeldKeys keys() {
        return BaseComponent.heldKeys();
    }

    /** The clipboard; the default is the one {@link TextFieldComponent} currently holds. */
    default TextFieldComponent.Clipboard clipboard() {
        return TextFieldComponent.clipboard();
    }

    /** The link opener; the default is the one {@link HostState} currently holds. */
    default RichTextComponent.LinkOpener links() {
        return HostState.links();
    }

    /** The text-width measure; the default is {@link TextMeasure#font()}. */
    default ToIntFunction<String> font() {
        return TextMeasure.font();
    }

    /** The item lookup; {@code null} by default, which leaves the current lookup in place. */
    default ItemLookup items() {
        // Platform.plugIn treats null as "keep the current lookup" and hands any other value to
        // ItemLookup.plugIn.
        return null;
    }
}
