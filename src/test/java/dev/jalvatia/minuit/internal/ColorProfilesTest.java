/*
 * Tests how colour profiles layer over a theme palette. One test writes the modpack's and the
 * player's colour files into a temporary game folder and points the platform at it, so HostState
 * builds its store from those files. The other test builds a store straight from two JSON texts.
 * Both check which layer wins for each role, how export and import name copies, and how hex text
 * is read.
 */
package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.internal.port.GamePlatform;
import dev.jalvatia.minuit.internal.port.Platform;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.ThemeChoice;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The player's colour profile over the modpack's, shared as text and taken in again. */
class ColorProfilesTest {
    @TempDir
    Path game;

    /**
     * The temporary game folder starts empty, so the parent folders must exist before the file is
     * written.
     */
    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    @Test
    void playerColoursLieOverThePacksAndAnExportedProfileImports() throws Exception {
        // The modpack's file sets both text and surface; the player's file below sets only
        // surface, so a merged palette shows one role from each layer.
        write(game.resolve("minuit/modpack/colors.json"), """
                {"active": "Pack", "profiles": {"Pack": {"global": {"light": {"role:text": "#112233", "role:surface": "#000000"}}}}}
                """);
        write(game.resolve("config/minuit-colors.json"), """
                {"version": 1, "active": "Mine", "profiles": {"Mine": {"global": {"light": {"role:surface": "#445566"}}}}}
                """);
        // Must run before HostState.colors(), which reads the two files from the installed game
        // folder.
        Platform.install(new GamePlatform() {
            @Override
            public Path gameDir() {
                return game;
            }
        });
        ColorProfiles colors = HostState.colors();
        Palette light = ThemeFiles.builtIn("cream", ThemeChoice.Variant.LIGHT);

        // Text comes from the pack (#112233), because the player's profile has no text role;
        // surface comes from the player's #445566 over the pack's #000000. Six-digit hex gains
        // full alpha, giving 0xFF445566.
        Palette over = colors.over(light, "somemod", false);
        assertEquals(0xFF112233, over.text());
        assertEquals(0xFF445566, over.surface());

        String shared = colors.export("Mine");
        // An import whose name is already taken gets a numbered name, here "Mine 2", and becomes
        // the active profile.
        assertEquals("Mine 2", colors.importText(shared));
        assertEquals("Mine 2", colors.active());
        assertEquals(Map.of("role:surface", 0xFF445566), colors.entries(ColorProfiles.Scope.GLOBAL, "", false));
        // Text that does not read as a profile yields null rather than an exception.
        assertNull(colors.importText("not a profile"));
        colors.save();

        // The saved file, read by a fresh store, has both profiles and the imported one active.
        ColorProfiles again = ColorProfiles.files(() -> game.resolve("config/minuit-colors.json"), () -> null);
        // The fresh store reads only the player file, with a pack supplier that returns null; its
        // names list in order the original profile and the imported copy.
        assertEquals(java.util.List.of("Mine", "Mine 2"), again.names());
        assertEquals("Mine 2", again.active());
    }

    /**
     * The first text passed to ColorProfiles.of is the player's layer and the second is the
     * pack's.
     */
    @Test
    void layersApplyByTheirRules() {
        Palette light = ThemeFiles.builtIn("cream", ThemeChoice.Variant.LIGHT);
        // The pack's only profile applies without an active name; the player's stale active name
        // lays down nothing.
        ColorProfiles colors = ColorProfiles.of("""
                {"active": "Gone", "profiles": {"Mine": {"global": {"light": {"role:text": "#010101"}}}}}
                """, """
                {"profiles": {"Only": {"global": {"light": {"role:text": "#020202", "role:surface": "#030303", "role:bogus": "#040404"}},
                                       "mods": {"MyMod": {"light": {"role:surface": "#050505"}, "dark": {"role:surface": "#060606"}}},
                                       "kinds": {"mymod/button": {"light": {"role:text": "#070707"}}}}}}
                """);
        // "Gone" names no profile, so no profile is active and the player's "Mine" profile does
        // not apply.
        assertNull(colors.active());
        Palette game = colors.over(light, "othermod", false);
        // Both roles come from the pack's "Only" profile; the "role:bogus" entry is dropped, not
        // applied.
        assertEquals(0xFF020202, game.text());
        assertEquals(0xFF030303, game.surface());
        // The mod's layer goes on last and wins, in the variant that fits the palette; a mod with
        // its own look skips only the global layer.
        assertEquals(0xFF050505, colors.over(light, "mymod", false).surface());
        // The pack's mod layer is keyed "MyMod" but matches "mymod". With the own-look flag true,
        // the global layer is skipped and the mod layer sets no text, so text stays cream's.
        assertEquals(light.text(), colors.over(light, "mymod", true).text());
        // The kind lookup joins the mod id and the kind as "mymod/button"; a kind with no entry
        // gives null, not the base palette.
        assertEquals(0xFF070707, colors.kind(light, "MyMod", "button").text());
        assertNull(colors.kind(light, "MyMod", "slider"));
        // Only concrete colours are kept, and hex is read leniently.
        assertEquals(0xFF3366CC, ColorProfiles.parseHex(" 3366cc "));
        // A non-hex digit makes the whole value null. By contrast, " 3366cc " is trimmed, read
        // without a leading # and in lower case, and gains full alpha to become 0xFF3366CC.
        assertNull(ColorProfiles.parseHex("#3366zz"));
    }
}
