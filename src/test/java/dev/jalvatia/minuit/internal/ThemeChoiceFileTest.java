/*
 * Tests the client settings file. One test points the platform at a temporary game folder, loads
 * the built-in themes, writes a version 3 settings file, checks that the resolved palette follows
 * it, and checks that a per-mod pick made through MinuitClient is written back. The other test
 * feeds older or retired settings to ClientConfigFile.parse and checks which current choices they
 * map to.
 */
package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.client.MinuitClient;
import dev.jalvatia.minuit.internal.port.GamePlatform;
import dev.jalvatia.minuit.internal.port.Platform;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.ThemeChoice;
import dev.jalvatia.minuit.theme.ThemeFamily;
import dev.jalvatia.minuit.theme.Themes;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** The theme choice in {@code config/minuit-client.json} drives the themes, and a new pick is saved back. */
class ThemeChoiceFileTest {
    @TempDir
    Path game;

    @Test
    void choiceFromTheClientFileResolvesAndAChangedChoiceIsSaved() throws Exception {
        // Installed before the themes or the settings are read, so both resolve against the
        // temporary folder.
        Platform.install(new GamePlatform() {
            @Override
            public Path gameDir() {
                return game;
            }
        });
        // The built-in theme files, read as the resource reload reads minuit's namespace.
        ThemeFiles.reload(ThemeFiles.fromDirectory(BuiltInThemes.dir(), "minuit"), warning -> fail(warning));
        Path file = game.resolve("config").resolve("minuit-client.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, """
                {"version": 3, "global": {"family": "slate", "chroma": "teal", "variant": "dark", "accent": "rose"}}
                """);

        // "somemod" has no entry of its own, so it gets the global choice from the file.
        assertEquals(new ThemeChoice("slate", "teal", ThemeChoice.Variant.DARK, "rose"),
                MinuitClient.themeChoices().forMod("somemod"));
        ThemeFamily slate = Themes.family("somemod", "slate");
        // Builds the expected palette by hand (slate family, teal chroma, dark variant, then the
        // rose accent painted on) to match what Themes.byId resolves from the file.
        Palette teal = Accent.apply(slate.chroma("teal").palette(ThemeChoice.Variant.DARK), "rose");
        assertEquals(teal, Themes.byId("somemod").palette());

        // Picking another look for one mod writes it to the file and the file reads back the same.
        ThemeChoice picked = new ThemeChoice("bubbly", "cream", ThemeChoice.Variant.LIGHT);
        // Sets the choice for one mod and saves it; the next line reloads the file from disk to
        // show the pick was written.
        MinuitClient.themeChoice("somemod", picked);
        assertEquals(picked, ClientConfigFile.load(file).choices().forMod("somemod"));
        assertEquals(Themes.family("somemod", "bubbly").chroma("cream").palette(ThemeChoice.Variant.LIGHT),
                Themes.byId("somemod").palette());
        // Other mods still follow the global choice.
        assertEquals("slate", ClientConfigFile.load(file).choices().forMod("othermod").family());
    }

    @Test
    void oldFilesAndRetiredLooksReadAsTheirCurrentChoices() {
        // A version 2 file's single pick becomes the global choice; the retired leather family
        // reads as bubbly, its gone paper chroma as cream, and the old accent id as midnight.
        ThemeChoices old = ClientConfigFile.parse("""
                {"version": 2, "theme": {"family": "leather", "chroma": "paper", "variant": "light", "accent": "jalvatia"}}
                """).choices();
        // Renames map leather to bubbly, paper to cream and jalvatia to midnight, while the light
        // variant passes through.
        assertEquals(new ThemeChoice("bubbly", "cream", ThemeChoice.Variant.LIGHT, "midnight"), old.global());
        // The retired glass family is vanilla's glass variant; an own-look pick is not carried over.
        assertEquals(new ThemeChoice("vanilla", "", ThemeChoice.Variant.GLASS),
                ClientConfigFile.parse("{\"version\": 3, \"mods\": {\"m\": {\"family\": \"glass\", \"chroma\": \"green\"}}}")
                        .choices().forMod("m"));
        // A pick of the "own" family has no current equivalent, so no global choice results.
        assertNull(ClientConfigFile.parse("{\"version\": 1, \"theme\": {\"family\": \"own\"}}").choices().global());
        // A broken file is no error: it reads as no choices at all.
        assertNull(ClientConfigFile.parse("{broken").choices().global());
    }
}
