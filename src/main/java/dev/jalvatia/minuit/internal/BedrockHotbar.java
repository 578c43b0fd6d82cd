package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.Feature;
import dev.jalvatia.minuit.client.MinuitClient;

/**
 * The Bedrock-style floating hotbar: when on, the hotbar row is lifted clear of the bottom
 * edge of the screen.
 */
public final class BedrockHotbar {

    public static final ClientKey<Boolean> KEY = ClientKey.flag("bedrockHotbar", false, false)
            .askedAs(Feature.BEDROCK_HOTBAR, true);
    public static final int LIFT = 6;            // pixels the row floats clear of the bottom edge
    public static final int BAR_WIDTH = 182;     // vanilla hotbar width
    public static final int SELECTION = 24;      // vanilla selection-overlay box width
    public static final int SLOT_STEP = 20;      // vanilla slot spacing; slot n starts at centre - 91 + n*STEP

    /**
     * Volatile, so a serve() on one thread is seen by readers on another.
     */
    private static volatile boolean served;

    private BedrockHotbar() {}

    /** Marks that a server has answered this session. */
    public static void serve() {
        served = true;
    }

    /** Whether some server has answered this session. */
    public static boolean served() {
        return served;
    }

    public static boolean on() {
        return MinuitClient.bedrockHotbar();
    }

    /** The screen row the hotbar draws at ({@code on} from the flag). */
    public static int bottom(int guiHeight) {
        return bottom(guiHeight, on());
    }

    /** The screen row the hotbar draws at for an explicit enabled flag. */
    public static int bottom(int guiHeight, boolean on) {
        // With the lift on, a 240-row screen draws the hotbar's bottom at row 234.
        return on ? guiHeight - LIFT : guiHeight;
    }

    /** The x the selection box starts at when slot {@code slot} is selected. */
    public static int selectionX(int guiWidth, int slot) {
        // The box starts one pixel left of the bar edge because the 24-wide box overhangs the
        // 20-pixel slots. Width 320: slot 0 starts at 160 - 91 - 1 = 68, slot 8 at 228.
        return guiWidth / 2 - BAR_WIDTH / 2 - 1 + slot * SLOT_STEP;
    }

    /** The row the mark for the missing cell draws at: the floating hotbar's bottom. */
    public static int missingRowY(int guiHeight) {
        // This always uses the lifted row, whatever the flag says.
        return bottom(guiHeight, true);
    }
}
