/*
 * Keeps at most one custom SDL cursor, built from the cursor art that MenuLook gives. The cursor
 * is held as a native handle in made, where 0 means the system cursor is in use.
 */
package dev.jalvatia.minuit.port.mc;

import dev.jalvatia.minuit.internal.MenuLook;

import org.lwjgl.sdl.SDLMouse;
import org.lwjgl.sdl.SDLPixels;
import org.lwjgl.sdl.SDLSurface;
import org.lwjgl.sdl.SDL_Surface;
import org.slf4j.LoggerFactory;

public final class GameCursor {

    private static long made;

    private GameCursor() {}

    public static long handle() {
        return made;
    }

    public static void reload(long window) {
        long old = made;
        MenuLook.Cursor c = MenuLook.cursor();
        made = c == null ? 0 : create(c);
        // The active cursor only changes when the old or the new one is custom. The old one is
        // destroyed after the switch, so SDL never has a destroyed cursor set as active.
        if (made != 0 || old != 0) {
            SDLMouse.SDL_SetCursor(made != 0 ? made : SDLMouse.SDL_GetDefaultCursor());
        }
        if (old != 0) SDLMouse.SDL_DestroyCursor(old);
    }

    private static long create(MenuLook.Cursor c) {
        // Missing pixels or a failed surface give 0, and reload then falls back to the default
        // cursor.
        CursorPixels p = CursorPixels.load(c);
        if (p == null) return 0;
        try (p) {
            // The row pitch is width * 4 bytes, because RGBA32 stores four bytes per pixel.
            SDL_Surface surface = SDLSurface.SDL_CreateSurfaceFrom(
                    p.width, p.height, SDLPixels.SDL_PIXELFORMAT_RGBA32, p.rgba, p.width * 4);
            if (surface == null) {
                LoggerFactory.getLogger("minuit")
                        .warn("minuit cursor {}: no SDL surface; keeping the system arrow",
                                c.art().image());
                return 0;
            }
            try {
                long handle = SDLMouse.SDL_CreateColorCursor(surface, p.hotX, p.hotY);
                LoggerFactory.getLogger("minuit")
                        .info("minuit cursor {} made, {}x{}, handle {}",
                                c.art().image(), p.width, p.height, handle);
                return handle;
            } finally {
                // The surface is freed whether or not cursor creation succeeds, and
                // try-with-resources then closes the pixel data.
                SDLSurface.SDL_DestroySurface(surface);
            }
        }
    }
}
