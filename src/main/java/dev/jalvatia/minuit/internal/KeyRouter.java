package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.KeyPress;
import dev.jalvatia.minuit.internal.port.KeyCodes;
import dev.jalvatia.minuit.internal.port.KeyStroke;
import dev.jalvatia.minuit.widget.ColorInspect;
import dev.jalvatia.minuit.widget.PanelComponent;

/**
 * The keyboard and mouse-button wiring, host-agnostic. The game bridge hands over its key strokes and
 * button codes together with the host's {@link KeyCodes}, and gets back whether the panel consumed them.
 */
public final class KeyRouter {

    private KeyRouter() {}

    /**
     * A key press: the inspector's toggle keys first, then the color inspector, then a live capture
     * (given the raw key), and only then the panel's components with the neutral {@link InputKey}.
     */
    public static boolean press(PanelComponent panel, KeyStroke stroke, KeyCodes codes) {
        // Checked before anything else, so the inspector's toggle keys act whatever state the
        // panel is in.
        if (Inspector.ENABLED && Inspector.toggle(stroke.code(), codes)) {
            return true;
        }
        if (ColorInspect.key(panel, stroke, codes)) {
            return true;
        }
        // Only a capturing panel gets the raw code, with the modifier argument passed as 0. A
        // capture that declines the key falls through to the mapped key below.
        if (panel.capturing() && panel.rawKey(KeyPress.key(stroke.code(), 0))) {
            return true;
        }
        return panel.keyPressed(key(stroke, codes), stroke.shift());
    }

    /** Releases are routed only to capture consumers; ordinary controls ignore every release. */
    public static boolean release(PanelComponent panel, KeyStroke stroke) {
        return panel.capturing() && panel.rawKeyReleased(KeyPress.key(stroke.code(), 0));
    }

    /** Maps a raw key code to the neutral {@link InputKey} a component understands. */
    public static InputKey key(KeyStroke stroke, KeyCodes codes) {
        int key = stroke.code();
        // Ctrl+Shift+A is not select-all. It passes the copy, cut and paste checks and ends as
        // OTHER unless A's code equals one of the named keys.
        if (stroke.control() && !stroke.shift() && key == codes.a()) {
            return InputKey.SELECT_ALL;
        }
        // Copy, cut and paste match with or without shift held.
        if (stroke.control()) {
            if (key == codes.c()) {
                return InputKey.COPY;
            }
            if (key == codes.x()) {
                return InputKey.CUT;
            }
            if (key == codes.v()) {
                return InputKey.PASTE;
            }
        }
        if (key == codes.escape()) {
            return InputKey.ESCAPE;
        }
        if (key == codes.left()) {
            return InputKey.LEFT;
        }
        if (key == codes.right()) {
            return InputKey.RIGHT;
        }
        if (key == codes.tab()) {
            return InputKey.TAB;
        }
        if (key == codes.home()) {
            return InputKey.HOME;
        }
        if (key == codes.end()) {
            return InputKey.END;
        }
        if (key == codes.backspace()) {
            return InputKey.BACKSPACE;
        }
        if (key == codes.delete()) {
            return InputKey.DELETE;
        }
        // The main and numpad enter keys both map to ENTER.
        if (key == codes.enter() || key == codes.numpadEnter()) {
            return InputKey.ENTER;
        }
        if (key == codes.up()) {
            return InputKey.UP;
        }
        if (key == codes.down()) {
            return InputKey.DOWN;
        }
        if (key == codes.space()) {
            return InputKey.SPACE;
        }
        // Any key not named above, including a plain letter, maps to OTHER.
        return InputKey.OTHER;
    }

    /** Maps a raw mouse-button code to the neutral 0/1/2, or {@code -1} for a button we don't name. */
    public static int button(int gameButton, KeyCodes codes) {
        // The first match wins, so if the host gives two buttons the same code, left takes it.
        if (gameButton == codes.mouseLeft()) {
            return 0;
        }
        if (gameButton == codes.mouseRight()) {
            return 1;
        }
        if (gameButton == codes.mouseMiddle()) {
            return 2;
        }
        return -1;
    }
}
