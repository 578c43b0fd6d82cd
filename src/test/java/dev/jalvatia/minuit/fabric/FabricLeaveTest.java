/*
 * Runs standin.Launch with a script that joins, ticks, leaves and joins again, and opens a server
 * form on the joined player at the tick. Output passes through a PrintStream subclass, so the form
 * opens at that exact point in the script. The test then checks the exit code, that the form
 * screen was shown, and that a second join follows the leave.
 */
package dev.jalvatia.minuit.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.jalvatia.minuit.form.Form;
import dev.jalvatia.minuit.form.FormHandler;
import dev.jalvatia.minuit.form.Text;
import dev.jalvatia.minuit.server.MinuitServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launch;

/**
 * Server forms on leave: leaving with a form open takes the form screen away while the client is
 * still connected, its close goes nowhere, and the player can join again.
 */
class FabricLeaveTest {
    @TempDir Path dir;

    @Test void leavingWithAFormOpenCompletesAndTheNextJoinWorks() throws Exception {
        Path script = Files.writeString(dir.resolve("s.txt"), "join\ntick\nleave\njoin\nquit\n");
        // A one-element array lets the join listener's lambda hand the player to the output hook.
        ServerPlayer[] joined = new ServerPlayer[1];
        // Registered before launch; each join overwrites the slot, so at the tick it holds the
        // player from the first join.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> joined[0] = handler.getPlayer());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8) {
            @Override public void println(String line) {
                // Catching the echoed > tick line is what times the form: it opens while the
                // player is connected and before the leave command runs.
                if (line.equals("> tick")) {
                    MinuitServer.forms().open(joined[0], Form.custom("test:leave").toggle("on", Text.lit("On"), false).build(), new FormHandler() {});
                }
                super.println(line);
            }
        };

        int code = Launch.run(new String[] {"--loader", "fabric", "--game-dir", dir.resolve("run").toString(),
                "--script", script.toString()}, InputStream.nullInputStream(), out);

        String text = bytes.toString(StandardCharsets.UTF_8);
        assertEquals(0, code, text);
        assertTrue(text.contains("screen: dev.jalvatia.minuit.client.form.FormScreen \"test:leave\""), text);
        // Searching only after > leave means the join message must come from the second join.
        assertTrue(text.substring(text.indexOf("> leave")).contains("Steve joined the server (local client)"), text);
    }
}
