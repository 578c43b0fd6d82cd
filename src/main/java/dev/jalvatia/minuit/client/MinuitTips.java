package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.internal.GameArea;
import dev.jalvatia.minuit.theme.Themes;
import dev.jalvatia.minuit.widget.Tip;

import net.minecraft.world.inventory.tooltip.TooltipComponent;

/** Turns tips into tooltip components, reusing the last one while the tip and theme stay the same. */
@Incubating
public final class MinuitTips {
    private static MinuitTooltip last;
    private static boolean lastThemed;
    private static int lastGeneration = -1;

    private MinuitTips() {}

    /**
     * This is a one-entry cache. It is reused only while the tip is equal, the theme generation is
     * unchanged and the themed setting is the same. Any change builds a new component.
     */
    public static TooltipComponent component(Tip tip) {
        MinuitTooltip known = last;
        if (known != null && known.tip().equals(tip)
                && lastGeneration == Themes.generation() && lastThemed == themed()) {
            return known;
        }
        lastThemed = themed();
        lastGeneration = Themes.generation();
        // The theme is null when the tips are not themed.
        last = new MinuitTooltip(tip, lastThemed ? GameArea.TOOLTIPS.look() : null);
        return last;
    }

    /** Whether this mod's own tips wear the theme. */
    public static boolean themed() {
        return MinuitClient.themedItemTips();
    }
}
