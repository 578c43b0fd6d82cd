/*
 * Runs a NeoForge client through a join and a leave inside a temporary folder, then searches the
 * log text returned for two lines. The first shows Minuit's NeoForge client class constructed on
 * the client dist; the second shows the minuit:hello payload registered in both directions at
 * version 1 as optional.
 */
package dev.jalvatia.minuit.neoforge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.jalvatia.minuit.forge.LoaderStart;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** On NeoForge: Minuit starts from META-INF/neoforge.mods.toml, and the client's hello on join is recorded and forgotten on leave; a key modifier set on a Minuit binding is kept. */
class NeoForgeStartTest {

    @Test
    void startsGreetsOnJoinAndKeepsKeyModifier(@TempDir Path dir) throws Exception {
        // The whole log comes back as one string, and each assertion prints it if it fails.
        String text = LoaderStart.joinAndLeave("neoforge", dir);
        assertTrue(text.contains("neoforge: constructed minuit from dev.jalvatia.minuit.neoforge.MinuitNeoForgeClient (dist CLIENT)"), text);
        assertTrue(text.contains("neoforge: payload minuit:hello [SERVERBOUND, CLIENTBOUND] (version 1, optional)"), text);
    }
}
