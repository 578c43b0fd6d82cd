package dev.jalvatia.minuit.theme;

import dev.jalvatia.minuit.widget.HudBar;

/**
 * A fill whose color is a function of the fraction it shows and the palette, such as a
 * health bar that changes tone as the fraction falls.
 */
@FunctionalInterface
public interface FillColor {

    int color(float fraction, Palette palette);

    /**
     * Named zones: the fraction is compared against ascending {@code limits}, and the tone
     * of the band it lands in is resolved from the palette. There must be exactly one more
     * tone than limits.
     */
    static FillColor zones(float[] limits, HudBar.Tone... tones) {
        if (tones.length != limits.length + 1) {
            throw new IllegalArgumentException("zones needs one tone more than limits: "
                    + limits.length + " limits, " + tones.length + " tones");
        }
        // Both arrays are cloned, so later changes to the caller's arrays do not alter the fill.
        float[] at = limits.clone();
        HudBar.Tone[] by = tones.clone();
        return (fraction, palette) -> by[zone(at, fraction)].of(palette);
    }

    /** The band a fraction lands in: the number of ascending limits it reaches. */
    static int zone(float[] limits, float fraction) {
        int i = 0;
        // A fraction equal to a limit falls into the higher band. With limits {0.25, 0.5}, 0.5
        // gives band 2. Counting stops at the first limit not reached, and NaN always gives band
        // 0.
        while (i < limits.length && fraction >= limits[i]) {
            i++;
        }
        return i;
    }
}
