/*
 * Launches a scripted game that only quits and checks the Fabric registration log for payload
 * types, server receivers, key mappings, HUD elements and the reload listener, plus the first
 * theme reload and the written settings. A second session joins Steve and a vanilla Bob, then
 * leaves, and checks what the probe reports about each.
 */
package dev.jalvatia.minuit.fabric;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Minuit's Fabric entrypoints from its fabric.mod.json, and the handshake on join. */
class FabricStartTest {
    @TempDir Path dir;

    @Test void startRegistersPayloadsReceiversKeysHudLayersAndTheThemeReload() throws Exception {
        String out = Launcher.run(dir.resolve("game"), "quit\n");
        assertTrue(out.contains("fabric: payload types serverbound [minuit:hello, minuit:input], clientbound [minuit:hello, minuit:screen, minuit:hud]"), out);
        assertTrue(out.contains("fabric: server receivers [minuit:hello, minuit:input]"), out);
        assertTrue(out.contains("fabric: key mappings [key.minuit.themes, key.minuit.turn, key.minuit.edit_hud, key.minuit.inspect]"), out);
        assertTrue(out.contains("fabric: HUD elements [minuit:bubbles, minuit:hud]"), out);
        assertTrue(out.contains("fabric: reload listeners [dev.jalvatia.minuit.client.ThemeReload]"), out);
        // The first resource reload ran the theme listener; the settings were loaded (and written).
        assertTrue(out.matches("(?s).*minuit: \\d+ theme families from \\d+ files.*"), out);
        assertTrue(Files.exists(dir.resolve("game/config/minuit-client.json")));
    }

    @Test void joinSendsTheHelloTheServerRecordsTheCapsAndLeaveForgetsThem() throws Exception {
        // join vanilla Bob adds a player who sends no hello, so the server records no capabilities
        // for him.
        String out = Launcher.run(dir.resolve("game"), "join\njoin vanilla Bob\ntick\nleave\ntick\n", "probe");
        String joined = out.substring(out.indexOf("> join"), out.indexOf("> leave"));
        String left = out.substring(out.indexOf("> leave"));
        assertTrue(joined.contains("payload minuit:hello Steve -> server"), out);
        assertTrue(joined.contains("probe: Steve [hello/1, form/1"), out);
        assertTrue(joined.contains("probe: Bob no hello"), out);
        // After leave, Steve's record is gone too, so the probe reports no hello for him.
        assertTrue(left.contains("probe: Steve no hello"), out);
    }
}
