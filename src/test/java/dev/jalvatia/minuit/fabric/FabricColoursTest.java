/*
 * Drives scripted game sessions through Launcher to test the picker's colour profile page. One
 * session exports the chosen family and a new profile as resource pack zips and changes a colour
 * that must survive a restart. Another rebinds the inspect trigger by a key press and pastes a
 * clipboard that holds no profile. Scripts are newline-separated commands with screen coordinates,
 * and results are read from the printed output and the written config files.
 */
package dev.jalvatia.minuit.fabric;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The picker's "My colours" page: a profile, its pack, a changed colour, the rebound trigger, a bad paste. */
class FabricColoursTest {
    @TempDir Path dir;

    /**
     * Both runs in each test share one game directory, so the second run starts from the config
     * the first one wrote.
     */
    @Test void aProfileIsExportedAsAPackAndItsChangedColourIsKeptOverARestart() throws Exception {
        Path game = dir.resolve("game");
        Launcher.run(game, String.join("\n",
                "join", "key key.minuit.themes",
                "click 300 75",                           // the vanilla family: a theme choice to export
                "click 30 158", "click 355 44",           // Advanced: Export as resource pack
                "click 30 186", "click 200 187", "type Ocean", "click 350 210",   // My colours: new profile "Ocean"
                "scroll 250 150 -30", "tick 10",
                "click 355 164",                          // Resource pack: Export
                "key control down", "click 355 164 right", "key control up", "tick 5",   // inspect the Export button
                "click 330 60", "click 379 197", "tick 2", ""));                        // a colour, Done
        // The family export is named after the family plus a suffix, hence the pattern match; the
        // profile export is named after the profile.
        assertTrue(Files.exists(game.resolve("resourcepacks/minuit-ocean.zip")));
        try (var packs = Files.list(game.resolve("resourcepacks"))) {
            assertTrue(packs.anyMatch(p -> p.getFileName().toString().matches("minuit-vanilla_.*\\.zip")));
        }
        String colours = Files.readString(game.resolve("config/minuit-colors.json"));
        assertTrue(colours.contains("\"active\":\"Ocean\""), colours);
        // The changed colour is saved as six uppercase hex digits under the light variant of the
        // minuit/button entry.
        assertTrue(colours.matches("(?s).*\"minuit/button\":\\{\"light\":\\{\"button\":\"#[0-9A-F]{6}\"}}.*"), colours);
        // The second run only opens the picker and quits, and the file must come back unchanged,
        // so loading and saving keep the profile exactly.
        Launcher.run(game, "join\nkey key.minuit.themes\nquit\n");
        assertTrue(Files.readString(game.resolve("config/minuit-colors.json")).equals(colours));
    }

    @Test void theInspectTriggerIsReboundByAKeyPressAndSaved() throws Exception {
        Path game = dir.resolve("game");
        // Pressing shift+p rebinds the trigger; the render shows its label and the config records
        // a trigger of kind key.
        String out = Launcher.run(game, "join\nkey key.minuit.themes\nclick 30 166\nclick 220 73\nkey shift+p\nrender\n");
        assertTrue(out.contains("\"Shift + P\""), out);
        assertTrue(Files.readString(game.resolve("config/minuit-colors.json")).contains("\"trigger\":{\"kind\":\"key\""));
        // Paste with a clipboard holding no profile: the status line says so.
        String again = Launcher.run(game, "join\nkey key.minuit.themes\nclick 30 166\nrender\n"
                + "scroll 250 150 -30\nclick 355 171\ntick\nrender\n");
        // The binding read back from config in the second run is still shown.
        assertTrue(again.contains("\"Shift + P\""), again);
        assertTrue(again.contains("\"The clipboard holds no colour profile\""), again);
    }
}
