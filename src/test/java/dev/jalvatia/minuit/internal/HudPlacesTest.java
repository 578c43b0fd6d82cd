/*
 * Tests HUD element placement read from two layers, the modpack's hud.json and the player's
 * config/minuit-hud.json. Each element's merged place takes anchor and offset together from
 * whichever layer sets an anchor, while scale and hidden fall through to the pack when the player
 * leaves them unset. Reinstalling the platform makes HostState build a new store, which stands for
 * a restart that rereads the saved file.
 */
package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.internal.port.GamePlatform;
import dev.jalvatia.minuit.internal.port.Platform;
import dev.jalvatia.minuit.widget.HudAnchor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** HUD places, the player's file over the modpack's, saved and read again. */
class HudPlacesTest {
    @TempDir
    Path game;

    /**
     * Each call installs a new platform, after which HostState.hudPlaces() returns a new store
     * read from disk.
     */
    private void install() {
        Platform.install(new GamePlatform() {
            @Override
            public Path gameDir() {
                return game;
            }
        });
    }

    @Test
    void playerPlacesLieOverThePacksPerPartAndSurviveARestart() throws Exception {
        Path pack = game.resolve("minuit/modpack/hud.json");
        Files.createDirectories(pack.getParent());
        Files.writeString(pack, """
                {"mods": {"mymod": {"clock": {"anchor": "top_left", "dx": 4, "dy": 5, "scale": 9},
                                    "map": {"anchor": "top_right", "dx": -2, "dy": 3, "hidden": true}}}}
                """);
        install();
        HudPlaces places = HostState.hudPlaces();
        // The pack's scale of 9 is clamped down to SCALE_MAX, and the unset hidden flag stays
        // null.
        assertEquals(new HudPlaces.Place(HudAnchor.TOP_LEFT, 4, 5, HudPlaces.SCALE_MAX, null), places.get("mymod", "clock"));

        // The player moves the clock; the pack's scale still applies beneath the player's anchor.
        places.put("mymod", "clock", HudPlaces.Place.NONE.at(HudAnchor.BOTTOM_RIGHT, -3, -2));
        // Writes only the player's layer, to config/minuit-hud.json.
        places.save();
        assertTrue(Files.exists(game.resolve("config/minuit-hud.json")));

        install();
        HudPlaces after = HostState.hudPlaces();
        assertNotSame(places, after);
        // The player's anchor and offset replace the pack's, but the player left scale unset, so
        // the pack's clamped scale still shows through.
        assertEquals(new HudPlaces.Place(HudAnchor.BOTTOM_RIGHT, -3, -2, HudPlaces.SCALE_MAX, null), after.get("mymod", "clock"));
        // own() returns only the player's layer; the player never touched the map, so it is NONE
        // even though get() still applies the pack's hidden flag.
        assertEquals(HudPlaces.Place.NONE, after.own("mymod", "map"));
        assertTrue(after.get("mymod", "map").hides());
    }

    @Test
    void brokenOrOddEntriesFallBackToTheDefaults() {
        // The first argument is the player's file text and the second is the pack's.
        HudPlaces pack = HudPlaces.of("{not json", """
                {"mods": {"mymod": {"clock": {"anchor": "top_left", "dx": 4, "dy": 5},
                                    "odd": {"anchor": "nowhere", "dx": 9, "scale": -7, "hidden": "yes"},
                                    "bare": 3}}}
                """);
        // A corrupt player file means no player places; the pack's still stand.
        assertEquals(new HudPlaces.Place(HudAnchor.TOP_LEFT, 4, 5, null, null), pack.get("mymod", "clock"));
        // An unknown anchor leaves the element unplaced with no offset; the scale is clamped and a
        // hidden flag that is not a boolean is unset.
        assertEquals(new HudPlaces.Place(null, 0, 0, HudPlaces.SCALE_MIN, null), pack.get("mymod", "odd"));
        // An entry that is not an object reads as NONE instead of failing the whole file.
        assertEquals(HudPlaces.Place.NONE, pack.get("mymod", "bare"));
        // The player's part without an anchor keeps the pack's anchor and offset together.
        pack.put("mymod", "clock", HudPlaces.Place.NONE.hiding(true));
        // The player set only hidden, so the pack's anchor, offset and scale come through beneath
        // it.
        assertEquals(new HudPlaces.Place(HudAnchor.TOP_LEFT, 4, 5, null, true), pack.get("mymod", "clock"));
        // Putting NONE removes the player's entry; snapshot holds only the player's layer, so the
        // pack's clock entry does not appear in it either.
        pack.put("mymod", "clock", HudPlaces.Place.NONE);
        assertFalse(pack.snapshot().contains("clock"));
    }
}
