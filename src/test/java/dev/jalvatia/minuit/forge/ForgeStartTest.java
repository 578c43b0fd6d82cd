/*
 * Runs the shared join-and-leave check on the forge loader, which already asserts the hello and
 * key-modifier results, then checks two start-up lines that only Forge prints.
 */
package dev.jalvatia.minuit.forge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** On Forge: Minuit starts from META-INF/mods.toml, and the client's hello on join is recorded and forgotten on leave; a key modifier set on a Minuit binding is kept. */
class ForgeStartTest {

    @Test
    void startsGreetsOnJoinAndKeepsKeyModifier(@TempDir Path dir) throws Exception {
        String text = LoaderStart.joinAndLeave("forge", dir);
        assertTrue(text.contains("forge: constructed minuit from dev.jalvatia.minuit.forge.MinuitForge"), text);
        // The expected text stops before the closing parenthesis, so further channel details on
        // that line do not affect the match.
        assertTrue(text.contains("forge: channel minuit:hello (protocol 1, optional"), text);
    }
}
