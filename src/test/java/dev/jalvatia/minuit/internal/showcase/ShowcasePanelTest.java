/*
 * Builds every showcase page (the home page and one per Showcase entry) at 480 by 270 with the
 * Bedrock theme, ticks it, draws it into a RasterDraw, then clicks and releases at its centre and
 * draws again. Each page must set at least one pixel, and the loop fails on any exception a page
 * throws.
 */
package dev.jalvatia.minuit.internal.showcase;

import dev.jalvatia.minuit.internal.RasterDraw;
import dev.jalvatia.minuit.theme.Themes;
import dev.jalvatia.minuit.widget.PanelComponent;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The demo's showcase builds every page, draws it and takes a click on it. */
class ShowcasePanelTest {
    @Test
    void everyPageBuildsDrawsAndTakesAClick() {
        // Starts with the home page, then adds every entry id, so a new entry is covered without
        // changing the test.
        List<String> places = new ArrayList<>(List.of(ShowcasePanel.HOME));
        Showcase.ENTRIES.forEach(e -> places.add(e.id()));
        List<String> opened = new ArrayList<>();
        for (String place : places) {
            // The translator echoes each key and page openings are only recorded, so clicks cannot
            // change which page the loop builds.
            PanelComponent page = ShowcasePanel.page((key, args) -> key, Themes.BEDROCK, 480, 270, place, opened::add, () -> { });
            RasterDraw d = new RasterDraw(480, 270);
            page.tickAll();
            page.draw(d, 240, 135, 0);
            // A page that draws nothing leaves every pixel zero; the place id is the failure
            // message.
            assertTrue(Arrays.stream(d.pixels()).anyMatch(c -> c != 0), place);
            page.mouseClicked(240, 135, 0);
            page.mouseReleased(240, 135, 0);
            // Drawing again after the click checks that the state left by the click still draws.
            page.draw(d, 240, 135, 0);
        }
        // More than 50 places guards against the entry list being emptied, which would let the
        // loop pass while checking nothing.
        assertTrue(places.size() > 50);
    }
}
