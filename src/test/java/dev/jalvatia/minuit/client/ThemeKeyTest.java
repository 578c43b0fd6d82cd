/*
 * Checks that the Turn key's default binding saves as R and matches the game's code for R, that
 * R's GLFW code does not match, and that an unbound key matches nothing.
 */
package dev.jalvatia.minuit.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import org.junit.jupiter.api.Test;

class ThemeKeyTest {

    /** The Turn key defaults to R in the game's own key codes, which are not GLFW's. */
    @Test
    void turnKeyDefaultsToR() {
        // Looks R up by its name, so the test uses whatever code the game gives R.
        int r = InputConstants.getKey("key.keyboard.r").getValue();
        assertEquals("key.keyboard.r", ThemeKey.TURN.saveString());
        assertTrue(MinuitKeys.matches(ThemeKey.TURN, r));
        // The GLFW code of R is another key here.
        assertFalse(MinuitKeys.matches(ThemeKey.TURN, 82));
        // Unbound keys match nothing.
        assertFalse(MinuitKeys.matches(ThemeKey.KEY, InputConstants.UNKNOWN.getValue()));
    }
}
