/*
 * Runs the launcher's reload command against a game dir that holds a modpack settings preset, then
 * checks the printed pack order and the files written under minuit/whole-game. Each test builds
 * its own game dir through game(), and the tests differ only in the extra JSON appended after the
 * wholeGame flag.
 */
package dev.jalvatia.minuit.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;

/** On reload, the whole-game pack from the game's textures, and the menu look's cursor. */
class FabricWholeGameTest {
    /**
     * JUnit gives each test a new empty directory, so no test sees another's packs or settings.
     */
    @TempDir Path dir;

    /** A modpack preset (minuit/modpack/settings.json) turning the whole-game look on, with or without a cursor. */
    private Path game(String extra) throws Exception {
        Path game = dir.resolve("game");
        Files.createDirectories(game.resolve("minuit/modpack"));
        // extra is inserted just before the closing brace, so a non-empty value must start with a
        // comma, as the cursor test's does.
        Files.writeString(game.resolve("minuit/modpack/settings.json"), "{\"version\":3,\"wholeGame\":true" + extra + "}");
        return game;
    }

    @Test void reloadWritesTheWholeGamePackAndTheGameUsesIt() throws Exception {
        Path game = game("");
        String out = Launcher.run(game, "reload\n");
        // Searching only after the echoed "> reload" line makes sure the pack list checked is the
        // one printed by the reload, not one printed at start-up.
        assertTrue(out.substring(out.indexOf("> reload")).contains("reload: packs [vanilla, minuit_whole_game]"), out);
        Path pack = game.resolve("minuit/whole-game");
        assertTrue(Files.exists(pack.resolve("pack.mcmeta")));
        assertTrue(Files.readString(pack.resolve("minuit-files.txt")).contains("assets/minecraft/textures/gui/sprites/widget/button.png"));
        assertTrue(Files.size(pack.resolve("assets/minecraft/textures/gui/sprites/widget/button.png")) > 0);
    }

    /** A resource pack lies above the built-in pack and below the whole-game pack, which is painted from its art. */
    @Test void theWholeGamePackIsPaintedFromAResourcePacksArt() throws Exception {
        Path game = game("");
        Path art = game.resolve("resourcepacks/art/assets/minecraft/textures/gui/menu_background.png");
        Files.createDirectories(art.getParent());
        Files.writeString(game.resolve("resourcepacks/art/pack.mcmeta"), "{\"pack\":{\"pack_format\":64,\"description\":\"Art\"}}");
        // An all-black 32x32 image; only its width is checked afterwards, on the painted copy.
        ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", art.toFile());
        String out = Launcher.run(game, "reload\n");
        // The resource pack file/art is listed between vanilla and minuit_whole_game in this
        // printed order.
        assertTrue(out.contains("reload: packs [vanilla, file/art, minuit_whole_game]"), out);
        Path painted = game.resolve("minuit/whole-game/assets/minecraft/textures/gui/menu_background.png");
        assertEquals(32, ImageIO.read(painted.toFile()).getWidth());
    }

    @Test void reloadGivesTheCursorTheMenuLooksArt() throws Exception {
        Path game = game(",\"cursor\":{\"image\":\"minuit:textures/gui/logo.png\",\"width\":16,\"height\":16,\"hotspot\":[1,1],\"scale\":2}");
        String out = Launcher.run(game, "reload\n");
        // The cursor's 16x16 image at scale 2 is reported as made at 32x32.
        assertTrue(out.substring(out.indexOf("> reload")).contains("minuit cursor minuit:textures/gui/logo.png made, 32x32"), out);
    }
}
