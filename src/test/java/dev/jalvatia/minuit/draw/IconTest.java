/*
 * Checks that every Icon has a glyph and that its 16-pixel glyph is that same object, then
 * spot-checks the heart, close and flight path glyphs.
 */
package dev.jalvatia.minuit.draw;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Every icon draws: those without a 9x9 glyph take their 16x16 one, the others keep their own. */
class IconTest {
    @Test
    void everyIconHasAGlyph() {
        for (Icon icon : Icon.values()) {
            assertNotNull(icon.glyph(), icon.name());
            assertSame(icon.glyph(), icon.glyph16(), icon.name());
        }
        assertEquals(16, Icon.HEART.glyph().width());
        assertTrue(Icon.HEART.hasGlyph16());
        assertFalse(Icon.CLOSE.hasGlyph16());
        assertNotNull(Glyph.FLIGHT_PATH);
    }
}
