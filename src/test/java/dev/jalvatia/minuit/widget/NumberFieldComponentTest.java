/*
 * Swaps HostState's clock for one the test steps by hand, so the hold on the plus button can be
 * timed, and restores the real clock in finally for the tests that follow. The pointer leaves the
 * held button for two seconds and comes back, and the value must not catch up on steps for the
 * time away.
 */
package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.internal.HostState;
import dev.jalvatia.minuit.internal.RasterDraw;
import dev.jalvatia.minuit.theme.Themes;
import org.junit.jupiter.api.Test;

import java.util.function.LongSupplier;

import static org.junit.jupiter.api.Assertions.*;

class NumberFieldComponentTest {
    @Test
    void pointerBackOnAHeldButtonDoesNotCatchUpTheTimeAway() {
        // A one-element array lets the clock lambda read a time the test keeps changing.
        long[] now = {1000};
        LongSupplier clock = HostState.clock();
        HostState.clock(() -> now[0]);
        try {
            NumberFieldComponent field = new NumberFieldComponent(new Box("n", 0, 0, 100, 16), 0, 1000, 0, v -> { });
            RasterDraw d = new RasterDraw(100, 16);
            field.focused(true); // as its panel does on the click
            assertTrue(field.mouseClicked(90, 8, 0)); // press plus: one step
            // Two seconds with the pointer off the button, then back over it, still pressed.
            for (int i = 0; i < 20; i++) {
                // Twenty draws, 100 ms apart, with the pointer at x 20, away from the button: 2000
                // ms in all.
                now[0] += 100;
                field.draw(d, Themes.BEDROCK, 20, 8, 0);
            }
            now[0] += 10;
            // Back over the button 10 ms later, the value must still be the single step from the
            // press.
            field.draw(d, Themes.BEDROCK, 90, 8, 0);
            assertEquals(1, field.value());
        } finally {
            HostState.clock(clock);
        }
    }
}
