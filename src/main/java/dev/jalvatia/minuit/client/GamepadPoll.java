package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.Internal;
import dev.jalvatia.minuit.widget.PanelComponent;

import java.util.Arrays;

import org.lwjgl.sdl.SDLGamepad;
import org.lwjgl.sdl.SDLInit;
import org.lwjgl.sdl.SDLStdinc;

/**
 * Reads the first attached pad over SDL3's gamepad system and feeds {@link ScreenHost#gamepad}
 * with its button states and left stick axes. If SDL is unavailable, polling is disabled for good.
 */
@Internal
public final class GamepadPoll {

    /**
     * The same arrays go to the host on every tick and are overwritten in place.
     */
    private static final boolean[] BUTTONS = new boolean[15];
    private static final float[] AXES = new float[2];
    /** SDL gamepad button for each Minuit button slot, or -1 for none. */
    private static final int[] SDL_BUTTON;

    static {
        // Slots left at -1 have no SDL button and always read as released.
        SDL_BUTTON = new int[15];
        Arrays.fill(SDL_BUTTON, -1);
        SDL_BUTTON[0] = 0;
        SDL_BUTTON[1] = 1;
        SDL_BUTTON[4] = 9;
        SDL_BUTTON[5] = 10;
        SDL_BUTTON[6] = 4;
        SDL_BUTTON[7] = 6;
        SDL_BUTTON[11] = 11;
        SDL_BUTTON[12] = 14;
        SDL_BUTTON[13] = 12;
        SDL_BUTTON[14] = 13;
    }

    private static boolean started;
    private static boolean failed;
    private static long pad;

    private GamepadPoll() {}

    /** Polls and feeds once: open/refresh the first attached pad, pump, deliver. Returns the host's answer. */
    public static boolean tick(ScreenHost host, PanelComponent panel) {
        var open = open();
        if (open) {
            SDLGamepad.SDL_UpdateGamepads();
        }
        for (var i = 0; i < BUTTONS.length; i++) {
            BUTTONS[i] = open
                    && SDL_BUTTON[i] >= 0
                    && SDLGamepad.SDL_GetGamepadButton(pad, SDL_BUTTON[i]);
        }
        // Scales the raw axis so full deflection is about ±1; a reading of 16384 gives 0.5.
        AXES[0] = open ? SDLGamepad.SDL_GetGamepadAxis(pad, 0) / 32767f : 0f;
        AXES[1] = open ? SDLGamepad.SDL_GetGamepadAxis(pad, 1) / 32767f : 0f;
        // Without an open pad the host still gets all buttons released and both axes at zero.
        return host.gamepad(panel, System.currentTimeMillis(), BUTTONS, AXES);
    }

    /** Starts the gamepad subsystem once and re-resolves the pad whenever it drops off and returns. */
    private static boolean open() {
        if (failed) {
            return false;
        }
        try {
            if (!started) {
                // Set before the init call so a failed init is never retried; failed then stays
                // true.
                started = true;
                if (!SDLInit.SDL_InitSubSystem(SDLInit.SDL_INIT_GAMEPAD)) {
                    failed = true;
                    return false;
                }
            }
            // A pad that disconnected is closed and cleared so the block below picks up the first
            // attached one.
            if (pad != 0 && !SDLGamepad.SDL_GamepadConnected(pad)) {
                SDLGamepad.SDL_CloseGamepad(pad);
                pad = 0;
            }
            if (pad == 0) {
                var ids = SDLGamepad.SDL_GetGamepads();
                if (ids != null) {
                    if (ids.remaining() > 0) {
                        // The first id in the list is opened.
                        pad = SDLGamepad.SDL_OpenGamepad(ids.get(ids.position()));
                    }
                    // The id list is freed whether or not a pad opened.
                    SDLStdinc.SDL_free(ids);
                }
            }
            return pad != 0;
        } catch (LinkageError missingLibrary) {
            failed = true;
            return false;
        }
    }
}
