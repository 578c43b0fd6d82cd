/*
 * Runs scripted sessions through Launcher to check the theme picker. It opens from its key, and a
 * chosen family survives a restart. It also opens from Mod Menu's config command, lists an asking
 * mod on its mods page, and pages through the demo up to a real toast. Screens are recognised by
 * the class and title line in the printed output.
 */
package dev.jalvatia.minuit.fabric;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The theme picker from its key and from Mod Menu, its mods page and its demo. */
class FabricPickerTest {
    private static final String PICKER = "screen: dev.jalvatia.minuit.client.ThemeScreen \"Themes\"";

    @TempDir Path dir;

    @Test void themesKeyOpensThePickerAClickPicksAFamilyAndARestartKeepsIt() throws Exception {
        Path game = dir.resolve("game");
        // click 300 75 is the vanilla family, saved as "family": "vanilla" in minuit-client.json.
        String first = Launcher.run(game, "join\nkey key.minuit.themes\nclick 300 75\nquit\n");
        assertTrue(first.contains(PICKER), first);
        assertTrue(Files.readString(game.resolve("config/minuit-client.json")).contains("\"family\": \"vanilla\""));
        // Started again: Mod Menu's config button opens the picker, drawn in the vanilla family's ink.
        String second = Launcher.run(game, "config\nrender\n");
        assertTrue(second.contains(PICKER), second);
        // A title at y 12 drawn in #FF404040 shows that the restored family is applied, not only
        // saved.
        assertTrue(second.matches("(?s).*text \\d+,12 #FF404040 \"Themes\".*"), second);
        assertTrue(Files.readString(game.resolve("config/minuit-client.json")).contains("\"family\": \"vanilla\""));
    }

    @Test void modsPageListsTheAskingModByNameWithWhatItAsksFor() throws Exception {
        String out = Launcher.run(dir.resolve("game"), "join\nkey key.minuit.themes\nclick 30 154\nrender\n", "asker");
        assertTrue(out.contains("\"Asking Mod\""), out);
        assertTrue(out.contains("\"Asks for: Held item card, Chat bubbles\""), out);
    }

    @Test void demoButtonOpensTheShowcaseWhosePagesDrawAndWhoseToastButtonShowsAMinuitToast() throws Exception {
        String out = Launcher.run(dir.resolve("game"),
                "join\nkey key.minuit.themes\nclick 30 180\nrender\nclick 15 122\nclick 60 85\nclick 260 121\ntick 10\nrender\n");
        // The output between two echoed commands holds what the first of them produced, so the
        // start page and the overlays page are checked apart.
        String start = out.substring(out.indexOf("> click 30 180"), out.indexOf("> click 15 122"));
        assertTrue(start.contains("screen: dev.jalvatia.minuit.client.DemoScreen \"Minuit demo\""), out);
        assertTrue(start.contains("\"Start\""), out);
        String overlays = out.substring(out.indexOf("> click 15 122"));
        assertTrue(overlays.contains("\"Overlays\""), out);
        assertTrue(overlays.contains("\"Real toast\""), out);
        // The toast manager draws the Minuit toast in the top right corner.
        assertTrue(overlays.matches("(?s).*text 2\\d\\d,\\d+ #[0-9A-F]{8} \"Demo toast\".*"), out);
    }
}
