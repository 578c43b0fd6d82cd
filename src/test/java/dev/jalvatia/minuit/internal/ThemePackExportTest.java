/*
 * Tests theme export. With the built-in themes loaded and the game folder set to a temporary
 * folder, MinuitClient.exportTheme writes a resource pack zip. The test reads every zip entry into
 * a map by name, then parses the pack's metadata, chroma file and family file back through Json
 * and ThemeFiles, and compares them with the themes loaded in memory.
 */
package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.client.MinuitClient;
import dev.jalvatia.minuit.internal.port.GamePlatform;
import dev.jalvatia.minuit.internal.port.Platform;
import dev.jalvatia.minuit.theme.FrameStyles;
import dev.jalvatia.minuit.theme.ThemeChoice;
import dev.jalvatia.minuit.theme.ThemeFamily;
import dev.jalvatia.minuit.theme.Themes;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

/** A theme exports to {@code resourcepacks/minuit-<id>.zip}, and the pack's files read back. */
class ThemePackExportTest {
    @TempDir
    Path game;

    @Test
    void exportedPackReadsBackAsTheSameChroma() throws Exception {
        Platform.install(new GamePlatform() {
            @Override
            public Path gameDir() {
                return game;
            }
        });
        // The built-in themes must be loaded for exportTheme and Themes.family to find bubbly and
        // cream.
        ThemeFiles.reload(ThemeFiles.fromDirectory(BuiltInThemes.dir(), "minuit"), warning -> fail(warning));
        ThemeChoice choice = new ThemeChoice("bubbly", "cream", ThemeChoice.Variant.DARK, "violet");

        Path zip = MinuitClient.exportTheme("somemod", choice);

        // The file name joins family, chroma, variant and accent with underscores, so one zip
        // exists per exact choice.
        assertEquals(game.resolve("resourcepacks").resolve("minuit-bubbly_cream_dark_violet.zip"), zip);
        Map<String, String> files = new HashMap<>();
        try (ZipFile pack = new ZipFile(zip.toFile())) {
            pack.stream().forEach(e -> {
                try {
                    // Every entry is read whole as UTF-8 text, so later checks can look files up
                    // by path.
                    files.put(e.getName(), new String(pack.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                } catch (java.io.IOException ex) {
                    // The forEach lambda cannot throw the checked IOException, so it is wrapped in
                    // an unchecked exception.
                    throw new IllegalStateException(ex);
                }
            });
        }
        Map<String, Object> meta = Json.object(files.get("pack.mcmeta"));
        // The description spells the choice out with spaces, in the same order as the file name.
        assertEquals("minuit theme: bubbly cream dark violet", ((Map<?, ?>) meta.get("pack")).get("description"));
        ThemeFiles.ChromaFile chroma = ThemeFiles.chroma(
                files.get("assets/minuit_export/minuit/chromas/bubbly_cream_dark_violet.json"));
        ThemeFamily.Chroma cream = Themes.family("somemod", "bubbly").chroma("cream");
        // Only the chosen variant is exported, with the accent painted in.
        assertNull(chroma.light());
        // Only the dark variant is written, and it equals cream's dark palette with the violet
        // accent already applied.
        assertEquals(Accent.apply(cream.dark(), "violet"), chroma.dark());
        // The exported family file names a style that resolves to the same BUBBLY instance.
        assertSame(FrameStyles.BUBBLY, ThemeFiles.family(
                files.get("assets/minuit_export/minuit/themes/bubbly_cream_dark_violet/family.json")).style());
    }
}
