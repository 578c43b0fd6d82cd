/*
 * Binds the library's input-facing interfaces to the running client: modifier keys, clipboard,
 * link opening, text width, UI sounds, and key strokes built from game key events. Every binding
 * reads Minecraft.getInstance() when it is called, so none of the constants holds client state of
 * its own.
 */
package dev.jalvatia.minuit.port.mc;

import dev.jalvatia.minuit.HeldKeys;
import dev.jalvatia.minuit.UiSound;
import dev.jalvatia.minuit.internal.SoundCues;
import dev.jalvatia.minuit.internal.port.KeyCodes;
import dev.jalvatia.minuit.internal.port.KeyStroke;
import dev.jalvatia.minuit.widget.RichTextComponent;
import dev.jalvatia.minuit.widget.TextFieldComponent;

import java.net.URI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;

final class GameInput {

    /**
     * The 26 codes are passed by position, so their order must match the KeyCodes constructor's
     * parameters.
     */
    static final KeyCodes CODES = new KeyCodes(
            41, 43, 40, 88, 42, 76, 74, 77, 80, 79, 82, 81, 44,
            4, 6, 27, 25, 1, 3, 2, 225, 229, 224, 228, 226, 230);

    /**
     * Each cue from SoundCues ends in play, which looks its sound id up again on every call.
     */
    static final UiSound SOUNDS = SoundCues.over(GameInput::play);

    static final HeldKeys HELD_KEYS = new HeldKeys() {
        @Override
        public boolean ctrl() {
            return Minecraft.getInstance().hasControlDown();
        }

        @Override
        public boolean shift() {
            return Minecraft.getInstance().hasShiftDown();
        }

        @Override
        public boolean alt() {
            return Minecraft.getInstance().hasAltDown();
        }
    };

    static final TextFieldComponent.Clipboard CLIPBOARD = new TextFieldComponent.Clipboard() {
        @Override
        public String get() {
            return Minecraft.getInstance().keyboardHandler.getClipboard();
        }

        @Override
        public void set(String text) {
            Minecraft.getInstance().keyboardHandler.setClipboard(text);
        }
    };

    /**
     * URI.create throws IllegalArgumentException on malformed text. The current screen is handed
     * to the confirm screen, and the link is not opened directly.
     */
    static final RichTextComponent.LinkOpener LINKS = url ->
            ConfirmLinkScreen.confirmLinkNow(
                    GameScreens.current(), URI.create(url), false);

    private GameInput() {}

    static KeyStroke stroke(KeyEvent event) {
        // The second KeyStroke argument is fixed at 0, and ctrl comes from the event's quirk-aware
        // control test.
        return new KeyStroke(event.key(), 0,
                event.hasControlDownWithQuirk(), event.hasShiftDown());
    }

    static int width(String text) {
        return Minecraft.getInstance().font.width(text);
    }

    private static void play(String soundId, float pitch, float volume) {
        SoundEvent sound = GameIds.sound(soundId);
        // A sound id that does not parse or is not registered is skipped without a sound or a log
        // line.
        if (sound != null) {
            Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(sound, pitch, volume));
        }
    }
}
