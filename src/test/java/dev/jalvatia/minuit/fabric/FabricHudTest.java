/*
 * Each test runs a scripted session through Launcher.run in a fresh temporary game directory,
 * passing input lines plus named extra arguments, and checks the returned text log. The log
 * records opened screens and, after each render command, the draw calls of that frame.
 */
package dev.jalvatia.minuit.fabric;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The HUD editor, the HUD layer with a mod's part, and chat bubbles. */
class FabricHudTest {
    @TempDir Path dir;

    @Test void editHudKeyOpensTheEditorWhereADragMovesAPartThatIsSaved() throws Exception {
        Path game = dir.resolve("game");
        String out = Launcher.run(game,
                "join\nkey key.minuit.edit_hud\nclick 20 10\ndrag 120 80\ndrag 200 150\nrelease 200 150\nclick 293 45\nrender\n", "parts");
        assertTrue(out.contains("screen: dev.jalvatia.minuit.client.HudEditScreen \"Edit HUD\""), out);
        // Only the text after the last render marker is checked, so draw calls from earlier frames
        // cannot satisfy the assertions.
        String frame = out.substring(out.lastIndexOf("> render"));
        assertTrue(frame.contains("\"Compass N\""), out);
        // The compass label is still drawn but not at 8,8, so the drag changed where it is placed.
        assertFalse(frame.contains("text 8,8 #FFFFFFFF \"Compass N\""), out);
        // The moved layout is written to config/minuit-hud.json, with an anchor entry for the
        // compass part.
        assertTrue(Files.readString(game.resolve("config/minuit-hud.json")).contains("\"parts\":{\"compass\":{\"anchor\""));
    }

    @Test void aHandEditedLayoutFileWithAWordForANumberStillLetsTheEditorOpen() throws Exception {
        Path game = dir.resolve("game");
        Files.createDirectories(game.resolve("config"));
        // dx holds a word where a number is expected; the test only requires that the editor
        // screen still opens.
        Files.writeString(game.resolve("config/minuit-layouts.json"),
                "{\"minuit:hud-editor\": {\"dx\": \"left\", \"dy\": 0, \"scale\": 1.0}}");
        String out = Launcher.run(game, "join\nkey key.minuit.edit_hud\nrender\n", "parts");
        assertTrue(out.contains("screen: dev.jalvatia.minuit.client.HudEditScreen \"Edit HUD\""), out);
    }

    @Test void chatFromANearbyPlayerShowsAsABubbleBesideTheHudParts() throws Exception {
        String out = Launcher.run(dir.resolve("game"), "join\nspawn Alex\nchat Alex hello there\ntick\nrender\n", "asker", "parts");
        String frame = out.substring(out.lastIndexOf("> render"));
        assertTrue(frame.contains("\"<Alex> hello there\""), out);
        // The bubble (minuit:bubbles layer) carries the line without the sender.
        assertTrue(frame.matches("(?s).*text \\d+,\\d+ #[0-9A-F]{8} \"hello there\".*"), out);
        assertTrue(frame.contains("\"Compass N\""), out);
    }
}
