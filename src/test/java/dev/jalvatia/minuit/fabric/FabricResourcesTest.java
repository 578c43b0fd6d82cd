/*
 * Builds a folder resource pack in a temporary game directory with one valid theme family and one
 * truncated accent file. It then reloads and checks that the broken file is logged and skipped,
 * the pack is listed, and the new family reaches the picker.
 */
package dev.jalvatia.minuit.fabric;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Theme files from a resource pack folder on reload. */
class FabricResourcesTest {
    @TempDir Path dir;

    @Test void reloadReadsAPacksThemeFileAndLogsAndSkipsABrokenOne() throws Exception {
        Path game = dir.resolve("game");
        Path minuit = game.resolve("resourcepacks/stonepack/assets/stonepack/minuit");
        Files.createDirectories(minuit.resolve("themes/pebble"));
        Files.createDirectories(minuit.resolve("accents"));
        Files.writeString(game.resolve("resourcepacks/stonepack/pack.mcmeta"), "{\"pack\":{\"pack_format\":64,\"description\":\"Stone\"}}");
        Files.writeString(minuit.resolve("themes/pebble/family.json"), "{\"style\":\"slate\",\"order\":90,\"chromas\":[\"teal\"]}");
        // The JSON stops after "light": so it cannot parse.
        Files.writeString(minuit.resolve("accents/broken.json"), "{\"order\": 5, \"light\": ");
        String out = Launcher.run(game, "reload\njoin\nkey key.minuit.themes\nrender\n");
        String reload = out.substring(out.indexOf("> reload"), out.indexOf("> join"));
        assertTrue(reload.contains("minuit theme file stonepack:minuit/accents/broken.json (file/stonepack) skipped"), out);
        // The pack is listed by its folder id, after the vanilla one.
        assertTrue(reload.contains("reload: packs [vanilla, file/stonepack]"), out);
        // The family from the folder pebble appears in the picker as Pebble.
        assertTrue(out.substring(out.lastIndexOf("> render")).contains("\"Pebble\""), out);
    }
}
