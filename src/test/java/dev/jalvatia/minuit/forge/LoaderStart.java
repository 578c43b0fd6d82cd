/*
 * Runs standin.Launch in this JVM with a join-then-leave script and a PrintStream that hooks the
 * echoed "> leave" line, so it can look at state between the two commands. At that moment it
 * records whether Steve's handshake is stored and rebinds the themes key to Control+K. Afterwards
 * it checks the hello line, that the record is gone, the binding's state and the entry saved in
 * options.txt.
 */
package dev.jalvatia.minuit.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import dev.jalvatia.minuit.KeyBinding;
import dev.jalvatia.minuit.KeyPress;
import dev.jalvatia.minuit.client.MinuitKeys;
import dev.jalvatia.minuit.client.ThemeKey;
import dev.jalvatia.minuit.internal.Handshakes;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import standin.Launch;

/**
 * Starts a Forge-family loader with `join` and `leave` and checks what both loaders share: the
 * client's hello is recorded on join and forgotten on leave, and Control+K set on a
 * Minuit binding reaches the loader's key modifier and the saved options.
 */
public final class LoaderStart {
    private LoaderStart() {
    }

    /** The launcher's output, for the loader's own lines. */
    public static String joinAndLeave(String loader, Path dir) throws Exception {
        Path script = Files.writeString(dir.resolve("s.txt"), "join\nleave\n");
        // Offline players get the name-based UUID of "OfflinePlayer:" plus their name, so this
        // matches the id the game gives Steve.
        UUID steve = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8));
        List<Boolean> recordedOnJoin = new ArrayList<>();
        List<Object> keyState = new ArrayList<>();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush is on; the override only sees println(String) calls, so lines printed any
        // other way are never hooked.
        PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8) {
            @Override
            public void println(String line) {
                // The leave command is echoed before it runs, so Steve is still joined when this
                // reads the handshake.
                if (line.equals("> leave")) {
                    recordedOnJoin.add(Handshakes.client(steve).isPresent());
                    KeyBinding themes = MinuitKeys.binding(ThemeKey.KEY);
                    themes.bind(KeyPress.key(InputConstants.getKey("key.keyboard.k").getValue(), 0).with(KeyPress.Modifier.CONTROL));
                    keyState.add(themes.state());
                    keyState.add(ThemeKey.KEY.getKeyModifier().name());
                }
                // The hook runs before the line is written, so the captured text keeps every line
                // in its order.
                super.println(line);
            }
        };

        // Running in the same JVM lets the hook read Handshakes and key bindings from the same
        // static state the game uses.
        int code = Launch.run(new String[] {"--loader", loader, "--game-dir", dir.resolve("run").toString(),
                "--script", script.toString()}, InputStream.nullInputStream(), out);

        String text = bytes.toString(StandardCharsets.UTF_8);
        assertEquals(0, code, text);
        assertTrue(text.contains(loader + ": minuit:hello client -> server"), text);
        assertEquals(List.of(true), recordedOnJoin, text);
        assertTrue(Handshakes.client(steve).isEmpty(), text);
        // state() gives the key name and its list of modifiers, and the loader's own binding
        // reports CONTROL as its key modifier.
        assertEquals(List.of(List.of("key.keyboard.k", KeyPress.Modifier.CONTROL), "CONTROL"), keyState, text);
        assertTrue(Files.readString(dir.resolve("run/options.txt")).contains("key_key.minuit.themes:key.keyboard.k:CONTROL"));
        return text;
    }
}
