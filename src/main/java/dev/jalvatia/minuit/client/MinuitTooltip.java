package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.Internal;
import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.widget.Tip;

import net.minecraft.world.inventory.tooltip.TooltipComponent;

/**
 * A tip as a tooltip component, carrying the theme it draws in. The client
 * tooltip is made on first use.
 */
@Internal
public final class MinuitTooltip implements TooltipComponent {

    private final Tip tip;
    private final Theme themed;
    private final Tip dress;
    private MinuitClientTooltip client;

    MinuitTooltip(Tip tip, Theme themed) {
        // With no dress given, the tip itself is used as the dress.
        this(tip, themed, tip);
    }

    MinuitTooltip(Tip tip, Theme themed, Tip dress) {
        this.tip = tip;
        this.themed = themed;
        this.dress = dress;
    }

    public Tip tip() {
        return tip;
    }

    public MinuitClientTooltip client() {
        // The client tooltip is built on the first call and kept. Later calls return the same one.
        if (client == null) {
            client = new MinuitClientTooltip(tip, themed, dress);
        }
        return client;
    }
}
